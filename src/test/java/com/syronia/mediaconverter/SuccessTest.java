/*
 * Robolectric tests of the Success screen, which is built from the to_path, from_path and to_ext
 * extras. They check that it shows the output's file name and folder, shares through a chooser and
 * returns to MediaConverter. They also check the no-app dialogs for each store build and that back
 * shows a toast instead of leaving. The store flags are static and outlive a test, so each test
 * ends by restoring the Google Play values.
 */
package com.syronia.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuccessTest {
	/**
	 * Runs after every test, including failed ones, so a test that switches to the Amazon build
	 * cannot leak that setting into later tests.
	 */
	@After
	public void googlePlayBuild() {
		MediaConverter.STORE = MediaConverter.GOOGLE_PLAY;
		MediaConverter.amazon = false;
	}

	private Success success() {
		// The folder shown is to_path up to and including its last slash, "/sdcard/Music/", and
		// the name shown is "song.mp3".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Success.class).putExtra("to_path", "/sdcard/Music/song.mp3")
				.putExtra("from_path", "/sdcard/Music/song.wav").putExtra("to_ext", "mp3");
		return Robolectric.buildActivity(Success.class, intent).setup().get();
	}

	/** The no-app dialog that a button shows when nothing answers, and whether it offers the market. */
	private String noApp(int button) {
		// With checking on, startActivity throws when nothing resolves the Intent, so the click
		// finds no app and Success shows the dialog this method reads.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		success().findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message and positive button text are joined with " | "; an Amazon build has
		// no market button text, giving "message | ".
		return shadowOf(dialog).getMessage() + " | " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText();
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void showsTheResultSharesItAndConvertsAnother() {
		Success success = success();
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "com.example.player.Share";
		// Registers one app for ACTION_SEND with audio/mpeg, so the share click finds a handler;
		// the mp3 extension gives this MIME type.
		shadowOf(success.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"), player);
		assertEquals("song.mp3", ((TextView) success.findViewById(R.id.info_text)).getText().toString());
		assertEquals("/sdcard/Music/", ((TextView) success.findViewById(R.id.path)).getText().toString());
		success.findViewById(R.id.share).performClick();
		// The started activity is a chooser; the real send Intent rides in its EXTRA_INTENT.
		Intent share = shadowOf(success).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file:///sdcard/Music/song.mp3"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("audio/mpeg", share.getType());
		success.findViewById(R.id.another).performClick();
		assertEquals(MediaConverter.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNoAppTheDialogFitsTheStore() {
		assertEquals(string(R.string.you_don_t_have_any_apps_that_can_share) + " | Search in market", noApp(R.id.share));
		assertEquals(string(R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_you_can_search_for_one_in_the_market) + " | Search in market", noApp(R.id.open));
		// Both flags are switched because the dialogs read them; googlePlayBuild puts them back.
		MediaConverter.STORE = MediaConverter.AMAZON;
		MediaConverter.amazon = true;
		assertEquals(string(R.string.you_don_t_have_any_apps_that_can) + " | ", noApp(R.id.share));
		assertEquals(string(R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_try_looking_for_one_on_the_app_store) + " | ", noApp(R.id.open));
	}

	@Test
	public void backShowsItsToast() {
		Success success = success();
		assertTrue(success.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(string(R.string.use_convert_another_button_instead_of_back_to_prevent_duplicate_conversions_), ShadowToast.getTextOfLatestToast());
		// A true return with the activity still running means back was consumed, not passed on to
		// finish.
		assertTrue(!success.isFinishing());
	}
}
