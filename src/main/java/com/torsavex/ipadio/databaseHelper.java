/*
 * Keeps a local SQLite store of pending uploads and a cached copy of the signed-in user's channel
 * list and profile. The helper creates three tables on first open and migrates them by version:
 * databases at version 9 or later gain columns in place, while older ones are dropped and
 * recreated empty. The row methods do not use the helper's own database getters; every one goes
 * through ipadioApp.getDB(), so that shared handle must be usable before any of them is called.
 * Uploads are keyed by their ref string: inserted once, their current-chunk column updated, read
 * back as ipadioApp.uploadData and deleted by ref. Channel data is replaced as a whole and read
 * back as a clsUserChannelData pair, which is null unless both channel rows and a user row exist.
 */
package com.torsavex.ipadio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class databaseHelper extends SQLiteOpenHelper {

	
	/**
	 * Column names for the uploads table, shared by the create statement, the migrations and the
	 * query projections. Renaming one here without a matching ALTER in onUpgrade would leave
	 * existing databases without the renamed column.
	 */
	public static  final String COLUMN_ID = "_id";
	public static  final String COLUMN_TITLE = "title";
	public static  final String COLUMN_SUMMARY = "summary";
	public static  final String COLUMN_TAGS = "tags";
	public static  final String COLUMN_CHANNEL_ID = "channelid";
	public static  final String COLUMN_IS_PUBLIC = "ispublic";
	public static  final String COLUMN_IS_LIVE = "islive";
	public static  final String COLUMN_TOTAL_CHUNKS = "chunkstotal";
	public static  final String COLUMN_CURRENT_CHUNK_UPLOAD = "currentchunk";
	public static  final String COLUMN_REF = "ref";	
	public static  final String COLUMN_AUDIO_FORMAT = "audioformat";	
	public static  final String COLUMN_LAT = "lat";
	public static  final String COLUMN_LNG = "lng";
	public static  final String COLUMN_DATE_UPLOAD = "uploaddate";
	public static  final String COLUMN_IMAGE_SRC = "imagesrc";
	public static  final String COLUMN_FILE_FORMAT = "fileformat";
	public static  final String COLUMN_BROADCAST_ID = "broadcastId";
	public static  final String COLUMN_XML_DATA = "xmldata";
	
	
  public static final String TABLE_UPLOADS = "uploads";

  private static final String DATABASE_NAME = "uploads.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which then
   * needs its own "oldVersion < N" block to add whatever changed.
   */
  private static final int DATABASE_VERSION = 13;

  /**
   * Column order here does not matter to the readers, because each query names its columns and the
   * cursor indexes follow that projection order instead.
   */
  private static final String DATABASE_CREATE =  "create table " 
	      + TABLE_UPLOADS + "("
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + COLUMN_REF + " text not null, "
	      + COLUMN_CHANNEL_ID + " integer not null, "
	      + COLUMN_TOTAL_CHUNKS + " integer not null, "
	      + COLUMN_AUDIO_FORMAT + " text not null, "	      
	      + COLUMN_TITLE + " text not null, "
	      + COLUMN_SUMMARY + " text not null, "
	      + COLUMN_TAGS + " text not null, "
	      + COLUMN_IS_PUBLIC + " integer not null, "
	      + COLUMN_IS_LIVE + " integer not null, "
	      + COLUMN_CURRENT_CHUNK_UPLOAD + " integer not null, "
	      + COLUMN_LAT + " text not null, "
	      + COLUMN_LNG + " text not null, "
	      + COLUMN_DATE_UPLOAD + " text not null, "
	      + COLUMN_IMAGE_SRC + " text not null, "
	      + COLUMN_FILE_FORMAT + " text not null, "
	      + COLUMN_BROADCAST_ID + " integer NOT NULL DEFAULT 0, "
	      + COLUMN_XML_DATA + " TEXT);";
  
  public static final String TABLE_USER_CHANNELS = "userchannelinfo";
  
  /**
   * Column names in this table are written as literals here and again in addUserChannelRow and
   * getUserChannelDetails, so all three places must be kept in step by hand. The three video
   * columns carry the same defaults as the version 13 migration.
   */
  private static final String DATABASE_USER_CHANNELS_CREATE =  "create table  userchannelinfo ("
	      + "_id integer primary key autoincrement, "
	      + " channelid integer not null, "
	      + " numberToCall text not null, "
	      + " channelTitle text not null, "
	      + " ipadiochannel text not null, "
	      + " pinNumber text not null, "
	      + " ipadioChannelId integer not null, "
	      + " imageurl text not null, "
	      + " dataCollectionEnabled integer not null DEFAULT 0, "
	      + "videoBitrate integer not null DEFAULT 0, "
	      + "videoWidth integer not null DEFAULT 0, "
	      + "videoHeight integer not null DEFAULT 0);";
  
  /**
   * Holds one row in normal use, because addUserChannelRow empties the table before inserting.
   */
  private static final String DATABASE_USERINFO_CREATE =  "create table  userinfo ("
	      + "_id integer primary key autoincrement, "
	      + " userid integer not null, "
	      + " firstname text not null, "
	      + " lastname text not null, "
	      + " email text not null, "
		  + " usertitle text not null, "
	      + " userCountryId integer not null, "
	      + " videoEnabled integer not null);";
  

  public databaseHelper(Context context) {
    // A null cursor factory gives the default cursor type for every query.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // Runs only when no database file exists, so a fresh install lands directly on the version 13
    // schema, already including every column the migrations add.
    database.execSQL(DATABASE_CREATE);
    database.execSQL(DATABASE_USER_CHANNELS_CREATE);
    database.execSQL(DATABASE_USERINFO_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i(databaseHelper.class.getName(),
	"Upgrading database from version " + oldVersion + " to "
        + newVersion);
    // Example: a database at version 10 skips the first block and runs the 11, 12 and 13 blocks in
    // that order. A database at version 8 takes the else branch instead and loses all stored
    // uploads and cached channels.
    if(oldVersion >= 9)
    {	    	
    	String sql;    	
    	// Each test is "less than" rather than "equals", so an upgrade that jumps several versions
    	// applies every later step in turn.
    	if(oldVersion < 10)
    	{    	    		
    		// NOT NULL DEFAULT 0, as on fresh installs, so the rows already present read as 0.
    		sql = "ALTER TABLE " + TABLE_UPLOADS +
    				" ADD COLUMN " + COLUMN_BROADCAST_ID + " INTEGER NOT NULL DEFAULT 0";
    		db.execSQL(sql);
    	}
    	
    	if(oldVersion < 11)
    	{    	    		
    		sql = "ALTER TABLE " + TABLE_USER_CHANNELS +
    				" ADD COLUMN dataCollectionEnabled INTEGER NOT NULL DEFAULT 0";
    		db.execSQL(sql);
    	}
    	if(oldVersion < 12)
    	{
    		// Rows already present get an empty string, as every new row has.
    		sql = "ALTER TABLE " + TABLE_UPLOADS +
    				" ADD COLUMN " + COLUMN_XML_DATA + " TEXT DEFAULT ''";
    		db.execSQL(sql);
    	}
    	
    	if(oldVersion < 13)
    	{
    		sql = "ALTER TABLE " + TABLE_USER_CHANNELS +
    				" ADD COLUMN videoBitrate INTEGER NOT NULL DEFAULT 0";
    		db.execSQL(sql);
    		sql = "ALTER TABLE " + TABLE_USER_CHANNELS +
    				" ADD COLUMN videoWidth INTEGER NOT NULL DEFAULT 0";
    		db.execSQL(sql);
    		sql = "ALTER TABLE " + TABLE_USER_CHANNELS +
    				" ADD COLUMN videoHeight INTEGER NOT NULL DEFAULT 0";
    		db.execSQL(sql);
    	}
    }else
    {
    	// Drops all three tables so that onCreate can rebuild them at the current schema; no rows
    	// are carried over.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOADS);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_CHANNELS);
    	db.execSQL("DROP TABLE IF EXISTS userinfo");
    	onCreate(db);
    }
  }
  
  /**
   * Builds one row and inserts it through the shared handle. SQLiteDatabase.insert reports a
   * constraint failure, such as a null title in a NOT NULL column, by returning -1 rather than
   * throwing, and that result is ignored. Other exceptions are logged and swallowed, so the caller
   * never learns whether the row was stored.
   */
  public void addUploadRow(String ref, Integer channelid,  
		int chunkstotal, String title, String summary, String tags, 
		Integer ispublic, Integer islive, Integer currentchunk,
		String lat, String lng, String uploaddate, String imageSrc, String fileFormat, int broadcastId, String xmlData) {
	  
	try
	{	
		ContentValues values = new ContentValues();
		values.put(COLUMN_REF, ref);
		values.put(COLUMN_CHANNEL_ID, channelid);
		values.put(COLUMN_TOTAL_CHUNKS, chunkstotal);
		
		//audio format is always stored empty.
		values.put(COLUMN_AUDIO_FORMAT, "");	
		
		values.put(COLUMN_TITLE, title);
		values.put(COLUMN_SUMMARY, summary);
		values.put(COLUMN_TAGS, tags);
		values.put(COLUMN_IS_PUBLIC, ispublic);
		values.put(COLUMN_IS_LIVE, islive);
		values.put(COLUMN_CURRENT_CHUNK_UPLOAD, currentchunk);
		values.put(COLUMN_LAT, lat);
		values.put(COLUMN_LNG, lng);	
		values.put(COLUMN_DATE_UPLOAD, uploaddate);
		
		values.put(COLUMN_IMAGE_SRC, imageSrc);
		values.put(COLUMN_FILE_FORMAT, fileFormat);
		values.put(COLUMN_BROADCAST_ID, broadcastId);
		values.put(COLUMN_XML_DATA, xmlData);
	
		// The ref column has no unique constraint, so adding the same ref twice stores two rows;
		// getUploadDetails then returns only the first, while delete and update affect both.
		ipadioApp.getDB().insert(TABLE_UPLOADS, null, values);
	  }catch (Exception e)
      {
    	  Log.e("DB ERROR", e.toString());
    	  e.printStackTrace();
      }	    
  }
  
  public ipadioApp.uploadData getUploadDetails(String ref)
  {
      ipadioApp.uploadData uploadInfo;
      SQLiteDatabase db = ipadioApp.getDB();
      
      // Get Data
      Cursor cursor = db.query(TABLE_UPLOADS,
     		new String[] { COLUMN_ID, COLUMN_CHANNEL_ID, 
      					   COLUMN_REF, COLUMN_TOTAL_CHUNKS,
      					   COLUMN_TITLE, COLUMN_SUMMARY, 
      					   COLUMN_IS_PUBLIC, COLUMN_LAT, COLUMN_LNG, 
      					   COLUMN_CURRENT_CHUNK_UPLOAD, COLUMN_DATE_UPLOAD,
      					   COLUMN_IMAGE_SRC, COLUMN_FILE_FORMAT,
      					   COLUMN_BROADCAST_ID, COLUMN_XML_DATA, COLUMN_TAGS}, 
     		 COLUMN_REF + "=?",
			new String[] { String.valueOf(ref) }, null, null, null, null);
      
      
      try {
        // Only the first matching row is used. A ref with no row gives id 0, which the callers read
        // as an upload that no longer exists.
        if (cursor == null || !cursor.moveToFirst())
      	  return new ipadioApp.uploadData(0, 0, ref, 0, "", "", 0, "", "", 0, "", "", "", 0, "", "");
      
       
        // Integer columns are read as strings and parsed. Index 13 is broadcastId, which rows
        // upgraded from before version 10 hold as 0 through the column default.
        uploadInfo = new ipadioApp.uploadData(
      		  					Integer.parseInt(cursor.getString(0)),
      		  					Integer.parseInt(cursor.getString(1)),
      		  					cursor.getString(2),
      		  					Integer.parseInt(cursor.getString(3)),
      		  					cursor.getString(4),    		  					
      		  					cursor.getString(5),
      		  					Integer.parseInt(cursor.getString(6)),
      		  					cursor.getString(7),
      		  					cursor.getString(8),
      		  					Integer.parseInt(cursor.getString(9)),
      		  					cursor.getString(10),
      		  					cursor.getString(11),
      		  					cursor.getString(12),
      		  					Integer.parseInt(cursor.getString(13)),
      		  					cursor.getString(14),
      		  					cursor.getString(15));
      } finally {
    	  // Closes the cursor even when a parse throws; that exception still reaches the caller.
    	  if (cursor != null) cursor.close();
      }
    				
      return uploadInfo;
  }
  
  /**
   * Returns every upload row in the order SQLite yields them, with no sort. An empty table gives
   * an empty list, while any exception gives null, so callers must tell the two apart.
   */
  public List<ipadioApp.uploadData> getAllUploadDetails() {
	  
	    ipadioApp.uploadData uploadInfo;
	    List<ipadioApp.uploadData> uploadDetails = new ArrayList<ipadioApp.uploadData>();
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
		
		try {
		      db = ipadioApp.getDB();
		      
		      // Get Data
		      cursor = db.query(TABLE_UPLOADS,
		     		new String[] { COLUMN_ID, COLUMN_CHANNEL_ID, 
		      					   COLUMN_REF, COLUMN_TOTAL_CHUNKS,
		      					   COLUMN_TITLE, COLUMN_SUMMARY, 
		      					   COLUMN_IS_PUBLIC, COLUMN_LAT, COLUMN_LNG, 
		      					   COLUMN_CURRENT_CHUNK_UPLOAD, COLUMN_DATE_UPLOAD,
		      					   COLUMN_IMAGE_SRC, COLUMN_FILE_FORMAT,
		      					   COLUMN_BROADCAST_ID, COLUMN_XML_DATA, COLUMN_TAGS}, 
		      			null, null, null, null, null);
		      
			  // The result of moveToFirst is ignored; on an empty cursor isAfterLast is already
			  // true and the loop body never runs.
			  cursor.moveToFirst();
				
			  while (!cursor.isAfterLast()) 
			  {
					// Same index mapping as getUploadDetails, index 15 being tags.
					uploadInfo = new ipadioApp.uploadData(
			    		  					Integer.parseInt(cursor.getString(0)),
			    		  					Integer.parseInt(cursor.getString(1)),
			    		  					cursor.getString(2),
			    		  					Integer.parseInt(cursor.getString(3)),
			    		  					cursor.getString(4),    		  					
			    		  					cursor.getString(5),
			    		  					Integer.parseInt(cursor.getString(6)),
			    		  					cursor.getString(7),
			    		  					cursor.getString(8),
			    		  					Integer.parseInt(cursor.getString(9)),
			    		  					cursor.getString(10),
			    		  					cursor.getString(11),
			    		  					cursor.getString(12),
			    		  					Integer.parseInt(cursor.getString(13)),
			    		  					cursor.getString(14),
			    		  					cursor.getString(15));
			    		  
					uploadDetails.add(uploadInfo);
					cursor.moveToNext();
			  }
		} catch (SQLiteException e) {
		  //on a database error, return null.
		  e.printStackTrace();
		  uploadDetails = null;
		} catch (Exception e) {				  
		  //for any other issue, log the error and return null.
		  e.printStackTrace();
		  uploadDetails = null;
	    }finally				   
		{
			if (db != null) {
				db.isOpen();
			}
			// Only the cursor is closed here; the shared handle from ipadioApp.getDB() stays open
			// for the other methods.
			if (cursor != null) cursor.close();
		}
		
	    return uploadDetails;    
  }
  
  public void deleteUploadDetails(String refNumber)
  {
		SQLiteDatabase db = ipadioApp.getDB();
		// Removes every row with this ref, duplicates included; an unknown ref deletes nothing and
		// raises no error.
		db.delete(TABLE_UPLOADS, COLUMN_REF + " = ?", new String[] { refNumber });
  }
  
  /**
   * Changes only the current-chunk column and returns the number of rows changed: 0 when the ref
   * is not stored, for example after deleteUploadDetails, and more than 1 if the ref was added
   * twice.
   */
  public int updateUploadDetails(String refNumber, Integer currentStatus)
  {
	  SQLiteDatabase db;
	  ContentValues values = new ContentValues();
	  
	  values.put(COLUMN_CURRENT_CHUNK_UPLOAD, currentStatus);
	  
	  db = ipadioApp.getDB();
	  
	  return db.update(TABLE_UPLOADS, values, COLUMN_REF + " = ?", new String[] { refNumber });
  }
  
  /**
   * Replaces the whole cache: both tables are emptied, then one row per channel and a single user
   * row are inserted. An exception part way through, such as a null array at userChannel.length,
   * is only logged, so the tables may be left empty or partly filled.
   */
  public void addUserChannelRow(clsChannels[] userChannel, clsIpadioUser userDetails) {
	  
		try
		{
			SQLiteDatabase db = ipadioApp.getDB();
			//clean out the old cache before adding a new one.
			db.delete(TABLE_USER_CHANNELS, null , null);
			//always keep just one set of user info.
			db.delete("userinfo", null , null);
			int i;
			for(i = 0; i < userChannel.length; i++)
			{
				ContentValues values = new ContentValues();
				values.put("channelid", userChannel[i].id);
				values.put("numberToCall", userChannel[i].numberToCall);
				values.put("channelTitle", userChannel[i].title);
				values.put("ipadiochannel", userChannel[i].ipadiochannel);
				values.put("pinNumber", userChannel[i].pinNumber);
				values.put("ipadioChannelId", userChannel[i].ipadioChannelId);		
				values.put("imageurl", userChannel[i].imageUrl);
				// Booleans are stored as integers through ipadioApp.convertBooleanToInt and turned
				// back with convertIntToBoolean when read.
				values.put("dataCollectionEnabled", ipadioApp.convertBooleanToInt(userChannel[i].dataCollectionEnabled));
				values.put("videoBitrate", userChannel[i].videoBitrate);
				values.put("videoWidth", userChannel[i].videoWidth);
				values.put("videoHeight", userChannel[i].videoHeight);			
					
				db.insert(TABLE_USER_CHANNELS, null, values);
			}
			
			ContentValues values = new ContentValues();
			values.put("userid", userDetails.id);
			values.put("firstname", userDetails.firstname);
			values.put("lastname", userDetails.lastname);
			values.put("email", userDetails.email);
			values.put("usertitle", userDetails.title);
			values.put("userCountryId", userDetails.countryId);
			values.put("videoEnabled", ipadioApp.convertBooleanToInt(userDetails.videoEnabled));
				
			// The user row is written even when the channel array is empty, but
			// getUserChannelDetails then returns null, because it reads the user row only after
			// finding at least one channel.
			db.insert("userinfo", null, values);
		  }catch (Exception e)
	      {
	    	  Log.e("DB ERROR", e.toString());
	    	  e.printStackTrace();
	      }	    
  }
  
  /**
   * Reads every channel row into an array sized by the row count, then the first user row, but
   * only when at least one channel was read.
   */
  public clsUserChannelData getUserChannelDetails()
  {  	  
	  SQLiteDatabase db = ipadioApp.getDB(); 
	  clsChannels channelInfo;
	  clsUserChannelData channelData = new clsUserChannelData();
	  int iCount = 0;
      
	  Cursor cursor = db.query(TABLE_USER_CHANNELS, new String[] {
			  "channelid", "numberToCall", "channelTitle",
              "ipadiochannel", "pinNumber", "ipadioChannelId",
              "imageurl", "dataCollectionEnabled", "videoBitrate",
              "videoWidth", "videoHeight"},
              null, null, null, null, null, null);	    

	  if (cursor != null && cursor.getCount() > 0)
	  {

		  cursor.moveToFirst();
		     
		  channelData.channelInfo = new clsChannels[cursor.getCount()];
		  while (!cursor.isAfterLast()) 
	      {
	    	  // Indexes follow the projection above. The three true arguments are passed as
	    	  // constants and are not taken from the table.
	    	  channelInfo  = new clsChannels(Integer.parseInt(cursor.getString(0)),
	    		  					cursor.getString(1),
	    		  					cursor.getString(2),    		  					
	    		  					cursor.getString(3),    		  					
	    		  					cursor.getString(4),
	    		  					true, true, true,
	    		  					Integer.parseInt(cursor.getString(5)),
	    		  					cursor.getString(6),
	    		  					ipadioApp.convertIntToBoolean(Integer.parseInt(cursor.getString(7))),
	    		  					Integer.parseInt(cursor.getString(8)),
	    		  					Integer.parseInt(cursor.getString(9)),
	    		  					Integer.parseInt(cursor.getString(10)));    			    		  				    		  				


	    	  // The cursor advances before the entry is stored, which is harmless because
	    	  // channelInfo was already built from the current row.
	    	  cursor.moveToNext();  		  		  
	          channelData.channelInfo[iCount] = channelInfo;    		      		    		  					    		  					
	                
	         iCount++;
	      }	   	
	     
	  }
	  Log.i("db","Total Channels Found: " + cursor.getCount());	
      cursor.close();
      
      // iCount equals the number of channel rows read, so with no channels the userinfo table is
      // not queried at all.
      if (iCount > 0)
      {
	      // The final "1" is the query's limit, so at most one user row comes back even if several
	      // exist.
	      cursor = db.query("userinfo", new String[] {
	    		  "userid", "firstname", "lastname",
	              "email", "usertitle", "userCountryId",
	              "videoEnabled"},
	              null, null, null, null, null, "1");
		    
	      if (cursor != null && cursor.getCount() > 0)
		  {
			  //there should only be one user set of details in the database.	  
			  cursor.moveToFirst();
			  
			  // Index 5 is userCountryId and index 6 is videoEnabled, because the channel count is
			  // passed as the constant 1 in between.
			  channelData.userInfo  = new clsIpadioUser(Integer.parseInt(cursor.getString(0)),
		    		  					cursor.getString(1),
		    		  					cursor.getString(2),    		  					
		    		  					cursor.getString(3),    		  					
		    		  					cursor.getString(4),
		    		  					//channel count is fixed at 1.
		    		  					1,
		    		  					Integer.parseInt(cursor.getString(5)),
		    		  					ipadioApp.convertIntToBoolean(cursor.getInt(6)),
		    		  					"");			  		    		  			 				    		
		  }
      	}
      
      	cursor.close();
	  
	  // A missing user row, or no channel rows, makes the whole result null, and any channels read
	  // are dropped with it.
	  if (channelData.userInfo == null)
		  channelData = null;
	  
	  return channelData;
  }
  
  /**
   * Clears only the channel table; the user row stays, but getUserChannelDetails returns null
   * until channels are written again.
   */
  public void deleteUserChannelData()
  {
	  SQLiteDatabase db = ipadioApp.getDB();
		db.delete(TABLE_USER_CHANNELS, null, null);
  }

	//not actually stored in database, we are just using this to package two sets of user data.
	//user info and the linked channels.
	public static class clsUserChannelData
	{
		/**
		 * Left null when no user row was read, which makes getUserChannelDetails return null.
		 */
		public clsIpadioUser userInfo;
		/**
		 * Sized to the channel row count when filled; stays null when the table is empty.
		 */
		public clsChannels[] channelInfo;		
	}
}
