/*
 * Runs the login screen: it posts the entered email and password to the API's
 * account/getaccesstoken.json endpoint and, on success, stores the returned token and moves on to
 * splashscreenloader. onResume skips the form and goes to ipadioHome whenever ipadioApp.iu is
 * already set. butLogin checks that both fields are filled and starts an accountLink task. That
 * task does the HTTP work in the background and records the outcome in its own responseCode,
 * responseMessage and accessToken fields. onPostExecute then reads those fields on the UI thread,
 * and codes -3 to -6 mark local failures.
 */
package com.torsavex.ipadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class login extends Activity {
    /**
     * Shared between accountLink.onPreExecute, which creates it, and onPostExecute, which
     * dismisses it, so both callbacks reach the same dialog instance.
     */
    ProgressDialog dialog;
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.loginscreen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a user is already held in ipadioApp.iu, the home screen is opened and finish()
        // removes this activity, so Back does not return to the login form.
        if(ipadioApp.iu != null) {
    		Intent intent = new Intent();
	        intent.setClass(this, ipadioHome.class);
	        startActivity(intent);
	        finish();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration  newConfig ) {
      super.onConfigurationChanged(newConfig);
      setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void butLogin(View view) {
    	EditText txtUsername = (EditText) findViewById(R.id.email);
        EditText txtPassword = (EditText) findViewById(R.id.password);
        
        // Only emptiness is checked, with no trimming, so a field holding just a space counts as
        // filled in.
        if((txtUsername.getText().toString().length() != 0) && (txtPassword.getText().toString().length() != 0)) {
        	// A new task is created on every click because an AsyncTask instance can be executed
        	// only once; params[0] is the email and params[1] the password.
        	accountLink id = new accountLink();
            id.execute(txtUsername.getText().toString() , txtPassword.getText().toString()); //post all form variables to the async task
        } else {
        	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setMessage("You must enter your email and password.");
            alertDialog.show();
        }
        
    }

    public void butRegister(View view) {
    	Intent intent = new Intent();
        intent.setClass(this, register.class);
        startActivity(intent);
    }
    
    /**
     * The background thread writes the outcome fields and onPostExecute reads them after
     * doInBackground returns; the Integer result type carries nothing.
     */
    private class accountLink extends AsyncTask<String, Integer, Integer> {
        /**
         * Values of 1 or above mean success; this class sets -3, -4, -5 or -6 for local failures,
         * and any other value comes from the server's Code.
         */
        Integer responseCode = 0;
        String responseMessage ="";
        String accessToken = "";
        
        protected void onPreExecute() {
			super.onPreExecute();
			// ProgressDialog.show already displays the indeterminate dialog, so the following
			// show() call makes no visible difference.
			dialog = ProgressDialog.show(login.this, "", "Logging in. Please wait...", true);
			dialog.show();
    	}
        
        protected Integer doInBackground(String... params) {
        	try {
            	String username = params[0];
                HttpClient client = new DefaultHttpClient();
                
                // Bounds only how long establishing the connection may take, here 10000 ms (10 s).
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                
                try {
                    String url = ipadioApp.apiUrl + "account/getaccesstoken.json";
                    Log.i("url", url);
                    
                    HttpPost httppost = new HttpPost(ipadioApp.apiUrl + "account/getaccesstoken.json");
                    // The capacity of 2 is only an initial size, and the list grows to hold the
                    // three pairs added below.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("email", params[0]));
                    nameValuePairs.add(new BasicNameValuePair("password", params[1]));
                    nameValuePairs.add(new BasicNameValuePair("application", "android"));

                    // Builds a form-encoded UTF-8 body of the form
                    // email=...&password=...&application=android.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                    HttpResponse response = client.execute(httppost);
                    
                    String temp = "";
                    
                    // Only HTTP 200 is parsed; any other status gives code -6 with the status
                    // appended, for example a 404 yields a message ending "HTTP status: 404".
                    if ((response != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) { //atleast something returned
                        InputStream in = response.getEntity().getContent();
                         temp = ipadioApp.convertStreamToString(in);
                        
                        JSONObject json = new JSONObject(temp);

                        // A missing key raises JSONException and maps to -4, while a Code that is
                        // not an Integer fails the cast and falls to the generic catch as -5.
                        responseCode = (Integer) json.get("Code");
                        responseMessage = (String) json.get("Message");
                        
                        // A token is read from Data for every success code, 1 or above.
                        if(responseCode >= 1) {
                        	accessToken = (String) json.get("Data");
                        } else {
                        	accessToken = "";
                        }
                        
                        Log.i("ipadioCode:", responseCode.toString());
                        Log.i("ipadioCode:", responseMessage);
                        
                    } else {
                    	
                    	responseCode = -6;
                    	responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
                    	
                    	Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
                    }

                }  catch (IOException e) {
                	
                	// Connection failures such as an unreachable host land here and map to -3.
                	responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
                	responseCode = -3;
                	
                    Log.e("IOException", e.getMessage(), e);
                } catch (JSONException e) {
                	responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
                	responseCode = -4;
                	
                	Log.e("JSONException", e.getMessage(), e);
                } catch (Exception e) {
                	responseMessage = "Exception: " + e.getMessage();
                	responseCode = -5;
                	
                	Log.e("Exception", e.getMessage(), e);
                } finally {
                	// Runs on every path through the inner try, releasing the connections of this
                	// task's own client.
                	client.getConnectionManager().shutdown();
                }
                
            } catch (Exception e) {
            	// Catches failures outside the inner try, for example params holding no elements
            	// at params[0], or an exception thrown by the shutdown in the finally block.
            	responseMessage = "Exception: " + e.getMessage();
            	responseCode = -5;
            	
                Log.e("accountLinkException", e.getMessage(), e);
                
            }

            return null;
        }

        /**
         * result is always null. The outcome comes from responseCode.
         */
        protected void onPostExecute(Integer result) {
        	// Dismissed before branching, so the progress dialog is closed on both success and
        	// failure.
        	dialog.dismiss();
        	
        	if(responseCode >= 1) {
        		// The token is stored before splashscreenloader starts; finish() keeps the login
        		// screen off the back stack.
        		ipadioApp.setUdid(getApplicationContext(), accessToken);
        		Toast.makeText(getBaseContext(), responseMessage , Toast.LENGTH_LONG).show();
        		
        		Intent intent = new Intent();
            	intent.setClass(login.this, splashscreenloader.class);
            	startActivity(intent);
            	finish();
        	} else {
        		
        		String msgDisplay = responseMessage;
        		
        		// Code -1 is never set locally, so it comes from the server and its message is
        		// shown bare; any other code is prefixed, for example -3 becomes "Error Code:
        		// -3\nUnable to make a connection...".
        		if(responseCode != -1) {
        			msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;
        		}
        		
        		AlertDialog alertDialog = new AlertDialog.Builder(login.this).create();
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
