package com.taldedor.android.keypointsrespiratory.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedor.android.keypointsrespiratory.R;
import com.taldedor.android.keypointsrespiratory.datamanager.CongresosAdapter;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceException;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceLink;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySelectCongreso extends ActivityBase {
	
	//// ATRIBUTOS
	
	private static final String TAG = "ActivitySelectCongreso";
	
	private final static boolean D = false;

	private RelativeLayout rootCongresos;
	private ScrollView containerCongresos;
	private ImageButton botonInfo;
	private ImageView logoKeyPoints;
	
	
	//// MÉTODOS DE INICIALIZACIÓN Y DESTRUCCIÓN DE LA ACTIVITY
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Ocultamos la Action Bar
		getSupportActionBar().hide();
		setContentView(R.layout.layout_select_congreso);
		
		// Invalidador de caché con pulsación larga sobre el logo
		logoKeyPoints = (ImageView) findViewById(R.id.logoKeyPoints);
		logoKeyPoints.setLongClickable(true);
		logoKeyPoints.setOnLongClickListener(new View.OnLongClickListener() {		
			@Override
			public boolean onLongClick(View v) {
				new InvalidateAll().execute();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		// Iniciamos los elementos base de la UI activa
		procesando = (ProgressBar)findViewById(R.id.procesando);
		rootCongresos = (RelativeLayout) findViewById(R.id.rootCongresos);
		rootCongresos.setVisibility(View.GONE);
		containerCongresos = (ScrollView) findViewById(R.id.containerCongresos);
		botonInfo = (ImageButton) findViewById(R.id.btnInfo);
		
		// Listener para el botón de Info
		botonInfo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ActivityAcercaDe.class);
				startActivity(i);
			}
		});
	}
	
	@Override
	public void onResume() {
		
		// Estado de la App //
		rootCongresos.setVisibility(View.GONE);
		// The list stays hidden and the bar shown until CheckUpdateDatos finishes. When the app is
		// not active the user goes back to HomeActivity instead.
		procesando.setVisibility(View.VISIBLE);
        
		// Si la app está activa comprobamos si hay nuevos contenidos en el WS
        if (Datos.isAppActiva()) {
        	// ... procesamos datos
    		new CheckUpdateDatos().execute();
        } else {
        	// ... volvemos a HomeActivity
        	procesando.setVisibility(View.GONE);
			Intent i = new Intent(getApplicationContext(), HomeActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
        }
        
		super.onResume();
	}
	
	//// LISTENERS
	
	private View.OnClickListener listenerLaunchCongreso = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			launchCongreso(view);
		}
	};
	
	/**
	 * Listener para cargar un Congreso, generará una vista de congreso activa en la que mostrar toda la información y contenidos de valor a los usuarios
	 */
	public void launchCongreso(View cv) {
		if (cv != null) {
			Congreso c = (Congreso) cv.getTag();
			if (c != null) {
				// A congress opens only if it has at least one day and one CV. Its code is stored
				// before ActivityCongreso starts, because that activity reads it back from Datos.
				if (c.getDias() != null && !c.getDias().isEmpty() && c.getCvs() != null && !c.getCvs().isEmpty()) {
					// Congreso accesible: tiene días y CVs
					Intent i = new Intent(getApplicationContext(), ActivityCongreso.class);
					Datos.setCongresoActivo(c.getCodigoCongreso());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), R.string.msg_congreso_no_accesible, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.msg_congreso_no_accesible, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.msg_congreso_no_accesible, Toast.LENGTH_LONG).show();
		}
	}
	
	
	//// MÉTODOS DE FUNCIONALIDAD DE LA APP
	
	/**
	 * Tarea asíncrona para la comprobación de actualización de los datos desde el server.
	 * Comprobará el timestamp de los contenidos web en clase web (WebServiceLink) y,
	 * en caso de haber nuevas actualizaciones, las descargará e instalará.
	 */
	private class CheckUpdateDatos extends AsyncTask<Void, Boolean, Boolean> {
		
		private String msgRecibido = null;
		
		@Override
		protected Boolean doInBackground(Void... arg) {
			
			boolean actualizado = false;
			
			boolean needUpdate = false;
			try {
				// comprobación del lastUpdated
				long serverTS = -1;
				long serverTSValoraciones = -1;
				serverTS = WebServiceLink.retrieveLastUpdated(ActivitySelectCongreso.this);
				
				// ¿una actualización disponible?
				if (serverTS > 0 && (Datos.getLastUpdated() <= 0 || Datos.getLastUpdated() < serverTS)) {
					needUpdate = true;
				}
				// Si no se ha encontrado necesidad de actualizado en congresos, buscamos en valoraciones
				if (!needUpdate) {
					serverTSValoraciones = WebServiceLink.retrieveLastUpdatedValoraciones(ActivitySelectCongreso.this);
					if (serverTSValoraciones > 0 && (Datos.getLastUpdatedValoraciones() <= 0 || Datos.getLastUpdatedValoraciones() < serverTSValoraciones)) {
						needUpdate = true;
					}
				}
				
				if ((serverTS > 0 || serverTSValoraciones > 0) && needUpdate) {
					// Progress is published only when a download starts, so the list is hidden and
					// the bar shown while it runs.
					publishProgress(true);
					// A descargar nueva información y codificarla a los objetos correctos en la base de datos interna
					actualizado = WebServiceLink.parsearWebServiceCongresos(ActivitySelectCongreso.this);
				}
			} catch (WebServiceException ex) {
				// The error text is kept so onPostExecute can show it on the UI thread, and the
				// existing data stays in use.
				msgRecibido = ex.getMessage();
			}
			
			return actualizado;
		}
		
		@Override
		protected void onProgressUpdate(Boolean... descargando) {
			procesando.setVisibility(View.VISIBLE);
			rootCongresos.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Boolean actualizado) {
			
			if (!TextUtils.isEmpty(msgRecibido)) {
				Toast.makeText(getApplicationContext(), msgRecibido, Toast.LENGTH_LONG).show();
			}
			if (procesando.getVisibility() == View.VISIBLE) {
				procesando.setVisibility(View.GONE);
			}
			if (rootCongresos.getVisibility() == View.GONE) {
				rootCongresos.setVisibility(View.VISIBLE);
			}
			// The list is rebuilt after a download, or on the first pass while the container is
			// still empty. ConstructorCongresos clears the container before adding.
			if (actualizado || containerCongresos.getChildCount() <= 0) {
				new ConstructorCongresos().execute();
			}
			
		}
	}

	
	/**
	 * AsyncTask para renderizar en UI los congresos cargados desde la base de datos, agrupados por año.
	 * Construye la lista de selección de congresos para el usuario.
	 */
	private class ConstructorCongresos extends AsyncTask<Void, Void, LinearLayout> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			containerCongresos.removeAllViews();
			// Mostramos la barra del estado de los procesos
    		procesando.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected LinearLayout doInBackground(Void... arg0) {
			
				LinearLayout layoutCongresos = null;
	        	try {
	        		
		        	// An empty map is refreshed as well. Null is returned when it is still null or
		        	// empty, so the user is told there are no congresses.
		        	if (Datos.mapaCongresos == null || Datos.mapaCongresos.isEmpty()) {
		        		Datos.refrescarMapaCongresos();
		        		if (Datos.mapaCongresos == null || Datos.mapaCongresos.isEmpty()) {
		        			return null;
		        		}
		        	}
		        	
		        	// Years are listed in the reverse of the map's key order.
		        	List<Integer> anos = new ArrayList<Integer>(Datos.mapaCongresos.keySet());
		        	Collections.reverse(anos);
		        	
		        	// Añadir Header de congresos
		        	layoutCongresos = (LinearLayout) getLayoutInflater().inflate(R.layout.template_lay_congresos, null);
		        	for (Integer ano : anos) {
		        		
			        	ArrayList<Congreso> congresos = Datos.mapaCongresos.get(ano);
		        		
		        		RelativeLayout layoutParentAnioCongreso = (RelativeLayout) getLayoutInflater().inflate(R.layout.template_lay_ano_congresos, null);
		        		LinearLayout layoutAnioCongreso = (LinearLayout) layoutParentAnioCongreso.findViewById(R.id.anio_congreso);
		        		TextView textAnioCongreso = (TextView) layoutParentAnioCongreso.findViewById(R.id.text_anio_congreso);
		        		textAnioCongreso.setText(String.valueOf(ano));
		        		
		        		for (Congreso congreso : congresos) {
		        			// Añadir Header de congreso
			        		LinearLayout layoutCongreso = (LinearLayout) getLayoutInflater().inflate(R.layout.template_lay_congreso, null);
			        		ImageButton imgCongreso = (ImageButton) layoutCongreso.findViewById(R.id.btn_congreso);
			        		imgCongreso.setImageDrawable(congreso.getIcono());
			        		imgCongreso.setClickable(true);
			        		// The icon and the whole row both carry the congress as their tag, and
			        		// either one launches it.
			        		imgCongreso.setTag(congreso);
			        		imgCongreso.setOnClickListener(listenerLaunchCongreso);
			        		TextView h1Congreso = (TextView) layoutCongreso.findViewById(R.id.h1_congreso);
			        		TextView h2Congreso = (TextView) layoutCongreso.findViewById(R.id.h2_congreso);
			        		TextView h3Congreso = (TextView) layoutCongreso.findViewById(R.id.h3_congreso);
			        		
			        		h1Congreso.setText(congreso.getNombreCongreso());
			        		h2Congreso.setText(congreso.getCiudad());
			        		h3Congreso.setText(congreso.getFechas());
			        		layoutCongreso.setTag(congreso);
			        		layoutCongreso.setOnClickListener(listenerLaunchCongreso);
			        		
			        		layoutAnioCongreso.addView(layoutCongreso);
		        		}
		        		layoutCongresos.addView(layoutParentAnioCongreso);
		        	}
	        	} catch (Exception ex) {
	        		// se devuelve lo construido hasta el momento
	        	}
			// After an exception the years built so far are returned, or null if it happened
			// before the header was inflated.
			return layoutCongresos;
		}
		
		@Override
		protected void onPostExecute(LinearLayout layoutCongresos) {
			if (layoutCongresos == null) {
				Toast.makeText(getApplicationContext(), R.string.msg_no_hay_congresos, Toast.LENGTH_LONG).show();
			} else {
				containerCongresos.addView(layoutCongresos);
			}
			// Eliminamos la barra de cargando si estaba puesta
    		procesando.setVisibility(View.GONE);
		}
	}
	
	/// Invalidación de los datos: timestamps de actualización y congresos en la base de datos.
	
	private class InvalidateAll extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Zeroing both timestamps makes the next check treat any positive server timestamp as
			// newer, which forces a download.
			Datos.setLastUpdated(0l);
			Datos.setLastUpdatedValoraciones(0l);
			CongresosAdapter ca = new CongresosAdapter(ActivitySelectCongreso.this);
			ca.open();
			ca.invalidateCongresos();
			ca.close();
			// The update check compares with the congresses in memory, so they are read again
			// with their dates at 0.
			Datos.refrescarMapaCongresos();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Reiniciamos la vista
			ActivitySelectCongreso.this.onResume();
			super.onPostExecute(result);
		}
		
	}

}
