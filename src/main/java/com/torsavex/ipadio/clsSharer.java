/*
 * Shows a share dialog for a broadcast and, for the social-media option, posts the broadcast to
 * the server in the background. showShareMenu works only on live broadcasts. It sets the static
 * wording fields from videoReady and inflates the dialogshare layout, wiring its SMS, email,
 * social and cancel buttons. The social button starts socialMediaPush. Its onPreExecute opens the
 * shared static progress dialog, doInBackground fills responseCode and responseMessage from the
 * HTTP reply, and onPostExecute dismisses the dialog and shows a toast, an error alert or the
 * connect screen depending on those fields.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class clsSharer {
	
    /**
     * Progress dialog shared with socialMediaPush: onPreExecute creates it and onPostExecute
     * dismisses it. The local dialog in showShareMenu shadows this field inside that method.
     */
    static ProgressDialog dialog;
    /**
     * isAudio, contentType and actionVerb are static and rewritten on every live call of
     * showShareMenu; the click handlers read them when clicked, so they carry the values of the
     * most recent call.
     */
    static boolean isAudio = true;
    static String contentType = "audio file";
    static String actionVerb = "listen to";

    
	public static void showShareMenu(final Context mContext, final clsBroadcasts broadcastItem) {
		if (broadcastItem.live == true) {
			final Dialog dialog = new Dialog(mContext);
			String appTitle = "Share";
			dialog.setTitle(appTitle);
			// videoReady picks the wording: true gives "watch my video", false gives "listen to my
			// audio file".
			if (broadcastItem.videoReady == true) {
				isAudio = false;
				contentType = "video";
				actionVerb = "watch";
			} else {
				isAudio = true;
				contentType = "audio file";
				actionVerb = "listen to";
			}

			LayoutInflater li = (LayoutInflater) mContext.getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout shareView = (LinearLayout)li.inflate(R.layout.dialogshare, null, false);

			TextView share_description = (TextView) shareView.findViewById(R.id.share_description);
			share_description.setText("Share your " + contentType + ".");
			TextView share_code = (TextView) shareView.findViewById(R.id.share_code);
			// Concatenating with an empty string turns shortURL into text, so a null value is
			// shown as "null".
			share_code.setText(broadcastItem.shortURL + "");
			
            Button share_smsbtn = (Button)shareView.findViewById(R.id.share_smsbtn);
            share_smsbtn.setText("Send via SMS");
            share_smsbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					// Send an SMS message
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					// For a video titled "Talk" the body reads "Hi, watch my video." then "Talk"
					// and the short URL, each on its own line.
					sendIntent.putExtra("sms_body", "Hi, " + actionVerb + " my " + contentType + "." + "\n" + broadcastItem.title + "\n" + broadcastItem.shortURL);
					// This MIME type with ACTION_VIEW asks for the messaging composer, which reads
					// the sms_body extra as prefilled text.
					sendIntent.setType("vnd.android-dir/mms-sms");
					mContext.startActivity(sendIntent);                	
					dialog.dismiss();
                 }
            });
            // Outside phone mode the SMS button stays visible but cannot be pressed.
            if (ipadioApp.phoneMode == false) {
            	share_smsbtn.setEnabled(false);
            }
			
            Button share_emailbtn = (Button)shareView.findViewById(R.id.share_emailbtn);
            share_emailbtn.setText("Share via email");

            share_emailbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	dialog.dismiss();
			        Intent i = new Intent(Intent.ACTION_SEND);
			        // message/rfc822 limits the chooser to apps that handle mail.
			        i.setType("message/rfc822");
			        i.putExtra(Intent.EXTRA_SUBJECT, ipadioApp.iu.firstname + " has shared a " + contentType + " with you.");
			        i.putExtra(Intent.EXTRA_TEXT   , "Hi, " + actionVerb + " my " + contentType + "." + "\n" + broadcastItem.title + "\n" + broadcastItem.shortURL);
			        // createChooser lets the user pick a mail app; with none installed,
			        // startActivity throws ActivityNotFoundException and a toast explains it.
			        try {
			            mContext.startActivity(Intent.createChooser(i, "Send mail..."));
			        } catch (ActivityNotFoundException ex) {
			            Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_LONG).show();
			        }            	
                 }
            });
			
            Button share_facebookbtn = (Button)shareView.findViewById(R.id.share_facebookbtn);
            share_facebookbtn.setText("Publish on facebook");
            share_facebookbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	dialog.dismiss();
                	// Each press builds a new task with this broadcast's id, because an AsyncTask
                	// instance can be executed only once.
                	socialMediaPush id = new socialMediaPush(mContext, broadcastItem.id);
                	id.execute();
                 }
            });		
			
			
			
            Button share_cancelbtn = (Button)shareView.findViewById(R.id.share_cancelbtn);
            share_cancelbtn.setText("Cancel");

            share_cancelbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	dialog.dismiss();
 
                 }
            });			
			
			
			
			
			// The inflated layout must be set as content before show so the wired buttons appear
			// in the dialog.
			dialog.setContentView(shareView);
            dialog.show();
		} else {
			// Shown when the broadcast is not live; the OK listener is empty because an
			// AlertDialog button dismisses the dialog on its own.
			AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				   }
			   });
			alertDialog.setMessage("You can not share this broadcast as it is not live. First edit the broadcast to make it live before sharing.");
			alertDialog.show();			
		}	
	}
	
	
    
    /**
     * execute runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker
     * thread; results travel through the responseCode and responseMessage fields rather than the
     * return value.
     */
    static class socialMediaPush extends AsyncTask<String, Integer, Integer> {
    	
    	/**
    	 * Codes of zero or more come from the server's JSON; -3 to -6 are set locally for
    	 * connection, parse, other and non-200 failures.
    	 */
    	Integer responseCode = 0;
    	String responseMessage = "";
    	Integer broadcastId;
    	
        final Context mContext;
        public socialMediaPush(final Context mContext, Integer broadcastId) {
            this.broadcastId = broadcastId;
            this.mContext = mContext;
        }

        

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // ProgressDialog.show already displays an indeterminate dialog, so the following show
            // call finds it visible.
            dialog = ProgressDialog.show(mContext, "", "Contacting server. Please wait...", true);
            dialog.show();
        }
             
        @Override
        protected Integer doInBackground(String... params) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // Set a timeout to wait for a connection (10 seconds)
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
                // Request parameters and other properties.
                try {
                	// For broadcast 42 this gives apiUrl +
                	// "broadcasts/socialmedia/crosspost/42.json".
                	String url = ipadioApp.apiUrl + "broadcasts/socialmedia/crosspost/" + broadcastId + ".json";
                	Log.i("url", url);
            		HttpPost httppost = new HttpPost(url);

            		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
            		// The device id and service name go in a URL-encoded form body.
            		nameValuePairs.add(new BasicNameValuePair("udid", ipadioApp.udid(mContext.getApplicationContext())));
            		nameValuePairs.add(new BasicNameValuePair("service", "facebook"));
            		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        			//Execute and get the response.
            		HttpResponse response = httpclient.execute(httppost);
            		// Only HTTP 200 is parsed; any other status takes the -6 branch.
            		if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
            			InputStream instream = response.getEntity().getContent();
            			String result = ipadioApp.convertStreamToString(instream);
            			Log.i("ApiResponse", result);
            			// Create new JSON Object
            			JSONObject json = new JSONObject(result);
            			// A reply without "Code" leaves the defaults 0 and "", so onPostExecute
            			// takes the toast branch. A non-integer Code or a missing Message throws
            			// and lands in one of the catches below.
            			if (json.has("Code")) {
	            			// Extract the result code and message from the json
	            			responseCode = (Integer)json.get("Code"); 
	            			responseMessage = (String)json.get("Message"); 
            			}
    					
                		Log.i("ipadioCode:", responseCode.toString());
                		Log.i("ipadioCode:", responseMessage);
            		} else {
            			// -6 marks a reachable server that did not answer 200; the status code is
            			// appended to the message.
            			responseCode = -6;
            			responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
            			Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
            		}

                } catch (IOException e) {
                	// Network failures, including the 10-second connection timeout, give -3.
                	responseMessage = "Unable to make a connection to: '" + e.getMessage() +  "'. Please check you are connected to the internet and then try again.";
        			responseCode = -3;
        			Log.e("IOException", e.getMessage(), e);
                	
                } catch (JSONException e) {
                	// A body that is not valid JSON gives -4.
                	responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
        			responseCode = -4;
        			Log.e("JSONException", e.getMessage(), e);
                	
                } catch (Exception e) {
                	// Any other failure inside the request, such as a failed cast of Code, gives
                	// -5.
                	responseMessage = "Exception: " + e.getMessage();
        			responseCode = -5;
        			Log.e("Exception", e.getMessage(), e);
                	
                } finally {
                	// Runs on every path, so the client's connections are released whether the
                	// request succeeded or failed.
                	httpclient.getConnectionManager().shutdown();
                }
            }
            catch (Exception e) {
            	responseMessage = "Exception: " + e.getMessage();
    			responseCode = -5;
    			Log.e("deleteBroadcastException", e.getMessage(), e);
            }
				// The return value is ignored; onPostExecute reads the fields instead.
				return null;    	
        }
         
        @Override
        protected void onPostExecute(Integer result) {
            // Nothing is shown unless the shared progress dialog exists.
            if (dialog != null) {
	            dialog.dismiss();
				if (mContext != null) {
					// Any server code of zero or more counts as success and shows the server's
					// message as a long toast.
					if (responseCode >= 0) {
			            Toast.makeText(mContext.getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();
		            } else {
						// This exact server message sends the user to the facebookconnect screen.
						// The broadcastid extra tells that screen which broadcast to post once
						// credentials exist.
						if (responseMessage.contains("User does not have credentials setup for this service.")) {
							Intent intent = new Intent();
							intent.setClass(mContext, facebookconnect.class);
							intent.putExtra("broadcastid", broadcastId);
							mContext.startActivity(intent);
		            	} else {
							String msgDisplay = responseMessage;
							// A connection failure shows "Error Code: -3" followed by the "Unable
							// to make a connection" text on the next line.
							msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;
							AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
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
        }
     }	
	
}
