/*
 * Reads and inserts rows of the Dias table in the shared database file named by DBAdapter. Callers
 * must call open before addDia or getDiasEn, and close afterwards.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldedor.android.keypointsrespiratory.entidades.Dia;

import java.util.ArrayList;

public class DiasAdapter {
	private static final boolean D = false; 
	private static final String TAG = "DiasAdapter";
	
	public static final String DB_TABLA = "Dias";
	
	public static final String KEY_ID = "idDia";
	public static final String KEY_CODIGO_CONGRESO 	= "codigoCongreso";
	public static final String KEY_DIA 					= "dia";
	public static final String KEY_MES 					= "mes";
	public static final String KEY_DISPONIBLE 			= "disponible";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Both callbacks are empty, so this helper creates no tables and runs no upgrades; it only
	 * opens the existing database file.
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

	public DiasAdapter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Creates the helper once, reopens a writable database on each call, and turns on foreign-key
	 * enforcement for that connection. SQLite leaves enforcement off by default.
	 */
	public DiasAdapter open() throws SQLException {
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
	 * Adds the owning congress code to the day's values. Returns the new row id, or -1 when SQLite
	 * rejects the insert.
	 */
	public long addDia(Dia dia, String keyCongreso) {
		ContentValues valores = dia.getContentValues();
		valores.put(KEY_CODIGO_CONGRESO, keyCongreso);
		
		return mDb.insert(DB_TABLA, null, valores);
	}

	/**
	 * Selects the days whose congress code equals the bound argument, in query order since no
	 * ORDER BY is given. Returns an empty list when none match.
	 */
	public ArrayList<Dia> getDiasEn(String keyCongreso) {
		ArrayList<Dia> dias = new ArrayList<Dia>();
		
		Cursor cursor = mDb.query(DB_TABLA, 
				new String[] {
					KEY_ID, 
					KEY_DIA,
					KEY_MES,
					KEY_DISPONIBLE
				},
				KEY_CODIGO_CONGRESO + "= ?",
				new String[] {String.valueOf(keyCongreso)}, 
				null, null, null, 
		null);
		
		if (cursor != null) {
			// On an empty result the cursor is already after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			
			while (cursor.isAfterLast() == false) {
				Dia d = new Dia(cursor);
				dias.add(d);
				cursor.moveToNext() ;
			}
			cursor.close();
		}
		
		return dias;
	}
}
