/*
 * Keeps the app's persistent settings and timestamps in the default shared preferences, and caches
 * the visible congresses in memory grouped by year. Each getter reads the preferences fresh, and
 * each setter commits one key at once. refrescarMapaCongresos rebuilds the cache from the local
 * database tables. For each congress it attaches days, presentations with vote flags and PDF
 * paths, and CV paths. getCongreso and getTodosLosCongresos only read the cache, so they return
 * nothing until a refresh has run. getCongresoPorPK_O_Refresca runs that refresh itself when the
 * cache is empty.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldedor.android.keypointsrespiratory.ApplicationWrapper;
import com.taldedor.android.keypointsrespiratory.entidades.CV;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;
import com.taldedor.android.keypointsrespiratory.entidades.Dia;
import com.taldedor.android.keypointsrespiratory.entidades.Presentacion;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

public class Datos {
	private static final String TAG = "Datos"; 
	private static final boolean D = false; 
	
	private static final String KEY_LAST_UPDATED 				= "LastUpdated";
	private static final String KEY_LAST_UPDATED_VALORACIONES 	= "LastUpdatedValoraciones";
	private static final String KEY_RECIBIR_NOTIFICACIONES		= "RecibirNotificaciones";
	private static final String KEY_LAST_CHECKED 				= "LastChecked";
	private static final String KEY_LAST_CHECKED_VALORACIONES	= "LastCheckedValoraciones";
	private static final String KEY_CONGRESO_ACTIVO				= "CongresoActivo";
	private static final String KEY_VIENDO_DIA					= "ViendoDia";
	private static final String KEY_ACTIVA						= "AppActivada"; 
		
	/**
	 * 1000*60*10 = 600,000 ms, ten minutes. It is public and not final, so other code can change
	 * it at runtime.
	 */
	public static long INTERVALO_CHECK 			= 1000*60*10;
	/**
	 * 1000*30 = 30,000 ms, thirty seconds, a much shorter wait than the main check.
	 */
	public static long INTERVALO_CHECK_VALORACIONES 	= 1000*30;
	
	/**
	 * Maps a year to the congresses of that year. As a TreeMap it iterates years in ascending
	 * order, so lists built from it run oldest year first.
	 */
	public static SortedMap<Integer, ArrayList<Congreso>> mapaCongresos = new TreeMap<Integer, ArrayList<Congreso>>();

	
	/**
	 * Every getter and setter goes through here, so all keys live in the app-wide default
	 * preferences file.
	 */
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationWrapper.getAppContext());
	}

	/**
	 * Returns null while no congress has ever been stored.
	 */
	public static String getCongresoActivo() {
		return getPreferences().getString(KEY_CONGRESO_ACTIVO, null);
	}
	
	public static boolean isAppActiva() {
		return getPreferences().getBoolean(KEY_ACTIVA, false);
	}
	
	/**
	 * Uses -1 as "never updated", while the last-checked getters default to 0.
	 */
	public static long getLastUpdated() {
		return getPreferences().getLong(KEY_LAST_UPDATED, -1);
	}

	public static long getLastUpdatedValoraciones() {
		return getPreferences().getLong(KEY_LAST_UPDATED_VALORACIONES, -1);
	}

	/**
	 * The default of 0 makes the elapsed time in hasToCheck equal the current epoch millis, so the
	 * first check is always due.
	 */
	public static long getLastChecked() {
		return getPreferences().getLong(KEY_LAST_CHECKED, 0);
	}
	public static long getLastCheckedValoraciones() {
		return getPreferences().getLong(KEY_LAST_CHECKED_VALORACIONES, 0);
	}

	/**
	 * Example: last check at T and now T+11 min gives 660,000 > 600,000, so true. At exactly ten
	 * minutes the strict > gives false.
	 */
	public static boolean hasToCheck() {
		long pasado = System.currentTimeMillis() - getLastChecked();
		
		return (pasado > INTERVALO_CHECK); 
	}

	public static boolean hasToCheckValoraciones() {
		long pasado = System.currentTimeMillis() - getLastCheckedValoraciones();
		
		return (pasado > INTERVALO_CHECK_VALORACIONES); 
	}

	public static boolean isPushActivado() {
		return getPreferences().getBoolean(KEY_RECIBIR_NOTIFICACIONES, false);
	}

	public static long getViendoDia() {
		return getPreferences().getLong(KEY_VIENDO_DIA, -1);
	}

	/**
	 * Turning the app on or off also sets the push flag to the same value, so the two preferences
	 * move together.
	 */
	public static void setAppActiva() {
		setPrefBoolean(KEY_ACTIVA, true);
		setPushEstate(true);
	}
	public static void setAppInActiva() {
		setPrefBoolean(KEY_ACTIVA, false);
		setPushEstate(false);
	}
	
	public static void setLastUpdated(long lu) {
		setPrefLong(KEY_LAST_UPDATED, lu);
	}

	public static void setLastCheckedNow() {
		long lastcheck = System.currentTimeMillis();
		setPrefLong (KEY_LAST_CHECKED, lastcheck);
	}

	public static void setLastUpdatedValoraciones(long lu) {
		setPrefLong(KEY_LAST_UPDATED_VALORACIONES, lu);
	}

	public static void setLastCheckedNowValoraciones() {
		long lastcheck = System.currentTimeMillis();
		setPrefLong (KEY_LAST_CHECKED_VALORACIONES, lastcheck);
	}

	/**
	 * Resetting the viewed day to -1, the same default getViendoDia returns, stops a day id from
	 * the previous congress being reused.
	 */
	public static void setCongresoActivo(String congreso) {
		setPrefString(KEY_CONGRESO_ACTIVO, congreso);
		setViendoDia(-1);
	}

	public static void setPushEstate(boolean isActivado) {
		if (isActivado)	setPrefBoolean(KEY_RECIBIR_NOTIFICACIONES, true);
		else			setPrefBoolean(KEY_RECIBIR_NOTIFICACIONES, false);
	}

	public static void setViendoDia(long diaId) {
		setPrefLong(KEY_VIENDO_DIA, diaId);
	}
	
	/**
	 * Scans every year's list in ascending year order with a case-sensitive match, unlike
	 * getCongresoPorPK_O_Refresca. It never refreshes, so it returns null on an empty cache or a
	 * missing code.
	 */
	public static Congreso getCongreso(String codCongreso) {
		if (mapaCongresos != null && !mapaCongresos.isEmpty()) { 
			for (Integer an : mapaCongresos.keySet()) {
				for (Congreso congreso : mapaCongresos.get(an)) {
					if (congreso.getCodigoCongreso().equals(codCongreso)) {
						return congreso;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * A null year returns every cached congress in ascending year order; otherwise only that
	 * year's. The result is a new list, empty when nothing matches.
	 */
	public static ArrayList<Congreso> getTodosLosCongresos(Integer anio) {
		ArrayList<Congreso> res = new ArrayList<Congreso>();
		if (mapaCongresos!= null && !mapaCongresos.isEmpty()) {
			for (Integer an : mapaCongresos.keySet()) {
				if (anio == null || anio.equals(an)) {
					res.addAll(mapaCongresos.get(an));
				}
			}
		}
		return res;
	}

	public static void refrescarMapaCongresos() {
		// A fresh map is installed before loading, so congresses no longer returned from the
		// database drop out of the cache.
		mapaCongresos = new TreeMap<Integer, ArrayList<Congreso>>();
		
		CongresosAdapter ca = new CongresosAdapter(ApplicationWrapper.getAppContext());
		ArrayList<Congreso> congresos = ca.open().getCongresosEn(null);
		ca.close();

		VotacionesAdapter va = new VotacionesAdapter(ApplicationWrapper.getAppContext());
		// Opened on both paths and closed at the end, because the presentation loop below needs it
		// for vote lookups.
		va.open();

		if (congresos != null && !congresos.isEmpty()) {
			DiasAdapter da = new DiasAdapter(ApplicationWrapper.getAppContext());
			CVSAdapter cva = new CVSAdapter(ApplicationWrapper.getAppContext());
			PresentacionesAdapter pa = new PresentacionesAdapter(ApplicationWrapper.getAppContext());
			
			da.open();
			cva.open();
			pa.open();
			
			
			for (Congreso c : congresos) {
				// Only congresses that are not hidden and are active enter the cache. Skipped ones
				// get no days or CVs attached.
				if (!c.isOculto() && c.isActivo()) {
					ArrayList<Dia> dias = da.getDiasEn(c.getCodigoCongreso());
					if (dias!=null && !dias.isEmpty()) {
						for (Dia diaInd : dias) {diaInd.setAnio(c.getAnio());}
						String rutaContenidos = c.getUrlContenidos();
						for (Dia d : dias) {
							String diaS = String.valueOf(d.getDiaNumero());
							// Pads to two digits: day 7 becomes "07", while day 15 stays "15".
							if (d.getDiaNumero()<10) diaS = "0"+diaS;
							ArrayList<Presentacion> presentaciones = pa.getPresentacionesEn(d.getIdDia());
							if (presentaciones!=null) {
								// The counter restarts at 1 for each day and follows the row order
								// from getPresentacionesEn. That order also sets each
								// presentation's ordinal, so event n matches ordinal n.
								int event=1;
								for (Presentacion p : presentaciones) {
									// The vote lookup is keyed by the presentation's linea3 value,
									// checked against the urlVideo column of Votaciones.
									p.setIsVoted(va.isVoted(p.getLinea3()));
									
									// PDF name: document_d<DD>_event_<n>.pdf, numbered by order within the day
									StringBuilder sbPdf = new StringBuilder(rutaContenidos);
									sbPdf.append("document_d").append(diaS).append("_event_").append(event).append(".pdf");
									p.setRutaPDF(sbPdf.toString());
									event++;
								}
							}
							d.setPresentaciones(presentaciones);
							// Days are attached even when they have no presentations.
							c.addDia(d);
						}
					}
					
					ArrayList<CV> cvs = cva.getCVsEn(c.getCodigoCongreso());
					if (cvs != null) {
						// The CV path is a fixed remote base, then the congress code and "/cvs/",
						// and each CV's file name is appended below.
						String rutaPdfs = "http://cdn.example/KpInRespiratory/docs/" + c.getCodigoCongreso() + "/cvs/";
						for (CV cv : cvs) {
							cv.setRutaPDF(rutaPdfs + cv.getPdf());
						}
					}
					c.setCvs(cvs);
					// The first congress of a year creates that year's list; later ones are
					// appended in the order the database returned them.
					if (!mapaCongresos.containsKey(c.getAnio())) {
						ArrayList<Congreso> nac = new ArrayList<Congreso>();
						nac.add(c);
						mapaCongresos.put(c.getAnio(), nac);
					} else {
						mapaCongresos.get(c.getAnio()).add(c);
					}
				}
			}
			
			// Only these three adapters are closed here, since they are opened only inside this
			// branch.
			da.close(); cva.close(); pa.close();
		}
		
		va.close();
	}
	
	/**
	 * Refreshes only when the cache is empty, then matches codes ignoring case. Any exception
	 * during the scan is ignored and null is returned.
	 */
	public static Congreso getCongresoPorPK_O_Refresca(String codCongreso) {
		if (mapaCongresos == null || mapaCongresos.isEmpty()) {
			refrescarMapaCongresos();
		}

		try {
			for (Integer anio : mapaCongresos.keySet()) {
				for (Congreso congreso : mapaCongresos.get(anio)) {
					if (congreso.getCodigoCongreso().equalsIgnoreCase(codCongreso)) {
						return congreso;
					} 
				}
			}
		} catch (Exception e) { }
		
		return null;
	}

	
	/**
	 * commit writes at once; any exception is ignored, so callers never see a failed write. The
	 * two setters below follow the same pattern.
	 */
	private static void setPrefBoolean(String key, boolean valor) {
		try {
			SharedPreferences.Editor ed = getPreferences().edit();
			ed.putBoolean(key, valor);
			ed.commit();
		} catch (Exception e) {
		}
	}


	private static void setPrefLong(String key, long valor) {
		try {
			SharedPreferences.Editor ed = getPreferences().edit();
			ed.putLong(key, valor);
			ed.commit();
		} catch (Exception e) {
		}
	}

	private static void setPrefString(String key, String valor) {
		try {
			SharedPreferences.Editor ed = getPreferences().edit();
			ed.putString(key, valor);
			ed.commit();
		} catch (Exception e) {
		}
	}
}
