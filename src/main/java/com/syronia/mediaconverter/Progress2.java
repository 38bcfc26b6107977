/*
 * Runs one file conversion as a chain of background tasks and shows its progress. The chain is
 * upload, insert, repeated check, download, then delete, and each task's onPostExecute starts the
 * next one. Stages pass plain strings to each other: a result containing "http", an "In Progress:
 * " or "Success: " prefix, or the word "Error" picks the next step. onCreate picks a Converter
 * from the intent extras. A Timer refreshes the progress texts and notification every 500 ms until
 * success, cancel or error() stops it. error() ends every failed path with a dialog whose OK
 * button cancels the remote job and closes the screen.
 */
package com.syronia.mediaconverter;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.crashlytics.android.Crashlytics;
import com.helpshift.Helpshift;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class Progress2 extends SherlockActivity{
	
	ProgressBar progressbarUploading;
	ProgressBar progressbarConverting;
	ProgressBar progressbarDownloading;
	Converter converter;
	Context context;
	
	TextView textviewUploading;
	TextView textviewInfoText;
	TextView textviewFilename;
	TextView textviewPath;
	TextView textviewDownloading;
	
	/**
	 * Created in UploadTask.onPreExecute and cancelled by pushSuccess, cancel and error(); error()
	 * null-checks it because it can run before any upload starts.
	 */
	Timer timer;
	
	Notifier notifier;
	Analytics analytics;

    final Helpshift hs = new Helpshift();
    FileUtil fileUtil = new FileUtil();
	
	/**
	 * Set back to null when the input check fails, which tells error() and its OK button that no
	 * conversion was started.
	 */
	File fromFile;
	String fromExt = "";
    String toExt = null;
    String type = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = new Analytics();
		context = this;
		setContentView(R.layout.progress);
	    Crashlytics.log("Progress2.java starting onCreate");
	    hs.install(this, "YOUR_HELPSHIFT_API_KEY", "YOUR_HELPSHIFT_DOMAIN",
		"YOUR_HELPSHIFT_APP_ID");
		// CONNECT TO INTENT
		Bundle extras = getIntent().getExtras();
		// finish() does not return here, so with no extras fromFile stays null, the check below
		// throws, and error() finds the activity finishing and shows no dialog.
		if (extras != null) {
			fromFile = new File(extras.getString("from_path"));
			type = extras.getString("type");
			toExt = extras.getString("to_ext").toLowerCase();
		} else {
			analytics.event("Extras are null in Progress 2");
			finish();
		}
		
		// SET FROM EXTENSION
		try {
			// Clearing fromFile before throwing makes error() skip the failed-conversion event and
			// makes its OK button skip CancelTask.
			if( fromFile == null || fileUtil.getExtension(fromFile) == null) {
				Crashlytics.log("fromFile null " + fromFile);
				analytics.event("Null fromFile");
				fromFile = null;
				throw new RuntimeException("File or extension is null.");
			}
			fromExt = fileUtil.getExtension(fromFile).toLowerCase();
			
			getSupportActionBar().setTitle(getString(R.string.converting_));
			
			// SET UP VIEWS
			progressbarUploading = (ProgressBar) findViewById(R.id.prog_uploading);
			textviewInfoText = (TextView) findViewById(R.id.info_text);
			textviewFilename = (TextView) findViewById(R.id.filename);
			textviewPath = (TextView) findViewById(R.id.path);
			textviewUploading = (TextView) findViewById(R.id.text_uploading);
			textviewDownloading = (TextView) findViewById(R.id.text_downloading);
			progressbarConverting = (ProgressBar) findViewById(R.id.prog_converting);
			progressbarDownloading = (ProgressBar) findViewById(R.id.prog_downloading);
	        textviewInfoText.setText(fileUtil.getExtension(fromFile) + " to " + toExt);
	        textviewFilename.setText(fileUtil.getFilename(fromFile));
	        textviewPath.setText(fileUtil.getDirectory(fromFile));
		    
	        // START CONVERSION PROCESS
			
			if(type.equals("video")||type.equals("audio")) {
				converter = new PandaConverter(toExt, fromFile.getAbsolutePath(), type, this);
			} else {
			    if (toExt.equals("mobi") || toExt.equals("epub")) {
			    	converter = new EBookGlueConverter(toExt, fromFile.getAbsolutePath(), type, this);
			    } else {
			    	converter = new OCConverter(toExt, fromFile.getAbsolutePath(), type, this);
			    }
			}
			
			hs.leaveBreadCrumb(fileUtil.getExtension(converter.fromFile) + " to " + fileUtil.getExtension(converter.toFile));
	        hs.leaveBreadCrumb("API: " + converter.api);
	        analytics.eventAttemptedConversion(converter);
		
			// UploadTask.onPreExecute runs at once on this thread, so the timer exists before
			// onCreate returns.
			new UploadTask().execute(fromFile.getAbsolutePath());
			notifier = new Notifier((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), this, converter);
		} catch(Exception e) {
			hs.leaveBreadCrumb("Input file error");
			analytics.eventInputFileError(converter, e.getMessage()+"");
			Crashlytics.log("somethign wrong with input file");
			error("Error: Something is wrong with your input file. Make sure it has a valid name and extension, and contains no special characters. Try using OI File Manager to pick the file.");
		}
	}
	
	@Override 
	public void onStart() {
		analytics.onStart();
		super.onStart();	
	}
	@Override 
	public void onStop() {
		analytics.onStop();
		super.onStop();	
	}

	/**
	 * Called from the Timer thread, so the view and notification work is posted to the UI thread.
	 * Upload below 100 shows uploading. Upload at 100 with download below 1 shows converting.
	 * Download above 1 shows downloading. At exactly 1 percent no branch matches and the
	 * notification is left unchanged.
	 */
	public void updateUi() {
		runOnUiThread(new Runnable() {
			  public void run() {
					int up = converter.getUploadPercentage();
					textviewUploading.setText(getString(R.string.uploading_to_conversion_server) + " (" + up + "%)");
					textviewDownloading.setText(getString(R.string.downloading_to_phone) + " (" + converter.getDownloadProgress() + ")");
					if(up < 100) notifier.uploading(up);
					else if (up > 99 && converter.getDownloadPercentage() < 1 ) notifier.converting();
					else if (converter.getDownloadPercentage() > 1) notifier.downloading(converter.getDownloadProgress());
			  }
		});
	}
	
	/**
	 * Stops the timer first so no later tick overwrites the success notification. It hands the
	 * local result path and the output extension to Success.
	 */
	private void pushSuccess(String result) {
		timer.cancel();
		notifier.success();
		analytics.eventSuccessfulConversion(converter);
        hs.leaveBreadCrumb("success");
		Intent intent = new Intent(this, Success.class);
		intent.putExtra("to_path", result);
		intent.putExtra("from_path", fromFile.getAbsolutePath());
		intent.putExtra("to_ext", fileUtil.getExtension(converter.toFile));
		startActivity(intent);
	}
	/**
	 * Scheduled by UploadTask with a 500 ms delay and a 500 ms period.
	 */
	class UpdateUI extends TimerTask {
	    public void run() {
	        updateUi();
	    }
	}
	
	/**
	 * Stops the updates, asks the converter to cancel in the background, and closes the screen
	 * without waiting; CancelTask still records the event and clears the notification when it
	 * completes.
	 */
	public void cancel(View v) {
        timer.cancel();
        new CancelTask().execute("Cancel");
        finish();
	}
	
	/**
	 * Only the uploading bar is visible while this runs. A result containing "http" is treated as
	 * the uploaded file's URL and passed to InsertTask. Any other result is shown by error().
	 */
	private class UploadTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() { 
	    	progressbarConverting.setVisibility(View.GONE);
	    	progressbarDownloading.setVisibility(View.GONE);  
	    	timer = new Timer();
	        timer.schedule(new UpdateUI(), 500, 500);
	    }
	    protected String doInBackground(String... path) { return converter.upload(); }
	    protected void onPostExecute(String result) {
	    	Log.v("Upload task result", result + "");
	    	if(result.contains("http")) {
	    		progressbarUploading.setVisibility(View.GONE);
	    		new InsertTask().execute(result);
	    	} else {
        		hs.leaveBreadCrumb("upload error: " + result);
        		error(result);
	    	}
	    }
	}

	/**
	 * A non-null result without "Error" is the job id that CheckTask polls.
	 */
	private class InsertTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() { 
	    	progressbarConverting.setVisibility(View.VISIBLE);
	    }
	    protected String doInBackground(String... url) { return converter.insert(url[0]); }
	    protected void onPostExecute(String result) {
	    	Log.v("Insert task result", result + "");
	    	if(result != null && !result.contains("Error")) {
	    		progressbarConverting.setVisibility(View.VISIBLE);
	    		progressbarUploading.setVisibility(View.GONE); 
	    		new CheckTask().execute(result);
	    	} else {
        		hs.leaveBreadCrumb("insert error: " + result);
        		error(result);
	    	}
	    }
	}
	/**
	 * Polls until the job ends, starting a fresh task for each round because an AsyncTask runs
	 * only once. For example, "In Progress: local" leads to check("local"); any wait between
	 * rounds comes from converter.check, as this class adds none. A result containing "http" is
	 * the download URL.
	 */
	private class CheckTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() { }
	    protected String doInBackground(String... id) { return converter.check(id[0]); }
	    protected void onPostExecute(String result) {
	    	Log.v("Check task result", result + "");
	    	if(result.contains("In Progress: ")) {
	    		Log.v("Still converting!", result + "");
	    		new CheckTask().execute(result.replace("In Progress: ", ""));
	    	} else if (result.contains("http")) {
	    		Log.v("Complete! ", "Download URL: " + result);
	    		progressbarConverting.setVisibility(View.GONE);
	    		new DownloadTask().execute(result);
	    	} else {
	    		Log.v("Error!", result + "");
        		hs.leaveBreadCrumb("check error: " + result);
	    		error(result);
	    	}
	    }
	}
	
	/**
	 * "Success: /x/out.mp3" passes "/x/out.mp3" to pushSuccess; any other result goes to error().
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() { 
	    	progressbarDownloading.setVisibility(View.VISIBLE);
	    }
	    protected String doInBackground(String... url) { return converter.download(url[0]); }
	    protected void onPostExecute(String result) {
	    	Log.v("Download result", result + "");
	    	if(result.contains("Success: ")) {
	    		Log.v("Complete!", result + "");
	    		pushSuccess(result.replace("Success: ",""));
	    	} else {
	    		Log.v("Error!", result + "");		
	    		error(result);
	    	}
	    	// Runs after both success and failure, so the remote copy is deleted either way.
	    	new DeleteTask().execute(result);
	    }
	}
	
	/**
	 * Records a user-cancelled failure whatever the converter returns, then clears the
	 * notification; the "Cancelled" check only adds a log line.
	 */
	private class CancelTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() {
	    	Log.v("cancelling","cancelling");
	    }
	    protected String doInBackground(String... cancelID) { return converter.cancel(); }
	    protected void onPostExecute(String result) {
        	analytics.eventFailedConversion(converter,true,"User cancelled.","");
	    	Log.v("Done cancelling", result + "");
	    	if(result == null || result.contains("Cancelled")) {
	    		Log.v("Cancel Complete!", result + "");
	    	}
	    	notifier.cancel();
	    }
	}
	
	/**
	 * The delete result is only logged; a failure here changes nothing on screen.
	 */
	private class DeleteTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() {
	    	Log.v("deleting","from s3");
	    }
	    protected String doInBackground(String... result) { return converter.delete(); }
	    protected void onPostExecute(String result) {
	    	Log.v("Done deleting", result + "");
	    	if(result.contains("Deleted")) {
	    		Log.v("Delete Complete!", result + "");
	    	}
	    }
	}
	
    /**
     * A message may hold user text and technical detail split by "----". For example, "Error: bad
     * file----HTTP 500" shows "Error: bad file" and reports "HTTP 500". timer and notifier are
     * null-checked because the input-file path in onCreate can reach here before either exists.
     */
    private void error(String message) {
    	Crashlytics.log("Error: " + message);
    	
    	String technicalMessage = message;
    	if (message.contains("----")) {
    		technicalMessage = message.substring(message.indexOf("----") + 4);
    		message = message.substring(0, message.indexOf("----"));
		}
        if (timer != null) timer.cancel();
        if(notifier!=null) notifier.error();
        // A null fromFile means the input check failed; that case was already reported as an
        // input-file error.
        if (fromFile != null) analytics.eventFailedConversion(converter,false,message,technicalMessage);
        Log.v("ERROR", "" + message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        // The builder keeps one neutral button, so each later match replaces an earlier one. The
        // file-manager button wins over Help, and Help wins over Upgrade.
        if (message.contains(getString(R.string.you_are_using_an_outdated_version_of_this_app_you_must_upgrade_to_the_latest_version_to_convert_files_))) {
        	builder.setNeutralButton(R.string.upgrade, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	// The store constant picks which store's app page the upgrade button opens.
	            	if (MediaConverter.STORE == MediaConverter.AMAZON) {
	            		intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.syronia.mediaconverter"));
	            	} else {
	            		intent.setData(Uri.parse("market://details?id=com.syronia.mediaconverter"));
	            	}
	            	startActivity(intent);
	                dialog.cancel();
	                finish();
	            }
	        });
        }
        if (message.contains("Error")) {
        	builder.setNeutralButton("Help", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	hs.showSupport(Progress2.this);
	            }
	        });
		}
        if (message.contains(getString(R.string.file_not_found_please_make_sure_filename_contains_no_special_characters_and_has_a_file_extension_try_using_oi_file_manager_to_pick_the_file_))) {
        	builder.setNeutralButton("Get OI File Manager", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	if (MediaConverter.STORE == MediaConverter.AMAZON) {
	            		intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=org.openintents.filemanager"));
	            	} else {
	            		intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=org.openintents.filemanager"));
	            	}
	            	startActivity(intent);
	                dialog.cancel();
	                finish();
	            }
	        });
		}
        // OK closes the screen after any failure.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        		// Only a conversion that got past input checks and has a converter is cancelled.
        		if (fromFile != null && converter != null) new CancelTask().execute("Cancel");
                dialog.cancel();
                finish();
            }
        });
        Crashlytics.log("About to show alert");
        AlertDialog alert = builder.create();
        // Skips the dialog when the activity is already closing, for example after finish() on
        // missing extras or after cancel().
        if(!isFinishing()) alert.show();
    }
}
