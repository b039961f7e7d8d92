/*
 * Edits one broadcast's title, summary, tags, live flag and up to four images, then sends the
 * changes to the server. onCreate finds the broadcast by its id extra in the shared channel
 * broadcast cache and fills the form. Tapping an image slot sets currentImgNo and opens a menu. A
 * camera or gallery result is reoriented on a worker thread, and GetImages then shows a thumbnail
 * and records the file path in newImageUri. butSave runs updateBroadcast, which posts the text
 * fields and then the image changes recorded in newImageUri, and on success either patches or
 * clears the cache before opening the details page.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class broadcastupdate extends clsStandardPage {

	private clsBroadcasts broadcastItem; // The broadcast being edited

	private EditText etDescription;
	private EditText etTitle;
	private EditText etTags;
	private CheckBox chkLive;
	/**
	 * Four image slots, created only when the broadcast has no video URL; otherwise this stays
	 * null, which GetImages.onPostExecute checks before touching a slot.
	 */
	private ImageView[] broadcastsitemimage;
	/**
	 * Per-slot edit state: "" means unchanged, "-1" means cleared by the user, and any other value
	 * is the local file path of a new image to upload.
	 */
	private String[] newImageUri = new String[] { "", "", "", "" };
	/**
	 * Server thumbnail URLs copied in onCreate; butImageChanger uses them to decide whether a slot
	 * already holds an image, and slots past the broadcast's images stay "".
	 */
	private String[] originalImageUri = new String[] { "", "", "", "" };
	/**
	 * Zero-based slot index set by butImageChanger and kept in instance state, so a camera or
	 * gallery result is applied to the slot the user tapped.
	 */
	private Integer currentImgNo;
	private ImageThreadLoader imageLoader = new ImageThreadLoader();
	/**
	 * Progress dialog shared by the gallery and camera handlers, GetImages and updateBroadcast;
	 * each shows or replaces it and the onPostExecute methods dismiss it.
	 */
	ProgressDialog dialog;
	/**
	 * Read with getBoolean, so it is false when the extra is absent; butCancel then returns to the
	 * details page rather than the broadcast list.
	 */
	Boolean broadcastlistingsource;
	/**
	 * Menu for a slot that already shows an image; its extra "Clear" item is handled by the final
	 * else branch of the dialog listener.
	 */
	final CharSequence[] photoOptionsExisting = { "Camera", "Gallery", "Clear",
			"Cancel" };
	final CharSequence[] photoOptionsNotExisting = { "Camera", "Gallery",
			"Cancel" };
	/**
	 * The dialog listener indexes this field, so item numbers refer to whichever array
	 * butImageChanger assigned last.
	 */
	CharSequence[] dialogOptions = photoOptionsNotExisting;

	/**
	 * Opens the details page for the broadcast being edited and closes this page; unlike butCancel
	 * it ignores broadcastlistingsource.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent();
			myIntent.setClass(broadcastupdate.this, broadcastdetails.class);
			myIntent.putExtra("broadcastid", broadcastItem.id);
			startActivity(myIntent);
			finish();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keep the screen in portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before the content view is set, so this
		// call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.broadcastupdate);
		super.onCreate(savedInstanceState);
		// A camera or gallery answer may reach a page recreated meanwhile.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("imageUri") != null)
				imageUri = Uri.parse(savedInstanceState.getString("imageUri"));
			if (savedInstanceState.containsKey("currentImgNo"))
				currentImgNo = savedInstanceState.getInt("currentImgNo");
		}
		Bundle b = getIntent().getExtras();
		// A missing extras bundle, or a broadcast id of zero or less (getInt defaults to 0), sends
		// the user back to the broadcast list.
		if ((b == null) || (b.getInt("broadcastid", 0) <= 0)) {
			Toast.makeText(this, "No broadcast selected", Toast.LENGTH_SHORT)
					.show();
			Intent myIntent = new Intent();
			myIntent.setClass(this, broadcasts.class);
			startActivity(myIntent);
			finish();
		} else {

			broadcastlistingsource = b.getBoolean("broadcastlistingsource");

			// Linear search of the cached channel broadcasts by id, stopping at the first match; a
			// null cache or an absent id leaves broadcastItem null and leads to the branch below.
			if (ipadioApp.currentChannelBroadcastsCache != null) {
				for (int i = 0; i < ipadioApp.currentChannelBroadcastsCache.length; i++) {
					if (ipadioApp.currentChannelBroadcastsCache[i].id == b
							.getInt("broadcastid")) {
						broadcastItem = ipadioApp.currentChannelBroadcastsCache[i];
						break;
					}
				}
			}
			if (broadcastItem == null) {
				Toast.makeText(this, "Unable to find broadcast information",
						Toast.LENGTH_SHORT).show();
				Intent myIntent = new Intent();
				myIntent.setClass(this, broadcasts.class);
				startActivity(myIntent);
				finish();
			} else {
				// Set Screen details
				etTitle = (EditText) findViewById(R.id.etTitle);
				etTitle.setText(broadcastItem.title);
				TextView tvBroadcastDetailDateRelative = (TextView) findViewById(R.id.tvBroadcastDetailDateRelative);
				tvBroadcastDetailDateRelative
						.setText(broadcastItem.relativeStart);

				// The summary field is built in code as a four-line edit text and placed into the
				// description container, not taken from the layout.
				etDescription = ipadioApp.createMultiLineEditTextDoneButton(
						broadcastupdate.this, 4, "Summary", null);
				LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.linearLayoutDescription);
				linearLayout3.addView(etDescription);
				etDescription.setText(broadcastItem.summary);
				etTags = (EditText) findViewById(R.id.etTags);
				etTags.setText(broadcastItem.tags);
				chkLive = (CheckBox) findViewById(R.id.chkLive);
				chkLive.setChecked(broadcastItem.live);
				// Broadcasts with a video URL hide the whole image section, so no slots are wired
				// up for them.
				if (broadcastItem.videoURL.length() > 0) {
					findViewById(R.id.linearLayoutImage).setVisibility(
							View.GONE);
				} else {
					broadcastsitemimage = new ImageView[4];
					broadcastsitemimage[0] = (ImageView) findViewById(R.id.broadcastsitemimage1);
					broadcastsitemimage[1] = (ImageView) findViewById(R.id.broadcastsitemimage2);
					broadcastsitemimage[2] = (ImageView) findViewById(R.id.broadcastsitemimage3);
					broadcastsitemimage[3] = (ImageView) findViewById(R.id.broadcastsitemimage4);
					setCurrentBroadcastImages();

					// Only the first four URLs are copied; for example, a broadcast with six
					// images fills slots 0 to 3 and ignores the remaining two.
					if (broadcastItem.imageUrlSmall.length > 0) {
						for (int i = 0; i < broadcastItem.imageUrlSmall.length; i++) {
							if (i <= 3)
								originalImageUri[i] = broadcastItem.imageUrlSmall[i];
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the keys that onCreate reads back, so the camera output Uri and the chosen slot
	 * survive the activity being recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (imageUri != null)
			outState.putString("imageUri", imageUri.toString());
		if (currentImgNo != null)
			outState.putInt("currentImgNo", currentImgNo);
	}

	private void setCurrentBroadcastImages() {
		// Set up the broadcast images
		for (int i = 0; i < broadcastsitemimage.length; i++) {
			changeBroadcastImage(i);
		}
	}

	/**
	 * Slot i shows the remote thumbnail only when a URL exists for it and its association id is
	 * positive; otherwise it shows the attach placeholder. A bitmap returned directly by the
	 * loader is set at once, and one delivered later goes through the listener.
	 */
	private void changeBroadcastImage(int i) {
		Bitmap bm = null;
		if (broadcastItem.imageUrlSmall != null
				&& broadcastItem.imageUrlSmall.length > i
				&& broadcastItem.imageUrlSmall[i] != null
				&& broadcastItem.imageUrlSmall[i] != ""
				&& broadcastItem.imageUrlSmallAssocId[i] > 0) {
			try {
				bm = this.imageLoader.loadImage(broadcastItem.imageUrlSmall[i],
						new ImageThreadLoader.ImageLoadedListener() {
							public void imageLoaded(Bitmap imageBitmap) {
								broadcastsitemimage[i]
										.setImageBitmap(imageBitmap);
							}
						});
			} catch (MalformedURLException e) {
				Log.e("MalformedURLException",
						"Bad remote image URL: "
								+ broadcastItem.imageUrlSmall[i], e);
			}
			if (bm != null) {
				broadcastsitemimage[i].setImageBitmap(bm);
			}
		} else {
			broadcastsitemimage[i].setImageResource(R.drawable.attachimage);

		}
	}

	/**
	 * The view tag holds a one-based slot number; for example, tag "3" gives currentImgNo 2 and
	 * the title "Please select image 3 location".
	 */
	public void butImageChanger(View v) {

		final String tag = v.getTag().toString();
		currentImgNo = Integer.parseInt(tag);
		currentImgNo--;
		Boolean isAssocId0 = false;

		// A slot whose association id is 0 counts as empty even when it has a URL; the length
		// check keeps the index inside the id array.
		if (broadcastItem.imageUrlSmallAssocId.length >= currentImgNo + 1
				&& broadcastItem.imageUrlSmallAssocId[currentImgNo] == 0) {
			isAssocId0 = true;
		}
		dialogOptions = photoOptionsNotExisting;
		// Offers Clear when a new image has been picked, or when the slot is unchanged and still
		// has a server image with a non-zero association id.
		if ((newImageUri[currentImgNo] != null
				&& newImageUri[currentImgNo] != "" && newImageUri[currentImgNo] != "-1")
				|| (newImageUri[currentImgNo] == ""
						&& originalImageUri[currentImgNo].length() > 0 && !isAssocId0)) {
			dialogOptions = photoOptionsExisting;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please select image " + (currentImgNo + 1)
				+ " location").setItems(dialogOptions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (dialogOptions[item] == "Camera") {
							ContentValues values = new ContentValues();
							// Inserts an empty MediaStore row so the camera writes the photo
							// there; imageUri is read again in onActivityResult and saved across
							// recreation.
							imageUri = getContentResolver()
									.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											values);
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE)
									.putExtra(MediaStore.EXTRA_OUTPUT,
											imageUri);
							startActivityForResult(intent, CAMERA);
						} else if (dialogOptions[item] == "Gallery") {
							startActivityForResult(
									new Intent(
											Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
									GALLERY);
						} else if (dialogOptions[item] == "Cancel") {

						} else {
							// The remaining option is Clear: it marks the slot "-1", which
							// updateBroadcast can turn into a delete request, and puts the
							// placeholder back.
							newImageUri[currentImgNo] = "-1";
							broadcastsitemimage[currentImgNo]
									.setImageBitmap(null);
							broadcastsitemimage[currentImgNo]
									.setImageResource(R.drawable.attachimage);
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Request codes used to tell the gallery and camera results apart in onActivityResult.
	 */
	private static final int GALLERY = 0, CAMERA = 1;
	private Uri imageUri;

	/**
	 * Both branches work the same way on a worker thread. Each resolves a file path, reads its
	 * EXIF orientation (falling back to ORIENTATION_NORMAL if that fails), passes the path with
	 * 1024 to applyOrientation and hands the bitmap to saveUpdatedFile. Each then switches to the
	 * UI thread to start GetImages, because an AsyncTask must be started on the main thread.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case GALLERY:
			if (resultCode == RESULT_OK) {
				final Uri selectedImageUri = data.getData();
				if (null != selectedImageUri) {
					// This dialog is shown before the thread starts; GetImages.onPreExecute finds
					// it showing and does not open a second one.
					dialog = ProgressDialog.show(this, "", "Loading...", true);
					Thread t = new Thread() {
						public void run() {
					          // The MediaStore DATA column holds the file path behind the picked
					          // content Uri, which the file-based decoding below needs.
					          String[] filePathColumn = { MediaStore.Images.Media.DATA };
					          Cursor cursor =
					          getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
					          cursor.moveToFirst();
					          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					          final String filePath = cursor.getString(columnIndex);
					          cursor.close();
					          Log.v("Load Image", "Gallery File Path=====>>>" + filePath);
					          int imgOrientation=ExifInterface.ORIENTATION_NORMAL;
					          try{
					           imgOrientation = ipadioApp.resolveBitmapOrientation(new File(filePath));
					           Log.i("PhotoInfo",String.valueOf(imgOrientation));
					          }catch(IOException e){
					        	  e.printStackTrace();
					          }catch(Exception e){
					        	  e.printStackTrace();
					          }

					       	  Bitmap bOut = ipadioApp.applyOrientation(filePath, imgOrientation,1024);
					       	  
					       	  ipadioApp.saveUpdatedFile(filePath, bOut);
							runOnUiThread(new Runnable() {
								public void run() {
									// currentImgNo is read when this runnable runs on the UI
									// thread, so the image goes into the slot that is current at
									// that moment.
									new GetImages(currentImgNo)
											.execute(filePath);
								}
							});
						}
					};
					t.start();
				}
			}
			break;
		case CAMERA:
			if (resultCode == RESULT_OK) {
				dialog = ProgressDialog.show(this, "", "Loading...", true);
				Thread t = new Thread() {
					public void run() {
						Log.i("imageUri", imageUri.toString());
						int imgOrientation=ExifInterface.ORIENTATION_NORMAL;
						// imageUri was set when the Camera option was chosen, or restored by
						// onCreate if the page was recreated.
						final String imageurl = getRealPathFromURI(imageUri);
						try{

				        	  imgOrientation = ipadioApp.resolveBitmapOrientation(new File(imageurl));
				        	   
			     		      Log.i("PhotoInfo",String.valueOf(imgOrientation));
				          }catch(IOException e){
				        	  e.printStackTrace();
				          }catch(Exception e){
				        	  e.printStackTrace();
				          }
						Log.i("Orientation Info: ", "" + imgOrientation);
			       	  Bitmap bOut = ipadioApp.applyOrientation(imageurl, imgOrientation,1024);

			       	  ipadioApp.saveUpdatedFile(imageurl, bOut);
						runOnUiThread(new Runnable() {
							public void run() {
								new GetImages(currentImgNo).execute(imageurl);
							}
						});
					}
				};
				t.start();

			}
			break;

		}
	}

	/**
	 * Returns the DATA column of the first row for the Uri; managedQuery ties the cursor's
	 * lifetime to this activity.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Decodes a picked file into a 100dp square thumbnail off the UI thread and assigns it to the
	 * slot captured at construction, which may differ from the outer currentImgNo by the time it
	 * finishes.
	 */
	public class GetImages extends AsyncTask<String, Void, Void> {

		Bitmap bitmap;
		Integer currentImgNo;
		String ImagrUri;

		public GetImages(Integer currentImgNo) {
			this.currentImgNo = currentImgNo;
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(broadcastupdate.this, "",
						"Loading...", true);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			ImagrUri = params[0].toString().trim();
			int imageSizeDP = 100;
			Resources r = broadcastupdate.this.getResources();
			// Converts 100dp to pixels for this screen; for example, a density of 2.0 gives 200
			// px.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					imageSizeDP, r.getDisplayMetrics());
			int imageSizePx = Math.round(px);
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(ImagrUri, o);
			// The new size we want to scale to
			final int REQUIRED_SIZE = imageSizePx;
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			// Doubles the sample size while both halved sides stay at or above the target. For a
			// 3000x2000 file with a 200 px target: 1500x1000 (scale 2), 750x500 (4), 375x250 (8);
			// the next half, 187, is below 200, so decoding uses scale 8.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			Bitmap bitmapTmp = BitmapFactory.decodeFile(ImagrUri, o2);
			// Stretches the sampled bitmap to an exact square, so aspect ratio is not kept; the
			// intermediate bitmap is then recycled.
			bitmap = Bitmap.createScaledBitmap(bitmapTmp, imageSizePx,
					imageSizePx, false);
			bitmapTmp.recycle();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing())
				dialog.dismiss();
			if (broadcastsitemimage != null) {
				Log.i("Info", "Set image: " + bitmap.getHeight());
				broadcastsitemimage[currentImgNo].setImageBitmap(bitmap);
				// Recording the path marks the slot as changed, which is what updateBroadcast
				// later uploads.
				newImageUri[currentImgNo] = ImagrUri;
			}
		}
	}

	/**
	 * A title left as loaded is refused unless its titleSource is "user"; otherwise the task gets
	 * title, summary, live and tags, in the order doInBackground reads params 0 to 3.
	 */
	public void butSave(View v) {

		if (etTitle.getText().toString().equals(broadcastItem.title)
				&& (!broadcastItem.titleSource.equals("user"))) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setButton("OK",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alertDialog.setMessage("You must update the title for this broadcast.");
			alertDialog.show();
		} else {
			updateBroadcast id = new updateBroadcast(newImageUri,
					broadcastItem.imageUrlSmall);
			id.execute(etTitle.getText().toString(), etDescription.getText()
					.toString(), ipadioApp.convertBooleanToString(chkLive
					.isChecked()), etTags.getText().toString());
		}
	}

	/**
	 * Goes back to the list when opened from it, otherwise to this broadcast's details, and closes
	 * the edit page.
	 */
	public void butCancel(View v) {
		Intent myIntent = new Intent();
		if (broadcastlistingsource) {
			myIntent.setClass(this, broadcasts.class);
		} else {
			myIntent.setClass(this, broadcastdetails.class);
			myIntent.putExtra("broadcastid", broadcastItem.id);
		}
		startActivity(myIntent);
		finish();

	}

	/**
	 * Results travel through fields rather than the return value. responseCode comes from the
	 * server's Code, or is -3 for I/O errors, -4 for malformed JSON, -5 for other exceptions and
	 * -6 for a non-200 status.
	 */
	private class updateBroadcast extends AsyncTask<String, Integer, Integer> {
		private String[] newImageUri;

		public updateBroadcast(String[] newImageUri, String[] imageUrlSmall) {
			// Holds the activity's own newImageUri array, so it sees the slot state at the moment
			// it runs.
			this.newImageUri = newImageUri;
		}

		Integer responseCode = 0;
		String responseMessage = "";
		Boolean imageUploadsFailed = false;
		private Boolean imagesUpdated = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(broadcastupdate.this, "",
					"Contacting server. Please wait...", true);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Create a new HttpClient and Post Header
				HttpClient httpClient = new DefaultHttpClient();
				// Only the connection timeout is set, to 10 seconds.
				HttpConnectionParams.setConnectionTimeout(
						httpClient.getParams(), 10000);
				try {
					HttpPost httppost;
					HttpResponse response;
					Log.i("url", ipadioApp.apiUrl + "broadcasts/update/"
							+ broadcastItem.id + ".json");
					httppost = new HttpPost(ipadioApp.apiUrl
							+ "broadcasts/update/" + broadcastItem.id + ".json");

					MultipartEntity multipartContent = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);

					// Free-text fields are sent as UTF-8; udid, channelid and live use
					// StringBody's default charset.
					Charset chars = Charset.forName("UTF-8");
					multipartContent.addPart("udid",
							new StringBody(ipadioApp
									.udid(getApplicationContext())));
					multipartContent.addPart("channelid",
							new StringBody(ipadioApp.getCurrentChannelId()
									.toString()));
					multipartContent.addPart("title", new StringBody(params[0],
							chars));
					multipartContent.addPart("summary", new StringBody(params[1],
							chars));
					multipartContent.addPart("live", new StringBody(params[2]));
					multipartContent.addPart("tags", new StringBody(params[3],
							chars));
					// Add image if one exists
					if (newImageUri != null
							&& broadcastItem.imageUrlSmall.length == 0) {
						// Add our media file
						for (int imageIndex = 0; imageIndex < newImageUri.length; imageIndex++) {
							if (newImageUri[imageIndex] != null
									&& (!newImageUri[imageIndex]
											.equals(""))&& (!newImageUri[imageIndex]
													.equals("-1"))) {
								imagesUpdated = true;
								InputStream is = new BufferedInputStream(
										new FileInputStream(
												newImageUri[imageIndex]));
								// Copies the whole file into memory and attaches it with its local
								// path as the file name.
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								while (is.available() > 0) {
									bos.write(is.read());
								}
								is.close();
								byte data[] = bos.toByteArray();
								multipartContent.addPart("image" + imageIndex,
										new ByteArrayBody(data,
												newImageUri[imageIndex]));
								Log.i("uploading", "image" + imageIndex);
							}
						}
					} 
					httppost.setEntity(multipartContent);

					response = httpClient.execute(httppost);
					if (response != null
							&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						String result = ipadioApp
								.convertStreamToString(response.getEntity()
										.getContent());
						Log.i("ApiResponse", result);

						JSONObject json = new JSONObject(result);
						// Without a Code key, responseCode stays 0, which skips the per-slot loop
						// below because that loop needs 1 or more.
						if (json.has("Code")) {
							responseCode = (Integer) json.get("Code");
							responseMessage = (String) json.get("Message");
						}
						Log.i("ipadioCode:", responseCode.toString());
						Log.i("ipadioCode:", responseMessage);

						// Per slot, a new path is posted to the update endpoint using that slot's
						// association id, or 0 when the slot is past the existing images; "-1" on
						// an existing slot is posted to the delete endpoint. For example, with two
						// server images and {"", "/a.jpg", "-1", "/b.jpg"}: slot 1 updates its id,
						// slot 2 sends nothing, and slot 3 goes to image/0/update.json. The first
						// failure stops the remaining slots.
						if (responseCode >= 1 && newImageUri != null
								&& broadcastItem.imageUrlSmall.length != 0) {
							for (int imageIndex = 0; imageIndex < newImageUri.length; imageIndex++) {
								if (!imageUploadsFailed) {

									if (newImageUri[imageIndex].length() > 0 && (!newImageUri[imageIndex]
											.equals("-1"))) {
										String imageUrl = "";
										if (broadcastItem.imageUrlSmall.length >= imageIndex + 1) {
											imageUrl = ipadioApp.apiUrl
													+ "broadcasts/" + broadcastItem.id
													+ "/image/"
													+ broadcastItem.imageUrlSmallAssocId[imageIndex]
													+ "/update.json";
										} else {
											imageUrl = ipadioApp.apiUrl
													+ "broadcasts/" + broadcastItem.id
													+ "/image/" + 0 + "/update.json";
										}
										Log.i("url", imageUrl);

										HttpPost imagePost;
										imagePost = new HttpPost(imageUrl);

										MultipartEntity imageMultipartContent = new MultipartEntity(
												HttpMultipartMode.BROWSER_COMPATIBLE);
										imageMultipartContent.addPart("udid",
												new StringBody(
														ipadioApp
																.udid(getApplicationContext())));
										// Add our media file
										InputStream is = new BufferedInputStream(
												new FileInputStream(
														newImageUri[imageIndex]));
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										while (is.available() > 0) {
											bos.write(is.read());
										}
										is.close();
										byte data[] = bos.toByteArray();
										imageMultipartContent.addPart("image" + imageIndex,
												new ByteArrayBody(data,
														newImageUri[imageIndex]));

										imagePost.setEntity(imageMultipartContent);

										response = httpClient.execute(imagePost);
										if (response != null
												&& response.getStatusLine()
														.getStatusCode() == HttpStatus.SC_OK) {

											String imageResult = ipadioApp
													.convertStreamToString(response
															.getEntity().getContent());
											Log.i("ApiResponse", imageResult);

											JSONObject imageJson = new JSONObject(imageResult);
											if (imageJson.has("Code")) {
												// An image result overwrites the update's code, but
												// responseMessage keeps the update's message unless
												// the image call fails.
												responseCode = (Integer) imageJson
														.get("Code");
												if (responseCode < 0) {
													imageUploadsFailed = true;
													responseMessage = (String) imageJson
															.get("Message");
												} else {
													imagesUpdated = true;
												}
											}
											Log.i("ipadioCode:", responseCode
													.toString());
											Log.i("ipadioCode:", responseMessage);
										} else {
											imageUploadsFailed = true;
											responseCode = -6;
											responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: "
													+ response.getStatusLine()
															.getStatusCode();
											Log.e("HTTP response not 200",
													"The api url could not be resolved or is not found.");
										}
									} else if (newImageUri[imageIndex]
											.equals("-1") && broadcastItem.imageUrlSmall.length >= imageIndex + 1) {

										String imageUrl = "";
										imageUrl = ipadioApp.apiUrl
												+ "broadcasts/" + broadcastItem.id
												+ "/image/"
												+ broadcastItem.imageUrlSmallAssocId[imageIndex]
												+ "/delete.json";
										
										Log.i("url", imageUrl);

										HttpPost imagePost;
										imagePost = new HttpPost(imageUrl);

										MultipartEntity imageMultipartContent = new MultipartEntity(
												HttpMultipartMode.BROWSER_COMPATIBLE);
										imageMultipartContent.addPart("udid",
												new StringBody(
														ipadioApp
																.udid(getApplicationContext())));

										imagePost.setEntity(imageMultipartContent);

										response = httpClient.execute(imagePost);
										if (response != null
												&& response.getStatusLine()
														.getStatusCode() == HttpStatus.SC_OK) {

											String imageResult = ipadioApp
													.convertStreamToString(response
															.getEntity().getContent());
											Log.i("ApiResponse", imageResult);

											JSONObject imageJson = new JSONObject(imageResult);
											if (imageJson.has("Code")) {
												responseCode = (Integer) imageJson
														.get("Code");
												if (responseCode < 0) {
													imageUploadsFailed = true;
													responseMessage = (String) imageJson
															.get("Message");
												} else {
													imagesUpdated = true;
												}
											}
											if (responseCode < 0) {
												imageUploadsFailed = true;
											} else {
												imagesUpdated = true;
											}
											Log.i("ipadioCode:", responseCode
													.toString());
											Log.i("ipadioCode:", responseMessage);
										} else {
											imageUploadsFailed = true;
											responseCode = -6;
											responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: "
													+ response.getStatusLine()
															.getStatusCode();
											Log.e("HTTP response not 200",
													"The api url could not be resolved or is not found.");
										}
									
									}
								}
							}
						}
					} else {
						// A non-200 status on the main update gives -6 with the status code in the
						// message, and no images are sent.
						responseCode = -6;
						responseMessage = "ipadio API could not be resolved or is not found. Please try again in a few moments. HTTP status: "
								+ response.getStatusLine().getStatusCode();
						Log.e("HTTP response not 200",
								"The api url could not be resolved or is not found.");
					}
				} catch (IOException e) {
					responseMessage = "Unable to make a connection to: '"
							+ e.getMessage()
							+ "'. Please check you are connected to the internet and then try again.";
					responseCode = -3;
					Log.e("IOException", e.getMessage(), e);
				} catch (JSONException e) {
					responseMessage = "Returned data is not correctly formed. JSONException: "
							+ e.getMessage();
					responseCode = -4;
					Log.e("JSONException", e.getMessage(), e);
				} catch (Exception e) {
					responseMessage = "Exception: " + e.getMessage();
					responseCode = -5;
					Log.e("Exception", e.getMessage(), e);
				}
			} catch (Exception e) {
				responseMessage = "Exception: " + e.getMessage();
				responseCode = -5;
				Log.e("deleteBroadcastException", e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();

			if ((responseCode < 0) && !imageUploadsFailed) {
				String msgDisplay = responseMessage;

				msgDisplay = "Error Code: " + responseCode + "\n"
						+ msgDisplay;
				// Build Alert Dialog
				AlertDialog alertDialog = new AlertDialog.Builder(
						broadcastupdate.this).create();
				alertDialog
						.setButton(
								"OK",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								});
				alertDialog.setMessage(msgDisplay);

				alertDialog.show(); // Display alert
			} else {
				if (imagesUpdated) {
					ipadioApp.currentChannelBroadcastsCache = null;
				} else {
					if (ipadioApp.currentChannelBroadcastsCache != null) {
						for (int i = 0; i < ipadioApp.currentChannelBroadcastsCache.length; i++) {
							if (ipadioApp.currentChannelBroadcastsCache[i].id == broadcastItem.id) {
								ipadioApp.currentChannelBroadcastsCache[i].title = etTitle
										.getText().toString();
								ipadioApp.currentChannelBroadcastsCache[i].summary = etDescription
										.getText().toString();
								ipadioApp.currentChannelBroadcastsCache[i].titleSource = "user";
								ipadioApp.currentChannelBroadcastsCache[i].tags = etTags
										.getText().toString();
								ipadioApp.currentChannelBroadcastsCache[i].live = chkLive
										.isChecked();
								break;
							}
						}
					}
				}
				Toast.makeText(getBaseContext(), responseMessage,
						Toast.LENGTH_LONG).show();
				// After an image failure the text changes are kept, so the page stays open with an
				// alert and the user can retry the images.
				if (!imageUploadsFailed) {
					Intent myIntent = new Intent();
					myIntent.setClass(broadcastupdate.this,
							broadcastdetails.class);
					myIntent.putExtra("broadcastid", broadcastItem.id);
					startActivity(myIntent);
					finish();
				} else {

					String msgDisplay = responseMessage;

					msgDisplay = "Error Code: "
							+ responseCode
							+ "\nBroadcast details updated, but images failed to update. Please try again.\n"
							+ msgDisplay;
					// Build Alert Dialog
					AlertDialog alertDialog = new AlertDialog.Builder(
							broadcastupdate.this).create();
					alertDialog
							.setButton(
									"OK",
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											return;
										}
									});
					alertDialog.setMessage(msgDisplay);

					alertDialog.show(); // Display alert
				}
			}
			
		}
	}
}
