/*
 * Holds one queued message's metadata. The identifier links the entry to its encrypted .eml file,
 * and the whole entry round-trips through the JSON object that MessagePool writes.
 */
package com.gallara.mail.a.f.pool;

import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.EncryptedAtomicFile;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoolEntry {
    String identifier;
    int tries;
    String subject;
    Date date;
    /**
     * Holds InternetAddress values once loaded; null means the message only goes to the Sent
     * folder.
     */
    Set recipients;

    PoolEntry() {}

    AtomicWriteFile createStoredMessage(File dir, CipherFileStreams streams) {
        // Builds a new handle on each call; the same identifier always gives the same path, for
        // example abc gives abc.eml in dir.
        return new EncryptedAtomicFile(new File(dir, new StringBuilder(String.valueOf(this.identifier)).append(".eml").toString()), streams);
    }

    static PoolEntry fromJson(JSONObject obj) throws AddressException, JSONException {
        PoolEntry entry = new PoolEntry();
        entry.identifier = obj.getString("identifier");
        entry.tries = obj.getInt("tries");
        entry.subject = obj.getString("subject");
        entry.date = new Date(obj.getLong("date"));
        // Absent recipients stay null. Each string is parsed as an address, a malformed one
        // throws, and the set drops duplicates.
        if (obj.has("recipients")) {
            entry.recipients = new HashSet();
            JSONArray jsonRecipients = obj.getJSONArray("recipients");
            for (int i = 0; i < jsonRecipients.length(); i++) {
                entry.recipients.add(new InternetAddress(jsonRecipients.getString(i)));
            }
        }
        return entry;
    }
}
