/*
 * Contact table with lookups by key id, email, and local user.
 */
package com.gallara.mail.store;

import com.gallara.mail.contacts.Contact;

public interface ContactIndex extends Table {

    Contact findByKeyId(String keyId);

    Contact findByEmail(String email);

    Contact findLocal();

}
