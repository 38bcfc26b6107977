/*
 * Converter that renders a web page to a JPEG on the device and answers the stage calls with fixed
 * strings. upload, insert, download and delete return fixed strings that pass Progress2's checks,
 * so the task chain runs unchanged. localConvert starts the render, and the WebView callback sets
 * conversionStatus. check reads conversionStatus on each poll.
 */
package com.syronia.mediaconverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;

public class WebViewJPGConverter extends Converter{
	/**
	 * 0 while rendering, 1 after the JPEG is written, -1 after a render or write failure.
	 */
	int conversionStatus = 0;
	int sleep = 1;
	public WebViewJPGConverter(String to_ext, String file_path, String cType, Context context) {
		super(to_ext, file_path, cType, context);
		this.api = "Online-Convert";
	}
	/**
	 * Returns true at once; the file is written later in onPageFinished, which check observes
	 * through conversionStatus.
	 */
	public Boolean localConvert() {
		Log.v("WEBVIEW", "Creating new webview");
		WebView webview = new WebView(context);
		webview.setWebViewClient(new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
		      Log.v("WEBVIEW", "onPageFinished");
		      try {
		    	  Picture picture = view.capturePicture();
		    	  Log.v("WEBVIEW", "got Picture");
		    	  // The bitmap takes the captured picture's full width and height with 4 bytes per
		    	  // pixel.
		    	  Bitmap b = Bitmap.createBitmap( picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		    	  Log.v("WEBVIEW", "got Bitmap");
		    	  Canvas c = new Canvas( b );
		    	  Log.v("WEBVIEW", "got canvas");
		    	  picture.draw( c );
		    	  Log.v("WEBVIEW", "drew it");
		    	  FileOutputStream fos = new FileOutputStream(toFile.getAbsolutePath());
		    	  if (fos != null) {
					// Writes the JPEG at quality 90 to the converter's target file.
					b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					Log.v("WEBVIEW", "compressed");
					fos.close();
					conversionStatus = 1;	        	  
		    	  }
		      }
		      catch(Exception e) {
		    	  conversionStatus = -1;
		    	  Log.v("WEBVIEW ERROR", e.getMessage());
		      }
		 } 
		});
		Log.v("WEBVIEW", "loading URl");
		webview.loadUrl("http://stackoverflow.com/questions/15351298/capturing-android-webview-image-and-saving-to-png-jpeg");
		return true;
	}
	public String upload() {
		return "http://local";
	}	
	public String insert(String amazonUrl) {
		return "local";
	}
	/**
	 * Waits sleepFor(sleep) before each answer so polls are spaced out. A pending render returns
	 * the "In Progress: " prefix so the caller polls again. The error text uses the "----" split
	 * that error() expects.
	 */
	public String check(String hash) {
		sleepFor(sleep);
		if (conversionStatus == 1) {
			return "http://local";
		} else if (conversionStatus == -1) {
			return "Error: " + context.getString(R.string.conversion_error_make_sure_file_isnt_drm_ed_or_corrupted_and_try_again_) + "----Error during WebView conversion";
		}
		return "In Progress: local";
	}
	/**
	 * The "Success: " prefix followed by the local output path is what DownloadTask expects.
	 */
	public String download(String downloadUrl) {
		return "Success: " + toFile.getAbsolutePath();
	}
	public String delete() {
		return "Deleted";
	}
}
