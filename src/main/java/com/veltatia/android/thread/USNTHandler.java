package com.veltatia.android.thread;

import android.content.Context;
import android.os.Handler;

/**
 * A Handler that knows the Context its messages are shown in. It runs on the main looper of that
 * context, so the Timer threads that send to it hand their work to the UI thread.
 */
public class USNTHandler extends Handler {
	protected Context context;

	/**
	 * Sets values for variables
	 * @param context A Context
	 */
	public USNTHandler(Context context) {
		super(context.getMainLooper());
		this.context = context;
	}

	/**
	 * Sets the context
	 * @param context A context
	 */
	public void setContext(Context context) {
		this.context = context;
	}
}
