package com.veltatia.android.thread;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.veltatia.android.activities.VeltatiaActivity;
import com.veltatia.android.alerts.USNTBasicAlert;

/**
 * Handles a Message by showing a Message to the user
 */
public class USNTMessageHandler extends USNTHandler{
	private String title;
	private String text;
	private DialogInterface.OnClickListener action;
	
	/**
	 * Sets values for variables
	 * @param context A Context
	 * @param title A title
	 * @param text A text
	 * @param action A action
	 */
	public USNTMessageHandler(Context context, String title, String text, DialogInterface.OnClickListener action){
		super(context);
		
		this.title = title;
		this.text = text;
		this.action = action;
	}

	@Override
	public void handleMessage(Message msg){
		// The handler's context must be a VeltatiaActivity; any other Context makes this cast
		// throw ClassCastException.
		VeltatiaActivity activity = (VeltatiaActivity) this.context;
		
		try{
			// See if the application is currently focused.  If so, display the message
			// normally.
			if (activity.hasWindowFocus()){
				final USNTBasicAlert alert = new USNTBasicAlert(this.title, this.text, action, activity);
				alert.show();
			}else{    // Application is not in focus.  Use a toast display instead
				Toast toast = Toast.makeText(activity.getApplicationContext(), this.title + " : " + this.text, 10);
				toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.RIGHT, 10, 10);
				toast.show();
				
				// The listener gets a null dialog here, so it must not use its first argument.
				action.onClick(null, DialogInterface.BUTTON_POSITIVE);  // automatically "click" OK
			}
		}catch (WindowManager.BadTokenException e){
			// An alert can go off after the application is already shutting down,
			// so a try/catch clause is warranted here.
			Log.w("VeltatiaDroid", "The application tried to show an alert while the application itself was closed already", e);
		}
		

		
		
	}
	
}
