package com.veltatia.android.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/*
 * This is the base VeltatiaButton, which defines the useful attributes and functions to extend directly or indirectly from.
 */
public abstract class VeltatiaButton extends Button implements IUsablenettable, View.OnClickListener{
	public static final String KIND = "button";
	protected ProgressDialog loadingDialog;

	
	
	public VeltatiaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init runs before subclass fields are initialized; subclasses that override it must not
		// rely on field initializers.
		this.init(context, attrs);
	}
	
	public VeltatiaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}
	
	public VeltatiaButton(Context context) {
		super(context);
		this.init(context, null);
	}
	
	protected void init(Context context, AttributeSet attrs) {
		// The button is its own listener, so subclasses override onClick rather than set one.
		this.setOnClickListener(this);// click management
	}
	
	// This method is a wrapper method for the ProgressDialog display static method.  If no ProgressDialog is shown yet, then
	// the method shows it and returns true, else it does nothing and returns false.
	// text is the text to display as the status message for that ProgressDialog
	// returns true if shown the loading, else false
	public boolean displayLoading(String text){
		boolean res = true;
		
		// Only one dialog per button; a second call returns false and keeps the first text.
		if (this.loadingDialog == null)
			loadingDialog = ProgressDialog.show(this.getContext(), "",text, true);
		else
			res = false;
		
		return res;
	}
	
	
	// this method wraps the call to hide a progress dialog if one has been set.  If the progress dialog
	// was not previously shown, then nothing happens and false is returned.  If it was, it is hidden and true returned
	public boolean hideLoading(){
		 boolean result = false;
		 
		 // if we previously activated a loading event, then this must be where we stop it!
		 if (this.loadingDialog != null){
			 // The dialog is dismissed; dropping the reference lets the next displayLoading open a
			 // new one.
			 this.loadingDialog.dismiss();
			 this.loadingDialog = null;
			 result = true;
		 }
		 
		 return result;
	}
	
	
	// returns "button"
	public String getKind(){
		return KIND;
	}
	
	// Not abstract here, to avoid overrides by those who do not need . . . 
	public void onClick(View v){
		
	}
}
