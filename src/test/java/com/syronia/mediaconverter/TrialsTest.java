/*
 * Robolectric tests of Trials' use count, kept as the string uses_left in Trials.PREFS_FILE. setUp
 * starts the local service through Services.start and gives Trials the application context. It
 * also runs AsyncTasks inline, so the host's reply has arrived before the main looper is idled to
 * post the count into the TextView.
 */
package com.syronia.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrialsTest {
	private TextView uses;

	@Before
	public void setUp() throws Exception {
		Services.start();
		Trials.context = RuntimeEnvironment.getApplication();
		uses = new TextView(Trials.context);
		// The host's answer is asked for in the calling thread, so it is in before the test goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void store(String usesLeft) {
		Trials.context.getSharedPreferences(Trials.PREFS_FILE, Context.MODE_PRIVATE).edit().putString("uses_left", usesLeft).commit();
	}

	@Test
	public void twoUsesUntilOneIsStoredOrWhenItCantBeRead() {
		assertEquals(2, Trials.quickCheck());
		store("many");
		// A value that doesn't parse counts as 2, the same as a missing one.
		assertEquals(2, Trials.quickCheck());
		assertTrue(Trials.canUse());
		store("0");
		assertFalse(Trials.canUse());
	}

	@Test
	public void checkAndReduceKeepTheLocalCountWhenTheHostRefuses() {
		store("2");
		Trials.check(uses);
		shadowOf(Looper.getMainLooper()).idle();
		// The host refused, so the stored 2 stays; reduce then lowers it locally to 1 and saves
		// it.
		assertEquals("2", uses.getText().toString());
		Trials.reduce(uses);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", uses.getText().toString());
		assertEquals(1, Trials.quickCheck());
	}
}
