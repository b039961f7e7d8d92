/*
 * Opens a Facebook session for the broadcast whose id arrives in the intent, and shows the user's
 * name and profile picture once a /me request returns them. When the user authorises, it checks
 * for the publish_stream and manage_pages permissions and, if either is missing, asks for them.
 * Once both are held, it looks the broadcast up in the app's channel cache. An AsyncTask then
 * posts the Facebook credential to the app's API for that channel and asks the API to crosspost
 * the broadcast. The fbloginProcess callback must have set user_store first, or nothing is sent.
 * onActivityResult forwards login and permission results to the session so its callbacks fire. On
 * success the user is sent to broadcastdetails; on failure an alert shows the error code.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class facebookconnect extends clsStandardPage {
	/**
	 * Base of the profile picture URL built in the /me callback: base, then the user id, then
	 * "/picture?type=" and a size.
	 */
	public static String graphUrl = "http://graph.facebook.com/";
	
	private ImageView ivFbLogoutLogin, ivFbProfileImage;
	private TextView tvFacebookInfo;
	private LinearLayout llFbProfile;
	/**
	 * Set only by the /me callback in fbloginProcess; addCredentials sends nothing while it is
	 * null, so the user has to be logged in and fetched before authorising.
	 */
	private GraphUser user_store;
	/**
	 * Zero means no broadcast: onCreate carries on only for a positive id, and addCredentials
	 * matches cache entries against this value.
	 */
	private int broadcastId = 0;
	private ImageThreadLoader imageLoader = new ImageThreadLoader();
    /**
     * Shared with the AsyncTask, which creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    ProgressDialog dialog;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login or permission dialog result to the Facebook session, which then runs
		// the callbacks registered in fbloginProcess or butFbAuthorise.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	// prevent the rotation
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets portrait again on every configuration change this activity receives.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//--prevent the rotation to landscape mode--//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to be called before setContentView, so the window is set up
		// before the layout and before super.onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.facebook);
		Log.i("facebook","onCreate");
		//--super oncreate--//
		super.onCreate(savedInstanceState);
		
		//get the broadcast record
		Intent intentGet = getIntent();
		// A missing extra reads as 0. Any id that is not positive sends the user to the broadcasts
		// list and closes this screen, and the views are bound only in the positive branch.
		if(intentGet.getIntExtra("broadcastid",0)>0){
			broadcastId = intentGet.getIntExtra("broadcastid",0);
			
			tvFacebookInfo = (TextView)findViewById(R.id.tvFacebookInfo);
			tvFacebookInfo.setText("Please login to use facebook.");
			ivFbLogoutLogin = (ImageView)findViewById(R.id.ivFbLogoutLogin);
			ivFbLogoutLogin.setImageResource(R.drawable.fblogin);
			
			llFbProfile = (LinearLayout)findViewById(R.id.llFbProfile);
			// The profile panel stays hidden (GONE) until the /me request returns a user.
			llFbProfile.setVisibility(View.GONE);
			ivFbProfileImage = (ImageView)findViewById(R.id.ivFbProfileImage);
			// Login starts straight away, so the screen either reuses an open session or shows the
			// Facebook login UI.
			fbloginProcess();
		}else{
	        Intent intent = new Intent();
	        intent.setClass(this, broadcasts.class);
	        startActivity(intent);
	        finish();
		}

			
	}

	
	
	private void fbloginProcess(){
		// true lets the SDK show its login UI. The callback can run on each change of session
		// state, and each time the session is open the /me request is made again.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// States other than open are ignored, so the text keeps its last value.
				if (session.isOpened()) {
					// make request to the /me API
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						// callback after Graph API response with user object
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								Log.i("facebook","onCompletefbLoginProcess");
								// Kept for addCredentials, which sends its id as the credential
								// identifier.
								user_store = user;
								//store the photo
								ivFbLogoutLogin.setImageResource(R.drawable.fblogout);
								tvFacebookInfo.setText("Hello " + user_store.getName() + ".");
								try {
									String imageSize = "normal";
									// getting screen width
									DisplayMetrics dm = new DisplayMetrics();
									getWindowManager().getDefaultDisplay().getMetrics(dm);
									// Screens wider than 500 pixels ask for the "large" picture
									// instead of "normal"; a width of 720, for example, gives
									// "picture?type=large".
									if(dm.widthPixels > 500){
										imageSize = "large";
									};
									// The listener sets the bitmap when the image arrives, while
									// the panel below is made visible at once.
									imageLoader.loadImage(graphUrl + user_store.getId() + "/picture?type=" + imageSize,
										new ImageThreadLoader.ImageLoadedListener() {
											public void imageLoaded(Bitmap imageBitmap) {
												ivFbProfileImage.setImageBitmap(imageBitmap);
											}
										}
									);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
								llFbProfile.setVisibility(View.VISIBLE);
							} else {
								// A null user means the /me request gave no user; the button goes
								// back to the login image.
								tvFacebookInfo.setText("Unable to connect to facebook. Please try again.");
								ivFbLogoutLogin.setImageResource(R.drawable.fblogin);
							}
						}
					});
				}
			}
		});
	}	

	public void butFbLogoutLogin(View v) {
		Session session = Session.getActiveSession();
		// No session, or one that is not open, starts login; an open session is logged out
		// instead.
		if (!(session != null && session.isOpened())) {
			// first get the fb user details
			fbloginProcess();
			
		}else{
			session.close();
			// Also clears the cached token, so the next fbloginProcess has to log in afresh.
			session.closeAndClearTokenInformation();
			llFbProfile.setVisibility(View.GONE);
			ivFbLogoutLogin.setImageResource(R.drawable.fblogin);
			tvFacebookInfo.setText("You have been logged out.");
		}
		
	}

	public void butFbAuthorise(View v) {
		Session session = Session.getActiveSession();
		// Nothing happens unless a session is open, so the user must log in first.
		if (session != null && session.isOpened()) {
			Log.i("facebook","AccessToken received");
			// Both permissions have to be present; when they are, the current token is sent at
			// once.
			if(session.getPermissions().contains("publish_stream") && session.getPermissions().contains("manage_pages")){
				Log.i("facebook","Permissions: Set already!");
				addCredentials(session.getAccessToken());
			}else{
				Log.i("facebook","Permissions: MISSING");
				// Ask for new permission
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, Arrays.asList("publish_stream","manage_pages"));
				// requestNewPublishPermissions returns before the user answers, so
				// sessionStatusCallback finishes the flow when the token is updated.
				session.addCallback(sessionStatusCallback);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
		}
	}

	/**
	 * Handles session changes after a permission request: exceptions are only logged, and only the
	 * OPENED_TOKEN_UPDATED state leads any further.
	 */
	Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception != null) {
				Log.i("facebook","exception:" + exception.toString());
			}else{
				Log.i("facebook","state:" + state.toString());
				if(state.toString() == SessionState.OPENED_TOKEN_UPDATED.toString()){
					Log.i("facebook","Change made, check if permissions are now set.");
					// Checked again because the user may grant only part of the request; if a
					// permission is missing, a toast is shown and nothing is sent.
					if(session.getPermissions().contains("publish_stream") && session.getPermissions().contains("manage_pages")){
						Log.i("facebook","AccessToken received");
						addCredentials(session.getAccessToken());
					}else{
						Toast.makeText(getBaseContext(), "Required permissions not set. Please try again.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};
	
	
    /**
     * Looks up the broadcast in the channel cache by broadcastId. If the cache is null or has no
     * match, or the /me callback has not set user_store, nothing is sent and the user sees nothing.
     */
    private void addCredentials(String accessToken){
    	Log.i("facebook", "Submit credential update");
    	
    	// Stays null if the cache is missing or holds no entry with this id.
    	clsBroadcasts broadcastItem = null;
        //populate vars
    	if(ipadioApp.currentChannelBroadcastsCache!=null){
			//load in broadcasts from the main cache ipadioApp.currentChannelBroadcastsCache
			for (int i = 0; i < ipadioApp.currentChannelBroadcastsCache.length; i++) {
				//fetch the broadcast information required
				if(ipadioApp.currentChannelBroadcastsCache[i].id == broadcastId){
					// The first entry with a matching id is used.
					broadcastItem = ipadioApp.currentChannelBroadcastsCache[i];
					break;
				}
			}
    	}
		
        if(broadcastItem!=null && user_store!=null){
	        //now make the push to API
	        updateCredentialAndPush task = new updateCredentialAndPush(accessToken,user_store.getId(),broadcastItem);
	        task.execute();
        }
    	
    }
	
    /**
     * API calls that store the facebook credential for the channel and then crosspost the broadcast to facebook
     * 
     */
    private class updateCredentialAndPush extends AsyncTask<String, Integer, Integer> {
    	
        /**
         * -3 means an IO failure, -4 malformed JSON, -5 any other exception and -6 a status other
         * than 200. Other values come from the server's "Code" field. onPostExecute treats any
         * value of zero or more as success.
         */
        Integer responseCode = 0;
    	String responseMessage = "";
    	String accessToken = "";
    	String userid = "";
    	clsBroadcasts broadcastItem; 

    	public updateCredentialAndPush(String accessToken, String userid, clsBroadcasts broadcastItem) {
    		this.accessToken = accessToken;
    		this.userid = userid;
    		this.broadcastItem = broadcastItem;
    	}
    	
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog, stored in the activity's field so onPostExecute can dismiss
            // it.
            dialog = ProgressDialog.show(facebookconnect.this, "", "Contacting server. Please wait...", true);
            dialog.show();
        }
    	
        protected Integer doInBackground(String... params) {
        	// The outer catch covers failures outside the inner try, such as creating the client;
        	// those also give -5.
        	try{
               
        		HttpClient client = new DefaultHttpClient();
        	    // Limits only the time to connect, to 10 seconds.
        	    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
        	    
        	    try {
        	    	// The first request stores the credential against the broadcast's channel, not
        	    	// the broadcast itself.
        	    	String url = ipadioApp.apiUrl + "channels/" + broadcastItem.channelId + "/credential/create.json";
        	    	Log.i("url",url);
        	    	HttpPost post = new HttpPost(url);
                    //build the post string
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
                    // Form fields: device id, service "facebook", the Facebook user id as
                    // identifier, the token as token1, autopost "0" and replaceallexisting "1".
                    nameValuePairs.add(new BasicNameValuePair("udid",ipadioApp.udid(getApplicationContext())));
                    nameValuePairs.add(new BasicNameValuePair("service","facebook"));
                    nameValuePairs.add(new BasicNameValuePair("identifier",userid)); //userid
                    nameValuePairs.add(new BasicNameValuePair("token1",accessToken)); //access token
                    nameValuePairs.add(new BasicNameValuePair("autopost","0"));    //autopost off
                    nameValuePairs.add(new BasicNameValuePair("replaceallexisting","1"));
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
  
        	    	HttpResponse response = client.execute(post);
        	    	
        	        /*Checking response */
        	        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        	        	
        	            //read in the response
        	        	InputStream instream = response.getEntity().getContent();
        	        	String result = ipadioApp.convertStreamToString(instream);
        	        	
	        	        //DEBUG
	        	        Log.i("ApiResponse", result);
        	        	JSONObject json = new JSONObject(result);
        	        	// Without a "Code" key, responseCode keeps its value, which is 0 on the
        	        	// first request and so counts as success.
        	        	if (json.has("Code")) {
        	        		// If Code is not a JSON integer or Message is not a string, the cast
        	        		// fails; the catch for Exception then sets -5.
        	        		responseCode = (Integer)json.get("Code");
        	        		responseMessage = (String)json.get("Message");
        	        	}
        	        	Log.i("podwaveCode:",responseCode.toString());
        	        	Log.i("podwaveCode:",responseMessage);
        	        	// The crosspost runs only if storing the credential succeeded. Its reply
        	        	// overwrites the code and message; a status other than 200 is -6.
        	        	if(responseCode >= 0){
        	        		//now post to facebook using the api
        	                // now make the call
        	            	url = ipadioApp.apiUrl + "broadcasts/socialmedia/crosspost/" + broadcastItem.id + ".json";
        	            	// The crosspost is addressed by broadcast id and carries only the
        	            	// device id and service.
        	            	Log.i("url",url);
        	            	HttpPost post2 = new HttpPost(url);
                            //build the post string
                            List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>(0);
                            nameValuePairs2.add(new BasicNameValuePair("udid",ipadioApp.udid(getApplicationContext())));
                            nameValuePairs2.add(new BasicNameValuePair("service","facebook"));
                            post2.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
              	    		// Reuses the same client; the finally block shuts its connection
              	    		// manager after both requests.
              	    		response = client.execute(post2);
            	    	
            	    		/*Checking response */
            	    		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	        	
            	        	    //read in the response
            	    			instream = response.getEntity().getContent();
            	    			result = ipadioApp.convertStreamToString(instream);
	            	        	
	            	        	//DEBUG
	            	        	Log.i("ApiResponse", result);
	            	        	json = new JSONObject(result);
	            	        	if (json.has("Code")) {
	            	        		responseCode = (Integer)json.get("Code");
	            	        		responseMessage = (String)json.get("Message");
	            	        	}
            	        	
	            	        	Log.i("podwaveCode:",responseCode.toString());
	            	        	Log.i("podwaveCode:",responseMessage);
            	    		} else {
            	    			responseCode = -6;
            	    			responseMessage = "podwave API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
            	    			Log.e("HTTP response not 200","The api url could not be resolved or is not found.");
            	    		}
        	        	}
        	        }  else {
        	        	responseCode = -6;
        	        	responseMessage = "podwave API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
        	        	Log.e("HTTP response not 200","The api url could not be resolved or is not found.");
        	        }
        	    } catch (IOException e) {
        	    	responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
        	    	// An IO failure in either request lands here.
        	    	responseCode = -3;
        	    	Log.e("IOException",e.getMessage(),e);
        	    } catch (JSONException e) {
        	    	responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
        	    	responseCode = -4;
        	    	Log.e("JSONException",e.getMessage(),e);
        	    } catch (Exception e) {
        	    	responseMessage = "Exception: " + e.getMessage(); 
        	    	responseCode = -5;
        	    	Log.e("Exception",e.getMessage(),e);
        	    } finally {
        	    	// Runs on every path out of the inner try, including after a failed first
        	    	// request.
        	    	client.getConnectionManager().shutdown();
        	    }
        	} catch (Exception e){
        		responseMessage = "Exception: " + e.getMessage(); 
        		responseCode = -5;
        		Log.e("deleteBroadcastException",e.getMessage(),e);
        	}
        	// Results travel in the fields, not in the return value, so onPostExecute ignores its
        	// argument.
        	return null;
        }
        
        protected void onPostExecute(Integer result) {
    		//end the loading dialog
    		dialog.dismiss();
    		if(responseCode>=0){
    			// On success the server's message is shown as a toast, and the user goes to
    			// broadcastdetails for this broadcast. REORDER_TO_FRONT brings an existing
    			// instance of that screen forward instead of starting another, and this screen
    			// then finishes.
    			Toast.makeText(getBaseContext(), responseMessage, Toast.LENGTH_LONG).show();
    			//redirect back
    	        Intent intent = new Intent();
    	        intent.setClass(facebookconnect.this, broadcastdetails.class);
    	        intent.putExtra("broadcastid", broadcastItem.id);
    	        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	        startActivity(intent);
    	        finish();
    	        
        	} else {
        		// For example, -6 shows "Error Code: -6" with the message on the next line. The
        		// user stays on this screen and can try again.
        		final String msgDisplay = "Error Code: " + responseCode + "\n" + responseMessage;
        		AlertDialog alertDialog = new AlertDialog.Builder(facebookconnect.this).create();
        		// OK only closes the alert.
        		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		});
        		alertDialog.setMessage(msgDisplay);
        		alertDialog.show();
        	}    		
        }
    }
	
	
	
	
	
    
	/**
	 * Closes the screen without changing the Facebook session.
	 */
	public void butBack(View v) {
		finish();
	}
	
}
