/*
 * Shows the finished file's name and folder from the extras Progress2 sends. Each public method
 * taking a View handles one button. Share and open build an intent with the MIME type looked up
 * from the output extension. If no app can take that intent, they throw so that one catch shows a
 * dialog that depends on the store build. Back is blocked so the user cannot return to the
 * progress screen.
 */
package com.syronia.mediaconverter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.crashlytics.android.Crashlytics;
import com.helpshift.Helpshift;

import java.io.File;

public class Success extends SherlockActivity {
	Button open;
	Button another;
	Button share;
	
	TextView info_text;
	TextView path;
	TextView title;

	/**
	 * Copied from the intent extras; all stay null when no to_path was sent.
	 */
	String from_path;
	String to_path;
	File to_file;
	String to_ext;
	Analytics analytics;

    final Helpshift hs = new Helpshift();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.success);
		analytics = new Analytics();
        hs.install(this, "YOUR_HELPSHIFT_API_KEY", "YOUR_HELPSHIFT_DOMAIN",
		"YOUR_HELPSHIFT_APP_ID");

		info_text = (TextView) findViewById(R.id.info_text);
		path = (TextView) findViewById(R.id.path);

		share = (Button)findViewById(R.id.share);	
		open = (Button)findViewById(R.id.another);	
        
		Bundle extras = getIntent().getExtras();
		// Without to_path only an analytics event is sent and the labels keep their layout text.
		if(extras.getString("to_path") != null) {
			from_path = extras.getString("from_path");
			to_path = extras.getString("to_path");
			to_ext = extras.getString("to_ext");
			to_file = new File(to_path);
			// Splits at the last '/'. "/sdcard/out/a.mp3" shows "a.mp3" and "/sdcard/out/". A path
			// with no '/' shows the whole string as the name and an empty folder.
			info_text.setText(to_path.substring(to_path.lastIndexOf("/") + 1));
			path.setText(to_path.substring(0, to_path.lastIndexOf("/") + 1));
		} else {
			analytics.event("to_path is null");
		}
	}
	@Override public void onStart() {
		analytics.onStart();
		super.onStart();
	}
	@Override public void onStop() {
		analytics.onStop();
		super.onStop();
	}

	/**
	 * Sends the whole task to the background instead of finishing, so the activity stack is kept.
	 */
	public void exit_app(View v) {
		moveTaskToBack(true);
	}
	
	public void report(View v) {
		hs.showReportIssue(this);
		analytics.eventHelpClicked("Success Screen: reporting issue");
	}

	public void help(View v) {
		hs.showSupport(this);
		analytics.eventHelpClicked("Success Screen");
	}
	
	public void share(View v) {
		// If no activity can take the shared file, the catch shows a dialog. Only the GOOGLE_PLAY
		// store build offers a market search.
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The lookup takes the extension without a dot; an unknown extension gives a null
			// type.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(to_ext);
	        shareIntent.setType(mimeType);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to_file));
			if (shareIntent.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
	        startActivity(Intent.createChooser(shareIntent, "Share File"));
		} catch (Exception e) {
			Crashlytics.log("No apps to share file");
			analytics.eventCantShare(to_ext,to_path);
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Share checks the STORE constant, while open and rate check the amazon flag.
			if (MediaConverter.STORE == MediaConverter.GOOGLE_PLAY) {
				builder.setMessage(R.string.you_don_t_have_any_apps_that_can_share)
		    	.setCancelable(false)
		        .setPositiveButton("Search in market", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// The market search query is the output extension followed by " file".
		            	Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + to_ext + " file"));
		            	startActivity(updateIntent);
		            }
		        })
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                finish();
		            }
		        });
			} else {
				builder.setMessage(R.string.you_don_t_have_any_apps_that_can)
		    	.setCancelable(false)
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                finish();
		            }
		        });
			}
	    	AlertDialog alert = builder.create();
	    	alert.show();
		}
	}
	
	/**
	 * Works like share but views the file, and its market search looks for a " reader" app.
	 */
	public void open(View v) {
		try {
			Intent openFile = new Intent(Intent.ACTION_VIEW);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(to_ext);
			openFile.setDataAndType(Uri.fromFile(to_file), mimeType);
			if (openFile.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
			startActivity(Intent.createChooser(openFile, "Open File"));
		} catch (Exception e) {
			Crashlytics.log("No apps to open");
			analytics.eventCantOpen(to_ext,to_path);
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Builds flagged as amazon get only a Cancel button, with no market search.
			if (!MediaConverter.amazon) {
				builder.setMessage(R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_you_can_search_for_one_in_the_market)
		    	.setCancelable(false)
		        .setPositiveButton("Search in market", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + to_ext + " reader"));
		            	startActivity(updateIntent);
		            }
		        })
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                finish();
		            }
		        });
			} else {
				builder.setMessage(R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_try_looking_for_one_on_the_app_store)
				.setCancelable(false)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
		                finish();
		            }
		        });
			}
	    	AlertDialog alert = builder.create();
	    	alert.show();
		}
	}

	public void another(View v) {
		Intent intent = new Intent(this, MediaConverter.class);
		startActivity(intent);
	}
	/**
	 * If starting the store intent throws, for example because no app handles it, the fallback
	 * opens the Play store web page.
	 */
	public void rate(View v) {
		analytics.eventRate(to_ext);
		try {
			Intent goToMarket = null;
			if (!MediaConverter.amazon) {
				goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syronia.mediaconverter"));
			} else {
				goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.syronia.mediaconverter"));
			}
			startActivity(goToMarket);
		} catch (Exception e) {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.syronia.mediaconverter"));
			startActivity(goToMarket);
		}
	}
	
	/**
	 * Consuming the back key stops the default finish. The toast tells the user to use the
	 * convert-another button instead.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Toast.makeText(this, R.string.use_convert_another_button_instead_of_back_to_prevent_duplicate_conversions_, Toast.LENGTH_SHORT).show();
        	handled = true;
        } else handled = super.onKeyDown(keyCode, event);
        return handled;
    }

}
