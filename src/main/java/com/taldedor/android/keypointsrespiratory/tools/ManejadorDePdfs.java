/*
 * Downloads a PDF from a URL into a folder on external storage in the background, then opens it in
 * a PDF viewer while a horizontal progress dialog tracks the bytes received. The callbacks run in
 * AsyncTask order. onPreExecute builds the dialog, and doInBackground returns a File, an Intent or
 * an error String. onProgressUpdate shows and advances the dialog, and onPostExecute dismisses it
 * and acts on the type of that result. A file already on disk is reused with no network access,
 * and when external storage is not mounted the URL is opened through an ACTION_VIEW intent
 * instead.
 */
package com.taldedor.android.keypointsrespiratory.tools;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.taldedor.android.keypointsrespiratory.ApplicationWrapper;
import com.taldedor.android.keypointsrespiratory.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ManejadorDePdfs extends AsyncTask<String, Integer, Object> {

	private static final String TAG = "ManejadorDePdfs";
	private static final boolean D = false;

	public static final String DIRECTORIO_KEY_POINTS = "/KeyPointsRespiratory/";
	public static final String URL_PDFS = "http://files.pdfhost.example/KpInRespiratory/docs/";
	public static final String MIME_TYPE_PDF = "application/pdf";

	/**
	 * Supplies resources, the dialog's window and the activity launches for every callback, so it
	 * must stay usable until onPostExecute runs.
	 */
	private Context context;

	/**
	 * Created in onPreExecute but shown only on the first progress update, so a PDF already on
	 * disk opens without the dialog ever appearing.
	 */
	private ProgressDialog mProgressDialog;

	public ManejadorDePdfs(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(context);
		String msg_descarga = context.getResources().getString(R.string.dialog_descargando_pdf);
		// Falls back to a literal message when the resource string comes back empty.
		if (msg_descarga == null || msg_descarga.equals("")) {
			msg_descarga = "Descargando pdf ...";
		}
		mProgressDialog.setMessage(msg_descarga);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgress(0);
	}

	@Override
	protected Object doInBackground(String... params) {
		Object result = null;
		File file = null;
		try {
			String url = params[0];
			// Strips the base address to get the file name, for example URL_PDFS plus "tema1.pdf"
			// gives "tema1.pdf"; replaceFirst reads the base as a regular expression, so each dot
			// in it matches any character.
			String nombre_fichero = url.replaceFirst(URL_PDFS, "");
			String directorio_ficheros = context.getFilesDir().getAbsolutePath() + "/" + nombre_fichero;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String ruta_local = Environment.getExternalStorageDirectory() + DIRECTORIO_KEY_POINTS + nombre_fichero;
				file = new File(ruta_local);
				// Set before the download so that both an existing file and a completed download
				// return this File, which onPostExecute opens.
				result = file;
				if (!file.exists()) {
					ConnectivityManager cm = (ConnectivityManager) ApplicationWrapper.getAppContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = cm.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnected()) {
						/* DESCARGAR Y GUARDAR ARCHIVO ******************/
						int count;
						// Publishing 0 first makes the dialog appear even when the server reports
						// no content length.
						publishProgress(0);
						file.getParentFile().mkdirs();
						file.setReadable(true);
						file.createNewFile();
						URL pdfUrl = new URL(url);
						HttpURLConnection conection = (HttpURLConnection) pdfUrl.openConnection();
						// Returns -1 when the length is unknown; the check below then skips
						// percentage updates and the bar stays at 0.
						int lenghtOfFile = conection.getContentLength();

						// download the file
						FileOutputStream fileOutput = new FileOutputStream(file);
						InputStream inputStream = conection.getInputStream();

						byte data[] = new byte[1024];
						long total = 0;

						while ((count = inputStream.read(data)) > 0) {
							total += count;
							// publishing the progress....
							if (lenghtOfFile > 0) {
								// total is a long, so total * 100 cannot overflow; for example
								// 512000 of 1024000 bytes gives 50.
								publishProgress((int) (total * 100 / lenghtOfFile));
							}
							fileOutput.write(data, 0, count);
						}

						// closing stream
						fileOutput.close();
						inputStream.close();
						conection.disconnect();
						/* FIN DESCARGAR Y GUARDAR ARCHIVO ******************/
					} else {
						// Reached only when the file is absent and there is no connected network;
						// the message is later shown as a toast.
						result = context.getResources().getString(R.string.error_descargando_fichero_red);
					}
				}
			} else {
				// Constructing the URL makes a malformed address throw into the catch, which
				// yields an error message rather than an intent.
				URL pdfUrl = new URL(url);
				result = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
		} catch (Exception e) {
			// An error status or a dropped connection leaves no empty or partial file behind,
			// so the next tap downloads it again.
			if (file != null) {
				file.delete();
			}
			result = context.getResources().getString(R.string.error_descargando_fichero);
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		mProgressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Object fichero) {
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		if (fichero instanceof File) {
			File file = (File) fichero;
			// Checks for a PDF viewer before launching; the catch still handles a launch that
			// finds no activity.
			if (canDisplayPdf(context)) {
				Uri path = Uri.fromFile(file);
				Intent intentPdf = new Intent(Intent.ACTION_VIEW);
				intentPdf.setDataAndType(path, MIME_TYPE_PDF);
				intentPdf.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					context.startActivity(intentPdf);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.error_descargando_fichero_programa, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, R.string.error_descargando_fichero_programa, Toast.LENGTH_LONG).show();
			}
		} else {
			if (fichero instanceof Intent) {
				// mostrar web
				Intent irAWeb = (Intent) fichero;
				context.startActivity(irAWeb);
			} else {
				if (fichero instanceof String) {
					Toast.makeText(context, (String) fichero, Toast.LENGTH_LONG).show();
				} else {
					// algun error sin definir
					Toast.makeText(context, R.string.error_descargando_fichero, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns true when at least one activity in the default category accepts ACTION_VIEW for the
	 * PDF MIME type.
	 */
	public static boolean canDisplayPdf(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType(MIME_TYPE_PDF);
		if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			return true;
		} else {
			return false;
		}

	}
}
