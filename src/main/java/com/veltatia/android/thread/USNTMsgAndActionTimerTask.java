package com.veltatia.android.thread;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Represents a Message to the user through a TimerTask
 */
public class USNTMsgAndActionTimerTask extends USNTTimerTask {
	protected Context context;
	

	/**
	 * Sets values for variables
	 * @param context A Context
	 * @param title A title
	 * @param text A text
	 * @param action A action
	 */
	public USNTMsgAndActionTimerTask(Context context, String title, String text, DialogInterface.OnClickListener action) {
		// This builds its own USNTMessageHandler from the texts; the other constructor shares a
		// handler the caller owns.
		super(new USNTMessageHandler(context, title, text,  action));
		this.context = context;
	}
	
	/**
	 * Sets values for variables
	 * @param context A Context
	 * @param handler A USNTHandler
	 */
	public USNTMsgAndActionTimerTask(Context context, USNTHandler handler) {
		super(handler);
		this.context = context;
	}

	/**
	 * Sets the context
	 * @param context A context
	 */
	public void setContext(Context context) {
		this.context = context;
		// Keeps the handler on the same context, so the alert opens on the newest activity.
		this.handler.setContext(context);
	}

	/**
	 * Called by the timer.  Sends the message to the handler.
	 */
	@Override
	public void run(){
		// send our class-custom message
		sendMessage();
	}	
}
