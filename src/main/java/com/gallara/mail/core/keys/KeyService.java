package com.gallara.mail.core.keys;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.core.Persistable;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/** 
 * Contract for key/credentials service.
 */
public interface KeyService extends Persistable {
	
	/**
	 * Imports a public key from file.
	 * 
	 * @param file key file
	 * @return public key meta-data
	 * @throws KeyException if data error
	 */
	PgpKey importPublicKeyFile (File file) throws KeyException;
	
	/**
	 * Imports a user key pair from file.
	 * 
	 * @param file key file
	 * @param password file password
	 * @param defaultPassword key passphrase
	 * @return public key meta-data
	 * @throws KeyException if data error
	 */
	PgpKey importKeyPairFile (File file, String password, String defaultPassword) throws KeyException;
	
	/**
	 * Imports a public key from content.
	 * 
	 * @param importContent key content
	 * @param password file password
	 * @return public key meta-data
	 * @throws KeyException if data error
	 */
	PgpKey importPublicKey (String importContent, String password) throws KeyException;
	
	/**
	 * Imports a user key pair from content.
	 * 
	 * @param importContent key content
	 * @param password file password
	 * @param defaultPassword key passphrase
	 * @return public key meta-data
	 * @throws KeyException if data error
	 */
	PgpKey importKeyPair (String importContent, String password, String defaultPassword) throws KeyException;
	
	/**
	 * Generates a new pair of keys.
	 *
	 * @param name user full name
	 * @param email user email
     * @param comment key comment
	 * @param expirationDate expiration date
	 * @param keySize key size
	 * @param alg key algorithm
	 * @param passphrase password
	 * @return generated key meta-data
	 * @throws KeyException if key issue arises
	 */
	PgpKey generateKeyPair (String name, String email, String comment, Date expirationDate, int keySize, 
			KeyAlgorithm alg,
			String passphrase) throws KeyException;
	
	/**
	 * Imports a public key from byte array.
	 * 
	 * @param keyData key content
	 * @return public key meta-data
	 * @throws KeyException if data error
	 */
	PgpKey importPublicKeyBytes (byte[] keyData) throws KeyException;
	
	/**
	 * Verifies a detached signature using current contact key.
	 * 
	 * @param payload payload content to be verified
	 * @param detachedBytes detached signature content
	 * @return result of verification
	 * @throws KeyException if data error
	 */
	String verifyDetached (byte[] payload, byte[] detachedBytes) throws KeyException;
	
	/**
	 * Exports a user key pair to file.
	 * 
	 * @param me local user contact
	 * @param file key file
	 * @param passphrase key passphrase
	 * @throws KeyException if key error
	 * @throws IOException if file IO error
	 */
	void exportKeyPairFile (Contact me, File file, String passphrase) throws KeyException, IOException;
	
	/**
	 * Exports a public key to file.
	 * 
	 * @param file key file
	 * @param passphrase key passphrase
	 * @throws KeyException if key error
	 * @throws IOException if file IO error
	 */
	void exportKeyFile (File file, String passphrase) throws KeyException, IOException;
	
	/**
	 * Initializes the security service and set its root password.
	 * If the service is already initialized, an exception is thrown.
	 * After the initialization, the service is logged in.
	 * 
	 * @param password root password
	 * @throws KeyException if password is already defined or another security error occurs
	 */
	void initialize (String password) throws KeyException;
	
	/**
	 * Checks the specified password against the root password of the service.
	 * 
	 * @param password password to check
	 * @throws KeyException if password is not initialized yet
	 * @throws PasswordException if password is invalid
	 */
	void checkPassword (String password) throws KeyException, PasswordException;

    /**
     * Logs in the service using the specified root password.
     * 
     * @param password root password
     * @throws KeyException if credentials cannot be read
     * @throws PasswordException if password is invalid
     */
    void login (String password) throws KeyException, PasswordException;

    /**
     * Changes the root password of the service using the specified parameters.
     * 
     * @param oldPassword old password
     * @param newPassword new password
     * @throws KeyException if password initialization is not done yet or another crypto error occurs
     * @throws PasswordException if old password is invalid
     */
    void changePassword (String oldPassword, String newPassword) throws KeyException, PasswordException;
    
    /**
     * Deciphers the specified data using current contact user id.
     * 
     * @param cipheredContent data to be deciphered
     * @return deciphered data
     * @throws KeyException key processing error
     */
    byte[] decrypt (byte[] cipheredContent) throws KeyException;
    
    /**
     * Verifies the specified signed data using current contact key.
     * 
     * @param signedContent signed content to be verified
     * @return result of verification
     * @throws KeyException key processing error
     */
    String verifySigned (byte[] signedContent) throws KeyException;
    
    
	/**
	 * Logs out the service.
	 */
	void logout();
	
	/**
	 * Gets the status of the service.
	 * 
	 * @return <code>true</code> if the service is logged in, <code>false</code> otherwise
	 */
	boolean isLoggedIn();

}
