package com.syronia.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	private Options options(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Options.class).putExtra("type", type);
		return Robolectric.buildActivity(Options.class, intent).setup().get();
	}

	private void pick(Options options, Uri uri) {
		options.findViewById(R.id.choose_file).performClick();
		// receiveResult needs the intent the click just started, so the click must come first. The
		// result is RESULT_OK with the Uri as its data.
		shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
	}

	private String text(Options options, int id) {
		return ((TextView) options.findViewById(id)).getText().toString();
	}

	/** A content:// pick whose media-store row holds this path. */
	private Uri content(Options options, final String path) {
		// The cursor answers the same path for every column, so whatever column Options reads it
		// gets this path. A null path stands for a row without one.
		Uri uri = Uri.parse("content://files.example/7");
		shadowOf(options.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return path; }
			public void close() { }
		});
		return uri;
	}

	@Test
	public void aPickedFileConvertsInProgress() {
		Options options = options("audio");
		pick(options, Uri.parse("file:///sdcard/Music/song.wav"));
		assertEquals("song.wav", text(options, R.id.from_filename));
		assertEquals("/sdcard/Music/", text(options, R.id.from_directory));
		// The default target is the first audio entry, MP3, joined to the base name "song.".
		assertEquals("song.MP3", text(options, R.id.to_filename));
		options.findViewById(R.id.convert).performClick();
		Intent progress = shadowOf(options).getNextStartedActivity();
		assertEquals(Progress.class.getName(), progress.getComponent().getClassName());
		assertEquals("audio", progress.getStringExtra("type"));
		assertEquals("/sdcard/Music/song.wav", progress.getStringExtra("from_path"));
		assertEquals("MP3", progress.getStringExtra("to_ext"));
	}

	@Test
	public void eachKindHasItsTitleAndTargets() {
		// Each row holds the kind, the screen title, the first target and the number of targets.
		// For example, audio has 8 targets starting with MP3.
		String[][] kinds = { { "video", "VIDEO CONVERTER", "3GP", "10" }, { "image", "IMAGE CONVERTER", "JPG", "11" },
				{ "audio", "AUDIO CONVERTER", "MP3", "8" }, { "document", "DOCUMENT CONVERTER", "PDF", "6" },
				{ "ebook", "EBOOK CONVERTER", "EPUB", "8" }, { "archive", "ARCHIVE CONVERTER", "ZIP", "4" } };
		for (String[] kind : kinds) {
			Options options = options(kind[0]);
			Spinner targets = (Spinner) options.findViewById(R.id.ext_spinner);
			assertEquals(kind[1], text(options, R.id.title));
			assertEquals(kind[2], targets.getItemAtPosition(0));
			assertEquals(Integer.parseInt(kind[3]), targets.getCount());
		}
		// An unknown kind gets an empty spinner and no pick type.
		Options unknown = options("movie");
		assertEquals(0, ((Spinner) unknown.findViewById(R.id.ext_spinner)).getCount());
		assertNull(unknown.pick_type);
	}

	@Test
	public void theSpinnerChangesTheTarget() {
		Options options = options("image");
		pick(options, content(options, "/sdcard/DCIM/pic.png"));
		((Spinner) options.findViewById(R.id.ext_spinner)).setSelection(2);
		// Idling the main looper delivers the spinner's selection callback. That callback renames
		// the target and sets to_ext, and position 2 for images is BMP.
		shadowOf(options.getMainLooper()).idle();
		assertEquals("pic.BMP", text(options, R.id.to_filename));
		assertEquals("/sdcard/DCIM/", text(options, R.id.to_directory));
		assertEquals("BMP", options.to_ext);
	}

	@Test
	public void convertNeedsTheNetworkAFileAndAtMost100MB() throws Exception {
		Options options = options("video");
		options.findViewById(R.id.convert).performClick();
		assertEquals("You must pick an input file first!", ShadowToast.getTextOfLatestToast());

		File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.avi");
		RandomAccessFile sparse = new RandomAccessFile(big, "rw");
		// setLength gives the file 100000001 bytes, one past 100,000,000, without writing any
		// data, so it trips the limit.
		sparse.setLength(100000001);
		sparse.close();
		pick(options, Uri.fromFile(big));
		options.findViewById(R.id.convert).performClick();
		assertEquals("File exceeds 100MB limit. Please choose a smaller file.", ShadowToast.getTextOfLatestToast());
		pick(options, content(options, big.getAbsolutePath()));
		options.findViewById(R.id.convert).performClick();
		assertEquals("File exceeds 100MB limit. Please choose a smaller file.", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) options.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The big file is still picked, yet the toast is about the network, so the network is
		// reported ahead of the size.
		shadowOf(cm).setActiveNetworkInfo(null);
		options.findViewById(R.id.convert).performClick();
		assertEquals("You need an internet connection to convert files!", ShadowToast.getTextOfLatestToast());
		// None of the refused presses started Progress.
		assertNull(shadowOf(options).getNextStartedActivity());
	}

	@Test
	public void aPickNeedsAPathWithAFileExtension() {
		Options options = options("document");
		// The dot in the folder name "notes.d" doesn't count, since only the file name's own
		// extension matters.
		pick(options, Uri.parse("file:///sdcard/notes.d/README"));
		assertEquals("File must have a file extension", ShadowToast.getTextOfLatestToast());
		pick(options, content(options, "/sdcard/README"));
		assertEquals("File must have a file extension", ShadowToast.getTextOfLatestToast());
		// A row with no path gives a different message and leaves the source name empty.
		pick(options, content(options, null));
		assertEquals("Something is wrong with this file", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(options, R.id.from_filename));
	}

	@Test
	public void withNoPickerTheFileManagerDialogShows() {
		// checkActivities(true) makes starting an activity with no handler fail. The chooser
		// therefore can't open, and the file manager dialog appears instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Options options = options("archive");
		options.findViewById(R.id.choose_file).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.getMessage().toString().startsWith("You need a File Manager"));
		// The negative button of that dialog ends the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(options.getMainLooper()).idle();
		assertTrue(options.isFinishing());
	}
}
