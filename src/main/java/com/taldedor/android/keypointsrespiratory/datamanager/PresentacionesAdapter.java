/*
 * Reads and inserts rows of the Presentaciones table in the shared database, each linked to a day
 * by idDia. open must run before the data methods and close afterwards. getPresentacionesEn
 * numbers results in row order, and Datos reuses that order to build PDF paths.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldedor.android.keypointsrespiratory.entidades.Presentacion;

import java.util.ArrayList;

public class PresentacionesAdapter {
	private static final boolean D = false; 
	private static final String TAG = "PresentacionesAdapter";
	
	public static final String DB_TABLA = "Presentaciones";
	
	public static final String KEY_ID = "idPresentacion";
	public static final String KEY_CODIGO_DIA 		= "idDia";
	public static final String KEY_LINEA0 			= "linea0";
	public static final String KEY_LINEA1 			= "linea1";
	public static final String KEY_LINEA2 			= "linea2";
	public static final String KEY_LINEA3 			= "linea3";
	public static final String KEY_VALORACION 		= "valoracion";
	public static final String KEY_TOTAL_VALORACIONES = "totalValoraciones";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Both callbacks are empty, so the table must already exist when open is called.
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

	public PresentacionesAdapter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Foreign-key enforcement is switched on per connection, so inserts with an unknown day id can
	 * be rejected.
	 */
	public PresentacionesAdapter open() throws SQLException {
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
	 * Stores the day key in idDia alongside the presentation's own values. Returns the row id, or
	 * -1 on failure.
	 */
	public long addPresentacion(Presentacion presentacion, long keyDia) {
		ContentValues valores = presentacion.getContentValues();
		valores.put(KEY_CODIGO_DIA, keyDia);
		
		return mDb.insert(DB_TABLA, null, valores);
	}

	/**
	 * Matches on idDia by putting the numeric key straight into the selection. Only the four
	 * lines, valoracion and totalValoraciones are read, so ids are not loaded into the objects.
	 */
	public ArrayList<Presentacion> getPresentacionesEn(long keyDia) {
		ArrayList<Presentacion> presentaciones = new ArrayList<Presentacion>();
		
		Cursor cursor = mDb.query(DB_TABLA, 
				new String[] {
					KEY_LINEA0,
					KEY_LINEA1,
					KEY_LINEA2,
					KEY_LINEA3,
					KEY_VALORACION,
					KEY_TOTAL_VALORACIONES
				},
				KEY_CODIGO_DIA + "=" + keyDia,
				null, 
				null, null, null, 
		null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			
			// Ordinals start at 1 per call and follow cursor order: the third row gets 3. An empty
			// result leaves the list empty.
			int ordinal = 1;
			while (cursor.isAfterLast() == false) {
				Presentacion p = new Presentacion(cursor);
				p.setOrdinal(ordinal++);
				presentaciones.add(p);
				cursor.moveToNext() ;
			}
			cursor.close();
		}
		
		return presentaciones;
	}
	
}
