/*
 * Dialog builder that lists one string array as items and keeps a parallel value array. A click
 * handler can use getValue to map the clicked index to its value. The constructor sets the items
 * with no handler, and setListener sets them again with one.
 */
package com.veltatia.android.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class USNTListAlert extends AlertDialog.Builder {
	protected String [] labels;
	protected String [] values;

	public USNTListAlert(Context context, String[] labels, String[] values) {
		super(context);
		this.labels = labels;
		this.values = values;
		this.setItems(this.labels, null);
	}
	
	public USNTListAlert(Context context, int idLabelsResource, int idValuesResource) {
		this(context, context.getResources().getStringArray(idLabelsResource), context.getResources().getStringArray(idValuesResource));
	}	
	
	public void setListener(DialogInterface.OnClickListener listener) {
		this.setItems(labels, listener);
	}

	/**
	 * Throws if values is shorter than labels and the index is past its end.
	 */
	public String getValue(int index) {
		return values[index];
	}
}
