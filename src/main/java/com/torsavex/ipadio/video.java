/*
 * Runs a landscape camera screen that previews the camera on a SurfaceView, records MP4 video with
 * microphone audio into the app's recordings directory, and then lets the user upload or discard
 * the file. Surface callbacks drive the camera: surfaceCreated opens camera 0, surfaceChanged
 * picks a preview size and frame rate and starts the preview, and surfaceDestroyed stops and
 * releases it. The record button starts recording only when the orientation listener last reported
 * 90 or 270 degrees. A second press or the 180 second limit stops it. The fields infoSizeX,
 * infoSizeY and videoFramesPerSecond are shared between preview setup and the recorder, so the
 * recorder uses the size and rate chosen for the preview.
 */
package com.torsavex.ipadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the SurfaceHolder callback in onCreate, so the camera is opened and
 * configured only once the preview surface exists.
 */
public class video extends Activity implements SurfaceHolder.Callback{

	private static final String TAG = "VIDEO_RECORDING";

	/**
	 * onCreate hides upload and cancel, and videoStopRecordingDisplayUpdate shows them once a
	 * recording ends.
	 */
	private ImageView ivRecordStop;
	private ImageView ivUpload;
	private ImageView ivLandscapeAdvice;
	private ImageView ivCancel;
	private ImageView ivCameraSwitch;

	private Camera mCamera;
	private MediaRecorder mediaRecorder;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;

	/**
	 * isRecording is true from a successful startRecording until the stop path runs;
	 * previewRunning tells setupCameraSettings and onDestroy whether stopPreview is needed.
	 */
	private boolean isRecording;
	private boolean previewRunning;

	/**
	 * onCreate replaces this with the device camera count; with one camera the switch button stays
	 * hidden, and butCameraSwitch cycles ids modulo this count.
	 */
	private int numberOfCameras = 1;

    /**
     * Bits per second handed to the recorder; setupCameraSettings replaces it when a channel gives
     * a bitrate above 1000, read as thousands, so 2000 becomes 2,000,000.
     */
    private int videoEncodingBitrate = 1500000;

    /**
     * Chosen video width and height, where a zero width means no size is picked yet. Only
     * butCameraSwitch resets them, so later surface changes keep the earlier choice. The surface
     * values are only shown in the log.
     */
    int infoSizeX = 0;
    int infoSizeY = 0;
    int infoSurfaceX = 0;
    int infoSurfaceY = 0;
    int currentCameraId = 0;


    Chronometer cTimer;
    /**
     * 180,000 ms, that is 180 seconds, the limit handed to MediaRecorder; the chronometer starts
     * blinking after 170 seconds, in the last ten seconds.
     */
    private final int maxDurationInMs = 180000;
    private final long maxFileSizeInBytes = 500000;
    /**
     * Zero means not chosen yet; setupCameraSettings then takes the first supported rate as its
     * starting point.
     */
    private int videoFramesPerSecond = 0;

    /**
     * Last bucketed device angle from the orientation listener: 0, 90, 180 or 270. It starts at 0,
     * so recording is refused until the sensor reports a landscape angle.
     */
    private int iOrientation;
    OrientationEventListener myOrientationEventListener ;



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//Keeps the activity in landscape, except on the Kindle Fire.
		if (!ipadioApp.isKindleFire)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onConfigurationChanged(newConfig);
		return;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, otherwise the request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!ipadioApp.isKindleFire)
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.video);

        cTimer = (Chronometer) findViewById(R.id.chronometer1);

		ivRecordStop = (ImageView) findViewById(R.id.ivRecord);
		ivUpload = (ImageView)findViewById(R.id.ivUpload);
		ivLandscapeAdvice = (ImageView)findViewById(R.id.ivLandscapeAdvice);
		ivCancel = (ImageView)findViewById(R.id.ivCancel);
		ivCameraSwitch = (ImageView)findViewById(R.id.ivCameraSwitch);

		ivUpload.setVisibility(View.GONE);
		ivCancel.setVisibility(View.GONE);

		surfaceView = (SurfaceView) this.findViewById(R.id.surface_camera);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are the surface type older Android versions require for a camera preview;
		// newer versions set it themselves and ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 1)
            ivCameraSwitch.setVisibility(View.GONE);

        myOrientationEventListener
                = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){

            @Override
            public void onOrientationChanged(int iAngle) {
                //Maps the angle in 15 degree steps to 0, 90, 180 or 270
                int[] iLookup = {0,0,0,90,90,90,90,90,90,180,180,180,180,180,180,270,270,270,270,270,270,0,0,0};
                // While the angle is unknown, for example with the device lying flat, the last
                // known orientation is kept.
                if (iAngle!= ORIENTATION_UNKNOWN){
                    int iNewOrientation = iLookup[iAngle / 15];
                    if (iOrientation!=iNewOrientation){
							iOrientation = iNewOrientation;
						  Log.i("sensor", ""+iOrientation);
                    }
                }

            }};

        // Without a usable sensor the listener is never enabled, iOrientation stays 0 and
        // butVideoControl refuses every recording.
        if(myOrientationEventListener.canDetectOrientation()){
            myOrientationEventListener.enable();
        }
    }

    /**
     * Works out the device's natural orientation by comparing the display rotation with the
     * current configuration. An unrotated or upside-down display that is landscape, or a 90 or 270
     * degree display that is portrait, means the natural orientation is landscape; every other
     * combination gives portrait.
     */
    public int getDeviceDefaultOrientation() {

		WindowManager lWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Configuration cfg = getResources().getConfiguration();
		int lRotation = lWindowManager.getDefaultDisplay().getRotation();

		if ((lRotation == Surface.ROTATION_0
				|| lRotation == Surface.ROTATION_180) && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if ((lRotation == Surface.ROTATION_90
				|| lRotation == Surface.ROTATION_270) && cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
		return Configuration.ORIENTATION_LANDSCAPE;
	}

    /**
     * Shows the chosen size and frame rate on screen; the surface size goes only to the log.
     */
    void displayInfoText(){
      TextView info = (TextView)findViewById(R.id.tvVideoInformation);
      info.setText("Video size: " + infoSizeX + " x "+infoSizeY + ". Frames per second: "
      + videoFramesPerSecond
         );
        Log.i("VideoInfo", "Video size: " + infoSizeX + " x "+infoSizeY + ". Frames per second: "
                + videoFramesPerSecond + " Surface Size: " + infoSurfaceX + " x "+infoSurfaceY + "."
        );

    }

    /**
     * Called after surfaceCreated and again on each later size or format change; each call
     * reconfigures and restarts the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        Log.i("VideoInfo", "SurfaceChanged");
        infoSurfaceX  = width;
        infoSurfaceY = height;

        setupCameraSettings();
    }

    /**
     * Does nothing without an open camera. Otherwise it stops a running preview, picks the video
     * size and frame rate, applies the preview size and restarts the preview on surfaceHolder.
     */
    private void setupCameraSettings(){

        if (mCamera != null) {
            Camera.Parameters p;

            if (previewRunning) {
                mCamera.stopPreview();
            }
            Log.i(TAG, "Surfaced Changed");

            int preferredVideoWidth = 0;
            int preferredVideoHeight = 0;

            // Every channel is scanned and later channels overwrite earlier ones, so the last
            // channel with both dimensions set decides the preferred size, and the last with a
            // bitrate above 1000 decides the bitrate.
            for (int i = 0; i < ipadioApp.userChannels.length; i++) {

                Log.i("ChannelVideoInfo", "Width: " + ipadioApp.userChannels[i].videoWidth
                    + " Height: " + ipadioApp.userChannels[i].videoHeight + " Bitrate: "+ ipadioApp.userChannels[i].videoBitrate);
                if ((ipadioApp.userChannels[i].videoWidth > 0) && (ipadioApp.userChannels[i].videoHeight > 0) ) {
                    preferredVideoWidth = ipadioApp.userChannels[i].videoWidth;
                    preferredVideoHeight = ipadioApp.userChannels[i].videoHeight;
                }

                if (ipadioApp.userChannels[i].videoBitrate > 1000)
                    videoEncodingBitrate = ipadioApp.userChannels[i].videoBitrate * 1000;

            }
            Log.i("videoEncodingBitrate", videoEncodingBitrate+" choosen.");

            final int preferredMinimumVideoWidth = 500;
            final int preferredMaximumVideoWidth = 640;
            final int preferredFramesPerSecond = 30;


            p = mCamera.getParameters();
            Log.i(TAG, "Get Parameters");
            List<Camera.Size> previewSizes = p.getSupportedPreviewSizes();

            // An exact width and height match among the supported preview sizes is used as it is.
            // Without a match infoSizeX keeps its value, and the fallback below runs only if that
            // value is still 0.
            if ((preferredVideoWidth > 0) && (preferredVideoHeight > 0)){
                for (int i = 0; i < previewSizes.size(); i++) {
                    Camera.Size s = previewSizes.get(i);
                    if ((s.width==preferredVideoWidth) && s.height == preferredVideoHeight){
                        infoSizeX = s.width;
                        infoSizeY = s.height;
                        Log.i("CameraSizes", (i + 1) + ") " + s.width + "x" + s.height + " choosen.");
                    }
                }
            }

            // Keeps the first size, then moves down while above 640 wide and up while below 500.
            // Within 501 to 640 it prefers a wider shape whose height-to-width ratio stays above
            // 0.56. For 1920x1080, 1280x720, 640x480, 640x360 and 320x240 the choice goes 1920,
            // 1280, 640x480, then 640x360 (ratio 0.5625, below 0.75); 320x240 is skipped, so the
            // result is 640x360.
            if (infoSizeX==0) {
                for (int i = 0; i < previewSizes.size(); i++) {
                    Camera.Size s = previewSizes.get(i);
                    Boolean improvementMade = false;

                    if (infoSizeX == 0) //Set the first found width to what is current
                        improvementMade = true;
                    else if ((infoSizeX > preferredMaximumVideoWidth) && (s.width < infoSizeX))   //If current is over max
                        improvementMade = true;
                    else if ((infoSizeX < preferredMinimumVideoWidth) && (s.width > infoSizeX))   //If current is below min
                        improvementMade = true;
                    else if ((s.width > preferredMinimumVideoWidth) && (s.width < preferredMaximumVideoWidth + 1)) {       //if within range
                        // Adding 0.0 forces floating division; integer division would give 0 for
                        // every landscape size.
                        float existingRatio = (float) ((infoSizeY + 0.0) / (infoSizeX + 0.0));
                        float newRatio = (float) ((s.height + 0.0) / (s.width + 0.0));
                        if ((newRatio > 0.56) && (newRatio < existingRatio))   //between 16:9 and 4:3
                            improvementMade = true;
                    }

                    if (improvementMade) {
                        infoSizeX = s.width;
                        infoSizeY = s.height;
                        Log.i("CameraSizes", (i + 1) + ") " + s.width + "x" + s.height + " choosen.");
                    } else
                        Log.i("CameraSizes", (i + 1) + ") " + s.width + "x" + s.height);
                }
            }

            // The starting rate moves toward 30. From below, any higher rate replaces it; from
            // above, only a lower rate that is still at least 30 does. Rates 15, 24, 30, 60 end at
            // 30; rates 60, 15 end at 60, since 15 would fall below 30. A rate kept from an
            // earlier call is the starting point instead of the first listed rate.
            List<Integer> frameRates = p.getSupportedPreviewFrameRates();

            for (int i = 0; i < frameRates.size(); i++) {
                Log.i("FrameRate Available", "" + String.valueOf(frameRates.get(i)));
                if (videoFramesPerSecond == 0)
                    videoFramesPerSecond = frameRates.get(i);
                else {
                    if (videoFramesPerSecond != preferredFramesPerSecond){

                        if ((videoFramesPerSecond < preferredFramesPerSecond) && (frameRates.get(i) > videoFramesPerSecond))
                            videoFramesPerSecond = frameRates.get(i);
                        else if ((videoFramesPerSecond > preferredFramesPerSecond) && (frameRates.get(i) < videoFramesPerSecond)){
                            if (frameRates.get(i)>= preferredFramesPerSecond)
                                videoFramesPerSecond = frameRates.get(i);
                        }
                    }
                }
            }

            displayInfoText();


            // Only the preview size goes to the camera parameters; the frame rate reaches the
            // recorder in setupRecording.
            p.setPreviewSize(infoSizeX, infoSizeY);

            mCamera.setParameters(p);

            // When setPreviewDisplay throws IOException the camera is released and set to null, so
            // the null checks in surfaceDestroyed and onDestroy skip it.
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
                Log.i(TAG, "setPreviewDisplay");
                mCamera.startPreview();
                Log.i(TAG, "startPreview");
                previewRunning = true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                if (mCamera != null)
                    mCamera.release();
                mCamera = null;
            }

        }
    }

    @Override
    public void onDestroy() {
        // The orientation listener is disabled so sensor callbacks stop with the activity. The
        // preview callback is cleared before release.
        myOrientationEventListener.disable();
        if(mCamera != null){
            if(previewRunning){
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
            }
            previewRunning = false;
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }

    /**
     * Each new surface reopens camera 0, and currentCameraId is reset to match, so a camera chosen
     * earlier with the switch is not kept. A thrown exception from Camera.open is only logged and
     * the activity stays open, while a null result shows a toast and finishes.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
     try{
         currentCameraId = 0;


         mCamera = Camera.open(currentCameraId);
         if(mCamera != null){
            Log.i(TAG, "Camera Opened");
         }
         else{
          Log.e(TAG, "Camera not available!");
          Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
          finish();
         }
       }  catch (Exception e){
        Log.e(TAG, "failed to open Camera");
        e.printStackTrace();
        if (mCamera != null)
            mCamera.release();
       }
    }

    /**
     * The preview is stopped before the surface it draws into goes away. A running recording is
     * stopped first, as the stop button does, so the camera is not released under it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (isRecording) {
            butVideoControl(ivRecordStop);
        }
        if(mCamera != null){
            mCamera.stopPreview();
        }
        previewRunning = false;
        if(mCamera != null){
            mCamera.release();
        }
    }


    /**
     * Offers the camera's supported colour effects in a dialog, each label with its first letter
     * upper-cased. A null list from getSupportedColorEffects shows the toast instead of the
     * dialog.
     */
    public void butCameraSettings(final View v) {
        CharSequence[] itemsColour;
        Camera.Parameters params = mCamera.getParameters();
        final List<String> colourEffects = params.getSupportedColorEffects();

        itemsColour = null;

        if (colourEffects != null) {

            itemsColour = new String[colourEffects.size()];

            for (int i = 0; i < colourEffects.size(); i++) {
                String upperString = colourEffects.get(i).substring(0, 1).toUpperCase()
                        + colourEffects.get(i).substring(1);
                itemsColour[i] = upperString;
                Log.i("ColourEffects", colourEffects.get(i));
            }
        }

        if (itemsColour != null) {
            final CharSequence[] items = itemsColour;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick a color");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();

                    // The clicked index maps back into a freshly fetched list of supported
                    // effects, in the same order as the labels, so the effect is set by its listed
                    // name.
                    Camera.Parameters params = mCamera.getParameters();
                    final List<String> colourEffects = params.getSupportedColorEffects();

                    params.setColorEffect(colourEffects.get(item).toLowerCase());
                    mCamera.setParameters(params);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
            Toast.makeText(getApplicationContext(), "No colour modes available", Toast.LENGTH_SHORT).show();


    }

    /**
     * Releases the current camera at once, then opens the next one 250 ms later on the main
     * thread. The switch button stays disabled through the reopen and another 500 ms so that quick
     * repeated taps cannot overlap.
     */
    public void butCameraSwitch(final View v) {

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;

        }

        //Reset the video size and frame rate so that they are chosen again
        infoSizeX  = 0;
        infoSizeY  = 0;
        videoFramesPerSecond = 0;

        ivCameraSwitch.setEnabled(false);

        final Handler handler1 = new Handler();
        final long delayInms1 = 250;
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // Cycles through all cameras: with two cameras the ids go 0, 1, 0.
                    int newId = (currentCameraId + 1) % numberOfCameras;
                    currentCameraId = newId;
                    Log.i("new camera id", "="+newId);

                    mCamera = Camera.open(newId);
                    // setupCameraSettings already attaches the display and starts the preview; the
                    // two calls after it repeat that on the same holder.
                    setupCameraSettings();
                    mCamera.setPreviewDisplay(surfaceHolder);
                    mCamera.startPreview();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (mCamera != null)
                        mCamera.release();
                    mCamera = null;
                }

                final Handler handler2 = new Handler();
                final long delayInms2 = 500;
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            ivCameraSwitch.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, delayInms2);

            }
        }, delayInms1);

    }

    /**
     * The first press starts recording, but only when iOrientation is 90 or 270; otherwise a toast
     * asks for landscape. When startRecording fails, nothing on screen changes. A press while
     * recording stops and releases the recorder before the shared display update.
     */
    public void butVideoControl(View v) {
        if (!isRecording) {
            if (((iOrientation==90) || (iOrientation==270)) == false){
                Toast.makeText(this, "You must record in landscape", Toast.LENGTH_LONG)
                        .show();
            }
            else if (startRecording()) {
                ivLandscapeAdvice.setVisibility(View.GONE);
                // Keeps the screen awake for the length of the recording.
                surfaceView.setKeepScreenOn(true);
                ivCameraSwitch.setVisibility(View.GONE);

                ivRecordStop.setImageResource(R.drawable.videostop);

                ivUpload.setVisibility(View.GONE);
                ivCancel.setVisibility(View.GONE);
            }
        } else {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            videoStopRecordingDisplayUpdate();
        }
    }

    /**
     * Shared by the stop button and the max-duration listener. The record button is hidden until
     * the recording is discarded or uploaded, so one recording is handled at a time. lock takes
     * the camera back from the recorder after the unlock in startRecording.
     */
    private void videoStopRecordingDisplayUpdate(){

        surfaceView.setKeepScreenOn(false);

        ivRecordStop.setImageResource(R.drawable.videorecord);
        ivRecordStop.setVisibility(View.INVISIBLE);

        ivUpload.setVisibility(View.VISIBLE);
        ivCancel.setVisibility(View.VISIBLE);
        if (numberOfCameras>1)
            ivCameraSwitch.setVisibility(View.VISIBLE);

        isRecording = false;
        cTimer.stop();
        mCamera.lock();
    }

    /**
     * A positive answer deletes the temporary recording and returns the screen to its ready state,
     * with the record button and landscape hint shown and the chronometer reset to zero; a
     * negative answer only closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    try {
                        File fDelete = new File(ipadioApp.getRecordingsDirectory()
                                + ipadioApp.getTempoaryVideoFileName());
                        // delete returns false rather than throwing when the file cannot be
                        // removed; that case is only logged.
                        if (fDelete.delete()) {
                            Log.i("Cleanup","mp4 recording file deleted "+ipadioApp.getRecordingsDirectory()
                                    + ipadioApp.getTempoaryVideoFileName());
                        } else {
                            Log.i("Cleanup","mp4 recording was not deleted "+ipadioApp.getRecordingsDirectory()
                                    + ipadioApp.getTempoaryVideoFileName());
                        }
                    }
                    catch (Exception e){
                        Log.i("Cleanup","Error delete recording mp4 file! "+ipadioApp.getRecordingsDirectory()
                                + ipadioApp.getTempoaryVideoFileName());
                    }

                    ivRecordStop.setVisibility(View.VISIBLE);
                    ivUpload.setVisibility(View.GONE);
                    ivLandscapeAdvice.setVisibility(View.VISIBLE);
                    ivCancel.setVisibility(View.GONE);

                    surfaceView.setKeepScreenOn(false);
                    cTimer.setBase(SystemClock.elapsedRealtime());
                    cTimer.stop();

                    Toast.makeText(getBaseContext(), "Recording discarded",
                            Toast.LENGTH_LONG).show();

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //Cancel button clicked
                    dialog.dismiss();
                    break;
            }
        }
    };

    public void butCancel(View v) {

        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to discard this recording?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener).show();

    }

    /**
     * Hands the recording path and format to uploaddetails and finishes this screen, so going back
     * from there does not return here.
     */
    public void butUpload(View v) {

        Intent intent = new Intent();
        intent.setClass(this, uploaddetails.class);
        intent.putExtra("filesrc", ipadioApp.getRecordingsDirectory() + "tempVideo.mp4");
        intent.putExtra("fileformat", "mp4");
        startActivity(intent);

        finish();

    }

    /**
     * Hides the chronometer, sleeps 250 ms on a separate thread, then posts the show back through
     * a Handler made on the main thread, where views must be touched. Called on every tick past
     * 170 seconds, so the timer flickers once a second.
     */
    private void blink() {
        cTimer.setVisibility(View.INVISIBLE);
        final Handler handler1 = new Handler();

        new Thread(new Runnable() {
            public void run() {
                long lTimeToBlink = 250;

                try {
                    Thread.sleep(lTimeToBlink);
                } catch (Exception e) {
                }

                handler1.post(new Runnable() {
                    public void run() {
                        cTimer.setVisibility(View.VISIBLE);

                    }
                });
            }
        }).start();
    }

    /**
     * Builds a new recorder into mediaRecorder, with the camera already unlocked. The calls follow
     * MediaRecorder's required order: sources, then output format, then encoders and their
     * settings, with everything set before prepare. Audio is mono AAC at 22,050 Hz and 96 kbps;
     * video uses the size, rate and bitrate picked in setupCameraSettings.
     */
    private void setupRecording(int videoEncoder){
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(mCamera);

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mediaRecorder.setAudioEncodingBitRate(96000);
        mediaRecorder.setAudioSamplingRate(22050);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mediaRecorder.setVideoEncoder(videoEncoder);
        mediaRecorder.setVideoFrameRate(videoFramesPerSecond);

        mediaRecorder.setVideoEncodingBitRate(videoEncodingBitrate);

        File recording = new File(ipadioApp.getRecordingsDirectory(),
                ipadioApp.getTempoaryVideoFileName());
        mediaRecorder.setOutputFile(recording.getPath());
        Log.i("MaxDurationInMs", maxDurationInMs+"ms");
        mediaRecorder.setMaxDuration(maxDurationInMs);

        mediaRecorder
                .setOnInfoListener(new MediaRecorder.OnInfoListener() {

                    @Override
                    public void onInfo(MediaRecorder mr, int what,
                                       int extra) {
                        // At 180 seconds the recorder stops on its own; this listener stops and
                        // releases it, then runs the same display update as the stop button.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            Log.v("VIDEOCAPTURE", "Maximum Duration Reached");
                            mr.stop();
                            mr.release();
                            videoStopRecordingDisplayUpdate();

                        }
                    }
                });

        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        mediaRecorder.setVideoSize(infoSizeX, infoSizeY);

        mediaRecorder.setAudioChannels(1);



    }



    /**
     * Unlocks the camera so MediaRecorder can take it, then tries the MPEG-4 SP encoder, and after
     * any exception a second recorder with the default encoder. Returns true once recording has
     * started and the chronometer runs. If the fallback throws IllegalStateException or
     * IOException, the camera is locked again and false is returned.
     */
    public boolean startRecording() {
        try {
            mCamera.unlock();
            try {
                setupRecording(MediaRecorder.VideoEncoder.MPEG_4_SP);
                mediaRecorder.prepare();
                mediaRecorder.start();
            }
            catch (Exception e) {
                e.printStackTrace();

                Log.i("MediaRecorderSetup", "VideoEncoder MPEG4 was probably unsuccessful. Now trying with VideoEncoder set to DEFAULT");

                // The first recorder is reset and released. setupRecording then puts a new
                // MediaRecorder in the field.
                mediaRecorder.reset();
                mediaRecorder.release();

                setupRecording(MediaRecorder.VideoEncoder.DEFAULT);
                mediaRecorder.prepare();
                mediaRecorder.start();

            }

            cTimer.setBase(SystemClock.elapsedRealtime());
            cTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                public void onChronometerTick(Chronometer chronometer) {
                    long myElapsedMillis = SystemClock.elapsedRealtime()
                            - cTimer.getBase();
                    long currentSecondsPassed = myElapsedMillis / 1000;
                    // Past 170 seconds every tick calls blink, a warning in the last ten seconds
                    // before the 180 second limit.
                    if (currentSecondsPassed > 170) {

                        blink();
                    }

                }
            });

            cTimer.start();
            isRecording = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            mCamera.lock();
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
            mCamera.lock();
            return false;
        }

        return true;
    }
}
