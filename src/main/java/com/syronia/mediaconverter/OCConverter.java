/*
 * Runs a conversion through Online-Convert's XML queue API. insert posts the uploaded file's URL,
 * with the kind as target type and "convert-to-<ext>" as the method, and answers the job hash.
 * check is then called again and again with that hash. Before each status request it sleeps four
 * seconds.
 */
package com.syronia.mediaconverter;

import android.content.Context;

/**
 * Converts through Online-Convert's queue API, as Progress calls it: queue-insert answers a hash,
 * queue-status says when that job is converted and where to download it.
 */
public class OCConverter extends Converter {
	String oc_api_key = "YOUR_ONLINE_CONVERT_API_KEY";

	public OCConverter(String to_ext, String file_path, String cType, Context context) {
		super(to_ext, file_path, cType, context);
		this.api = "Online-Convert";
	}

	public String insert(String sourceUrl) {
		String insert = Progress.postToUrl("<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue><apiKey>" + oc_api_key + "</apiKey><targetType>" + type + "</targetType><targetMethod>convert-to-" + toExt + "</targetMethod><testMode>false</testMode><sourceUrl>" + sourceUrl + "</sourceUrl></queue>", "https://api.online-convert.com/queue-insert");
		// An answer without <hash> counts as a failed insert, and its whole text becomes the
		// detail after "----".
		if (!insert.contains("<hash>")) {
			return conversionError("queue-insert: " + insert);
		}
		return Progress.grab(insert, "<hash>", "</hash>");
	}

	public String check(String hash) {
		sleepFor(4);
		String status = Progress.postToUrl("<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue><apiKey>" + oc_api_key + "</apiKey><hash>" + hash + "</hash></queue>", "https://api.online-convert.com/queue-status");
		// Success is tested first, so an answer saying "successfully converted" is taken as done
		// even if it also holds "error". An empty answer or one containing "error" counts as a
		// failure. Any other answer keeps the job polling.
		if (status.contains("successfully converted")) {
			return Progress.grab(status, "<directDownload>", "</directDownload>");
		} else if (status.length() == 0 || status.contains("error")) {
			return conversionError("queue-status: " + (status.length() == 0 ? "no answer" : "error"));
		}
		return "In Progress: " + hash;
	}
}
