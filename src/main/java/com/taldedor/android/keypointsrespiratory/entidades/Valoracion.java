/*
 * Immutable pair of a vote count and a rating value, both fixed by the constructor.
 */
package com.taldedor.android.keypointsrespiratory.entidades;

public class Valoracion {
	private final int nValoraciones;
	private final float valoracion;
	
	public Valoracion(int nValoraciones, float valoracion){
		this.nValoraciones = nValoraciones;
		this.valoracion = valoracion;
	}

	public int getnValoraciones() {
		return nValoraciones;
	}

	public float getValoracion() {
		return valoracion;
	}
	

}
