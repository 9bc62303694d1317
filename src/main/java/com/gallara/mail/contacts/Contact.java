/*
 * Models one contact: names, email, phone, sign and encrypt policies, and a PGP key reference.
 * Changing a name or the email rebuilds the display name and the javax.mail InternetAddress
 * together. The key is held either as a parsed PgpKey or as a key id plus passphrase. getPgpKey
 * parses it from the id and passphrase on demand and caches the result.
 */
package com.gallara.mail.contacts;

import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.a.identity.AbstractEntity;
import com.gallara.mail.util.MailUtils;
import com.cynovia.process.PgpException;

import javax.mail.internet.InternetAddress;

public final class Contact extends AbstractEntity {
	private String firstName;
	private String lastName;
	private EmailAddress email;
	private String phone;
	private String nickname;
	private SignPolicy signPolicy;
	private EncryptPolicy encryptPolicy;
	private String keyId;
	private String passphrase;
	private PgpKey pgpKey;
	private boolean hasPrivateKey;
	private InternetAddress internetAddress;
	private String displayName;

	/**
	 * Sets both policies to ALWAYS and fills the derived fields. The no-argument constructor
	 * leaves the policies, display name and address null until setters run.
	 */
	public static Contact create(String firstName, String lastName, EmailAddress email) {
		Contact contact = new Contact();
		contact.firstName = firstName;
		contact.lastName = lastName;
		contact.email = email;
		contact.signPolicy = SignPolicy.ALWAYS;
		contact.encryptPolicy = EncryptPolicy.ALWAYS;
		contact.refreshDisplayAddress();
		return contact;
	}

	/**
	 * With both names empty and an email present, the display name is the part before the first
	 * "@". Otherwise it is the non-empty names joined by a space: first "Ana" with no last name
	 * gives "Ana ", which is trimmed to "Ana".
	 */
	private void refreshDisplayAddress() {
		if (MailUtils.isEmpty(firstName)
				&& MailUtils.isEmpty(lastName)
				&& email != null)
			this.displayName = email.localPart;
		else {

			StringBuilder addressBuilder = new StringBuilder();
			if (!MailUtils.isEmpty(firstName))
				addressBuilder.append(firstName).append(" ");
			if (!MailUtils.isEmpty(lastName))
				addressBuilder.append(lastName);
			this.displayName = addressBuilder.toString().trim();
		}
		try {
			if (email != null) {
				// The personal name goes into the address only when both names are set; if either
				// is missing the address is bare. A null email leaves the previous internetAddress
				// untouched.
				if (!MailUtils.isEmpty(firstName)
						&& !MailUtils.isEmpty(lastName))
					this.internetAddress = new InternetAddress(email.toString(), displayName);
				else
					this.internetAddress = new InternetAddress(email.toString());
			}
		} catch (Exception e) {
			// A parsing failure surfaces as an unchecked exception from whichever setter or
			// factory triggered the refresh.
			throw new UnsupportedOperationException("Error updating contact", e);
		}
	}

	public Contact() {

	}

	public final String getNickname() {
		return nickname;
	}

	public final void setEncryptPolicy(EncryptPolicy encryptPolicy) {
		this.encryptPolicy = encryptPolicy;
	}

	public final void setSignPolicy(SignPolicy signPolicy) {
		this.signPolicy = signPolicy;
	}

	public final void setPgpKey(PgpKey key) {
		this.pgpKey = key;
        // The key's source and passphrase are copied so they can be parsed again later. Passing
        // null drops the key but keeps the old identifiers, so the next getPgpKey parses them
        // again.
        if(this.pgpKey!=null){
            this.keyId = key.source;
            this.passphrase = key.passphrase;
        }
	}

	public final void setEmail(EmailAddress email) {
		this.email = email;
		refreshDisplayAddress();
	}

	public final void setFirstName(String firstName) {
		this.firstName = firstName;
		refreshDisplayAddress();
	}

	public final void setKeyIdentifiers(String keyId, String passphrase) {
		this.keyId = keyId;
		this.passphrase = passphrase;
		// The cached key is dropped when a non-null new id or passphrase differs from it, so
		// getPgpKey parses afresh. Null arguments never clear it.
		if (pgpKey!= null && (this.keyId != null && !this.keyId.equals(pgpKey.source)
                || (this.passphrase != null && !this.passphrase.equals(pgpKey.passphrase)))){
			this.pgpKey = null;
		}

	}

	public final void setHasPrivateKey(boolean hasPrivateKey) {
		this.hasPrivateKey = hasPrivateKey;
	}

	public final String getFirstName() {
		return firstName;
	}

	public final void setLastName(String lastName) {
		this.lastName = lastName;
		refreshDisplayAddress();
	}

	public final String getLastName() {
		return lastName;
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final void setPhone(String phone) {
		this.phone = phone;
	}

	public final boolean hasPrivateKey() {
		return hasPrivateKey;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final EmailAddress getEmail() {
		return email;
	}

	public final String getPhone() {
		return phone;
	}

	public final EncryptPolicy getEncryptPolicy() {
		return encryptPolicy;
	}

	public final SignPolicy getSignPolicy() {
		return signPolicy;
	}

	public final PgpKey getPgpKey() throws PgpException {
		// PgpKey.parse may throw PgpException. With no key id, the cached value is returned, which
		// may be null.
		if (pgpKey == null && keyId != null) {
			pgpKey = PgpKey.parse(keyId, passphrase);
		}
		return pgpKey;
	}

	public final boolean hasKeyId() {
		return keyId != null;
	}

	public final String getKeyId() {
		return keyId;
	}

	public final String getPassphrase() {
		return passphrase;
	}

	public final InternetAddress getInternetAddress() {
		return internetAddress;
	}

	@Override
	public final String toString() {
		// A contact without an email has no internet address and shows its display name.
		return internetAddress == null ? displayName : internetAddress.toString();
	}

}
