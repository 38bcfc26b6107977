/*
 * Runs Progress2 end to end after Services.start before each test. progress2 starts the screen
 * with the type, source path and target extension extras. Services.run then drives the conversion
 * and answers the intent of the activity it started, or null when the conversion ended in an error
 * dialog. The tests cover a video through Panda, the converter chosen for each kind and target, an
 * ebook through Ebook Glue, and each error dialog's text and button. They also cover OK after an
 * input error and cancelling.
 */
package com.syronia.mediaconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Progress2Test {
	@Before
	public void setUp() throws Exception {
		Services.start();
	}

	private Progress2 progress2(String path, String type, String toExt) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Progress2.class)
				.putExtra("type", type).putExtra("from_path", path).putExtra("to_ext", toExt);
		return Robolectric.buildActivity(Progress2.class, intent).setup().get();
	}

	private String file(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes());
		return file.getAbsolutePath();
	}

	/** The error dialog's message and its neutral button's text. */
	private String[] errorDialog(Progress2 progress) throws Exception {
		// An error leaves no started activity, and the dialog to inspect is the latest one shown.
		assertNull(Services.run(progress));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return new String[] { shadowOf(dialog).getMessage().toString(), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString() };
	}

	private CharSequence ticker(NotificationManager notifications) {
		Notification notification = shadowOf(notifications).getNotification(1);
		// getNotification(1) is null until Notifier posts. The ticker tells which stage posted
		// last, for example "Conversion failed." from error().
		return notification == null ? null : notification.tickerText;
	}

	@Test
	public void convertsAVideoThroughPandaAndOpensSuccess() throws Exception {
		String from = file("clip.avi", "video bytes");
		Intent success = Services.run(progress2(from, "video", "MP4"));
		assertEquals(Success.class.getName(), success.getComponent().getClassName());
		// The target sits beside the source with a lower-case extension, so "clip.avi" to MP4
		// gives "clip.mp4".
		File to = new File(new File(from).getParent(), "clip.mp4");
		assertEquals(to.getAbsolutePath(), success.getStringExtra("to_path"));
		assertEquals("mp4", success.getStringExtra("to_ext"));
		assertArrayEquals("video bytes".getBytes(), Files.readAllBytes(to.toPath()));
	}

	@Test
	public void theConverterFollowsTheTypeAndTarget() {
		// In these cases video and audio go to Panda whatever the target. Mobi and epub targets,
		// in either case, go to Ebook Glue for both ebook and document. The other targets go to
		// Online-Convert.
		Object[][] cases = { { "video", "avi", PandaConverter.class }, { "audio", "mp3", PandaConverter.class },
				{ "ebook", "MOBI", EBookGlueConverter.class }, { "document", "epub", EBookGlueConverter.class },
				{ "ebook", "pdf", OCConverter.class }, { "image", "png", OCConverter.class } };
		for (Object[] c : cases) {
			// The source doesn't need to exist, because the converter is chosen when the screen is
			// created, before any upload.
			Progress2 progress = progress2("/missing/source.txt", (String) c[0], (String) c[1]);
			assertEquals(c[2], progress.converter.getClass());
		}
	}

	@Test
	public void anEbookConvertsThroughEbookGlue() throws Exception {
		String from = file("book.epub", "book bytes");
		Intent success = Services.run(progress2(from, "ebook", "mobi"));
		assertArrayEquals("book bytes".getBytes(), Files.readAllBytes(new File(success.getStringExtra("to_path")).toPath()));
	}

	@Test
	public void errorsShowTheirDialogWithTheFittingButton() throws Exception {
		String conversionError = RuntimeEnvironment.getApplication().getString(R.string.conversion_error_make_sure_file_isnt_drm_ed_or_corrupted_and_try_again_);
		// An empty source fails the conversion and gets a Help button. A missing source gets the
		// file-not-found text and a button offering a file manager. A name without an extension is
		// an input file error, again with Help.
		assertArrayEquals(new String[] { "Error: " + conversionError, "Help" },
				errorDialog(progress2(file("empty.txt", ""), "document", "pdf")));
		assertArrayEquals(new String[] { RuntimeEnvironment.getApplication().getString(R.string.file_not_found_please_make_sure_filename_contains_no_special_characters_and_has_a_file_extension_try_using_oi_file_manager_to_pick_the_file_), "Get OI File Manager" },
				errorDialog(progress2("/missing/source.txt", "document", "pdf")));
		String[] input = errorDialog(progress2(file("noextension", "bytes"), "document", "pdf"));
		assertTrue(input[0].startsWith("Error: Something is wrong with your input file."));
		assertEquals("Help", input[1]);
	}

	@Test
	public void okAfterAnInputErrorEndsTheScreenCleanly() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected in a list instead of ending the run,
		// so a crash in background work after OK shows up there. The previous handler is put back
		// in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// The intent carries no type extra, and the test expects a dialog to be showing right
			// after setup.
			Intent untyped = new Intent(RuntimeEnvironment.getApplication(), Progress2.class)
					.putExtra("from_path", file("untyped.txt", "text")).putExtra("to_ext", "pdf");
			Progress2 progress = Robolectric.buildActivity(Progress2.class, untyped).setup().get();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Twenty rounds of idling with 100 ms pauses, about two seconds, give background work
			// started before OK time to run out and to crash if it would.
			for (int i = 0; i < 20; i++) {
				shadowOf(progress.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertTrue(progress.isFinishing());
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void cancelStopsTheConversion() throws Exception {
		String from = file("draft.txt", "text");
		Progress2 progress = progress2(from, "document", "pdf");
		progress.findViewById(R.id.cancel).performClick();
		// Cancel ends the screen at once, while the queued steps keep running.
		assertTrue(progress.isFinishing());
		// The steps still queued run out against the cancelled converter and end in a failure.
		NotificationManager notifications = (NotificationManager) progress.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls up to 300 times, 100 ms apart, about thirty seconds, until the failure ticker
		// appears, because the remaining steps run off the main thread.
		for (int i = 0; i < 300 && !"Conversion failed.".equals(ticker(notifications)); i++) {
			shadowOf(progress.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals("Conversion failed.", ticker(notifications));
		assertNull(shadowOf(progress).getNextStartedActivity());
		// Cancelling neither opened Success nor left a draft.pdf beside the source.
		assertFalse(new File(new File(from).getParent(), "draft.pdf").exists());
	}
}
