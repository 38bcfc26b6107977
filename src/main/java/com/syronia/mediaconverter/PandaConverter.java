package com.syronia.mediaconverter;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Converts video and audio through Panda's encoding API: a video made from the uploaded source
 * with the target format as its profile, then its encoding polled until done. Panda writes the
 * encoded file into the same FileConverter bucket.
 */
public class PandaConverter extends Converter {
	String panda_access_key = "YOUR_PANDA_ACCESS_KEY";
	String panda_cloud_id = "YOUR_PANDA_CLOUD_ID";
	String panda_url = "https://api.pandastream.com/v2";

	public PandaConverter(String to_ext, String file_path, String cType, Context context) {
		super(to_ext, file_path, cType, context);
		this.api = "Panda";
	}

	/**
	 * Answers the new video's id.
	 */
	public String insert(String sourceUrl) {
		try {
			URLConnection connection = new URL(panda_url + "/videos.json").openConnection();
			connection.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write("access_key=" + panda_access_key + "&cloud_id=" + panda_cloud_id + "&profiles=" + toExt
					+ "&source_url=" + URLEncoder.encode(sourceUrl, "UTF-8"));
			writer.close();
			return new JSONObject(Progress.convertStreamToString(connection.getInputStream())).getString("id");
		} catch (Exception e) {
			return conversionError("Panda video: " + e);
		}
	}

	/**
	 * Answers the encoded file's URL once the video's encoding succeeded.
	 */
	public String check(String videoId) {
		sleepFor(4);
		try {
			JSONObject encoding = new JSONArray(Progress.getHTML(panda_url + "/videos/" + videoId + "/encodings.json?access_key="
					+ panda_access_key + "&cloud_id=" + panda_cloud_id)).getJSONObject(0);
			String status = encoding.getString("status");
			if (status.equals("success")) {
				return "http://s3.amazonaws.com/FileConverter/" + encoding.getJSONArray("files").getString(0);
			} else if (status.equals("fail")) {
				return conversionError("Panda encoding failed");
			}
			return "In Progress: " + videoId;
		} catch (Exception e) {
			return conversionError("Panda encodings: " + e.getClass().getName());
		}
	}
}
