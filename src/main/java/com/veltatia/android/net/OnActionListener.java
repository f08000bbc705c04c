/*
 * A callback with no arguments or result; callers invoke run().
 */
package com.veltatia.android.net;

public interface OnActionListener {
	
	public void run();
}
