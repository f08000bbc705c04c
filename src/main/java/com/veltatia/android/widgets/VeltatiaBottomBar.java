package com.veltatia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This special container is used to display a bar at
 * the bottom of the screen whit commands buttons.
 */
public class VeltatiaBottomBar extends LinearLayout {

	/**
	 * Copy-constructor from super.
	 * 
	 * @param context
	 * @param attrs
	 */
	public VeltatiaBottomBar(Context con, AttributeSet attrs) {
		super(con, attrs);
		// Only this constructor calls init; init is empty, so both build the same bar.
		init(con, attrs);
	}
	
	/**
	 * Copy-constructor from super.
	 * 
	 * @param context
	 */
	public VeltatiaBottomBar(Context con) {
		super(con);
	}
	
	/**
	 * Initializes the widget's state.
	 * 
	 * @param con the context.
	 * @param attrs the list of attributes.
	 */
	private void init(Context con, AttributeSet attrs) {
	}

}
