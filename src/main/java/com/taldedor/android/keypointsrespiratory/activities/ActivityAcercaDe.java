/*
 * Shows the about screen by setting its layout and turning on the action bar's up arrow.
 */
package com.taldedor.android.keypointsrespiratory.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.taldedor.android.keypointsrespiratory.Constantes;
import com.taldedor.android.keypointsrespiratory.R;

/**
 * Activity que muestra información sobre la aplicación
 */
public class ActivityAcercaDe extends ActivityBase {
    private static final String TAG = "ActivityAcercaDe";
    private static final boolean D =Constantes.DEBUG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_acerca_de);

        // A press on that arrow reaches ActivityBase.onOptionsItemSelected, which calls finish,
        // the same as pressing back.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }
}
