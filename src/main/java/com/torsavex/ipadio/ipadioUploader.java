/*
 * Runs a foreground service that sends recordings to the ipadio API one chunk file at a time and
 * then creates or updates the broadcast they belong to. onStartCommand starts an
 * uploadBroadcastChunk task for each upload reference and records that reference in hs. Each task
 * posts one chunk from a background thread. Then, in onPostExecute on the main thread, it either
 * starts a task for the next chunk, schedules one delayed retry through uploadingErrorCheckFinish
 * and handler, or ends the upload through checkFinish. When the server reports the last chunk,
 * finaliseBroadcast posts the broadcast details, and on success deleteUploadingBroadcast removes
 * the chunk files, the images and the database row; checkFinish stops the service once hs is
 * empty.
 */
package com.torsavex.ipadio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ipadioUploader extends Service {
	
	/**
	 * Created in onStartCommand on the main thread. uploadingErrorCheckFinish uses it to delay a
	 * retry by 2000 ms without blocking that thread, so it is null until the first start command.
	 */
	private Handler handler;
	/**
	 * Intent extra key; when an intent carries a reference under it, only that upload is started,
	 * from chunk 1.
	 */
	public static final String fileReference = "fileReference";
	/**
	 * One flag for the whole service, read and written by the tasks of every upload. It is set
	 * true when a chunk returns code 1 and set false when a retry is scheduled or an upload is
	 * given up. A failure seen while it is false ends the upload with no further retry.
	 */
	private volatile Boolean lastChunkSuccess = true;
	/**
	 * References of uploads in progress. onStartCommand skips queued references already in it, so
	 * an upload is not started twice, and checkFinish removes them. The service stops when the set
	 * becomes empty; being static, it outlives any one service instance.
	 */
	public static HashSet<String> hs = new HashSet<String>();
	
	/**
	 * Uploads one chunk of one upload per execution; the arguments are the reference and the chunk
	 * number as a string. The outcome reaches onPostExecute through the responseCode and
	 * responseMessage fields, since doInBackground always returns null.
	 */
	private class uploadBroadcastChunk extends AsyncTask<String, Integer, Integer> {

		/**
		 * 0 means no outcome was set. Positive values come from the server: 1 means the chunk was
		 * stored, 2 means the last chunk was stored. Local errors are -3 other I/O, -4 bad JSON,
		 * -5 other exception, -6 non-200 HTTP, -7 missing uploads directory, -8 missing chunk
		 * file, -9 host unreachable and -99 no upload row; finaliseBroadcast's result can replace
		 * any of these.
		 */
		Integer responseCode = 0;
		String responseMessage = "";
		String ref;
		// totalChunks stays 0 when the upload's details could not be read, so an error ends it.
		Integer currentChunk, totalChunks = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String ... strings) {
			HttpClient httpClient;
			HttpPost httpPost;
			databaseHelper db;
			String data = "";
	        String fileToUpload = "";
	        
			try
	    	{
				ref = strings[0];
				// A non-numeric chunk argument throws here and is reported by the outer catch as
				// -5.
				currentChunk = Integer.parseInt(strings[1]);
				// For example, reference "abc" with chunk 3 reads "abc_3.chunk" inside the uploads
				// directory.
				fileToUpload = ipadioApp.getUploadsDirectory() + ref + "_" + Integer.toString(currentChunk) + ".chunk";
				
		       	Log.i("UPLOADING",fileToUpload);

			    httpClient = new DefaultHttpClient();
			    // Connection timeout in milliseconds: 300 here, against 10000 in
			    // finaliseBroadcast. A connect that takes longer fails with an IOException and,
			    // since the chunk file exists, is reported as -3.
			    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 300);
			    
			    db = new databaseHelper(getApplicationContext());
			    
			    try
			    {
			       	ipadioApp.uploadData ud = db.getUploadDetails(ref);
			       	
			       	if (ud.id >= 1) {
			       		totalChunks = ud.totalChunks;
			       		// Uploads in the "xml" format post no chunk file: the broadcast is created
			       		// at once, and a reply of 1 is raised to 2 so that onPostExecute ends the
			       		// upload instead of asking for another chunk.
			       		if (ud.fileformat.equalsIgnoreCase("xml")) {
			       			
				    		clsApiResponseMessage apiResult = finaliseBroadcast(ref,"");
			    			responseMessage = apiResult.responseMessage;
			    			responseCode = apiResult.responseCode;
			    			
			    			// Only one chunk so report back upload complete <value 2>
			    			if (responseCode == 1)
			    				responseCode = 2;
			    			
			       		} else {
			
					    	// Post url		    	
					    	String url = ipadioApp.apiUrl + "broadcasts/mediachunk.json";	
					    	Log.i("url",url);
					    	httpPost = new HttpPost(url);
					    	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
					    	// load audio / video data
							FileInputStream fis = new FileInputStream(fileToUpload);
						 	InputStream is = new BufferedInputStream(fis);				 	
						    ByteArrayOutputStream bos = new ByteArrayOutputStream();
						    // Copies the chunk into memory one byte per read while available()
						    // reports bytes waiting; the whole array then becomes the audio part.
						    while (is.available() > 0)
						    {
						    	bos.write(is.read());
						    }
						    is.close();
						    byte[] data2 = bos.toByteArray();			
			
						    // add udid to POST data
					     	entity.addPart("udid", new StringBody(ipadioApp.udid(getApplicationContext())));            	
			
					     	// add channel id to POST data
			
							entity.addPart("channelid", new StringBody(
									(new Integer(ud.channelid)).toString()
									));
							
					     	// add audioformat id to POST data
					     	entity.addPart("audioformat", new StringBody(ud.fileformat));
					     	entity.addPart("uploadRef", new StringBody(ref));
			
					     	entity.addPart("totalChunks", new StringBody(
									(new Integer(ud.totalChunks)).toString()
									));
					     	
						   	// add audio data to POST data
					     	entity.addPart("audio", new ByteArrayBody(data2, ref + "_" + Integer.toString(currentChunk) + ".chunk"));
					     	httpPost.setEntity(entity);
					     	
					    	// Blocks the background thread until the server replies; failures to
					    	// connect are thrown and handled by the catch blocks below.
					    	HttpResponse response = httpClient.execute(httpPost);
							// Only a 200 status is parsed. Any other status becomes -6, which goes
							// to the retry path.
							if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					    	{
				    			data = ipadioApp.convertStreamToString(response.getEntity().getContent());
		
				    			Log.i("ApiResponse", data);
				    			
				    			JSONObject jo = new JSONObject(data);
						    	if (jo.has("Code")) {
						    		// The casts need Code to be a JSON integer and Message a
						    		// string; anything else throws ClassCastException, caught as
						    		// -5. A 200 body without Code leaves responseCode at 0, which
						    		// also goes to the retry path.
						    		responseCode = (Integer) jo.get("Code");
						    		responseMessage = (String) jo.get("Message");
						    	}
						    	Log.i("ipadioCode:",responseCode.toString());
						    	Log.i("ipadioCode:",responseMessage.toString());

						    	// 1 = chunk uploaded successfully so fall through
						    	// 2 = chunkid <= total => all chunks uploaded cleanly
						    	if (responseCode == 2 || responseCode == 1) { 
					 				// Passes the chunk just accepted to the database;
					 				// onStartCommand later reads the row's currentChunk to resume
					 				// after it.
					 				db.updateUploadDetails(ref,currentChunk);
									Log.i("Database", "Update chunks done.");
								}
								
		 						// Code 2 means the server holds every chunk. Its Message is handed
		 						// to finaliseBroadcast, which splits it at the last "/" into
		 						// filename and location. onPostExecute then acts on
		 						// finaliseBroadcast's code, not on 2.
		 						if (responseCode == 2) {
					    			clsApiResponseMessage apiResult = finaliseBroadcast(ref,responseMessage);
					    			responseMessage = apiResult.responseMessage;
					    			responseCode = apiResult.responseCode;
						    	}
					    	}
					    	else
					    	{
				    			responseCode = -6;
				    			responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
				    			Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
					    	}
			       		}
			       	} else {
			       		responseCode = -99; // Upload entry no longer exists, so finish this upload
			       	}
			    }
				catch (HttpHostConnectException e) {
					e.printStackTrace();
					responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
					responseCode = -9;
				}
				catch (UnknownHostException e) {
					e.printStackTrace();
					responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
					responseCode = -9;
				}
				catch (IOException e) {
					
					// The file checks separate a storage problem (-7, -8) from a network-side one
					// (-3). Only -8 removes the upload's row, and all three still go through
					// uploadingErrorCheckFinish.
					if (!(new File(fileToUpload)).exists()) {
						if (!(new File(ipadioApp.getUploadsDirectory())).exists()) { // Trying to upload a file that should be in temp dir and no path to it
							responseMessage = "Unable to find upload directory. Check your SD card is inserted and is not mounted.";
							responseCode = -7;
							Log.e("IOException", e.getMessage(), e);
						} else { // File missing but path exists so remove upload
							db.deleteUploadDetails(ref);
							responseMessage = "Missing upload. Removing from uploads list.";
							responseCode = -8;
							Log.i("ipadioUploader", "Missing files. Deleting upload.");						
						}
					} else {
						e.printStackTrace();
						responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
						responseCode = -3;
						Log.e("IOException", e.getMessage(), e);
					}
				}
				catch (JSONException e) {
			    	
					e.printStackTrace();
			    	responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
			    	responseCode = -4;
			    	Log.e("JSONException", e.getMessage(), e);
			    }
			    catch (Exception e) {
			    	e.printStackTrace();
			    	responseMessage = "Exception: " + e.getMessage();
			    	responseCode = -5;
			    	Log.e("Exception", e.getMessage(), e);
			    }
			}
			catch (Exception e) {
				e.printStackTrace();
				responseMessage = "Exception: " + e.getMessage();
				responseCode = -5;
				Log.e("accountLinkException", e.getMessage(), e);
			}
			return null;
		}
		
		/**
		 * Runs on the main thread after doInBackground, so it can show toasts and start the next
		 * task. The chunks of one reference are therefore sent one after another.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			
			// -1 can only come from the server here. It is shown to the user and ends the upload
			// without a retry.
			if (responseCode == -1) {
				Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();					
				checkFinish(ref);
			} else if (responseCode == 1) {
	
				lastChunkSuccess=true;
				
				// continue with the next chunk unless this was the last one
				if (currentChunk<totalChunks) {

					if (ipadioApp.uploadingAllowed(getApplicationContext())) { // Check if still allowed to upload
						uploadBroadcastChunk ubc = new uploadBroadcastChunk();

						// Example: chunk 3 of 5 accepted with code 1 starts a task for "4". An
						// AsyncTask can be executed only once, so a new instance is made for each
						// chunk.
						ubc.execute(ref, new Integer(currentChunk + 1).toString());						
					} else {
						// Uploading is no longer allowed: the reference leaves hs but its row
						// stays, so the next queue-wide start resumes it after the stored chunk.
						checkFinish(ref);
					}
				} else {					
					// Code 1 once currentChunk has reached totalChunks, for example chunk 5 of 5,
					// shows the message and ends the upload. This includes a finaliseBroadcast
					// result of 1.
					Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();
					checkFinish(ref);
				}
			} else if (responseCode == 2) {
				Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();
				checkFinish(ref);
			} else if (responseCode == -99) { // Upload entry doesn't exist, make sure it's removed from hash set
				checkFinish(ref);
			} else { // error: retry once or finish
				uploadingErrorCheckFinish(ref, responseMessage, currentChunk, totalChunks);
			}
		}
	}
	
	/**
	 * Chooses between one retry and giving up, using the service-wide lastChunkSuccess flag. A
	 * retry is scheduled only while currentChunk is below totalChunks, so a failing last chunk, or
	 * totalChunks still 0 after an early error, ends the upload with a toast instead. Example:
	 * chunk 2 of 5 fails with -9 after a success, so chunk 2 runs again 2 seconds later; if it
	 * fails again, the flag is now false and the upload stops.
	 */
	private void uploadingErrorCheckFinish(String ref, String responseMessage, Integer currentChunk, Integer totalChunks) {		

		if (lastChunkSuccess)
		{
			if (currentChunk<totalChunks) {

				if (ipadioApp.uploadingAllowed(getApplicationContext())) { // Only restart upload if still allowed to upload
					
					/*
					 * 	1. We set to false to make a note that the last chunk failed
					 * 	so if this doesn't work we just halt and report the problem.
					 *  2. We wait 2 seconds, without holding up the main thread, before retrying.
					 *  3. We then retry the same chunk.
					 */					
					
					lastChunkSuccess=false;
					
					Log.i("UploaderService","Error uploading or connecting. Waiting 2 seconds to retry");
					// The runnable runs on the main thread, where a new AsyncTask can be executed.
					handler.postDelayed(new Runnable() {
						public void run() {
							uploadBroadcastChunk ubc = new uploadBroadcastChunk();
							ubc.execute(ref, new Integer(currentChunk).toString());
						}
					}, 2000L);
				} else {
					// Uploading is not allowed: no message is shown, the flag is cleared and the
					// upload leaves hs.
					lastChunkSuccess=false;
					checkFinish(ref);
				}
			} else {
				lastChunkSuccess=false;
				Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();
				checkFinish(ref);
			}
		}
		else 	// the previous attempt already failed and this chunk was retried,
				// so it has failed again: stop and let the user know
		{
			Log.i("UploaderService","Error uploading or connecting. This is second time. End uploading of this broadcast.");
			Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();					
			checkFinish(ref);
		}
	}

	/**
	 * Ends tracking of one upload: it removes the reference from hs and refreshes the app's upload
	 * count from the rows still in the database. Rows of unfinished uploads remain and count
	 * toward that number. The service stops once no upload is left in progress.
	 */
	private void checkFinish(String ref) {
		hs.remove(ref);
		  
		databaseHelper dd = new databaseHelper(getApplicationContext());
		List<ipadioApp.uploadData> data = dd.getAllUploadDetails();
		if (data!=null) {
			ipadioApp.setNoUploads(data.size());
		} else {
			ipadioApp.setNoUploads(0);
		}
		dd.close();

		// stopSelf leads to onDestroy, which leaves the foreground state and clears the running
		// flag.
		if(hs.size() == 0)
		  stopSelf();
	}
	
	/**
	 * Creates the broadcast on the server when broadcastId is 0, or updates the existing one, and
	 * returns the server's Code and Message or a local negative code. responseMessage is the path
	 * the chunk server returned, cut at the last "/": "media/a/rec.mp3" gives filename "rec.mp3"
	 * and location "media/a/", and a value with no "/" gives the whole string as filename and an
	 * empty location. Every exception is caught here.
	 */
	private clsApiResponseMessage finaliseBroadcast(String ref, String responseMessage) {

		clsApiResponseMessage ret = new clsApiResponseMessage();
		// 0 and an empty message remain the result when the server's reply has no Code.
		ret.responseCode = 0;
		ret.responseMessage = "";
		databaseHelper dd = new databaseHelper(getApplicationContext());	
		
  		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			
	       	ipadioApp.uploadData ud = dd.getUploadDetails(ref);
	       	Log.i("info", "ud.id=" + ud.id + ", broadcastId=" + ud.broadcastId);
	       	// A missing row is reported as -99, so the calling task just drops the reference.
	       	if (ud.id > 0) {
				Log.i("infoCHANNELID", ud.channelid + " " + new Integer(ud.channelid).toString());
		       	if (ud.broadcastId == 0) {
		    		
			    	// create a new uploaded broadcast
		        	String url = ipadioApp.apiUrl + "broadcasts/create.json";
		    		Log.i("url",url);
		    		HttpPost httpPost = new HttpPost(url);
		    	
		    		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		    		// Title, summary, calldata and tags are sent as UTF-8; the other text parts
		    		// use StringBody's default charset.
		    		Charset chars = Charset.forName("UTF-8");
	
		    		// add udid to POST data
	    			entity.addPart("udid", new StringBody(ipadioApp.udid(getApplicationContext())));
	    		
	    			// add channel id to POST data
	    			entity.addPart("channelid", new StringBody(
	    					(new Integer(ud.channelid)).toString()
	    					));
	
	    			// add title to POST data
		    		entity.addPart("title", new StringBody(ud.title, chars));
	
		    		// Data-only uploads send status "data" and no media fields. Every other format
		    		// gets summary, source "app" and filename and location fields, named video*
		    		// only for an exact, case-sensitive "mp4" and mp3* otherwise.
		    		if (ud.fileformat.equalsIgnoreCase("xml")) {
		    			entity.addPart("status", new StringBody("data"));
		    		} else {
			    		// add summary to POST data
		    			entity.addPart("summary", new StringBody(ud.summary, chars));
	
		    			// add source to POST data
		    			entity.addPart("source", new StringBody("app"));
		    			
		    			// add filename & location to POST data
		    			if (!ud.fileformat.equals("mp4")) {
		    				entity.addPart("mp3Filename", new StringBody(responseMessage.substring(responseMessage.lastIndexOf("/")+1)));
		    				entity.addPart("mp3Location", new StringBody(responseMessage.substring(0,responseMessage.lastIndexOf("/")+1)));
		    			} else {
		    				Log.i("Uploading",ud.fileformat);
		    				entity.addPart("videoFilename", new StringBody(responseMessage.substring(responseMessage.lastIndexOf("/")+1)));
		    				entity.addPart("videoLocation", new StringBody(responseMessage.substring(0,responseMessage.lastIndexOf("/")+1)));
		    			}
		    		
		    		}
	
	    			// xmlData and tags are dereferenced, so a null one throws and is reported as
	    			// -5; empty ones are left out.
	    			if (ud.xmlData.length()>0) {
		    			entity.addPart("calldata", new StringBody(ud.xmlData, chars));
		    		}
	
	    			Log.i("FinalUpload","ChannelID: " + ud.channelid);
	    			// Location is sent only when lat is non-empty; lng is then sent whatever it
	    			// holds.
	    			if (!"".equals(ud.lat)) {
	    				Log.i("Location",ud.lat + " " + ud.lng);
	    				entity.addPart("latitude", new StringBody(ud.lat));
	    				entity.addPart("longitude", new StringBody(ud.lng));
	    			}
		    		
		    		if (ud.tags.length() > 0)
		    			entity.addPart("tags", new StringBody(ud.tags, chars));
	
			    	if (ud.imagesrc != null) {
			    		if (ud.imagesrc.length() > 0) {
			    			// a broadcast can have more than one image, split by ","
			    			String [] images = ud.imagesrc.split(",");
			    			for(int i=0;i<images.length;i++){
			    				InputStream is = new BufferedInputStream(new FileInputStream(images[i]));
			    			    ByteArrayOutputStream bos = new ByteArrayOutputStream();
			    			    while (is.available() > 0)
			    			    {
			    			    	bos.write(is.read());
			    			    }
			    			    is.close();
			    			    byte[] data2 = bos.toByteArray();
			    			    String filename = images[i].substring(images[i].lastIndexOf("/")+1);
			    			    entity.addPart("image", new ByteArrayBody(data2, filename));
			    			    Log.i("uploading", "image: " + images[i] + "#" + filename);
			    			}
			    		}
			    	}
			    	httpPost.setEntity(entity);
			    	HttpResponse response = httpClient.execute(httpPost);
	
			    	// A non-200 reply on create leaves the result at 0 with an empty message,
			    	// which leads to the retry path; on update it gives -99, which just ends the
			    	// upload.
			    	if (response != null){
				    	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				    		String data = ipadioApp.convertStreamToString(response.getEntity().getContent());
	
				    		Log.i("ApiResponse", data);
				    		    			    		
				        	JSONObject jo = new JSONObject(data);
				        
					    	if(jo.has("Code"))
					    	{    	
					    		ret.responseCode = (Integer) jo.get("Code");    		    			
					    		ret.responseMessage = (String) jo.get("Message");
					    	}
					    	Log.i("ipadioCode:",ret.responseCode.toString());
					    	Log.i("ipadioCode:",ret.responseMessage.toString());
	
			    			//1 = "Upload succesful.";
			    			if (ret.responseCode >= 1) {
	
				    			// everything completed so delete temporary chunk recordings
				    			deleteUploadingBroadcast(ud, dd);
			    			}
				    	}
			    	}	    	
		       	} else {	      		
		       		
			    	// update an existing uploaded broadcast
		        	String url = ipadioApp.apiUrl + "broadcasts/update/" + ud.broadcastId + ".json";
		    		Log.i("url",url);
		    		HttpPost httpPost = new HttpPost(url);
	
		    		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		    		
		    		// add udid to POST data
	    			entity.addPart("udid", new StringBody(ipadioApp.udid(getApplicationContext())));
	    		
	    			// add channel id to POST data
	    			entity.addPart("channelid", new StringBody(
	    					(new Integer(ud.channelid)).toString()
	    					));
	
	    			// Updates send only udid, channelid and the media fields, always named
	    			// mp3Filename and mp3Location whatever the file format.
	    			entity.addPart("mp3Filename", new StringBody(responseMessage.substring(responseMessage.lastIndexOf("/")+1)));
		    		entity.addPart("mp3Location", new StringBody(responseMessage.substring(0,responseMessage.lastIndexOf("/")+1)));
		    		httpPost.setEntity(entity);
			    	HttpResponse response = httpClient.execute(httpPost);
	
			    	if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			    		String data = ipadioApp.convertStreamToString(response.getEntity().getContent());

			    		Log.i("ApiResponse", data);
			    		    			    		
			        	JSONObject jo = new JSONObject(data);
			        
				    	if(jo.has("Code"))
				    	{    	
				    		ret.responseCode = (Integer) jo.get("Code");    		    			
				    		ret.responseMessage = (String) jo.get("Message");
				    	}
				    	Log.i("ipadioCode:",ret.responseCode.toString());
				    	Log.i("ipadioCode:",ret.responseMessage.toString());

		    			//1 = "Upload succesful.";
		    			if (ret.responseCode >= 1) {

			    			// everything completed so delete temporary chunk recordings
			    			deleteUploadingBroadcast(ud, dd);
		    			}
			    	} else
			    		ret.responseCode = -99;
	       		}
      		} else {
		       	ret.responseCode = -99;
      		}

		}	
		catch (HttpHostConnectException e) {
			e.printStackTrace();
			ret.responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
			ret.responseCode = -9;
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
			ret.responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
			ret.responseCode = -9;
		}
		catch (IOException e) {
			// Unlike the chunk task, every I/O failure here, including a missing image, is
			// reported as -5 without file checks.
			ret.responseMessage = "Exception: " + e.getMessage();
			ret.responseCode = -5;
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
	    	ret.responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
	    	ret.responseCode = -4;
	    	Log.e("JSONException", e.getMessage(), e);
		}
		catch (Exception e) {
	    	e.printStackTrace();
	    	ret.responseMessage = "Exception: " + e.getMessage();
	    	ret.responseCode = -5;
	    	Log.e("Exception", e.getMessage(), e);
	    }
		
		return ret;
	}
	
	/**
	 * Deletes every file in the uploads directory whose name starts with ud.ref, which covers its
	 * chunk files such as "<ref>_3.chunk". Then it deletes the image files and the database row.
	 */
	public static void deleteUploadingBroadcast(ipadioApp.uploadData ud, databaseHelper dd) {
		// everything completed so delete temporary chunk recordings and database entry
		
		File folder = new File(ipadioApp.getUploadsDirectory());

		// list() is called only on a directory, since it returns null otherwise.
		if (folder.isDirectory()) {
			String [] list = folder.list();
			
			for (int i = 0; i < list.length; i++) {
				
				if (list[i].startsWith(ud.ref)) {
					Log.i("DeleteChunks", list[i] + " deleted.");
					(new File(folder, list[i])).delete();
				}				
			}			
		}
		
		if (ud.imagesrc != null) {
			if (ud.imagesrc.length() > 0) {
				// one path, or several split by ","
				for (String image : ud.imagesrc.split(",")) {
					(new File(image)).delete();
					Log.i("DeleteImage", image + " deleted.");
				}
			}
		}
		// Runs even when the uploads directory is missing, so the row is removed in every case.
		dd.deleteUploadDetails(ud.ref);
	}

	/**
	 * Carries a code and message from finaliseBroadcast back to the chunk task, which copies both
	 * into its own fields.
	 */
	private class clsApiResponseMessage {
		public Integer responseCode;
		public String responseMessage;	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;		
	}		

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// A new Handler is made on each start command, on the main thread; retries already posted
		// stay with the handler they were posted to.
		handler = new Handler();
		super.onStartCommand(intent, flags, startId);
		Log.i("UploadService","onStartCommand");
		
		// Goes foreground before any task starts, so the notification is showing while uploads
		// run.
		setForegroundState(true);		
		ipadioApp.setIsBackgroundServiceRunning(true);
					
		// Because of START_STICKY below, the system can restart the service with a null intent.
		// That case, like an intent without a reference, resumes every queued upload.
		if (intent==null || intent.getStringExtra(fileReference)==null) { // Check all uploading queue	
			ipadioApp.uploadData ud;
			databaseHelper dd = new databaseHelper(getApplicationContext());	
			
			List<ipadioApp.uploadData> data = dd.getAllUploadDetails();
			if (data!=null) {
				// Get how many uploads we have
				ipadioApp.setNoUploads(data.size());
				// No queued uploads, so the service stops at once.
				if (data.size()==0) {
					stopSelf();
				} else {
					for (Iterator<ipadioApp.uploadData> it = data.iterator(); it.hasNext();) {
						ud = it.next();
						
						// start every upload that isn't already running
						if (!hs.contains(ud.ref)) {
							hs.add(ud.ref);
							
							uploadBroadcastChunk ubc = new uploadBroadcastChunk();
							Log.i("UploadProgressToRestart", ud.currentChunk + " out of " + ud.totalChunks);
							// ud.currentChunk is treated as the last chunk accepted. With 2 of 5
							// done, the upload restarts at chunk 3; with 5 of 5 done, chunk 5 is
							// sent again rather than a chunk 6 that has no file.
							if (ud.currentChunk >= ud.totalChunks) {
								ubc.execute(ud.ref, new Integer(ud.totalChunks).toString());
							} else {
								ubc.execute(ud.ref, new Integer(ud.currentChunk+1).toString());
							}
						}					
					}				
				}
			}
		} else { // Only upload specified file
			String fileReferenceToUpload = intent.getStringExtra(fileReference);
			// A reference passed explicitly is added and started from chunk 1 even if it is
			// already in hs.
			hs.add(fileReferenceToUpload);

			uploadBroadcastChunk ubc = new uploadBroadcastChunk();
			ubc.execute(fileReferenceToUpload, "1");
		}
		return Service.START_STICKY;
	}
	
	private void setForegroundState(Boolean active) {
		// Only true does anything; the notification is removed in onDestroy through
		// stopForeground(true).
		if (active) {
			int icon = R.drawable.ipadioicon;
			CharSequence tickerText = "Uploading broadcasts.";
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			
			Intent notificationIntent = new Intent(this, broadcastsupload.class);
			// Tapping the notification opens the broadcastsupload activity.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	
			notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.notification_text), pendingIntent);
			// Id 1 identifies the notification this service keeps up while it is in the
			// foreground.
			startForeground(1, notification);

			Log.i("UploadService","Start Foreground State");
		}
	}

	@Override
	public void onDestroy() {	
		Log.i("UploadService","End service");
		// Clears the running flag that onStartCommand set and then removes the foreground
		// notification.
		ipadioApp.setIsBackgroundServiceRunning(false);
		stopForeground(true);
	}
}
