package com.jaltatia.clientplatform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers of the client platform.
 */
final class StreamUtils {

	private StreamUtils() { }

	/**
	 * Reads the stream to its end and closes it, also when reading fails.
	 */
	static byte[] readFullyAndClose(InputStream inStream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = inStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			inStream.close();
		}
	}
}
