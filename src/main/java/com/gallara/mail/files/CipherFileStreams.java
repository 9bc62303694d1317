/*
 * Opens AES/CBC file streams under masterKey, which must be set first. Each written file begins
 * with a fresh random 16-byte IV in plain form, followed by the ciphertext, and reading takes
 * those first 16 bytes back as the IV. The methods are package-private and are used by
 * EncryptedAtomicFile.
 */
package com.gallara.mail.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Open encrypted streams
 *
 */
public final class CipherFileStreams {
	
	public SecretKey masterKey;
	
	final InputStream openCipherInput(File file) throws IOException {
		// A missing key raises an unchecked IllegalStateException, not an IOException;
		// EncryptedAtomicFile catches it to restore its file.
		if (masterKey == null) {
			throw new IllegalStateException("Master key not set. The data cannot be unciphered.");
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// The first 16 bytes are the IV stored by openCipherOutput, and the rest is decrypted
			// as it is read.
			byte[] iv = new byte[16];
			inputStream.read(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, masterKey, new IvParameterSpec(iv));
			inputStream = new CipherInputStream(inputStream, cipher);
			return inputStream;
		} catch (GeneralSecurityException e) {
			// Closing here keeps the file handle from leaking when cipher setup fails.
			IoUtils.closeQuietly(inputStream);
			throw new IOException("Error decrypting file " + file, e);
		}
	}
	
	final OutputStream openCipherOutput(File file) throws IOException {
		if (masterKey == null) {
			throw new IllegalStateException("Master key not set. The data cannot be ciphered.");
		}
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			// A new random IV for each write makes identical content encrypt to different bytes.
			Random random = new SecureRandom();
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			outputStream.write(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, masterKey, new IvParameterSpec(iv));
			// Callers must close the returned stream, because the final padded block is only
			// written on close.
			outputStream = new CipherOutputStream(outputStream, cipher);
			return outputStream;
		} catch (GeneralSecurityException e) {
			IoUtils.closeQuietly(outputStream);
			throw new IOException("Error getting file output stream " + file, e);
		} catch (IOException e) {
			IoUtils.closeQuietly(outputStream);
			throw e;
		}
	}
}
