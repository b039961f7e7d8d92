/*
 * Collects the details for one recording before upload, either an audio recording (fileformat
 * "wav", with no "filesrc" extra) or a video named by the "filesrc" and "fileformat" intent
 * extras. For audio, the user can attach up to four images. For video, a thumbnail frame is taken
 * from the file instead. An optional location search runs MyLocation, and the fix is then
 * reverse-geocoded on a worker thread by getAddressFromLocation, which posts the address text to
 * GeocoderHandler for the tvLocation label. On upload, butUpload picks a channel and processUpload
 * prepares images and adds a database row on a worker thread. It then starts splitFile, which
 * splits the file, deletes temporary files, starts or queues the ipadioUploader service and opens
 * broadcastsupload. Several steps share the single dialog field: processUpload shows it and only
 * splitFile.onPostExecute dismisses it, while the image pickers and GetImages open and close it
 * the same way.
 */
package com.torsavex.ipadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class uploaddetails extends clsStandardPage {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell
     * whether the gallery or the camera returned.
     */
    private static final int GALLERY = 0, CAMERA = 1;
    /**
     * Static, so each onCreate reassigns them; processUpload reads their text from its worker
     * thread when writing the upload row.
     */
    private static EditText etTitle, etDescription, etTags;
    /**
     * Four thumbnail slots, indexed 0 to 3, where each index is the image button's tag minus one,
     * as computed in butImageChanger.
     */
    private ImageView[] broadcastsitemimage;
    /**
     * MediaStore Uri handed to the camera as its output target; it is saved in onSaveInstanceState
     * so the CAMERA branch of onActivityResult can still resolve it after the page is recreated.
     */
    private Uri imageUri;
    /**
     * Slot (0 to 3) that the current camera or gallery pick will fill; it stays null until
     * butImageChanger runs and is persisted with imageUri.
     */
    private Integer currentImgNo;
    /**
     * Static status label that moves from "Finding your location" to coordinates and then to an
     * address; the location callback and GeocoderHandler check it for null before writing.
     */
    public static TextView tvLocation;
    public static ProgressBar pbLoadingLocation;
    /**
     * Shared progress dialog; more than one code path may assign it, and whichever finishes later
     * dismisses the instance currently stored here.
     */
    ProgressDialog dialog;
    VideoView videoView1;

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myLocation != null) {
            myLocation.endSearch();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageUri != null) outState.putString("imageUri", imageUri.toString());
        if (currentImgNo != null) outState.putInt("currentImgNo", currentImgNo);
    }

    /**
     * Any configuration change reported to this activity re-requests portrait, as onCreate also
     * does.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Attached to all three text fields only in video mode. After an editor action, it asks the
     * video view to lay itself out again 750 ms later and moves focus from the summary to the tags
     * field. Returning false leaves the default handling of the action in place.
     */
    TextView.OnEditorActionListener resetVideoView = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
            // Created on the UI thread, so the delayed runnable runs there and may touch
            // videoView1.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Log.i("info", "edit finished");
                    videoView1.requestLayout();
                }
            }, 750);

            if (etDescription.hasFocus()) {
                etTags.requestFocus();
            }

            return false;
        }
    };

    /**
     * Search timeout in milliseconds: the first search gets 20 * 1000 = 20000 ms, and after the
     * first call it becomes 30000 ms for every retry.
     */
    int timeToSearch = 20 * 1000;
    /**
     * Latest fix, or null while searching or after a failure; processUpload reads it for the row's
     * latitude and longitude, and GeocoderHandler reads it for the provider label.
     */
    public static Location currentLocation;
    /**
     * Also called directly from onCreate with a null view, which onClick never reads. It clears
     * the old fix, unhooks the label's click so it cannot start a second search, and shows the
     * spinner. A failed search re-hooks the label so tapping it retries.
     */
    View.OnClickListener locationSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentLocation = null;
            tvLocation.setText("Finding your location");
            tvLocation.setOnClickListener(null);
            pbLoadingLocation.setVisibility(View.VISIBLE);
            //Get Location
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(final Location location) {
                    // All view updates are done through runOnUiThread, whichever thread delivers
                    // gotLocation.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (location != null) {
                                Log.i("LocationData", "" + location.getLatitude() + " " + location.getLongitude() + " from " + location.getProvider());
                                if (tvLocation == null) {
                                    //You have left
                                    return;
                                } else {
                                    currentLocation = location;
                                    // The spinner stays visible after the coordinates appear;
                                    // GeocoderHandler hides it once the address lookup reports
                                    // back.
                                    getAddressFromLocation(currentLocation, getApplicationContext(), new GeocoderHandler());
                                    // Each DecimalFormat("#.#####") keeps at most five decimals
                                    // and drops trailing zeros, so a latitude of 51.5073509 shows
                                    // as 51.50735 and 10.5 stays 10.5.
                                    tvLocation.setText("" + new DecimalFormat("#.#####").format(location.getLatitude()) + " " + new DecimalFormat("#.#####").format(location.getLongitude()) + " from " + location.getProvider());
                                }
                            } else {
                                tvLocation.setText("Sorry, problem getting your location. Try again?");
                                tvLocation.setOnClickListener(locationSearch);
                                pbLoadingLocation.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            };

            myLocation = new MyLocation();
            // The MyLocation instance is replaced on every run, so onDestroy can only end the most
            // recent search.
            myLocation.getLocation(uploaddetails.this, locationResult,timeToSearch);
            timeToSearch=30 * 1000;
        }
    };
    MyLocation myLocation;

    /**
     * Created on the UI thread inside the location callback, so handleMessage runs there even
     * though getAddressFromLocation sends from its own thread. Message what 1 carries the
     * "address" string and replaces the coordinate text; any other value leaves the coordinates
     * showing. The spinner is hidden in both cases.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String result;
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    result = bundle.getString("address");
                    // currentLocation is checked again because a retry may have cleared it while
                    // the geocode was running.
                    if (tvLocation != null && currentLocation != null) {
                        tvLocation.setText(result + " from " + currentLocation.getProvider());
                    }
                    break;
                default:
                    break;
            }
            if (pbLoadingLocation != null) {
                pbLoadingLocation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Player for the recorded audio; playbackListener creates it, and completion,
     * playbackStopListener or onPause release it and set it back to null.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Default "wav" means the audio flow; the "fileformat" extra replaces it, and "mp4" switches
     * on the video layout, the discard prompt in butCancel and the video cleanup in splitFile.
     */
    private String fileformat = "wav";
    /**
     * Path of the file to upload; while it is empty, processUpload uses
     * ipadioApp.ar.getLastAudioFile() and the picked images instead.
     */
    private String filesrc = "";
    ImageView ivPlayAudio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which is why the title bar is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



        setContentView(R.layout.uploaddetails);
        super.onCreate(savedInstanceState);

        // A page recreated while the camera or gallery was open gets back the photo's Uri and slot.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("imageUri") != null) imageUri = Uri.parse(savedInstanceState.getString("imageUri"));
            if (savedInstanceState.containsKey("currentImgNo")) currentImgNo = savedInstanceState.getInt("currentImgNo");
        }

        ivPlayAudio = (ImageView) this.findViewById(R.id.ivPlayAudio);
        videoView1 = (VideoView) findViewById(R.id.videoView1);
        videoView1.setVisibility(View.GONE);
        broadcastsitemimage = new ImageView[4];
        broadcastsitemimage[0] = (ImageView) findViewById(R.id.broadcastsitemimage1);
        broadcastsitemimage[1] = (ImageView) findViewById(R.id.broadcastsitemimage2);
        broadcastsitemimage[2] = (ImageView) findViewById(R.id.broadcastsitemimage3);
        broadcastsitemimage[3] = (ImageView) findViewById(R.id.broadcastsitemimage4);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        pbLoadingLocation = (ProgressBar) findViewById(R.id.pbLoadingLocation);

        // The "uselocation" preference defaults to true, so the search starts automatically unless
        // it has been switched off, in which case the label and spinner are hidden.
        Boolean useLocation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("uselocation", true);
        if (useLocation) {
            locationSearch.onClick(null);
        }else{
            tvLocation.setVisibility(View.GONE);
            pbLoadingLocation.setVisibility(View.GONE);
        }
        int descriptionRows = 3;

        Bundle bundle = getIntent().getExtras();

        // The file path and format are taken only when a non-empty "filesrc" extra is present;
        // without it the page stays in the audio flow.
        if (bundle != null && bundle.getString("filesrc") != null && bundle.getString("filesrc") != "") {
            filesrc = bundle.getString("filesrc");
            fileformat = bundle.getString("fileformat");
            // In video mode, the image row and the audio play button are hidden and the video
            // starts at once; no images are attached, and processUpload extracts a thumbnail
            // instead.
            if (fileformat.equals("mp4")) {
                LinearLayout linearLayoutImage = (LinearLayout) findViewById(R.id.linearLayoutImage);
                linearLayoutImage.setVisibility(View.GONE);
                ivPlayAudio.setVisibility(View.GONE);
                videoView1.setVisibility(View.VISIBLE);
                final MediaController mediaController = new MediaController(this, false);
                Log.i("VideoPosition", "" + videoView1.getTop() + " " + videoView1.getHeight());
                mediaController.setPadding(0,0,0,videoView1.getTop());


                // Touching the video hides the soft keyboard; returning false lets the touch
                // continue to the video view and its controller.
                videoView1.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent evt) {
                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        return false;
                    }
                });

                videoView1.setVideoPath(filesrc);

                videoView1.setMediaController(mediaController);
                videoView1.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(this.getClass().getName(), "prepared");
                        // The controller is anchored to the header only after the video is
                        // prepared.
                        mediaController.setAnchorView(findViewById(R.id.llheader));
                    }
                });
                videoView1.start();
            }
        }
        // The summary field is built in code by an ipadioApp helper with 3 rows and the hint
        // "Summary", then added to its container, unlike the title and tags fields, which come
        // from the layout.
        etDescription = ipadioApp.createMultiLineEditTextDoneButton(this, descriptionRows, "Summary", null);
        LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.linearLayoutDescription);
        linearLayout3.addView(etDescription);

        etTitle = (EditText) findViewById(R.id.etTitle);
        etTags = (EditText) findViewById(R.id.etTags);

        // Editor actions re-lay out the video only in video mode; audio mode attaches no listener.
        if (videoView1.getVisibility() == View.VISIBLE) {
            etTitle.setOnEditorActionListener(resetVideoView);
            etDescription.setOnEditorActionListener(resetVideoView);
            etTags.setOnEditorActionListener(resetVideoView);
        }
    }

    /**
     * Static helper that runs the Geocoder on a new thread and sends exactly one message to
     * handler from the finally block, whether the lookup returned, found nothing or threw
     * IOException. The text uses the second address line if present, otherwise the first, and then
     * appends ", " and the third line if present. For example, lines A, B, C give "B, C", and a
     * lone line A gives "A".
     */
    public static void getAddressFromLocation(final Location location, final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = "";
                try {
                    // Asks for at most one candidate address.
                    List addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = (Address) addressList.get(0);
                        if (address.getAddressLine(1) != null) {
                            result = result + address.getAddressLine(1);
                        } else if (address.getAddressLine(0) != null) {
                            result = address.getAddressLine(0);
                        }
                        if (address.getAddressLine(2) != null) {
                            result = result + ", " + address.getAddressLine(2);
                        }
                    }
                } catch (IOException e) {
                    Log.e("GeoCoding", "Impossible to connect to Geocoder", e);
                } finally {
                    Message msg = Message.obtain();
                    // Targeting the handler makes sendToTarget deliver the message on the
                    // handler's own thread, not on this worker.
                    msg.setTarget(handler);
                    // Only text longer than one character counts as a found address; an empty
                    // result, for example after IOException, sends what 0 with no data.
                    if (result.length() > 1) {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", result);
                        msg.setData(bundle);
                    } else
                        msg.what = 0;
                    msg.sendToTarget();
                }
            }
        };
        thread.start();
    }

    /**
     * A video asks for confirmation through dialogClickListener, which deletes the temporary
     * video; in audio mode the page closes at once and no file is touched here.
     */
    public void butCancel(View v){
        if (fileformat.equals("mp4")) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to discard this recording?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("Cancel", dialogClickListener).show();
        } else {
            finish();
        }
    }

    /**
     * Requires a title; the length is tested without trimming, so a title of spaces passes. With
     * more than one channel the user picks one; otherwise the upload goes to the current channel.
     */
    public void butUpload(View v) {
        if (etTitle.getText().toString().length() == 0) {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setMessage("Please enter a title for this broadcast.");
            alertDialog.show();
        } else {
            //Check if user has more than one channel, if they do ask where to upload to
            if (ipadioApp.userChannels.length > 1) {
                //We need to read in and prompt user for which channel to upload to
                final String channelTitles[] = new String[ipadioApp.userChannels.length];
                for (int i=0;i<ipadioApp.userChannels.length;i++){
                    channelTitles[i]=ipadioApp.userChannels[i].title;
                }
                AlertDialog.Builder channelChoice = new AlertDialog.Builder(this);
                channelChoice.setTitle("Upload to which channel?")
                        .setSingleChoiceItems(channelTitles, ipadioApp.getCurrentChannelPosition(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ListView lv = ((AlertDialog)dialog).getListView();
                                lv.setTag(new Integer(which));
                            }
                        })
                        .setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ListView lv = ((AlertDialog)dialog).getListView();
                                Integer selected = (Integer)lv.getTag();

                                // If the user never tapped an item, the tag is null and the
                                // preselected current position is used.
                                if (selected== null){
                                    selected = ipadioApp.getCurrentChannelPosition();
                                }

                                Log.i("Testing",""+selected);
                                Integer channelIdSelected = null;

                                // The chosen title is matched back to a channel id, and the first
                                // channel with that title wins, so two channels with the same
                                // title resolve to the earlier one. The match is also made the
                                // current channel before uploading.
                                for (int i=0;i<ipadioApp.userChannels.length;i++){
                                    if (channelTitles[selected].equals(ipadioApp.userChannels[i].title)){
                                        channelIdSelected = ipadioApp.userChannels[i].id;
                                        ipadioApp.setCurrentChannelId(channelIdSelected);
                                        break;
                                    }
                                }
                                processUpload(channelIdSelected);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                            }
                        });

                AlertDialog alertChannelChoice = channelChoice.create();
                alertChannelChoice.show();

            }else{
                processUpload(ipadioApp.getCurrentChannelId());
            }
        }
    }

    /**
     * Shows an indeterminate progress dialog, then works on a worker thread: it builds the
     * location strings, gets a unique reference, makes sure the uploads folder exists, prepares
     * the images or thumbnail, counts chunks and adds the database row. It then returns to the UI
     * thread to start splitFile. The dialog stays up until splitFile.onPostExecute dismisses it.
     */
    private void processUpload(final Integer channelId){
        dialog = ProgressDialog.show(this, "", "Preparing broadcast upload. Please wait.", true);
        Thread t = new Thread() {
            public void run() {

                // When no fix exists, empty strings are stored as the row's latitude and
                // longitude.
                String lat="";
                String lng="";
                if (currentLocation != null ) {
                    lat= Double.toString(currentLocation.getLatitude());
                    lng= Double.toString(currentLocation.getLongitude());
                }

                //Unique reference for this recording's upload
                final String fileReference = ipadioApp.getUniqueReference();
                File fileUploadsDirectory = new File(ipadioApp.getRecordingsDirectory(), ipadioApp.getUploadsFolderName()); //Get Recordings Directory
                if (!fileUploadsDirectory.exists()) {
                    fileUploadsDirectory.mkdirs();
                    Log.i("testing", "Creating uploads folder");
                }

                String imagesrc="";

                // Audio flow: the last recorded audio becomes the upload, and each non-empty image
                // slot is copied into the uploads directory.
                if (filesrc==""){
                    filesrc = ipadioApp.ar.getLastAudioFile();

                    //Copy selected image files to broadcasts folders and set them

                    if (newImageUri !=null) {
                        for (int i = 0; i < newImageUri.length; i++) {
                            if (newImageUri[i] != null && newImageUri[i]!="") {
                                // The directory string is joined directly to the file name, so it
                                // has to end with a path separator.
                                String imageFilePathLocation = ipadioApp.getUploadsDirectory();
                                // The slot index is kept in the name, so with reference R and
                                // images in slots 0 and 2 the copies are R_0.jpg and R_2.jpg.
                                String imageFileName = fileReference + "_" + i + ".jpg";
                                File fileImage = new File(imageFilePathLocation + imageFileName);
                                if (fileImage.exists()) {
                                    fileImage.delete();
                                }
                                try {
                                    fileImage.createNewFile();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                FileChannel fout = null;
                                FileChannel src = null;
                                try {
                                    fout = new FileOutputStream(fileImage).getChannel();
                                    src = new FileInputStream(newImageUri[i]).getChannel();
                                    // Copies the whole source file in one channel transfer
                                    // starting at offset 0.
                                    fout.transferFrom(src, 0, src.size());

                                    src.close();
                                    fout.close();

                                    // imagesrc becomes a comma-separated list of copied paths; a
                                    // path is added only after its copy succeeds, because the
                                    // append comes after transferFrom in the same try.
                                    if (imagesrc == "") {
                                        imagesrc = imageFilePathLocation + imageFileName;
                                    } else {
                                        imagesrc = imagesrc + "," + imageFilePathLocation + imageFileName;
                                    }

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // closeStreams runs in every case, including after both
                                    // channels were already closed on the success path.
                                    ipadioApp.closeStreams(src, fout);
                                }

                            }
                        }
                    }

                } else {
                    //Get image from video
                    try {
                        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

                        mRetriever.setDataSource(filesrc);
                        Bitmap thumb = mRetriever.getFrameAtTime(1,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        mRetriever.release();
                        if (thumb != null) {
                            //Save for loading to image fields
                            String imageFilePathLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "ipadioRecordings" + "/";
                            String imageFileName = fileReference + ".jpg";

                            File file = new File(Environment.getExternalStorageDirectory().getPath(), "ipadioRecordings");
                            if (!file.exists()) {
                                file.mkdirs();
                                Log.i("testing", "Creating folder");
                            }

                            File fileImage = new File(imageFilePathLocation + imageFileName);
                            if (fileImage.exists()) {
                                fileImage.delete();
                            }
                            fileImage.createNewFile();
                            FileOutputStream fout = new FileOutputStream(fileImage);

                            thumb.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                            fout.close();

                            imagesrc = imageFilePathLocation + imageFileName;
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }

                int fileSize = (int) new File(filesrc).length();

                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                // Chunks of 256000 bytes, rounded up: a 600000-byte file gives 600000 / 256000 =
                // 2.34, so 3 chunks, and a missing or empty file gives 0.
                double totalChunks = Math.ceil(fileSize / 256000.0); //(256 x 1000 byte) Chunks

                Log.i("Chunks:", "" + totalChunks);
                databaseHelper dd = new databaseHelper(uploaddetails.this);
                // Stores the reference, channel, chunk count, the three text fields, location, a
                // yyyyMMddHHmmss timestamp of now, the image paths and the format; splitFile and
                // the upload service use fileReference to find this row's files.
                dd.addUploadRow(fileReference, channelId, (int) totalChunks, etTitle.getText().toString(), etDescription.getText().toString(), etTags.getText().toString(), Integer.parseInt(ipadioApp.convertBooleanToString(false)), 1, 0, lat, lng, sdf.format(cal.getTime()),imagesrc,fileformat,0,"");

                // The AsyncTask is started from the UI thread, and the pending-upload counter goes
                // up by one before the split begins.
                runOnUiThread(new Runnable() {
                    public void run() {

                        splitFile id = new splitFile();

                        ipadioApp.setNoUploads(ipadioApp._noUploads + 1);
                        id.execute(filesrc, fileReference);

                    }
                });

            }

        };

        t.start();

    }

    /**
     * "Clear" is offered only when the slot already holds an image, as chosen in butImageChanger.
     */
    final CharSequence[] photoOptionsExisting = {"Camera", "Gallery", "Clear", "Cancel" };
    final CharSequence[] photoOptionsNotExisting = {"Camera", "Gallery", "Cancel"  };
    CharSequence[] dialogOptions = photoOptionsNotExisting;
    /**
     * Path per image slot, with "" meaning empty; GetImages.onPostExecute sets a slot, the Clear
     * option resets it, and processUpload copies every non-empty slot.
     */
    private String[] newImageUri = new String[]{"", "", "", ""};

    /**
     * The slot comes from the button's tag "1" to "4" minus one. Options are matched by their
     * text, and any choice other than Camera, Gallery or Cancel is treated as Clear, which empties
     * the slot and restores the placeholder drawable.
     */
    public void butImageChanger(View v) {
        currentImgNo = Integer.parseInt(v.getTag().toString()) - 1;

        dialogOptions = photoOptionsNotExisting;


        if (newImageUri[currentImgNo] != null && newImageUri[currentImgNo] != "") {
            dialogOptions = photoOptionsExisting;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please select image " + (currentImgNo + 1) + " location")
                .setItems(dialogOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        if (dialogOptions[item] == "Camera") {
                            ContentValues values = new ContentValues();
                            // Inserts an empty image entry to get a Uri for the camera to write
                            // into; that Uri is kept in imageUri for the CAMERA branch of
                            // onActivityResult.
                            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri), CAMERA);
                        } else if (dialogOptions[item] == "Gallery") {
                            startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY);
                        } else if (dialogOptions[item] == "Cancel") {

                        } else {
                            newImageUri[currentImgNo] = "";
                            broadcastsitemimage[currentImgNo].setImageResource(R.drawable.attachimage);
                        }
                    }

                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both branches resolve a file path on a worker thread, rotate the image file through
     * ipadioApp.rotateImage, and then run GetImages on the UI thread for currentImgNo, which shows
     * the thumbnail and records the path. A result other than RESULT_OK does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri selectedImageUri = data.getData();

                if (selectedImageUri != null) {

                    dialog = ProgressDialog.show(this, "", "Loading...", true);
                    Thread t = new Thread() {
                        public void run() {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // When the provider has no DATA column, the path is null and the copy
                            // below is used.
                            String path = columnIndex < 0 ? null : cursor.getString(columnIndex);
                            cursor.close();
                            // A provider that gives no file path: the picked image is copied into
                            // the recordings folder, and that copy is used instead.
                            if (path == null) {
                                // The copy is named by slot, so picking again for slot 1
                                // overwrites picked_1.jpg. The recordings directory string has to
                                // end with a separator.
                                path = ipadioApp.getRecordingsDirectory() + "picked_" + currentImgNo + ".jpg";
                                try {
                                    InputStream in = getContentResolver().openInputStream(selectedImageUri);
                                    FileOutputStream out = new FileOutputStream(path);
                                    ipadioApp.CopyStream(in, out);
                                    in.close();
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            final String filePath = path;
                            Log.v("Load Image", "Gallery File Path=====>>>" + filePath);

                            ipadioApp.rotateImage(filePath);

                            // Setting the path to imageview
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new GetImages(currentImgNo).execute(filePath);
                                }
                            });

                        }
                    };

                    t.start();
                }
            }
        }
        else if (requestCode == CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                dialog = ProgressDialog.show(this, "", "Loading...", true);
                Thread t = new Thread() {
                    public void run() {
                        // The camera returns no data Uri, so the path comes from imageUri, which
                        // survives recreation through the saved state.
                        Log.i("imageUri", imageUri.toString());
                        final String filePath = getRealPathFromURI(imageUri);
                        ipadioApp.rotateImage(filePath);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new GetImages(currentImgNo).execute(filePath);
                            }
                        });
                    }
                };
                t.start();
            }
        }
    }

    /**
     * Looks up the DATA column for the Uri with managedQuery, which leaves the cursor to the
     * activity, so it is not closed here; getColumnIndexOrThrow throws if the column is missing.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Used only by the video discard prompt in butCancel. "Yes" stops playback, deletes the
     * temporary video under its fixed name in the recordings directory (not filesrc), shows a
     * toast and closes the page. "Cancel" only dismisses the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    if (videoView1 != null) {
                        videoView1.stopPlayback();
                    }
                    try {
                        File fileVideo = new File(ipadioApp.getRecordingsDirectory() + ipadioApp.getTempoaryVideoFileName());
                        fileVideo.delete();
                        Log.i("Cleanup", "video file deleted " + ipadioApp.getRecordingsDirectory() + ipadioApp.getTempoaryVideoFileName());
                    }catch (Exception e) {
                        Log.i("Cleanup", "Error delete playback video file! " + ipadioApp.getRecordingsDirectory() + ipadioApp.getTempoaryVideoFileName());
                    }
                    Toast.makeText(getBaseContext(), "Recording discarded", Toast.LENGTH_LONG).show();

                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Only the first play comes through this method; after that, clicks on ivPlayAudio are routed
     * by swapping its listener between playbackListener and playbackStopListener.
     */
    public void butAudioPlay(View v) {
        playbackListener.onClick(v);
    }

    View.OnClickListener playbackListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A new player is made for each play, and prepare() loads the last audio file
            // synchronously before start.
            mPlayer = new MediaPlayer();
            mPlayer.reset();
            try {
                    mPlayer.setDataSource(ipadioApp.ar.getLastAudioFile());
                    Log.i("AudioPlayback", "Set playback to wav file.");

                // When playback finishes, the player is released and the button is reset to play,
                // clearing keep-screen-on and restoring the start listener.
                mPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                        Log.i("AudioPlayback", "Playback has finished.");
                        mPlayer = null;
                        ivPlayAudio.setBackgroundResource(R.drawable.playmedium);
                        ivPlayAudio.setKeepScreenOn(false);
                        ivPlayAudio.setOnClickListener(playbackListener);
                    }
                });

                mPlayer.prepare();

                mPlayer.start();
                Log.i("AudioPlayback", "Playback has started.");

                // While audio plays, the button shows the stop icon, keeps the screen on and
                // routes its click to playbackStopListener.
                ivPlayAudio.setBackgroundResource(R.drawable.stopmedium);
                ivPlayAudio.setKeepScreenOn(true);
                ivPlayAudio.setOnClickListener(playbackStopListener);
            } catch (IOException e) {
                Log.e("Audio Playback", "prepare() failed");
                mPlayer.release();
                mPlayer = null;
            }
        }
    };

    /**
     * Stops and releases only a player that is playing; the field is set to null and the button is
     * reset to play in every case.
     */
    View.OnClickListener playbackStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            if ((mPlayer != null) && (mPlayer.isPlaying())) {
                mPlayer.stop();
                mPlayer.release();
                Log.i("AudioPlayback", "Playback has finished.");
            }
            mPlayer = null;

            ivPlayAudio.setBackgroundResource(R.drawable.playmedium);
            ivPlayAudio.setKeepScreenOn(false);
            ivPlayAudio.setOnClickListener(playbackListener);
        }
    };

    /**
     * Loads one slot's bitmap off the UI thread. The slot is captured at construction, so a later
     * change to the activity's currentImgNo does not redirect it. The path is stored in
     * newImageUri only in onPostExecute, on the UI thread, once the bitmap has been loaded.
     */
    public class GetImages extends AsyncTask<String, Void, Void> {
        Bitmap bitmap;
        String ImagrUri;
        Integer currentImgNo;

        public GetImages(Integer currentImgNo) {
            this.currentImgNo = currentImgNo;
        }

        @Override
        protected void onPreExecute() {
            // Reuses the dialog that onActivityResult already opened and opens its own only when
            // none is showing.
            if (null == dialog || !dialog.isShowing()) {
                dialog = ProgressDialog.show(uploaddetails.this, "", "Loading...", true);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            ImagrUri = params[0].toString().trim();
            Resources r = getResources();
            bitmap = ipadioApp.getImagesBackgroundAsyncTask(ImagrUri, r);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // NOTE: You can call UI Element here.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The slot's path is recorded together with its bitmap, so processUpload copies only
            // images that were shown.
            if (broadcastsitemimage != null) {
                broadcastsitemimage[currentImgNo].setImageBitmap(bitmap);
                newImageUri[currentImgNo] = ImagrUri;
            }
        }
    }

    /**
     * Started by processUpload with the upload path and the reference. In the background it splits
     * the file, deletes temporary files and resets the recording state. onPostExecute then closes
     * processUpload's dialog, starts the upload service or only reports the upload as queued,
     * opens broadcastsupload and finishes this page.
     */
    private class splitFile extends AsyncTask<String, Integer, Integer> {
        String fileNameToUpload;
        String fileReferenceToUpload;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            fileNameToUpload = params[0];
            fileReferenceToUpload = params[1];
            Log.i("doInBackground", fileNameToUpload);

            // The split runs before any deletion below, so the source is read before temporary
            // files are removed.
            ipadioApp.splitFileForUploading(fileNameToUpload, fileReferenceToUpload);

            //Remove temporary recording files
            try {
                if (ipadioApp.ar !=null){
                    try {
                        File file = new File(ipadioApp.ar.getTempPlaybackfile());
                        file.delete();
                        Log.i("Cleanup", "wav playback file deleted " + ipadioApp.ar.getTempPlaybackfile());
                    }
                    catch (Exception e) {
                        Log.i("Cleanup", "Error delete playback wav file! " + ipadioApp.ar.getTempPlaybackfile());
                    }

                    try {
                        File file = new File(ipadioApp.ar.getLastTempRawAudioFile());
                        file.delete();
                        Log.i("Cleanup", "raw file deleted " + ipadioApp.ar.getLastTempRawAudioFile());
                    }
                    catch (Exception e) {
                        Log.i("Cleanup", "Error delete temp file! " + ipadioApp.ar.getLastTempRawAudioFile());
                    }
                }

                // The temporary video is deleted only when the uploaded mp4 path lies under the
                // recordings directory; a video from anywhere else is left alone.
                if (fileformat.equals("mp4") && filesrc.contains(ipadioApp.getRecordingsDirectory())) {
                    try {
                        File fileVideo = new File(ipadioApp.getRecordingsDirectory() + ipadioApp.getTempoaryVideoFileName());
                        fileVideo.delete();
                        Log.i("Cleanup", "video file deleted " + ipadioApp.getRecordingsDirectory() + ipadioApp.getTempoaryVideoFileName());
                    }catch (Exception e) {
                        Log.i("Cleanup", "Error delete playback video file! " + ipadioApp.getRecordingsDirectory() + ipadioApp.getTempoaryVideoFileName());
                    }
                }

                // Clears the shared recording flag and ipadioApp.ar after cleanup, even though a
                // failure above may have skipped some deletions.
                ipadioApp.recordingStarted = false;
                ipadioApp.ar = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Close the progress dialog
            dialog.dismiss();
            // When uploading is not allowed, no service is started and only the toast reports a
            // queued upload; the row added in processUpload remains.
            if (ipadioApp.uploadingAllowed(getApplicationContext())) {
                Intent i = new Intent(getApplicationContext(), ipadioUploader.class);
                i.putExtra("fileReference", fileReferenceToUpload);
                startService(i);
                Log.i("UploadService", "IntentStart");
                Toast.makeText(getBaseContext(), "Upload started", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), "Upload queued", Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent();
            intent.setClass(uploaddetails.this, broadcastsupload.class);
            startActivity(intent);
            finish();
        }
    }

}
