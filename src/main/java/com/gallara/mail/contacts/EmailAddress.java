/*
 * Holds an address accepted by javax.mail validation, split at its first "@" into a local part and
 * a domain. Equality and hashing use the full string, so two addresses that differ only in letter
 * case are unequal.
 */
package com.gallara.mail.contacts;

import android.content.Context;

import com.gallara.mail.R;
import com.gallara.mail.util.MailUtils;

import java.io.Serializable;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public final class EmailAddress  implements Serializable{
	private final String address;
	final String localPart;
	public final String domain;

	public EmailAddress(String address) {
		// Invalid input throws IllegalArgumentException before any field is set.
		if (!isValid(address))
			throw new IllegalArgumentException("Invalid email address " + address);
		int atIndex = address.indexOf("@");
		this.address = address;
		this.localPart = this.address.substring(0, atIndex);
		this.domain = this.address.substring(atIndex + 1);
	}
	/**
	 * Prefers the personal name, falls back to the bare address when that name is empty, and shows
	 * the unknown label for a null address.
	 */
	public static CharSequence displayNameOf(Context c, InternetAddress address){
		return address == null ? c.getText(R.string.unknown)
				: MailUtils.isEmpty(address.getPersonal()) ? address.getAddress() : address.getPersonal();
	}
	public static boolean isValid(String address){
		try
		{
			// An AddressException from either parsing or validation maps to false.
			new InternetAddress(address).validate();
			return true;
		}
		catch(AddressException e)
		{
			return false;
		}
	}
	public final String getDomain() {
		return domain;
	}
	public final boolean equals(Object object) {
		boolean equal = false;
		if (object != null && object instanceof EmailAddress) {
			EmailAddress other = (EmailAddress) object;
			equal = address.equals(other.address);
		}
		return equal;
	}
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		return result;
	}
	public final String toString() {
		return address;
	}
}
