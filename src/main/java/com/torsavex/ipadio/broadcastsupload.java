/*
 * Shows the uploads queued in the local database as a list with per-row progress, and polls that
 * database once a second while the screen is in front. onResume rebuilds the list and starts the
 * poll; each refreshData run posts the next one through the handler, and onPause cancels it. A
 * shared counter makes the first poll after resuming, and every 30th successful poll after that,
 * start the upload service when uploads are waiting, uploading is allowed and the service is not
 * running. Deleting a row asks for confirmation and runs the removal in an AsyncTask; the row then
 * drops off the list on a later poll.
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
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavex.ipadio.ipadioApp.uploadData;

import java.util.ArrayList;
import java.util.List;

public class broadcastsupload extends clsStandardPage {

	ListView lv;
	ArrayAdapter<uploadData> adapter;
	/**
	 * Created during construction on the activity's thread, so the polls it runs execute on the UI
	 * thread and may touch views.
	 */
	private Handler handler = new Handler();
	ProgressDialog dialog; 
	/**
	 * Thumbnail size in pixels, worked out once in onCreate and passed to the adapter's
	 * ImageLoader.
	 */
	int imageSizePx;
	/**
	 * Ref of the row whose delete icon was tapped. It is held here because the shared dialog
	 * listener reads it only when Yes is pressed.
	 */
	String deleteRowRef;
	
	 /**
	  * Poll step: refreshes without rebuilding, so scroll position and row objects are kept.
	  */
	 private Runnable uploadnotification = new Runnable(){
	          public void run() {
	        	   refreshData(false);
	          }
	     };
	
	@Override
	public void onResume() {
		super.onResume();
		// Setting the counter to 1 makes this first refresh also run the upload-service check at
		// once.
		counter=1;
		refreshData(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the poll chain; without this, refreshData would keep reading the database once a
		// second while the screen is hidden.
		handler.removeCallbacks(uploadnotification);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		   super.onConfigurationChanged(newConfig);
		   // Reapplies portrait after any configuration change the activity handles itself.
		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.broadcastsupload);
		super.onCreate(savedInstanceState);
		lv = (ListView) findViewById(R.id.lvBroadcasts);
		
		
		int imageSizeDP = 100;
		Resources r = getResources();
		// Converts 100 dp to pixels for this screen: at a density of 2.0 this is 200 px, at 1.5 it
		// is 150 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSizeDP, r.getDisplayMetrics());
		imageSizePx = Math.round(px);
		
}
	
	/**
	 * With refresh true the adapter is rebuilt from the database. Otherwise the existing rows are
	 * kept: their chunk progress is updated by id, and rows no longer in the database are removed;
	 * while no adapter has been built yet, a poll builds it. Either way the next poll is scheduled,
	 * even when the read fails.
	 */
	private void refreshData(Boolean refresh) {
		if(lv != null)
		{
			int index = lv.getFirstVisiblePosition(); // Used for remembering scroll position
			View v = lv.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop(); // Used for remembering scroll position
			
			// A null result leaves the list untouched and does not count down the counter.
			databaseHelper dd = new databaseHelper(getApplicationContext()); 
			List<uploadData> values = dd.getAllUploadDetails();
			if (values != null)
			{
				// Publishes the pending-upload count app-wide on each successful read.
				ipadioApp.setNoUploads(values.size());
	
				if(!refresh && adapter != null)
				{
						// Rows are collected first and removed after the scan, since removing
						// while walking the adapter by index would shift later rows and skip one.
						// Records added to the database after the adapter was built are not
						// inserted here; they appear when onResume rebuilds the list.
						ArrayList<uploadData> valuesToDelete = new ArrayList<uploadData>();
						for (int i = 0; i < adapter.getCount(); i++) {
							Boolean isFound = false;
							for (int j = 0; j < values.size(); j++) {
								
								// Linear search by id for each row, so a poll costs rows × records
								// comparisons; only the chunk progress is copied across.
								if(adapter.getItem(i).id == values.get(j).id)
								{
									adapter.getItem(i).currentChunk = values.get(j).currentChunk;
									isFound = true;
									break;
								}
							}
							if(isFound == false) valuesToDelete.add(adapter.getItem(i));
						}
						if(valuesToDelete != null && valuesToDelete.size() > 0)
							for (int i = 0; i < valuesToDelete.size(); i++) {
								adapter.remove(valuesToDelete.get(i));
							}
				} else {
					adapter = new uploadsAdapter(this, R.layout.uploadlistitem, R.id.uploaditemtitle, values);
				}
				adapter.notifyDataSetChanged();
				// setAdapter resets scrolling, which is why the position saved above is restored
				// at the end.
				lv.setAdapter(adapter);
				lv.setEmptyView(findViewById(R.id.emptyView));
				Log.i("INFO", "Uploads data refreshed.");
	        
				// Counts down only on successful reads. A value of 1 after onResume triggers the
				// check on the first poll; then 30 gives one check about every 30 seconds at one
				// poll per second.
				counter--;
				if(counter==0)
				{
					if(values.size() > 0 && ipadioApp.uploadingAllowed(getApplicationContext()))
					{
						if(ConnectionChangeReceiver.isMyServiceRunning(this)==false) {
							Intent i = new Intent(getApplicationContext(), ipadioUploader.class);
							startService(i);
							Log.i("UploadService", "IntentStart");
						}
						
					}
					counter=30;
				}
				
				lv.setSelectionFromTop(index, top); // Set scroll position (from code above)
			}
			else
			{
				Log.i("RefreshData","Failed, connection was not ready or database is locked");
			}
			handler.postDelayed(uploadnotification, 1000);
		}
	}

	public void butComplete(View v){
		Intent intent = new Intent();
			
		intent.setClass(this, broadcasts.class);
	    startActivity(intent);
	    // finish drops this screen, so going back from the next screen does not return here;
	    // butCancel below works the same way.
	    finish();
	}
	
	public void butCancel(View v){
		Intent intent = new Intent();
			
		intent.setClass(this, ipadioHome.class);
	    startActivity(intent);
	    finish();
	}

	/**
	 * Relies on ArrayAdapter's row inflation and recycling, then fills in the other views. One
	 * ImageLoader, sized to imageSizePx, serves every row.
	 */
	class uploadsAdapter extends ArrayAdapter<uploadData> {

		private Context context;
		public ImageLoader imageLoader;
		public uploadsAdapter(Context c, int resource, int textViewResourceId, List<uploadData> objects) {
			super(c, resource, textViewResourceId, objects);
			context = c;
			imageLoader=new ImageLoader(context.getApplicationContext(), imageSizePx);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// The base adapter inflates or recycles the row and fills the title view from
			// toString; the next lines overwrite it with the title.
			View row = super.getView(position, convertView, parent);

			TextView uploaditemtitle = (TextView) row.findViewById(R.id.uploaditemtitle);
			uploaditemtitle.setText(getItem(position).title);
			
			TextView tvDateRelative = (TextView) row.findViewById(R.id.tvDateRelative);
			tvDateRelative.setText(getItem(position).relativeuploaddate() + " ago");
			
			TextView tvUploadProgressPercent = (TextView) row.findViewById(R.id.tvUploadProgressPercent);
			ProgressBar pb = (ProgressBar) row.findViewById(R.id.pbUploadProgress);
			changeProgress(getItem(position).totalChunks, getItem(position).currentChunk, tvUploadProgressPercent, pb);
			
			ImageView ivDelete = (ImageView) row.findViewById(R.id.ivDelete);
			// The delete icon carries the row's ref, which buttonDeleteUpload reads back from the
			// tapped view.
			ivDelete.setTag(getItem(position).ref);
			
			ImageView uploaditemimage = (ImageView) row.findViewById(R.id.uploaditemimage);

			// imagesrc is a comma-separated list: only the first entry is shown, and an empty
			// string gets the placeholder.
			if (!getItem(position).imagesrc.equals("")){
				imageLoader.DisplayImage(getItem(position).imagesrc.split(",")[0], uploaditemimage);
			}
			else
			{
				uploaditemimage.setImageResource(R.drawable.noimage);
			}
			return row;
		}
		
    }
	
	/**
	 * Shows the whole-number percent of chunks sent. The two factors of 100 cancel, leaving
	 * currentChunk / totalChunks × 100; for example, 3 of 8 chunks gives 37.5, shown as 37%. Zero
	 * total chunks shows 0%, and the value is capped at 99, so a finished upload also shows 99%.
	 */
	private void changeProgress(int totalChunks, int currentChunk, TextView tvUploadProgressPercent, ProgressBar pb)
	{
		double percent = 0;
		if(totalChunks != 0)
		{
			percent = ((currentChunk * 100.00) / (totalChunks * 100.00)) * 100;
		}
		if(percent > 99) percent = 99;
		tvUploadProgressPercent.setText((int) percent + "%");
		pb.setProgress((int) percent);
	}
	
	public void buttonDeleteUpload(View v){
		deleteRowRef = (String) v.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share dialogClickListener, which tells them apart by the which code.
		builder.setMessage("This will delete the broadcast permanently. Are you sure you want to delete this broadcast?").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("Cancel", dialogClickListener).show();
	}
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	dialog.dismiss();
				// A new task each time, since an AsyncTask instance can be executed only once.
				deleteupload du  = new deleteupload();
				du.execute(deleteRowRef);
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	        	dialog.dismiss();
	            break;
	        }
	    }
	};
	
	/**
	 * Polls left until the next upload-service check; set in onResume and refreshData and read
	 * only in refreshData.
	 */
	int counter=1;
	
	 private class deleteupload extends AsyncTask<String, Integer, Integer> {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
				// Stored in the activity's dialog field so onPostExecute can dismiss it.
				dialog = ProgressDialog.show(broadcastsupload.this, "", "Deleting broadcast. Please wait.", true);
				dialog.show();
	        }

	        /**
	         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
	         * the UI thread.
	         */
	        String responseMessage;
	        
	        @Override
	        protected Integer doInBackground(String... params) {
				databaseHelper dd = new databaseHelper(getApplicationContext());
	    		uploadData ud = dd.getUploadDetails(params[0]);
	    		// An id above 0 means a record was found for the ref; otherwise the user is told
	    		// it is already being removed.
	    		if(ud.id > 0)
	    		{
	    			// An unfinished upload is always deleted. A finished one is deleted only while
	    			// the background service is not running; otherwise the user is told it could
	    			// not be deleted.
	    			if(ud.currentChunk.intValue() != ud.totalChunks)
	    			{
	    				ipadioUploader.deleteUploadingBroadcast(ud, dd);
	    				responseMessage = "Broadcast deleted.";
	    			} else {
						if(ipadioApp._isBackgroundServiceRunning)
						{
							responseMessage = "Broadcast could not be deleted.";
						} else
						{
							ipadioUploader.deleteUploadingBroadcast(ud, dd);
		    				responseMessage = "Broadcast deleted.";
						}
	    			}
	    		}
				else 
				{
					responseMessage = "Broadcast is being removed.";
				}
	    		// The result is unused; the outcome reaches the UI through responseMessage.
	    		return null;
	        }
	        @Override
	        protected void onProgressUpdate(Integer... progress) {

	        }
	        @Override
	        protected void onPostExecute(Integer result) {
	            dialog.dismiss();
	            Toast.makeText(getBaseContext(), responseMessage, 
                        Toast.LENGTH_LONG).show();
	        }
	 }
}
