/*
 * Models one congress whose columns are read from a Cursor row or left at defaults, with
 * getContentValues writing the same columns back. Days and CVs are attached afterwards through
 * addDia, addCV or setCvs and, like the cached drawables, are transient and never persisted here.
 * Icon and background images load on first request from the app's private files, fall back to
 * bundled drawables when the file is missing, and are kept for later calls. getUrlContenidos
 * derives a content address from the congress code.
 */
package com.taldedor.android.keypointsrespiratory.entidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.taldedor.android.keypointsrespiratory.ApplicationWrapper;
import com.taldedor.android.keypointsrespiratory.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Congreso {

	private static final String TAG = Congreso.class.getSimpleName();
	private static final boolean D = false;
	private static final String URL_CONTENIDOS_BASE = "http://docs.example/KpInRespiratory/docs/";
	
	private Integer anio;
	private String nombreCongreso;
	private String codigoCongreso;
	private String ciudad;
	private String fechas;
	private long fechaActualizacion;
	private long fechaActualizacionValoracion;
	private String iconoAndroid;
	private String fondoAndroid;
	private String videoIntro;
	private boolean oculto;
	private boolean activo;
	/**
	 * Stays null until addDia is first called, so getDias can return null.
	 */
	private transient ArrayList<Dia> dias;
	private transient ArrayList<CV> cvs;
	private transient Drawable icono;
	private transient Drawable fondo;
	
	public Congreso(){
		
	}
	
	/**
	 * Expects the Cursor to sit on a row holding every named column; a null Cursor leaves anio
	 * null, the strings null, both dates 0 and both flags false.
	 */
	public Congreso(Cursor c){
		if(c!= null){
			this.anio = c.getInt(c.getColumnIndex("anio"));
			this.nombreCongreso = c.getString(c.getColumnIndex("nombreCongreso"));
			this.codigoCongreso = c.getString(c.getColumnIndex("codigoCongreso"));
			this.ciudad = c.getString(c.getColumnIndex("ciudad"));
			this.fechas = c.getString(c.getColumnIndex("fechas"));
			this.fechaActualizacion = c.getLong(c.getColumnIndex("fechaActualizacion"));
			this.fechaActualizacionValoracion = c.getLong(c.getColumnIndex("fechaActualizacionValoracion"));
			this.iconoAndroid = c.getString(c.getColumnIndex("iconoAndroid"));
			this.fondoAndroid = c.getString(c.getColumnIndex("fondoAndroid"));
			int ocultoINT = c.getInt(c.getColumnIndex("oculto"));
			int activoINT = c.getInt(c.getColumnIndex("activo"));
			this.videoIntro = c.getString(c.getColumnIndex("videoIntro"));
			// Only the stored value 1 counts as true; 0, 2 or any other number reads as false.
			this.oculto = (ocultoINT == 1);
			this.activo = (activoINT ==1);
		}
	}
	
	/**
	 * Null entries are ignored; the list is created on the first non-null add and keeps insertion
	 * order.
	 */
	public void addDia(Dia nueva){
		if (nueva != null){
			if (this.dias == null){
				this.dias = new ArrayList<Dia>();
			}
			this.dias.add(nueva);
		}
	}
	
	public void addCV(CV nueva){
		if (nueva != null){
			if (this.cvs == null){
				this.cvs = new ArrayList<CV>();
			}
			this.cvs.add(nueva);
		}
	}
	
	/**
	 * Replaces the list reference as given, so passing null clears it and the next addCV starts a
	 * new list.
	 */
	public void setCvs(ArrayList<CV> cvs) {
		this.cvs = cvs;
	}
	
	public Integer getAnio() {
		return anio;
	}
	
	public String getNombreCongreso() {
		return nombreCongreso;
	}
	
	public String getCodigoCongreso() {
		return codigoCongreso;
	}
	
	public String getCiudad() {
		return ciudad;
	}
	
	public String getFechas() {
		return fechas;
	}
	
	public long getFechaActualizacionValoracion() {
		return fechaActualizacionValoracion;
	}
	
	public long getFechaActualizacion() {
		return fechaActualizacion;
	}
	
	public String getIconoAndroid() {
		return iconoAndroid;
	}
	
	public String getFondoAndroid() {
		return fondoAndroid;
	}
	
	public String getVideoIntro() {
		return videoIntro;
	}

	public boolean isOculto() {
		return oculto;
	}

	public boolean isActivo() {
		return activo;
	}
	
	public ArrayList<Dia> getDias() {
		return dias;
	}
	
	public ArrayList<CV> getCvs() {
		return cvs;
	}
	
	/**
	 * Returns the cached drawable after the first load that produced one; a null result is not
	 * cached, so the next call tries the file again.
	 */
	public Drawable getIcono() {
		if(this.icono != null){
			return this.icono;
		}
		Drawable d = null;
		try {
			InputStream is = ApplicationWrapper.getAppContext().openFileInput(this.iconoAndroid);
			d = Drawable.createFromStream(is, null);
			is.close();
		} catch (FileNotFoundException e) {
			// No file is saved under iconoAndroid, so the bundled video icon is used instead.
			d = ApplicationWrapper.getAppContext().getResources().getDrawable(R.drawable.ico_ver_video);
		} catch (IOException e) {
			// the image was already read
		}
		this.icono = d;
		return d;
	}
	
	/**
	 * Follows the same load, fallback and caching steps as getIcono, using fondoAndroid and the
	 * bundled background.
	 */
	public Drawable getFondo() {
		if(this.fondo != null){
			return this.fondo;
		}
		Drawable d = null;
		try {
			InputStream is = ApplicationWrapper.getAppContext().openFileInput(this.fondoAndroid);
			d = Drawable.createFromStream(is, null);
			is.close();
		} catch (FileNotFoundException e) {
			d = ApplicationWrapper.getAppContext().getResources().getDrawable(R.drawable.fondo_keypoints);
		} catch (IOException e) {
			// the image was already read
		}
		this.fondo = d;
		return d;
	}

	/**
	 * A null code gives null; otherwise, for code abc, the result is the base followed by
	 * abc/contenidos/.
	 */
	public String getUrlContenidos(){
		return (getCodigoCongreso() == null) ? null : (URL_CONTENIDOS_BASE + getCodigoCongreso() + "/contenidos/");
	}
	
	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("anio", getAnio());
		cv.put("nombreCongreso", getNombreCongreso());
		cv.put("codigoCongreso", getCodigoCongreso());
		cv.put("ciudad", getCiudad());
		cv.put("fechas", getFechas());
		cv.put("fechaActualizacion", getFechaActualizacion());
		cv.put("fechaActualizacionValoracion", getFechaActualizacionValoracion());
		cv.put("videoIntro", getVideoIntro());
		cv.put("iconoAndroid", getIconoAndroid());
		cv.put("fondoAndroid", getFondoAndroid());
		// SQLite stores the booleans as 1 or 0, which the Cursor constructor reads back through
		// its == 1 test.
		cv.put("oculto", isOculto());
		cv.put("activo", isActivo());
		
		return cv;
	}
}
