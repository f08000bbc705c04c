/*
 * Static stream helpers: a chunked copy that a shared flag can stop, and UTF-8 conversion between
 * strings and streams. None of them closes the streams it is given.
 */
package com.veltatia.coned.core.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A set of I/O utilities.
 */

public final class IOUtils {
	private static final String TAG = IOUtils.class.getSimpleName();
	
	private static final int BUFFER_SIZE = 50000;

	private IOUtils() {

	}

	/**
	 * Returns true once input is exhausted and false when the flag is found set. The flag is
	 * checked after each read and before the write, so on cancel the chunk just read is dropped
	 * and the output stays partial.
	 */
	public static boolean copy(InputStream input, OutputStream output, AtomicBoolean isCanceled) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		boolean isCompleted;
		int len;
		while (true) {
			len = input.read(buf);
			// Check is finished
			if (len <= 0) {
				isCompleted = true;
				break;
			}
			// Check canceled
			if (isCanceled.get()) {
				isCompleted = false;
				break;
			}
			// Write bytes
			output.write(buf, 0, len);
		}
		return isCompleted;
	}

	public static String getString(InputStream input) throws IOException {
		StringBuilder result = new StringBuilder();
		// Decoded as UTF-8, the charset saveString writes.
		Reader reader = new InputStreamReader(input, "UTF-8");
		int c = 0;
		// Reads one UTF-16 unit at a time, so characters outside the basic plane are appended as
		// their two surrogate halves.
		while ((c = reader.read()) != -1) {
			result.append((char) c);
		}
		return result.toString();
	}

	public static void saveString(String input, OutputStream output) throws IOException {
		output.write(input.getBytes("UTF-8"));
	}

}
