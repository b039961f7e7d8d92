/*
 * Runs the account sign-up screen: it fills a country spinner, shows the terms text on request,
 * checks the form and posts it to the account API. The country list and terms text are cached in
 * static fields on ipadioApp, so they are fetched only while those caches are empty.
 * getCountriesData and getTermsText do their network work in AsyncTask background threads and
 * report back in onPostExecute, while sendRegisterJson uses its own worker thread with a Looper so
 * it can show dialogs from there. All three flows share the single dialog field for their progress
 * spinner. butRegister indexes ipadioApp.countriesData by the spinner position, so the spinner
 * must have been built from that array first.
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
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class register extends Activity {
    /**
     * Fetched by getTermsText with a plain GET; the whole response body is treated as HTML and
     * cached in ipadioApp.termsText.
     */
    public static String termsUrl = "https://api.host.example/text/31331";
    /**
     * Shared progress dialog, assigned by getCountriesData.onPreExecute, openTerms and butRegister
     * and dismissed by whichever task or thread finishes; each flow overwrites the reference, so a
     * dismiss closes only the most recently opened one.
     */
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.register);

        // The country list lives in an app-wide static cache, so it is downloaded only on the
        // first visit and reused by later instances of this screen.
        if (ipadioApp.countriesData==null) {
            getCountriesData task = new getCountriesData();
            task.execute();
        }
        else
            updateCountrySpinnerControl();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the portrait lock whenever a configuration change reaches the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * ArrayAdapter labels each entry with its toString, and spinner positions line up one-to-one
     * with the indexes of ipadioApp.countriesData, which butRegister relies on to find the
     * selected country's id.
     */
    public void updateCountrySpinnerControl(){
        Spinner s = (Spinner) findViewById(R.id.register_countryId);

        ArrayAdapter<ipadioApp.countryDataType> adapter = new ArrayAdapter<ipadioApp.countryDataType>(this, android.R.layout.simple_spinner_item, ipadioApp.countriesData);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
    }

    /**
     * A non-empty cached text is shown at once; otherwise a progress dialog is opened and
     * getTermsText downloads and caches the text, then calls displayTerms from onPostExecute.
     */
    public void openTerms(View v) {
        if (ipadioApp.termsText.length()>0)
        {
            displayTerms();
        }else {
            dialog = ProgressDialog.show(this, "", "Loading terms and conditions. Please wait.", true);
            dialog.show();

            getTermsText task = new getTermsText();
            task.execute();
        }
    }

    /**
     * Renders the cached terms as HTML; both buttons only close the dialog, since AlertDialog
     * buttons dismiss it after their listener runs.
     */
    private void displayTerms(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(ipadioApp.termsText))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();

   }

    /**
     * Finishing after starting login keeps this screen off the back stack.
     */
    public void butCancel(View v) {
        // close the activity and go back to the login page
        Intent intent = new Intent();
        intent.setClass(this, login.class);
        this.startActivity(intent);
        finish();
    }

    /**
     * The terms checkbox is checked first: if it is unticked, only that message is produced and no
     * field is validated. Otherwise each failing check appends a line starting with "\n", e.g. an
     * empty first name plus a bad email gives "\nMissing firstname.\nInvalid email address.".
     */
    public void butRegister(View v) {
        // check they've entered their details correctly
        String errormsg="";
        final EditText etFirstname = (EditText)findViewById(R.id.register_firstname);
        final EditText etLastname = (EditText)findViewById(R.id.register_lastname);
        final EditText etPassword = (EditText)findViewById(R.id.register_password);
        final EditText etTelephone = (EditText)findViewById(R.id.register_telephone);
        final EditText etEmail = (EditText)findViewById(R.id.register_email);

        CheckBox chkTerms = (CheckBox) findViewById(R.id.chkTerms);

        if(!chkTerms.isChecked())
        {
            errormsg= "\nYou must accept the terms and conditions.";
        }else {
            if (etFirstname.getText().toString().length() == 0) {
                errormsg = errormsg + "\n" + "Missing firstname.";
            }
            if (etLastname.getText().toString().length() == 0) {
                errormsg = errormsg + "\n" + "Missing lastname.";
            }
            if (!checkEmail(etEmail.getText().toString())) {
                errormsg = errormsg + "\n" + "Invalid email address.";
            }
            if (etPassword.getText().toString().length() == 0) {
                errormsg = errormsg + "\n" + "Missing password.";
            }
            if (etTelephone.getText().toString().length() == 0) {
                errormsg = errormsg + "\n" + "Missing telephone.";
            }
        }

        // The identity check works because errormsg keeps the initial literal until something is
        // appended; any concatenation produces a new String object, so the comparison then fails
        // and the error branch runs.
        if (errormsg=="")
        {
            Spinner s = (Spinner) findViewById(R.id.register_countryId);
            // Uses the spinner position as an index into the same array the adapter was built
            // from, so the selected label and its numeric id always belong to the same entry.
            ipadioApp.countryDataType d = ipadioApp.countriesData[s.getSelectedItemPosition()];
            dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
            // The country name sent is the spinner label, the selected entry's toString, while
            // countryId comes from that entry's getValue.
            sendRegisterJson(etFirstname.getText().toString(), etLastname.getText().toString(),
                    etEmail.getText().toString(), etPassword.getText().toString(),
                    s.getSelectedItem().toString(), d.getValue(), etTelephone.getText().toString());
        }else{
              // With the example above the shown message becomes "Please correct the following
              // error(s):\nMissing firstname.\nInvalid email address.".
              errormsg="Please correct the following error(s):" + errormsg;

              AlertDialog alertDialog = new AlertDialog.Builder(
                    this).create();

              // The button has no action of its own; clicking it just closes the alert so the user
              // can edit the form.
              alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
              });
              alertDialog.setMessage(errormsg);

              alertDialog.show();
        }

    }

	/**
	 * Does the network call off the UI thread. The thread prepares a Looper so it can build and
	 * show an AlertDialog itself, and the thread ends when that Looper is quit, either straight
	 * after a success or when the error dialog is dismissed.
	 */
	protected void sendRegisterJson(final String firstname, final String lastname, final String email,
                                    final String password, final String country, final Integer countryId, final String telephone){
		    Thread t = new Thread() {

		      public void run() {
		        // The AlertDialog is created on this worker thread, so it needs its own Looper
		        // before it is built.
		        Looper.prepare(); //For Preparing Message Pool for the child Thread
                HttpClient client = new DefaultHttpClient();
		        // Limits only connection setup to 10000 ms, i.e. 10 seconds; reading the response
		        // has no limit set here.
		        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		        HttpResponse response;
                String msgDisplay; // msg to display on the dialog to the user
                // Stays 0 if a 200 response lacks a "Code" key, which then counts as a failure and
                // is shown as "Error Code: 0" with an empty message.
                Integer responseCode = 0;
                String responseMessage = "";

		        try {
                    Log.i("url", ipadioApp.apiUrl + "account/create.json");
		            HttpPost post = new HttpPost(ipadioApp.apiUrl + "account/create.json");
		            // The capacity of 2 is only a starting size; the list grows to hold all seven
		            // fields.
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		            nameValuePairs.add(new BasicNameValuePair("firstname", firstname));
                    nameValuePairs.add(new BasicNameValuePair("lastname", lastname));
                    nameValuePairs.add(new BasicNameValuePair("email", email));
                    nameValuePairs.add(new BasicNameValuePair("password", password));
                    nameValuePairs.add(new BasicNameValuePair("country", country));
                    nameValuePairs.add(new BasicNameValuePair("countryId", countryId.toString()));
                    nameValuePairs.add(new BasicNameValuePair("tel", telephone));
                    // Sends the fields as a UTF-8 application/x-www-form-urlencoded body, not as JSON.
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		            response = client.execute(post);

		            /*Checking response */
		            if(response!=null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		                InputStream instream = response.getEntity().getContent();
		                String result = ipadioApp.convertStreamToString(instream);
                        Log.i("ApiResponse",result);
		                JSONObject json=new JSONObject(result);
		                if(json.has("Code"))
                        {
                            // The JSON "Code" must be an integer and "Message" a string; any other
                            // type throws ClassCastException, which the general handler below
                            // turns into code -5.
                            responseCode = (Integer)json.get("Code");
                            responseMessage = (String)json.get("Message");
                        }
                        Log.i("ipadioCode:", responseCode.toString());
                        Log.i("ipadioCode:", responseMessage);
		            } else {
                        // Error codes used here: -6 non-200 status, -3 I/O failure, -4 malformed
                        // JSON, -5 any other exception; codes of 1 and above are taken as success.
                        responseCode=-6;
                        responseMessage="ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
                        Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
                    }
		        } catch(IOException e) {
                    responseMessage="Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
                    responseCode=-3;
		            Log.e("IOException",e.getMessage(),e);
		        }catch(JSONException e) {
                    responseMessage="Returned data is not correctly formed. JSONException: " + e.getMessage();
                    responseCode=-4;
                    Log.e("JSONException",e.getMessage(),e);
                }catch(Exception e) {
                    responseMessage="Exception: " + e.getMessage();
                    responseCode=-5; // general error
                    Log.e("Exception",e.getMessage(),e);
		        } finally {
		            // Shutting down the connection manager in finally releases the connection
		            // after success and every failure alike.
		            client.getConnectionManager().shutdown();
		        }

                // Closes the progress dialog opened by butRegister before the outcome is reported.
                dialog.dismiss(); // dismiss the spinner dialog
                // display the result of the registration
                Log.i("ipadioCode:", responseCode.toString());
                if(responseCode>=1)
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "Success! Your account has been created." , Toast.LENGTH_LONG).show();
                        }
                    });
                    // redirect the user to the splashscreen/loading activity
                    Intent intent = new Intent();
                    // Moves on to splashscreenloader and finishes this activity so Back does not
                    // return to the form.
                    intent.setClass(register.this, splashscreenloader.class);
                    startActivity(intent);
                    finish();
                    // The toast is shown on the UI thread, so this thread has nothing left to run.
                    Looper.myLooper().quit();
                }else
                {
                    msgDisplay=responseMessage;
                    // Only code -1 shows the server message alone; for example code -2 with
                    // message M is shown as "Error Code: -2\nM".
                    if(responseCode!=-1) {
                        // always prefix an error code, except for -1
                        msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(
                            register.this).create();
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.setMessage(msgDisplay);
                    // The dialog runs on this thread's looper; once it is closed the thread ends.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // Quitting here ends Looper.loop below, which is what lets the worker
                            // thread finish after the user closes the error dialog.
                            Looper.myLooper().quit();
                        }
                    });
                    alertDialog.show();
                }


		        // Runs this thread's message queue so the dialog above can be handled; the call
		        // returns once the looper is quit.
		        Looper.loop(); //Loop in the message queue
		      }
		    };

		    // start returns immediately; butRegister's progress dialog stays up until the thread
		    // dismisses it.
		    t.start();
		  }

    private boolean checkEmail(String email) {
        // Uses Android's built-in email pattern; an empty string does not match, so a blank field
        // reports "Invalid email address.".
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Loads the country list: onPreExecute shows the progress dialog on the UI thread,
     * doInBackground downloads and parses the list, and onPostExecute either fills the spinner or
     * reports the error and returns to login.
     */
    private class getCountriesData extends AsyncTask<String, Integer, Integer> {
        Integer responseCode = 0;
        String responseMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(register.this, "", "Loading data. Please wait...", true);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                HttpResponse response;
                try {
                    Log.i("url", ipadioApp.apiUrl + "countries.json");
                    HttpGet get = new HttpGet(ipadioApp.apiUrl + "countries.json");
                    response = client.execute(get);

                    /*Checking response */
                    if(response!=null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        InputStream instream = response.getEntity().getContent();
                        String result = ipadioApp.convertStreamToString(instream);
                        Log.i("ApiResponse", result);

                        // Expects a top-level JSON array of objects, each with a string "country"
                        // and an integer "id"; a missing key or wrong type makes getString or
                        // getInt throw JSONException, giving code -4.
                        JSONArray jArray = new JSONArray(result);
                        // Kept only once every entry is read, so a failure leaves the cache empty.
                        ipadioApp.countryDataType[] countries = new ipadioApp.countryDataType[jArray.length()];

                        // Each array index becomes the same index in countries, so spinner order
                        // follows the server's order.
                        for(int i=0;i<jArray.length();i++){
                            JSONObject json = jArray.getJSONObject(i);
                            // Pulling items from the array
                            countries[i] = new ipadioApp.countryDataType(json.getString("country"), json.getInt("id"));
                        }
                        // The cache is replaced only after every entry parsed, so a failure
                        // partway leaves ipadioApp.countriesData unchanged.
                        ipadioApp.countriesData = countries;

                        responseCode=1;
                        Log.i("ipadioCode:", responseCode.toString());
                        return null;
                    } else {
                        responseCode=-6;
                        responseMessage="ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
                        Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
                    }
                } catch(IOException e) {
                    responseMessage="Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
                    responseCode=-3;
                    Log.e("IOException",e.getMessage(),e);
                }catch(JSONException e) {
                    responseMessage="Returned data is not correctly formed. JSONException: " + e.getMessage();
                    responseCode=-4;
                    Log.e("JSONException",e.getMessage(),e);
                }catch(Exception e) {
                    responseMessage="Exception: " + e.getMessage();
                    responseCode=-5; // general error
                    Log.e("Exception",e.getMessage(),e);
                }
            } catch (Exception e) {
                responseMessage="Exception: " + e.getMessage();
                responseCode=-5; // general error
                Log.e("countriesException",e.getMessage(),e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Closes the spinner opened in onPreExecute whether or not the download worked.
            dialog.dismiss();
            String msgDisplay;
            if(responseCode>=1) {// got data
                updateCountrySpinnerControl();
            }
            else // didn't get data
            {
                msgDisplay=responseMessage;
                // Unlike registration errors, every country-loading failure is prefixed with its
                // code.
                msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;

                AlertDialog alertDialog = new AlertDialog.Builder(
                        register.this).create();
                // The form cannot be used without a country list, so confirming the error sends
                // the user back to login and closes this screen.
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(register.this, login.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                });
                alertDialog.setMessage(msgDisplay);
                alertDialog.show();
            }

        }

    }

    /**
     * Downloads the terms text; openTerms has already shown the progress dialog, so onPreExecute
     * adds nothing to the base behaviour.
     */
    private class getTermsText extends AsyncTask<Integer, Integer, Integer> {
        Integer responseCode = 0;
        String responseMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                HttpResponse response;
                try {
                    String urlParams = termsUrl;
                    Log.i("url", urlParams);
                    HttpGet get = new HttpGet(urlParams);
                    response = client.execute(get);

                    /*Checking response */
                    if(response!=null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        InputStream instream = response.getEntity().getContent();
                        String result = ipadioApp.convertStreamToString(instream);
                        Log.i("ApiResponse", result);

                        responseCode=1;
                        // An empty body is cached as an empty string, so the next openTerms call
                        // downloads the terms again.
                        ipadioApp.termsText=result;

                        Log.i("ipadioCode:", responseCode.toString());

                    } else {
                        responseCode=-6;
                        responseMessage="ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
                        Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
                    }
                } catch(IOException e) {
                    responseMessage="Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
                    responseCode=-3;
                    Log.e("IOException",e.getMessage(),e);
                }
                catch(Exception e) {
                    responseMessage="Exception: " + e.getMessage();
                    responseCode=-5; // general error
                    Log.e("Exception",e.getMessage(),e);
                }
            } catch (Exception e) {
                responseMessage="Exception: " + e.getMessage();
                responseCode=-5; // general error
                Log.e("countriesException",e.getMessage(),e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Closes the progress dialog from openTerms, checking first that one is still showing.
            if (dialog != null && dialog.isShowing()) // safety check
            {
                dialog.dismiss();
            }

            String msgDisplay;
            if(responseCode>=1) {// got data
                // displayTerms reads the text just stored in ipadioApp.termsText.
                displayTerms();
            }
            else // didn't get data
            {
                msgDisplay=responseMessage;
                msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;

                AlertDialog alertDialog = new AlertDialog.Builder(
                        register.this).create();
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    // Only closes the alert; because the cache is still empty, tapping the terms
                    // link again retries the download.
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.setMessage(msgDisplay);
                alertDialog.show();
            }

        }

    }

}
