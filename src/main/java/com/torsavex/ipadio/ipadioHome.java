/*
 * Shows the portrait home screen, whose buttons open the phonecast, audio, video and data form
 * screens, hiding or greying out buttons based on the cached user and channel data in ipadioApp.
 * onResume either redraws the buttons and loads a saved logo image, or, when the user or channel
 * data is missing, sends the user to splashscreenloader and finishes. The data form button counts
 * channels with data collection enabled, may ask which one to use, stores the chosen channel id in
 * ipadioApp and opens the forms screen, first fetching the form through getFormData if none is
 * cached. onResume sets the channel count that sizes butDataForms' title array. Videos returned to
 * onActivityResult go to the upload details screen.
 */
package com.torsavex.ipadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Builds on clsStandardPage, whose onCreate and onResume are called through super before this
 * class adds its own work.
 */
public class ipadioHome extends clsStandardPage {
	
	/**
	 * Set false in onCreate when the device reports neither a back nor a front camera; onResume
	 * then shows the disabled video button.
	 */
	private Boolean deviceHasCamera = true;
	/**
	 * Number of channels with dataCollectionEnabled, as counted by the last onResume; butDataForms
	 * sizes its title array from it and shows the chooser only when it exceeds 1.
	 */
	private int _noChannelsWithDataForms = 0;
	/**
	 * Loading dialog shown while getFormData runs; onPostExecute dismisses it through this shared
	 * field.
	 */
	ProgressDialog dialog;

	
	/**
	 * Requests portrait again after any configuration change that reaches this activity, so the
	 * screen stays upright.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keep the layout with no orientation change
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Keep the layout with no orientation change
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.main);
		
        //Check device supports Camera
        PackageManager pm = getPackageManager();
        // Both checks must fail for the camera to count as absent, so a device with only a front
        // camera still enables video.
        if ((!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)))) {
            deviceHasCamera = false;
        }
        
        // The camera flag and content view are ready before the base class onCreate runs.
        super.onCreate(savedInstanceState);	
        
        // The app rater runs on each creation unless ipadioApp.isKindleFire is true.
        if (ipadioApp.isKindleFire==false){
        	//Run the app rater bit here
            appRater.app_launched(this);
        }
    }
    
    /**
     * Runs on every return to the screen, so button visibility and the logo follow the latest
     * cached data.
     */
    @Override
	public void onResume(){
    	super.onResume();

    	//First check for non NULL vars
		if (ipadioApp.iu != null && ipadioApp.userChannels != null){
			//Repaint all options
			Log.i("ipadioHome", "Valid ipadioApp.iu found. Image file = " + ipadioApp.iu.imageUrl);
			
		    //Videos
		    ImageView videoButton = (ImageView) findViewById(R.id.ivVideo);
		    // A disabled video feature hides the button; an enabled one on a device without a
		    // camera shows a greyed image with its click listener removed, so taps do nothing.
		    if (ipadioApp.iu.videoEnabled){
		    	//If camera unavailable show greyed out version of button
		        if (deviceHasCamera==false){
		    	   	videoButton.setImageResource(R.drawable.ipadiohomevideodisabled);
		    	   	videoButton.setOnClickListener(null);
		        }
		    	videoButton.setVisibility(View.VISIBLE);
		    }
		    else {
		    	videoButton.setVisibility(View.GONE);
		    }
		    
		    //Data Forms
		    ImageView dataformsButton = (ImageView) findViewById(R.id.ivDataForms);
		    Boolean dataFormVisible = false;
		    if (ipadioApp.userChannels != null){
		        if (ipadioApp.userChannels.length>0){		        	
		        	// Recounted on each resume; for example, flags true, false, true give a count
		        	// of 2 and a visible data form button.
		        	_noChannelsWithDataForms = 0;
		        	for (int i=0;i<ipadioApp.userChannels.length;i++){
		        		if (ipadioApp.userChannels[i].dataCollectionEnabled){
		        			_noChannelsWithDataForms += 1;
		        			dataFormVisible=true;
		        		}
		        	}
		        }
		    }
		    if (dataFormVisible){
			    dataformsButton.setVisibility(View.VISIBLE);
		    }
		    else {
		    	dataformsButton.setVisibility(View.GONE);
		    }
			
			//Load User Logo Image on a background thread, then update the UI on the main thread
			if (ipadioApp.iu.imageUrl.length() > 0){
				Log.i("ipadioHome", "Starting imageUrl background thread.");
				Thread t = new Thread() {
				    public void run() {
						String filename = ipadioApp.getFilenameFromPath(ipadioApp.iu.imageUrl);
						// Cached logos sit in the recordings directory, named after the URL's
						// filename with an ipadioUserLogo_ prefix.
						final String imageLocation = ipadioApp.getRecordingsDirectory() + "ipadioUserLogo_" + filename;
						File imgFile = new File(imageLocation);
						if(imgFile.exists()){
						    runOnUiThread(new Runnable() {
							    public void run() {
									//Populate Using Local Image						
									ImageView ivHomeLogo = (ImageView) findViewById(R.id.ivHomeLogo);
									// A missing logo view is skipped rather than dereferenced.
									if (ivHomeLogo != null){
										Bitmap bit = BitmapFactory.decodeFile(imageLocation);
										ivHomeLogo.setImageBitmap(bit);					        	
							    		Log.i("ipadioHome", "Completing imageUrl background thread.");
									}
							    }
							});
							
						}						
				    }
				};
				t.start();
			}    
		    else{
		    	//Assign default image logo.
		    	ImageView ivHomeLogo = (ImageView) findViewById(R.id.ivHomeLogo);
				ivHomeLogo.setImageResource(R.drawable.ipadiohomelogo);
		    }
			
    	}
    	else{
    		//Redirect to splashscreen where user is authenticated and both the ipadioApp.iu and ipadioApp.userChannels objects are repopulated.
    		Log.i("ipadioHome", "RESUMED but with invalid ipadioApp.iu or ipadioApp.userChannels data. Redirect to splashscreen.");
    		// finish removes this screen from the back stack, so Back does not return to a page
    		// without data.
    		Intent intent = new Intent();	
	        intent.setClass(this, splashscreenloader.class);
	        startActivity(intent);    	     
	        finish();			
    	}
    }
    
    public void butPhonecast(View v) {
    	Intent intent = new Intent();	
        intent.setClass(this, phonecast.class);
        startActivity(intent);
    }
    
    /**
     * Lists the titles of form-enabled channels in array order. With more than one, a
     * single-choice dialog picks the channel; otherwise the form channel's id is used directly.
     * Either way, cached formData is opened at once when present; otherwise getFormData downloads
     * it behind a cancelable progress dialog.
     */
    public void butDataForms(View v) {
    	//First check if more than 1 channel
    	final String[] channelTitles = new String[_noChannelsWithDataForms];
    	//Channel id for the default channel / data form
    	int channelIdDefaultSelected = 0;
    	int channelTitlesI = 0;
	    if (ipadioApp.userChannels != null){
	        if (ipadioApp.userChannels.length>0){
	        	for (int i=0;i<ipadioApp.userChannels.length;i++){
	        		if (ipadioApp.userChannels[i].dataCollectionEnabled){
		        		channelTitles[channelTitlesI] = ipadioApp.userChannels[i].title;
		        		// Overwritten on each match, so after the loop it holds the id of the last
		        		// form channel; with exactly one such channel, that is the one to open.
		        		// With none, it stays 0.
		        		channelIdDefaultSelected = ipadioApp.userChannels[i].id;
		        		channelTitlesI++;
	        		}
	        	}
	        }
	    }
	    Log.i("DataFormChannels", _noChannelsWithDataForms + "");
	    
	    //Only go through choice if there is more than 1 channel
	    if (_noChannelsWithDataForms>1){

  	      	AlertDialog.Builder channelChoice = new AlertDialog.Builder(ipadioHome.this);
  	      	channelChoice.setTitle("Choose a Data Form")
			.setSingleChoiceItems(channelTitles, 0, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		    	       ListView lv = ((AlertDialog) dialog).getListView();
		    	       lv.setTag(new Integer(which));
		           }
		      	})		      	
  	      	
	    	.setPositiveButton("Pick", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialogChoice, int which) {
	        	  ListView lv = ((AlertDialog) dialogChoice).getListView();
	        	  Integer selected = (Integer) lv.getTag();
	        	  // A null tag means the user never tapped, so the preselected first item is used.
	        	  if (selected == null)
	        		  selected = 0;
	        	  
  	    	      Log.i("Testing", "" + selected);  	    	      
	        	  //Channel index for the selected channel / data form
	        	  Integer channelIndexSelected = null;
	        	  // The chosen position is mapped back to an array index by counting the form
	        	  // channels in the same order as channelTitles, so channels sharing a title stay apart.
	        	  for (int i=0, formChannel=0;i<ipadioApp.userChannels.length;i++){
	        		  // formChannel counts only form-enabled channels, because the &&
	        		  // short-circuit stops it advancing on the others; for example, flags true,
	        		  // false, true and choice 1 land on index 2.
	        		  if (ipadioApp.userChannels[i].dataCollectionEnabled && formChannel++ == selected){
	        			  channelIndexSelected = i;
	        			  ipadioApp.setCurrentChannelId(ipadioApp.userChannels[i].id);
	        			  break;
	        		  }
	        	  }
	        	  
  	    	      Log.i("channelIndexSelected", channelIndexSelected + "");

	        	  //Open the data forms page if all is ok
	        	  if (ipadioApp.userChannels[channelIndexSelected].formData != null && ipadioApp.userChannels[channelIndexSelected].formData.length()>0){
	  				Intent intent = new Intent();	
	  		        intent.setClass(ipadioHome.this, dataforms.class);
	  		        // dataforms receives the array index of the channel, not its id.
	  		        intent.putExtra("channelindex", channelIndexSelected);

	  		        startActivity(intent);
	        	  }
	        	  else{
	        			//Call the HttpGetData async task process
						final getFormData id = new getFormData();
						// The dialog is cancelable; cancelling it cancels the task, which then
						// reports through onCancelled instead of onPostExecute.
						dialog = ProgressDialog.show(ipadioHome.this, "", "Loading. Please wait.", true, true, new OnCancelListener() {
						    @Override
						    public void onCancel(DialogInterface dialog) {
						        id.cancel(true);
						    }
						});
						id.execute();
	        	  }
	          }
	      	})
	      	
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	          }
	      	});
	    	
	      	AlertDialog alertChannelChoice = channelChoice.create();
	      	alertChannelChoice.show();
	    }
	    else{
	    	// getCurrentChannelPosition is then used to index userChannels for the channel whose
	    	// id was just set.
	    	ipadioApp.setCurrentChannelId(channelIdDefaultSelected);

	  	  	//Open the data forms page if all is ok
	  	  	if (ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData != null && ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData.length()>0){					
	  	        Intent intent = new Intent();	
	  	        intent.setClass(this, dataforms.class);
	  	        intent.putExtra("channelindex", ipadioApp.getCurrentChannelPosition());

	  	        startActivity(intent);
	  	  	}
	  	  	else{
	  	  	//Call the HttpGetData async task process
				final getFormData id = new getFormData();
				dialog = ProgressDialog.show(this, "", "Loading. Please wait.", true, true, new OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        id.cancel(true);
				    }
				});
				id.execute();
			}	    	
	    }
    }
    
    public void butAudio(View v) {
    		Intent intent = new Intent();	
            intent.setClass(this, audio.class);
            startActivity(intent);
    }
    
    /**
     * A leftover temporary recording sends the user straight to upload details rather than to a
     * new recording.
     */
    public void butVideo(View v) {
		//If there is an existing 'temporary' recording, skip to uploading.
		//Check for a recently recorded temporary video file
    	File file = new File(ipadioApp.getRecordingsDirectory(), ipadioApp.getTempoaryVideoFileName());
    	if (file.exists()){
    		//Resume the upload details screen.
    		Log.i("VideoStartupCheck", "A previous recording exists. Attempt to restore it.");
    		Intent intent = new Intent();	
            intent.setClass(this, uploaddetails.class);
            intent.putExtra("filesrc", ipadioApp.getRecordingsDirectory()+"tempVideo.mp4");
            intent.putExtra("fileformat", "mp4");
            startActivity(intent);
    	}
    	else{
    		Intent intent = new Intent();	
            intent.setClass(this, video.class);
            startActivity(intent);
    	}
    }
    
    private static final int GALLERY = 0;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * Both request codes share one path: on success, the content URI is resolved to a file path
     * through the MediaStore DATA column and passed to upload details with an mp4 format.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case GALLERY:
        case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
            if (resultCode == Activity.RESULT_OK) {
              Uri selectedVideoUri = data.getData();
              if (selectedVideoUri != null) {
                String[] filePathColumn = { MediaStore.Video.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
                String filePath = null;
                // A provider may give no cursor, no row or no path column; then there is no file.
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0 && cursor.moveToFirst()) {
                            filePath = cursor.getString(columnIndex);
                        }
                    } finally {
                        // Closing in finally releases the cursor even when reading the column
                        // throws.
                        cursor.close();
                    }
                }
                // Without a path nothing is opened, and break leaves the switch.
                if (filePath == null) {
                    break;
                }
                Log.v("Load Video", "Gallery File Path=====>>>" + filePath);
                
			    Intent intent = new Intent();	
		        intent.setClass(this, uploaddetails.class);
		        intent.putExtra("filesrc", filePath);
		        intent.putExtra("fileformat", "mp4");
		        startActivity(intent);
              }
            }
            break;
        }
    }
    
	/**
	 * Downloads the online data form of the current channel on a background thread and stores it
	 * in that channel's formData. Results reach onPostExecute through responseCode and
	 * responseMessage: 1 on success, -6 on a non-200 status, -3 on an IOException and -5 on other
	 * exceptions.
	 */
	private class getFormData extends AsyncTask<Integer,Integer,Integer>{
		Integer responseCode = 0;
		String responseMessage = "";
		Integer pageNo = 1;
	
		protected void onPreExecute(){
			super.onPreExecute();	

		}
	
		//The bulk of the processing is done here...
		protected Integer doInBackground(Integer... params) {
	
			//Fetching the online data form for the current channel
				try {
					HttpClient client = new DefaultHttpClient();
					// Only the connection timeout is set, at 10000 ms.
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
					try {
						// For channel 42, the URL ends in channels/42/onlinedataform?udid=
						// followed by the device udid.
						String urlParams = ipadioApp.apiUrl + "channels/" + ipadioApp.getCurrentChannelId() + "/onlinedataform?udid=" + ipadioApp.udid(getApplicationContext());
						
						Log.i("url", urlParams);
						
						HttpGet post = new HttpGet(urlParams);

						HttpResponse response = client.execute(post);
						if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
							
							//Handle the api response
							InputStream instream = response.getEntity().getContent();
							String result=ipadioApp.convertStreamToString(instream);
							
							Log.i("ApiResponse", result);

							// The response body is cached on the channel, so later presses of the
							// data form button open the form without downloading it again.
							ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData = result;
							
							responseCode = 1;
							Log.i("ipadioCode:", responseCode.toString());
						}
						else {
							// if we don't get a 200 back - we should handle the error and display a friendly message to user
							responseCode = -6;
							responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
							Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
						}
					} catch (IOException e) {
						responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
						responseCode = -3;
						Log.e("IOException", e.getMessage(), e);
					} catch (Exception e){
						responseMessage = "Exception: " + e.getMessage();
						responseCode = -5;
						Log.e("Exception", e.getMessage(), e);
					} finally {
						// Shutting down the connection manager in finally releases connections on
						// both success and failure.
						client.getConnectionManager().shutdown();
					}
		
				} catch (Exception e) {
					responseMessage = "Exception: " + e.getMessage();
					responseCode = -5;
					Log.e("countriesException", e.getMessage(), e);
				}

		// The returned value is unused; onPostExecute reads responseCode.
		return null;
	}

		//Called when processing is complete and main thread can display resulting message.
		protected void onPostExecute(Integer result) {
			// Dismisses the loading dialog before any navigation or alert.
			if( dialog != null && dialog.isShowing() ) dialog.dismiss();
			
			// A successful response with an empty body still yields code 1, so formData is checked
			// again before opening the forms screen.
			if (responseCode >= 1){
				//Load the data forms page if data is availabile.
				if (ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData != null && ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData.length()>0){
			        Intent intent = new Intent();	
			        intent.setClass(ipadioHome.this, dataforms.class);
			        intent.putExtra("channelindex", ipadioApp.getCurrentChannelPosition());
			        startActivity(intent);
				}
				else{
					//Dataforms not fetched from api, ask the user to contact support.
					if (ipadioHome.this != null){
						AlertDialog alertDialog = new AlertDialog.Builder(ipadioHome.this).create();
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							}
						});
						alertDialog.setMessage("No form data found. Please contact support.");
						alertDialog.show();
					}
			    }
			}
			else{
				String msgDisplay = responseMessage;					
				// The code is prefixed to the message; for example, an IOException shows Error
				// Code: -3 above the connection message.
				msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;
				
				if (ipadioHome.this != null){
					AlertDialog alertDialog = new AlertDialog.Builder(ipadioHome.this).create();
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
		 * Runs instead of onPostExecute after the progress dialog is cancelled, and tells the user
		 * to try again.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			AlertDialog alertDialog = new AlertDialog.Builder(ipadioHome.this).create();
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			});
			alertDialog.setMessage("Get Data Form cancelled. Please try again.");
			alertDialog.show();
		}		
	}
}
