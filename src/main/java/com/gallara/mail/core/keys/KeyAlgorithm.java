package com.gallara.mail.core.keys;

import com.gallara.mail.R;

/** 
 * PGP key algorithm.
 */
public enum KeyAlgorithm {

	/**
	 * DSA/ElGamal key pair
	 */
	DSA_ELGAMAL(com.cynovia.process.KeyAlgorithm.DsaElgamal, R.string.pgp_algo_dsa_elgamal),

	/**
	 * DSA sign-only key pair
	 */
	DSA_SIGN_ONLY(com.cynovia.process.KeyAlgorithm.DsaSignOnly, R.string.pgp_algo_dsa_sign),

	/**
	 * RSA sign-only key pair
	 */
	RSA_SIGN_ONLY(com.cynovia.process.KeyAlgorithm.RsaSignonly, R.string.pgp_algo_rsa_sign);


	private final com.cynovia.process.KeyAlgorithm algorithm;
	private final int nameResId;
	
	
	/** 
	 * Creates a new instance. 
	 * 
	 * @param algorithm PGP key algorithm
	 * @param nameResId name resource Identifier
	 */
	private KeyAlgorithm (com.cynovia.process.KeyAlgorithm algorithm, int nameResId) {
		
		this.algorithm = algorithm;
		this.nameResId = nameResId;
	}
	
	/**
	 * Creates a instance from PGP lib key algorithm.
	 * 
	 * @param keyAlgo PGP library key algorithm
	 * @return instance
	 */
	public static KeyAlgorithm fromAlgorithm (com.cynovia.process.KeyAlgorithm keyAlgo) {
		
		KeyAlgorithm algo = null;
		
		if (keyAlgo != null) {
			
			if (keyAlgo == com.cynovia.process.KeyAlgorithm.DsaElgamal) {
				algo = KeyAlgorithm.DSA_ELGAMAL;
			}
			else if (keyAlgo == com.cynovia.process.KeyAlgorithm.DsaSignOnly) {
				algo = KeyAlgorithm.DSA_SIGN_ONLY;
			}
			else if (keyAlgo == com.cynovia.process.KeyAlgorithm.RsaSignonly) {
				algo = KeyAlgorithm.RSA_SIGN_ONLY;
			}
		}
		
		return algo;
	}
	
	
	/** 
	 * Returns the PGP lib key algorithm.
	 * 
	 * @return PGP key algorithm
	 */
	public final com.cynovia.process.KeyAlgorithm getAlgorithm() {
		return algorithm;
	}
	
	/** 
	 * Returns the name resource Identifier.
	 * 
	 * @return name resource Identifier
	 */
	public final int getNameResId() {
		return nameResId;
	}
}
