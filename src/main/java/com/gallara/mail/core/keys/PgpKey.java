package com.gallara.mail.core.keys;

import com.gallara.mail.core.ServiceRegistry;
import com.cynovia.process.PgpException;

import java.io.Serializable;
import java.util.Date;

/** 
 * PGP key meta-data class.
 */
public final class PgpKey implements Serializable {

	private final String name;
	private final String email;
	private final String fingerprint;
	private final KeyAlgorithm algorithm;
	private final int keySize;
	private final String comment;
	private final Date creationDate;
	private final Date expirationDate;
	private TrustLevel trust;
	public final String source;
	public final String passphrase;


	
	/**
	 * Creates an instance.
	 * 
	 * @param source key UID
	 * @param name key name
	 * @param email key email
	 * @param fingerprint key fingerprint
	 * @param comment key comment
	 * @param algorithm key algorithm
	 * @param keySize key size in bits
	 * @param creationDate key creation date
	 * @param expirationDate key expiration date
	 * @param trust key trust level
	 * @param passphrase key protection
	 */
	private PgpKey (String source, String name, String email, String fingerprint, 
			String comment, KeyAlgorithm algorithm, int keySize, 
			Date creationDate, Date expirationDate, TrustLevel trust, String passphrase) {

		this.source = source;
		this.name = name;
		this.email = email;
		this.fingerprint = fingerprint;
		this.comment = comment;
		this.algorithm = algorithm; 
		this.keySize = keySize;
		this.creationDate = creationDate; 
		this.expirationDate = expirationDate;
		this.trust = trust;
		this.passphrase = passphrase;
	}

    /**
     * Parses an instance of a PGP key.
     *
     * @param source key UID
     * @param passphrase key protection
     * @return instance
     * @throws PgpException if a security error occurs
     */
	public static PgpKey parse (String source, String passphrase) throws PgpException {

		String info = ServiceRegistry.pgp.getKeyInfo(source);
		String[] data = info == null ? null : info.split(", ");
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException("No key found with UID " + source);
		}
		if (data.length != 8) {
			throw new IllegalArgumentException("Wrong PGP key parameters count");
		}
		
		String name = data[0];
        String comment = data[1];
		String email = data[2];
        // a key without expiry leaves the field empty and gets a null expiration
        Date expiration = data[3].isEmpty() ? null : new Date(Long.parseLong(data[3]));
        Date creation = new Date(Long.parseLong(data[5]));
		int keySize = Integer.parseInt(data[6]);
        KeyAlgorithm algorithm = KeyAlgorithm.fromAlgorithm(com.cynovia.process.KeyAlgorithm.valueOf(data[7]));
        String fingerprint = ServiceRegistry.pgp.getFingerprint(source);
		return new PgpKey(source, name, email, fingerprint, comment, algorithm, keySize, creation, expiration, TrustLevel.UNKNOWN_VALIDITY, passphrase);
	}
	
	/**
     * Returns the key's name
     * 
     * @return key name
     */
	public final String getName() {
		return name;
	}

	/**
     * Returns the key's email
     * 
     * @return key email
     */
	public final String getEmail() {
		return email;
	}
	
	/**
     * Returns the key's fingerprint
     * 
     * @return key fingerprint
     */
	public final String getFingerprint() {
		return fingerprint;
	}
	
	/**
     * Returns the key's algorithm
     * 
     * @return key algorithm
     */
	public final KeyAlgorithm getAlgorithm() {
		return algorithm;
	}
	
	/**
     * Returns the key's size in bits
     * 
     * @return key size in bits
     */
	public final int getKeySize() {
		return keySize;
	}
	
	/**
     * Returns the key's comment
     * 
     * @return key comment
     */
	public final String getComment() {
		return comment;
	}
	
	/**
     * Returns the key's creation date
     * 
     * @return key creation date
     */
	public final Date getCreationDate() {
		return creationDate;
	}
	
	/**
     * Returns the key's expiration date
     * 
     * @return key expiration date
     */
	public final Date getExpirationDate() {
		return expirationDate;
	}
	
	/**
     * Returns the key's trust level
     * 
     * @return key trust level
     */	
	public final TrustLevel getTrust() {
		return trust;
	}
	
	/**
     * Returns the key's UID.
     * 
     * @return key UID
     */
	public final String getSource() {
		return source;
	}

    /**
     * Returns the key's passphrase.
     * 
     * @return key passphrase
     */
    public final String getPassphrase() {
        return passphrase;
    }

	/**
	 * Returns the key's armored data.
	 * 
	 * @return key armored data
     * @throws PgpException if the export fails
	 */
	public final String getArmoredKey() throws PgpException {
		return ServiceRegistry.pgp.exportArmoredKey(source, null);
	}

}
