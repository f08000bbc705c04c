package com.veltatia.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltatia.android.activities.VeltatiaActivity;

import java.lang.reflect.Field;

/**
 * This is a helper class for the widget management.
 */
public class USNTWidgetHelper {

	/**
	 * Launches a new activity.
	 * 
	 * @param nextActivity
	 * @param context
	 */
	public static void launchActivity(Class<? extends VeltatiaActivity> nextActivity, Context context) {
		launchActivity(nextActivity, context, null);
	}

	/**
	 * A null extras bundle simply adds no extras.
	 */
	public static void launchActivity(Class<? extends VeltatiaActivity> nextActivity, Context context, Bundle extras) {
		Intent myIntent = new Intent(context, nextActivity);
		if (extras != null)
			myIntent.putExtras(extras);
		context.startActivity(myIntent);
	}
	
    /**
     * Looks up the ID of an element based on a literal (string).
     * 
     * @param id the element's id without the '@+id/'.
     * @param addAt if true adds @ to the returned id.
     * @param idClass the class that contains the id.
     * @return the element's id.
     */
	public static final String getIdByLiteral(String id, boolean addAt, Class<? extends Object> idClass){
		String idInt = null;
		
		
		try {
			// getField finds public fields only, such as the static ints of an R.id class.
			Field field = idClass.getField(id);
			// getInt(null) reads a static field; a value of 2131 with addAt true gives "@2131".
			idInt = (addAt ? "@" : "") + String.valueOf(field.getInt(null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return idInt;
	}
	
	/**
	 * Marks a label as required.
	 * 
	 * @param label
	 */
	public static final void markAsRequired(TextView label){
		// Uses the plain text, so earlier styling is lost, and a second call adds a second
		// asterisk.
		label.setText(Html.fromHtml("<font color=\"red\">*</font>" + label.getText().toString()));
	}
	
	/**
	 * Marks the required labels of a screen.
	 * @param layout
	 */
	public static final void markAsRequired(ViewGroup layout){
		TextView tv;
		
		for (int i = 0; i < layout.getChildCount(); ++i){
			// Searches each direct child and its descendants; only the first tagged view per child
			// is marked, and it must be a TextView.
			tv = (TextView) layout.getChildAt(i).findViewWithTag("required");
			if (tv != null) markAsRequired(tv);
		}
	}
}
