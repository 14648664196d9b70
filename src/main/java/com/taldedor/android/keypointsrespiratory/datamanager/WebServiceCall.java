/*
 * Sends one form-encoded POST of the given pairs to Constantes.WS_URL and keeps the reply body,
 * parsed as a JSON object, for get, containsKey and getjRespuesta to read. The constructor does
 * all the work in a fixed order: it checks the network, builds and writes the body, reads the
 * whole UTF-8 reply, then parses it. Each stage turns its failure into its own exception with a
 * localized message, so a caller can tell no network from an I/O failure from a malformed reply.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldedor.android.keypointsrespiratory.Constantes;
import com.taldedor.android.keypointsrespiratory.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Una llamada al webservice: envía por POST los valores dados a Constantes.WS_URL y guarda el
 * objeto JSON de la respuesta.
 */
public class WebServiceCall {
	private static final String TAG = "WebServiceCall";
	private static final boolean D = false;

	/**
	 * Set once, in the constructor; a constructed instance always holds a JSON object, because any
	 * other reply throws instead.
	 */
	private final JsonObject jRespuesta;

	/**
	 * Sin conexión lanza WebServiceConnectivityException; un fallo de E/S, WebServiceIOException;
	 * una respuesta que no es un objeto JSON, WebServiceException.
	 */
	public WebServiceCall(Context context, ContentValues values) throws WebServiceException {
		// The network is checked before any connection is opened; getActiveNetworkInfo returns
		// null when there is no active network.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) {
			throw new WebServiceConnectivityException(context.getString(R.string.error_ws_conectividad));
		}
		String respuesta;
		try {
			StringBuilder sb = new StringBuilder();
			// Each pair becomes key=value, both URL-encoded as UTF-8 and joined by '&', in keySet
			// order; for example a=1 and b="x y" give "a=1&b=x+y". String.valueOf turns a null
			// value into the text "null".
			for (String key : values.keySet()) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(values.get(key)), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(Constantes.WS_URL).openConnection();
			con.setRequestMethod("POST");
			// setDoOutput must be set before getOutputStream, or HttpURLConnection refuses to give
			// a request body.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
			// The body is written and closed first; getInputStream then sends the request and
			// waits, and throws IOException for HTTP error statuses, which end as
			// WebServiceIOException.
			Reader in = new InputStreamReader(con.getInputStream(), "UTF-8");
			StringBuilder leido = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			// read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
			// loop ends only at end of stream.
			while ((n = in.read(buffer)) > 0) {
				leido.append(buffer, 0, n);
			}
			in.close();
			respuesta = leido.toString();
		} catch (IOException e) {
			throw new WebServiceIOException(context.getString(R.string.error_ws_io));
		}
		try {
			// Malformed text throws JsonSyntaxException, and an array, primitive or empty body
			// throws on getAsJsonObject; both are RuntimeExceptions.
			jRespuesta = JsonParser.parseString(respuesta).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new WebServiceException(context.getString(R.string.error_ws_desconocido));
		}
	}

	public JsonElement get(String key) {
		return jRespuesta.get(key);
	}

	public boolean containsKey(String key) {
		return jRespuesta.has(key);
	}

	public JsonObject getjRespuesta() {
		return jRespuesta;
	}
}
