/*
 * Holds one presentation: four text lines plus an average rating and its vote count, read from a
 * Cursor row and written back under the same six column names. The PDF path, ordinal and voted
 * flag are transient, set only through setters and never persisted by getContentValues.
 */
package com.taldedor.android.keypointsrespiratory.entidades;

import android.content.ContentValues;
import android.database.Cursor;

public class Presentacion {

	private static final String TAG = Presentacion.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Dia uses this line as the topic key when grouping presentations.
	 */
	private String linea0;
	private String linea1;
	private String linea2;
	private String linea3;
	private float valoracion;
	private int totalValoraciones;
	private transient String rutaPDF;
	private transient int ordinal;
	/**
	 * Starts false for every instance, including those read from a Cursor.
	 */
	private transient boolean isVoted = false;
	
	public Presentacion(){
		
	}
	
	/**
	 * A null Cursor leaves the lines null and both rating values at zero.
	 */
	public Presentacion(Cursor c){
		if (c != null){
			this.linea0 = c.getString(c.getColumnIndex("linea0"));
			this.linea1 = c.getString(c.getColumnIndex("linea1"));
			this.linea2 = c.getString(c.getColumnIndex("linea2"));
			this.linea3 = c.getString(c.getColumnIndex("linea3"));
			this.valoracion = c.getFloat(c.getColumnIndex("valoracion"));
			this.totalValoraciones = c.getInt(c.getColumnIndex("totalValoraciones"));
		}
	}
	
	public String getLinea0() {
		return linea0;
	}
	
	public String getLinea1() {
		return linea1;
	}

	public String getLinea2() {
		return linea2;
	}

	public String getLinea3() {
		return linea3;
	}
	
	public float getValoracion() {
		return valoracion;
	}

	public int getTotalValoraciones() {
		return totalValoraciones;
	}
	
	public String getRutaPDF() {
		return rutaPDF;
	}
	
	public int getOrdinal() {
		return ordinal;
	}

	public boolean isVoted() {
		return isVoted;
	}

	public void setRutaPDF(String rutaPDF) {
		this.rutaPDF = rutaPDF;
	}
	
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	/**
	 * Rating setters update the values in place, so a following getContentValues writes the new
	 * numbers.
	 */
	public void setTotalValoraciones(int totalValoraciones) {
		this.totalValoraciones = totalValoraciones;
	}
	
	public void setValoracion(float valoracion) {
		this.valoracion = valoracion;
	}

	public void setIsVoted(boolean isVoted) {
		this.isVoted = isVoted;
	}
	
	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("linea0", getLinea0());
		cv.put("linea1", getLinea1());
		cv.put("linea2", getLinea2());
		cv.put("linea3", getLinea3());
		cv.put("valoracion", getValoracion());
		cv.put("totalValoraciones", getTotalValoraciones());
		
		return cv;
	}
}
