/*
 * Settings screen that loads four boolean options from the default SharedPreferences into
 * checkboxes, and saves each one again as soon as its checkbox is clicked. It also shows app and
 * device details, and hides the phone-only options when the device reports no line number. Reload
 * deletes the cached user logo on a worker thread and then returns to splashscreenloader. Unlink
 * asks for confirmation and posts the device udid to the API in an AsyncTask; on success or a "No
 * user was found" reply it clears the local user data and restarts the splash screen.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class settings extends clsStandardPage {
	/**
	 * Assigned in onCreate; every click handler writes through it, so none of them can run before
	 * onCreate.
	 */
	SharedPreferences sharedPrefs;
	/**
	 * Shared between unlinkDevice's onPreExecute, which creates it, and onPostExecute, which
	 * dismisses it.
	 */
	ProgressDialog dialog;
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Asking for portrait again on every configuration change keeps the screen locked in that
		// orientation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.settings);
		super.onCreate(savedInstanceState);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// These defaults apply until a handler first saves a value: location is on, and auto-pin,
		// roaming and wifi-only are off.
		final Boolean useLocation = sharedPrefs.getBoolean("uselocation", true);
		final CheckBox chkLocation = (CheckBox) findViewById(R.id.chkLocation);
		chkLocation.setChecked(useLocation);
        
        final Boolean autopin = sharedPrefs.getBoolean("autopin", false);
        final CheckBox chkautopin = (CheckBox) findViewById(R.id.chkAutoPin);
		chkautopin.setChecked(autopin);
  	
        final Boolean uploadRoaming = sharedPrefs.getBoolean("uploadroaming", false);
        final CheckBox chkRoaming = (CheckBox) findViewById(R.id.chkRoaming);
		chkRoaming.setChecked(uploadRoaming);
  	
        final Boolean wifiOnly = sharedPrefs.getBoolean("wifionly", false);
        final CheckBox chkWifiOnly = (CheckBox) findViewById(R.id.chkWifiOnly);
		chkWifiOnly.setChecked(wifiOnly);
		
		
		TelephonyManager mgr = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);     
		 // getLine1Number can return null, for example on devices without telephony. In that case
		 // only the location option stays visible.
		 String phoneNumber = mgr.getLine1Number();  
		if(phoneNumber == null) {
			chkautopin.setVisibility(View.GONE);
	  		TextView txtAutoPin = (TextView) findViewById(R.id.txtAutoPin);
	  		txtAutoPin.setVisibility(View.GONE);
	  		chkRoaming.setVisibility(View.GONE);
	  		TextView txtRoaming = (TextView) findViewById(R.id.txtRoaming);
	  		txtRoaming.setVisibility(View.GONE);
	  		chkWifiOnly.setVisibility(View.GONE);
	  		TextView txtWifiOnly = (TextView) findViewById(R.id.txtWifiOnly);
	  		txtWifiOnly.setVisibility(View.GONE);
		}

		TextView tvAppInfo = (TextView) findViewById(R.id.tvAppInfo);
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(),0);
			// Builds one line of text from the account email and the package and build details.
			tvAppInfo.setText("Email = " + ipadioApp.iu.email + " Version Code = " + info.versionCode + " Version Name = " + info.versionName + " Android Version: " + android.os.Build.VERSION.RELEASE + " Device ID: " + android.os.Build.ID + " Manufacturer: " + android.os.Build.MANUFACTURER + " Model: " + android.os.Build.MODEL);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, the info text is left blank rather than showing partial
			// data.
			tvAppInfo.setText("");
		}
	
		// These build details go only to the debug log and never to the screen.
		StringBuffer buf = new StringBuffer();
		
		buf.append( "VERSION.RELEASE {"+android.os.Build.VERSION.RELEASE+"}" );
		
		buf.append( "\\nVERSION.INCREMENTAL {"+android.os.Build.VERSION.INCREMENTAL+"}" );
		
		buf.append( "\\nVERSION.SDK {"+android.os.Build.VERSION.SDK+"}" ); 
		
		buf.append( "\\nBOARD {"+android.os.Build.BOARD+"}" );
		
		buf.append( "\\nBRAND {"+android.os.Build.BRAND+"}" );
		
		buf.append( "\\nDEVICE {"+android.os.Build.DEVICE+"}" );
		
		buf.append( "\\nFINGERPRINT {"+android.os.Build.FINGERPRINT+"}" );
		
		buf.append( "\\nHOST {"+android.os.Build.HOST+"}" );
		
		buf.append( "\\nID {"+android.os.Build.ID+"}" );
		
		buf.append( "\\Manufacturer {"+android.os.Build.MANUFACTURER+"}" );
		
		buf.append( "\\Model {"+android.os.Build.MODEL+"}" );             
		
		Log.d("build",buf.toString());
	}
	
	public void butLocation(View v) {                     
		// The clicked view is cast to CheckBox, so this handler may only be attached to a
		// checkbox; the checkbox state at click time is the value saved.
		CheckBox chkLocation = (CheckBox) v;
		Log.i("SharedPreferencesSet","uselocation: " +chkLocation.isChecked());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("uselocation", chkLocation.isChecked());
		// commit writes to storage synchronously before the "saved" toast is shown.
		editor.commit();
		Toast.makeText(getBaseContext(), getResources().getText(R.string.saved), Toast.LENGTH_SHORT).show();
	}
	
	public void butAutoPin(View v) {                     
		CheckBox chkAutoPin = (CheckBox) v;
		Log.i("SharedPreferencesSet","autopin: " +chkAutoPin.isChecked());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("autopin", chkAutoPin.isChecked());
		editor.commit();
		Toast.makeText(getBaseContext(), getResources().getText(R.string.saved), Toast.LENGTH_SHORT).show();
	}
	
	public void butRoaming(View v) {                     
		CheckBox chkRoaming = (CheckBox) v;
		Log.i("SharedPreferencesSet","uploadroaming: " +chkRoaming.isChecked());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("uploadroaming", chkRoaming.isChecked());
		editor.commit();
		Toast.makeText(getBaseContext(), getResources().getText(R.string.saved), Toast.LENGTH_SHORT).show();
	}
	
	public void butWifiOnly(View v) {                     
		CheckBox chkWifiOnly = (CheckBox) v;
		Log.i("SharedPreferencesSet","wifionly: " +chkWifiOnly.isChecked());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("wifionly", chkWifiOnly.isChecked());
		editor.commit();
		Toast.makeText(getBaseContext(), getResources().getText(R.string.saved), Toast.LENGTH_SHORT).show();
	}

	public void butReload(View v) {
        // The file deletion runs off the main thread. startActivity and finish are posted back
        // through runOnUiThread.
        Thread t = new Thread() {

            public void run() {
                //Remove user logo so it will be redownloaded
                if ((ipadioApp.iu.imageUrl.length() > 0)) {
                	String filename = ipadioApp.getFilenameFromPath(ipadioApp.iu.imageUrl);
                	File file = new File(ipadioApp.getRecordingsDirectory() + "ipadioUserLogo_" + filename);
                	// A missing file makes delete return false, which is ignored; the reload goes
                	// ahead either way.
                	file.delete();
                	Log.i("Cleanup","User image file deleted: " + filename);
                }
                runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent();
						intent.setClass(settings.this,splashscreenloader.class);
						startActivity(intent);
						// Finishing means Back from the splash screen does not land on this stale
						// settings page.
						finish();
					}
				});
            }
        };
        t.start();
	}
	
	public void butUnlink(View v) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Are you sure you want to unlink this device from your account?")
	        .setPositiveButton("Yes", dialogClickListener)
	        .setNegativeButton("Cancel", dialogClickListener).show();
	}
	
    /**
     * Both dialog buttons share this listener, and the which argument tells them apart.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	dialog.dismiss();
    			// A fresh task is built on each confirmation because an AsyncTask instance can
    			// execute only once.
    			unlinkDevice id = new unlinkDevice();
    			id.execute();    
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            	dialog.dismiss();
                //No button clicked
                break;
            }
        }
    };
    
	/**
	 * doInBackground returns null, so the outcome reaches onPostExecute through the responseCode
	 * and responseMessage fields instead of the result parameter.
	 */
	private class unlinkDevice extends AsyncTask<String, Integer, Integer> {
        /**
         * Stays 0 when a 200 reply has no "Code" key, and onPostExecute then treats it as a
         * failure.
         */
        Integer responseCode = 0;
        String responseMessage = "";
        
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
      		// Indeterminate and cancelable progress, shown while the request runs.
      		dialog = ProgressDialog.show(settings.this, "", 
      				getResources().getText(R.string.contactingserver), true);
      			dialog.show();
        }

		@Override
		protected Integer doInBackground(String... params) {
				try {
					HttpClient httpclient = new DefaultHttpClient(); 
					// Limits only the connection setup to 10000 ms (10 seconds); reading the
					// response has no limit set here.
					HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000); //Timeout Limit
					HttpResponse response;
					String responseString = null;
			        try {
			        	Log.i("url",ipadioApp.apiUrl + "account/unlink.json");
		         	    HttpPost httppost = new HttpPost(ipadioApp.apiUrl + "account/unlink.json");
			        	
		         	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
		         	    // The form body has a single field, the device udid, sent URL-encoded.
		         	    nameValuePairs.add(new BasicNameValuePair("udid", ipadioApp.udid(getApplicationContext())));
		         	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	         	
		         	    
		         	    response = httpclient.execute(httppost);
			        	
		            	// Only an HTTP 200 response is parsed; any other status becomes code -6.
		            	if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				        	InputStream instream = response.getEntity().getContent();
							responseString= ipadioApp.convertStreamToString(instream);
							Log.i("ApiResponse",responseString);

							JSONObject json = new JSONObject
										(responseString);
							if(json.has("Code")){
								// The cast needs "Code" to be a JSON integer. Any other type
								// throws ClassCastException, which the generic catch below turns
								// into -5.
								responseCode = (Integer) json.get("Code");
								responseMessage = (String) json.get("Message");
							}
				            Log.i("ipadioCode:",responseCode.toString());
				            Log.i("ipadioCode:",responseMessage);			
		            	} else {
		            		// Local error codes are all negative: -6 for a non-200 status, -3 for
		            		// an IOException, -4 for bad JSON and -5 for anything else.
		            		responseCode = -6;
		            		responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
		    				Log.e("HTTP response not 200","The api url could not be resolved or is not found.");
		            	}
		            } catch (IOException e) {
				    	// For an IOException, the exception message takes the place of the target
				    	// in this text.
				    	responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
						responseCode = -3;
						Log.e("IOException",e.getMessage(),e);
					} catch (JSONException e) {
				    	responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
						responseCode = -4;
						Log.e("JSONException",e.getMessage(),e);
					} catch(Exception e){
						responseMessage = "Exception: " + e.getMessage();
						responseCode = -5;
						Log.e("Exception",e.getMessage(),e);
					}
				} catch (Exception e){
					// The outer catch also covers failures while creating the client or setting
					// its parameters, and records them as -5 too.
					responseMessage = "Exception: " + e.getMessage();
					responseCode = -5;
					Log.e("accountUnlinkException",e.getMessage(),e);
				}
			return null;      
		}
		
        
        @Override
        protected void onPostExecute(Integer result){
            dialog.dismiss();
			// Codes below 1 are errors, except -1 with exactly "No user was found with those
			// details", which counts as already unlinked. For example, -3 shows an alert, while 1,
			// or -1 with that message, goes to the cleanup branch.
			if(responseCode < 1 && !(responseCode == -1 && responseMessage.equals("No user was found with those details"))){
				
				String msgDisplay = responseMessage;
			    
				// With code -4 the alert reads "Error Code: -4", then a line break, then the JSON
				// message.
				msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;
				
			    AlertDialog alertDialog = new AlertDialog.Builder(settings.this).create();
				// The OK button only closes the alert; the user stays on the settings screen.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
			    

				alertDialog.setMessage(msgDisplay);
				alertDialog.show();
			} else {

				// Cleanup order: delete the stored channel data, drop the in-memory channels and
				// user, blank the saved udid, then restart at the splash screen.
				databaseHelper dd = new databaseHelper(getBaseContext());
				dd.deleteUserChannelData();
				ipadioApp.userChannels = null;
				ipadioApp.iu = null;
				ipadioApp.setUdid(getApplicationContext(), "");
	
				Toast.makeText(getBaseContext(), responseMessage,Toast.LENGTH_LONG).show();  
				Intent intent = new Intent();
				intent.setClass(settings.this,splashscreenloader.class);
				startActivity(intent);
				finish();
			}
        }
	}
	
	

}
