package com.syronia.mediaconverter;

import android.content.Context;

import java.net.URLEncoder;

/**
 * Converts ebooks to mobi or epub through Ebook Glue, whose convert call answers with the
 * converted book itself: that call's URL is the job, and downloading it is the conversion.
 */
public class EBookGlueConverter extends Converter {
	String ebookglue_token = "YOUR_EBOOK_GLUE_TOKEN";

	public EBookGlueConverter(String to_ext, String file_path, String cType, Context context) {
		super(to_ext, file_path, cType, context);
		this.api = "Ebook Glue";
	}

	public String insert(String sourceUrl) {
		try {
			return "https://api.ebookglue.com/convert?token=" + ebookglue_token + "&format=" + toExt
					+ "&source_url=" + URLEncoder.encode(sourceUrl, "UTF-8");
		} catch (Exception e) {
			return conversionError("Ebook Glue: " + e);
		}
	}

	public String check(String convertUrl) {
		return convertUrl;
	}
}
