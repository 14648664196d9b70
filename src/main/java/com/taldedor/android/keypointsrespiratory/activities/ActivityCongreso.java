package com.taldedor.android.keypointsrespiratory.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedor.android.keypointsrespiratory.R;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceException;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceLink;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;
import com.taldedor.android.keypointsrespiratory.entidades.Dia;
import com.taldedor.android.keypointsrespiratory.fragments.FragmentPresentaciones;
import com.taldedor.android.keypointsrespiratory.tools.BackgroundImageView;

import java.util.ArrayList;

public class ActivityCongreso extends ActivityBase{
	
	//// ATRIBUTOS
	
	private final static String TAG = "ActivityCongreso";
	
	private final static boolean D = false;
	
	// Congreso mostrado
	protected Congreso congreso = null;
	// Contenedor de la barra selectora de días y día activo
	protected LinearLayout root_select_dia = null;
	private Dia diaActivo = null;
	// Otros elementos de la UI
	protected BackgroundImageView fondo_congreso = null;
	private ImageButton botonHome = null;
	private ImageButton botonCV = null;
	private RelativeLayout modalValoracion;
	
	// Fragment de presentaciones
	FragmentPresentaciones fragment = null;
	
	private AsyncTask constructorDia;
	
	
	//// MÉTODOS DE INICIALIZACIÓN Y DESTRUCCIÓN DEL SERVICIO
		
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Ocultamos la Action Bar
		getSupportActionBar().hide();
		setContentView(R.layout.layout_activity_congreso_dia);


		/*
		 * Recuperamos la instancia del Congreso seleccionado previamente por el usuario.
		 * Si no hay ninguno guardado como activo o no se ha seleccionado un acceso válido... devolvemos a HomeActivity
		 */
		if (!recuperaInfoInicial(false)) {
			// Without a stored, locally available congress the setup below is skipped, and
			// HomeActivity is brought forward with the activities above it cleared.
			Intent i = new Intent(this.getApplicationContext(), HomeActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}
		
		
		
		/*
		 * MAIN FRAGMENT LOGIC
		 */
		
		// Desabilitamos la pantalla del modal de evalución
		modalValoracion = (RelativeLayout) findViewById(R.id.modal_valoracion);
		modalValoracion.setVisibility(View.GONE);
				
		// Create a new Fragment to be placed in the activity layout
		fragment = new FragmentPresentaciones();
		// Add the fragment to the 'container_fragment_presentaciones' container
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container_fragment_presentaciones, fragment);
        ft.commit();
        
		// Home Button
		botonHome = (ImageButton) findViewById(R.id.btnHome);
		
		// Botón de CVs
		botonCV = (ImageButton) findViewById(R.id.btnCV);
        
		// Añadimos los listener a los botones
		botonHome.setOnClickListener(listenerIrHome);
		botonCV.setOnClickListener(listenerIrCVs);
		
		// Estado del contenedor del selector de tabs para Dias
		root_select_dia = (LinearLayout) findViewById(R.id.root_select_dia);
		
		// Barra de procesos
		procesando = (ProgressBar) findViewById(R.id.procesando);
		
		// Construimos los layout de la barra selectora de Días de los que está compuesto el Congreso
		if (root_select_dia != null && procesando != null) {
			// ConstructorSelectDia uses both the bar container and the progress bar, so it starts
			// only when both exist. Otherwise constructorDia stays null and day clicks never
			// restart it.
			constructorDia = new ConstructorSelectDia().execute();
		} else {
			Toast.makeText(getApplicationContext(), R.string.msg_no_hay_dias, Toast.LENGTH_LONG).show();
		}
		
		
	}

	// getter
	public Dia getDiaActivo() {
		return diaActivo;
	}

	// getter
	public Congreso getCongreso() {
		return congreso;
	}
	
	// getter
	public ProgressBar getProcesando() {
		return procesando;
	}

	// getter
	public RelativeLayout getModalValoracion() {
		return modalValoracion;
	}
	
	@Override
	protected void onPause() {
		
		if (constructorDia != null && constructorDia.getStatus() != AsyncTask.Status.FINISHED) {
			// With cancel(false) doInBackground still runs to the end, but AsyncTask then calls
			// onCancelled instead of onPostExecute, so the built bar is not attached. onResume
			// starts the task again.
			constructorDia.cancel(false);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The bar whose task onPause cancelled before it finished is built again
		if (constructorDia != null && constructorDia.isCancelled()) {
			constructorDia = new ConstructorSelectDia().execute();
		}
	}
	
	/**
	 * Si hay memoria de un congreso o día escogidos en Datos se intenta recuperar dichos datos
	 * de la base de datos.
	 * @param allowRepoblado true para refrescar los datos si el congreso no se encuentra
	 * @return boolean true en caso de éxito, false si no está el congreso accesible
	 */
	private boolean recuperaInfoInicial(boolean allowRepoblado) {
		// Recuperación del código del Congreso activo desde Datos
		String codCongreso = Datos.getCongresoActivo();
		// Día guardado como visto
		Long diaGuardado = Datos.getViendoDia();
		if (codCongreso != null) {
			// Con allowRepoblado se refrescan los datos si el congreso no está disponible; si no, se usan los datos del device
			if (allowRepoblado) {
				congreso = Datos.getCongresoPorPK_O_Refresca(codCongreso);
			} else {
				congreso = Datos.getCongreso(codCongreso);
			}
			if (congreso != null) {
				// Día activo: el guardado en Datos si existe; por defecto el primer día
				int i = 0;
				// The first day is the default, and the saved day replaces it when the ids match.
				// Example: with days 5, 7, 9, a saved 7 picks 7, while a saved 42, 0 or null keeps
				// 5. A congress without days (null list) leaves diaActivo as it was.
				if (congreso.getDias() != null) {
					for (Dia d : congreso.getDias()) {
						if (i == 0) {
							diaActivo = d;
							if (diaGuardado != null && diaGuardado > 0 && diaGuardado.equals(d.getIdDia())) {
								break;
							}
						} else {
							if (diaGuardado != null && diaGuardado > 0 && diaGuardado.equals(d.getIdDia())) {
								diaActivo = d;
								break;
							}
						}
						i++;
					}
				}
				
				// Fondo del congreso, de haberlo
				fondo_congreso = (BackgroundImageView) findViewById(R.id.fondo_congreso);
				final Drawable dr = congreso.getFondo();
				// The views are set on the UI thread, also when the day bar's task calls this
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// si no tiene fondo el Congreso se le pone el fondo por defecto de la app.
						if (dr == null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								fondo_congreso.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.fondo_keypoints));
							} else {
								fondo_congreso.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.fondo_keypoints));
							}
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								fondo_congreso.setBackground(dr);
							} else {
								fondo_congreso.setBackgroundDrawable(dr);
							}
						}
					}
				});
			} else {
				// no tenemos acceso al congreso
				return false;
			}
		// no se guardó aún congreso alguno o se ha perdido
		} else {
			return false;
		}
		
		// Todo bien
		return true;
	}
	
	
	//// MÉTODOS DE FUNCIONALIDAD DE LA APP

	// Listener para el botón de acceso a la selección de congresos
	private View.OnClickListener listenerIrHome = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getApplicationContext(), ActivitySelectCongreso.class);
			startActivity(i);
		}
	};
	
	// Listener para el botón de acceso a los CVs
	private View.OnClickListener listenerIrCVs = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getApplicationContext(), ActivityCVs.class);
			startActivity(i);
		}
	};
	
	// Listener para cada 'tab' día de los que está compuesto el congreso.
	private View.OnClickListener listenerLaunchDia = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			// Efectuamos el cambio de pantalla a un día determinado
			Dia antiguoActivo = diaActivo;
			// Only enabled tabs carry this listener, and getBarraSelectDia sets their tag to the
			// Long day id.
			Long idDiaSolicitado = (Long) view.getTag();
			boolean avisado = false;
			if (idDiaSolicitado != null) {
				for (Dia d : congreso.getDias()) {
					if (d.getIdDia().equals(idDiaSolicitado)) {
						diaActivo = d;
						avisado = fragment.onCambioDeDiaSolicitado(diaActivo);
						break;
					}
				}
			}
			
			// The active day changes only when the fragment accepts the change. An unknown id, a
			// null tag or a refused change all restore the previous day.
			if (!avisado) {
				
				// No se ha cambiado de día, porque no hemos podido notificar al fragment de presentaciones.
				diaActivo = antiguoActivo;
				Log.w(TAG, "No se ha podido notificar al fragment un cambio de día");
				Toast.makeText(getApplicationContext(), R.string.msg_cambio_dia_error, Toast.LENGTH_LONG).show();
				
				
			} else {
				
				// Cancelamos la task de construcción de la barra selectora y la relanzamos con el nuevo día
				if (idDiaSolicitado!= null && diaActivo.getIdDia().equals(idDiaSolicitado)) {
					// Si el handler existe
					if (constructorDia != null) {
						// Cancelamos la ejecucción del constructor actual
						constructorDia.cancel(true);
						// The task restarts only when a handle exists, which means onCreate found
						// both the bar and the progress bar. The new task marks the newly active
						// day as current.
						constructorDia = new ConstructorSelectDia().execute();
					}
				}
				
			}
		}
	};
	
	/**
	 * Genera a partir de los datos del congreso un acceso visual en la cabecera de la activity
	 * a sus días para que el usuario pueda elegir cuál de ellos quiere ver.
	 */
	protected ArrayList<LinearLayout> getBarraSelectDia() {
		ArrayList<LinearLayout> dias_barra = new ArrayList<LinearLayout>();
		
		// Nos hacen falta Datos para el congreso
		if (congreso == null) {
			// With no congress loaded, a missing or empty active code gives an empty bar, not
			// null.
			String c_activo = Datos.getCongresoActivo();
			if (c_activo == null || c_activo.equals("")) {
				return dias_barra;
			}
			congreso = Datos.getCongresoPorPK_O_Refresca(Datos.getCongresoActivo());
			if (congreso == null) {
				return dias_barra;
			}
		}
		
		// Parseo de días del Congreso
		if (congreso.getDias() != null && !congreso.getDias().isEmpty()) {
			for (Dia d : congreso.getDias()) {
				try {
					LinearLayout layDia;
					// These tags are read by the merge in onPostExecute: Boolean true for the
					// current day, the Long id for enabled days, none for unavailable ones.
					if (d.isDisponible()) {
						// accesible y está seleccionado
						if (diaActivo != null && d.getIdDia().equals(diaActivo.getIdDia())) {
							layDia = (LinearLayout) getLayoutInflater().inflate(R.layout.template_dia_en_select_dia_current, null);
							layDia.setTag(true);
							layDia.setClickable(false);
						// accesible
						} else {
							layDia = (LinearLayout) getLayoutInflater().inflate(R.layout.template_dia_en_select_dia_enabled, null);
							layDia.setTag(d.getIdDia());
							layDia.setOnClickListener(listenerLaunchDia);
						}
					// no accesible
					} else {
						layDia = (LinearLayout) getLayoutInflater().inflate(R.layout.template_dia_en_select_dia, null);
						layDia.setClickable(false);
					}
		       		TextView tvDia = (TextView) layDia.findViewById(R.id.numeralDiaEnSelect);
		       		TextView tvMes = (TextView) layDia.findViewById(R.id.mesDiaEnSelect);
		       		tvDia.setText(String.valueOf(d.getDiaNumero()));
		       		TypedArray meses = getApplicationContext().getResources().obtainTypedArray(R.array.meses);
		       		// Months are one-based and the array is zero-based, so month 3 reads index 2.
		       		tvMes.setText(meses.getString(d.getMesNumero()-1));      	
		       		
		       		dias_barra.add(layDia);
				} catch (Exception e) {
					// se omite el día que no se ha podido construir
				}
	       	}
				
		}
		return dias_barra;
	}
	
	/**
	 * AsyncTask para construir los layout de los días con sus listeners asociados.
	 * Esta task comprobará el timestamp de los contenidos web en clase web y,
	 * en caso de haber nuevas actualizaciones, las descargará e instalará.
	 * En cualquier caso construye la barra selectora de días.
	 * 
	 * Se lanza tanto al iniciar la Activity como al recibir eventos onClick en la UI.
	 *
	 */
	private class ConstructorSelectDia extends AsyncTask<Void, Void, ArrayList<LinearLayout>> {
		
		private boolean actualizadoContenido = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Mostramos la barra del estado de los procesos
    		procesando.setVisibility(View.VISIBLE);
		}
		
		
		@Override
		protected ArrayList<LinearLayout> doInBackground(Void... args) {
			
			ArrayList<LinearLayout> layoutsDias = null;
			//Actualización de contenidos web disponible?
			if (Datos.hasToCheck()) {
				try {
					// comprobación del lastUpdated
					long serverTS = -1;
					long serverTSValoraciones = -1;
					boolean needUpdate = false;
					serverTS = WebServiceLink.retrieveLastUpdated(ActivityCongreso.this);
					// ¿una actualización disponible?
					if (serverTS > 0 && (Datos.getLastUpdated() <= 0 || Datos.getLastUpdated() < serverTS)) {
						needUpdate = true;
					}
					// Si no se ha encontrado necesidad de actualizado en congresos, buscamos en valoraciones
					if (!needUpdate) {
						// The ratings timestamp is fetched only when the congress timestamp did
						// not already require a download.
						serverTSValoraciones = WebServiceLink.retrieveLastUpdatedValoraciones(ActivityCongreso.this);
						if (serverTSValoraciones > 0 && (Datos.getLastUpdatedValoraciones() <= 0 || Datos.getLastUpdatedValoraciones() < serverTSValoraciones)) {
							needUpdate = true;
						}
					}
					
					// serverTSValoraciones stays -1 when it was not fetched, so at least one
					// endpoint must have returned a positive value.
					if ((serverTS > 0 || serverTSValoraciones > 0) && needUpdate) {
						// A descargar nueva información y codificarla a los objetos correctos en la base de datos interna
						actualizadoContenido = WebServiceLink.parsearWebServiceCongresos(ActivityCongreso.this);
						
						if (actualizadoContenido) {
							// Recargamos el congreso de base de datos y buscamos el mismo día por su fecha
							String diaActivoString = (diaActivo != null) ? diaActivo.getFecha() : "";
							congreso = Datos.getCongreso(congreso.getCodigoCongreso());
							
							int i = 0;
							// A congress gone from the server, or left without days, keeps the day it had
							if (congreso != null && congreso.getDias() != null) {
								for (Dia d : congreso.getDias()) {
									if (i == 0) {
										diaActivo = d;
										if (diaActivoString.equals(d.getFecha())) {
											break;
										}
									} else {
										if (diaActivoString.equals(d.getFecha())) {
											diaActivo = d;
											break;
										}
									}
									i++;
								}
							}
							if (diaActivo != null) {
								Datos.setViendoDia(diaActivo.getIdDia());
							}
						}
					}
				} catch (WebServiceException ex) {
					// Se continúa con los datos disponibles en el device
				}
			}
			
			// With data already loaded the bar is built directly. Otherwise a lookup that may
			// refresh from the server is tried, and if it fails the result stays null.
			if (congreso != null && diaActivo != null) {
				layoutsDias = getBarraSelectDia();
			} else {
				boolean exito = recuperaInfoInicial(true);
				if (exito) {
					layoutsDias = getBarraSelectDia();
				}
			}
			return layoutsDias;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<LinearLayout> layoutsDias) {
			// After a download the bar is rebuilt from scratch. Clearing root_select_dia makes the
			// child count zero below, so every new layout is appended instead of merged with tabs
			// of days that may have been deleted.
			if (actualizadoContenido && diaActivo != null) {
				// Repoblamos el día actual
				recuperaInfoInicial(false);
				// Destruimos los layout actuales porque si hay diferencias con los nuevos que hemos recuperado por borrado de algún día quedarían grabados, dando resultados extraños.
				root_select_dia.removeAllViews();
				// Notificamos al fragment el día activo tras la actualización de contenidos
				fragment.onCambioDeDiaSolicitado(diaActivo);
			}
			// layoutsDias is null only when recuperaInfoInicial(true) failed, because
			// getBarraSelectDia returns an empty list rather than null.
			if (layoutsDias == null) {
				if (diaActivo == null || congreso == null) {
					Toast.makeText(getApplicationContext(), R.string.msg_err_datos, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.msg_no_hay_dias, Toast.LENGTH_LONG).show();
				}
			} else {
				// Dias recuperados a la barra -> añadimos a la barra si no tiene aún, o reemplazamos si su estado es diferente al del nuevo
				int j = root_select_dia.getChildCount();	
				// Hay Views en el root
				if ( j > 0) {
					// Tabs are merged by position, so the new list needs an entry at every index
					// the container already has. The tags tell the states apart: a Long day id
					// marks an enabled tab, Boolean true marks the current one, and no tag marks a
					// disabled one. An old enabled tab is always swapped, and so is an old current
					// tab. An old disabled tab is swapped only when the new one at that index is
					// enabled.
					for (int i = 0; i < j; i++) {
						boolean reemplazo = false;
						LinearLayout diaL = (LinearLayout)root_select_dia.getChildAt(i);
						// view actual accesible
						if (diaL.isClickable()) {
							// Si hay que cambiar la View del root
							if (layoutsDias.get(i).getTag() != null) {
								reemplazo = true;
							// Si la vista nueva no es clickable hay que destruir la antigua porque se ha desconectado
							} else if(!layoutsDias.get(i).isClickable()) {
								reemplazo = true;
							}
						// current o disabled
						} else {
							// Si hay que cambiar la View del root
							if (diaL.getTag() != null) {
								reemplazo = true;
							// current -> enabled
							} else if (layoutsDias.get(i).isClickable()) {
								reemplazo = true;
							}
						}
						if (reemplazo) {
							// Quitar esta vista del root y añadir en su lugar la nueva
			        		root_select_dia.removeView(diaL);
			        		// Removing and inserting at the same index keeps the child count and
			        		// the other indexes unchanged for the next iteration.
			        		root_select_dia.addView(layoutsDias.get(i), i);
						}
					}
				// Root sin datos aún
				} else {
					for (LinearLayout dia : layoutsDias) {
			    		root_select_dia.addView(dia);
		        	}
				}
			}
			// Eliminamos la barra de cargando si estaba puesta
    		procesando.setVisibility(View.GONE);
		}
	}
}
