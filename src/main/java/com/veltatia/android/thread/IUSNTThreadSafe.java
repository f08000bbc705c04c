package com.veltatia.android.thread;

import android.os.Handler;

/**
 * A Thread Safe class.
 */
public interface IUSNTThreadSafe {
	/**
	 * Gets the Handler
	 * @return A Handler
	 */
	public Handler getHandler();
	
	/**
	 * Adds a String to response bundle
	 * @param key The key
	 * @param data The data
	 */
	public void setResponseItem(String key, String data);
	
	/**
	 * Adds a boolean to response bundle
	 * @param key The key
	 * @param data The data
	 */
	public void setResponseItem(String key, boolean data);
	
	/**
	 * Adds a int to response bundle
	 * @param key The key
	 * @param data The data
	 */
	public void setResponseItem(String key, int data);
	
	/**
	 * Sends a message to the Handler
	 */
	public void sendMessage();
}
