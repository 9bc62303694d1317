/*
 * Writes an AtomicWriteFile's ".part" file and, on close, renames it over the real file, which
 * ends the writing state.
 */
package com.gallara.mail.files;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class AtomicOutputStream extends FilterOutputStream {
	
	final AtomicWriteFile atomicFile;
	
	AtomicOutputStream(AtomicWriteFile atomicFile, OutputStream out) {
		super(out);
		this.atomicFile = atomicFile;
	}
	
	@Override
	public final void write(byte[] buffer, int offset, int count) throws IOException {
		// Hands the whole range to the wrapped stream at once, where FilterOutputStream would
		// write one byte at a time.
		out.write(buffer, offset, count);
	}
	
	@Override
	public final void close() throws IOException {
		super.close();
		atomicFile.tempFile.renameTo(atomicFile.file);
	}
}
