package com.veltatia.android.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that knows the Context its messages are shown in. It runs on the main looper, so the
 * Timer threads that send to it hand their work to the UI thread; the context may be set later.
 */
public class USNTHandler extends Handler {
	protected Context context;

	/**
	 * Sets values for variables
	 * @param context A Context
	 */
	public USNTHandler(Context context) {
		super(Looper.getMainLooper());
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
