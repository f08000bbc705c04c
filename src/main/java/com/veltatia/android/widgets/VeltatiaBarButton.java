/*
 * Bar button that swaps between a selected look, captured from its layout at init, and an
 * unselected look read from custom attributes. enable restores the captured background, top icon
 * and text color, and disable applies the unselected ones. The starting state comes from the
 * selected attribute, which defaults to true.
 */
package com.veltatia.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/*
 * Specialized Buttons.  These are buttons like a bar type one, like the NavBar (down at the bottom of the screen).
 */
public class VeltatiaBarButton extends VeltatiaButton {
private int textColor;
private Drawable icon;
private Drawable background;
private int unselectedTextColor;
private int unselectedIconId;
private int unselectedBackground;
	
public VeltatiaBarButton(Context con, AttributeSet attrs, int defStyle){
	super(con, attrs, defStyle);
}

public VeltatiaBarButton(Context con, AttributeSet attrs){
	super(con, attrs);
}

public VeltatiaBarButton(Context con){
	super(con);
}
	
@Override
protected void init(Context con, AttributeSet attrs){
	super.init(con, attrs);
	if (attrs == null) {
		// Without attributes nothing is captured, so later enable calls set a null background, a
		// null icon and text color 0.
		return;
	}
	textColor=attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textColor", Color.WHITE);
	// Index 1 is the top compound drawable, the same slot enable and disable write.
	icon= this.getCompoundDrawables()[1];
	background=this.getBackground();
	// 0 (no background) and -1 (no icon) mark a missing attribute.
	unselectedBackground=attrs.getAttributeResourceValue(null, "unselectedBackground", 0);
	unselectedTextColor=attrs.getAttributeIntValue(null, "unselectedTextColor", Color.WHITE);
	unselectedIconId=attrs.getAttributeResourceValue(null, "unselectedIcon", -1);
	boolean selected=attrs.getAttributeBooleanValue(null, "selected", true);
	if (selected) {
		this.enable();
	} else {
		this.disable();
	}
}
	
public void disable() {
	this.setBackgroundResource(unselectedBackground);
	Drawable res = null;
	if (unselectedIconId != -1) {
		res = getResources().getDrawable(unselectedIconId);
	}
	// A null res clears the top icon.
	this.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
	this.setTextColor(unselectedTextColor);
}

public void enable() {
	this.setBackgroundDrawable(this.background);
	this.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
	this.setTextColor(textColor);
}

public void onClick(View v) {

}
}
