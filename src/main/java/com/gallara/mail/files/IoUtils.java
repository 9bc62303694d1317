/*
 * Stream helpers that read or copy through 4096-element buffers until read returns -1. None of
 * them close the streams they are given; callers do that, usually with closeQuietly in a finally
 * block.
 */
package com.gallara.mail.files;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Utility class containing I/O functions
 *
 */
public final class IoUtils {
	
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The whole stream is held in memory, so its size is bounded only by the heap.
		copyStream(inputStream, outputStream);
		outputStream.flush();
		return outputStream.toByteArray();
	}
	
	public static String readText(InputStream inputStream, String charset) throws IOException {
		Reader reader = new InputStreamReader(inputStream, charset);
		StringWriter writer = new StringWriter();
		char[] buffer = new char[4096];
		int length;
		while((length = reader.read(buffer)) != -1) {
			writer.write(buffer, 0, length);
		}
		return writer.toString();
	}
	
	public static void closeQuietly(Closeable closeable) {
		try {
			// Null is accepted so that a stream that never opened can be passed. Close errors are
			// dropped so they don't hide the exception from the try block.
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {}
	}
	
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[4096];
		int length;
		while((length = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, length);
		}
	}
}
