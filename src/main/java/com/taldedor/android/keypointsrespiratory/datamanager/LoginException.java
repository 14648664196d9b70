/*
 * Checked exception that carries only a detail message.
 */
package com.taldedor.android.keypointsrespiratory.datamanager;

public class LoginException extends Exception {
	private static final long serialVersionUID = -6214806637218094641L;
    
	public LoginException (String detailMessage) {
		super(detailMessage);
	}
	
}
