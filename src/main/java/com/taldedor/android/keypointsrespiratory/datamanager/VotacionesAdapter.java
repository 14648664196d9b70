/*
 * Records votes in the Votaciones table keyed by video URL with a timestamp, and answers whether a
 * URL has any vote. open must run before isVoted or addVotacion, and close afterwards.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class VotacionesAdapter {
	private static final boolean D = false; 
	private static final String TAG = "VotacionesAdapter";
	
	public static final String DB_TABLA = "Votaciones";
	
	public static final String KEY_ID = "idVotacion";
	public static final String KEY_VIDEO = "urlVideo";
	public static final String KEY_FECHA_VOTACION 	= "fechaVotacion";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Both callbacks are empty, so the table must already exist in the shared database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DBAdapter.DATABASE_NAME, null, DBAdapter.DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}

	public VotacionesAdapter(Context ctx) {
		mCtx = ctx;
	}

	public VotacionesAdapter open() throws SQLException {
		if (mDbHelper == null)	mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		mDb.execSQL("PRAGMA foreign_keys = ON");
		return this;
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}


	/**
	 * A null URL returns false without querying. Otherwise the result is true when at least one
	 * row matches, so duplicate votes still read as voted.
	 */
	public boolean isVoted(String urlVideo) {
		boolean res = false;
		if (urlVideo == null) {
			return res;
		} else {
			Cursor cursor = mDb.query(DB_TABLA, null, KEY_VIDEO + " = ?", new String[] {urlVideo}, null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount()>0) res=true;
				cursor.close();
			}
			return res;
		}
	}


	/**
	 * Stores the current time in epoch milliseconds. It does not check for an existing vote, so
	 * repeated calls add more rows. Returns the row id, or -1 on failure.
	 */
	public long addVotacion(String urlVideo) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FECHA_VOTACION, new Date().getTime());
		cv.put(KEY_VIDEO, urlVideo);
		
		return mDb.insert(DB_TABLA, null, cv);
	}

	
}
