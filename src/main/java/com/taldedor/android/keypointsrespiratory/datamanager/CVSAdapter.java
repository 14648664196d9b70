/*
 * Stores and reads the CVs that belong to one congress, in the CVs table of the database file that
 * DBAdapter defines. open() sets mDb, so it must run before addCV or getCVsEn. The inner helper's
 * onCreate and onUpgrade are empty, so the schema itself comes from DBAdapter's helper.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldedor.android.keypointsrespiratory.entidades.CV;

import java.util.ArrayList;

public class CVSAdapter {
    private static final String TAG = "CVSAdapter";
    private static final boolean D = false;

    /*
     * Database table
     */
    public static final String DB_TABLA = "CVs";
    public static final String KEY_ID = "idCV";

    public static final String KEY_CODIGO_CONGRESO = "codigoCongreso";

    public static final String KEY_NOMBRE = "nombre";

    public static final String KEY_FILIACION = "filiacion";

    public static final String KEY_PDF = "pdf";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    public CVSAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public CVSAdapter open() throws SQLException {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx);
        }
        // The helper is created once and reused, so calling open() again only fetches the writable
        // database again.
        mDb = mDbHelper.getWritableDatabase();
        // The foreign keys setting applies only to the current connection, so it is set on every
        // open; after this, a CV whose congress code has no Congresos row is rejected.
        mDb.execSQL("PRAGMA foreign_keys = ON");
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Takes the CV's own column values and adds the owning congress code, then returns the new row
     * id, or -1 if SQLite refuses the insert.
     */
    public long addCV(CV cv, String keyCongreso) {
        ContentValues valores = cv.getContentValues();
        valores.put(KEY_CODIGO_CONGRESO, keyCongreso);
        return mDb.insert(DB_TABLA, null, valores);
    }

    public ArrayList<CV> getCVsEn(String keyCongreso) {
        ArrayList<CV> cvs = new ArrayList<>();
        // Only the name, affiliation and PDF columns are read, so each CV built from this cursor
        // has no id or congress code. With no match, moveToFirst leaves the cursor after the last
        // row, the loop is skipped and an empty list is returned.
        Cursor cursor = mDb.query(DB_TABLA, new String[]{CVSAdapter.KEY_NOMBRE, CVSAdapter.KEY_FILIACION, CVSAdapter.KEY_PDF}, CVSAdapter.KEY_CODIGO_CONGRESO + "= ?", new String[]{String.valueOf(keyCongreso)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CV cv = new CV(cursor);
                cvs.add(cv);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return cvs;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DBAdapter.DATABASE_NAME, null, DBAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
