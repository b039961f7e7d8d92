/*
 * Builds a data-entry form at runtime from the current channel's JSON form definition, lets the
 * user attach photos from the camera or gallery to image slots, and on submit turns the entered
 * values into an XML fragment and queues it with copies of the images for upload. onCreate parses
 * the JSON in two passes: the first counts image slots to size three parallel slot arrays, and the
 * second adds the views, with createImageBlockRelative filling those arrays. Tapping a slot
 * records currentImgNo and opens a chooser. onActivityResult resolves a file path on a worker
 * thread, then GetImages loads the bitmap and stores the path in that slot. butSubmit runs
 * processXMLsubmission off the UI thread, and that method reads back each text and choice view by
 * the same id offset that onCreate assigned.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dataforms extends clsStandardPage {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the two picker
	 * results apart by them.
	 */
	private static final int GALLERY = 0, CAMERA = 1;

	/**
	 * Offset added to each JSON controlid to form the view id of text and choice controls, so
	 * controlid 3 becomes view id 1000002; processXMLsubmission finds the views again by the same
	 * sum.
	 */
	final int idStartNumber = 999999;
	/**
	 * Slot-indexed arrays, all the same length: this one holds the controlid that owns each slot,
	 * and the four slots of an imagegroup share one id. All three stay null when the form has no
	 * image controls.
	 */
	private Integer[] imageIdToIndex;
	/**
	 * Per slot, the local file path of the chosen image, or "" while the slot is empty.
	 */
	private String[] imageUris;
	private ImageView[] itemimages;
	/**
	 * Slot the user last tapped; a picker result is written into this slot.
	 */
	private Integer currentImgNo;
	/**
	 * MediaStore entry created to receive the camera's output, read back when the camera returns.
	 */
	private Uri currentimageUri;
	/**
	 * Progress dialog shared by the picker, GetImages and submit flows; whichever flow opened it
	 * last owns it.
	 */
	ProgressDialog dialog;

	/**
	 * Attached only to the last textual control. Posting the scroll queues it to run after the
	 * current editor action. Returning false leaves the default handling of the action in place.
	 */
	TextView.OnEditorActionListener onDoneAction = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.i("KeyboardDone",
					"Force scrollview to bottom of screen to reveal bottom buttons.");
			final ScrollView svDataForms = (ScrollView) findViewById(R.id.svDataForms);
			svDataForms.post(new Runnable() {
				@Override
				public void run() {
					svDataForms.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			return false;
		}
	};

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-forces portrait on every configuration change, matching onCreate.
		this.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's result can reach a recreated page, so the pending pick is kept here.
		if (currentimageUri != null) {
			outState.putString("currentimageUri", currentimageUri.toString());
		}
		if (currentImgNo != null) {
			outState.putInt("currentImgNo", currentImgNo);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView or Android throws, so this
		// order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
		setContentView(R.layout.dataforms);
		super.onCreate(savedInstanceState);
		// Restores a camera pick that was in progress when the page was destroyed, so
		// onActivityResult still knows the target entry and slot.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("currentimageUri") != null) {
				currentimageUri = Uri.parse(savedInstanceState.getString("currentimageUri"));
			}
			if (savedInstanceState.containsKey("currentImgNo")) {
				currentImgNo = savedInstanceState.getInt("currentImgNo");
			}
		}

		// Try and build the data form
		Log.i("formData",
				ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData);
		// A missing or empty form definition shows a message and closes the page.
		if (ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData != null
				&& ipadioApp.userChannels[ipadioApp.getCurrentChannelPosition()].formData
						.length() > 0) {
			JSONObject json;
			try {
				json = new JSONObject(
						ipadioApp.userChannels[ipadioApp
								.getCurrentChannelPosition()].formData);

				// Version
				final int dataFormVersion = json.getInt("version");
				// Only read so that a definition without formidversion fails here: getInt throws,
				// the catch below shows "Invalid form data" and the page closes.
				@SuppressWarnings("unused")
				final int formidversion = json.getInt("formidversion");
				// Definitions of version 2 or lower are built; any higher version closes the page
				// with an update message.
				if (dataFormVersion <= 2) {

					// Control Groups
					final JSONArray jArrControlGroups = json
							.getJSONArray("controlgroups");

					// Note, for now we only support 1 control group
					if (jArrControlGroups.length() == 1) {

						final LinearLayout lldataform = (LinearLayout) findViewById(R.id.lldataform);

						// Loop round possible control groups
						for (int groupIndex = 0; groupIndex < jArrControlGroups
								.length(); groupIndex++) {

							final JSONObject jsonControlGroup = jArrControlGroups
									.getJSONObject(groupIndex);
							@SuppressWarnings("unused")
							final int groupid = jsonControlGroup
									.getInt("groupid");

							// Controls
							final JSONArray jArrControls = jsonControlGroup
									.getJSONArray("controls");
							// First pass: count image slots and find the last textual control
							// before any view is created.
							if (jArrControls.length() > 0) {
								// Index of the last control that is not image, imagegroup or
								// geolocation. For example, [text, image, text, geolocation] gives
								// 2. Titles, notes and choices also count here, so when one of
								// them is last, no text field gets the Done action.
								int lastTextualControlIndex = 0;
								// Each image adds one slot and each imagegroup adds four, so
								// [image, imagegroup, image] gives 6.
								int totalImageControls = 0;
								for (int controlIndex = 0; controlIndex < jArrControls
										.length(); controlIndex++) {
									JSONObject jsonControl = jArrControls
											.getJSONObject(controlIndex);
									final String controlType = jsonControl
											.getString("controltype");
									if (controlType.equalsIgnoreCase("image")
											|| controlType
													.equalsIgnoreCase("imagegroup")
											|| controlType
													.equalsIgnoreCase("geolocation")) {
										if (controlType
												.equalsIgnoreCase("image")
												|| controlType
														.equalsIgnoreCase("imagegroup")) {
											if (controlType
													.equalsIgnoreCase("image")) {
												totalImageControls++;
											} else {
												totalImageControls = totalImageControls + 4; // 4 images
											}
										}
									} else {
										lastTextualControlIndex = controlIndex;
									}
								}

								// Arrays are sized only when slots exist, and
								// createImageBlockRelative writes into them by slot index.
								if (totalImageControls > 0) {
									imageIdToIndex = new Integer[totalImageControls];
									itemimages = new ImageView[totalImageControls];
									imageUris = new String[totalImageControls];
								}

								// Next free slot. It advances once per image block in the same
								// order the first pass counted, so it ends equal to
								// totalImageControls.
								int imageControlIndex = 0;
								for (int controlIndex = 0; controlIndex < jArrControls
										.length(); controlIndex++) {
									JSONObject jsonControl = jArrControls
											.getJSONObject(controlIndex);
									final int dataFormControlId = jsonControl
											.getInt("controlid");
									final String controlType = jsonControl
											.getString("controltype");

									if (controlType.equalsIgnoreCase("text")) {

										EditText etControl = new EditText(this);
										etControl.setId(idStartNumber
												+ jsonControl
														.getInt("controlid"));
										etControl.setHint(jsonControl
												.getString("label"));
										// A nolines value above 1 makes a multi-line box of that
										// height and ignores datatype. Otherwise datatype selects
										// the keyboard, an unrecognised value falls back to plain
										// text, and a missing datatype leaves the EditText
										// default.
										if (!jsonControl.isNull("nolines")
												&& jsonControl.getInt("nolines") > 1) {
											etControl
													.setInputType(InputType.TYPE_CLASS_TEXT
														| InputType.TYPE_TEXT_FLAG_MULTI_LINE
															| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
											etControl.setSingleLine(false);
											etControl.setMinLines(jsonControl
													.getInt("nolines"));
											etControl.setLines(jsonControl
													.getInt("nolines"));
											etControl
											.setHorizontallyScrolling(false);
											etControl
													.setGravity(android.view.Gravity.TOP);
										} else {
											if (!jsonControl.isNull("datatype")) {
												Log.i("datatype",
														jsonControl
																.getString("datatype")
																+ "");
												// capwords, capsentences,
												// numbers, email, phonenumber,
												// url, capcharacters
												if (jsonControl.getString(
														"datatype")
														.equalsIgnoreCase(
																"capwords")) {
													etControl
															.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

												} else if (jsonControl
														.getString("datatype")
														.equalsIgnoreCase(
																"capsentences")) {
													etControl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
												} else if (jsonControl
														.getString("datatype")
														.equalsIgnoreCase(
																"numbers")) {
													etControl
															.setInputType(InputType.TYPE_CLASS_NUMBER);
												} else if (jsonControl
														.getString("datatype")
														.equalsIgnoreCase(
																"phonenumber")) {
													etControl
															.setInputType(InputType.TYPE_CLASS_PHONE);
												} else if (jsonControl
														.getString("datatype")
														.equalsIgnoreCase(
																"email")) {
													etControl
															.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
												} else if (jsonControl
														.getString("datatype")
														.equalsIgnoreCase("url")) {
													etControl
															.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
												} else if (jsonControl
														.getString("datatype")
														.equalsIgnoreCase(
																"capcharacters")) {
													etControl
															.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
												} else {
													etControl
															.setInputType(InputType.TYPE_CLASS_TEXT);
												}
											}
										}

										// If this is the last textual control
										// on the page then setup the keyboard
										// done button to scroll down to the
										// bottom buttons.
										if (controlIndex == lastTextualControlIndex) {
											etControl
													.setImeOptions(EditorInfo.IME_ACTION_DONE);
											etControl
													.setOnEditorActionListener(onDoneAction);
										} else {

											// Move to next focus on keyboard
											// done.
											etControl
													.setImeOptions(EditorInfo.IME_ACTION_NEXT);

										}

										// Default text can contain the user's name and email
										// through the placeholders handled in returnDefaultText.
										if (!jsonControl.isNull("defaulttext")) {
											etControl
													.setText(returnDefaultText(jsonControl
															.getString("defaulttext")));
										}

										lldataform.addView(etControl);

									} else if (controlType
											.equalsIgnoreCase("singlevaluechoice")) {

										// Items are added in JSON order, so the selected position
										// indexes the valueitems array directly when the form is
										// submitted.
										Spinner spControl = new Spinner(this);
										spControl.setId(idStartNumber
												+ jsonControl
														.getInt("controlid"));

										ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
												this,
												android.R.layout.simple_spinner_item);
										adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

										// Items
										final JSONArray jArrItems = jsonControl
												.getJSONArray("valueitems");
										if (jArrItems.length() > 0) {
											for (int iv = 0; iv < jArrItems
													.length(); iv++) {
												adapter.add(jArrItems
														.getString(iv));
											}
										}

										spControl.setAdapter(adapter);

										lldataform.addView(spControl);

									} else if (controlType
											.equalsIgnoreCase("title")) {

										// 5dp converted to pixels for the screen density; on a
										// density of 2.0 this gives 10px of bottom padding.
										int valueImageBoxPaddingInDp = 5;
										final int valueImageBoxPaddingInPx = (int) TypedValue
												.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP,
														valueImageBoxPaddingInDp,
														getResources()
																.getDisplayMetrics());

										TextView tvControl = new TextView(this);
										tvControl.setText(jsonControl
												.getString("label"));
										tvControl
												.setTextAppearance(
														this,
														android.R.style.TextAppearance_Large);
										tvControl
												.setGravity(android.view.Gravity.CENTER);
										tvControl.setPadding(0, 0, 0,
												valueImageBoxPaddingInPx);
										lldataform.addView(tvControl);

									} else if (controlType
											.equalsIgnoreCase("notes")) {

										int valueImageBoxPaddingInDp = 5;
										final int valueImageBoxPaddingInPx = (int) TypedValue
												.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP,
														valueImageBoxPaddingInDp,
														getResources()
																.getDisplayMetrics());

										TextView tvControl = new TextView(this);
										tvControl.setText(jsonControl
												.getString("label"));
										tvControl
												.setGravity(android.view.Gravity.CENTER);
										tvControl.setPadding(0, 0, 0,
												valueImageBoxPaddingInPx);
										lldataform.addView(tvControl);

									} else if (controlType
											.equalsIgnoreCase("image")) {

										// The label's left padding is this 110dp width, so the
										// label starts just right of the 102dp thumbnail drawn in
										// the same RelativeLayout.
										int valueImageBoxSizeInDp = 110;
										final int valueImageBoxSizeInPx = (int) TypedValue
												.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP,
														valueImageBoxSizeInDp,
														getResources()
																.getDisplayMetrics());

										int valueImageBoxPaddingInDp = 5;
										final int valueImageBoxPaddingInPx = (int) TypedValue
												.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP,
														valueImageBoxPaddingInDp,
														getResources()
																.getDisplayMetrics());

										LinearLayout llControl = new LinearLayout(
												this);
										// The container is tagged with the controlid; the
										// thumbnail inside carries the slot index instead.
										llControl.setTag(dataFormControlId);
										llControl.setPadding(0,
												valueImageBoxPaddingInPx, 0,
												valueImageBoxPaddingInPx * 2);

										RelativeLayout rlWrapper = createImageBlockRelative(
												dataFormControlId,
												imageControlIndex, false);
										imageControlIndex++;

										TextView tvControl = new TextView(this);
										tvControl.setText(jsonControl
												.getString("label"));
										tvControl.setPadding(
												valueImageBoxSizeInPx, 0, 0,
												valueImageBoxPaddingInPx);

										rlWrapper.addView(tvControl);

										llControl.addView(rlWrapper);

										lldataform.addView(llControl);

									} else if (controlType
											.equalsIgnoreCase("imagegroup")) {

										int valueImageBoxPaddingInDp = 5;
										final int valueImageBoxPaddingInPx = (int) TypedValue
												.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP,
														valueImageBoxPaddingInDp,
														getResources()
																.getDisplayMetrics());

										// Create 4 image sections
										LinearLayout llControl = new LinearLayout(
												this);
										llControl
												.setLayoutParams(new LinearLayout.LayoutParams(
														ViewGroup.LayoutParams.MATCH_PARENT,
														ViewGroup.LayoutParams.WRAP_CONTENT));
										llControl.setGravity(android.view.Gravity.CENTER);
										llControl.setTag(dataFormControlId);
										llControl.setPadding(0,
												valueImageBoxPaddingInPx, 0,
												valueImageBoxPaddingInPx * 2);

										// image1
										RelativeLayout rlWrapper1 = createImageBlockRelative(
												dataFormControlId,
												imageControlIndex, true);
										imageControlIndex++;

										// image2
										RelativeLayout rlWrapper2 = createImageBlockRelative(
												dataFormControlId,
												imageControlIndex, true);
										imageControlIndex++;

										// image3
										RelativeLayout rlWrapper3 = createImageBlockRelative(
												dataFormControlId,
												imageControlIndex, true);
										imageControlIndex++;

										// image4
										RelativeLayout rlWrapper4 = createImageBlockRelative(
												dataFormControlId,
												imageControlIndex, true);
										imageControlIndex++;

										llControl.addView(rlWrapper1);
										llControl.addView(rlWrapper2);
										llControl.addView(rlWrapper3);
										llControl.addView(rlWrapper4);

										lldataform.addView(llControl);
									}

								}
							}

						}

					} else {
						// Forms with zero groups or several groups are both rejected here.
						Toast.makeText(
								this,
								"This data form contains more than 1 control group. Contact ipadio support.",
								Toast.LENGTH_LONG).show();
						this.finish();
					}
				} else {
					Toast.makeText(
							this,
							"This version of the data form is not supported by this app, please update the ipadio app.",
							Toast.LENGTH_LONG).show();
					this.finish();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "Invalid form data", Toast.LENGTH_LONG)
						.show();
				this.finish();
			}

		} else {
			Toast.makeText(this, "No form data", Toast.LENGTH_LONG).show();
			this.finish();
		}

	}

	/**
	 * Builds one image slot: the thumbnail shows the attach placeholder, with the mask image
	 * stacked on top of it in a RelativeLayout, and the slot is registered in all three slot
	 * arrays. The arrays must already be sized past imageControlIndex. multigroup adds right
	 * padding and weight 1 for use inside an imagegroup row.
	 */
	private RelativeLayout createImageBlockRelative(int dataFormControlId,
			int imageControlIndex, Boolean multigroup) {
		RelativeLayout rlWrapper = new RelativeLayout(this);
		if (multigroup) {
			int valueImageBoxPaddingInDp = 5;
			int valueImageBoxPaddingInPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, valueImageBoxPaddingInDp,
					getResources().getDisplayMetrics());
			rlWrapper.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			rlWrapper.setPadding(0, 0, valueImageBoxPaddingInPx, 0);
			rlWrapper.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		}

		int valueImageBoxSizeInDp = 102;
		int valueImageBoxSizeInPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, valueImageBoxSizeInDp,
				getResources().getDisplayMetrics());

		ImageView imgControl = new ImageView(this);
		imgControl.setLayoutParams(new ViewGroup.LayoutParams(valueImageBoxSizeInPx,
				valueImageBoxSizeInPx));
		imgControl.setImageResource(R.drawable.attachimage);
		imgControl.setPadding(1, 1, 1, 1);
		// The slot index travels in the tag, and chooseImageListner parses it back to know which
		// slot was tapped.
		imgControl.setTag(imageControlIndex);
		imgControl.setOnClickListener(chooseImageListner);

		// Render the mask over this block
		ImageView imgMask = new ImageView(this);
		imgMask.setLayoutParams(new ViewGroup.LayoutParams(valueImageBoxSizeInPx,
				valueImageBoxSizeInPx));
		imgMask.setImageResource(R.drawable.imagemask);
		imgMask.setPadding(1, 1, 1, 1);

		rlWrapper.addView(imgControl);
		// Added after the thumbnail so the mask draws above it.
		rlWrapper.addView(imgMask);

		// Each slot starts empty, so submission skips it until an image is loaded.
		itemimages[imageControlIndex] = imgControl;
		imageUris[imageControlIndex] = "";
		imageIdToIndex[imageControlIndex] = dataFormControlId;

		return rlWrapper;
	}

	/**
	 * Replaces the three user placeholders with the stored profile values; any other bracketed
	 * text is left as it is. For example, "Dear [[firstname]]" becomes "Dear " followed by the
	 * user's first name.
	 */
	String returnDefaultText(String format) {

		String ret = format;
		ret = ret.replace("[[firstname]]", ipadioApp.iu.firstname);
		ret = ret.replace("[[lastname]]", ipadioApp.iu.lastname);
		ret = ret.replace("[[email]]", ipadioApp.iu.email);

		return ret;
	}

	/**
	 * Clear is offered only when the tapped slot already holds an image.
	 */
	final CharSequence[] photoOptionsExisting = { "Camera", "Gallery", "Clear",
			"Cancel" };
	final CharSequence[] photoOptionsNotExisting = { "Camera", "Gallery",
			"Cancel" };
	CharSequence[] dialogOptions = photoOptionsNotExisting;

	View.OnClickListener chooseImageListner = new View.OnClickListener() {
		public void onClick(final View v) {

			// Recorded before the chooser opens, because the result arrives later through
			// onActivityResult.
			currentImgNo = Integer.parseInt(v.getTag().toString());

			dialogOptions = photoOptionsNotExisting;
			if (imageUris[currentImgNo] != null
					&& imageUris[currentImgNo] != "") {
				dialogOptions = photoOptionsExisting;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					dataforms.this);
			builder.setTitle("Please select image").setItems(dialogOptions,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int item) {

							if (dialogOptions[item] == "Camera") {
								// Camera: an empty MediaStore row is inserted and its URI is
								// passed as EXTRA_OUTPUT so that the camera writes the full image
								// there; the URI is kept for onActivityResult and for
								// onSaveInstanceState.
								ContentValues values = new ContentValues();
								currentimageUri = getContentResolver().insert(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										values);
								startActivityForResult(
										new Intent(
												android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
												.putExtra(
														MediaStore.EXTRA_OUTPUT,
														currentimageUri),
										CAMERA);
							} else if (dialogOptions[item] == "Gallery") {
								// Gallery: the picker returns the chosen image's content URI in
								// the result Intent.
								startActivityForResult(
										new Intent(Intent.ACTION_PICK,
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
										GALLERY);
							} else if (dialogOptions[item] == "Cancel") {

							} else {
								// Clear
								imageUris[currentImgNo] = "";
								itemimages[currentImgNo]
										.setImageResource(R.drawable.attachimage);

							}

						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}
	};

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Get the imageUri data and generate an Image, set it to the
		// itemimages section and also record the URI in the imageUris section.
		if (requestCode == GALLERY) {
			if (resultCode == RESULT_OK) {
				// Gallery selection
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {

					// GetImages opens its own dialog only if this one is not already showing, and
					// it dismisses the dialog when done.
					dialog = ProgressDialog.show(dataforms.this, "",
							"Loading...", true);
					
					Thread t = new Thread() {
						public void run() {
							String filePath = "";
							String[] filePathColumn = { MediaStore.Images.Media.DATA };
							Cursor cursor = getContentResolver().query(
									selectedImageUri, filePathColumn, null,
									null, null);
							cursor.moveToFirst();
							int columnIndex = cursor
									.getColumnIndex(filePathColumn[0]);
							// The DATA column holds the file path of the picked image; that path,
							// not the content URI, is what gets stored and later copied.
							filePath = cursor.getString(columnIndex);
							cursor.close();
							// Rotate image
							ipadioApp.rotateImage(filePath);
							final String tmpfilePath = filePath;
							runOnUiThread(new Runnable() {
								public void run() {
									// currentImgNo is captured into the task, so a later tap on
									// another slot does not redirect this result.
									new GetImages(currentImgNo)
											.execute(new String[] { tmpfilePath });
								}
							});
						}
					};
					t.start();
					
				}
			}
		} else if (requestCode == CAMERA) {
			if (resultCode == RESULT_OK) {
				dialog = ProgressDialog.show(dataforms.this, "",
						"Loading...", true);
				Thread t = new Thread() {
					public void run() {
						Log.i("imageUri", currentimageUri.toString());
						// Resolves the MediaStore entry created before the camera started into its
						// file path.
						String filePath = getRealPathFromURI(currentimageUri);
						// Rotate image
						ipadioApp.rotateImage(filePath);
						final String tmpfilePath = filePath;
						runOnUiThread(new Runnable() {
							public void run() {
								new GetImages(currentImgNo)
										.execute(new String[] { tmpfilePath });
							}
						});
					}
				};
				t.start();

			}
		}
	}

	/**
	 * Queries the DATA column of the given MediaStore URI and returns the first row's value.
	 * managedQuery ties the cursor to the page's lifecycle, which is why it is not closed here.
	 */
	public String getRealPathFromURI(final Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Loads a bitmap in the background, then on the UI thread shows it in its slot and records the
	 * file path in imageUris for submission.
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

			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(dataforms.this, "", "Loading...",
						true);
			}

		}

		protected Void doInBackground(String... urls) {
			// Trimmed path is both loaded here and stored as the slot's value in onPostExecute.
			ImagrUri = urls[0].trim();
			Resources res = getResources();
			bitmap = ipadioApp.getImagesBackgroundAsyncTask(ImagrUri, res);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The slot arrays exist only when the form has image controls.
			if (itemimages != null) {
				itemimages[currentImgNo].setImageBitmap(bitmap);
				imageUris[currentImgNo] = ImagrUri;
			}
		}
	}

	public void butCancel(final View v) {
		this.finish();
	}

	/**
	 * Submission runs off the UI thread. fileReference links the upload row, the copied image
	 * names and the uploader service extra, and the page opens the uploads list and closes once
	 * the row is written.
	 */
	public void butSubmit(final View v) {

		dialog = ProgressDialog.show(this, "",
				"Preparing upload. Please wait.", true);

		Thread t = new Thread() {
			public void run() {

				// Process XML data into fields
				final String fileReference = ipadioApp.getUniqueReference();
				processXMLsubmission(ipadioApp.getCurrentChannelId(),
						fileReference);

				runOnUiThread(new Runnable() {
					public void run() {

						dialog.dismiss();

						// Start the uploader service if uploading is allowed
						if (ipadioApp.uploadingAllowed(getApplicationContext())) {
							Intent i = new Intent(getApplicationContext(),
									ipadioUploader.class);
							i.putExtra("fileReference", fileReference);
							startService(i);
							Log.i("UploadService", "IntentStart");
							Toast.makeText(getBaseContext(), "Upload started",
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getBaseContext(), "Upload queued",
									Toast.LENGTH_LONG).show();
						}

						// Open the uploads page
						Intent intent = new Intent();
						intent.setClass(dataforms.this, broadcastsupload.class);
						startActivity(intent);

						// End the activity
						finish();

					}
				});
			}
		};
		t.start();
	}

	/**
	 * Builds a flat XML fragment with one element per text or choice control in JSON order,
	 * followed by formidversion and datesubmitted, copies the filled image slots into the uploads
	 * directory, and stores everything as one upload row under fileReference.
	 */
	private void processXMLsubmission(Integer channelId, String fileReference) {

		String xmlData = "";

		JSONObject json;
		try {
			json = new JSONObject(
					ipadioApp.userChannels[ipadioApp
							.getCurrentChannelPosition()].formData);

			// Version
			final int dataFormVersionId = json.getInt("formidversion");
			Log.i("dataFormVersionId", "formidversion: " + dataFormVersionId);

			// Control Groups
			final JSONArray jArrControlGroups = json
					.getJSONArray("controlgroups");

			// Note, for now we only support 1 control group
			if (jArrControlGroups.length() == 1) {

				// Loop round possible control groups
				for (int groupIndex = 0; groupIndex < jArrControlGroups
						.length(); groupIndex++) {

					final JSONObject jsonControlGroup = jArrControlGroups
							.getJSONObject(groupIndex);

					// Controls
					final JSONArray jArrControls = jsonControlGroup
							.getJSONArray("controls");
					if (jArrControls.length() > 0) {
						for (int controlIndex = 0; controlIndex < jArrControls
								.length(); controlIndex++) {
							JSONObject jsonControl = jArrControls
									.getJSONObject(controlIndex);

							final int dataFormControlId = jsonControl
									.getInt("controlid");
							Log.i("dataFormControlId", "controlid: "
									+ dataFormControlId);
							// Image groups and locations need no label, and their tag is unused.
							String xmlTag = jsonControl.optString("label");
							// Create an xmlSafe tag: other characters become "_", and a tag that
							// cannot start a name, such as "2nd", gets a leading "_".
							xmlTag = xmlTag.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
							// For example, "2nd Name" becomes "2nd_name" and then "_2nd_name", and
							// an empty label becomes "_".
							if (!xmlTag.matches("[a-z_].*")) {
								xmlTag = "_" + xmlTag;
							}
							// A non-empty labelxml replaces the derived tag exactly as given.
							if (!jsonControl.isNull("labelxml")
									&& jsonControl.getString("labelxml")
											.length() > 0) {
								xmlTag = jsonControl.getString("labelxml");
							}
							final String controlType = jsonControl
									.getString("controltype");

							if (controlType.equalsIgnoreCase("text")) {
								// Located by the same controlid offset that onCreate gave the
								// view.
								EditText etControl = (EditText) findViewById(idStartNumber
										+ jsonControl.getInt("controlid"));

								if (!jsonControl.isNull("nolines")
										&& jsonControl.getInt("nolines") > 1) {
									// Multiline CDATA: the text is kept as typed, since CDATA
									// decodes no entities; only "]]>" is split across two sections.
									xmlData += "<" + xmlTag + "><![CDATA["
											+ etControl.getText().toString()
													.replace("]]>", "]]]]><![CDATA[>") + "]]></"
											+ xmlTag + ">";
								} else {
									// Single line
									xmlData += "<" + xmlTag + ">"
											+ xmlSafe(etControl.getText()
													.toString()) + "</"
											+ xmlTag + ">";
								}

							} else if (controlType
									.equalsIgnoreCase("singlevaluechoice")) {

								// Put the strings into a simple array
								final JSONArray jsonStrings = jsonControl
										.getJSONArray("valueitems");
								// The labels are copied out so the spinner's selected position
								// picks one; with valueitems ["Red","Blue"] and Blue selected, the
								// output is <tag>Blue</tag>.
								final String[] strings = new String[jsonStrings
										.length()];
								for (int itemIndex = 0; itemIndex < strings.length; itemIndex++) {
									strings[itemIndex] = jsonStrings
											.getString(itemIndex);
								}

								Spinner spControl = (Spinner) findViewById(idStartNumber
										+ jsonControl.getInt("controlid"));

								xmlData += "<"
										+ xmlTag
										+ ">"
										+ xmlSafe(strings[spControl
												.getSelectedItemPosition()]) + "</" + xmlTag
										+ ">";

							} else if (controlType.equalsIgnoreCase("title")) {

							} else if (controlType.equalsIgnoreCase("notes")) {

							} else if (controlType.equalsIgnoreCase("image")) {

							} else if (controlType
									.equalsIgnoreCase("imagegroup")) {

							}

						}
					}

				}

			} else {
				// This runs on the submit worker thread, so the Toast is shown from the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								dataforms.this,
								"This data form contains more than 1 control group. Contact ipadio support.",
								Toast.LENGTH_LONG).show();
					}
				});
				this.finish();
			}

			// Append formidversion
			xmlData += "<formidversion>" + dataFormVersionId
					+ "</formidversion>";

			// Append datesubmitted
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MMM-dd HH:mm:ss");
			// The month is written as an abbreviated name in the device's default locale, with the
			// time in UTC.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			xmlData += "<datesubmitted>" + sdf.format(new Date())
					+ "</datesubmitted>";

		} catch (JSONException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(dataforms.this, "Invalid form data", Toast.LENGTH_LONG).show();
				}
			});
			this.finish();
		}

		Log.i("xmlData", xmlData);

		// Save data into the database as a xml sending record
		Calendar cal = Calendar.getInstance();
		// This stamp uses the device's local time zone, unlike datesubmitted, which uses UTC.
		SimpleDateFormat mdformat = new SimpleDateFormat("yyyyMMddHHmmss");

		// Images
		String imagesrc = "";
		if (imageUris != null) {
			new File(ipadioApp.getUploadsDirectory()).mkdirs();
			// Slots are not renumbered: filled slots 0 and 2 produce files fileReference_0.jpg and
			// fileReference_2.jpg.
			for (int imageIndex = 0; imageIndex < imageUris.length; imageIndex++) {

				if (imageUris[imageIndex] != null
						&& imageUris[imageIndex] != "") {

					// Make a copy of the image file for upload
					String imageFilePathLocation = ipadioApp
							.getUploadsDirectory();
					String imageFileName = fileReference + "_" + imageIndex
							+ ".jpg";

					File fileImage = new File(imageFilePathLocation
							+ imageFileName);
					// Any earlier file with this name is replaced, so a reused reference never
					// mixes in old bytes.
					if (fileImage.exists()) {
						fileImage.delete();
					}
					try {
						fileImage.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					FileChannel fileOut = null;
					FileChannel src = null;
					try {
						fileOut = new FileOutputStream(fileImage).getChannel();
						src = new FileInputStream(
								imageUris[imageIndex]).getChannel();
						// Copies the whole source, from position 0 through src.size() bytes.
						fileOut.transferFrom(src, 0, src.size());
						src.close();
						fileOut.close();

						// imagesrc is a comma-separated list of copied paths, and the first entry
						// has no leading comma.
						if (imagesrc == "") {
							imagesrc = imageFilePathLocation + imageFileName;
						} else {
							imagesrc = imagesrc + "," + imageFilePathLocation
									+ imageFileName;
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Closes the channels again when the copy throws before the explicit
						// closes run.
						ipadioApp.closeStreams(src, fileOut);
					}

				}
			}
		}

		databaseHelper dbHelper = new databaseHelper(this);
		// The row carries the reference, channel, local timestamp, image list, "xml" type and the
		// XML fragment; the uploader service is later started with the same reference.
		dbHelper.addUploadRow(fileReference, channelId, 0, "Data XML upload",
				"A description here!", "", Integer.parseInt(ipadioApp
						.convertBooleanToString(false)), 1, 0, "", "",
				mdformat.format(cal.getTime()), imagesrc, "xml", 0, xmlData);

	}

	/**
	 * Escapes the five XML special characters. Every character above 0x7E becomes a decimal
	 * character reference, for example é (233) becomes &#233;, and an emoji's surrogate pair
	 * becomes one reference to its code point.
	 */
	private String xmlSafe(String text) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			case '\"':
				escaped.append("&quot;");
				break;
			default:
				// Characters at or below 0x7E, other than the five above, are copied as they are,
				// including tab and newline; 0x7F itself becomes &#127;.
				if (c > 0x7e) {
					int codePoint = text.codePointAt(i);
					escaped.append("&#" + codePoint + ";");
					// A surrogate pair has charCount 2, so the loop skips its low half here;
					// U+1F600 yields &#128512; from two chars.
					i += Character.charCount(codePoint) - 1;
				} else {
					escaped.append(c);
				}
			}
		}
		return escaped.toString();
	}

}
