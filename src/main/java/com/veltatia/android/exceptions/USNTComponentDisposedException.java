/*
 * Unchecked exception that USNTLocationProvider's start and stop throw once destroy has run.
 */
package com.veltatia.android.exceptions;

public class USNTComponentDisposedException extends RuntimeException {

	private static final long serialVersionUID = -6299228057986443146L;

	public USNTComponentDisposedException() {
		super("The component has been disposed and cannot be reused");
	}
}
