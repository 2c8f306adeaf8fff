/*
 * Stores GPS fixes in a local SQLite table as a queue of outgoing position messages, one row per
 * fix time. A bit mask in the flags column records which optional values a row carries and whether
 * it was sent. putLocation writes rows and notifies registered listeners. hasMessagesForSend,
 * getLastLocation and removeMessage let a sender take the newest fix, send it, and delete it by
 * the row id carried in the Location extras. Callers share one instance, obtained through
 * getInstance.
 */
package com.ralmenex.driver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Messages extends SQLiteOpenHelper {
	private Context context;
	
	//Flags bits
	public final static long CONTENT_HAS_POSITION = 65536L;
	public final static long CONTENT_HAS_TEXT = 131072L;
	public final static long CONTENT_HAS_IMAGE = 262144L;
	public final static long CONTENT_HAS_SPEED = 524288L;
	public final static long CONTENT_HAS_ALTITUDE = 1048576L;
	public final static long CONTENT_HAS_BEARING = 2097152L;
	public final static long CONTENT_HAS_ACCURACY = 4194304L;
	public final static long CONTENT_HAS_BATTERY_LEVEL = 8388608L;
	public final static long CONTENT_HAS_PROVIDER_NAME = 16777216L;
	
	/**
	 * Status bits 8 and 9 and the type value 4 sit below the content bits and do not overlap them.
	 */
	public final static long STATUS_SENDER_IS_CLIENT = 256L;
	public final static long STATUS_MESSAGE_IS_SENT = 512L;
	public final static long TYPE_POSITION = 4L;

	/**
	 * Raising this version runs onUpgrade, which drops every stored row.
	 */
	private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = "messages.db";
    private static final String TABLE_POSITION = "position";

    // Database column names 
    public static final String KEY_ID = "_id";        
    public static final String KEY_TIME = "time";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_PROVIDER_NAME = "provider_name";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_ALTITUDE = "altitude";
    public static final String KEY_BEARING = "bearing";
    public static final String KEY_ACCURACY = "accuracy";
    public static final String KEY_BATTERY_LEVEL = "battery_level";
    public static final String KEY_FLAGS = "flags";

    /**
     * Matches rows with the position and client bits set and the sent bit clear; all other bits
     * are masked out. For a fix stored as 65536+256+4 = 65796, 65796 & 66304 gives 65792, which
     * equals 65536+256, so the row matches.
     */
    private static final String selectionHasNotSentPositionMessages = "("+KEY_FLAGS+"&"+(CONTENT_HAS_POSITION + STATUS_MESSAGE_IS_SENT + STATUS_SENDER_IS_CLIENT)+")="+(CONTENT_HAS_POSITION + STATUS_SENDER_IS_CLIENT);
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards queued positions instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSITION);		
		onCreate(db);		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {		
		String createPositionTable = "CREATE TABLE " + TABLE_POSITION + " ("
									+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "								
									+ KEY_TIME +	" LONG, "
									+ KEY_LAT + " FLOAT, "
									+ KEY_LON + " FLOAT, "
									+ KEY_SPEED + " FLOAT, "
									+ KEY_ALTITUDE +" FLOAT, "
									+ KEY_BEARING +" FLOAT, "
									+ KEY_ACCURACY +" FLOAT, "
									+ KEY_BATTERY_LEVEL + " FLOAT, "
									+ KEY_PROVIDER_NAME + " TEXT, "									
									+ KEY_FLAGS + " LONG"
									+ "); ";
		
		db.execSQL(createPositionTable);		
	}


	/**
	 * Encodes a fix as a row whose flags name exactly the optional columns written. Values the fix
	 * lacks are left out of the row.
	 */
	public void putLocation(Location location) {
		ContentValues values = new ContentValues();				
		// Every row starts with the position, client and type bits and the sent bit clear, so it
		// qualifies for hasMessagesForSend.
		long flags = CONTENT_HAS_POSITION + STATUS_SENDER_IS_CLIENT + TYPE_POSITION;
		values.put(KEY_LAT, location.getLatitude());
		values.put(KEY_LON, location.getLongitude());
		values.put(KEY_TIME, location.getTime());		
		if(location.getProvider() != null){
			flags += CONTENT_HAS_PROVIDER_NAME;
			values.put(KEY_PROVIDER_NAME, location.getProvider());
		}
			
		// Speed is stored in km/h, so 10 m/s is stored as 36.
		if(location.hasSpeed()){
			flags += CONTENT_HAS_SPEED;
			// переводим м/с во вк/ч
			values.put(KEY_SPEED, location.getSpeed()*3.6);			
		}
			
		if(location.hasAltitude()){
			flags += CONTENT_HAS_ALTITUDE;
			values.put(KEY_ALTITUDE, location.getAltitude());			
		}
			
		if(location.hasBearing()){
			flags += CONTENT_HAS_BEARING;
			values.put(KEY_BEARING, location.getBearing());			
		}
			
		if(location.hasAccuracy()){
			flags += CONTENT_HAS_ACCURACY;
			values.put(KEY_ACCURACY, location.getAccuracy());			
		}
	
		values.put(KEY_FLAGS, flags);
		
		try {
			// Updating by fix time first means a second fix with the same time replaces the
			// earlier row instead of adding a duplicate. A new row is inserted only when no row
			// matched.
			int result = this.getWritableDatabase().update(TABLE_POSITION, values, KEY_TIME + "=?", new String[]{String.valueOf(location.getTime())});
			if(result == 0)				
				this.getWritableDatabase().insert(TABLE_POSITION, "null", values);			
			// Listeners get the fix time, not the row id, and are not called when the database
			// could not be opened.
			fireEvent(location.getTime());		
		} catch (SQLiteCantOpenDatabaseException exception) {
			 // The fix is dropped; only the stack trace is logged.
			 exception.printStackTrace();
	    }
	}
	
	/**
	 * Listeners run synchronously on the caller's thread, in the order they were added.
	 */
	private void fireEvent(long id){
		for(DataChangeListener listener : listeners)
			listener.onAddMessage(id);
	}
	
		
	public boolean hasMessagesForSend(){
		return hasMessages(selectionHasNotSentPositionMessages, TABLE_POSITION);
	}
	
	
	/**
	 * Returns the newest client position by fix time, or null when the table holds none.
	 */
	public Location getLastLocation(){
    	String selection= "("+KEY_FLAGS+"&"+(CONTENT_HAS_POSITION + STATUS_SENDER_IS_CLIENT)+")="+(CONTENT_HAS_POSITION + STATUS_SENDER_IS_CLIENT);
        Cursor cursor = this.getReadableDatabase().query(TABLE_POSITION, new String[] { KEY_ID, KEY_FLAGS, KEY_TIME, KEY_LAT, KEY_LON, KEY_PROVIDER_NAME, KEY_SPEED,  KEY_BEARING, KEY_ALTITUDE}, selection, null, null, null, KEY_TIME + " DESC");                
        Location location = null;
        try{
        if (cursor.moveToFirst()) {            	         		            
        		location = new Location(cursor.getString(cursor.getColumnIndex(KEY_PROVIDER_NAME)));
        		Bundle bundle = new Bundle();
        		// The row id travels in the extras so removeMessage can delete exactly this row
        		// after it is sent.
        		bundle.putLong("_id", cursor.getLong(cursor.getColumnIndex(KEY_ID)));
        		location.setExtras(bundle);
        		location.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_LON)));
        		location.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_LAT)));
        		// Only the values the fix had, by its flags, are set. The speed stays in km/h as
        		// stored, the unit of the tracking packet it is sent in.
        		long flags = cursor.getLong(cursor.getColumnIndex(KEY_FLAGS));
        		if ((flags & CONTENT_HAS_SPEED) != 0)
        			location.setSpeed(cursor.getFloat(cursor.getColumnIndex(KEY_SPEED)));
        		location.setTime(cursor.getLong(cursor.getColumnIndex(KEY_TIME)));
        		if ((flags & CONTENT_HAS_BEARING) != 0)
        			location.setBearing(cursor.getFloat(cursor.getColumnIndex(KEY_BEARING)));
        		if ((flags & CONTENT_HAS_ALTITUDE) != 0)
        			location.setAltitude(cursor.getDouble(cursor.getColumnIndex(KEY_ALTITUDE)));
        }
        }finally{
        	cursor.close();
        }                
        return location;
	}
	
	/**
	 * Deletes the row whose id getLastLocation put in the extras. A Location without extras, or
	 * with id 0, is ignored.
	 */
	public void removeMessage(Location location){
		if(location.getExtras() == null || location.getExtras().getLong("_id") == 0)
			return;
		
		long id = location.getExtras().getLong("_id");
		if(id != 0){
			this.getWritableDatabase().delete(TABLE_POSITION, KEY_ID + "=" + id, null);		
		}
	}
    
    /**
     * Returns true when at least one row of the table matches the selection; only the id column is
     * read.
     */
    private boolean hasMessages(String selection, String tableName) {
        Cursor cursor = this.getReadableDatabase().query(tableName, new String[] { KEY_ID }, selection, null, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static Messages instance;
    /**
     * Synchronized so that concurrent first calls create one helper. Later calls ignore their
     * context argument and return the first instance.
     */
    public static synchronized Messages getInstance(Context context) {
        if (instance == null) {
            instance = new Messages(context);
        }
        return instance;
    }

    private Messages(Context context) {
        // The corruption handler only logs; the database file is not deleted here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, new DatabaseErrorHandler() {
			@Override
			public void onCorruption(SQLiteDatabase dbObj) {
				Log.d("DatabaseError", "DatabaseErrorHandler onCorruption");
			}			
		});
        this.context = context;        
    }
    
    /**
     * Receives the fix time of each stored location, passed as the id.
     */
    public interface DataChangeListener{        	
        void onAddMessage(long id);    
    }
    
    private List<DataChangeListener> listeners = new ArrayList<DataChangeListener>();
    
    public void addDataChangeListener(DataChangeListener listener){
    	listeners.add(listener);
    }
    public void removeChangeListener(DataChangeListener listener){
    	listeners.remove(listener);
    }
}
