/*
 * Keeps a SQLite table of ip/port pairs and copies its rows into a static map. init must run
 * first, because the other methods use the helper and the map it creates. Each public call opens
 * the writable database, does its work and closes the helper again, so no handle outlives a call.
 */
package com.dortelix.sdk.playback;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortelix.sdk.service.ZappoTVService;

import java.util.HashMap;

public class KnownDevicesDb {
	private static DbHelper helper = null;
	private static SQLiteDatabase database = null;
	private static HashMap<String, String> knownDevices = null;

	static final Class<?> logClass = KnownDevicesDb.class;

    /**
     * Both objects are rebuilt when either is null; a repeat call with both set keeps the existing
     * map and its entries.
     */
    public static void init(ZappoTVService service) {
        if (helper == null || knownDevices == null) {
            helper = new KnownDevicesDb.DbHelper(service);
            knownDevices = new HashMap<String, String>();
        }
    }
	
	/**
	 * An SQLException from the statement is dropped without logging, and the database is then
	 * closed.
	 */
	public static void execute(String sql) {
		openDatabase();
		try {
			database.execSQL(sql);
		} catch (SQLException err) {
		}
		closeDatabase();
	}

	private static void openDatabase() {
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * Closes through the helper, not the handle, and clears the field so the next openDatabase
	 * fetches a new handle.
	 */
	private static void closeDatabase() {
		if (database != null)
			helper.close();
		database = null;
	}

	/**
	 * Column 0 is the map key and column 1 the value, so an ip stored with two ports keeps only
	 * the last row read. The map is only added to, never cleared, and on failure it is returned as
	 * it stands after a logged warning.
	 */
	public static HashMap<String, String> loadKnownDevices() {
		try {
			openDatabase();
			Cursor data = database.rawQuery("SELECT * FROM knownDevices", null);
			data.moveToFirst();
			while (!data.isAfterLast()) {
				String ip = data.getString(0);
				String port = data.getString(1);
				knownDevices.put(ip, port);
				data.moveToNext();
			}
			data.close();
		} catch (Exception err) {
			Logger2.getLogger(logClass).warn("Getting list of known devices from database failed");
		} finally {
			closeDatabase();
		}
		return knownDevices;
	}
	
	static final class DbHelper extends SQLiteOpenHelper {
    	private static final int DATABASE_VERSION = 3;
    	private static final String DATABASE_NAME = "KnownDevices.sqlite";

    	DbHelper(Context context) {
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	}

    	@Override
    	public final void onCreate(SQLiteDatabase db) {
    		try {
    			db.execSQL("CREATE TABLE knownDevices (ip VARCHAR, port VARCHAR, PRIMARY KEY (ip, port));");
    		} catch (Exception e) {
    			Logger2.getLogger(logClass).debug("Couldn't create database for known devices.", e);
    		}
    	}

    	@Override
    	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	}

    }
}
