/*
 * Shows a single notification for the current stage of a conversion, always under id 1, so each
 * new stage replaces the previous one. Each public stage method hands notify a status, an optional
 * ticker and the intent that a tap opens. The running stages reopen Progress2 and stay ongoing.
 * success opens Success with the paths and the target extension, and error reopens Progress2. Both
 * success and error mark the notification done, so a tap dismisses it. cancel removes it.
 */
package com.syronia.mediaconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Progress2's notification (id 1), built as Progress.progressNotify builds its own: "<FROM> to
 * <TO>" with the status, ongoing while running, cancelled by a tap once done.
 */
public class Notifier {
	NotificationManager notificationManager;
	Context context;
	Converter converter;
	FileUtil fileUtil = new FileUtil();

	public Notifier(NotificationManager notificationManager, Context context, Converter converter) {
		this.notificationManager = notificationManager;
		this.context = context;
		this.converter = converter;
	}

	public void uploading(int percent) {
		notify(context.getString(R.string.uploading_to_conversion_server) + " (" + percent + "%)", null, new Intent(context, Progress2.class), false);
	}

	public void converting() {
		notify("Converting", null, new Intent(context, Progress2.class), false);
	}

	public void downloading(String progress) {
		notify(context.getString(R.string.downloading_to_phone) + " (" + progress + ")", null, new Intent(context, Progress2.class), false);
	}

	public void success() {
		Intent intent = new Intent(context, Success.class);
		// Success reads these three extras. to_ext comes from the name of toFile, so a "clip.mp4"
		// target gives "mp4".
		intent.putExtra("to_path", converter.toFile.getAbsolutePath());
		intent.putExtra("from_path", converter.fromFile.getAbsolutePath());
		intent.putExtra("to_ext", fileUtil.getExtension(converter.toFile));
		notify("Complete", "Conversion complete!", intent, true);
	}

	public void error() {
		notify("Failure", "Conversion failed.", new Intent(context, Progress2.class), true);
	}

	public void cancel() {
		notificationManager.cancel(1);
	}

	/**
	 * A running status keeps its ticker "Converting: <FROM> to <TO>"; a finished one has its own.
	 */
	private void notify(String status, String ticker, Intent intent, boolean done) {
		// Both extensions are upper-cased, so "song.wav" converted to "song.mp3" gives the title
		// "WAV to MP3".
		String title = fileUtil.getExtension(converter.fromFile).toUpperCase() + " to " + fileUtil.getExtension(converter.toFile).toUpperCase();
		Notification notification = new Notification(R.drawable.icon, ticker == null ? "Converting: " + title : ticker, System.currentTimeMillis());
		// A done notification cancels itself when tapped. A running one is ongoing, so it can't be
		// swiped away, and it alerts only once, so percentage updates don't alert again.
		notification.flags |= done ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.setLatestEventInfo(context, title, status, PendingIntent.getActivity(context, 0, intent, 0));
		notificationManager.notify(1, notification);
	}
}
