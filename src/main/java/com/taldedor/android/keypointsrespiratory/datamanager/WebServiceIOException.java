/*
 * Subclass of WebServiceException holding only a detail message, so catching the base type also
 * catches it.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

public class WebServiceIOException extends WebServiceException {
	private static final long serialVersionUID = -597263886164853431L;
    
	public WebServiceIOException(String detailMessage) {
		super(detailMessage);
	}
	
}
