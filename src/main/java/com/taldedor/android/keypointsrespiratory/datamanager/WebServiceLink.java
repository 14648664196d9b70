/*
 * Talks to a remote web service: each public method fills ContentValues with a controller name, an
 * optional action and parameters, passes them to WebServiceCall, and reads fields from the JSON
 * reply. The congress sync compares each congress's update timestamps with the stored copy in
 * Datos, rewrites changed ones through CongresosAdapter, and deletes those the server no longer
 * lists. It also downloads each rewritten congress's icon and background images into app-private
 * files. Datos holds shared state, and the check and update timestamps are written there. Failures
 * surface as WebServiceException, or as LoginException for login, carrying a localized message.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldedor.android.keypointsrespiratory.ApplicationWrapper;
import com.taldedor.android.keypointsrespiratory.R;
import com.taldedor.android.keypointsrespiratory.entidades.CV;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;
import com.taldedor.android.keypointsrespiratory.entidades.Dia;
import com.taldedor.android.keypointsrespiratory.entidades.Presentacion;
import com.taldedor.android.keypointsrespiratory.entidades.Valoracion;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class WebServiceLink {
	private static final String TAG = "WebServiceLink";
	private static final boolean D = false;

	// Parametros exógenos
	private static final String CONTROLLER_UPDATED = "updated";
	private static final String CONTROLLER_UPDATED_VALORACIONES = "updatedValoraciones";
	private static final String CONTROLLER_VIDEO_INTRO = "VideoIntro";
	private static final String CONTROLLER_LOGIN = "login";
	private static final String CONTROLLER_CONGRESOS = "congresos";
	/**
	 * Adding and getting ratings share this controller value; the action parameter (add or get)
	 * tells the two requests apart.
	 */
	private static final String CONTROLLER_VALORACION_ADD = "valoraciones";
	private static final String CONTROLLER_VALORACION_GET = "valoraciones";
	
	private static final String CONTROLLER_TRACKING_VIDEO = "tracking";
	private static final String CONTROLLER_TRACKING_PDF = "trackingPDF";

	private static final String PARAM_LOGIN_USER = "user";
	private static final String PARAM_LOGIN_PASS = "pass";
	
	private static final String RESPONSE_PARAM_VIDEO_INTRO = "videoIntro";
	
	private static final String PARAM_CONTROLLER = "controller";
	private static final String PARAM_ACTION = "action";
	private static final String PARAM_TRACKING_URL = "url";
	private static final String PARAM_TRACKING_DEVICEOS = "deviceOS";
	private static final String PARAM_ACTION_VALUE_ADD = "add";
	private static final String PARAM_ACTION_VALUE_GET = "get";
	
	//Parametros valoraciones
	private static final String PARAM_VALORACION_COD_CONGRESO = "codigoCongreso";
	private static final String PARAM_VALORACION_FECHA = "fecha";
	private static final String PARAM_VALORACION_PRESENTACION = "presentacion";
	private static final String PARAM_VALORACION_VALORACION = "valoracion";
	private static final String PARAM_VALORACION_DEVICEOS = "deviceOS";
	
	// Json Keys	
	public static final String JSON_KEY_DIAS = "dias";
	public static final String JSON_KEY_PRESENTACIONES = "presentaciones";
	public static final String JSON_KEY_CVS = "cvs";
	public static final String JSON_KEY_SUCCESS = "success";
	public static final String JSON_KEY_YEARS = "years";
	
	/**
	 * Permite recuperar del WS la url del video intro
	 * 
	 * @return La url del video intro
	 * @throws WebServiceException En caso de dar cualquier error
	 */
	public static String getUrlVideoIntro(Context context) throws WebServiceException {
		ContentValues values = new ContentValues(1);
		values.put(PARAM_CONTROLLER, CONTROLLER_VIDEO_INTRO);
		WebServiceCall llamada = new WebServiceCall(context, values);
		// Only this one field of the reply is read, and no success flag is checked here, unlike
		// the sync methods below.
		return llamada.get(RESPONSE_PARAM_VIDEO_INTRO).getAsString();
	}
	
	/**
	 * Envia el evento de un video para poder llevar la estadistica de visualizaciones
	 * 
	 * @param url La url del video
	 * @throws WebServiceException En caso de dar cualquier error
	 */
	public static void sendTrackingVideo(Context context, String url, String deviceOS) throws WebServiceException {
		ContentValues values = new ContentValues(4);
		values.put(PARAM_CONTROLLER, CONTROLLER_TRACKING_VIDEO);
		values.put(PARAM_ACTION, PARAM_ACTION_VALUE_ADD);
		
		values.put(PARAM_TRACKING_URL, url);
		values.put(PARAM_TRACKING_DEVICEOS, deviceOS);
		// The request is issued only by constructing WebServiceCall. The reply is never inspected,
		// so only an exception from that constructor signals failure.
		new WebServiceCall(context, values);
	}

	/**
	 * Envia el evento de un PDF para poder llevar la estadistica de visualizaciones
	 * 
	 * @param url La url del PDF
	 * @throws WebServiceException En caso de dar cualquier error
	 */
	public static void sendTrackingPDF(Context context, String url, String deviceOS) throws WebServiceException {
		ContentValues values = new ContentValues(4);
		values.put(PARAM_CONTROLLER, CONTROLLER_TRACKING_PDF);
		values.put(PARAM_ACTION, PARAM_ACTION_VALUE_ADD);
		values.put(PARAM_TRACKING_URL, url);
		values.put(PARAM_TRACKING_DEVICEOS, deviceOS);
		new WebServiceCall(context, values);
	}

	
	/*
	 * Test harcodeado
	 */
	public static boolean processLogin(Context context, String usuario, String password) throws LoginException {
		// Whitespace-only values are rejected as well as null or empty ones, because the trimmed
		// length must be above zero; for example "  " fails.
		if (TextUtils.isEmpty(usuario) || 
    		usuario.trim().length()<=0|| 
    		TextUtils.isEmpty(password) || 
    		password.trim().length()<=0) {
			
			throw new LoginException(context.getString(R.string.error_activacion_malformed));
		}
		
		if (!usuario.equals("3w3w3w")) {
			// Credentials are trimmed before sending, so " bob " is sent as "bob".
			usuario = usuario.trim();
			password = password.trim();
			ContentValues cv = new ContentValues(3);
			cv.put(PARAM_CONTROLLER, CONTROLLER_LOGIN);
			cv.put(PARAM_LOGIN_USER, usuario);
			cv.put(PARAM_LOGIN_PASS, password);

			try {
				WebServiceCall ws = new WebServiceCall(context, cv);
				Boolean exito = ws.get(JSON_KEY_SUCCESS).getAsBoolean();
				Integer res = ws.get("result").getAsInt();

				// Login passes only when success is true and result is exactly 1. Any other
				// combination throws, using the server's msg when the reply has one.
				if (!exito || res != 1) {
					String msg;
					if (ws.containsKey("msg")) {
						msg = ws.get("msg").getAsString();
					}
					else {						
						msg = context.getString(R.string.error_activacion_desconocido);
					}
					throw new LoginException(msg);
				}
			}
			catch (WebServiceConnectivityException e) {
				// Connectivity failures map to the no-data message. This handler comes before the
				// general WebServiceException one, so it is matched first.
				throw new LoginException(context.getString(R.string.activacion_no_datos));
			}
			catch (WebServiceException e) {
				throw new LoginException(context.getString(R.string.error_activacion_red));
			}
			catch (Exception e) {
				// The LoginException thrown inside the try lands here and is rethrown unchanged,
				// which keeps the server message. Anything else becomes the generic network error.
				if (e instanceof LoginException )
					throw (LoginException)e;
				else
					throw new LoginException(context.getString(R.string.error_activacion_red));
			}
			
		}
		
		// Returns true or throws; false is never returned.
		return true;
	}
	
	/**
	 * Obtiene la fecha de la ultima modificacion en BBDD
	 * @return La fecha de la ultima modificacion
	 * @throws WebServiceException 
	 */
	public static long retrieveLastUpdated(Context context) throws WebServiceException {
		// The check time is stamped before the request, so it moves forward even when the call
		// fails.
		Datos.setLastCheckedNow();
		
		ContentValues cv = new ContentValues(1);
		cv.put(PARAM_CONTROLLER, CONTROLLER_UPDATED);
		try {
			WebServiceCall ws = new WebServiceCall(context, cv);
			Boolean exito = ws.get(JSON_KEY_SUCCESS).getAsBoolean();
			Long lu = ws.get("lastUpdate").getAsLong();
			if (!exito || lu == null) {
				String msg = context.getString(R.string.error_ws_desconocido);
				throw new WebServiceException(msg);
			}
			else {
				return lu.longValue();
			}
		} catch (Exception e) {
			// Any other failure, such as a field that cannot be read as a number, becomes the
			// generic localized WebServiceException.
			if (e instanceof WebServiceException)
				throw (WebServiceException)e;
			else
				throw new WebServiceException(context.getString(R.string.error_ws_desconocido));
		}
	}
	
	/**
	 * Obtiene la fecha de la ultima modificacion de valoraciones en BBDD
	 * @return La fecha de la ultima modificacion de valoraciones
	 * @throws WebServiceException 
	 */
	public static long retrieveLastUpdatedValoraciones(Context context) throws WebServiceException {
		// Same pattern as retrieveLastUpdated, but for ratings. The ratings check time is stamped
		// first, and the reply's fechaActualizacionValoracion is returned.
		Datos.setLastCheckedNowValoraciones();
		
		ContentValues cv = new ContentValues(1);
		cv.put(PARAM_CONTROLLER, CONTROLLER_UPDATED_VALORACIONES);
		try {
			WebServiceCall ws = new WebServiceCall(context, cv);
			Boolean exito = ws.get(JSON_KEY_SUCCESS).getAsBoolean();
			Long lu = ws.get("fechaActualizacionValoracion").getAsLong();
			if (!exito || lu == null) {
				String msg = context.getString(R.string.error_ws_desconocido);
				throw new WebServiceException(msg);
			}
			else {
				return lu.longValue();
			}
		} catch (Exception e) {
			if (e instanceof WebServiceException)
				throw (WebServiceException)e;
			else
				throw new WebServiceException(context.getString(R.string.error_ws_desconocido));
		}
	}
	
	/**
	 * Obtiene los congresos de WS y los actualiza en BBDD 
	 * @return true si se completa la actualizacion
	 * @throws WebServiceException 
	 */
	public static boolean parsearWebServiceCongresos(Context context) throws  WebServiceException {
		// algunIntento turns true once any congress needs rewriting or any stale one must be
		// deleted. Only then is the congress map refreshed and algunError reported.
		boolean algunError = false;
		boolean algunIntento = false;
		ContentValues cv = new ContentValues(2);
		cv.put(PARAM_CONTROLLER, CONTROLLER_CONGRESOS);
		
		ArrayList<String> congresosAEliminar;
		boolean empty;
		
		try {
			WebServiceCall ws = new WebServiceCall(context, cv);
			Gson gson = new Gson();
			JsonObject jsonCompleto = ws.getjRespuesta();
			
			//Si no confirmamos el success asumimos que todo el contenido está incompleto 
			if (!jsonCompleto.get(JSON_KEY_SUCCESS).getAsBoolean())
				throw new WebServiceException(ApplicationWrapper.getAppContext().getString(R.string.error_ws_noactualizado));
			else {

				// years is an array of arrays of congress objects. Entries of any other shape are
				// skipped silently by the loops below.
				JsonArray years = jsonCompleto.get(JSON_KEY_YEARS).getAsJsonArray();

				//A priori todos los congresos los tendremos que eliminar
				CongresosAdapter c_a = new CongresosAdapter(ApplicationWrapper.getAppContext());
				c_a.open();
				// The list starts with every stored key. Each congress present in the reply is
				// struck off, and whatever remains after the loop is deleted.
				congresosAEliminar = c_a.getPKCongresos();
				c_a.close();

				int event = 1; // Representa el nº de evento dentro del nombre del pdf
				for (JsonElement jyear : years) {
					if (jyear.isJsonArray()) {
						JsonArray congresos = jyear.getAsJsonArray();
						for (JsonElement jcongreso : congresos) {
							if (jcongreso.isJsonObject()) {
								try {
									Congreso congreso = gson.fromJson(jcongreso.getAsJsonObject(), Congreso.class);

									// The key is struck off before the freshness check, so
									// congresses that are already up to date are kept as well.
									congresosAEliminar.remove(congreso.getCodigoCongreso());//Es uno que actualizaremos

									// Comprobamos en BBDD si el congreso esta ya actualizado
									Congreso congresoOld = Datos.getCongreso(congreso.getCodigoCongreso());
									// A congress is skipped only if the stored copy is at least as
									// new on both dates. For example, stored 100/50 against
									// incoming 100/60 is still rewritten, because the ratings date
									// advanced.
									if (congresoOld != null && congresoOld.getFechaActualizacion() >= congreso.getFechaActualizacion()  && congresoOld.getFechaActualizacionValoracion() >= congreso.getFechaActualizacionValoracion())
										continue;

									String rutaContenidos = congreso.getUrlContenidos();
									algunIntento = true;


									// Parseamos todos los dias de congreso
									if (jcongreso.getAsJsonObject().has(JSON_KEY_DIAS) && jcongreso.getAsJsonObject().get(JSON_KEY_DIAS).isJsonArray()) {
										for (JsonElement jDia : jcongreso.getAsJsonObject().get(JSON_KEY_DIAS).getAsJsonArray()) {
											if (jDia.isJsonObject()) {
												JsonObject jd = jDia.getAsJsonObject();
												Dia dia = gson.fromJson(jd, Dia.class);
												String diaS = String.valueOf(dia.getDiaNumero());
												// Day numbers below ten get a leading zero: day 5
												// becomes "05", and day 12 stays "12".
												if (dia.getDiaNumero() < 10) {//Para que lleve dos dígitos
													diaS = "0" + diaS;
												}

												// Parseamos las presentaciones por día y establecemos la url de pdf concreta
												if (jd.has(JSON_KEY_PRESENTACIONES) && jd.get(JSON_KEY_PRESENTACIONES).isJsonArray()) {

													JsonArray jPresentaciones = jd.get(JSON_KEY_PRESENTACIONES).getAsJsonArray();
													// Numbering restarts at 1 for each day, so the third
													// presentation of day 5 gets rutaContenidos followed
													// by document_d05_event_3.pdf. No separator is added
													// between the two parts.
													event = 1;
													for (JsonElement jPresentacion : jPresentaciones) {
														Presentacion presentacion = gson.fromJson(jPresentacion, Presentacion.class);
														StringBuilder sbPdf = new StringBuilder(rutaContenidos);
														sbPdf.append("document_d").append(diaS).append("_event_").append(event).append(".pdf");
														presentacion.setRutaPDF(sbPdf.toString());
														dia.addPresentacion(presentacion);
														event++;
													}
												}
												congreso.addDia(dia);

											}
										}
									}
									//Parseo los CVs y establecemos la url concreta
									if (jcongreso.getAsJsonObject().has(JSON_KEY_CVS) && jcongreso.getAsJsonObject().get(JSON_KEY_CVS).isJsonArray()) {

										JsonArray jCVs = jcongreso.getAsJsonObject().get(JSON_KEY_CVS).getAsJsonArray();
										// CV paths are built from a fixed base plus the congress
										// code, not from rutaContenidos.
										String rutaPdfs = "http://cdn.example/KpInRespiratory/docs/" + congreso.getCodigoCongreso() + "/cvs/";
										for (JsonElement jCV : jCVs) {
											CV cvt = gson.fromJson(jCV, CV.class);
											cvt.setRutaPDF(rutaPdfs + cvt.getPdf());
											congreso.addCV(cvt);
										}
									}


									CongresosAdapter ca = new CongresosAdapter(ApplicationWrapper.getAppContext());
									// The stored congress is deleted before the complete congress,
									// with its days, presentations and CVs, is inserted. The
									// adapter is opened and closed around each step.
									ca.open().removeCongreso(congreso.getCodigoCongreso());
									ca.close();
									boolean guardado = ca.open().addCongresoCompleto(congreso);
									ca.close();
									// A failed insert marks an error and skips the image downloads
									// and timestamp updates for this congress.
									if (!guardado) {
										algunError = true;
										continue;
									}

									//Descargamos los assets graficos relativos al evento
									recuperaYAlmacenaAsset(congreso.getIconoAndroid());
									recuperaYAlmacenaAsset(congreso.getFondoAndroid());

									// The stored timestamps only move upward, keeping the largest
									// date seen across all congresses.
									if (Datos.getLastUpdated() < congreso.getFechaActualizacion()) {
										Datos.setLastUpdated(congreso.getFechaActualizacion());
									}
									if (Datos.getLastUpdatedValoraciones() < congreso.getFechaActualizacionValoracion()) {
										Datos.setLastUpdatedValoraciones(congreso.getFechaActualizacionValoracion());
									}
								}
								catch (Exception e) {
									// A failure in one congress is recorded, and the loop carries
									// on with the remaining congresses.
									algunError = true;
								}
							}
						}
					}
				}
				// The success-false branch throws, so empty is always assigned before it is read
				// below.
				empty = congresosAEliminar.isEmpty();
			}

		}
		catch (Exception e) {
			// Errors outside the per-congress handler abort the whole sync with the not-updated
			// message. One example is a reply without the success or years keys, for which Gson's
			// get returns null.
			if (e instanceof WebServiceException)
				throw (WebServiceException)e;
			else
				throw new WebServiceException(ApplicationWrapper.getAppContext().getString(R.string.error_ws_noactualizado));
		}

		if (!empty) {
			algunIntento = true;
			//Procedemos a eliminar los congresos pendientes
			try {
				// One adapter is reused for all deletions. An exception stops the remaining
				// deletions and counts as an error.
				CongresosAdapter ca = new CongresosAdapter(ApplicationWrapper.getAppContext());
				for (String pkcongreso : congresosAEliminar) {
					ca.open().removeCongreso(pkcongreso);
				}
				ca.close();
			}
			catch (Exception e) {
				algunError = true;
			}
		}

		if (algunIntento) {
			Datos.refrescarMapaCongresos();
			if (algunError)
				throw new WebServiceException(ApplicationWrapper.getAppContext().getString(R.string.error_ws_noactualizado));
		}

		// Reaching this point means either nothing needed changing or every attempted step
		// succeeded.
		return true;
	}

	/**
	 * Checks the app's private file storage by opening the file and closing it at once. Null or
	 * empty names count as missing. An IOException other than FileNotFoundException counts as
	 * present, so no download is tried.
	 */
	private static boolean existeAsset(String nombreAsset) {
		boolean res = false;
		if (nombreAsset != null && !nombreAsset.equals("")) {
			try {
				Context c = ApplicationWrapper.getAppContext();
				c.openFileInput(nombreAsset).close();
				res = true;						
			}
			catch (FileNotFoundException e) {
				res = false;
			}
			catch (IOException e) {
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Saves into private storage under the same name only when no file exists yet, so a stored
	 * image is not downloaded again.
	 */
	private static void recuperaYAlmacenaAsset(String nombreAsset) {
		if (!existeAsset(nombreAsset)) {			
			if (nombreAsset != null && !nombreAsset.equals("")) {
				// Every failure inside this block is caught and ignored. Since no file is written,
				// the next sync tries again.
				try {				
					
					URL assetUrl = new URL("http://cdn.example/KPInRespiratory/ws/public/assets/" + nombreAsset);
	
					URLConnection uc = assetUrl.openConnection();
					String contentType = uc.getContentType();
					int contentLength = uc.getContentLength();
					// Replies with a text/ content type or an unknown length (-1) are refused,
					// because the whole body is read into a buffer sized by that length.
					if (contentType.startsWith("text/") || contentLength == -1) {
						throw new IOException("No descargamos el asset porque no parece ser un archivo binario");
					}
					InputStream raw = uc.getInputStream();
					InputStream in = new BufferedInputStream(raw);
					byte[] data = new byte[contentLength];
					int bytesRead = 0;
					int offset = 0;
					// read may return fewer bytes than requested, so the loop runs until the
					// buffer is full or the stream ends. For example, 1000 bytes arriving as 600
					// then 400 end with offset 1000.
					while (offset < contentLength) {
						bytesRead = in.read(data, offset, data.length - offset);
						if (bytesRead == -1)
							break;
						offset += bytesRead;
					}
					in.close();
					
					// A short body is rejected before anything is written. This leaves no partial
					// file on disk that existeAsset would take as a complete image.
					if (offset != contentLength) {
						throw new IOException("S\u00f3lo se leyeron " + offset+ " bytes; Se esperaban " + contentLength + " bytes");
					}
					
					FileOutputStream fos = ApplicationWrapper.getAppContext().openFileOutput(nombreAsset, Context.MODE_PRIVATE);
					fos.write(data);
					fos.flush();
					fos.close();
					
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}
		}
	}


	public static boolean addValoracion(Context context, String codCongreso,
									  String fecha, int presentacion,
									  int valoracion) throws WebServiceException {
		// The device OS is sent as "Android Level " plus the SDK level, for example "Android Level
		// 23".
		int sdkVersion = Build.VERSION.SDK_INT;
		ContentValues values = new ContentValues(1);
		values.put(PARAM_CONTROLLER, CONTROLLER_VALORACION_ADD);

		values.put(PARAM_ACTION, PARAM_ACTION_VALUE_ADD);
		values.put(PARAM_VALORACION_COD_CONGRESO, codCongreso);
		values.put(PARAM_VALORACION_FECHA, fecha);
		values.put(PARAM_VALORACION_PRESENTACION, String.valueOf(presentacion));
		values.put(PARAM_VALORACION_VALORACION, String.valueOf(valoracion));
		values.put(PARAM_VALORACION_DEVICEOS, "Android Level " + sdkVersion);
		WebServiceCall llamada = new WebServiceCall(context, values);
		// Returns the server's success flag, so a refused rating comes back as false rather than
		// as an exception.
		return llamada.get(JSON_KEY_SUCCESS).getAsBoolean();

	}
	
	public static Valoracion getValoracion(Context context, String codCongreso,
			String fecha, int presentacion) throws WebServiceException {
		ContentValues values = new ContentValues(1);
		values.put(PARAM_CONTROLLER, CONTROLLER_VALORACION_GET);

		values.put(PARAM_ACTION, PARAM_ACTION_VALUE_GET);
		values.put(PARAM_VALORACION_COD_CONGRESO, codCongreso);
		values.put(PARAM_VALORACION_FECHA, fecha);
		values.put(PARAM_VALORACION_PRESENTACION, String.valueOf(presentacion));
		WebServiceCall llamada = new WebServiceCall(context, values);
		// The reply carries the average rating as a float and the number of ratings as an int.
		// Valoracion receives the count first.
		float valoracion = llamada.get("valoracion").getAsFloat();
		int nValoraciones = llamada.get("totalValoraciones").getAsInt();

		return new Valoracion(nValoraciones, valoracion);

	}

}
