/*
 * Drives one file conversion from start to finish, both on screen and in a status-bar
 * notification. onCreate works out the source and target paths from the launching intent and
 * starts a chain of background tasks, each of which starts the next: an upload to an S3 bucket, a
 * queue-insert request to the online-convert API, a status poll for the returned hash, and a
 * download of the converted file, after which the Success activity opens. The tasks share the
 * activity's fields, chiefly status, hash, s3_filename, the percent counters and the cancelled
 * flag. The cancelled flag is checked before each next task starts and during the download.
 * progressNotify turns the current status into notification id 1.
 */
package com.syronia.mediaconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.localytics.android.LocalyticsSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Progress extends Activity {
	Context context;
	ProgressBar prog_uploading, prog_analyzing, prog_downloading, prog_converting;
	TextView text_uploading, text_downloading, info_text;
	TextView filename;
	TextView title;
	TextView path;
	
	/**
	 * Static, so progressNotify and onDestroy reach the same manager; every call in this class
	 * posts or cancels notification id 1.
	 */
	public static NotificationManager mNotificationManager;
	public static Notification notification = null;
	
	String type;
	File fromFile = null;
	File toFile = null;
	String to_ext = null;
	String from_ext, to_filename, from_filename;
	String from_just_path;
	/**
	 * Conversion id pulled from the queue-insert response; CheckProgressTask polls only while it
	 * is non-null.
	 */
	String hash = null;
	/**
	 * Object key of the uploaded file, set by uploadToAmazonS3 and reused by CheckProgressTask to
	 * delete that object once the conversion ends.
	 */
	String s3_filename;
	
	String amazon_key = "YOUR_AWS_ACCESS_KEY";
	String amazon_secret = "YOUR_AWS_SECRET_KEY";
	String oc_api_key = "YOUR_ONLINE_CONVERT_API_KEY";
	
	/**
	 * Set by cancel() or a missing task argument; once true, progressNotify only clears the
	 * notification and no further task in the chain is started.
	 */
	boolean cancelled = false;
	
	AmazonS3 s3;
	
	/**
	 * Upload byte counters: from_size is the whole file length and from_complete sums the bytes
	 * reported by each progress event.
	 */
	long from_size = 0;
	long from_complete = 0;
	
	/**
	 * Text shown in the notification; the exact values "Complete" and "Failure" switch
	 * progressNotify into its final, auto-cancelling form.
	 */
	String status = "";
	
	private LocalyticsSession localyticsSession;
	String localytics_key = "YOUR_LOCALYTICS_APP_KEY";
	
	/**
	 * Whitelist used by removeCharacters to build the S3 key; anything not listed here is dropped
	 * from the file name.
	 */
	static String ok_chars = "abcdefghijklmnopqrtsuvwxyzABCDEFGHIJKLMNOPQRTUVWXYZ1234567890_ .";

	/**
	 * Highest upload percent shown so far and latest download percent, read by the updateUploading
	 * and updateDownloading runnables on the UI thread.
	 */
	int from_percent, dl_percent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);
        
        // The S3 client is built before any task runs, because uploadToAmazonS3 and the delete
        // calls in CheckProgressTask all use this one instance.
        BasicAWSCredentials myCredentials = new BasicAWSCredentials(amazon_key, amazon_secret);
        
        context = this;
        
        startLocalytics();
		
		s3 = new AmazonS3Client(myCredentials);
		
		prog_uploading = (ProgressBar) findViewById(R.id.prog_uploading);
		info_text = (TextView) findViewById(R.id.info_text);
		filename = (TextView) findViewById(R.id.filename);
		path = (TextView) findViewById(R.id.path);
		
		text_uploading = (TextView) findViewById(R.id.text_uploading);
		text_downloading = (TextView) findViewById(R.id.text_downloading);
		
		prog_converting = (ProgressBar) findViewById(R.id.prog_converting);
		prog_analyzing = (ProgressBar) findViewById(R.id.prog_analyzing);
		prog_downloading = (ProgressBar) findViewById(R.id.prog_downloading);
		
		prog_converting.setVisibility(View.GONE);
		prog_analyzing.setVisibility(View.GONE);
		prog_downloading.setVisibility(View.GONE);
		
		Bundle extras = getIntent().getExtras(); 
		
		title = (TextView) findViewById(R.id.title);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.otf");
		title.setTypeface(tf);
		info_text.setTypeface(tf);
		filename.setTypeface(tf);
		path.setTypeface(tf);
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(extras != null){
			if(extras.getString("type") != null){
				fromFile = new File(extras.getString("from_path"));
				to_ext = extras.getString("to_ext").toLowerCase();
				type = extras.getString("type");
				
				// Example: from_path "/sdcard/Music/song.wav" with to_ext "MP3" gives
				// from_filename "song.wav", to_filename "song.mp3", from_ext "wav", from_just_path
				// "/sdcard/Music/" and toFile "/sdcard/Music/song.mp3". With no dot in the name,
				// to_filename is just "mp3" and from_ext is the whole name.
				from_filename = fromFile.getAbsolutePath().substring(fromFile.getAbsolutePath().lastIndexOf("/") + 1);
				to_filename = from_filename.substring(0, from_filename.lastIndexOf(".") + 1) + to_ext;
				
				from_ext = from_filename.substring(from_filename.lastIndexOf(".") + 1);
				
				from_just_path = fromFile.getAbsolutePath().substring(0, fromFile.getAbsolutePath().lastIndexOf("/") + 1);
				
				toFile = new File(from_just_path + to_filename);
				
				info_text.setText(from_ext.toUpperCase() + " to " + to_ext.toUpperCase());
			
				filename.setText(from_filename);
				path.setText(from_just_path);
			
				localyticsSession.tagEvent(to_ext);
			
				// Starts the task chain; everything after this point runs through the AsyncTask
				// classes below.
				new MakeRequestTask().execute(to_ext);
			}else{
				finish();
			}
		}else{
			finish();
		}
		
		// Runs even after finish() was called above, but progressNotify posts nothing while
		// from_ext is still null.
		status = "Uploading";
		progressNotify();
	}
    
    @Override
	public void onResume() {
    	super.onResume();
    	localyticsSession.open();
	}
    
    @Override
	public void onPause() {
		// Closes and uploads the analytics session whenever the screen leaves the foreground;
		// onResume reopens it.
		localyticsSession.close();
		localyticsSession.upload();

		super.onPause();
		
	}
    
    public void startLocalytics(){
		localyticsSession = new LocalyticsSession(this.getApplicationContext(), localytics_key);  // Context used to access device resources
		
	    localyticsSession.open();
	    
		localyticsSession.upload();
		
	}
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	
    	// Removes the notification with the screen, so an ongoing entry never outlives the
    	// activity.
    	mNotificationManager.cancel(1);
    }
    
    /**
     * Builds a fresh Notification on each call. "Complete" points it at Success with the result
     * paths, "Failure" at this activity, and any other status gives an ongoing, alert-once entry.
     * The two final states cancel the old entry first and use only FLAG_AUTO_CANCEL, so a tap
     * dismisses them.
     */
    public void progressNotify(){
    	
    	if(!cancelled){
    		
    		int icon = R.drawable.icon;		
			
			if(from_ext!=null && to_ext!=null){
	    		CharSequence tickerText = "Converting: " + from_ext.toUpperCase() + " to " + to_ext.toUpperCase();
	    		long when = System.currentTimeMillis();
	    		Boolean isUpdate = false;
	    		if(notification==null){
	    			isUpdate = true;
	    		}
	    		
	    		notification = new Notification(icon, tickerText, when);
	    		CharSequence contentTitle = from_ext.toUpperCase() + " to " + to_ext.toUpperCase();
	    		CharSequence contentText = status;
	    		Intent notificationIntent;
	    		
	    		// The same paths and extension are passed to Success here as in
	    		// DownloadTask.onPostExecute, so tapping the notification opens the same screen.
	    		if(status.equals("Complete")){
	    			notificationIntent = new Intent(this, Success.class);
	    			notificationIntent.putExtra("to_path",toFile.getAbsolutePath());
	    			notificationIntent.putExtra("from_path", fromFile.getAbsolutePath());
	    			notificationIntent.putExtra("to_ext", to_ext);
	    			tickerText = "Conversion complete!";
	    			notification = new Notification(icon, tickerText, when);
	    	    	
	    		}else if(status.equals("Failure")){
	    			notificationIntent = new Intent(this, Progress.class);
	    			tickerText = "Conversion failed.";
	    			notification = new Notification(icon, tickerText, when);
	    		}else{
	    			notificationIntent = new Intent(this, Progress.class);
	    			notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
	    		}
	    			
	    		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    		
	    		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
	    		
	    		if(status.equals("Complete")){
	    			mNotificationManager.cancel(1);
	    			notification.flags = 0;
	    			notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    			notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
	    			isUpdate = true;
	    		}else if(status.equals("Failure")){
	    			mNotificationManager.cancel(1);
	    			notification.flags = 0;
	    			notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    			notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
	    			isUpdate = true;
	    		}
	    		
	    		// Send the notification
	    		mNotificationManager.notify(1, notification);
	    		
			}else{
				// With no extensions known there is nothing to describe, so any earlier
				// notification is removed instead.
				mNotificationManager.cancel(1);
			}
    	}else{
    		mNotificationManager.cancel(1);
    	}
    }
    
    /**
     * Click handler for the Cancel button. It only sets the flag; running tasks see it at their
     * next check.
     */
    public void cancel(View view){
    	mNotificationManager.cancel(1);
    	cancelled = true;
    	finish();
    }
    
    /**
     * Keeps, not removes, the characters of s that appear in chars, in their original order; for
     * example s "a-b c" with chars "abc " gives "ab c". An empty s gives "".
     */
    public static String removeCharacters(String s, String chars) {
	    StringBuffer result = new StringBuffer();
	    for (int i = 0; i < s.length(); i++) {
	        char ch = s.charAt(i);
	        if (chars.indexOf(ch) > -1) {
	            result.append(ch);
	        }
	    }
	    return result.toString();
	}
    
    public String uploadToAmazonS3(File f){
    	// Example: "track 01.mp3" keeps every character, loses its space and becomes "aws4" plus
    	// three random characters plus "_track01.mp3". The random part keeps equal names from
    	// colliding in the bucket.
    	s3_filename = removeCharacters(from_filename, ok_chars);
    	
    	// clean up
    	s3_filename = "aws4" + randomStr() + "_" + s3_filename.replace(" ", "");
    	
    	if(f.exists()){
    		PutObjectRequest aws_request = new PutObjectRequest("FileConverter", s3_filename, f);
    		
    		ObjectMetadata meta = new ObjectMetadata();
    		meta.setContentType("application/octet-stream");
    		
    		System.out.println("File size " + f.length());
    		
    		// Resetting from_size per upload gives the listener its denominator; from_complete is
    		// not reset because only one upload runs per activity.
    		from_size = f.length();
    		
    		aws_request.setMetadata(meta);
    		
    		// PublicRead lets the conversion service fetch the file by its plain S3 URL, which
    		// this method returns.
    		aws_request.withCannedAcl(CannedAccessControlList.PublicRead);
    		
    		aws_request.setProgressListener(new ProgressListener(){
                public void progressChanged(ProgressEvent progressEvent) {
                	from_complete = from_complete + progressEvent.getBytesTransfered();
                	// Example: from_size 4,000,000 and from_complete 400,000 give 10. Only a
                	// higher percent than the last one shown updates the UI and notification,
                	// which limits redraws to about a hundred.
                	int percent = (int)(((float) from_complete / (float) from_size) * 100);
                	if(percent > from_percent){
                		from_percent = percent;
                		status = "Uploading (" + percent + "%)";
                		runOnUiThread(updateUploading);
                		progressNotify();
                	}
                }
            });
    		
    		// Blocks until the upload ends; an AmazonClientException propagates to
    		// MakeRequestTask, which marks the conversion as failed.
    		s3.putObject(aws_request);
    		
    		System.out.println("File was successfully uploaded.");
    		
    	}else{
    		System.out.println("file not found");
    	}
    	
    	// The URL is returned even when the file was missing, so the next step still runs with it.
    	return "http://s3.amazonaws.com/FileConverter/" + s3_filename;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	
  	  // Back is consumed so the conversion is left only through Cancel or Home; other keys keep
  	  // their default handling.
  	  if(keyCode==KeyEvent.KEYCODE_BACK){
  		  Toast.makeText(this, "Use the \"Cancel\" button to cancel, and home button to leave the app.", Toast.LENGTH_SHORT).show();
  		  
  		  return true;
  	  }else{
  		  return super.onKeyDown(keyCode, event);
  	  }
    }
    
    /**
     * Posted through runOnUiThread because the percent changes on a background thread but views
     * may only be touched on the UI thread.
     */
    Runnable updateDownloading = new Runnable() {
    	public void run() {
    		text_downloading.setText("Downloading to phone (" + dl_percent + "%)");
  		  
		}
	};
	
	Runnable updateUploading = new Runnable() {
	    public void run() {
	    	text_uploading.setText("Uploading to conversion server (" + from_percent + "%)");
	    }
	};
    
    /**
     * Step one of the chain: uploads the source file and, unless cancelled, hands its public URL
     * to InsertOCTask.
     */
    private class MakeRequestTask extends AsyncTask<String, Void, String> {
    	
        protected void onPreExecute(){
	          
        }
  	  
  	  	@Override
  	    protected String doInBackground(String... params) {
  	  		String s3_result;
  	  		try {
  	  			s3_result = uploadToAmazonS3(fromFile);
  	  		} catch (AmazonClientException e) {
  	  			e.printStackTrace();
  	  			status = "Failure";
  	  			progressNotify();
  	  			return "fail";
  	  		}
  	  		
  	  		// The next task is started from here rather than from onPostExecute, so the chain
  	  		// moves on as soon as the upload returns.
  	  		if(!cancelled){
  	  			new InsertOCTask().execute(s3_result);
  	  		}
  	  		
	        return ""; // need to return some valid value to PostExecute
  	  		
  	    }
  	  	
  	  	@Override
  	    protected void onPostExecute(String result) {
  	  		
  	  			// Runs even after a failed upload, swapping the upload bar for the analysing one.
  	  			prog_analyzing.setVisibility(View.VISIBLE);
  	  			prog_uploading.setVisibility(View.GONE);


  	  		
  	  	}
  	  	
    }
    
  /**
   * Step two: queues the uploaded URL with the conversion API and keeps the returned hash for
   * CheckProgressTask.
   */
  private class InsertOCTask extends AsyncTask<String, Void, String> {
    	
        protected void onPreExecute(){
        	 
        }
  	  
  	  	@Override
  	    protected String doInBackground(String... params) {

  	  		String insert = null;
  	  		
  	  		// With no URL passed there is nothing to convert, so the run is cancelled and reported
  	  		// as failed.
  	  		if(params.length < 1){
  	  			cancelled = true;
  	  			status = "Failure";
  	  			progressNotify();
  	  		}else{
  	  			status = "Converting";
  	  			progressNotify();
  	  			
  	  			// The XML queue request names the target type, the "convert-to-" method for to_ext
  	  			// and the S3 URL as the source; postToUrl sends it as the "queue" form field.
  	  			insert = postToUrl("<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue><apiKey>" + oc_api_key + "</apiKey><targetType>" + type + "</targetType><targetMethod>convert-to-" + to_ext + "</targetMethod><testMode>false</testMode><sourceUrl>" + params[0] + "</sourceUrl></queue>", "https://api.online-convert.com/queue-insert");
  	  			
  	  			// If the response has no hash element, grab returns "", which is still non-null,
  	  			// so polling goes ahead with it.
  	  			hash = grab(insert, "<hash>", "</hash>");
  	  			
  	  			if(!cancelled){
  	  				new CheckProgressTask().execute();
  	  			}
  	  		}
  	  		
	        return insert; // need to return some valid value to PostExecute
  	    }
  	  	
  	  	@Override
  	    protected void onPostExecute(String result) {
  	  		prog_converting.setVisibility(View.VISIBLE);
	        prog_analyzing.setVisibility(View.GONE);
  	  	}
  }
  
  /**
   * Step three: polls the conversion status and returns the direct download URL, "error", or ""
   * when polling gives up.
   */
  private class CheckProgressTask extends AsyncTask<String, Void, String> {
  	
  	protected void onPreExecute(){
      
  	}

	  @Override
	  protected String doInBackground(String... params) {
	      String convert_status;
	      int i = 0;
	      // Up to 30 rounds of a 4 s and a 7 s sleep, about 330 s in total, before giving up with
	      // "".
	      while(i < 30){
	      	
	      	++i;
	      	
	      	try {
			    Thread.sleep(4000);
			    
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
	      	if(hash!=null){
	      		convert_status = postToUrl("<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue><apiKey>" + oc_api_key + "</apiKey><hash>" + hash + "</hash></queue>", "https://api.online-convert.com/queue-status");
	      		
	      		// Matched on text anywhere in the joined response. An empty response from a failed
	      		// request matches neither test, so the loop just keeps polling.
	      		if(convert_status.contains("successfully converted")){
	      			// Delete from S3
	      			if(type!=null){
		      			// For any type other than "video", the S3 copy is deleted as soon as the
		      			// conversion ends.
		      			if(!type.equals("video")){
		      				DeleteObjectRequest del_file = new DeleteObjectRequest("FileConverter", s3_filename);
			      			s3.deleteObject(del_file);
		      			}
	      			}
	      			localyticsSession.tagEvent("Success");
	      			// The download link is cut from the first directDownload element; if none is
	      			// present the result is "".
	      			return grab(convert_status, "<directDownload>", "</directDownload>");
	      		}else if(convert_status.contains("error")){
	      			// Delete from S3
	      			if(type!=null){
	      				if(!type.equals("video")){
		      				DeleteObjectRequest del_file = new DeleteObjectRequest("FileConverter", s3_filename);
			      			s3.deleteObject(del_file);
		      			}
	      			}
	      			localyticsSession.tagEvent(from_ext + "->" + to_ext + " error: " + convert_status);
	      			// This exact string is what onPostExecute tests for to show the failure
	      			// dialog.
	      			return "error";
	      		}
	      	}
	      	
		      try {
				    Thread.sleep(7000);
				    
				} catch(InterruptedException ex) {
					ex.printStackTrace();
				}
	      }
	      
	      return "";
  	}
	  	
	  	@Override
	    protected void onPostExecute(String result) {
	  		// Any other result, including the "" from a timeout, goes to DownloadTask. For "" the
	  		// URL cannot be built, the download returns "fail", and the run ends as a failure.
	  		if(result.equals("error")){
	  			prog_converting.setVisibility(View.GONE);
	  			Log.v("error", "stopping");
	  			status = "Failure";
	  			progressNotify();
	  			
	  	  		try{
	  	     		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	  	     		builder.setMessage("File conversion failed. May be corrupted, DRM-ed (kindle book, iTunes song, etc), or not a compatible file type.").setCancelable(false)
	  	         			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	  	                	   
	  	                	   public void onClick(final DialogInterface dialog, final int id) {
	  	                		   dialog.cancel();
	  	                		   finish();
	  	                	   }
	  	                   	
	  	                	   
	  	                   }
	  	             	);
	  	     		final AlertDialog alert = builder.create();
	  	     		alert.show();
	  	     	}catch(Exception e){
	  	     		// Fallback if the dialog cannot be shown; the activity still finishes, just as
	  	     		// the dialog's OK button would.
	  	     		Toast.makeText(context, "Conversion failed. May be DRM-ed, >100MB, or corrupt.", Toast.LENGTH_LONG).show();
	  	     		finish();
	  	     	}
	  		}else{
	  			if(!cancelled){
	  	  			new DownloadTask().execute(result);
	  	  		}
	  		}
	  		
	  	}
  }
  
  /**
   * Step four: streams the converted file from the given URL into toFile and then opens Success
   * with its path.
   */
  private class DownloadTask extends AsyncTask<String, Void, String> {
	  	
	  	protected void onPreExecute(){
	  		prog_converting.setVisibility(View.GONE);
	  		prog_downloading.setVisibility(View.VISIBLE);
	  	}
		  
		@Override
		protected String doInBackground(String... params) {
			
			status = "Downloading";
			progressNotify();
			
			String resp = "";
			
			try {
			    URL url = new URL(params[0]);
			    URLConnection urlConnection = url.openConnection();
			    urlConnection.setDoOutput(false);
			    
			    // Opening the output creates or overwrites the target next to the source file
			    // before any data arrives.
			    FileOutputStream fileOutput = new FileOutputStream(toFile);
			    
			    InputStream inputStream = urlConnection.getInputStream();
			    
			    // -1 when the server sends no length; the loop below treats that case differently.
			    int totalSize = urlConnection.getContentLength();
			    int downloadedSize = 0;
			    
			    byte[] buffer = new byte[1024];
			    int bufferLength = 0;
			     
			    int percent = 0;
			    
			    // Reading ends once 100% is reached, or at the stream's end when no length was given; an
			    // early end or a cancel counts as a failure
			    while (true) {
			        bufferLength = inputStream.read(buffer);
			        // With no known length, the end of the stream is the only normal way out of
			        // the loop.
			        if (bufferLength <= 0 && totalSize < 0 && !cancelled) {
			            break;
			        }
			        // With a known length, ending before 100% or being cancelled closes both
			        // streams and reports "fail".
			        if (bufferLength <= 0 || cancelled) {
			            fileOutput.close();
			            inputStream.close();
			            return "fail";
			        }
			        fileOutput.write(buffer, 0, bufferLength);
			        downloadedSize += bufferLength;
			        
			        int old_percent = percent;
			        
			        // Example: totalSize 2048 after two 1024-byte reads gives 50 and then 100.
			        // That 100 ends the loop, so a known length never relies on the end-of-stream
			        // read.
			        percent = (int)(((float) downloadedSize / (float) totalSize) * 100);
			        
			        if(old_percent != percent && totalSize > 0){
			        	dl_percent = percent;
			        	status = "Downloading (" + percent + "%)";
			        	runOnUiThread(updateDownloading);
			        	progressNotify();
			        }
			        
			        if(percent == 100){
			        	break;
			        }
			    }
			    //close the output stream when complete //
			    fileOutput.close();
			    inputStream.close();
			    
			    // On success the path is the result, which onPostExecute forwards to Success as
			    // "to_path".
			    resp = toFile.getAbsolutePath();
			    
			    
			} catch (final MalformedURLException e) {
			    e.printStackTrace();
			    resp = "fail";
			} catch (final IOException e) {
			    e.printStackTrace();
			    resp = "fail";
			} catch (final Exception e) {
			    e.printStackTrace();
			    resp = "fail";
			}
			
			return resp;
		}
		  	
	  	@Override
	    protected void onPostExecute(String result){
	  		prog_downloading.setVisibility(View.GONE);
	  		
	  		// Any "fail" from a read, URL or IO error turns into the failure notification; only a
	  		// path opens Success.
	  		if(result.equals("fail")){
	  			status = "Failure";
				progressNotify();
	  		}else{
	  			status = "Complete";
				progressNotify();
				
	  			Intent intent = new Intent(context, Success.class);
	    	    intent.putExtra("to_path",result);
	    	    intent.putExtra("from_path", fromFile.getAbsolutePath());
	    	    intent.putExtra("to_ext", to_ext);
	    	    startActivity(intent);
	  		}
	  	}
  }
  
  /**
   * Example: "<a><hash>x1</hash></a>" with "<hash>" and "</hash>" splits into "<a>" and
   * "x1</hash></a>", and the second piece is cut at "</hash>" to give "x1". If the first marker
   * never occurs, including for an empty string, the array is empty and "" is returned. Both
   * markers are used as split regular expressions.
   */
  public static String grab(String fullStringToSearch, String string_before, String string_after){
	  	// Only returns the first
	    String[] sl_1 = fullStringToSearch.split(string_before);
	    String[] final_array = new String[sl_1.length-1];
	    
	    for(int j = 1; j < sl_1.length; j++){
	    	String[] sl_2 = sl_1[j].split(string_after);
	    	final_array[j-1] = sl_2[0];
	    }
	    
	    return final_array.length > 0 ? final_array[0] : "";
	}
  
  /**
   * POSTs "queue=" followed by the raw query to urlS and returns the response lines joined with no
   * separators.
   */
  public static String postToUrl(String query, String urlS){
	  String response = null;
	  
  	try {
		// Construct data
	    String data = "queue=" + query;
		
	    // Send data
	    URL url = new URL(urlS);
	    URLConnection conn = url.openConnection();
	    conn.setDoOutput(true);
	    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	    wr.write(data);
	    wr.flush();

	    // Get the response
	    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    String line;
	    
	    response = "";
	    
	    while ((line = rd.readLine()) != null) {
	    	response = response + line;
	    }
	    wr.close();
	    rd.close();
	}catch (Exception e) {
		// Any failure, from connecting to reading, yields "" instead of an exception; callers only
		// look for text inside the result.
		response = "";
	}
	
	return response;
  }
  
  
  public static String randomStr(){
	SecureRandom random = new SecureRandom();
	// A 130-bit random number printed in base 32 gives a string of up to 26 characters, of which
	// the first three are kept.
	return new BigInteger(130, random).toString(32).substring(0, 3);
  }
  
  /**
   * GETs a page with a desktop browser User-agent and returns its body decoded as UTF-8, choosing
   * a decoder from the Content-Encoding header.
   */
  public static String getHTML(String urlToRead) {
		URL url = null;
		
		try {
			url = new URL(urlToRead);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// A static setting, so it changes redirect handling for every HttpURLConnection created
		// later in the process.
		HttpURLConnection.setFollowRedirects(true);
		conn.setRequestProperty("User-agent",
			     "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.13 (KHTML, like Gecko) Chrome/9.0.597.84 Safari/534.13");
	
		InputStream inStr = null;
		
		String encoding = conn.getContentEncoding();
		
		if(encoding != null && encoding.equalsIgnoreCase("gzip"))
		  try {
			inStr = new GZIPInputStream(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		else if(encoding != null && encoding.equalsIgnoreCase("deflate"))
			try {
				// Inflater(true) reads raw deflate data without the zlib header.
				inStr = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
			} catch (IOException e) {
				e.printStackTrace();
			}
		else {
			try {
				inStr = conn.getInputStream();
			} catch (IOException e) {
		      	e.printStackTrace();
		}
		}
		
		 String strng = "";
		try {
			// If every attempt to open the input failed, inStr is null and convertStreamToString
			// returns "".
			strng = convertStreamToString(inStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strng;
		
	}
	
	public static String convertStreamToString(java.io.InputStream is) throws IOException{
		// Reads the stream as UTF-8 in 1024-char chunks into a StringWriter.
		// Returns "" for a null stream or when reading fails.
		if (is != null) {
			Writer writer = new StringWriter();
	
			char[] buffer = new char[1024];
			
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				int n;
				
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch(Exception e) {
				is.close();
				return "";
			} finally {
				is.close();
			}
		
			return writer.toString();
		} else {        
		    return "";
		}
	}

}
