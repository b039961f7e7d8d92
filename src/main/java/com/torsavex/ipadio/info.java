/*
 * Shows the help text in a WebView. onCreate first checks ipadioApp.iu, and if it is null
 * relaunches the splash loader instead. Otherwise it blanks the WebView, shows a progress dialog
 * and starts getHelpText with an anchor, "#edit" when audioedit sent the user. The task GETs the
 * help page off the UI thread and stores the body in ipadioApp.helpText. onPostExecute then loads
 * that HTML, jumping to the anchor if there is one, or shows the error code in an alert.
 */
package com.torsavex.ipadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class info extends Activity {
	/**
	 * Fetched with a plain GET, and the body is loaded as HTML.
	 */
	public static String helpUrl = "https://api.podwave.example/text/31330";
	
	/**
	 * Dismissed by onPostExecute or onDestroy, whichever runs first, so closing the screen during
	 * loading also removes it.
	 */
	ProgressDialog dialog;
	WebView wv;
	TextView tv;
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    // Exceptions from dismiss are ignored because the activity is already being destroyed.
	    if (dialog!=null && dialog.isShowing()){
	        try {
				dialog.dismiss();
				dialog = null;		  		
			} catch (Exception e) {
				// nothing
			}
	    }
	}
	
	// prevent the rotation
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     }
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //make sure we have loaded the main Cache, check if this is null
        if (ipadioApp.iu == null){
        	//relaunch the whole app
        	Intent intent = new Intent();
            // When ipadioApp.iu is null, the splash loader starts, and onCreate returns before any
            // layout or task is set up.
            intent.setClass(this, splashscreenloader.class);
            startActivity(intent);
            finish();
            return;
        }

        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.info);
        String jumpAnchor = "";
        
        Intent intent = getIntent();
        if(intent!=null){
        	if(intent.getStringExtra("referral")!=null){
        		// Only a referral naming the audioedit class sets "#edit"; a missing or different
        		// referral leaves the anchor empty, and the help opens at the top.
        		if(intent.getStringExtra("referral").equalsIgnoreCase(audioedit.class.getName())){
        			jumpAnchor = "#edit";
        		}
        	}
        }
        
        wv = (WebView)findViewById(R.id.webView);
        // Loads a blank page so the view shows nothing while the text is fetched.
        wv.loadDataWithBaseURL("fake-url","<html></html>", "text/html", "UTF-8", null);
        //begin the loading dialog
        dialog = ProgressDialog.show(this, "", "Loading help. Please wait.", true);
        dialog.show();
        getHelpText task = new getHelpText();
        // The anchor is the only parameter, and doInBackground reads it from params[0].
        task.execute(jumpAnchor);
	}
	
    private class getHelpText extends AsyncTask<String, Integer, Integer> {
        /**
         * 0 until the task runs and 1 on success. -3 means an IO failure, -5 any other exception
         * and -6 a status other than 200.
         */
        Integer responseCode = 0;
    	String responseMessage = "";
    	String jumpAnchor = "";
 
        protected void onPreExecute() {
            super.onPreExecute();
        }
    	
        protected Integer doInBackground(String... params) {
        	try{
        		this.jumpAnchor = params[0];
        		HttpClient client = new DefaultHttpClient();
        		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit

        		try {
        			String url = helpUrl;
        			Log.i("url",url);
        			HttpGet post = new HttpGet(url);

        			HttpResponse response = client.execute(post);

        			/*Checking response */
        			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        	        	
        				//read in the response
        				InputStream instream = response.getEntity().getContent();
        				String result = ipadioApp.convertStreamToString(instream);

        				//DEBUG
        				Log.i("ApiResponse", result);
        				responseCode = 1;
        	        	
        				// Stored on the app object; onPostExecute reads the HTML from there.
        				ipadioApp.helpText = result;	// store in cache		
	
        				Log.i("podwaveCode:",responseCode.toString());
        			}  else {
        				responseCode = -6;
        				responseMessage = "podwave API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
        				Log.e("HTTP response not 200","The api url could not be resolved or is not found.");
        			}
        		} catch (IOException e) {
        			responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
        			responseCode = -3;
        			Log.e("IOException",e.getMessage(),e);
        		} catch (Exception e) {
        			responseMessage = "Exception: " + e.getMessage(); 
        			responseCode = -5;
        			Log.e("Exception",e.getMessage(),e);
        		} finally {
        			client.getConnectionManager().shutdown();
        		}
        	} catch (Exception e){
        		responseMessage = "Exception: " + e.getMessage(); 
        		responseCode = -5;
        		Log.e("countriesException",e.getMessage(),e);
        	}
        	return null;
        }
        
        protected void onPostExecute(Integer result) {
    		//end the loading dialog
        	if(dialog!=null && dialog.isShowing()){
        		dialog.dismiss();
        	}
    		// Here only 1 counts as success.
    		if(responseCode>=1){
    			if(wv!=null){
    				
    				if(jumpAnchor != ""){
    					
    					// javascript disabled, just need to redirect to the anchor point
    					wv.setWebViewClient(new WebViewClient(){
        		            public void onPageFinished(WebView view, String url) {
        		                
        		            	// The anchored load also finishes, but its URL contains "#", so it
        		            	// is not loaded again and the reload happens once.
        		            	if (!url.contains("#")){
        		            		wv.loadUrl("app://helpfile" + jumpAnchor);
        		            	}
        		            }
        		            public boolean shouldOverrideUrlLoading(WebView view, String url){
        		            	if (url.contains("app://helpfile")){
        		            		return false;
        		            	}else{
        		            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		            		startActivity(intent);
        		            		return true;
        		            	}
        		            }
        		        });
    				};
    				wv.loadDataWithBaseURL("app://helpfile", ipadioApp.helpText,"text/html", "UTF-8","");
 
    			}
        	} else {
        		// The alert shows the code and the message, and the page stays blank.
        		final String msgDisplay = "Error Code: " + responseCode + "\n" + responseMessage;
        		AlertDialog alertDialog = new AlertDialog.Builder(info.this).create();
        		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		});
        		alertDialog.setMessage(msgDisplay);
        		alertDialog.show();
        	}    		
        }
    }

	
}
