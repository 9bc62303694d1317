/*
 * AtomicWriteFile whose read and write hooks go through CipherFileStreams, so the content on disk,
 * ".part" file included, is encrypted.
 */
package com.gallara.mail.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EncryptedAtomicFile extends AtomicWriteFile {

	private final CipherFileStreams cipherStreams;
	
	public EncryptedAtomicFile(File file, CipherFileStreams cipherStreams) {
		super(file);
		this.cipherStreams = cipherStreams;
	}

	@Override
	public final InputStream openInputStream(File file) throws IOException {
		return cipherStreams.openCipherInput(file);
	}

	@Override
	public final OutputStream openOutputStream(File file) throws IOException {
		try {
			return cipherStreams.openCipherOutput(file);			
		} catch (IllegalStateException e) {
			// openWrite has already moved the file to its ".part" name and recovers only from
			// IOException, so a missing key is undone here.
			if (tempFile.exists()) {
				tempFile.renameTo(this.file);
			}
			throw e;
		}
	}
}
