/*
 * Holds one CV row with three text columns, read from a Cursor positioned on a row and written
 * back by getContentValues under the same column names, so reading and writing share one layout.
 */
package com.taldedor.android.keypointsrespiratory.entidades;

import android.content.ContentValues;
import android.database.Cursor;

public class CV {

	private static final String TAG = CV.class.getSimpleName();
	private static final boolean D = false;
	
	private String nombre;
	private String filiacion;
	private String pdf;
	/**
	 * Transient, so left out of serialization; neither the Cursor constructor nor getContentValues
	 * touches it, so it stays null until setRutaPDF is called.
	 */
	private transient String rutaPDF;
	
	public CV(){
		
	}
	
	public CV(Cursor c){
		if (c!=null){
			this.nombre = c.getString(c.getColumnIndex("nombre"));
			this.filiacion = c.getString(c.getColumnIndex("filiacion"));
			this.pdf = c.getString(c.getColumnIndex("pdf"));
		}
	}
	
	public String getNombre() {
		return nombre;
	}

	public String getFiliacion() {
		return filiacion;
	}

	public String getPdf() {
		return pdf;
	}
	
	public String getRutaPDF() {
		return rutaPDF;
	}
	
	public void setRutaPDF(String rutaPDF) {
		this.rutaPDF = rutaPDF;
	}

	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("nombre", getNombre());
		cv.put("filiacion", getFiliacion());
		cv.put("pdf", getPdf());
		
		return cv;
	}
}
