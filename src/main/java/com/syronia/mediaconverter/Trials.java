/*
 * Keeps a count of remaining trial uses for this device, both locally in shared preferences under
 * "uses_left" and on a remote trial host keyed by a device id. check and reduce first show the
 * local count in a TextView at once. They then start a background task that asks the host, stores
 * any usable reply as the new count and writes it into the same TextView. The static context must
 * be set before any method here runs, since every path reads preferences or the device id through
 * it. getHTML and convertStreamToString perform the plain HTTP GET that all four tasks use.
 */
package com.syronia.mediaconverter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Trials {
  protected static final String TRIALS_HOST = "http://trialhost.example/trials/atfc.php";
  protected static final String PREFS_DEVICE_ID = "device_id";
  protected static final String PREFS_FILE = "device_id.xml";
  /**
   * Static, so it holds the id from the latest getDeviceId call and is overwritten by each later
   * call.
   */
  protected static volatile UUID uuid;
  public static Context context;
  /**
   * Shared by check and reduce, so a task's result lands in whichever view was passed by the most
   * recent of those calls.
   */
  public static TextView textview;

  /**
   * The local count is lowered immediately so the view changes without waiting for the network;
   * the host's reply later replaces both the stored value and the text.
   */
  public static void reduce(TextView tv_) {
	  textview = tv_;
	  textview.setText(quickReduce() +"");
	  ReduceTask rt = new ReduceTask();
	  rt.execute(new String[]{""});
  }

  public static void check(TextView tv_) {
	  textview = tv_;
	  textview.setText(quickCheck() + "");
	  CheckTask ct = new CheckTask();
	  ct.execute(new String[]{""});
  }
  
  public static void clicked() {
	  ClickedTask ct = new ClickedTask();
	  ct.execute(new String[]{""});
  }


  public static boolean canUse() {
	// With "1" stored this gives true; with "0" or a negative value it gives false.
	return quickCheck() > 0 ? true : false;
  }
	  public static int quickReduce() {
		  SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		  // With nothing stored, quickCheck gives 2, so "1" is stored and returned. There is no
		  // lower bound, so calls past zero store negative counts.
		  int uses = quickCheck() - 1;
		  prefs.edit().putString("uses_left", uses+"").commit();
		  return uses;
	  }

	  public static int quickCheck() {
		  // Default number of uses when nothing is stored yet
		  int usesLeft = 2;
		  String s_usesLeft = null;
		  try {
		      s_usesLeft = context.getSharedPreferences(PREFS_FILE, 0).getString("uses_left", null);		
		  } catch (Exception e) {
				Map error_report = new HashMap();
				error_report.put("quickCheck Error", e.getMessage()+"");
				flurryMapEvent("quickCheck Exception", error_report);
		  }

		  // A stored value that does not parse, such as "abc", is reported and the default of 2 is
		  // returned.
		  if (s_usesLeft != null) {
			  try {
				  usesLeft = Integer.parseInt(s_usesLeft);
			  } catch (Exception e) {
					Map error_report = new HashMap();
					error_report.put("quickCheck Error", e.getMessage()+"");
					flurryMapEvent("Couldnt parse int", error_report);				  
			  }
		  }
		  return usesLeft;
	  }

   public static void usedPaid() {
	   Log.v("usedpaid","starting task");
	   UsedPaidTask upt = new UsedPaidTask();
		  upt.execute(new String[]{""});
	   
   }
	  
  public static void flurryMapEvent(String e, Map s) {
	  FlurryAgent.logEvent(e, s);
  }
  public static class CheckTask extends AsyncTask<String, Void, String> {

	    public CheckTask() {}

	    protected void onPreExecute() {
	    }

	    protected String doInBackground(String... args) {
	      // doInBackground runs off the UI thread, so the blocking network call is allowed here;
	      // onPostExecute runs on the UI thread, where the TextView may be touched.
	      String kq = getHTML(TRIALS_HOST + "?check=" + getDeviceId(context));
	      Log.v("check response",kq);
	     
	      // A reply containing "Error" is not a usage count
	      if (kq != null && !kq.contains("rror") && kq.length() > 0) {
	          SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
	          prefs.edit().putString("uses_left", kq).commit();
	      }	else {
	    	  Map error_report = new HashMap();
	    	  error_report.put("Error", kq+"");
	    	  flurryMapEvent("Trial Host Error", error_report);
	      }
	      return kq;
	    }

	    protected void onPostExecute(String result) {
	    	if (result != null && !result.contains("rror"))
		    		textview.setText(result);
	    }
	}
	  
	  public static class ReduceTask extends AsyncTask<String, Void, String> {

		    public ReduceTask() {}

		    protected void onPreExecute() {
		    }

		    protected String doInBackground(String... args) {
		      String kq = getHTML(TRIALS_HOST + "?reduce=" + getDeviceId(context));
		     Log.v("reduce response",kq);		      
		      // "rror" matches both "Error" and "error". An empty reply is also rejected, leaving
		      // the stored count unchanged.
		      if (kq != null && !kq.contains("rror") && kq.length() > 0) {
		    	  SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		          prefs.edit().putString("uses_left", kq).commit();
		      } else {
		    	  Map error_report = new HashMap();
		    	  error_report.put("Error", kq+"");
		    	  flurryMapEvent("Trial Host Error", error_report);
		      }
		      return kq;
		    }

		    protected void onPostExecute(String result) {
		    	if (result != null && !result.contains("rror"))
			    	textview.setText(result);
		    }
	  }

	  public static class UsedPaidTask extends AsyncTask<String, Void, String> {

		    public UsedPaidTask() {}

		    protected void onPreExecute() {
		    }

		    /**
		     * Only informs the host; the reply is logged and nothing is stored or shown.
		     */
		    protected String doInBackground(String... args) {
		    	String url = TRIALS_HOST + "?used_paid=" + getDeviceId(context);
		    	Log.v("usedpaid",url);
		      String kq = getHTML(url);
		      Log.v("usedpaid","done");
		     Log.v("usedpaid",kq);		      

		      return kq;
		    }

		    protected void onPostExecute(String result) {
		    }
	  }
	  
public static class ClickedTask extends AsyncTask<String, Void, String> {

    public ClickedTask() {}

    protected void onPreExecute() {
    }

    protected String doInBackground(String... args) {
    	Log.v("Trying to click","click");
      // The host's reply is only written to the log in onPostExecute.
      return getHTML(TRIALS_HOST + "?clicked=" + getDeviceId(context));
    }

    protected void onPostExecute(String result) {
    	Log.v("click result",result);
    }
}

  /**
   * Builds a name-based UUID from ANDROID_ID, or from the telephony device id when ANDROID_ID
   * equals the listed value. The same input gives the same UUID on every call, so the host sees a
   * stable key.
   */
  public static String getDeviceId(Context context) {
	String android_id = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);

		try {
			// "9774d56d682e549c" is a known broken ANDROID_ID shared by many devices
			if (!("9774d56d682e549c".equals(android_id))){
			    uuid = UUID.nameUUIDFromBytes(android_id.getBytes("utf8"));
			    FlurryAgent.logEvent("Using ANDROID_ID");
  
			
			} else {
					final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					final String tmDevice;
					tmDevice = tm.getDeviceId();
				    uuid = UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8"));
			}
			
			if (uuid == null) {
				FlurryAgent.logEvent("Using GENERATED ID");
	            final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
	            final String id = prefs.getString(PREFS_DEVICE_ID, null );
	            
	            
	              if (id != null) {
	                  // Use the ids previously computed and stored in the prefs file
	                  uuid = UUID.fromString(id);
	            

	              } else {
	                          // Cache the value
	                          uuid = UUID.randomUUID();
	                          prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
	                      }
	              }	else {
	            	  FlurryAgent.logEvent("Using TELEPHONY ID");
	              }
				
		
		} catch (Exception e) {
     	 	FlurryAgent.logEvent("Problem generating id");
			// Reached when the chosen source is null, because getBytes then throws. This random id
			// is not saved, so later calls can produce a different key.
			uuid = UUID.randomUUID();
		}     
     
	  return uuid.toString();
	}

  static public String getHTML(String urlToRead) {

      URL url = null;

      try {

          url = new URL(urlToRead);

      } catch (MalformedURLException e2) {

          e2.printStackTrace();

      }

      HttpURLConnection urlConnection = null;

      try {

          urlConnection = (HttpURLConnection) url.openConnection();

      } catch (IOException e1) {

          e1.printStackTrace();

      }

      // This is a static setting, so it applies to every HttpURLConnection in the process, not
      // just this one.
      HttpURLConnection.setFollowRedirects(true);
      
      urlConnection.setRequestProperty("User-agent",
      "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.13 (KHTML, like Gecko) Chrome/9.0.597.84 Safari/534.13");

      // Get the response

      String content_encoding = urlConnection.getContentEncoding();

      InputStream inStr = null;

      // The decoder is chosen from the Content-Encoding header. Inflater(true) reads raw deflate
      // data with no zlib header or checksum.
      if (content_encoding != null

      && content_encoding.equalsIgnoreCase("gzip")) {

          try {

              inStr = new java.util.zip.GZIPInputStream(urlConnection

              .getInputStream());

          } catch (IOException e) {

              e.printStackTrace();

          }

      } else if (content_encoding != null

      && content_encoding.equalsIgnoreCase("deflate")) {

          try {

              inStr = new java.util.zip.InflaterInputStream(urlConnection

              .getInputStream(), new java.util.zip.Inflater(true));

          } catch (IOException e) {

              e.printStackTrace();

          }

      } else {
    	  try {
              inStr = urlConnection.getInputStream();
          } catch (IOException e1) {
              e1.printStackTrace();
          }
      
      } 

      // When conversion throws, the empty string is returned in place of a body.
      String result = "";

      try {

          result = convertStreamToString(inStr);

      } catch (IOException e) {

          e.printStackTrace();

      }

      return result;

  }

  public static String convertStreamToString(java.io.InputStream is)
  throws java.io.IOException {

if (is != null) {

 Writer writer = new StringWriter();

 // The stream is decoded as UTF-8 and copied in chunks of up to 1024 characters until read returns
 // -1.
 char[] buffer = new char[1024];

 try {

     Reader reader = new BufferedReader(new InputStreamReader(is,

     "UTF-8"));

     int n;

     while ((n = reader.read(buffer)) != -1) {

         writer.write(buffer, 0, n);

     }

 } catch (Exception e) {

	 // Any read or decode error yields an empty string, and the finally block still closes the
	 // stream.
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
