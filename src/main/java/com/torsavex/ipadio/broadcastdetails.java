/*
 * Shows one broadcast, looked up in the app-wide channel cache by the "broadcastid" extra, and
 * fills in its text fields, an optional static map, an image gallery and either a parsed data
 * listing or a media player. For audio or video broadcasts, onCreate builds the controls and then
 * fires the play listener at once. That creates a StreamingMediaPlayer bound to the seek bar,
 * gallery, video view and scroller, which onPause later pauses and onStop releases. The buttons
 * hand off to sharing, editing, updating or deletion: edit and external share first download the
 * mp3 through DownloadFile, and delete asks for confirmation before deleteBroadcast posts to the
 * API. Both background tasks report back on the UI thread and usually leave this screen by
 * starting another activity and calling finish.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class broadcastdetails extends clsStandardPage {
	/**
	 * Base address of the static map service; onCreate appends the request path and query to it.
	 */
	public static String mapHost = "http://maps.googleapis.com/";
	/**
	 * Shared by the map and by the gallery adapter. loadImage either returns a bitmap at once or
	 * returns null and calls the listener later.
	 */
	private ImageThreadLoader imageLoader = new ImageThreadLoader();
	private TextView textStreamed, tvCurrentPlayback;
	/**
	 * Set only in onCreate from the cache. Button handlers and both tasks dereference it without
	 * checks, which holds because onCreate finishes the activity when no item is found.
	 */
	private clsBroadcasts broadcastItem;
	private ImageView ivEditAudio;
	private SeekBar sbProgress;
	private Gallery ga;
	private ScrollView MainScroller;
	private int ScreenWidth;
	private VideoView videoView1;
	/**
	 * Progress dialog owned by deleteBroadcast: created in its onPreExecute and dismissed in its
	 * onPostExecute.
	 */
	ProgressDialog dialog;
	
	ImageView ivMap;

	/**
	 * Serves both buttons of the delete confirmation; only the positive button starts the
	 * deleteBroadcast task, passing the current broadcast id.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	dialog.dismiss();
	        	deleteBroadcast id = new deleteBroadcast();
	    		id.execute(new Integer(broadcastItem.id));
	        	break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	        	dialog.dismiss();
	            break;
	        }
	    }
	};
	
	/**
	 * Only pauses, keeping the position, so a later tap on the play button resumes through the
	 * listener's start branch.
	 */
	@Override
	public void onPause(){
		super.onPause();
		pauseplayer();
	}
	
	/**
	 * Does nothing when no player exists or it is not playing. It resets the icon so the button
	 * state matches the paused player.
	 */
	private void pauseplayer(){
		if (audioStreamer != null){
			if (audioStreamer.isPlaying()){
				audioStreamer.pause();
				playButton.setImageResource(R.drawable.playmedium);
			}
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		if (audioStreamer != null){
			// onPause has paused it already; a page that is left for good releases it
			if (audioStreamer.isPlaying() || isFinishing()){
				// Interrupts, stops, releases and then nulls the player, so a later play tap
				// builds a new one through startStreamingAudio.
				audioStreamer.interrupt();
				audioStreamer.stop();
				if (audioStreamer.getMediaPlayer()!=null){
					audioStreamer.getMediaPlayer().release();
				}
				audioStreamer=null;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     // Keeps the page in portrait, as onCreate requests, because the sizes computed there from
	     // the display width and height are never recomputed.
	     setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView adds content; Android throws if
    	// the order is reversed.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.broadcastdetails);
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras(); 
        // A missing extras bundle, or an id of zero or below, takes the "No broadcast selected"
        // branch at the end.
        if (bundle!=null && bundle.getInt("broadcastid", 0) > 0){
        	if (ipadioApp.currentChannelBroadcastsCache != null){
        		// Linear search where the first match wins. If the cache is null or has no match,
        		// broadcastItem stays null and the page redirects to the listing.
        		for (int x=0;x<ipadioApp.currentChannelBroadcastsCache.length;x++){
        			if (ipadioApp.currentChannelBroadcastsCache[x].id == bundle.getInt("broadcastid")){
        				broadcastItem = ipadioApp.currentChannelBroadcastsCache[x];
        				break;
        			}
        		}
        	}
        	if (broadcastItem != null){
        		TextView tvBroadcastDetailTitleChannel = (TextView) findViewById(R.id.tvBroadcastDetailTitleChannel);
        		tvBroadcastDetailTitleChannel.setText(broadcastItem.channelTitle);
            	
        		TextView tvBroadcastDetailTitle = (TextView) findViewById(R.id.tvBroadcastDetailTitle);
        		tvBroadcastDetailTitle.setText(broadcastItem.title);
            	
        		TextView tvBroadcastDetailDateRelative = (TextView) findViewById(R.id.tvBroadcastDetailDateRelative);
        		tvBroadcastDetailDateRelative.setText(broadcastItem.relativeStart);
            	
        		TextView tvBroadcastDetailsSummaryText = (TextView) findViewById(R.id.tvBroadcastDetailsSummaryText);
        		tvBroadcastDetailsSummaryText.setText(broadcastItem.summary);
        		
        		TextView tvBroadcastDetailsLocationText = (TextView) findViewById(R.id.tvBroadcastDetailsLocationText);
            	// Location text of zero or one character is shown as blank.
            	if (broadcastItem.locationText.length() > 1){
            		tvBroadcastDetailsLocationText.setText(broadcastItem.locationText);
            	} else {
            		tvBroadcastDetailsLocationText.setText("");
            	}
            	
            	String googleMapUrl = "";
            	ivMap = (ImageView) findViewById(R.id.ivMap);
            	// A latitude of "" or "0" means no location, and the map section is hidden
            	// instead.
            	if (!broadcastItem.latitude.equals("") && !broadcastItem.latitude.equalsIgnoreCase("0")){
            		Bitmap cachedImage = null;
                    try
                    {
                    	Display display = getWindowManager().getDefaultDisplay(); 
                    	int width = display.getWidth();
                    	int height = display.getHeight();
                    	
                    	// The map is sized from the smaller screen side, so it is the same in
                    	// either orientation.
                    	int imageSizePx = width;
                        
                        if ( height < width )
                            imageSizePx = height;
                    	
                        Log.i("GoogleMapLoad",broadcastItem.latitude+"," + broadcastItem.longitude);
                        
                    	DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int scale = 1;
                        // On high-density screens the requested size is halved and scale 2 is
                        // asked for, giving about the same pixels at double density. Example: a
                        // 720x1280 screen gives 720, then 360 with scale 2.
                        if(dm.densityDpi >= DisplayMetrics.DENSITY_HIGH)
                        {
                          imageSizePx = imageSizePx / 2;
                          scale = 2;
                        }
                        // The height is three quarters of the width, with integer division first.
                        // For 360, that is 90*3 = 270; 362 also gives 270.
                        int imageSizePxHeight = (imageSizePx/4)*3;
                    	
                    	// The coordinates serve as both the map centre and a red marker; %7C is
                    	// the URL-encoded '|' between the marker style and its location.
                    	googleMapUrl = mapHost + "maps/api/staticmap?center=" + broadcastItem.latitude +"," + broadcastItem.longitude + "&markers=color:red%7C"+broadcastItem.latitude +"," + broadcastItem.longitude + "&zoom=13&size="+imageSizePx + "x"+imageSizePxHeight+"&maptype=roadmap&sensor=false&scale="+scale+"&format=png";
                    	Log.i("GoogleMapUrl", googleMapUrl);
                        // On a cache miss this returns null and the listener sets the bitmap once
                        // it arrives; a hit is applied just below.
                        cachedImage = imageLoader.loadImage( 
                        		googleMapUrl,new ImageThreadLoader.ImageLoadedListener() {
                            public void imageLoaded(Bitmap imageBitmap) {
                                ivMap.setImageBitmap(imageBitmap);
                            }
                        });
                    }
                    catch (MalformedURLException e)
                    {
                        Log.e("MalformedURLException", "Bad remote image URL: " + broadcastItem.imageUrlSmall, e);
                    }
                    if ( cachedImage != null )
                    {
                        ivMap.setImageBitmap(cachedImage);
                    }
            	} else {
            		// Without a location, the whole map layout is removed from the page flow.
            		LinearLayout linearLayoutMap = (LinearLayout) findViewById(R.id.linearLayoutMap);
            		linearLayoutMap.setVisibility(View.GONE);
            	}
            	// the map is shown in its own view, not in the gallery
            	googleMapUrl = "";
            	
            	//read in pictures for gallery carussel
            	Display display = getWindowManager().getDefaultDisplay(); 
    	    	int width = display.getWidth();
    	    	int height = display.getHeight();
            	int imageSizePx = width;
                
                if ( height < width )
                	imageSizePx = height;
                // With more than one image, each is shrunk to 95% so the next one peeks in.
                // Example: 720 becomes 684, giving a height of (684/4)*3 = 513.
                if (broadcastItem.imageUrlSmall!=null){
	                if ( broadcastItem.imageUrlSmall.length > 1 )
	                    imageSizePx = (int)((double)imageSizePx * 0.95);
                }
            	int imageSizePxHeight = (imageSizePx/4)*3;
            	
				ga = (Gallery) findViewById(R.id.gallery1);
				String pics[];
            	// With no image list, no adapter is set and the gallery stays empty.
            	if (broadcastItem.imageUrlSmall!=null){
	            	if (googleMapUrl!=""){
	            		pics = new String[broadcastItem.imageUrlSmall.length+1];
	            	} else {
	            		pics = new String[broadcastItem.imageUrlSmall.length];
	            	}
            		
	            	for (int x=0;x<broadcastItem.imageUrlSmall.length;x++){
	            		// Image indexes in the URL are 1-based and carry the pixel size wanted.
	            		// The first image of broadcast 42 is
	            		// ".../broadcasts/42/image/1?width=684&height=513".
	            		pics[x] = ipadioApp.apiUrl + "broadcasts/" + broadcastItem.id + "/image/" + (x+1) + "?width=" + imageSizePx + "&height=" +imageSizePxHeight;
	            		Log.i("PictureLocation", pics[x]);
	            	}
	            	if (googleMapUrl!=""){
	            		pics[pics.length-1] = googleMapUrl;
	            	}
	            	
	                ga.setSpacing(5);
	                ga.setAdapter(new ImageAdapter(this,pics));
            	}
            	
            	
            	sbProgress = (SeekBar) findViewById(R.id.sbProgress);
            	// Starts disabled. The seek bar is then handed to StreamingMediaPlayer, the only
            	// other place it is passed to here.
            	sbProgress.setEnabled(false);

            	videoView1 =(VideoView) findViewById(R.id.videoView1);
            	ScreenWidth = display.getWidth();
            	ViewGroup.LayoutParams lp = videoView1.getLayoutParams();
            	// The video view gets the same 3:4 height as the gallery images, so video and
            	// pictures fill the same box.
            	lp.height = imageSizePxHeight;
            	videoView1.setLayoutParams(lp);

            	
            	ivEditAudio = (ImageView) findViewById(R.id.ivEditAudio);
            	
            	
            	
            	MainScroller=(ScrollView) findViewById(R.id.scrollView1);
            	
				Integer broadcastDuration = 0;
				// "data" broadcasts show parsed call data instead of a player. initControls never
				// runs and audioStreamer stays null, so the lifecycle and button handlers skip all
				// player work.
				if (broadcastItem.status.equalsIgnoreCase("data")){
					//hide elements used for audio/video playback and display
					LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
	            	linearLayout1.setVisibility(View.GONE);
	            	
	            	LinearLayout linearLayoutInfo = (LinearLayout) findViewById(R.id.linearLayoutInfo);
	            	linearLayoutInfo.setVisibility(View.GONE);
	            	
	            	ImageView ivEditDetails = (ImageView) findViewById(R.id.ivEditDetails);
	            	ivEditDetails.setVisibility(View.GONE);
					ivEditAudio.setVisibility(View.GONE);
					
					// The raw call data is set first, so it stays visible if parsing fails and the
					// catch below only logs.
					tvBroadcastDetailsSummaryText.setText(broadcastItem.callData);
					
					try {

						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource is = new InputSource();
						// Wrapping the data in a root element lets a fragment with several
						// top-level elements parse as one document. For example,
						// "<call_length>45</call_length>" becomes "Call length: 45".
						is.setCharacterStream(new StringReader("<root>"+broadcastItem.callData+"</root>"));

						Document doc = db.parse(is); 

						doc.getDocumentElement().normalize();

						Element root = doc.getDocumentElement();
						NodeList nodeList = root.getChildNodes();
						StringBuilder sBuilder= new StringBuilder();
						for (int x=0;x<nodeList.getLength();x++){
							// Only the first child's value is shown, so an element with mixed or
							// nested content shows just its leading part.
							if (nodeList.item(x).getFirstChild()!=null){
								Log.i("xmlData",nodeList.item(x).getFirstChild().getNodeValue());
								sBuilder.append(formatXmlNodeTitle(nodeList.item(x).getNodeName()) + ": " + nodeList.item(x).getFirstChild().getNodeValue() + "\n");
							} else {
								// Empty elements print with a blank value. Whitespace text nodes
								// between elements are named "#text" and are skipped.
								if (nodeList.item(x).getNodeName().equalsIgnoreCase("#text")==false){
									sBuilder.append(formatXmlNodeTitle(nodeList.item(x).getNodeName()) + ": " + "\n");
								}
							}
						}
						// Lets the one-line-per-field listing wrap over several lines.
						tvBroadcastDetailsSummaryText.setSingleLine(false);
						Log.i("xmlSetText",sBuilder.toString());
						tvBroadcastDetailsSummaryText.setText(sBuilder.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}
				else {

				
					// With an mp3 the audio duration is used. Otherwise the video duration is used
					// and the edit button is hidden, because editing downloads mp3URL.
					if (broadcastItem.mp3URL.equals("") == false){
						broadcastDuration = broadcastItem.duration;
					} else {
						broadcastDuration = broadcastItem.videoDuration;
						ivEditAudio.setVisibility(View.GONE);
					}
					Log.i("BroadcastDuration", String.valueOf(broadcastDuration));
					
					
	            	// Example: 125 seconds gives floor(2.08) = 2, padded to "02", and 125 % 60 =
	            	// 5, padded to "05", so the text reads "02:05". Runs of 100 minutes or more
	            	// show three minute digits.
	            	String minutes = Integer.toString((int) Math.floor(broadcastDuration/60.0));
	            	if (minutes.length()==1){
	            		minutes = "0" + minutes;
	            	}
	            	String seconds = Integer.toString((int)broadcastDuration%60);
	            	if (seconds.length() == 1){
	            		seconds = "0" + seconds;
	            	}
	            	TextView tvTotalLength = (TextView) findViewById(R.id.tvTotalLength);
	            	tvTotalLength.setText(minutes + ":" + seconds);
	    			
	    			initControls();
	    			// Simulates a tap to start playback. With no player yet, this runs
	    			// startStreamingAudio and disables the button; the null view is never read.
	    			audioButtonListener.onClick(null);
				}
        	} else {
        		// The id was valid but is not in the cache, so the page returns to the listing and
        		// closes itself.
        		Toast.makeText(this, "Unable to find broadcast information", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(this, broadcasts.class);
				startActivity(intent);
				finish();
        	}
        } else {
        	Toast.makeText(this, "No broadcast selected", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(this, broadcasts.class);
			startActivity(intent);
			finish();
        }

    }

    private String formatXmlNodeTitle(String nodeName){
    	// Capitalises the first letter and turns underscores into spaces, so "call_length" becomes
    	// "Call length". DOM element names are never empty, so substring(0,1) has a character to
    	// take.
    	return nodeName.substring(0,1).toUpperCase() + nodeName.substring(1).replace("_", " ");
    }
    

    private static boolean isCompatibleSoundCloudInstalled(Context context){
    	try{
    		PackageInfo info = context.getPackageManager().getPackageInfo("com.soundcloud.android", PackageManager.GET_META_DATA);
    		// assuming app versioning is monotonic, we only care about the min version
    		return (info != null && info.versionCode >= 22);
    	}
    	catch (PackageManager.NameNotFoundException e){
    		return false;
    	}
    }
    
    
    /**
     * Pauses any playing stream through the listener's pause branch, then downloads the mp3 with
     * action "soundcloud"; the share intent is sent after the download ends.
     */
    public void butSoundCloud(View v){
		if (audioStreamer != null){
			if (audioStreamer.isPlaying()){
				audioButtonListener.onClick(null);
			}
		}
		
		DownloadFile downloadFile = new DownloadFile ();
    	downloadFile.execute(broadcastItem.mp3URL, "soundcloud");
    }

	
	/**
	 * Same pause-then-download as the share button, but with action "edit", so onPostExecute opens
	 * the audio editor.
	 */
	public void butEditAudio(View v){
		if (audioStreamer != null){
			if (audioStreamer.isPlaying()){
				audioButtonListener.onClick(null);
			}
		}
		
		//Start Downloading..
		DownloadFile downloadFile = new DownloadFile ();
    	downloadFile.execute(broadcastItem.mp3URL, "edit");
	}
    
    private ProgressDialog pDialog;
    /**
     * Id of the managed progress dialog. DownloadFile shows and dismisses it through showDialog
     * and dismissDialog.
     */
    public static final int download_file_for_editing = 5;
    /**
     * Builds the download progress dialog with a 0..100 horizontal bar, matching the percentages
     * that DownloadFile publishes.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case download_file_for_editing:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(true);
            pDialog.show();
            return pDialog;
            
        default:
            return super.onCreateDialog(id);
        }
    }

		/**
		 * params[0] is the audio URL and params[1] is the action. The audio always goes to the
		 * same temp file in the recordings directory, overwriting any earlier one, and the action
		 * picks what onPostExecute does.
		 */
		private class DownloadFile extends AsyncTask<String, Integer, String> {
			
			private String action="";
			private String soundcloundimage="";
			/**
			 * Set only when the audio download throws; image failures are just logged and leave it
			 * null.
			 */
			private String downloadError;
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            showDialog(download_file_for_editing);
	        }
	        @Override
	        protected String doInBackground(String... params) {
	            int count;
	            InputStream input = null;
	            OutputStream output = null;
	            try {
	            	// The action is read before any network work, so it is known even when the
	            	// download fails.
	            	action = params[1];
	                URL url = new URL(params[0]);
	                URLConnection conection = url.openConnection();
	                // This connection only supplies the content length; the bytes are read through
	                // url.openStream, which opens a second connection.
	                conection.connect();
	                // getting file length
	                int lenghtOfFile = conection.getContentLength();
	 
	                // input stream to read file
	                input = new BufferedInputStream(url.openStream());
	                 
	                // Output stream to write file
	                output = new FileOutputStream(ipadioApp.getRecordingsDirectory()
	                        +  "tempCacheAudio.mp3");
	 
	                // Copies in 1 KB chunks; count is the number of bytes actually read, so only
	                // those are written.
	                byte data[] = new byte[1024];
	 
	                long total = 0;
	 
	                while ((count = input.read(data)) != -1) {
	                	// total is a long, so total*100 cannot overflow for large files. Example:
	                	// 512000 of 1024000 bytes publishes 50.
	                	total += count;
	                	// publishing the progress....
	                	// After this onProgressUpdate will be called; an unknown length shows none
	                	if (lenghtOfFile > 0) publishProgress((int)((total*100)/lenghtOfFile));
	 
	                	// writing data to file
	                	output.write(data, 0, count);
	                }

	                // flushing output
	                output.flush();
	 
	            } catch (Exception e) {
	            	downloadError = "Unable to download this broadcast. " + e.getMessage();
	            	Log.e("DownloadFile", "Error downloading the broadcast.", e);
	            } finally {
	            	// Runs on success and failure alike, so both streams are handed to
	            	// closeStreams even when the copy stops partway.
	            	ipadioApp.closeStreams(output, input);
	            }
	            
	            //download image
	            if (action.equalsIgnoreCase("soundcloud")){
	            	// Asks for the first image at 300x300 to use as artwork.
	            	String soundcloudSuitableImage = ipadioApp.apiUrl + "broadcasts/" + broadcastItem.id + "/image/1" + "?width=300&height=" +300;
	            	// Keeps whatever follows the last dot in the final path segment. In this URL
	            	// the segment after the last '/' has no dot, so the empty alternative matches
	            	// and ext is empty.
	            	String ext = soundcloudSuitableImage.replaceFirst("^.*/[^/]*(\\.[^\\./]*|)$", "$1");
	            	soundcloundimage = "soundcloudtempimage."+ext;
	                input = null;
	                output = null;
	                try {
	                    URL url = new URL(soundcloudSuitableImage);
	                    URLConnection conection = url.openConnection();
	                    conection.connect();
	                    // getting file length
	                    int lenghtOfFile = conection.getContentLength();
	     
	                    // input stream to read file
	                    input = new BufferedInputStream(url.openStream());
	                     
	                    // Output stream to write file
	                    output = new FileOutputStream(ipadioApp.getRecordingsDirectory()
	                            +  soundcloundimage);
	     
	                    byte data[] = new byte[1024];
	     
	                    long total = 0;
	     
	                    // No progress is published for the image; the dialog keeps whatever the
	                    // audio download last set.
	                    while ((count = input.read(data)) != -1) {
	                    	total += count;
	     
	                    	// writing data to file
	                    	output.write(data, 0, count);
	                    }

	                    // flushing output
	                    output.flush();
	     
	                } catch (Exception e) {
	                	// Image errors do not set downloadError, so the share still goes ahead
	                	// with whatever artwork file exists.
	                	e.printStackTrace();
	                } finally {
	                	ipadioApp.closeStreams(output, input);
	                }
	            }
	            // The result is unused; onPostExecute relies on the action and downloadError
	            // fields instead.
	            return null;
	        }
	 
	 
	        /**
	         * Updating progress bar
	         * */
	        @Override
	        protected void onProgressUpdate(Integer... progress) {
	            // setting progress percentage
	            pDialog.setProgress(progress[0]);
	       }
	 
	        @Override
	        protected void onPostExecute(String file_url) {
	            // Dismissed before branching, so the dialog closes on every outcome.
	            dismissDialog(download_file_for_editing);
	            
	        	if (downloadError != null){
	        		Toast.makeText(broadcastdetails.this, downloadError, Toast.LENGTH_LONG).show();
	        	} else if (action.equalsIgnoreCase("edit")){
	        		Intent intent = new Intent();
	    			intent.setClass(broadcastdetails.this, audioedit.class);

		        	intent.putExtra("filepath", ipadioApp.getRecordingsDirectory() +  "tempCacheAudio.mp3");
		        	intent.putExtra("broadcastid", broadcastItem.id);
	    			startActivity(intent);
	    			finish();
	        	} else {
		            File image = new File(ipadioApp.getRecordingsDirectory()
			        		+  soundcloundimage);
		            File myAudiofile = new File(ipadioApp.getRecordingsDirectory()
			        		+  "tempCacheAudio.mp3");
		            // Shares the local audio and artwork as file URIs, with the broadcast title,
		            // location and summary as extras.
		            Intent soundCloudIntent=new Intent("com.soundcloud.android.SHARE").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myAudiofile)).putExtra("com.soundcloud.android.extra.title", broadcastItem.title).putExtra("com.soundcloud.android.extra.where", broadcastItem.locationText).putExtra("com.soundcloud.android.extra.description", broadcastItem.summary).putExtra("com.soundcloud.android.extra.artwork",Uri.fromFile(image));
		            try{
		             // Throws ActivityNotFoundException when no installed app handles this action;
		             // the toast below reports that.
		             startActivityForResult(soundCloudIntent, 0);
		            } catch (ActivityNotFoundException e){
		            	Toast.makeText(broadcastdetails.this, "SoundCloud is not installed. Please install it and try again.", Toast.LENGTH_LONG).show();
		            }
	        		
	        	}
	        }
	 
	    }
	
    
	/**
	 * Pauses first so audio does not keep playing behind the share menu.
	 */
	public void butShare(View v){
		pauseplayer();
		clsSharer.showShareMenu(this, broadcastItem);
	}  
	
	/**
	 * Hands the id to the update screen and finishes this one.
	 */
	public void butModifyBroadcast(View v){
		Intent i = new Intent();
		i.setClass(this, broadcastupdate.class);
		i.putExtra("broadcastid", broadcastItem.id);
		startActivity(i);
		finish();
	}

	private ImageView playButton;
	private StreamingMediaPlayer audioStreamer;
	

	/**
	 * The listener above only starts deletion on "Yes".
	 */
	public void butDeleteBroadcast(View v){
		 new AlertDialog.Builder(this).setMessage("Are you sure you want to delete this broadcast?")
         .setPositiveButton("Yes", dialogClickListener)
         .setNegativeButton("Cancel", dialogClickListener).show();

	}
	
	/**
	 * Must run before the play listener is first used, because the listener dereferences
	 * playButton.
	 */
	private void initControls() {
		textStreamed = (TextView) findViewById(R.id.text_kb_streamed);
		textStreamed.setText("");    
		tvCurrentPlayback = (TextView) findViewById(R.id.tvCurrentPlayback);
		playButton = (ImageView) findViewById(R.id.button_play);

		
   	    playButton.setImageResource(R.drawable.playmedium);
   	    
		playButton.setOnClickListener(audioButtonListener);
	}
	
	private boolean isPlaying = false;
	/**
	 * Three states. With no player it creates one and starts streaming, a playing player is
	 * paused, and a paused player is resumed along with the progress updates.
	 */
	private View.OnClickListener audioButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(audioStreamer == null) {
				startStreamingAudio();
				playButton.setImageResource(R.drawable.pausemedium);
				// Disabled here. The button is also passed to the StreamingMediaPlayer
				// constructor, the only other holder of it in this code.
				playButton.setEnabled(false);
			}
			else if(audioStreamer.isPlaying()) {
				audioStreamer.pause();
				playButton.setImageResource(R.drawable.playmedium);
			}
			else {
				audioStreamer.start();
				audioStreamer.startPlayProgressUpdater();
				playButton.setImageResource(R.drawable.pausemedium);
			}
			
			isPlaying = !isPlaying;
		}
	};
	
	private void startStreamingAudio() {
		try {

			// Attached before the player exists; its callbacks dereference audioStreamer, which is
			// set a few lines below.
			sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				public void onStopTrackingTouch(SeekBar seekBar) {
					//Send seek request
					Log.i("SeekBar","Pickup");
					if (audioStreamer.isPlaying() == false){
						playButton.setImageResource(R.drawable.pausemedium);
					}
					Integer broadcastDuration = 0;
					if (broadcastItem.mp3URL.equals("") == false){
						broadcastDuration = broadcastItem.duration;
					} else {
						broadcastDuration = broadcastItem.videoDuration;
					}
					Log.i("testing", "Seek moving stopped: " + broadcastDuration + "#" + seekBar.getProgress() + "%");
					
					// Maps the 0..100 bar position to seconds. Example: 300 seconds at 40% is 120
					// seconds, sent as 120000 ms.
					int seconds = (int) (broadcastDuration * ((double)seekBar.getProgress()/100));
					Log.i("testing", "Seek moving stopped: " + seconds);
					audioStreamer.seekTo(seconds*1000);
					audioStreamer.start();
					audioStreamer.startPlayProgressUpdater();
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
					audioStreamer.isPlaying();
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
			});

			// Called from the listener only when the player is null, so this interrupt applies
			// only if it is called some other way.
			if (audioStreamer != null){
				audioStreamer.interrupt();
			}
			audioStreamer = new StreamingMediaPlayer(this,textStreamed,playButton, sbProgress, tvCurrentPlayback, videoView1, ScreenWidth, ga, MainScroller);
			// With an mp3 the audio stream plays from 0 with the audio duration. Otherwise the
			// video URL plays with the video duration, and the last flag is true for video.
			if (broadcastItem.mp3URL.equals("") == false){	
				Log.i("DownloadMP3",broadcastItem.mp3URL);
				audioStreamer.startStreaming(broadcastItem.mp3URL, 0, broadcastItem.duration,false);
			} else {
				Log.i("DownloadMP4",broadcastItem.videoURL);
				audioStreamer.startStreaming(broadcastItem.videoURL, 0, broadcastItem.videoDuration,true);
			}
		} catch (IOException e) {
			Toast.makeText(this, "Unable to play this broadcast. " +e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(getClass().getName(), "Error starting to stream audio.", e);
		} catch (NullPointerException e) {
			Toast.makeText(this, "Unable to play this broadcast. " +e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(getClass().getName(), "Error starting to stream audio.", e);
		}
		catch (Exception e) {
			Toast.makeText(this, "Unable to play this broadcast. " +e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(getClass().getName(), "Error starting to stream audio.", e);
		}
    }
	
	/**
	 * Posts the delete request and stores the outcome in responseCode and responseMessage: -3 for
	 * a connection error, -4 for bad JSON, -5 for anything else, -6 for a non-200 status, and
	 * otherwise the server's own Code.
	 */
	private class deleteBroadcast extends AsyncTask<Integer, Integer, Integer> {
		Integer responseCode=0;
		String responseMessage ="";
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        dialog = ProgressDialog.show(broadcastdetails.this, "", "Contacting server. Please wait.", true);
	        dialog.show();
	    }
		
		@Override
	    protected Integer doInBackground(Integer... params) {
		  
			try {
			
				HttpClient client = new DefaultHttpClient();  
		        // Limits only the time to connect, to 10 seconds; reading the response has no
		        // limit set here.
		        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		        try {
		        	
		        	Log.i("url",ipadioApp.apiUrl + "broadcasts/delete/" + params[0] + ".json");
		        	HttpPost post = new HttpPost(ipadioApp.apiUrl + "broadcasts/delete/" + params[0] + ".json");
		
					// The form body carries the device's udid.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
					nameValuePairs.add(new BasicNameValuePair("udid",ipadioApp.udid(getApplicationContext())));
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 
			        HttpResponse response = client.execute(post);
			        // Only HTTP 200 is parsed; any other status is reported as code -6 with the
			        // status number.
			        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				        InputStream instream = response.getEntity().getContent();
				        String result = ipadioApp.convertStreamToString(instream);
				        Log.i("ApiResponse",result);
				        JSONObject json = new JSONObject(result);
				        
				        // A Code value that is not an Integer throws ClassCastException, which the
				        // generic catch turns into -5.
				        if (json.has("Code")){
				        	responseCode = (Integer) json.get("Code");
				        	responseMessage = (String) json.get("Message");
				        }
				        
				        Log.i("ipadioCode:",responseCode.toString());
				        Log.i("ipadioCode:",responseMessage);
					} else {
						responseCode = -6;
						responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: " + response.getStatusLine().getStatusCode();
						Log.e("HTTP response not 200", "The api url could not be resolved or is not found.");
					}
			        
			    } catch (IOException e) {
			    	responseMessage = "Unable to make a connection to: '" +e.getMessage() + "'. Please check you are connected to the internet and then try again.";
			    	responseCode = -3;
			    	Log.e("IOException",e.getMessage(),e);
			    } catch (JSONException e) {
			    	responseMessage = "Returned data is not correctly formed. JSONException: " + e.getMessage();
			    	responseCode = -4;
			    	Log.e("JSONException",e.getMessage(),e);
			    } catch (Exception e){
			    	//other kind of exception to catch
			    	responseMessage = "Exception: " + e.getMessage();
			    	responseCode = -5;
			    	Log.e("Exception",e.getMessage(),e);
			    }
	        } catch (Exception e) {
	        	responseMessage = "Exception: " + e.getMessage();
	        	responseCode = -5;
				Log.e("deleteBroadcastException",e.getMessage(),e);
			}
			
			// The return value is unused; onPostExecute reads the fields.
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
		    dialog.dismiss();
		    
			// Zero or above counts as success. A 200 body without "Code" keeps the initial 0 and
			// counts as success, showing an empty toast.
			if (responseCode>=0){
				Toast.makeText(getBaseContext(), responseMessage, Toast.LENGTH_LONG).show();
				
				//Go back to broadcast listings, force a refresh.
				
		    	ipadioApp.currentChannelBroadcastsCache = null;
				
				Intent intent = new Intent();
				intent.setClass(broadcastdetails.this, broadcasts.class);
				startActivity(intent);
				finish();
			} else {				
				String msgDisplay = responseMessage;
				
				// Prefixes the code, as in "Error Code: -3" followed by the message on the next
				// line.
				msgDisplay = "Error Code: " + responseCode + "\n" + msgDisplay;
				
				AlertDialog alertDialog = new AlertDialog.Builder(broadcastdetails.this).create();
				// The OK button only closes the alert, leaving the user on this page.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				          return;
				      } 
				}); 
				alertDialog.setMessage(msgDisplay);
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Feeds the gallery one image per URL, loaded through the shared imageLoader.
	 */
	public class ImageAdapter extends BaseAdapter {
	    public ImageAdapter(Context c, String pics[]) {
	        mContext = c;
	        this.pics = pics;
	        TypedArray typedArray = c.obtainStyledAttributes(R.styleable.Gallery1);
	        mGalleryItemBackground = typedArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
	        typedArray.recycle();
	    }

	    public int getCount() {
	    	// One gallery item per URL, including any appended extra entry.
	    	return pics.length;
	    }

	    /**
	     * Positions double as items and ids; the URLs are read straight from pics in getView.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	        

	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new view is made on every call and convertView is ignored, so every scroll asks
	        // the loader again; cached images return at once.
	        ImageView i = new ImageView(mContext);
	        
	        Bitmap cachedImage = null;
            try
            {
                // On a cache miss the listener fills this view later; on a hit the bitmap is
                // applied just below.
                cachedImage = imageLoader.loadImage(
                		pics[position],new ImageThreadLoader.ImageLoadedListener() {
                    public void imageLoaded(Bitmap imageBitmap) {
                        i.setImageBitmap(imageBitmap);
                    }
                });
            }
            catch (MalformedURLException e)
            {
                Log.e("MalformedURLException", "Bad remote image URL: " + broadcastItem.imageUrlSmall, e);
            }
            if ( cachedImage != null )
            {
                i.setImageBitmap(cachedImage);
            }
            
	        
	        // Wrap-content sizing keeps the server-sized bitmaps at the pixel sizes requested in
	        // the URLs.
	        i.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));

	        return i;
	    }

	    private Context mContext;
	    String[] pics;

	    int mGalleryItemBackground;
	}
}
