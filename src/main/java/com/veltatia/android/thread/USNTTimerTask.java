package com.veltatia.android.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

/**
 * Represents a Timer Activity
 *
 */
public abstract class USNTTimerTask extends TimerTask implements IUSNTThreadSafe {
	protected USNTHandler handler;
	protected Bundle bundle;
	
	/**
	 * Sets values to variables
	 * @param handler
	 */
	 public USNTTimerTask(USNTHandler handler){
	   this.handler = handler;
	   this.bundle = new Bundle();
	}
	
	public Handler getHandler() {	
		return this.handler;
	}

	public void setResponseItem(String key, String data) {
		bundle.putString(key, data);
	}

	public void setResponseItem(String key, boolean data) {
		bundle.putBoolean(key, data);
	}

	public void setResponseItem(String key, int data) {
		bundle.putInt(key, data);
	}

	/**
	 * Called from run on the Timer thread; the handler does the UI work on a copy of the bundle,
	 * so a later run can change the items meanwhile.
	 */
	public void sendMessage() {
        Message msg = handler.obtainMessage();
        msg.setData(new Bundle(bundle));
        handler.sendMessage(msg);
	}	
}
