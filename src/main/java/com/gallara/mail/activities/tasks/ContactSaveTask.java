/*
 * Background task that creates or updates one contact in the "contact" repository and persists it.
 * compute first rejects an email that another contact already holds. It then builds the Contact
 * and applies phone, notes, both policies and the key material, then adds and saves it. A non-null
 * contactId updates that id, while null creates a new contact via Contact.create. The saved
 * Contact is the task's result.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactException;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.contacts.EncryptPolicy;
import com.gallara.mail.contacts.SignPolicy;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.util.Logger;

import java.io.IOException;

final class ContactSaveTask extends ProgressTask {

    /**
     * Null for a new contact, otherwise the id of the contact being updated.
     */
    private final Long contactId;

    private final String firstName;
    private final String lastName;
    private final EmailAddress email;
    private final String phone;
    private final String notes;
    private final SignPolicy signPolicy;
    private final EncryptPolicy encryptPolicy;
    /**
     * Full PGP key. When it is non-null it is stored instead of keyId and passphrase.
     */
    private final PgpKey securityInfo;
    private final String keyId;
    private final String passphrase;

    final ContactSaver saver;

    ContactSaveTask(ContactSaver saver, Context context, Handler handler, EmailAddress email,
                    Long id, String first, String last, String phone, String note, SignPolicy signPolicy,
                    EncryptPolicy encryptPolicy, PgpKey info, String keyId, String passphrase) {

        super(context, handler, 1, 2);
        this.saver = saver;
        this.contactId = id;
        this.firstName = first;
        this.lastName = last;
        this.phone = phone;
        this.email = email;
        this.notes = note;
        this.encryptPolicy = encryptPolicy;
        this.signPolicy = signPolicy;
        this.securityInfo = info;
        this.keyId = keyId;
        this.passphrase = passphrase;
    }

    @Override
    protected final Object compute() throws ContactException, IOException {

        Contact contact;
        ContactRepository contacts = (ContactRepository)
                ServiceRegistry.getService("contact");

        // The lookup uses the email's string form, and the check covers updates too. For example,
        // updating contact 7 to an address held by contact 9 throws, while contact 7 keeping its
        // own address passes.
        Contact test = contacts.findByEmail(email.toString());
        // a new contact must not reuse the email of an existing one
        if (test != null && (contactId == null || test.getId() != contactId)) {
            throw new ContactException("Duplicate email found in database: " + email);
        }

        if (contactId != null) {
            Logger.logVerbose("updating contact " + email);
            // An update builds a fresh Contact that carries the existing id instead of loading the
            // stored one. Fields not set below therefore keep Contact's defaults on this object.
            contact = new Contact();
            contact.setId(contactId);
            contact.setFirstName(firstName);
            contact.setLastName(lastName);
            contact.setEmail(email);
        } else {
            Logger.logVerbose("Creating contact " + email);
            contact = Contact.create(firstName, lastName, email);
        }
        contact.setPhone(phone);
        // The notes text is stored as the contact's nickname.
        contact.setNickname(notes);
        contact.setSignPolicy(signPolicy);
        contact.setEncryptPolicy(encryptPolicy);

        // A full key wins. The key id and passphrase are stored only when no key is given.
        if (securityInfo != null) {
            contact.setPgpKey(securityInfo);
        } else {
            contact.setKeyIdentifiers(keyId, passphrase);
        }
        // New and updated contacts both go through add, and save then persists the repository. An
        // exception from either one leaves compute.
        contacts.add(contact);
        contacts.save();

        return contact;
    }
}
