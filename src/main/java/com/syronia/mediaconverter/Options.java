/*
 * Runs the converter's set-up screen for one category of file (video, image, audio, document,
 * ebook or archive), chosen by the "type" extra of the launching Intent. onCreate uses that type
 * to set the title, the picker's MIME type and the target formats shown in the spinner.
 * chooseVideo opens a system picker with request code 1, and onActivityResult turns the returned
 * URI into fromFile and toFile and fills the labels. Picking a spinner entry stores to_ext and
 * relabels the output, and convertClick passes type, source path and to_ext to Progress. An
 * analytics session is opened on create and resume, and closed and uploaded on pause.
 */
package com.syronia.mediaconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.LocalyticsSession;

import java.io.File;
import java.util.ArrayList;

public class Options extends Activity {
	
	Button choose_file;
	Button convert;
	
	TextView file_text;
	TextView from_filename;
	TextView to_filename;
	TextView format_text;
	TextView submit_text;
	TextView title;
	TextView from_directory;
	TextView to_directory;
	
	ImageView title_icon;
	
	/**
	 * Source file from the last pick; stays null until a pick is accepted, and convertClick reads
	 * its length.
	 */
	File fromFile;
	/**
	 * Output path shown to the user; convertClick uses it only as the "a file was picked" flag,
	 * and Progress never receives it.
	 */
	File toFile;
	
	Context context;
	
	String type;
	String pick_type;
	/**
	 * Target extension exactly as shown in the spinner, for example "MP4", appended after the last
	 * dot of the file name.
	 */
	String to_ext;
	/**
	 * Intent action for the picker; every category sets ACTION_GET_CONTENT.
	 */
	String intent_type;
	
	private LocalyticsSession localyticsSession;
	//Localytics Key:
	String localytics_key = "YOUR_LOCALYTICS_APP_KEY";
	
	/**
	 * Without a "type" extra the spinner list stays empty and pick_type and intent_type stay null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.options);
	    
	    fromFile = null;
	    toFile = null;
	    to_ext = null;
	    
	    context = this;
	    // Must run before the type is read, because the type is tagged as an event on this
	    // session.
	    startLocalytics();
	    
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.otf");
        title = (TextView) findViewById(R.id.title);
        file_text = (TextView) findViewById(R.id.file_text);
        from_filename = (TextView) findViewById(R.id.from_filename);
        from_directory = (TextView) findViewById(R.id.from_directory);
        // These locals, not the same-named fields, are what the spinner listener below captures
        // and updates.
        final TextView to_directory = (TextView) findViewById(R.id.to_directory);
        final TextView to_filename = (TextView) findViewById(R.id.to_filename);
        TextView format_text = (TextView) findViewById(R.id.format_text);
        TextView submit_text = (TextView) findViewById(R.id.submit_text);
        Button choose_file = (Button) findViewById(R.id.choose_file);
        final Spinner ext_spinner = (Spinner) findViewById(R.id.ext_spinner);
        Button convert  = (Button) findViewById(R.id.convert);
        
        ImageView title_icon = (ImageView) findViewById(R.id.type_icon);
        
        title.setTypeface(tf);
        file_text.setTypeface(tf);
        from_filename.setTypeface(tf);
        from_directory.setTypeface(tf);
        to_directory.setTypeface(tf);
        to_filename.setTypeface(tf);
        format_text.setTypeface(tf);
        submit_text.setTypeface(tf);
 
        // Spinner Drop down elements
        ArrayList<String> spinnerArray =  new ArrayList<String>();
        

	    Bundle extras = getIntent().getExtras(); 
	    if(extras.getString("type") != null)
	    {	    	
		    type = extras.getString("type");
		    
		    //localytics
		    localyticsSession.tagEvent(type);
		    
		    
		    // The checks are separate ifs, but the type strings differ, so at most one branch
		    // fills the list; an unknown type leaves it empty.
		    if(type.equals("video"))
		    {
		    	title.setText("VIDEO CONVERTER");
		    	pick_type = "video/*";
		    	intent_type = Intent.ACTION_GET_CONTENT;
		    	
		    	spinnerArray.add("3GP");
		    	spinnerArray.add("3G2");
		    	spinnerArray.add("AVI");
		    	spinnerArray.add("FLV");
		    	spinnerArray.add("MKV");
		    	spinnerArray.add("MP4");
		    	spinnerArray.add("MPEG-2");
		    	spinnerArray.add("OGG");
		    	spinnerArray.add("WEBM");
		    	spinnerArray.add("WMV");
		    	

		    }
		    if(type.equals("image"))
		    {
		    	title.setText("IMAGE CONVERTER");
		    	pick_type = "image/*";
		    	intent_type = Intent.ACTION_GET_CONTENT;
		    	
		    	spinnerArray.add("JPG");
		    	spinnerArray.add("PNG");
		    	spinnerArray.add("BMP");
		    	spinnerArray.add("EPS");
		    	spinnerArray.add("GIF");
		    	spinnerArray.add("HDR-EXR");
		    	spinnerArray.add("SVG");
		    	spinnerArray.add("TGA");
		    	spinnerArray.add("TIFF");
		    	spinnerArray.add("WBMP");
		    	spinnerArray.add("WEBP");
		    	
		    }
		    if(type.equals("audio"))
		    {
		    	title.setText("AUDIO CONVERTER");
		    	pick_type = "audio/*";
		    	intent_type = Intent.ACTION_GET_CONTENT;
		    	
		    	spinnerArray.add("MP3");
		    	spinnerArray.add("OGG");
		    	spinnerArray.add("WAV");
		    	spinnerArray.add("WMA");
		    	spinnerArray.add("AAC");
		    	spinnerArray.add("FLAC");
		    	spinnerArray.add("M4A");
		    	spinnerArray.add("MMF");
		    	
		    }
		    if(type.equals("document"))
		    {
		    	title.setText("DOCUMENT CONVERTER");
		    	pick_type = "file://";
		    	intent_type = Intent.ACTION_GET_CONTENT;
		    	
		    	spinnerArray.add("PDF");
		    	spinnerArray.add("DOC");
		    	spinnerArray.add("TXT");
		    	spinnerArray.add("ODT");
		    	spinnerArray.add("FLASH");
		    	spinnerArray.add("HTML");
		    }
		    if(type.equals("ebook"))
		    {
		    	title.setText("EBOOK CONVERTER");
		    	pick_type = "file://";
		    	intent_type = Intent.ACTION_GET_CONTENT;
		    	
		    	spinnerArray.add("EPUB");
		    	spinnerArray.add("MOBI");
		    	spinnerArray.add("PDF");
		    	spinnerArray.add("LRF");
		    	spinnerArray.add("FB2");
		    	spinnerArray.add("LIT");
		    	spinnerArray.add("PDB");
		    	spinnerArray.add("TCR");
		    }
		    if(type.equals("archive"))
		    {
		    	title.setText("ARCHIVE CONVERTER");
		    	pick_type = "file://";
		    	intent_type = Intent.ACTION_GET_CONTENT;
		    	
		    	spinnerArray.add("ZIP");
		    	spinnerArray.add("BZ2");
		    	spinnerArray.add("7Z");
		    	spinnerArray.add("GZ");
		    }
	    }
        
	    
	    
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, 
            						android.R.layout.simple_spinner_item, spinnerArray); 
 
 
        // Collapsed rows use simple_spinner_item and the open list uses the drop-down layout.
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ext_spinner.setAdapter(spinnerArrayAdapter);
        
	        ext_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {

					// The adapter holds plain strings, so the item is one of the format names
					// added above.
					String item = (String) parent.getItemAtPosition(pos);
					to_ext = item;
					if(toFile != null)
					{
						// Keeps the old base name up to and including its last dot and adds the
						// new format; for "/sdcard/Movies/clip.avi" and "MP4" the label reads
						// "clip.MP4".
						to_filename.setText(
								toFile.getAbsolutePath().substring(
									toFile.getAbsolutePath().lastIndexOf("/") + 1, 
									toFile.getAbsolutePath().lastIndexOf(".") + 1) + item
								);
						// Directory label keeps the trailing slash, giving "/sdcard/Movies/" for
						// the example above.
						to_directory.setText(toFile.getAbsolutePath().substring(0, toFile.getAbsolutePath().lastIndexOf("/") + 1));
					}
					

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	        
	    
	    
	}
	@Override
	public void onResume() {
	    super.onResume();
	    localyticsSession.open();
	}

	/**
	 * Closes and uploads before super.onPause so the session data is sent while the Activity is
	 * still leaving the foreground.
	 */
	@Override
	public void onPause() {
	    localyticsSession.close();
	    localyticsSession.upload();
	    super.onPause();
	}
	
	/**
	 * Opens and uploads at once, so a session exists before onResume reopens it.
	 */
	public void startLocalytics()
	{
        localyticsSession = new LocalyticsSession(getApplicationContext(),  localytics_key);
        localyticsSession.open();
        localyticsSession.upload();
	} 
	public void chooseVideo(View v)
	{
		try
		{
		Intent pickMedia = new Intent(intent_type);
	    pickMedia.setType(pick_type);
	    // Request code 1 is the only code onActivityResult accepts.
	    startActivityForResult(pickMedia, 1);
		}
		catch(Exception e)
		{
			// Any exception here, such as ActivityNotFoundException when no app handles the pick
			// type, leads to the dialog offering a file manager.
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You need a File Manager in order to browse for documents, ebooks, and archives. Download OI File Manager FREE from the market:")
			       .setCancelable(false)
			       .setPositiveButton("Get OI File Manager", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	// Opens the store page of a file manager through an ACTION_VIEW market
			        	// URI.
			        	Intent updateIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=org.openintents.filemanager"));
	   					startActivity(updateIntent);
						
							}
			       })
			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // Cancelling also finishes this Activity, since without a picker no
			                // file can be chosen.
			                dialog.cancel();
			                finish();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}
	
	public void convertClick(View v)
	{
		// Order of checks: a picked file while online goes on to the size test; offline always
		// gives the network message, even with no file picked; online with no file gives the "pick
		// a file" message.
		if((toFile != null) && (isOnline() == true)){

			Log.v("File size:", Long.toString(fromFile.length()));
			// The limit is 100,000,000 bytes, so a 150,000,000-byte file is refused and one of
			// 99,999,999 bytes is sent to Progress.
			if(fromFile.length() > 100000000)
			{
				Toast.makeText(context, "File exceeds 100MB limit. Please choose a smaller file.", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Progress receives only the type, the absolute source path and to_ext; the output
				// path is rebuilt by no one here.
				Intent intent = new Intent(this, Progress.class);
				intent.putExtra("type", type);
				intent.putExtra("from_path", fromFile.getAbsolutePath());
				intent.putExtra("to_ext", to_ext);
				startActivity(intent);
			}
		}
		else if (isOnline() == false)
		{
			Toast.makeText(context, "You need an internet connection to convert files!", Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(context, "You must pick an input file first!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns true only when there is an active network in the CONNECTED state; no active network
	 * gives null and false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
	        return true;
	    }
	    return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	    // A cancelled pick or another request code leaves the earlier selection and labels
	    // untouched.
	    if ((requestCode == 1) && (resultCode == RESULT_OK))
	    {
	    	Uri uri = data.getData();
	    	String file_path;
	    	String scheme = uri.getScheme(); 
	    	// "file" holds a plain path, "content" is resolved through the content resolver
	        if(scheme.equals("file"))
	        {
	        	Log.v("file", data.getData().toString());
	        	
	        	if(data.getData().toString().substring(data.getData().toString().lastIndexOf("/")).contains("."))
	        	{
	        		fromFile = new File(data.getData().getPath());
	        		// Builds the output path as source directory plus base name up to its last dot
	        		// plus to_ext, for example "/sdcard/Movies/clip." + "MP4".
	        		toFile = new File(fromFile.getAbsolutePath().substring(0, fromFile.getAbsolutePath().lastIndexOf("/") + 1) + fromFile.getAbsolutePath().substring(fromFile.getAbsolutePath().lastIndexOf("/") + 1, fromFile.getAbsolutePath().lastIndexOf(".") + 1) + to_ext);	
	        		
	    			
	       		 	TextView from_directory = (TextView) findViewById(R.id.from_directory);
	    			TextView from_filename = (TextView) findViewById(R.id.from_filename);
	    			TextView to_directory = (TextView) findViewById(R.id.to_directory);
	    			TextView to_filename = (TextView) findViewById(R.id.to_filename);
	    			// The source name label keeps the extension, giving "clip.avi", while the
	    			// output label swaps it for to_ext.
	    			from_filename.setText(fromFile.getAbsolutePath().substring(fromFile.getAbsolutePath().lastIndexOf("/") + 1));
	    			from_directory.setText(fromFile.getAbsolutePath().substring(0, fromFile.getAbsolutePath().lastIndexOf("/") + 1));
	    			to_filename.setText(toFile.getAbsolutePath().substring(toFile.getAbsolutePath().lastIndexOf("/") + 1, toFile.getAbsolutePath().lastIndexOf(".") + 1) + to_ext);
	    			to_directory.setText(toFile.getAbsolutePath().substring(0, toFile.getAbsolutePath().lastIndexOf("/") + 1));
	        	}
	        	else
	        	{
	            	Toast.makeText(this, "File must have a file extension", Toast.LENGTH_SHORT).show();
	        	}
	        	

	    	
	        }
	        else if(scheme.equals("content"))
	        {
	        	// Any scheme other than "file" or "content" matches neither branch and the pick is
	        	// silently ignored.
	        	Log.v("content", uri.toString());
	        	
	        	ContentResolver cr = context.getContentResolver();
	        	// Asks the provider for the DATA column, which holds a file-system path for media
	        	// providers; other providers may return no such row.
	        	Cursor cursor = cr.query(uri, new String[]{ MediaStore.Images.ImageColumns.DATA }, null, null, null);
               
	        	// A null cursor, one with no rows or a row with no path means the path cannot be
	        	// resolved, which falls through to the error toast.
	        	if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    String realPath = cursor.getString(0);
                    
             		   // Parsing a plain path as a URI and taking getPath gives that path back,
             		   // for example "/sdcard/DCIM/photo.jpg".
             		   Uri path = Uri.parse(realPath);
             		   file_path = path.getPath();
             		   
                	if(file_path.substring(file_path.lastIndexOf("/")).contains("."))
                	{
                		fromFile = new File(file_path);
                		// Here toFile is the source path itself; the output extension appears only
                		// in the label built below.
                		toFile = new File(file_path);
			    		
			       		 TextView from_directory = (TextView) findViewById(R.id.from_directory);
			    			TextView from_filename = (TextView) findViewById(R.id.from_filename);
			    			TextView to_directory = (TextView) findViewById(R.id.to_directory);
			    			TextView to_filename = (TextView) findViewById(R.id.to_filename);
			    			// Indexes from fromFile are applied to toFile's path, which works
			    			// because both Files hold the same path.
			    			from_filename.setText(toFile.getAbsolutePath().substring(fromFile.getAbsolutePath().lastIndexOf("/") + 1));
			    			from_directory.setText(toFile.getAbsolutePath().substring(0, fromFile.getAbsolutePath().lastIndexOf("/") + 1));
			    			to_filename.setText(toFile.getAbsolutePath().substring(toFile.getAbsolutePath().lastIndexOf("/") + 1, toFile.getAbsolutePath().lastIndexOf(".") + 1) + to_ext);
			    			to_directory.setText(toFile.getAbsolutePath().substring(0, toFile.getAbsolutePath().lastIndexOf("/") + 1));
                	}
                	else
                	{
                    	Toast.makeText(this, "File must have a file extension", Toast.LENGTH_SHORT).show();
                	}
                	

                }
	        	else
	        	{
	            	Toast.makeText(this, "Something is wrong with this file", Toast.LENGTH_SHORT).show();
	        	}
	        	// Closed in both branches so the cursor does not outlive this result.
	        	if (cursor != null) cursor.close();
	        }




	    }
	 }
}
