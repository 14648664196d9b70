/*
 * Checked exception holding only a detail message; WebServiceConnectivityException and
 * WebServiceIOException extend it.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

public class WebServiceException extends Exception {
	private static final long serialVersionUID = -597263886164853431L;
    
	public WebServiceException (String detailMessage) {
		super(detailMessage);
	}
	
}
