/*
 * Models one congress day whose date lives in a single string: "day-month" when read from a Cursor
 * and "day-month-year" after setAnio. The number getters split that string on "-" and give -1 when
 * a part is missing or not numeric, and getDiaFormateado builds a readable date from them.
 * Presentations are held in a lazily created list and can be regrouped by topic, while
 * getContentValues writes back only day, month and availability.
 */
package com.taldedor.android.keypointsrespiratory.entidades;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Dia {

	private static final String TAG = Dia.class.getSimpleName();
	private static final boolean D = false;
	/**
	 * Weekday and month names come from the default locale, and the day is padded to two digits.
	 */
	private static final DateFormat df = new SimpleDateFormat("EEEE, dd 'de' MMMM");
	
	private String fecha;
	private boolean disponible;
	private transient ArrayList<Presentacion> presentaciones;
	//Id leido de la base de datos local; null si el dia no se ha leido de un Cursor
	private transient Long idDia = null; 
	
	public Dia(){
		
	}

	/**
	 * Builds fecha without padding, so dia 7 and mes 3 give "7-3".
	 */
	public Dia(Cursor c){
		if (c != null){
			this.idDia = c.getLong(c.getColumnIndex("idDia"));
			int dia = c.getInt(c.getColumnIndex("dia"));
			int mes = c.getInt(c.getColumnIndex("mes"));
			this.fecha = dia + "-" + mes;
			int disponibleInt = c.getInt(c.getColumnIndex("disponible"));
			this.disponible = (disponibleInt == 1);
		}
	}
	
	public void addPresentacion(Presentacion nueva){
		if (nueva != null){
			if (this.presentaciones == null){
				this.presentaciones = new ArrayList<Presentacion>();
			}
			this.presentaciones.add(nueva);
		}
	}
	
	public void setPresentaciones(ArrayList<Presentacion> presentaciones) {
		this.presentaciones = presentaciones;
	}

	public String getFecha(){
		return this.fecha;
	}
	
	public boolean isDisponible() {
		return disponible;
	}
	
	public ArrayList<Presentacion> getPresentaciones() {
		return presentaciones;
	}
	
	/**
	 * Groups presentations by linea0, with topics in order of first appearance and talks kept in
	 * their original order within each topic; for topics A, B, A the result is A, A, B. Returns a
	 * new list, or null when no presentations exist.
	 */
	public ArrayList<Presentacion> getPresentacionesOrdenadasPorTemas(){
		if (this.presentaciones == null){
			return null;
		}
		Map<String, ArrayList<Presentacion>> mapaPorTemas = new HashMap<String, ArrayList<Presentacion>>();
		List<String> temas = new ArrayList<String>();

		for (Presentacion p:presentaciones){
			String tema = p.getLinea0();
			ArrayList<Presentacion> conjunto;
			if (mapaPorTemas.containsKey(tema)){
				conjunto = mapaPorTemas.get(tema);
			}else{
				conjunto = new ArrayList<Presentacion>();
				temas.add(tema);
			}
			
			conjunto.add(p);
			// Stores a newly created list; for an existing topic it puts back the same list.
			mapaPorTemas.put(tema, conjunto);
		}
		
		ArrayList<Presentacion> ordenado = new ArrayList<Presentacion>();
		for (String tema:temas){
			ordenado.addAll(mapaPorTemas.get(tema));
		}
		return ordenado;
	}
	
	public Long getIdDia() {
		return idDia;
	}

	/**
	 * Requires fecha to be set. A bare "day-month" string is at most five characters, as in
	 * "31-12", so the check appends the year only once.
	 */
	public void setAnio(int anio) {
		if (fecha.length()<=5){
			this.fecha = fecha + "-" + anio;
		}
	}

	public String getDiaFormateado(){
		Calendar c = new GregorianCalendar();
		String fechaFormateada = null;
		// Any exception while setting fields or formatting is swallowed, leaving the result null.
		try{
			c.set(Calendar.DAY_OF_MONTH, getDiaNumero());
			// Calendar months count from zero, so mes 3 becomes index 2.
			c.set(Calendar.MONTH, getMesNumero()-1); 
			c.set(Calendar.YEAR, getYearNumero());
			fechaFormateada = df.format(c.getTime());
		}catch(Exception e){
			
		}
		
		return fechaFormateada;
	}
	
	public int getYearNumero(){
		int res = -1;
		if (this.fecha != null){
			try{
				StringTokenizer st = new StringTokenizer(this.fecha, "-");
				st.nextToken();
				st.nextToken();
				
				// Reads the third token; for "7-3" there is none, so the exception path returns
				// -1.
				res = Integer.parseInt(st.nextToken());
			}catch(Exception e){
				res = -1;
			}
		}
		 
		return res;
	}
	
	public int getDiaNumero(){
		int res = -1;
		if (this.fecha != null){
			try{
				StringTokenizer st = new StringTokenizer(this.fecha, "-");
				res = Integer.parseInt(st.nextToken());
			}catch(Exception e){
				res = -1;
			}
		}
		 
		return res;
	}
	
	public int getMesNumero(){
		int res = -1;
		if (this.fecha != null){
			try{
				StringTokenizer st = new StringTokenizer(this.fecha, "-");
				st.nextToken();
				
				res = Integer.parseInt(st.nextToken());
			}catch(Exception e){
				res = -1;
			}
		}
		 
		return res;
	}
	
	/**
	 * The year is not written, matching the Cursor constructor, which rebuilds only "day-month".
	 */
	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		
		cv.put("dia", getDiaNumero());
		cv.put("mes", getMesNumero());
		cv.put("disponible", isDisponible());
		
		return cv;
	}
}
