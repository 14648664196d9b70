/*
 * Keeps the application context in a static field when the process starts, so code without a
 * Context can reach it, and opens then closes a DBAdapter once before any activity runs.
 */
package com.taldedor.android.keypointsrespiratory;

import android.app.Application;
import android.content.Context;

import com.taldedor.android.keypointsrespiratory.datamanager.DBAdapter;

public class ApplicationWrapper extends Application {
    private static final String TAG = "ApplicationWrapper";
    private static final boolean D = Constantes.DEBUG;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        DBAdapter dBAdapter = new DBAdapter(getApplicationContext());
        dBAdapter.open();
        dBAdapter.close();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return ApplicationWrapper.context;
    }
}
