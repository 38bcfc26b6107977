/*
 * Logs app events to Flurry, each as an event name with a map of string parameters. The conversion
 * events share one map built by conversion(): the source and target extensions and the converter's
 * api. Each of those events then adds its own keys, such as the failure message. The other events
 * build their map with param(). onStart and onStop must be called as a pair, since they open and
 * close one timed event.
 */
package com.syronia.mediaconverter;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry events of Progress2 and Success, each with the conversion's extensions and service where
 * there is a converter.
 */
public class Analytics {
	FileUtil fileUtil = new FileUtil();

	public void event(String name) {
		FlurryAgent.logEvent(name);
	}

	public void eventAttemptedConversion(Converter converter) {
		FlurryAgent.logEvent("Attempted Conversion", conversion(converter));
	}

	public void eventSuccessfulConversion(Converter converter) {
		FlurryAgent.logEvent("Successful Conversion", conversion(converter));
	}

	public void eventFailedConversion(Converter converter, boolean cancelled, String message, String technicalMessage) {
		Map<String, String> params = conversion(converter);
		// Adding "" turns the flag into "true" or "false", because every parameter value in these
		// maps is a string.
		params.put("Cancelled", cancelled + "");
		params.put("Message", message);
		params.put("Technical Message", technicalMessage);
		FlurryAgent.logEvent("Failed Conversion", params);
	}

	public void eventInputFileError(Converter converter, String message) {
		Map<String, String> params = conversion(converter);
		params.put("Message", message);
		FlurryAgent.logEvent("Input File Error", params);
	}

	public void eventHelpClicked(String where) {
		FlurryAgent.logEvent("Help Clicked", param("Where", where));
	}

	public void eventCantShare(String ext, String path) {
		Map<String, String> params = param("Extension", ext);
		params.put("Path", path);
		FlurryAgent.logEvent("Can't Share", params);
	}

	public void eventCantOpen(String ext, String path) {
		Map<String, String> params = param("Extension", ext);
		params.put("Path", path);
		FlurryAgent.logEvent("Can't Open", params);
	}

	public void eventRate(String ext) {
		FlurryAgent.logEvent("Rate", param("Extension", ext));
	}

	/**
	 * A timed event for as long as the screen is visible.
	 */
	public void onStart() {
		FlurryAgent.logEvent("Screen Visible", true);
	}

	public void onStop() {
		FlurryAgent.endTimedEvent("Screen Visible");
	}

	private Map<String, String> param(String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		// Adding "" turns a null value into the text "null", so the map never holds a null value.
		params.put(key, value + "");
		return params;
	}

	/**
	 * The converter is null when the input file failed before one was made.
	 */
	private Map<String, String> conversion(Converter converter) {
		Map<String, String> params = new HashMap<String, String>();
		if (converter != null) {
			// getExtension answers null for a name without a dot, and adding "" turns that into
			// "null". For "song.wav" the From value is "wav".
			params.put("From", fileUtil.getExtension(converter.fromFile) + "");
			params.put("To", fileUtil.getExtension(converter.toFile) + "");
			params.put("API", converter.api);
		}
		return params;
	}
}
