/*
 * Shows the presentations of the congress day that the hosting ActivityCongreso marks as active,
 * as a list of collapsible rows grouped under topic headers. Each row has a star score and buttons
 * to expand it, watch the video, download the PDF and rate it. The list is built in
 * onActivityCreated and rebuilt when the day changes, always through AdaptadorPresentaciones,
 * which needs the views captured in onCreateView. Watching, downloading and rating start
 * AsyncTasks that call WebServiceLink. After a successful rating the adapter redraws the cached
 * list, keeping the rated row open.
 */
package com.taldedor.android.keypointsrespiratory.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedor.android.keypointsrespiratory.ApplicationWrapper;
import com.taldedor.android.keypointsrespiratory.R;
import com.taldedor.android.keypointsrespiratory.activities.ActivityCongreso;
import com.taldedor.android.keypointsrespiratory.activities.ActivityStreamingVideo;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.datamanager.VotacionesAdapter;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceLink;
import com.taldedor.android.keypointsrespiratory.entidades.Dia;
import com.taldedor.android.keypointsrespiratory.entidades.Presentacion;
import com.taldedor.android.keypointsrespiratory.entidades.Valoracion;
import com.taldedor.android.keypointsrespiratory.tools.AnimadorAcordeon;

import java.util.ArrayList;

/**
 * Clase Fragmento que muestra la información del Dia de un Congreso
 * @see Fragment
 */
public class FragmentPresentaciones extends Fragment {

	
	
	public static final String URL_TRACKING_VIDEO = "http://cloud.tracking.example/ws/index.php";
	public static final String ACTION_TRACKING_PDF = "trackingPdf";
	public static final String ACTION_TRACKING = "tracking";
	private static final boolean D = false;
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_DEVICEOS = "deviceOS";
	public static final String PARAM_URL = "url";
	private static final String TAG = "FragmentPresentaciones";


    private LinearLayout containerPresentaciones;
    private TextView cabeceraPresentaciones;
    private AdaptadorPresentaciones adaptadorPresentaciones;

    /**
     * Last URL sent for video tracking, kept so that opening the same video again, compared
     * ignoring case, sends no new tracking call; urlSeguimientoPDF does the same for PDF
     * downloads.
     */
    private String urlSeguimiento = null ;
    private String urlSeguimientoPDF = null ;
    
    
    
    /**
     * Shared by the caret button and the row header, so it first finds both views whatever was
     * clicked, then toggles the row's actions panel and swaps the caret image to match.
     */
    private View.OnClickListener listenerPlegar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RelativeLayout headerView;
            ImageButton caret;
            if(v instanceof ImageButton){
                // The caret sits inside the header RelativeLayout, so its parent is the header;
                // the header's parent is the whole row.
                headerView = (RelativeLayout)v.getParent() ; caret = (ImageButton)v ;
            }else{
                headerView = (RelativeLayout)v ; caret = (ImageButton)v.findViewById(R.id.btn_plegar) ;
            }
            LinearLayout presentacion  = (LinearLayout)headerView.getParent();
            LinearLayout actionsView = (LinearLayout)presentacion.findViewById(R.id.actionsPresentaciones);

            TextView view = (TextView)presentacion.findViewById(R.id.presentacion_linea1);

            // Rows without an actions panel ignore the click.
            if(actionsView!=null){
                if(actionsView.getVisibility()==LinearLayout.VISIBLE){
                    AnimadorAcordeon.collapse(actionsView);
                    caret.setBackgroundResource(R.drawable.btn_desplegar_presentacion);
                    // setActivated exists only from API 11 (HONEYCOMB).
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)presentacion.setActivated(false);
                }else{
                    AnimadorAcordeon.expand(actionsView);
                    caret.setBackgroundResource(R.drawable.btn_replegar_presentacion);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)presentacion.setActivated(true);
                }
            }
        }
    };

    /**
     * The clicked button carries its Presentacion as a tag, set in refreshPresentaciones; linea3
     * holds the video URL.
     */
    private View.OnClickListener listenerVerVideo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Presentacion p = (Presentacion)v.getTag();
            if(p!=null){
                String urlVideo = p.getLinea3();
                if(urlVideo!=null){
                    Intent intent  = new Intent(v.getContext(),ActivityStreamingVideo.class);
                    intent.putExtra(ActivityStreamingVideo.EXTRA_URL,urlVideo);

                    // Tracking runs in the background and does not wait for, or block, the start
                    // of the player activity.
                    new SeguimientoVideo().execute(urlVideo) ;
                    startActivity(intent);
                }else{
                    Toast.makeText(v.getContext(),R.string.error_ver_video,Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(v.getContext(),R.string.error_ver_video,Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Tracking is sent before the download is handed to the hosting ActivityCongreso; an empty PDF
     * path is skipped by SeguimientoPdf, but the download is still asked for.
     */
    private View.OnClickListener listenerDescargarPresentacion = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Presentacion p = (Presentacion)v.getTag();
            if(p!=null){
                String urlPDF = p.getRutaPDF() ;

                // Envia un tracking
                new SeguimientoPdf().execute(urlPDF) ;

                // Realiza la descarga
                ((ActivityCongreso)getActivity()).dowloadPdf(getActivity(),urlPDF);
            }else{
                Toast.makeText(v.getContext(),R.string.error_descargar_presentacion,Toast.LENGTH_LONG).show();
            }
        }
    };


	/**
	 * Sends one video-tracking call per new URL, tagged with the device API level, for example
	 * "Android Level 19"; any exception is swallowed, so a failed call has no visible effect.
	 */
	private class SeguimientoVideo extends  AsyncTask<String, Void, Void> {


		@Override
		protected Void doInBackground(String... params) {
			try {
				// The call is skipped when the URL is empty or equal, ignoring case, to the last
				// one sent, and the stored URL is updated before the call, so a failed call is not
				// retried for the same URL.
				String url = params[0];

				// Solo se envía si es distinto del seguimiento anterior
				if ( !TextUtils.isEmpty(url) && (urlSeguimiento==null || !urlSeguimiento.equalsIgnoreCase(url))) {
					urlSeguimiento = url;

					int versionOS = Build.VERSION.SDK_INT;
					WebServiceLink.sendTrackingVideo(getActivity(), url, "Android Level " + versionOS) ;
				}
			}catch (Exception ex) {}

			return null;
		}

    }

	
	

    // Cuando se cambia de día lo que se hace es redefinir el contenido de las Presentaciones.


    private class AdaptadorPresentaciones {
        /**
         * Holds the container it fills and the last list it was given, so it can be redrawn later
         * with a null list.
         */
        Context con ;
        LinearLayout container;
        ArrayList<Presentacion> presentaciones ;

        public AdaptadorPresentaciones(LinearLayout container){
            this.container = container ;
            this.con = container.getContext() ;
        }

        /**
         * Rebuilds every row from scratch. A null list redraws the cached one, and keepOpened
         * names the row to show already expanded.
         */
        public void refreshPresentaciones(ArrayList<Presentacion> nueva,Presentacion keepOpened){
            container.removeAllViews();

            if(nueva!=null)this.presentaciones = nueva ;

            // Builds the header as "congress name : formatted day"; any exception leaves the
            // header text as it was.
            try{
                String texto = ((ActivityCongreso)getActivity()).getDiaActivo().getDiaFormateado() ;
                texto = ((ActivityCongreso)getActivity()).getCongreso().getNombreCongreso() + " : " + texto;
                if(texto!=null){
                    cabeceraPresentaciones.setText(texto);
                }else{
                    cabeceraPresentaciones.setText("");
                }
            }catch(Exception ex){

            }

            // Assumes the list is ordered by topic, as poblarYAsociarAdapter supplies it, so each
            // topic gets one header.
            if(presentaciones!=null){
            	int numPres = 1 ;
            	String temaActual = "" ; 

                for(Presentacion p : presentaciones){

                	// A topic header is added whenever linea0 differs, ignoring case, from the
                	// previous one; starting from an empty string, the first row gets a header
                	// unless its linea0 is empty.
                	if ( !temaActual.equalsIgnoreCase(p.getLinea0())) {  
                		// Hay cambio de tema ...
                		LinearLayout headerTema = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_tema_header, null);
                		TextView txheader = (TextView)headerTema.findViewById(R.id.tx_header_tema);
                		temaActual = p.getLinea0() ; txheader.setText(temaActual);
                		container.addView(headerTema);
                	}
                	
                	
                    LinearLayout v  = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_presentacion, null);
                    RelativeLayout headerPresentacion = (RelativeLayout)v.findViewById(R.id.headerPresentaciones);
                    ImageButton botonPlegar = (ImageButton)v.findViewById(R.id.btn_plegar);
                    // Matched with equals, so after a rating redraw the rated row reappears
                    // expanded, with its caret and activated state set as if opened by hand.
                    if(keepOpened!=null && p.equals(keepOpened)){
                        botonPlegar.setBackgroundResource(R.drawable.btn_replegar_presentacion);
                        LinearLayout actionsView = (LinearLayout)v.findViewById(R.id.actionsPresentaciones);
                        actionsView.setVisibility(View.VISIBLE);
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)v.setActivated(true);
                    }else{
                        botonPlegar.setBackgroundResource(R.drawable.btn_desplegar_presentacion);
                    }

                    ImageButton botonVerVideo = (ImageButton)v.findViewById(R.id.btn_ver_video);
                    botonVerVideo.setTag(p);

                    ImageButton botonDescargarPresentacion = (ImageButton)v.findViewById(R.id.btn_descargar_presentacion);
                    botonDescargarPresentacion.setTag(p);

                    ImageButton botonValorarVideo = (ImageButton)v.findViewById(R.id.btn_valorar_video);
                    botonValorarVideo.setTag(p);
                    // A presentation already voted on gets a disabled rate button with no
                    // listener, so it can only be rated once from this screen.
                    if(p.isVoted()){
                        botonValorarVideo.setEnabled(false);
                    }else{
                        botonValorarVideo.setEnabled(true);
                        botonValorarVideo.setOnClickListener(FragmentPresentaciones.this.listenerValorarVideo);
                    }

                    botonPlegar.setOnClickListener(FragmentPresentaciones.this.listenerPlegar);
                    headerPresentacion.setOnClickListener(FragmentPresentaciones.this.listenerPlegar);
                    botonVerVideo.setOnClickListener(FragmentPresentaciones.this.listenerVerVideo);
                    botonDescargarPresentacion.setOnClickListener(FragmentPresentaciones.this.listenerDescargarPresentacion);

                    TextView linea1 = (TextView)v.findViewById(R.id.presentacion_linea1);
                    TextView linea2 = (TextView)v.findViewById(R.id.presentacion_linea2);

                    TextView nvaloraciones = (TextView)v.findViewById(R.id.nvaloraciones) ;
                    LinearLayout puntuacion = (LinearLayout)v.findViewById(R.id.puntuacion) ;
                    puntuacion.removeAllViews();

                    // Draws five stars: star e is full when the score reaches e+1 and half when it
                    // reaches e+0.5. For 3.6, stars 0 to 2 are full, star 3 is half (3.6 ≥ 3.5)
                    // and star 4 is empty.
                    float val = p.getValoracion();
                    for(int e=0 ; e< 5 ;e++){
                        ImageView est;
                        float pMid = e+0.5f;
                        float pMax = e + 1.0f;
                        if (val >= pMax) {
                            est = (ImageView)getActivity().getLayoutInflater().inflate(R.layout.estrella_100,null);
                        } else {
                            if (val >= pMid) {
                                est = (ImageView)getActivity().getLayoutInflater().inflate(R.layout.estrella_50,null);
                            } else {
                                est = (ImageView)getActivity().getLayoutInflater().inflate(R.layout.estrella_0,null);
                            }
                        }
                        puntuacion.addView(est);
                    }
                    linea1.setText(p.getLinea1());
                    linea2.setText(p.getLinea2());
                    nvaloraciones.setText("("+p.getTotalValoraciones()+")");
                    container.addView(v);
                    
                    // numPres counts from 1, so it equals the list size only on the last row,
                    // whose separator is hidden.
                    if (numPres==presentaciones.size()) {
                    	View separador = v.findViewById(R.id.separator)  ;
                    	separador.setVisibility(View.GONE); 
                    }
                    numPres++ ;                    
                }
            }
        }
    }

    /**
     * A single listener instance serves every rate button, so p, parentModal and ratingBar hold
     * the state of the latest click and are read later by the nested listeners.
     */
    private View.OnClickListener listenerValorarVideo = new View.OnClickListener() {

        Presentacion p ;
        RelativeLayout parentModal ;
        RatingBar ratingBar ;
        // Set on the modal and on its parent so that a tap there detaches the parent's listener
        // and hides the modal.
        private View.OnClickListener listenerAnotarValoracion = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int puntos=0;
                if(puntos>0 && puntos<6){
                    new AnotadorValoracionVideo(p).execute(puntos);
                }else{
                    parentModal.setOnClickListener(null);
                    ((ActivityCongreso)getActivity()).getModalValoracion().setVisibility(View.GONE);
                }
            }
        };

        @Override
        public void onClick(View v) {
            // The tag is the Presentacion set in refreshPresentaciones; it is kept for the rating
            // listener below.
            p = (Presentacion)v.getTag();

            if(p!=null){
                RelativeLayout modalValoracion = ((ActivityCongreso)getActivity()).getModalValoracion();
                parentModal = (RelativeLayout)modalValoracion.getParent();
                modalValoracion.setVisibility(RelativeLayout.VISIBLE);

                ratingBar = (RatingBar)modalValoracion.findViewById(R.id.ratingBar);
                // The listener is detached before the bar is reset to 0 and attached again
                // afterwards, so the reset is never reported to it.
                ratingBar.setOnRatingBarChangeListener(null);
                ratingBar.setRating(0);

                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
                        // Only a rating made by the user is sent; the float is cast to int, so 3.5
                        // is sent as 3, and 0 is rejected in doInBackground.
                        if(fromUser){
                            Log.v(TAG, "Valoración " + rating);
                            parentModal.setOnClickListener(null);
                            new AnotadorValoracionVideo(p).execute((int)rating);
                        }
                    }
                });

                modalValoracion.setOnClickListener(listenerAnotarValoracion);
                parentModal.setOnClickListener(listenerAnotarValoracion);

            }else{
                Toast.makeText(v.getContext(),R.string.error_valorar_video,Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sends a 1–5 score for one presentation and returns true only when the updated score could be
     * read back; every other outcome, including an exception, returns null.
     */
    private class AnotadorValoracionVideo extends AsyncTask<Integer,Void,Boolean> {
        final Presentacion presentacion ;
        public AnotadorValoracionVideo(Presentacion presentacion){
            super();
            this.presentacion = presentacion ;
        }

        @Override
        protected void onPreExecute() {
            // Hides the rating modal and shows the hosting activity's processing overlay while the
            // calls run.
            super.onPreExecute();
            ((ActivityCongreso)getActivity()).getModalValoracion().setVisibility(View.GONE);
            ((ActivityCongreso)getActivity()).getProcesando().setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            // Once the screen is left or rotated the fragment has no activity or views to update.
            if(getActivity() == null){
                return;
            }
            ((ActivityCongreso)getActivity()).getProcesando().setVisibility(View.GONE);
            // The Presentacion was updated in place in doInBackground, so redrawing the cached
            // list with a null list shows the new score and count and the disabled rate button.
            if(exito!=null && exito.booleanValue()){
                adaptadorPresentaciones.refreshPresentaciones(null,this.presentacion);
                Toast.makeText(getActivity(),R.string.valoracion_gracias,Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Integer puntuacion = 0 ;
            try {
                puntuacion = params[0];
                // The score must be 1 to 5; otherwise nothing is sent and null comes back, which
                // only hides the processing overlay.
                if(presentacion!=null && puntuacion!=null && puntuacion.intValue()>0 && puntuacion.intValue()<6){
                    // The congress code, day date and presentation ordinal together identify the
                    // presentation for both web-service calls.
                    String codCongreso = ((ActivityCongreso)getActivity()).getCongreso().getCodigoCongreso();
                    String fecha = ((ActivityCongreso)getActivity()).getDiaActivo().getFecha();
                    int ordinalPresentacion = presentacion.getOrdinal();

                    WebServiceLink.addValoracion(getActivity(), codCongreso,fecha,ordinalPresentacion,puntuacion) ;

                    // The aggregate is read back after adding the vote, so the row shows the
                    // server's count and average rather than a local estimate.
                    Valoracion nuevaValoracion = WebServiceLink.getValoracion(getActivity(),codCongreso, fecha, ordinalPresentacion);

                    if(nuevaValoracion!=null){
                        presentacion.setTotalValoraciones(nuevaValoracion.getnValoraciones());
                        presentacion.setValoracion(nuevaValoracion.getValoracion());
                        presentacion.setIsVoted(true);

                        // Records the vote locally, keyed by the video URL in linea3.
                        VotacionesAdapter va = new VotacionesAdapter(ApplicationWrapper.getAppContext());
                        va.open();
                        va.addVotacion(presentacion.getLinea3());
                        va.close();

                        return true ;

                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Same rule as SeguimientoVideo but for PDF URLs, using urlSeguimientoPDF and sendTrackingPDF.
     */
    private class SeguimientoPdf extends  AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                // An empty URL, or one equal ignoring case to the last one sent, is skipped; the
                // URL is stored before the call.
                String url = params[0];

                // Solo se envía si es distinto del seguimiento anterior
                if ( !TextUtils.isEmpty(url) && (urlSeguimientoPDF==null || ! urlSeguimientoPDF.equalsIgnoreCase(url))) {
                    urlSeguimientoPDF = url;

                    int versionOS = Build.VERSION.SDK_INT;
					WebServiceLink.sendTrackingPDF(getActivity(), url, "Android Level " + versionOS) ;
                }
            } catch (Exception ex) { }

            return null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The adapter exists only if inflation succeeded; refreshPresentaciones and
        // poblarYAsociarAdapter depend on it being built here first.
        RelativeLayout v  = (RelativeLayout)inflater.inflate(R.layout.layout_fragment_presentaciones, null);
        if(v!=null){
            containerPresentaciones = (LinearLayout)v.findViewById(R.id.listaPresentaciones);
            cabeceraPresentaciones = (TextView)v.findViewById(R.id.cabeceraPresentaciones);

            adaptadorPresentaciones = new AdaptadorPresentaciones(containerPresentaciones);
        }
        return v;
    }

    /**
     * Rebuilds the list for the new day; the result is always true.
     */
    public boolean onCambioDeDiaSolicitado(Dia nuevoDia){
        return poblarYAsociarAdapter(nuevoDia);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no active day the list stays empty until onCambioDeDiaSolicitado is called.
        if(((ActivityCongreso)getActivity()).getDiaActivo()!=null){
            poblarYAsociarAdapter(((ActivityCongreso)getActivity()).getDiaActivo());
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Records the day being viewed in Datos, then redraws its presentations ordered by topic with
     * every row collapsed, since no row is passed to keep open.
     */
    private boolean poblarYAsociarAdapter(Dia diaActivo) {
        Datos.setViendoDia(diaActivo.getIdDia());
        adaptadorPresentaciones.refreshPresentaciones(diaActivo.getPresentacionesOrdenadasPorTemas(),null);
        return true;
    }
}
