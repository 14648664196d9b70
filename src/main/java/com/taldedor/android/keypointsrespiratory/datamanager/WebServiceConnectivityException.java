/*
 * Subclass of WebServiceException carrying only a message, so handlers of the base type also catch
 * it.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

public class WebServiceConnectivityException extends WebServiceException {
	private static final long serialVersionUID = -597263886164853431L;
    
	public WebServiceConnectivityException(String detailMessage) {
		super(detailMessage);
	}
	
}
