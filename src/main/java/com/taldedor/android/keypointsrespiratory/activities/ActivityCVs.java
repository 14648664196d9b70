/*
 * Lists the CVs of the active congress, each row with a button that downloads that CV's PDF.
 * onCreate reads the active congress code from Datos and loads that congress; with no code or no
 * matching congress it opens HomeActivity instead of building the screen. Otherwise it sets the
 * congress background, header and action bar, then hands the congress's CV list to the inner
 * AdaptadorCVS. That adapter inflates one row per CV and tags each download button with its CV, so
 * the single listenerDescargarCV can pass the right PDF URL to ActivityBase.dowloadPdf.
 */
package com.taldedor.android.keypointsrespiratory.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedor.android.keypointsrespiratory.Constantes;
import com.taldedor.android.keypointsrespiratory.R;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.entidades.CV;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;
import com.taldedor.android.keypointsrespiratory.tools.BackgroundImageView;

import java.util.ArrayList;

public class ActivityCVs extends ActivityBase {
    private static final String TAG = "ActivityCVs";
    private static final boolean D =Constantes.DEBUG;

    /**
     * Stays null when no active congress is found; the rest of onCreate is then skipped, so the
     * view fields below stay null as well.
     */
    protected Congreso congreso = null;
    protected BackgroundImageView fondo_congreso = null;
    private ImageButton botonCV = null;
    private TextView cabecera_cvs =null;
    private LinearLayout containerGrupoTrabajo;
    private AdaptadorCVS adaptadorCVs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Buscamos el congreso activo
        String codCongreso = Datos.getCongresoActivo();
        // Without an active code the lookup is skipped and congreso stays null, which leads to the
        // redirect below.
        if (codCongreso!=null){
            this.congreso = Datos.getCongreso(codCongreso);
        }
        if (this.congreso==null){
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, a HomeActivity already in the task is brought back and
            // the activities above it are closed, rather than a second one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            setContentView(R.layout.layout_activity_congreso_cvs);

            //Cambiamos el fondo de pantalla
            this.fondo_congreso = (BackgroundImageView)findViewById(R.id.fondo_congreso);
            Drawable dr = this.congreso.getFondo();

            // A congress with no background of its own falls back to the default fondo_keypoints
            // drawable.
            if (dr == null) {
                // setBackground exists only from API 16 (JELLY_BEAN); older devices use
                // setBackgroundDrawable, which sets the same background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.fondo_congreso.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.fondo_keypoints));
                } else {
                    this.fondo_congreso.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.fondo_keypoints));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.fondo_congreso.setBackground(dr);
                } else {
                    this.fondo_congreso.setBackgroundDrawable(dr);
                }
            }


            // Mofificamos la cabecera del título
            this.cabecera_cvs = (TextView)findViewById(R.id.cabecera_cvs);
            // Header is the localized cvHeader string and the congress name, joined by one space.
            this.cabecera_cvs.setText(getApplicationContext().getResources().getString(R.string.cvHeader)+" "+this.congreso.getNombreCongreso());

            containerGrupoTrabajo = (LinearLayout) findViewById(R.id.listaGrupoTrabajo);
            adaptadorCVs = new AdaptadorCVS(containerGrupoTrabajo);

            this.botonCV = (ImageButton)findViewById(R.id.btnCV);
            this.botonCV.setOnClickListener(this.listenerIrCVs);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Fills the list from the congress; a null list leaves it empty.
            adaptadorCVs.refreshCVs(this.congreso.getCvs());
        }
    }

    /**
     * Listener que captura la pulsación del botón de descargar un cv
     */
    private View.OnClickListener listenerDescargarCV = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the CV set on this button in refreshCVs; a button without one shows the
            // error toast instead of downloading.
            CV cv = (CV) v.getTag();
            if (cv !=null){
                String urlPDF = cv.getRutaPDF();
                // The activity itself is passed as the context for the PDF download task.
                dowloadPdf(ActivityCVs.this, urlPDF);
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_descargar_cv,  Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Listener que captura la pulsación del botón del menú de los CVs
     */
    private View.OnClickListener listenerIrCVs = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No flags are set, so each press stacks a new ActivityCVs showing the same list over
            // the current one.
            Intent intent = new Intent(getApplicationContext(), ActivityCVs.class);
            startActivity(intent);
        }
    };

    /**
     * Clase adaptadora para mostrar los CVs en el contenedor
     */
    private class AdaptadorCVS {

        ArrayList<CV> cvs;
        LinearLayout container;
        Context con;

        public AdaptadorCVS(LinearLayout container) {
            this.container = container;
            this.con = container.getContext();
        }

        /**
         * Empties the container first, so calling it again with a new list replaces the rows
         * instead of adding duplicates.
         */
        public void refreshCVs(ArrayList<CV> nueva) {
            container.removeAllViews();
            this.cvs = nueva;
            if (this.cvs!=null) {
                LinearLayout component;
                for (CV cv : this.cvs) {
                    component =
                            (LinearLayout) getLayoutInflater().inflate(R.layout.layout_cv, null);
                    ImageButton botonDescargarCV = (ImageButton) component.findViewById(R.id.btn_descargar_cv);
                    // All rows share one listener; this tag is how it tells which CV was pressed.
                    botonDescargarCV.setTag(cv);
                    botonDescargarCV.setOnClickListener(listenerDescargarCV);
                    TextView nombre = (TextView) component.findViewById(R.id.cv_nombre);
                    TextView filiacion = (TextView) component.findViewById(R.id.cv_filiacion);
                    nombre.setText(cv.getNombre());
                    filiacion.setText(cv.getFiliacion());
                    container.addView(component);
                }
            }
        }

    }
}
