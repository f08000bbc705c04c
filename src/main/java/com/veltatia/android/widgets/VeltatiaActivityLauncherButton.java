package com.veltatia.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class provides the functionality for launching activities from a
 * button.
 */
public class VeltatiaActivityLauncherButton extends VeltatiaButton {
	/**
	 * Has no field initializer on purpose: init runs inside the superclass constructor, before
	 * this class's initializers, and one would overwrite the value read there.
	 */
	protected String tblActivity;

	/**
	 * Construct new object with a default style
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public VeltatiaActivityLauncherButton(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Construct new object from parameters (instantiated from layout)
	 * 
	 * @param context
	 * @param attrs
	 */
	public VeltatiaActivityLauncherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Construct new object from parameters (dynamically)
	 * 
	 * @param context
	 */
	public VeltatiaActivityLauncherButton(Context context) {
		super(context);
	}

	@Override
	/**
	 * Initializes the widget
	 */
	protected void init(Context con, AttributeSet attrs) {
		super.init(con, attrs);

		if (attrs != null)
			tblActivity = attrs.getAttributeValue(null, "activity");
	}

	@Override
	/**
	 * Processes button-click events
	 */
	public final void onClick(View v) {

		Intent myIntent = new Intent();

		// tblActivity must be a full class name inside the context's own package and must be set.
		myIntent.setClassName(this.getContext(), tblActivity);
		this.getContext().startActivity(myIntent);
	}

}
