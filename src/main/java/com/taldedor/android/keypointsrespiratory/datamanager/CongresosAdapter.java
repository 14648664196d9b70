package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldedor.android.keypointsrespiratory.ApplicationWrapper;
import com.taldedor.android.keypointsrespiratory.entidades.CV;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;
import com.taldedor.android.keypointsrespiratory.entidades.Dia;
import com.taldedor.android.keypointsrespiratory.entidades.Presentacion;

import java.util.ArrayList;

/**
 * A database adapter class for perform Congresos table operations
 */
public class CongresosAdapter {

    private static final String TAG = "CongresosAdapter";
    private static final boolean D = false;

    /*
     * Database table
     */
    public static final String DB_TABLA = "Congresos";
    public static final String KEY_NOMBRE_CONGRESO = "nombreCongreso";
    public static final String KEY_CODIGO_CONGRESO = "codigoCongreso";
    public static final String KEY_ANIO_CONGRESO = "anio";
    public static final String KEY_CIUDAD = "ciudad";
    public static final String KEY_FECHAS = "fechas";
    public static final String KEY_FECHA_ACTUALIZACION = "fechaActualizacion";
    public static final String KEY_FECHA_ACTUALIZACION_VALORACION = "fechaActualizacionValoracion";
    public static final String KEY_ICONO = "iconoAndroid";
    public static final String KEY_FONDO = "fondoAndroid";
    public static final String KEY_VIDEO_INTRO = "videoIntro";
    public static final String KEY_OCULTO = "oculto";
    public static final String KEY_ACTIVO = "activo";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public CongresosAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public CongresosAdapter open() throws SQLException {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx);
        }
        mDb = mDbHelper.getWritableDatabase();
        // Foreign key enforcement is per connection, so each open turns it on again for cascades
        // to work.
        mDb.execSQL("PRAGMA foreign_keys = ON");
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Inserts the congress first, then its days with their presentations, then its CVs, because
     * each child row references its parent. Returns false for null, for a congress or day row that
     * is not stored, or on any exception. No
     * transaction wraps the inserts, so rows written before a failure remain.
     */
    public boolean addCongresoCompleto(Congreso c) {
        try {
            if (c != null) {
                // A congress or day row that is not stored fails the whole load
                if (addCongreso(c) < 0) {
                    return false;
                }
                // Insert Dias
                if (c.getDias() != null && !c.getDias().isEmpty()) {
                    DiasAdapter da = new DiasAdapter(ApplicationWrapper.getAppContext());
                    da.open();
                    for (Dia d : c.getDias()) {
                        // The row id of the new day is the idDia that its presentations point to;
                        // it must exist before they are inserted.
                        long idDia = da.addDia(d, c.getCodigoCongreso());
                        if (idDia < 0) {
                            da.close();
                            return false;
                        }
                        // Insert Presentaciones
                        if (d.getPresentaciones() != null && !d.getPresentaciones().isEmpty()) {
                            PresentacionesAdapter pea = new PresentacionesAdapter(ApplicationWrapper.getAppContext());
                            pea.open();
                            for (Presentacion p : d.getPresentaciones()) {
                                pea.addPresentacion(p, idDia);
                            }
                            pea.close();
                        }
                    }
                    da.close();
                }
                // Insert CVS
                if (c.getCvs() != null && !c.getCvs().isEmpty()) {
                    CVSAdapter cva = new CVSAdapter(ApplicationWrapper.getAppContext());
                    cva.open();
                    for (CV cv : c.getCvs()) {
                        cva.addCV(cv, c.getCodigoCongreso());
                    }
                    cva.close();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public long addCongreso(Congreso c) {
        long resultado = -1;
        if (c != null) {
            ContentValues valores = c.getContentValues();
            resultado = mDb.insert(DB_TABLA, null, valores);
        }
        return resultado;
    }

    /**
     * With foreign keys on for this connection, deleting a congress cascades to its Dias and CVs,
     * and through Dias to Presentaciones. The returned count covers Congresos rows only.
     */
    public int removeCongreso(String codCon) {
        String where = KEY_CODIGO_CONGRESO + "=?";
        return mDb.delete(DB_TABLA, where, new String[]{codCon});
    }

    /**
     * A null where clause updates every row, setting each fechaActualizacion to 0. Returns the
     * number of rows changed, 0 on an empty table.
     */
    public int invalidateCongresos() {
        ContentValues cv = new ContentValues();
        cv.put(KEY_FECHA_ACTUALIZACION, 0L);
        return mDb.update(DB_TABLA, cv, null, null);
    }

    /**
     * A null anio returns every congress. anio is an Integer, so only its number text is joined
     * into the where clause.
     */
    public ArrayList<Congreso> getCongresosEn(Integer anio) {
        ArrayList<Congreso> congresos = new ArrayList<>();
        Cursor cursor;
        if (anio == null) {
            cursor = mDb.query(DB_TABLA, null, null, null, null, null, null, null);
        } else {
            cursor = mDb.query(DB_TABLA, null, KEY_ANIO_CONGRESO + "= " + anio, null,
                    null, null, null, null);
        }
        if (cursor != null) {
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop adds
            // nothing and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Congreso congreso = new Congreso(cursor);
                congresos.add(congreso);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return congresos;
    }

    public ArrayList<String> getPKCongresos() {
        ArrayList<String> congresos = new ArrayList<>();
        Cursor cursor = mDb.query(DB_TABLA, new String[]{KEY_CODIGO_CONGRESO}, null, null,
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String pk = cursor.getString(cursor.getColumnIndex(KEY_CODIGO_CONGRESO));

                // Rows whose code is null or empty are left out of the list.
                if (pk != null && !pk.equals("")) {
                    congresos.add(pk);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return congresos;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opens the same file and version as DBAdapter; table creation and upgrades happen in
         * DBAdapter's helper.
         */
        DatabaseHelper(Context context) {
            super(context, DBAdapter.DATABASE_NAME, null,
                    DBAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {

        }
    }
}
