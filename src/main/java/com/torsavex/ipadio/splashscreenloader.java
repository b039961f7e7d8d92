/*
 * Runs the splash screen that decides where the app starts: it reads the device udid from
 * ipadioApp and either sends a udid of one character or less straight to login or starts the
 * isUserAuthorised background task. That task creates the recordings directory, fetches the
 * account and then the channel list from the ipadio API, stores them in ipadioApp, caches them in
 * the database and fetches the user logo. It reports its outcome only through the shared fields
 * ipadioCodeStatus and udidResult, which onPostExecute turns into a message for SplashHandler. The
 * handler opens the home screen on 1 and returns to login on -1. Any other code shows a dialog
 * offering retry, exit or, when cached data allows, offline work, and a back press during the task
 * cancels it and posts code 2.
 */
package com.torsavex.ipadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpStatus;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class splashscreenloader extends Activity {
    /**
     * Created in onCreate on the UI thread, so every status message it receives is handled on the
     * main thread, where starting activities and showing dialogs is allowed.
     */
    private SplashHandler mHandler;
    /**
     * Written by the background task and read on the UI thread by onPostExecute and SplashHandler.
     * Values set here are 1 for success, -1 for HTTP 401, -2 to -5 for the caught exception types,
     * -6 for a non-200 reply, or whatever integer the API returns in its "Code" field.
     */
    private Integer ipadioCodeStatus;
    /**
     * Human-readable text for the current status. It is shown in the toast and the error dialog,
     * and is passed to the next screen as the "result" extra.
     */
    private String udidResult;
    /**
     * The most recent authorisation task. Each retry replaces it, and onBackPressed inspects it to
     * decide whether a back press cancels work or leaves the screen.
     */
    isUserAuthorised id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.splashscreen);

        mHandler = new SplashHandler();

        String udid = ipadioApp.udid(splashscreenloader.this);
        Log.i("udid", udid);

        // Any udid longer than one character is treated as a registered device. For example, an
        // empty udid has length 0 and goes to the login screen without any network call.
        if(udid.length() > 1){
            id = new isUserAuthorised();
            id.execute(udid);
        }else{
            Intent intent = new Intent();
            intent.setClass(splashscreenloader.this, login.class);
            startActivity(intent);
            // Finishing the splash screen removes it from the back stack, so pressing back on the
            // login screen does not return here.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait is applied again after every configuration change, keeping the splash layout in
        // the single orientation it was set up for in onCreate.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        // Back is intercepted only while the task is actually running; otherwise the normal back
        // behaviour closes the activity.
        if(id != null && id.getStatus() == AsyncTask.Status.RUNNING) {
            // Once cancelled, AsyncTask skips onPostExecute, so the message posted below is the
            // only way the handler learns that the user stopped the login.
            id.cancel(true);
            Log.i("backbutton", "pressed, operation cancelled!");
            Message msg = new Message();
            // Code 2 is reserved for user cancellation; SplashHandler switches only on msg.what
            // and builds its text from udidResult.
            msg.what = 2;
            msg.obj = "User cancelled";
            mHandler.sendMessage(msg);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Navigates to the ipadioHome or login screen, or displays an error,
     * depending on the authorisation status.
     */
    private class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Intent intent = new Intent();
            // Every outgoing intent carries the last status code and text, whichever screen it
            // leads to. The offline intents built inside the dialogs do not carry them.
            intent.putExtra("statusCode", ipadioCodeStatus);
            intent.putExtra("result", udidResult);

            switch (msg.what) {
                // Reached when the account JSON had no "Code" key, or when the API itself returned
                // Code 1.
                case 1:
                    //success
                    intent.setClass(splashscreenloader.this, ipadioHome.class);
                    startActivity(intent);
                    finish();
                    break;
                // Reached on an HTTP 401 or on an API error whose Code is -1, including the
                // channel error detected by its prefix in the task.
                case -1:
                    //Authorisation error
                    Toast.makeText(getBaseContext(), udidResult, Toast.LENGTH_LONG).show();
                    intent.setClass(splashscreenloader.this, login.class);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    //user cancelled
                    checkForOfflineData();
                    AlertDialog.Builder builder = new AlertDialog.Builder(splashscreenloader.this);
                    builder.setMessage("Login cancelled.\nTry again?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String udid = ipadioApp.udid(getApplicationContext());
                                    // An AsyncTask instance can execute only once, so a retry
                                    // needs a fresh task. It is stored in id so that a later back
                                    // press can cancel it.
                                    id = new isUserAuthorised();
                                    id.execute(udid);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    // In the cancel case only ipadioApp.iu is tested, and the current channel is
                    // not changed before opening the home screen.
                    if(ipadioApp.iu != null) {
                        builder.setNeutralButton("Work Offline", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(splashscreenloader.this, ipadioHome.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                    builder.show();

                    break;
                default:
                    // As in the cancel case, the cache is loaded before iu is tested. Working offline
                    // also needs channels, which a failed channel request leaves unset.
                    checkForOfflineData();
                    AlertDialog.Builder buildError = new AlertDialog.Builder(splashscreenloader.this);
                    // The numeric code is shown to the user ahead of the message. A connection
                    // failure, for example, reads "Error: -3" followed by the connection text.
                    buildError.setMessage("Error: " + msg.what + "\n" + udidResult + "\nTry again?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String udid = ipadioApp.udid(getApplicationContext());
                                    id = new isUserAuthorised();
                                    id.execute(udid);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    if(ipadioApp.iu != null && ipadioApp.userChannels != null) {
                        buildError.setNeutralButton("Work Offline", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Offline work defaults to the first cached channel, the same
                                // choice the online path makes once channels have loaded.
                                ipadioApp.setCurrentChannelId(ipadioApp.userChannels[0].id);
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(splashscreenloader.this, ipadioHome.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                    buildError.show();
                    break;
            }
        }
    }

    /**
     * Checks for cached user data for offline scenarios.
     */
    private void checkForOfflineData(){
        Log.i("OfflineDateCheck", "Checking for previous cached data.");
        //try to load previous data
        databaseHelper dd = new databaseHelper(getBaseContext());

        //if cached data exists set channel and user info
        databaseHelper.clsUserChannelData ucd = null;

        // A null result is taken to mean nothing was cached, and the globals are then left as the
        // failed task left them.
        ucd = dd.getUserChannelDetails();

        if (ucd != null) {
            Log.i("OfflineDateCheck", "Cached user data found.");
            // Both the user and the channel list are overwritten together from the cache,
            // replacing any partial data set by the failed request.
            ipadioApp.iu = ucd.userInfo;
            ipadioApp.userChannels = ucd.channelInfo;
            Log.i("ChannelCountLoadIn", Integer.toString(ucd.channelInfo.length));
        } else{
            Log.i("OfflineDateCheck", "Unable to find cached user data.");
        }
    }

    /**
     * Checks whether the device is registered with the ipadio servers, and loads
     * the user data and channels. Turns phone mode off when no line number is available.
     */
    private class isUserAuthorised extends AsyncTask<String, Integer, Integer> {
        @Override
        //The code to be executed in a background thread.
        protected Integer doInBackground(String... params) {
            // The Integer result is always null; the outcome travels only through ipadioCodeStatus
            // and udidResult, which onPostExecute reads.
            try {
                String udid = params[0];

                /**
                 * Create recordings directory
                 */
                String filepath = Environment.getExternalStorageDirectory().getPath();
                File fileIpadioRecordingDirectory = new File(filepath,"ipadioRecordings");
                // The directory is created only if absent. This happens before any network call,
                // so it runs even when authorisation later fails.
                if (!fileIpadioRecordingDirectory.exists()){
                    fileIpadioRecordingDirectory.mkdirs();
                }

                //check to see if the device has a phone line number
                TelephonyManager manager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                // A missing line number turns phone mode off. Nothing in this task turns it back
                // on.
                if(manager.getLine1Number() == null){
                    ipadioApp.phoneMode = false;
                }

                //set the default action status (success)
                udidResult = "Success";

                //create an http connection to the ipadio api
                HttpClient httpclient = new DefaultHttpClient();
                Log.i("url", ipadioApp.apiUrl + "account.json?udid=" + udid);
                HttpGet httpget = new HttpGet(ipadioApp.apiUrl + "account.json?udid=" + udid);
                HttpResponse response;

                try {
                    // A protocol failure here ends in status -2 and a connection failure in -3,
                    // through the catch blocks below.
                    response = httpclient.execute(httpget);
                    Log.i("ApiResponse", response.getStatusLine().toString());

                    // Only a 200 reply is parsed. A 401 becomes -1 and any other status becomes -6
                    // in the branches further down.
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        InputStream instream = null;
                        if (entity != null) {
                            instream = entity.getContent();

                            String result = ipadioApp.convertStreamToString(instream);
                            Log.i("ApiResponse", result);
                            JSONObject json = new JSONObject(result);

                            //cancel the request if user cancelled
                            if(isCancelled()){
                                instream.close();
                                return null;
                            } else{
                                // A "Code" key marks an API-level error, whose Code and Message
                                // become the status. A Code that is not an integer throws
                                // ClassCastException, which the outer catch turns into -5.
                                if(json.has("Code")){
                                    ipadioCodeStatus = (Integer)json.get("Code");
                                    udidResult = (String)json.get("Message");
                                } else {

                                    // Success is recorded before the channel request, so any later
                                    // failure overwrites this 1 with its own code.
                                    ipadioCodeStatus = 1;
                                    // A missing or malformed required field throws JSONException
                                    // and ends the run with -4. The countryId string is passed
                                    // with 0 as its default, and videoEnabled is converted from an
                                    // int.
                                    clsIpadioUser iu = new clsIpadioUser(
                                            json.getInt("Id"),
                                            json.getString("firstname"),
                                            json.getString("lastname"),
                                            json.getString("email"),
                                            json.getString("title"),
                                            json.getInt("channelCount"),
                                            ipadioApp.setDefaultValueInt(json.getString("countryId"), 0),
                                            ipadioApp.convertIntToBoolean(json.getInt("videoEnabled")),
                                            json.getString("imagePath")
                                    );

                                    // The user is published to ipadioApp before the channels are
                                    // fetched, so it survives a channel failure and can enable
                                    // Work Offline in the cancel dialog.
                                    ipadioApp.iu = iu;

                                    Log.i("ipadioUserId:", Integer.toString(ipadioApp.iu.id));
                                    udidResult = "Success. User id: " + ipadioApp.iu.id;
                                    //skip the channel request if cancelled
                                    if(!isCancelled()){
                                        HttpClient chclient = new DefaultHttpClient();
                                        Log.i("url", ipadioApp.apiUrl + "account/channels.json?udid=" + udid);
                                        HttpGet chhttpget = new HttpGet(ipadioApp.apiUrl + "account/channels.json?udid=" + udid);
                                        HttpResponse chresponse;
                                        chresponse = chclient.execute(chhttpget);
                                        Log.i("ApiResponseChannelInfo",
                                                chresponse.getStatusLine().toString());

                                        // A non-200 channel reply replaces the success status with
                                        // -6 and reports the channel request's HTTP status.
                                        if (chresponse != null && chresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                            HttpEntity chentity = chresponse.getEntity();

                                            //skip the channel data if cancelled
                                            if(!isCancelled() && chentity != null) {
                                                instream = chentity.getContent();

                                                String chresult = ipadioApp.convertStreamToString(instream);
                                                Log.i("ApiResponseChannelInfo", chresult);
                                                //check for returned error
                                                if (!chresult.startsWith("{\"Code\":-1,")) {
                                                    JSONArray jArray = new JSONArray(chresult);

                                                    //set the user channels
                                                    ipadioApp.userChannels = new clsChannels[jArray.length()];
                                                    for(int x = 0; x < jArray.length(); x++) {
                                                        JSONObject jLoadedObj = jArray
                                                                .getJSONObject(x);
                                                        String imgUrl = "";

                                                        // A null or absent "image" leaves the URL empty. A
                                                        // value that is not an object makes getJSONObject
                                                        // throw and ends the run with -4.
                                                        if (!jLoadedObj.isNull("image")) {
                                                            if (jLoadedObj.getJSONObject("image") != null) {
                                                                JSONObject jsonImgInner = jLoadedObj.getJSONObject("image");
                                                                if (jsonImgInner.getString("src") != null) {
                                                                    imgUrl = jsonImgInner.getString("src");
                                                                }
                                                            }
                                                        }

                                                        ipadioApp.userChannels[x] = new clsChannels(
                                                                jLoadedObj, imgUrl
                                                        );
                                                    }
                                                    // The first channel in the reply becomes the current
                                                    // channel.
                                                    ipadioApp.setCurrentChannelId(ipadioApp.userChannels[0].id);
                                                    Log.i("IpadioDefaultChannelId",
                                                            ipadioApp.getCurrentChannelId().toString());
                                                    //cache new user data
                                                    databaseHelper dd = new databaseHelper(getApplicationContext());
                                                    Log.i("ChannelCountSaveIn",
                                                            Integer.toString((ipadioApp.userChannels.length)));
                                                    dd.addUserChannelRow(ipadioApp.userChannels, ipadioApp.iu);
                                                    Log.i("DatabaseCache", "Success");

                                                    //download user logo image if required
                                                    if(iu.imageUrl.length() > 0){
                                                        String filename = ipadioApp.getFilenameFromPath(iu.imageUrl);

                                                        File file = new File(ipadioApp.getRecordingsDirectory() + "ipadioUserLogo_" + filename);

                                                        if(!file.exists()){
                                                            Log.i("UserImage", "Getting user logo image: " + iu.imageUrl);
                                                            InputStream input = null;
                                                            OutputStream output = null;
                                                            // The logo is optional: a failed download leaves the
                                                            // success status as it is and no partial file behind.
                                                            try {
                                                                URL url = new URL(iu.imageUrl);
                                                                URLConnection conection = url.openConnection();
                                                                conection.connect();

                                                                int lenghtOfFile = conection.getContentLength();

                                                                // The content is read through a stream of its own
                                                                // from the URL, separate from the connection opened
                                                                // above.
                                                                input = new BufferedInputStream(url.openStream());
                                                                output = new FileOutputStream(ipadioApp.getRecordingsDirectory() + "ipadioUserLogo_" + filename);

                                                                // Copies in 1024-byte chunks until read returns -1
                                                                // at the end of the stream.
                                                                byte data[] = new byte[1024];

                                                                long total = 0;

                                                                int count;
                                                                while ((count = input.read(data)) != -1) {
                                                                    total += count;
                                                                    output.write(data, 0, count);
                                                                }

                                                                output.flush();
                                                            } catch (IOException e) {
                                                                Log.e("UserImage", e.getMessage(), e);
                                                                file.delete();
                                                            } finally {
                                                                // An IOException thrown by these close calls is not
                                                                // caught by the inner try. It reaches the outer
                                                                // IOException handler and changes the status to -3.
                                                                if (output != null) output.close();
                                                                if (input != null) input.close();
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // The error object's Code, -1 by the prefix test,
                                                    // sends the handler to the login screen with its
                                                    // Message as the toast.
                                                    JSONObject jError = new JSONObject(chresult);
                                                    ipadioCodeStatus = (Integer)jError.get("Code");
                                                    udidResult = (String)jError.get("Message");
                                                }
                                            }
                                        } else{
                                            ipadioCodeStatus = -6;
                                            udidResult = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + chresponse.getStatusLine().getStatusCode();
                                            Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
                                        }
                                    }
                                }
                                Log.i("ipadioCode:", ipadioCodeStatus.toString());
                                Log.i("ipadioCode:", udidResult);
                            }

                            instream.close();
                            return null;
                        }
                    } else if(response != null && response.getStatusLine().getStatusCode() == 401){
                        ipadioCodeStatus = -1;
                        udidResult = "Authentication error. HTTP status: " + response.getStatusLine().getStatusCode();
                        Log.e("HTTP response 401", "The api url could not be resolved or is not found.");
                    } else{
                        ipadioCodeStatus = -6;
                        udidResult = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
                        Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
                    }
                } catch (ClientProtocolException e) {
                    // Status -2 covers HTTP protocol failures from either request.
                    udidResult = "ClientProtocolException: " + e.getMessage();
                    ipadioCodeStatus = -2;
                    Log.e("ClientProtocolException", e.getMessage(), e);
                } catch (IOException e) {
                    // Also catches failures of the channel request. These replace an already set
                    // success status with -3.
                    udidResult = "Unable to make a connection to: '" +  e.getMessage() + "'. Please check you are connected to the Internet and then try again.";
                    ipadioCodeStatus = -3;
                    Log.e("IOException", e.getMessage(), e);
                } catch (JSONException e) {
                    udidResult = "Returned data is not correctly formed. JSONException: " + e.getMessage();
                    ipadioCodeStatus = -4;
                    Log.e("JSONException", e.getMessage(), e);
                }
            } catch (Exception ex) {
                udidResult = "Exception: " + ex.getMessage();
                ipadioCodeStatus = -5;
                Log.e("isUserAuthorisedException", ex.getMessage(), ex);
            }
            return null;
        }

        protected void onPrExecuted(){
        }

        @Override
        //once the background processing is completed we can update the UI from here.
        protected void onPostExecute(Integer result){
            // Runs on the UI thread after a run that was not cancelled, and forwards the status
            // code as msg.what for SplashHandler's switch.
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = ipadioCodeStatus;
                msg.obj = udidResult;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
            Log.i("GetDetails", "Cancelled");
        }
    }
}
