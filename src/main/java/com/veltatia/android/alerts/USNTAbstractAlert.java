package com.veltatia.android.alerts;

import android.app.AlertDialog;

public abstract class USNTAbstractAlert {
	protected AlertDialog.Builder alert;
	
	/**
	 * Shows the alert, actually creating it and showing it to the user.
	 */
	public void show() {
		// Subclasses must set alert in their constructor, or this throws NullPointerException.
		alert.show();
	}
}
