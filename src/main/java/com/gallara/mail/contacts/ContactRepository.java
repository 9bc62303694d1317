/*
 * Declares the contact store: adding, lookup by id, key id or email, removal that may throw
 * PgpException, system import, the owner and a full listing, with persistence from Persistable.
 */
package com.gallara.mail.contacts;

import com.gallara.mail.core.Persistable;
import com.cynovia.process.PgpException;

import java.util.List;

public interface ContactRepository extends Persistable {
	void add(Contact contact);
	void remove(Contact contact) throws PgpException;
	Contact findById(long id);
	Contact findByKeyId(String keyId);
	Contact findByEmail(String email);
	List importFromSystem();
    Contact getOwner();
    List<Contact> getAll();

}
