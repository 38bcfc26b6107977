package com.syronia.mediaconverter;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * One conversion through an online service, step by step for Progress2. Upload to S3, download of
 * the result and delete of the upload are the same for every service; insert and check are the
 * service's own. Each step answers a status string: a message may be "user text----technical
 * detail".
 */
public abstract class Converter {
	File fromFile;
	File toFile;
	String api;
	Context context;
	String toExt;
	String type;

	String amazon_key = "YOUR_AWS_ACCESS_KEY";
	String amazon_secret = "YOUR_AWS_SECRET_KEY";

	AmazonS3 s3;
	String s3Filename;
	long uploaded = 0;
	long downloaded = 0;
	long downloadSize = 0;
	boolean cancelled = false;

	/**
	 * The target keeps the source's folder and base name with to_ext: "/sdcard/song.wav" with
	 * "mp3" becomes "/sdcard/song.mp3".
	 */
	public Converter(String to_ext, String file_path, String cType, Context context) {
		this.context = context;
		this.toExt = to_ext;
		this.type = cType;
		fromFile = new File(file_path);
		String name = fromFile.getName();
		toFile = new File(new FileUtil().getDirectory(fromFile) + name.substring(0, name.lastIndexOf(".") + 1) + to_ext);
		s3 = new AmazonS3Client(new BasicAWSCredentials(amazon_key, amazon_secret));
	}

	/**
	 * Hands the uploaded file's URL to the service; answers the job id, or a message with "Error".
	 */
	public abstract String insert(String sourceUrl);

	/**
	 * Waits, then asks once: "In Progress: <id>" to be asked again, the result's URL, or a message.
	 */
	public abstract String check(String id);

	/**
	 * Puts the source in the FileConverter bucket, readable by the services, and answers its URL.
	 */
	public String upload() {
		if (!fromFile.exists()) {
			return context.getString(R.string.file_not_found_please_make_sure_filename_contains_no_special_characters_and_has_a_file_extension_try_using_oi_file_manager_to_pick_the_file_);
		}
		s3Filename = "aws4" + Progress.randomStr() + "_"
				+ Progress.removeCharacters(fromFile.getName(), Progress.ok_chars).replace(" ", "");
		PutObjectRequest request = new PutObjectRequest("FileConverter", s3Filename, fromFile);
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentType("application/octet-stream");
		request.setMetadata(meta);
		request.withCannedAcl(CannedAccessControlList.PublicRead);
		request.setProgressListener(new ProgressListener() {
			public void progressChanged(ProgressEvent progressEvent) {
				uploaded = uploaded + progressEvent.getBytesTransfered();
			}
		});
		try {
			s3.putObject(request);
		} catch (Exception e) {
			return "Error: Upload failed----" + e.getClass().getName();
		}
		return "http://s3.amazonaws.com/FileConverter/" + s3Filename;
	}

	/**
	 * Writes the result into toFile; a body shorter than its announced length is a failure.
	 */
	public String download(String downloadUrl) {
		if (cancelled) return "Cancelled";
		try {
			URLConnection connection = new URL(downloadUrl).openConnection();
			downloadSize = connection.getContentLength();
			InputStream input = connection.getInputStream();
			FileOutputStream output = new FileOutputStream(toFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) > 0 && !cancelled) {
				output.write(buffer, 0, length);
				downloaded += length;
			}
			output.close();
			input.close();
			if (cancelled) {
				toFile.delete();
				return "Cancelled";
			}
			if (downloaded < downloadSize) throw new EOFException(downloaded + " of " + downloadSize + " bytes");
			return "Success: " + toFile.getAbsolutePath();
		} catch (Exception e) {
			return conversionError("Download: " + e);
		}
	}

	public String delete() {
		try {
			s3.deleteObject(new DeleteObjectRequest("FileConverter", s3Filename));
			return "Deleted " + s3Filename;
		} catch (Exception e) {
			return "Delete failed: " + e;
		}
	}

	/**
	 * Stops a download under way.
	 */
	public String cancel() {
		cancelled = true;
		return "Cancelled";
	}

	public int getUploadPercentage() {
		return (int) (((float) uploaded / (float) fromFile.length()) * 100);
	}

	/**
	 * 0 until the result's length is known.
	 */
	public int getDownloadPercentage() {
		return downloadSize > 0 ? (int) (downloaded * 100 / downloadSize) : 0;
	}

	public String getDownloadProgress() {
		return getDownloadPercentage() + "%";
	}

	/**
	 * The message of a failed conversion, with its detail after "----".
	 */
	String conversionError(String detail) {
		return "Error: " + context.getString(R.string.conversion_error_make_sure_file_isnt_drm_ed_or_corrupted_and_try_again_) + "----" + detail;
	}

	public void sleepFor(int seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
