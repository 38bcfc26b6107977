/*
 * Tests the Progress screen the way a user reaches it. progress() opens Options for images, picks
 * a file, presses convert and builds Progress from the intent that press started. The tests cover
 * a full conversion through Online-Convert, a failed conversion and a failed upload. They also
 * check how postToUrl and grab answer failures, and how the download step treats a short body and
 * a body with no length. download() serves one raw HTTP response from a local socket and runs
 * Progress's private DownloadTask against it.
 */
package com.syronia.mediaconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
	@Before
	public void setUp() throws Exception {
		Services.start();
	}

	/** Progress as Options starts it for this picked file. */
	private Progress progress(File from) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Options.class).putExtra("type", "image");
		Options options = Robolectric.buildActivity(Options.class, intent).setup().get();
		options.findViewById(R.id.choose_file).performClick();
		shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(from)));
		options.findViewById(R.id.convert).performClick();
		return Robolectric.buildActivity(Progress.class, shadowOf(options).getNextStartedActivity()).setup().get();
	}

	private File file(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	@Test
	public void convertsThroughOnlineConvertAndOpensSuccess() throws Exception {
		// The default image target is JPG, so "photo.png" becomes "photo.jpg" in the same folder.
		Progress progress = progress(file("photo.png", "image bytes"));
		Intent success = Services.run(progress);
		assertEquals(Success.class.getName(), success.getComponent().getClassName());
		File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		assertEquals(to.getAbsolutePath(), success.getStringExtra("to_path"));
		assertArrayEquals("image bytes".getBytes(), Files.readAllBytes(to.toPath()));
		// The upload line reads 100% once the whole source has been sent.
		assertEquals("Uploading to conversion server (100%)", progress.text_uploading.getText().toString());
		NotificationManager notifications = (NotificationManager) progress.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Conversion complete!", shadowOf(notifications).getNotification(1).tickerText);
	}

	@Test
	public void aFailedConversionShowsTheFailureDialog() throws Exception {
		// An empty source makes the conversion fail, which sets status to "Failure" and shows the
		// failure dialog.
		Progress progress = progress(file("empty.png", ""));
		assertNull(Services.run(progress));
		assertEquals("File conversion failed. May be corrupted, DRM-ed (kindle book, iTunes song, etc), or not a compatible file type.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Failure", progress.status);
	}

	@Test
	public void aFailedUploadEndsInFailure() throws Exception {
		// Binding port 0 and then closing the socket gives a local port that nothing listens on.
		// It is set as https.proxyPort so the upload's connection can't succeed, and the old value
		// is put back in finally.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		String proxyPort = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			Progress progress = progress(file("offline.png", "image bytes"));
			// Polls up to 300 times, 100 ms apart, until the background upload has ended in
			// failure.
			for (int i = 0; i < 300 && !"Failure".equals(progress.status); i++) {
				shadowOf(progress.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertEquals("Failure", progress.status);
			assertNull(shadowOf(progress).getNextStartedActivity());
		} finally {
			System.setProperty("https.proxyPort", proxyPort);
		}
	}

	@Test
	public void aServiceFailureAnswersEmpty() {
		// An unknown call answers "" rather than throwing, and grab answers "" when the start tag
		// is missing. OCConverter.check reads an empty status as "no answer".
		assertEquals("", Progress.postToUrl("<queue></queue>", "https://api.online-convert.com/no-such-call"));
		assertEquals("", Progress.grab("<queue-answer><message>error: invalid key</message></queue-answer>", "<hash>", "</hash>"));
	}

	/** Progress after its download step fetched this raw HTTP response. */
	private Progress download(final String response) throws Exception {
		// The socket is bound to loopback with a backlog of 1. The thread accepts one client,
		// reads its request once, writes the response exactly as given and then closes, and that
		// close is what ends a body without a length.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = server.accept()) {
				client.getInputStream().read(new byte[4096]);
				client.getOutputStream().write(response.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		Progress progress = Robolectric.buildActivity(Progress.class).setup().get();
		// The screen is built without an intent, so the files the download step needs are set
		// directly.
		progress.fromFile = file("result.png", "");
		progress.toFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "result.jpg");
		// DownloadTask is private to Progress, so reflection finds its constructor, which takes
		// the enclosing Progress.
		java.lang.reflect.Constructor<?> task = Class.forName(Progress.class.getName() + "$DownloadTask").getDeclaredConstructor(Progress.class);
		task.setAccessible(true);
		AsyncTask<String, ?, ?> download = (AsyncTask<String, ?, ?>) task.newInstance(progress);
		// get() waits for the background download to finish. Idling then runs its completion on
		// the main thread, which sets status.
		download.execute("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/result").get();
		shadowOf(progress.getMainLooper()).idle();
		return progress;
	}

	@Test
	public void aDownloadEndsWithItsBody() throws Exception {
		// Content-Length is 10 but only 3 bytes arrive, so the short body counts as a failure and
		// no Success screen starts.
		Progress shortBody = download("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc");
		assertEquals("Failure", shortBody.status);
		assertNull(shadowOf(shortBody).getNextStartedActivity());
		// With no Content-Length the body ends when the server closes. The three bytes then make a
		// complete download, written to toFile.
		Progress unsized = download("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nabc");
		assertEquals("Complete", unsized.status);
		assertArrayEquals("abc".getBytes(), Files.readAllBytes(unsized.toFile.toPath()));
	}
}
