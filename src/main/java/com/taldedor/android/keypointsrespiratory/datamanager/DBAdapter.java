/*
 * Defines the schema of the shared database file and a helper that builds it. Congresos is keyed
 * by the congress code. Dias and CVs reference that code, Presentaciones references Dias, and
 * Votaciones stands alone. Each reference uses ON DELETE CASCADE, so deleting a congress while
 * foreign keys are on also removes its days, CVs and, through the days, their presentations. Any
 * change of version, up or down, drops every table and creates them again empty.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * DBAdapter - Database Management Class
 */
public class DBAdapter {
    private static final String TAG = "DBAdapter";
    private static final boolean D = false;

    /*
     * Database properties
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * The other adapters' helpers open this same name and DATABASE_VERSION, so they all work on
     * one file.
     */
    public static final String DATABASE_NAME = "keyPointsDB.db";

    /*
     * Create database SQL
     */
    // CONGRESOS
    private static final String DB_CREATE_CONGRESOS =
            "CREATE TABLE " + CongresosAdapter.DB_TABLA + " (" +
                    CongresosAdapter.KEY_NOMBRE_CONGRESO + " TEXT NOT NULL," +
                    CongresosAdapter.KEY_CODIGO_CONGRESO + " TEXT PRIMARY KEY," +
                    CongresosAdapter.KEY_ANIO_CONGRESO + " INTEGER NOT NULL, " +
                    CongresosAdapter.KEY_CIUDAD + " TEXT NOT NULL," +
                    CongresosAdapter.KEY_FECHAS + " TEXT NOT NULL," +
                    CongresosAdapter.KEY_FECHA_ACTUALIZACION + " BIGINT NOT NULL," +
                    CongresosAdapter.KEY_FECHA_ACTUALIZACION_VALORACION + " BIGINT NOT NULL," +
                    CongresosAdapter.KEY_ICONO + " TEXT NOT NULL," +
                    CongresosAdapter.KEY_FONDO + " TEXT NOT NULL," +
                    CongresosAdapter.KEY_VIDEO_INTRO + " TEXT NOT NULL," +
                    CongresosAdapter.KEY_OCULTO + " INTEGER NOT NULL," +
                    CongresosAdapter.KEY_ACTIVO + " INTEGER NOT NULL" +
                    ");";

    // DÍAS
    private static final String DB_CREATE_DIAS =
            "CREATE TABLE Dias (" +
                    "idDia INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "codigoCongreso TEXT NOT NULL," +
                    "disponible INTEGER NOT NULL," +
                    "dia INTEGER NOT NULL," +
                    "mes INTEGER NOT NULL," +
                    "FOREIGN KEY (codigoCongreso) REFERENCES " + CongresosAdapter.DB_TABLA + "(" + CongresosAdapter.KEY_CODIGO_CONGRESO + ") ON DELETE CASCADE" +
                    ");";

    // CVs
    private static final String DB_CREATE_CVS =
            "CREATE TABLE " + CVSAdapter.DB_TABLA + " (" +
                    CVSAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    CVSAdapter.KEY_CODIGO_CONGRESO + " TEXT NOT NULL," +
                    CVSAdapter.KEY_NOMBRE + " TEXT NOT NULL," +
                    CVSAdapter.KEY_FILIACION + " TEXT NOT NULL," +
                    CVSAdapter.KEY_PDF + " TEXT NOT NULL," +
                    "FOREIGN KEY (" + CVSAdapter.KEY_CODIGO_CONGRESO + ") REFERENCES " + CongresosAdapter.DB_TABLA + "(" + CongresosAdapter.KEY_CODIGO_CONGRESO + ") ON DELETE CASCADE" +
                    ");";


    // Presentaciones
    private static final String DB_CREATE_PRESENTACIONES =
            "CREATE TABLE Presentaciones (" +
                    "idPresentacion INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "idDia INTEGER NOT NULL," +
                    "linea0 TEXT NOT NULL," +
                    "linea1 TEXT NOT NULL," +
                    "linea2 TEXT NOT NULL," +
                    "linea3 TEXT NOT NULL," +
                    "valoracion REAL NOT NULL," +
                    "totalValoraciones INTEGER NOT NULL," +
                    "FOREIGN KEY (idDia) REFERENCES Dias(idDia) ON DELETE CASCADE" +
                    ");";


    // Votaciones
    private static final String DB_CREATE_VOTACIONES =
            "CREATE TABLE Votaciones (" +
                    "idVotacion INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "fechaVotacion INTEGER NOT NULL," +
                    "urlVideo TEXT NOT NULL" +
                    ");";


    private final Context context;

    /**
     * Created in the constructor, so open() and close() can use it without a null check.
     */
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file has no schema yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Enable Foreign keys
            db.execSQL("PRAGMA foreign_keys = ON");
            // The CREATE statements run as plain strings, so a column name that changes in an
            // adapter's KEY_ constant changes the table here as well.
            db.execSQL(DB_CREATE_CONGRESOS);
            db.execSQL(DB_CREATE_DIAS);
            db.execSQL(DB_CREATE_CVS);
            db.execSQL(DB_CREATE_PRESENTACIONES);
            db.execSQL(DB_CREATE_VOTACIONES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Sets the last-updated value in Datos to 0 before the tables are dropped, because
            // every stored row is about to be lost.
            Datos.setLastUpdated(0);
            // Enable Foreign keys
            db.execSQL("PRAGMA foreign_keys = ON");
            // Child tables are dropped before the tables they reference: Presentaciones before
            // Dias, and CVs and Dias before Congresos.
            db.execSQL("DROP TABLE IF EXISTS Presentaciones");
            db.execSQL("DROP TABLE IF EXISTS " + CVSAdapter.DB_TABLA);
            db.execSQL("DROP TABLE IF EXISTS Dias");
            db.execSQL("DROP TABLE IF EXISTS " + CongresosAdapter.DB_TABLA);
            db.execSQL("DROP TABLE IF EXISTS Votaciones");
            // Creates the current schema again, leaving all five tables empty.
            onCreate(db);
        }

        /**
         * Without this override, SQLiteOpenHelper throws when the stored version is newer than
         * DATABASE_VERSION. Here a downgrade rebuilds the tables the same way an upgrade does.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,
                                int newVersion) {
            Datos.setLastUpdated(0);
            // Enable Foreign keys
            db.execSQL("PRAGMA foreign_keys = ON");
            db.execSQL("DROP TABLE IF EXISTS Presentaciones");
            db.execSQL("DROP TABLE IF EXISTS " + CVSAdapter.DB_TABLA);
            db.execSQL("DROP TABLE IF EXISTS Dias");
            db.execSQL("DROP TABLE IF EXISTS " + CongresosAdapter.DB_TABLA);
            db.execSQL("DROP TABLE IF EXISTS Votaciones");
            onCreate(db);
        }
    }

    //---opens the database---
    public DBAdapter open() throws SQLException {
        // The first call may trigger onCreate, onUpgrade or onDowngrade before it returns.
        db = DBHelper.getWritableDatabase();
        // Enable Foreign keys
        db.execSQL("PRAGMA foreign_keys = ON");
        return this;
    }

    //---closes the database---
    public void close() {
        // Closes the database that the helper opened. Calling open() again afterwards reopens it
        // through the same helper.
        DBHelper.close();
    }
}
