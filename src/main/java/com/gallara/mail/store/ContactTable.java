/*
 * Stores Contact entities in the contacts table and answers lookups by key id, email and local
 * user. Each lookup loads the rows through BaseTable, walks them in ascending id order and returns
 * the first match or null. toJson and fromJson turn a contact into the JSON row that commit writes
 * and loadRows reads back.
 */
package com.gallara.mail.store;

import android.content.Context;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.contacts.EncryptPolicy;
import com.gallara.mail.contacts.SignPolicy;
import com.gallara.mail.a.identity.Entity;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactTable extends BaseTable implements ContactIndex {

    private static String TAG = LogTags.tagFor(ContactTable.class);

    public ContactTable(CipherFileStreams streams, Context context) {
        super(streams, "contacts", context);
    }

    @Override
    public final synchronized Contact findByKeyId(String keyId) {
        Map table = loadRows();

        Iterator iter = table.values().iterator();
        Contact contact = null;
        while (iter.hasNext()) {
            contact = (Contact) iter.next();

            // Contacts without a key id are skipped before the comparison.
            if (contact.hasKeyId() && contact.getKeyId().equals(keyId)) {
                return contact;
            }
        }

        return null;
    }

    @Override
    protected final JSONObject toJson(Entity entity) throws JSONException {
        Contact contact = (Contact) entity;
        JSONObject result = new JSONObject();

        // Key names must stay paired with fromJson: "encipherment" holds the encrypt policy and
        // "signature" the sign policy, read back the same way.
        result.put("id", contact.getId());
        // Policies are stored by enum name, so renaming an EncryptPolicy or SignPolicy constant
        // stops older rows from loading.
        result.put("email", contact.getEmail().toString());
        result.put("encipherment", contact.getEncryptPolicy().name());
        result.put("signature", contact.getSignPolicy().name());
        result.put("first-name", contact.getFirstName());
        result.put("last-name", contact.getLastName());
        result.put("phone", contact.getPhone());
        // The local user is the contact holding a private key; findLocal looks for this flag.
        result.put("local-user", contact.hasPrivateKey());

        // The nickname is stored under comments, and only when it is set.
        if (contact.getNickname() != null) {
            result.put("comments", contact.getNickname());
        }

        // The passphrase is written only alongside a key id, and fromJson reads it only in that
        // case.
        if (contact.hasKeyId()) {
            result.put("key-id", contact.getKeyId());

            if (contact.getPassphrase() != null) {
                result.put("key-password", contact.getPassphrase());
            }
        }

        return result;
    }

    @Override
    protected final Entity fromJson(JSONObject src) throws JSONException {
        Logger.logVerbose("createObjectFromJson ");

        Contact contact = new Contact();

        contact.setId(src.getLong("id"));

        // Optional fields use opt methods, so a missing key does not fail; getString, getLong and
        // getBoolean throw JSONException on a missing key, and loadRows turns that into
        // StorageException.
        contact.setNickname(src.optString("comments"));
        contact.setEmail(new EmailAddress(src.getString("email")));
        // valueOf throws on an unknown name, which also makes the whole load fail.
        contact.setEncryptPolicy(EncryptPolicy.valueOf(src.getString("encipherment")));
        contact.setSignPolicy(SignPolicy.valueOf(src.getString("signature")));
        contact.setFirstName(src.optString("first-name"));
        contact.setLastName(src.optString("last-name"));
        contact.setPhone(src.optString("phone"));
        contact.setHasPrivateKey(src.getBoolean("local-user"));

        if (src.has("key-id")) {
            String encryptedPassword = src.has("key-password") ? src.getString("key-password")
                    : null;
            contact.setKeyIdentifiers(src.getString("key-id"), encryptedPassword);
        }
        return contact;
    }

    @Override
    public final synchronized Contact findByEmail(String email) {
        Map table = loadRows();
        Iterator iter = table.values().iterator();
        Contact contact = null;
        while (iter.hasNext()) {
            contact = (Contact) iter.next();
            // Exact, case-sensitive match against the address text.
            if (contact.getEmail().toString().equals(email)) {
                return contact;
            }
        }
        return null;
    }

    @Override
    public final synchronized Contact findLocal() {
        Map table = loadRows();

        Iterator iter = table.values().iterator();
        Contact contact = null;
        while (iter.hasNext()) {
            contact = (Contact) iter.next();
            // Returns the first contact with a private key in ascending id order, not necessarily
            // the only one.
            if (contact.hasPrivateKey()) {
                return contact;
            }
        }
        return null;
    }

}
