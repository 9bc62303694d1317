/*
 * Keeps contacts in a ContactTable built over the given CipherFileStreams, and delegates lookups
 * and listing to it. save calls the table's commit. Removing a contact, and clearing all of them,
 * also deletes their PGP keys through ServiceRegistry.pgp. importFromSystem reads the Android
 * contacts provider and builds a Contact for each entry with a usable email. It attaches a public
 * key file where one exists and puts each contact into the table.
 */
package com.gallara.mail.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.store.ContactIndex;
import com.gallara.mail.store.ContactTable;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.cynovia.process.PgpException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemContactRepository implements ContactRepository {
	private static String logTag = LogTags.tagFor(SystemContactRepository.class);
	private final Context context;
	private final ContactIndex cache;
	private final KeyService pgpKeyRepository;

	public SystemContactRepository(Context context, CipherFileStreams cipherFileStreams, KeyService pgpKeyRepository) {
		this.context = context;
		this.cache = new ContactTable(cipherFileStreams, context);
		this.pgpKeyRepository = pgpKeyRepository;

	}

	@Override
	public Contact findById(long id) {
		return (Contact) cache.get(id);
	}

	@Override
	public Contact findByKeyId(String keyId) {
		return cache.findByKeyId(keyId);
	}

	@Override
	public void save() {
		cache.commit();
		Logger.logVerbose("Contacts saved");
	}

	@Override
	public void remove(Contact contact) throws PgpException {
		cache.remove(contact.getId());
		if (contact.hasPrivateKey()) {
			if (contact.getKeyId() != null)
                ServiceRegistry.pgp.deleteKeyPair(contact.getKeyId());
		} else {
			if (contact.hasKeyId() && contact.getKeyId() != null)
                ServiceRegistry.pgp.deletePublicKey(contact.getKeyId());
		}

		Logger.logVerbose("Contact '" + contact.getEmail() + "' (" + contact.getId() + ") has been deleted");
	}

	@Override
	public Contact findByEmail(String email) {
		return cache.findByEmail(email);
	}

	/**
	 * Keys are deleted contact by contact. Each PgpException is logged and skipped so one failing
	 * key does not stop the rest, and the table is emptied afterwards.
	 */
	@Override
	public void clear() {
		List<Contact> contacts = cache.getAll();

		for (Contact c : contacts) {
			if (c.hasKeyId()) {
				if (c.hasPrivateKey()) {
					try {
						ServiceRegistry.pgp.deleteKeyPair(c.getKeyId());
					} catch (PgpException e) {
						Logger.logFatal("Impossible to delete paire key during reset");
					}
				} else {
					try {
						ServiceRegistry.pgp.deletePublicKey(c.getKeyId());
					} catch (PgpException e) {
						Logger.logFatal("Impossible to delete public key during reset");
					}
				}
			}
		}

		cache.clear();
		Logger.logVerbose("Contacts deleted");
	}

	@Override
	public void add(Contact contact) {
		// Rejects only once the table already holds more than 3000 entries: at a count of 3000 the
		// put still succeeds, and at 3001 it throws.
		if (cache.count() > 3000)
			throw new IllegalStateException("Contacts count reached (" + 3000 + ")");
		this.cache.put(contact);
		Logger.logVerbose("Contact '" + contact.getDisplayName() + "' has been saved");
	}

	@Override
	public List importFromSystem() {
		final List contacts = new ArrayList();

		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				Contact contact = new Contact();
				contact.setEncryptPolicy(EncryptPolicy.ALWAYS);
				contact.setSignPolicy(SignPolicy.ALWAYS);
				contact.setId(Long.valueOf(id));
				Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
				while (emailCur.moveToNext()) {
					String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					if (!MailUtils.isEmpty(email) && EmailAddress.isValid(email))
						contact.setEmail(new EmailAddress(email));
					// The loop stops after the first email row whatever its validity. An invalid
					// first email therefore leaves the contact without an email, and it is dropped
					// below.
					break;
				}
				emailCur.close();
				// get the phone number
				if (Integer.parseInt(cur.getString(
						cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[]{id}, null);

					while (pCur.moveToNext()) {
						String phone = pCur.getString(
								pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						contact.setPhone(phone);
						break;
					}
					pCur.close();
				}

				// Rows are sorted by given name and only the first is used. Each name setter
				// rebuilds the display name and address.
				Cursor userName = cr.query(ContactsContract.Data.CONTENT_URI,
						null,
						ContactsContract.Data.MIMETYPE + " = ? AND "
								+ ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?",
						new String[]{
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								id
						},
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

				while (userName.moveToNext()) {
					contact.setFirstName(userName.getString(
							userName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
					contact.setLastName(userName.getString(
							userName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
					break;
				}
				userName.close();
				// Only contacts with an email are returned and cached, which the key-file step
				// relies on when it calls getEmail().toString().
				if (contact.getEmail() != null)
					contacts.add(contact);
			}
		}
		cur.close();

		// Now import from files
		new KeyFileHelper();
		// Key files are looked up by the email string only when KeyFileHelper is enabled and a key
		// service was supplied. A failed import is logged, and the contact is kept without a key.
		if (KeyFileHelper.isEnabled() && pgpKeyRepository != null) {
			for (Object c : contacts) {
				Contact contact = (Contact) c;
				File pub = KeyFileHelper.fileFor(contact.getEmail().toString());
				if (pub.exists()) {
					try {
						PgpKey key = pgpKeyRepository.importPublicKeyFile(pub);
						contact.setPgpKey(key);
					} catch (Exception e) {
						Logger.logError("Error importing PGP file " + pub + " for contact " + contact.getEmail());
					}
				}
			}
		}
		// Imported contacts enter the table here; committing them is left to save.
		for (Object c : contacts) {
			cache.put((Contact) c);
		}
		Logger.logVerbose(contacts.size() + " contacts have been imported from system");
		return contacts;
	}

    @Override
    public Contact getOwner() {
        return this.cache.findLocal();
    }

    @Override
    public List<Contact> getAll() {
        return cache.getAll();
    }


}
