/*
 * Two-button alert that fills the inherited builder with a title, text, and positive and negative
 * buttons using the caller's labels and handlers. Each show call builds and displays a new dialog
 * from that builder.
 */
package com.veltatia.android.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class USNTGoOrNotAlert extends USNTAbstractAlert {
	public USNTGoOrNotAlert(String title, String text, String goLabel, String cancelLabel, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, Context context) {
		alert = new AlertDialog.Builder(context);
		alert.setTitle(title).setMessage(text);
		alert.setPositiveButton(goLabel, onPositive);
		alert.setNegativeButton(cancelLabel, onNegative);
	}
	@Override
	public void show() {
		alert.show();
	}
}
