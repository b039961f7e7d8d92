/*
 * Shows the current channel's broadcasts in a list, loading them page by page from a JSON web API
 * into the shared cache ipadioApp.currentChannelBroadcastsCache. onResume either starts a full
 * reload or rebuilds the list from that cache. getChannelBroadcasts replaces the cache with page
 * one or appends a later page, and setupListView rebuilds the adapter from the cache. The scroll
 * listener asks for the next page when the list end shows, and ipadioApp.dataLoadExtraStarting
 * keeps scrolling from starting another page load while one is pending. Tapping a row opens the
 * broadcast details screen, fetching its ready state first with getBroadcastDetails when the
 * cached entry is not ready.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class broadcasts extends clsStandardPage{
	/**
	 * The single progress dialog, shared by whichever task is running; each task's onPostExecute
	 * dismisses it, and onDestroy dismisses one still showing.
	 */
	ProgressDialog dialog;
	/**
	 * The full-reload task started by getData, kept in a field so the dialog's cancel listener can
	 * cancel it; page loads from scrolling use a local task instead.
	 */
	getChannelBroadcasts id;
	/**
	 * The load-more row, inflated in setupListView only while no footer is attached, and removed
	 * on a reload or when no further page is asked for or returned.
	 */
	View footerView;
	/**
	 * triggerGetData empties the adapter before a reload, and getData takes the scroll listener
	 * off until the fresh first page is in, so the emptied list asks for no extra page.
	 */
	ArrayAdapter<clsBroadcasts> adapter = null;
	ListView lv;
	/**
	 * Thumbnail edge in pixels, 100 dp converted in onCreate for ImageLoader; on a display with
	 * density 2.0 this is 200.
	 */
	int imageSizePx;
    /**
     * Stays false until the spinner's first selection event has gone by, so that event triggers no
     * reload.
     */
    private Boolean initialCreationFlag = false;
    

	/**
	 * Positions match cache indexes because setupListView builds the rows from the cache in order
	 * and appended pages are added in order.
	 */
	AdapterView.OnItemClickListener listViewClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
    		// The load-more footer sits past the last cached entry and opens nothing.
    		if(ipadioApp.currentChannelBroadcastsCache!=null && position<ipadioApp.currentChannelBroadcastsCache.length){
    			Log.i("broadcastSelectedId", Integer.toString(ipadioApp.currentChannelBroadcastsCache[position].id));
    			
    			// An entry that is ready or whose status is "data" opens at once; any other first
    			// has its details fetched, and opens only if they show it ready.
    			if(ipadioApp.currentChannelBroadcastsCache[position].isReady() || ipadioApp.currentChannelBroadcastsCache[position].status.equalsIgnoreCase("data")){
    				gotoBroadcast(ipadioApp.currentChannelBroadcastsCache[position].id);
    			} else {
   					// Get extra broadcast details.
   					getBroadcastDetails idbd = new getBroadcastDetails();

   					// Cancelling the dialog cancels the task, so its onCancelled alert runs
   					// instead of onPostExecute.
   					dialog = ProgressDialog.show(broadcasts.this, "", "Loading. Please wait.", true, true,  new DialogInterface.OnCancelListener() {
  	                    @Override
  	                    public void onCancel(DialogInterface dialog) {
  	                    	idbd.cancel(true);
  	                    }
  	                });

   					// The broadcast id becomes params[0] in doInBackground and is used both in the
   					// URL and to find the cache entry.
   					idbd.execute(ipadioApp.currentChannelBroadcastsCache[position].id);
    			}
    		}
		}
	};
    /**
     * With zero, the next page is asked for only once the last row, footer included, is on screen.
     */
    private int visibleThreshold = 0;
    AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
    	
    	public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
		public void onScroll(AbsListView view, int firstVisibleItem, 
				int visibleItemCount, int totalItemCount) {

	        if(ipadioApp.currentChannelBroadcastsCache!=null){
	        	// Next page number, taking ten entries per page: 20 cached gives ceil(2.0)+1 = 3,
	        	// and an empty cache gives 0+1 = 1, which fails the check below.
	        	Integer pageCount = (int) Math.ceil((double)ipadioApp.currentChannelBroadcastsCache.length/(double)10)+1;
    	
	        	// Fires when the rows past the visible ones number no more than the first visible
	        	// index; with 21 rows, 6 visible and the first at 15, 21-6 = 15 <= 15, so it
	        	// fires.
	        	if (!ipadioApp.dataLoadExtraStarting && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

	        	    // Page one belongs to the full reload, so only pages 2 to 99 are asked for
	        	    // here; otherwise the footer goes.
	        	    if(pageCount<=99  && pageCount>1){
   						Log.i("information", pageCount + "#" + ipadioApp.currentChannelBroadcastsCache.length);
   						// Set before the task starts so the scroll callbacks that keep arriving
   						// while it runs do not ask for the same page again.
   						ipadioApp.dataLoadExtraStarting = true;
   						// This local task shadows the field, shows no dialog and cannot be
   						// cancelled by the user.
   						getChannelBroadcasts id = new getChannelBroadcasts();
   						id.execute(pageCount);
	        	    } else {
   						lv.removeFooterView(footerView);
	        	    }
	        	}
	        }

		}
	};	

	@Override
	public void onResume() {
		super.onResume();

	    // onCreate clears the cache, so the first resume after creation always loads from the API;
	    // later resumes rebuild the list from the cache and keep the scroll position.
	    if(ipadioApp.currentChannelBroadcastsCache==null){   
	        triggerGetData();
	    } else if(ipadioApp.currentChannelBroadcastsCache!=null){   
    		setupListView();
	    }
	    
	}

	/**
	 * Emptying the adapter first makes the old channel's rows vanish at once while the reload
	 * runs.
	 */
	private void triggerGetData() {
    	if(adapter!=null){
    		adapter.clear();
    	}
    	getData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The dismissal happens as the activity is destroyed; any exception it throws is ignored.
		if (dialog != null && dialog.isShowing()) {
		    try {
		        dialog.dismiss();
		        dialog = null;
		    } catch (Exception e) {
		        // nothing
		    }

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		
		super.onConfigurationChanged(newConfig);
		// Portrait is requested again after any configuration change so the screen stays in
		// portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Android requires window features to be requested before content is set, so this must
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.broadcasts);
		
		super.onCreate(savedInstanceState);
		
		// Without a channel list nothing here can load, so lv stays null and getData does nothing.
		if(ipadioApp.userChannels != null){
			lv = (ListView) findViewById (R.id.lvBroadcasts);


			int imageSizeDP = 100;
			Resources r = getResources();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSizeDP, r.getDisplayMetrics());
			imageSizePx = Math.round(px);
			
			// Clearing the cache makes the onResume that follows load the current channel from the
			// API.
			ipadioApp.currentChannelBroadcastsCache = null;
			Spinner spChannel = (Spinner) findViewById(R.id.spChannel);						
			// The channel picker is shown only when there is more than one channel to pick from.
			if(ipadioApp.userChannels.length>1){
				ArrayAdapter<clsChannels> adapter = new ArrayAdapter<clsChannels>(this, android.R.layout.simple_spinner_item, ipadioApp.userChannels);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spChannel.setAdapter(adapter);
				spChannel.setSelection(ipadioApp.getCurrentChannelPosition());
				spChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				    @Override
				    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				    	if(position>-1){
				    		clsChannels uc = ipadioApp.userChannels[position];

					    	// The first selection event comes from the initial setup: it neither reloads nor
					    	// drops the cache, which the load may already have filled
					    	if(initialCreationFlag){
					    		// The channel id is set before the reload because
					    		// getChannelBroadcasts builds its URL from getCurrentChannelId.
					    		ipadioApp.setCurrentChannelId(uc.id);
					    		triggerGetData();
					    	}
					    	initialCreationFlag = true;
				    	}
				    }

				    @Override
				    public void onNothingSelected(AdapterView<?> parentView) {
				    }

				});
				
			} else {
				spChannel.setVisibility(View.GONE);
			}

		} else {
			// No channels loaded: go back through the splash screen loader
			Intent intent = new Intent();
			// Sends the user through splashscreenloader and closes this screen.
			intent.setClass(this, splashscreenloader.class);
			startActivity(intent);
			finish();
		}
	}
	private void getData(){
	
		// lv is null when onCreate took the no-channels path, and then no load is started.
		if(lv != null){
			id = new getChannelBroadcasts();

			// Clearing the flag here lets page loads start again after a reload, even if an
			// earlier page left it set.
			ipadioApp.dataLoadExtraStarting = false;
			dialog = ProgressDialog.show(this, "", "Loading broadcasts. Please wait.", true, true,  new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	id.cancel(true);
                }
            });

			// The footer and the scroll listener are taken off during a full reload. setupListView
			// puts the listener back, and the footer when at least one full page is cached.
			lv.setOnScrollListener(null);
			if(footerView!=null){
				lv.removeFooterView(footerView);
			}
			// Started with no argument, so pageNo stays 1 and the result replaces the whole cache.
			id.execute();
		}
	}
	/**
	 * Reloads page one of the current channel, the same path a channel change takes.
	 */
	public void butRefresh (View v){
		triggerGetData();
	}
	/**
	 * Opens the broadcastsupload screen and closes this one.
	 */
	public void butInProgress (View v){
		Intent intent = new Intent();
		intent.setClass(this, broadcastsupload.class);
		startActivity(intent);
		finish();
	}

	
	
	

	/**
	 * Goes back to ipadioHome and closes this screen.
	 */
	public void butCancel (View v){
		
		Intent intent = new Intent();
		intent.setClass(this, ipadioHome.class);
		startActivity(intent);
		finish();
	}
	public void setupListView(){
        // The first visible position and its pixel offset are saved so the rebuilt adapter can put
        // the list back where it was at setSelectionFromTop.
        int index = lv.getFirstVisiblePosition();
        final View v = lv.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
		// A footer is offered only when the cache holds at least one full page of ten entries.
		if(ipadioApp.currentChannelBroadcastsCache.length>=10){
			
			if (lv.getFooterViewsCount() == 0) {
				footerView = getLayoutInflater().inflate(R.layout.broadcastloadmore,
						null);
				// While a page load is pending the footer is not added, so a rebuild during it
				// shows none.
				if(!ipadioApp.dataLoadExtraStarting){
					lv.addFooterView(footerView, null, true);
				}
			}
	
		}

		// The entries are copied into an ArrayList because an ArrayAdapter over Arrays.asList is
		// fixed-size and its add, used when later pages are appended, would throw
		// UnsupportedOperationException.
		ArrayList<clsBroadcasts> lst=new ArrayList<clsBroadcasts>();
		lst.addAll(Arrays.asList(ipadioApp.currentChannelBroadcastsCache));
		adapter = new broadcastsAdapter(this, R.layout.broadcastlistitem , R.id.broadcastitemtitle, lst);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(listViewClick);
		// Setting the listener again after setupListView lets scrolling ask for pages, which
		// getData had switched off during the reload.
		lv.setOnScrollListener(onScroll);
		lv.setEmptyView(findViewById(R.id.emptyView));
		lv.setSelectionFromTop(index, top);
	}

	/**
	 * The broadcast id comes from the view's tag, which getView sets on the add-details icon of
	 * rows not in status "data".
	 */
	public void buttonAddDetails(View v){
		Intent intent = new Intent();
		intent.setClass(this, broadcastupdate.class);
		intent.putExtra("broadcastid", (Integer) v.getTag());
		intent.putExtra("broadcastlistingsource", true);
		startActivity(intent);
	}
	
	/**
	 * The base ArrayAdapter fills the title view via the text view id; getView then adds the
	 * relative date, the details icon and the thumbnail.
	 */
	class broadcastsAdapter extends ArrayAdapter<clsBroadcasts> {
		private Context context;
		public ImageLoader imageLoader;
		public broadcastsAdapter(Context c, int resource, int textViewResourceId, List<clsBroadcasts> objects) {
			super(c, resource, textViewResourceId, objects);
			context = c;
			// Each adapter gets its own ImageLoader using the application context and the pixel
			// size worked out in onCreate.
			imageLoader = new ImageLoader(context.getApplicationContext(), imageSizePx);			
		}
		
		 @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	     View row = super.getView(position, convertView, parent); 
	     TextView titleView = (TextView)row.findViewById(R.id.broadcastitemtitle);
	     
         // Rows read the adapter's own item, so a cache swapped by a load meanwhile is not read.
         titleView.setText(getItem(position).title);

	     TextView tvDateRelative = (TextView)row.findViewById(R.id.tvDateRelative);
	     tvDateRelative.setText(getItem(position).relativeStart);
	     ImageView ivAddDetails = (ImageView)row.findViewById(R.id.ivAddDetails);
	     ImageView broadcastsitemimage = (ImageView)row.findViewById(R.id.broadcastsitemimage);

	     // INVISIBLE keeps the icon's space, so rows line up whether or not it shows.
	     if(getItem(position).status.equalsIgnoreCase("data")){
	    	 ivAddDetails.setVisibility(ImageView.INVISIBLE);
	     } else {
	    	 // The tag is set on every call because convertView rows are reused and may still
	    	 // carry another broadcast's id.
	    	 ivAddDetails.setTag(getItem(position).id);	    	 
	    	 ivAddDetails.setVisibility(ImageView.VISIBLE);

	     }
	     // Only display the first image
	     if(getItem(position).imageUrlSmall!=null && getItem(position).imageUrlSmall.length>0 && !"".equals(getItem(position).imageUrlSmall[0])){    		 
				// The placeholder in the else branch also clears any image a reused row still
				// shows.
				imageLoader.DisplayImage(getItem(position).imageUrlSmall[0], broadcastsitemimage);

	     } else {
	    	 broadcastsitemimage.setImageResource(R.drawable.noimage);
	     }
	     
		 return row;
	     }
	}
	
	/**
	 * Fetches one broadcast by id, refreshes its ready flags and media URLs in the cached entry,
	 * then opens it or tells the user it is not ready.
	 */
	private class getBroadcastDetails extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * 1 means success; -3, -4, -5 and -6 mark connection, JSON, other and non-200 HTTP
		 * failures, and other values come from the API's own Code field.
		 */
		Integer responseCode = 0;
		String responseMessage = "";
		/**
		 * Stays -1 unless the id is found in the cache; onPostExecute reads it only after success,
		 * which requires a match.
		 */
		int broadcastIndex = -1;
		Boolean isReady = false;
		 
		 @Override
		 protected void onPreExecute() {
		     super.onPreExecute();			 
		 }

		@Override
		protected Integer doInBackground(Integer... params) {
			try{
		        // A new client per request with a 10-second connect timeout; finally shuts its
		        // connection manager down on every path.
		        HttpClient httpclient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
	
		        int imageSizeDP = 100;
		        try{
					Resources r = getResources();
					float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSizeDP, r.getDisplayMetrics());
					int imageSizePx = Math.round(px);

					// Asks for broadcasts/<id>.json with the device id and a square thumbnail size
					// in pixels.
					String urlParams = ipadioApp.apiUrl + "broadcasts/" + Integer.toString(params[0]) + ".json?udid=" + ipadioApp.udid(getApplicationContext()) + "&imageWidth=" + imageSizePx + "&imageHeight=" + imageSizePx; 
			        Log.i("url", urlParams);
			        HttpGet post = new HttpGet(urlParams);
		
		        	HttpResponse response = httpclient.execute(post);		
			
		        	if(response==null || response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
						responseCode = -6;
						responseMessage = "Voxcast API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
						Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
					} else {
					
						InputStream instream = response.getEntity().getContent();
						String	result = ipadioApp.convertStreamToString(instream);
						Log.i("ApiResponse", result);
						
						// A body starting with {"Code":-1, is read as an API error carrying Code
						// and Message; any other body is parsed as one broadcast object.
						if (!result.startsWith("{\"Code\":-1,")){
	
							// A broadcast was received.
							JSONObject json = new JSONObject(result);

							// Scans the whole cache; if an id appears more than once, the last
							// match is the one updated.
							for(int i=0;i< ipadioApp.currentChannelBroadcastsCache.length;i++){
								if(ipadioApp.currentChannelBroadcastsCache[i].id == params[0]){
									broadcastIndex = i;
								}
							}
						
							// A list reloaded meanwhile may no longer hold the id; nothing is overwritten then.
							if(broadcastIndex<0){
								responseCode = -1;
								responseMessage = "Broadcast not found. Please try again.";
								return null;
							}
							// Only these six fields are refreshed; the rest of the cached entry
							// stays as the list load left it.
							ipadioApp.currentChannelBroadcastsCache[broadcastIndex].audioReady = ipadioApp.convertIntToBoolean(json.getInt("audioReady"));   
							ipadioApp.currentChannelBroadcastsCache[broadcastIndex].videoReady = ipadioApp.convertIntToBoolean(json.getInt("videoReady"));   
							ipadioApp.currentChannelBroadcastsCache[broadcastIndex].videoDuration = json.getInt("videoDuration");  
							ipadioApp.currentChannelBroadcastsCache[broadcastIndex].videoURL = json.getString("videoLocation") + json.getString("videoFilename");  
							ipadioApp.currentChannelBroadcastsCache[broadcastIndex].mp3URL = json.getString("mp3URL");  
							ipadioApp.currentChannelBroadcastsCache[broadcastIndex].duration = json.getInt("duration");   
						
							// Readiness is judged on the updated entry, so the new audio and video
							// flags decide it.
							isReady = ipadioApp.currentChannelBroadcastsCache[broadcastIndex].isReady();

							Log.i("isReady", isReady.toString());

							responseCode = 1;
								
						} else {
							JSONObject json = new JSONObject(result);
		
							// A Code that is not an Integer throws ClassCastException here, which
							// is caught and reported as -5.
							responseCode = (Integer)json.get("Code");			
							responseMessage = (String)json.get("Message");
						}
		
						Log.i("voxcastCode:", responseCode.toString());
					}
				} catch (IOException e) {
					responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
					responseCode = -3;
					Log.e("IOException", e.getMessage(), e);
				} catch (JSONException e) {
					responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
					responseCode = -4;

					Log.e("JSONException", e.getMessage(), e);
				}catch (Exception e) {
					responseMessage = "Exception: " + e.getMessage();
					responseCode = -5;
		
					Log.e("Exception", e.getMessage(), e);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				responseMessage = "Exception: " + e.getMessage();
				responseCode = -5;
	
				Log.e("countriesException", e.getMessage(), e);
			}
			
			// The return value is unused; onPostExecute reads the outcome from responseCode,
			// responseMessage and isReady.
			return null;
		}

		@Override
	    protected void onPostExecute(Integer result) {
		 
		    if (dialog != null && dialog.isShowing()) {
		    	dialog.dismiss();
			}

		    // Any code of one or more counts as success; every other code is shown to the user
		    // with its message.
		    if(responseCode>=1){	
				
		    	if(isReady){
		    		// Opens the entry found in doInBackground, using the id held in the cache.
		    		gotoBroadcast(ipadioApp.currentChannelBroadcastsCache[broadcastIndex].id);
		    	} else {
		    		
					String msgDisplay = "Broadcast not yet ready. Please try again.";
					AlertDialog alertDialog = new AlertDialog.Builder(broadcasts.this).create();
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					      } } );
					
					alertDialog.setMessage(msgDisplay);
					alertDialog.show();
		    	}
		    	
		    } else {
				// The failure alert shows the numeric code above the message, as in "Error Code:
				// -3" then the connection text.
				String msgDisplay = responseMessage;
	    		msgDisplay = "Error Code: " +  responseCode + "\n" + msgDisplay; 
				AlertDialog alertDialog = new AlertDialog.Builder(broadcasts.this).create();
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				      } } );
				alertDialog.setMessage(msgDisplay);
				alertDialog.show();
		    }
		}

		/**
		 * Cancelling the dialog has already dismissed it, so only the cancellation alert is shown.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			AlertDialog alertDialog = new AlertDialog.Builder(broadcasts.this).create();
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.setMessage("Get broadcast cancelled. Please try again.");
			alertDialog.show();

		}

	}		
	/**
	 * Opens broadcastdetails with the id in the "broadcastid" extra, keeping this screen on the
	 * back stack.
	 */
	private void gotoBroadcast(int broadcastId){
		Intent intent = new Intent();
		intent.setClass(this, broadcastdetails.class);
		intent.putExtra("broadcastid", broadcastId);
		startActivity(intent);
	}		
	/**
	 * Loads one page of the current channel; page one replaces the cache and later pages are
	 * appended to it.
	 */
	private class getChannelBroadcasts extends AsyncTask<Integer, Integer, Integer> {
		Integer responseCode = 0;
		String responseMessage = "";
		/**
		 * Stays 1 when execute gets no argument or one of zero or less, which selects the replace
		 * path.
		 */
		Integer pageNo = 1;
		 
		 @Override
		 protected void onPreExecute() {
		     super.onPreExecute();			 
		 }

		@Override
		protected Integer doInBackground(Integer... params) {
			try{
		        HttpClient httpclient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		        int imageSizeDP = 100;
		        try{
		        
					Resources r = getResources();
					float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSizeDP, r.getDisplayMetrics());
					int imageSizePx = Math.round(px);

					String urlParams = ipadioApp.apiUrl + "channels/" + ipadioApp.getCurrentChannelId() + "/broadcasts.json?udid=" + ipadioApp.udid(getApplicationContext()) + "&imageWidth=" + imageSizePx + "&imageHeight=" + imageSizePx; 
			        // Asks the API to include private and non-live broadcasts as well.
			        urlParams += "&showPrivate=1&showNonLive=1";
					if(params!=null && params.length>0){
						if(params[0]>0){
							pageNo = params[0];
							urlParams += "&page=" + pageNo;
						}
					}
			        Log.i("url", urlParams);
			        HttpGet post = new HttpGet(urlParams);
		
		        	HttpResponse response = httpclient.execute(post);		
					if (response != null && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
			
						String result = ipadioApp.convertStreamToString(response.getEntity().getContent()); 
						Log.i("ApiResponse", result);
						
						if (!result.startsWith("{\"Code\":-1,")){
	
							// broadcasts were received.
							JSONArray jArray = new JSONArray(result);
							
							Integer offsetArray = 0;
							clsBroadcasts[] broadcastsCache;
							// Page one gets a fresh array of the received length; later pages
							// extend the old one, so 10 cached plus 10 received gives 20, with new
							// entries at indexes 10 to 19.
							if(pageNo<=1){
								broadcastsCache = new clsBroadcasts[jArray.length()];
							} else {
								offsetArray = ipadioApp.currentChannelBroadcastsCache.length;
								// The resized array is cast back to clsBroadcasts[], and the loop
								// below writes from the old length upward.
								broadcastsCache = (clsBroadcasts[]) ipadioApp.resizeArray(ipadioApp.currentChannelBroadcastsCache,  jArray.length() + offsetArray);
							}
							
							for (int i=0; i < jArray.length();  i++){
							        
								JSONObject json = jArray.getJSONObject(i);
								
								String[] imgUrl = null;
								Integer[] imgUrlAssocId = null;
							
								if(json.getJSONArray("images")!=null){
									// Image URLs and their assocId values are kept in parallel
									// arrays at matching indexes.
									JSONArray jsonImg = json.getJSONArray("images");
									
									imgUrl = new String[jsonImg.length()];
									imgUrlAssocId = new Integer[jsonImg.length()];
									for(int k=0;k<jsonImg.length();k++){
										JSONObject jsonImgInner = jsonImg.getJSONObject(k);
										if(jsonImgInner.getString("src")!=null){
											imgUrl[k] = jsonImgInner.getString("src");
											imgUrlAssocId[k] = jsonImgInner.getInt("assocId");
										}
									}
								}

								// Tags are joined with commas, so ["a","b"] becomes "a,b", and no
								// tags leave an empty string.
								String tags = "";
								if(json.getJSONArray("tags")!=null){
									JSONArray jsonTags = json.getJSONArray("tags");
									for(int k=0;k<jsonTags.length();k++){
										if(tags.length()>0){
											tags += ",";
										}
										tags += jsonTags.getString(k);
									}
								}
								
								// Any field missing here makes getInt or getString throw
								// JSONException, failing the page with -4 and leaving the previous
								// cache in place.
								broadcastsCache[i+offsetArray] = new clsBroadcasts(
										json.getInt("Id"), 
										json.getInt("channelId"), 
										json.getInt("duration"), 
										json.getString("channelTitle"), 
										json.getString("title"), 
										json.getString("summary"), 
										json.getString("channelFolder"), 
										imgUrl, 
										imgUrlAssocId, 
										json.getString("mp3URL"), 
										json.getString("relativeStart"),
										ipadioApp.convertIntToBoolean(json.getInt("ispublic")),
										json.getString("latitude"),
										json.getString("longitude"),
										json.getString("videoLocation") + json.getString("videoFilename"),      // video url 
										json.getInt("videoDuration"),  
										json.getString("titlesource"),
										ipadioApp.convertIntToBoolean(json.getInt("audioReady")),
										ipadioApp.convertIntToBoolean(json.getInt("videoReady")),
										json.getString("locationText"),
										json.getString("status"),
										json.getString("callData"),
										tags,
										json.getString("shortURL"),
										ipadioApp.convertIntToBoolean(json.getInt("live"))
										);		
														
					        }
							// The list is handed over only when filled, so the screen never reads a half-filled one.
							ipadioApp.currentChannelBroadcastsCache = broadcastsCache;
		
							// Success is set only after the cache has been replaced.
							responseCode = 1;
								
						} else {
							JSONObject json = new JSONObject(result);
		
							responseCode = (Integer)json.get("Code");			
							responseMessage = (String)json.get("Message");
						}
		
						Log.i("voxcastCode:", responseCode.toString());
					} else {
						// Any non-200 status fails the load with -6.
						responseCode = -6;
						responseMessage = "Voxcast API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
						Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
					}
				} catch (IOException e) {
					responseMessage = "Unable to make a connection to: '" + e.getMessage() + "'. Please check you are connected to the internet and then try again.";
					responseCode = -3;
					Log.e("IOException", e.getMessage(), e);
				} catch (JSONException e) {
					responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
					responseCode = -4;

					Log.e("JSONException", e.getMessage(), e);
				}catch (Exception e) {
					responseMessage = "Exception: " + e.getMessage();
					responseCode = -5;
		
					Log.e("Exception", e.getMessage(), e);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				responseMessage = "Exception: " + e.getMessage();
				responseCode = -5;
	
				Log.e("countriesException", e.getMessage(), e);
			}
			
			return null;
		}

		@Override
	    protected void onPostExecute(Integer result) {
		 
		    if (dialog != null && dialog.isShowing()) {
		    	dialog.dismiss();
			}

		    if(responseCode>=1){	
				
		    	// Page one goes through setupListView, which rebuilds the adapter and restores the
		    	// scroll listener and the footer.
		    	if(pageNo<=1){
		    		setupListView();
		    	} else {
		    		Log.i("Information2", ipadioApp.currentChannelBroadcastsCache.length + " > " + adapter.getCount());
					// Only cache entries beyond the adapter's count are added; with 10 rows and 20
					// cached, entries 10 to 19 are appended in order.
					if(ipadioApp.currentChannelBroadcastsCache.length>adapter.getCount()){
						for(int i=adapter.getCount(); i<ipadioApp.currentChannelBroadcastsCache.length; i++){
							// add entry to listview
							adapter.add(ipadioApp.currentChannelBroadcastsCache[i]);
						}
						adapter.notifyDataSetChanged();
						Log.i("information", Integer.toString(adapter.getCount()));
						// The flag is cleared when new entries arrived or the page failed. After
						// a page with none it stays set, and scrolling starts no more page loads
						// until getData resets it.
						ipadioApp.dataLoadExtraStarting = false;
					} else {
							// A page that brought no new entries removes the footer, since no more
							// rows follow.
							lv.removeFooterView(footerView);
						Log.i("FooterCount", Integer.toString(lv.getFooterViewsCount()));

					}
		    	}
		    	
		    } 
		    else if (responseCode==-1 && responseMessage.equals("The requested page is beyond the end of the current result set.")){
		    	// Asking for a page past the last one is not treated as an error.
		    	
		    } else {
		    	// A failed page is asked for again on the next scroll.
		    	ipadioApp.dataLoadExtraStarting = false;
				// The alert shows the numeric code above the message, as in the details task.
				String msgDisplay = responseMessage;
	    		msgDisplay = "Error Code: " +  responseCode + "\n" + msgDisplay; 
	    	
	    		// The alert is shown only while the activity is not finishing, since a dialog
	    		// cannot be shown for a closing activity.
	    		if(broadcasts.this != null && !broadcasts.this.isFinishing()) {
	    			
	    		
	    			AlertDialog alertDialog = new AlertDialog.Builder(broadcasts.this).create();
	    			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					      } } );
					alertDialog.setMessage(msgDisplay);
					alertDialog.show();
	    		}
		    }
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing the flag lets a later scroll ask for the cancelled page again.
			ipadioApp.dataLoadExtraStarting = false;

			// A page load from scrolling shows no dialog of its own, so the check is needed before
			// dismissing.
			if(dialog != null && dialog.isShowing()){
		    	dialog.dismiss();
			}
			
			if(broadcasts.this != null && !broadcasts.this.isFinishing()) {
				AlertDialog alertDialog = new AlertDialog.Builder(broadcasts.this).create();
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				  } } );
				alertDialog.setMessage("Get broadcast listing cancelled. Please try again.");
				alertDialog.show();
			}
		}
	}	
}
