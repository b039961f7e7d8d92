/*
 * Holds process-wide static state that the rest of the app reads and writes directly: the database
 * helper, the user's channels and which one is current, recording flags, connection status, footer
 * status and an installation id. It also offers helpers for text, streams, arrays, image
 * orientation, thumbnails and chunked upload files. onCreate must run before getDB works, because
 * it creates the helper and also registers a receiver for connectivity broadcasts. Channel
 * selection is kept as an id plus a cached array position, and both change together in
 * setCurrentChannelId. Images pass through resolveBitmapOrientation, applyOrientation and then
 * saveUpdatedFile, which writes them back in place.
 */
package com.torsavex.ipadio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class ipadioApp extends Application {

	/**
	 * Created in onCreate and closed in onTerminate; getDB fails until onCreate has run.
	 */
	private static SQLiteOpenHelper openHelper;
	public static countryDataType[] countriesData;
	public static clsChannels[] userChannels;	
	public static clsBroadcasts[] currentChannelBroadcastsCache;

	public static clsIpadioUser iu;

	public static String helpText;

	public static Boolean phoneMode = true;
	
	public static final int thumbnailDpSize=100;
	
	public static String apiUrl="https://api.broadcast-service.example/";
	public static String elapsedTime;
	public static Boolean recordingStarted=false;

	public static String termsText="";
	public static AudioRecorder ar = null;

	public static Boolean dataLoadExtraStarting=false;

	public static boolean isKindleFire=false;

	private final static boolean DEVELOPER_MODE = false;

	/**
	 * Connection status that uploadingAllowed reads; this class only reads these values after
	 * setting their defaults.
	 */
	static String _connectionName = "None";
	static Integer _connectionSpeed = 0;
	static Boolean _isRoaming = false;
	static Boolean _connectionWifi = false;
	/**
	 * Bytes per upload chunk, the same size that splitFileForUploading uses as its own local
	 * constant.
	 */
	public final static double CHUNK_SIZE = 256000;

	
	/**
	 * Index into userChannels of the current channel, kept in step with _currentChannelId by
	 * setCurrentChannelId.
	 */
	private static int _currentChannelPos = -1;

	public static SQLiteDatabase getDB() {	
		return openHelper.getWritableDatabase();
	}

	public static int getCurrentChannelPosition(){
		// With no channel chosen, or a negative id, the first position is reported.
		if(_currentChannelId==null || _currentChannelId<0) return 0;
		return _currentChannelPos;
	}
	
	private static Integer _currentChannelId;
	public static void setCurrentChannelId(Integer channelId){
		_currentChannelId=channelId;
		// The cached broadcasts belong to the previously chosen channel, so they are dropped here.
		currentChannelBroadcastsCache = null;
		if(userChannels!=null && _currentChannelId!=null)
			for(int i=0;i<userChannels.length;i++)
				if(userChannels[i].id==_currentChannelId) _currentChannelPos=i;
	}
	public static Integer getCurrentChannelId(){
		// Lazily picks the first channel the first time an id is asked for, which also sets the
		// cached position.
		if(_currentChannelId==null && userChannels!=null)
			setCurrentChannelId(userChannels[0].id);
		return _currentChannelId;
	}

	public static clsChannels currentChannel(){
		// An id that matches no channel gives null. With no id chosen, the first channel is
		// returned without being recorded as current.
		if(userChannels!=null && _currentChannelId!=null) {
			for(int i=0;i<userChannels.length;i++) if(userChannels[i].id==_currentChannelId) return userChannels[i];
		}
		else if(userChannels!=null) return userChannels[0];
		return null;
	}

	public static int setDefaultValueInt(String value, int defaultValue) {
		// Both null and the literal text "null" count as missing. Any other non-numeric text makes
		// parseInt throw NumberFormatException.
		return (value!=null && !"null".equals(value)) ? Integer.parseInt(value) : defaultValue;
	}

	public static class countryDataType {
		String countryName;
		int value;
		public countryDataType(String _countryName, int _value) {
			countryName=_countryName;
			value=_value;
		}
		public String getSpinnerText() { return countryName; }
		public int getValue() { return value; }
		/**
		 * Returns the name so that list adapters, which show toString, display the country.
		 */
		public String toString() { return countryName; }
	}

	public static class uploadData {
		public int id;
		public int channelid;
		public String ref;
		public int totalChunks;
		public Integer currentChunk;
		public String summary;
		public String title;
		public Integer isPublic;
		public String lat;
		public String lng;
		public String imagesrc;
		public String fileformat;
		public int broadcastId;
		public String xmlData;
		public String tags;
		private String _uploaddate;
		public uploadData(int id, int channelid, String ref, int totalChunks, String title, String summary, Integer isPublic, String lat, String lng, Integer currentChunk, String uploaddate, String imagesrc, String fileformat, int broadcastId, String xmlData, String _tags) {
			this.id=id;
			this.channelid=channelid;
			this.ref=ref;
			this.totalChunks=totalChunks;
			this.title=title;
			this.summary=summary;
			this.isPublic=isPublic;
			this.lat=lat;
			this.lng=lng;
			this.currentChunk=currentChunk;
			this._uploaddate=uploaddate;
			this.imagesrc=imagesrc;
			this.fileformat=fileformat;
			this.broadcastId=broadcastId;
			this.xmlData=xmlData;
			this.tags=_tags;
		}
		/**
		 * Gives the age of _uploaddate, which must be in yyyyMMddHHmmss form, as whole seconds or
		 * minutes. For example, 150 seconds gives minutes 2 and "2 minutes", 90 seconds gives "1
		 * minute", exactly 60 seconds gives "60 seconds", and 0 gives "1 second". A date that
		 * cannot be parsed gives an empty string.
		 */
		public String relativeuploaddate() {
			String ret="";
			Date today = new Date();
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddHHmmss"); 
			Date dateObj;
			try {
				dateObj = curFormater.parse(this._uploaddate);
				long diff = today.getTime() - dateObj.getTime();
				long seconds = diff / 1000;
				long minutes = diff / 1000 / 60;
				if(seconds>60) {
					if(minutes>1) ret=new Integer((int)minutes).toString() + " minutes";
					else ret="1 minute";
				}
				else if(seconds>1) ret=new Integer((int)seconds).toString() + " seconds";
				else ret="1 second";
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return ret;

		}
	}

	public static boolean convertIntToBoolean(int intValue){
		return intValue!=0;
	}

	public static int convertBooleanToInt(Boolean bolValue) {	
		return (bolValue? 1:0);
	}

	public static String convertBooleanToString(Boolean bolValue) {	
		return (bolValue? "1":"0");
	}

	/**
	 * Makes a new array of the same component type and copies the first min(old, new) elements.
	 * Shrinking from 5 to 3 keeps elements 0 to 2, while growing leaves the extra slots at their
	 * default, null or zero. The caller casts the result back to the array type.
	 */
	public static Object resizeArray(Object oldArray, int newSize) {
		int oldSize = java.lang.reflect.Array.getLength(oldArray);
		Class elementType = oldArray.getClass().getComponentType();
		Object newArray = java.lang.reflect.Array.newInstance(
				elementType, newSize);
		int preserveLength = Math.min(oldSize, newSize);
		if (preserveLength > 0)
			System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
		return newArray;
	}

	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */ 
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		// Each line gets "\n" appended, so the result ends in a newline even when the input did
		// not. On a read error, the text read so far is returned.
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * String.format right-aligns s in a field n wide, so padLeft("7", 3, '0') gives "  7" and then
	 * "007". Any spaces inside s also become padChar, and an s longer than n is left whole.
	 */
	public static String padLeft(String s, int n, char padChar) { 
		//pads on the left with spaces, then turns those spaces into padChar
		return String.format("%1$" + n + "s", s).replace(' ', padChar);  
	} 

	// A read or write error reaches the caller, so a partial copy is not taken for a whole one.
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		final int buffer_size=1024;
		byte[] bytes=new byte[buffer_size];
		for(;;)
		{
			// read may return fewer bytes than asked for, so only count bytes are written. -1
			// marks the end of the stream.
			int count=is.read(bytes, 0, buffer_size);
			if(count==-1)
				break;
			os.write(bytes, 0, count);
		}
	}

	// Closes the streams in the order given; the ones that were never opened are null.
	public static void closeStreams(Closeable... streams) {
		try {
			for (Closeable stream : streams) {
				if (stream != null) stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static EditText createMultiLineEditTextDoneButton(Context context, int noLines, String hint, TextView.OnEditorActionListener onDoneAction) {
		EditText ret=new EditText(context) {
			@Override
			public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
				InputConnection connection = super.onCreateInputConnection(outAttrs);
				// The low byte of imeOptions holds the editor action. When it shares any bit with
				// DONE, the action is cleared and replaced by exactly DONE.
				int imeActions = outAttrs.imeOptions&0xff;
				if ((imeActions&EditorInfo.IME_ACTION_DONE) != 0) {
					outAttrs.imeOptions ^= imeActions;
					outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
				}
				// Multi-line fields set this flag so that Enter inserts a newline. Clearing it
				// lets the Enter key fire the Done action and reach onDoneAction.
				if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
					outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
				}
				return connection;
			}
		};
		ret.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		ret.setSingleLine(false);
		ret.setMinLines(noLines);
		ret.setLines(noLines);
		ret.setHorizontallyScrolling(false);
		ret.setHint(hint);
		ret.setGravity(Gravity.TOP);
		if(onDoneAction!=null) ret.setOnEditorActionListener(onDoneAction);
		return ret;
	}

	/**
	 * Replaces the file at imageurl with bOut compressed as JPEG at quality 90. It then recycles
	 * bOut, so the caller must not use that bitmap afterward.
	 */
	static void saveUpdatedFile(String imageurl, Bitmap bOut){

		// A file that could not be decoded gives no bitmap, and is then left as it is.
		if (bOut == null) return;
		File fileImage = new File(imageurl);
		if(fileImage.exists()){
			fileImage.delete();
		}
		/*create new file*/
		try {
			fileImage.createNewFile();
			FileOutputStream fout = new FileOutputStream(fileImage);
			bOut.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			Log.i("ImageUrlSaving",imageurl);
			fout.close();
		} catch (IOException e){ 
			e.printStackTrace();
		}

		bOut.recycle();		
	}

	static Bitmap applyOrientation(String imageurl, int orientation, int maxSize){

		int rotate = 0;
		// Only the three pure rotations are handled. Other EXIF values, such as mirrored ones,
		// leave rotate at 0 and the pixels unturned.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break; 
		} /*check orientation and fix it if necessary*/

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPurgeable = true;
		// The first decode reads only the dimensions into outWidth and outHeight, so no pixels are
		// allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageurl, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = maxSize;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			// Doubles scale until halving again would drop a side below maxSize. For a 4000x3000
			// file with maxSize 1024, 3000/1/2 = 1500 goes on to scale 2, then 3000/2/2 = 750
			// stops there, so the result is decoded at about 2000x1500.
			if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
				break;
			}
			scale *= 2;
		} /*get desired size*/

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inPurgeable = true;
		o2.inSampleSize = scale;
		Bitmap bitmapTmp = BitmapFactory.decodeFile(imageurl, o2);

		if(rotate>0){
			int w = bitmapTmp.getWidth();
			int h = bitmapTmp.getHeight();
			/*rotate to proper orientation*/
			Matrix mtx = new Matrix();
			mtx.postRotate(rotate);
			// Rotating by 90 or 270 swaps width and height. The filter flag smooths the resampled
			// pixels.
			bitmapTmp = Bitmap.createBitmap(bitmapTmp, 0, 0, w, h, mtx, true);
		}

		return bitmapTmp;
	}

	static int resolveBitmapOrientation(File bitmapFile) throws IOException {
		ExifInterface exif = new ExifInterface(bitmapFile.getAbsolutePath());
		// A file with no orientation tag reads as ORIENTATION_NORMAL.
		return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	private static final String INSTALLATION = "INSTALLATION";
	public static final String LOGO_IMAGE_PREFIX = "ipadioUserLogo_";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("AppStartup", "Starting app.");
		
		openHelper = new databaseHelper(this);
		
		Log.i("ConnectivityChange", "Reciever registered");
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		receiver = new ConnectionChangeReceiver();
		registerReceiver(receiver, filter);

		// Sets a device flag from the build's manufacturer and model strings; a model counts if it
		// matches exactly or starts with "KF".
		isKindleFire = ((android.os.Build.MANUFACTURER.equals("Amazon"))&&(android.os.Build.MODEL.equals("Kindle Fire")||android.os.Build.MODEL.startsWith("KF")));
	}

	private static ConnectionChangeReceiver receiver;

	@Override
	public void onTerminate() {
		super.onTerminate();
		openHelper.close();
	}

	private static String sID = null;

	/**
	 * Caches the contents of a file named INSTALLATION in the app's private files directory. When
	 * the file is missing it is created empty, which leaves the cached value empty, so each later
	 * call reads the file again until setUdid stores a value. The method is synchronized, so two
	 * first calls cannot both create the file.
	 */
	public synchronized static String udid(Context context) {
		if (sID == null || sID.length() < 1) {    
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation, "");
				}
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The whole file is read in one buffer sized to its length, and its bytes are decoded with
		// the platform's default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation, String udidvalue) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(udidvalue.getBytes());
		out.close();
	}

	public static void setUdid(Context context, String udidvalue) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			writeInstallationFile(installation, udidvalue);
			// The value is read back from disk so that the cache holds exactly what was stored.
			sID = readInstallationFile(installation);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static final String SETTING_UPLOAD_ROAMING = "uploadroaming";
	public static final String SETTING_USE_LOCATION = "uselocation";
	public static final String SETTING_AUTOPIN = "autopin";
	public static final String SETTING_UPLOAD_WIFI_ONLY = "wifionly";

	/*
	 * for footer
	 */
	static boolean footerDataChange=true;
	static Boolean _isBackgroundServiceRunning = false;
	static int _noUploads=0;


	static void setNoUploads(int no) {
		// The footer is marked for redraw only when the count actually changes. This class only
		// ever sets footerDataChange to true and never clears it.
		if(no!=_noUploads) footerDataChange=true;
		_noUploads=no;
	}

	static void setIsBackgroundServiceRunning(Boolean running){
		_isBackgroundServiceRunning=running;
		footerDataChange=true;
	}

	public static String getRecordingsDirectory() {
		// Sits under external storage and ends with a slash, so callers append file names
		// directly.
		return Environment.getExternalStorageDirectory().getPath() + "/" + "ipadioRecordings" + "/"  ;
	}
	
	public static String getUploadsDirectory() {
		// The result ends in a slash, which splitFileForUploading relies on when it appends chunk
		// names.
		return getRecordingsDirectory() + "/" + getUploadsFolderName() + "/";
	}
	
	public static String getUploadsFolderName() {
		return "uploads";
	}
	public static String getTempoaryVideoFileName() {
		return "tempVideo.mp4";
	}

	public static Boolean uploadingAllowed(Context context) {
		// A connection speed of zero or below means no usable connection, so uploads are refused
		// without reading preferences.
		if(_connectionSpeed>0) {
			Boolean ret=true;
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean uploadRoaming = sharedPrefs.getBoolean(ipadioApp.SETTING_UPLOAD_ROAMING, false); /* should we upload if roaming? */
			Boolean wifiOnly = sharedPrefs.getBoolean(ipadioApp.SETTING_UPLOAD_WIFI_ONLY, false); /* should we upload over wifi only? */
			/* do not upload when roaming unless uploading whilst roaming is allowed,
			 nor when wifi only is set and we are not on wifi */
			if((!uploadRoaming && _isRoaming) || (wifiOnly && !_connectionWifi)) ret=false;
			return ret;
		}
		else return false;
	}

	public static String getUniqueReference() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Random r = new Random();
		// nextInt(99999) gives 0 to 99998 with no zero padding, so the reference is the 14-digit
		// timestamp followed by one to five digits, and its length varies.
		int randomNumber = r.nextInt(99999);
		return sdf.format(cal.getTime()) + randomNumber;
	}

	/**
	 * Writes the file as numbered pieces of at most 256000 bytes into the uploads directory, named
	 * reference_1.chunk, reference_2.chunk and so on. A 600000-byte file gives pieces of 256000,
	 * 256000 and 88000 bytes, numbered 1 to 3. Errors are only logged, so a failure can leave just
	 * some of the chunks written.
	 */
	public static void splitFileForUploading(String fileNameToUpload, String fileReferenceToUpload) {
		final int Chunk_Size = 256000;
		final File ifile=new File(fileNameToUpload); 
		int fileSize = (int)ifile.length();
		int nChunks=1, read = 0, readLength = Chunk_Size;
		byte[] byteChunk; 
		String newFolderName = getUploadsDirectory();
		try { 
			File fileFolder = new File(newFolderName);
			if(!fileFolder.exists()){
				fileFolder.mkdirs();
			} /*new folder created in correct location*/
		} catch (Exception e) {
			e.printStackTrace();
		}
		InputStream inStream = null;
		FileOutputStream chunk = null;
		try { 
			inStream = new FileInputStream(ifile); 
			while (fileSize > 0) { 
				// Only the last piece is shorter, since readLength shrinks to whatever is left.
				if (fileSize <= Chunk_Size) { 
				readLength = fileSize; 
				} 
				byteChunk = new byte[readLength];
				read = inStream.read(byteChunk, 0, readLength); 
				// The file ended early, because it shrank after its size was taken.
				if (read == -1) break;
				// Counts down by the bytes actually read, since a single read may return fewer
				// than readLength; the chunk then holds just those bytes.
				fileSize -= read; 
				assert (read == byteChunk.length);
				// nChunks starts at 1 and is incremented before naming, so the first chunk file
				// carries the suffix 1.
				nChunks++;
				final String newName = newFolderName + fileReferenceToUpload + "_" + Integer.toString(nChunks - 1) + ".chunk"; 
				chunk = new FileOutputStream(new File(newName));
				chunk.write(byteChunk, 0, read);
				chunk.flush();
				chunk.close();
			} 
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes whichever stream is still open if an exception ended the loop early.
			closeStreams(inStream, chunk);
		}
	}

	public static String getFilenameFromPath(String path) {
		// When there is no slash, lastIndexOf returns -1 and the whole path is returned. For
		// example, "/a/b.jpg" gives "b.jpg".
		return path.substring(path.lastIndexOf('/')+1, path.length());
	}

	/**
	 * Rewrites the image in place, upright and sampled down toward a 1024-pixel minimum side. If
	 * the EXIF data cannot be read, orientation stays normal, and the image is still resampled and
	 * saved again as JPEG.
	 */
	public static void rotateImage(String filePath) {
		Log.v("Load Image", "Gallery File Path=====>>>" + filePath);

		int imgOrientation=ExifInterface.ORIENTATION_NORMAL;

		try {
			imgOrientation = resolveBitmapOrientation(new File(filePath));
			Log.i("PhotoInfo", ""+imgOrientation);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		Log.i("Orientation Info: ", ""+imgOrientation);
		Bitmap bOut = applyOrientation(filePath, imgOrientation, 1024); /*change orientation*/
		saveUpdatedFile(filePath, bOut); /*save bitmap*/		
	}
	
	public static Bitmap getImagesBackgroundAsyncTask(String ImagrUri, Resources r){
		// Converts the 100dp thumbnail size to pixels for this screen. For example, a density of
		// 2.0 gives 200 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thumbnailDpSize, r.getDisplayMetrics());
		int imageSizePx = Math.round(px);

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ImagrUri, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = imageSizePx;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
				break;
			}
			scale *= 2;
		}
		
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap bitmapTmp = BitmapFactory.decodeFile(ImagrUri, o2);
		// A file that cannot be decoded gives no thumbnail.
		if (bitmapTmp == null) return null;
		// Both sides are set to imageSizePx, so the sampled image is stretched to a square
		// whatever its aspect ratio. The intermediate bitmap is then recycled to free its memory.
		Bitmap ret = Bitmap.createScaledBitmap(bitmapTmp, imageSizePx, imageSizePx, false);
		/* recycle */
		bitmapTmp.recycle(); 
		return ret;
	}
	
}
