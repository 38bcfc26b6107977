/*
 * Checks that tapping the launcher's ebook button starts Options with "ebook" as its type extra.
 */
package com.syronia.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaConverterTest {
	@Test
	public void aKindsButtonStartsOptionsWithItsType() {
		MediaConverter launcher = Robolectric.buildActivity(MediaConverter.class).setup().get();
		launcher.findViewById(R.id.ebook).performClick();
		// getNextStartedActivity answers the intent that the tap asked to start, which lets the
		// test read its target class and extras.
		Intent options = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Options.class.getName(), options.getComponent().getClassName());
		assertEquals("ebook", options.getStringExtra("type"));
	}
}
