package com.gallara.mail.core.keys;

import com.gallara.mail.R;

/** 
 * Defines key trust levels.
 */
public enum TrustLevel {

	/** Unknown trust level */
	UNKNOWN("o", R.string.pgp_trust_level_unknown),

	/** The key is invalid */
	INVALID("i", R.string.pgp_trust_level_invalid),

	/** The key is revoked */
	REVOKED("r", R.string.pgp_trust_level_revoked),

	/** The key has expired */
	EXPIRED("e", R.string.pgp_trust_level_expired),

	/** The key validity is unknown */
	UNKNOWN_VALIDITY("-", R.string.pgp_trust_level_unknown_validity),

	/** The key is not valid */
	NOT_VALID("n", R.string.pgp_trust_level_not_valid),

	/** The key is marginally valid */
	MARGINAL_VALID("m", R.string.pgp_trust_level_marginal_valid),

	/** The key is fully valid */
	FULLY_VALID("f", R.string.pgp_trust_level_fully_valid),

	/** The key is ultimately valid */
	ULTIMATE_VALID("u", R.string.pgp_trust_level_ultimate_valid);


	private final String code;
	private final int labelResId;


	/**
	 * Creates a enumeration element using the specified code and resource Identifier.
	 * 
	 * @param code trust level code
	 * @param labelResId trust level label resource Identifier
	 */
	private TrustLevel (String code, int labelResId) {

		this.code = code;
		this.labelResId = labelResId;
	}


	/** 
	 * Gets the name label resource Identifier.
	 * 
	 * @return label resource Identifier
	 */
	public final int getLabelResId() {
		return labelResId;
	}

}
