/*
 * Keeps the single user account as a JSON object in an encrypted file named account.config under
 * the app's files directory, and caches it in memory once read. getAccount and save both call load
 * first, and load reads the file only while the cache is null. setAccount only replaces the cached
 * value; nothing reaches disk until save, which writes the cached account or deletes the file when
 * there is none.
 */
package com.gallara.mail.account;

import android.content.Context;

import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.EncryptedAtomicFile;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountFileStore implements AccountStore {

    private final AtomicWriteFile storage;
    private Account account;

    public AccountFileStore(final Context context, final CipherFileStreams ciphers) {
        this.storage = new EncryptedAtomicFile(new File(context.getFilesDir(), "account.config"), ciphers);
    }

    /**
     * Both sections and their host, port and ssl keys are required; a missing key, a wrong type,
     * an unknown protocol name or a login without a password all end in the catch below.
     */
    private synchronized void load() {
        // do not reload account if already loaded or does not exist on storage
        if (account == null && storage.exists()) try {
            JSONObject serialized = storage.readJsonObject();

            account = new Account();
            // load and set incoming
            {
                JSONObject in = serialized.getJSONObject("incoming");
                // Only the incoming entry has a type, since an outgoing server is always SMTP; a
                // stored SMTP type makes setIncoming throw, which the catch turns into a load
                // error.
                IncomingServer incoming = new IncomingServer(Protocol.valueOf(in.getString("type")));
                incoming.setHost(in.getString("host"));
                incoming.setPort(in.getInt("port"));
                incoming.setSsl(in.getBoolean("ssl"));
                if (in.has("login")) {
                    incoming.setAuthenticator(new Credentials(in.getString("login"), in.getString("password")));
                }
                account.setIncoming(incoming);
            }
            // load and set outgoing
            {
                JSONObject out = serialized.getJSONObject("outgoing");
                OutgoingServer outgoing = new OutgoingServer();
                outgoing.setHost(out.getString("host"));
                outgoing.setPort(out.getInt("port"));
                outgoing.setSsl(out.getBoolean("ssl"));
                if (out.has("login")) {
                    outgoing.setAuthenticator(new Credentials(out.getString("login"), out.getString("password")));
                }
                account.setOutgoing(outgoing);
            }
        } catch (Exception e) {
            // no half-read account stays cached: the next call reads the file again
            account = null;
            // Wrapped unchecked, so callers of getAccount and save get a runtime exception rather
            // than an IOException when the file cannot be read.
            throw new UnsupportedOperationException("Error loading account", e);
        }
    }

    /**
     * To remove the stored account, use clear: after setAccount(null), load finds the cache empty
     * and reads the file back, so save rewrites the old account.
     */
    @Override
    public final void save() throws IOException {
        // a stored account not read yet is read first, so that saving keeps it
        load();
        // delete the stored account if there is none
        if (account == null) {
            storage.delete();
        } else try {
            JSONObject serialized = new JSONObject();
            // write incoming
            {
                JSONObject json = new JSONObject();
                ServerConfig config = account.incoming;
                json.put("host", config.host);
                json.put("port", config.port);
                // The type key is written for incoming only, matching what load expects.
                json.put("type", config.protocol.name());
                json.put("ssl", config.ssl);
                Credentials creds = config.authenticator;
                if (creds != null) {
                    json.put("login", creds.getUsername());
                    json.put("password", creds.getPassword());
                }
                serialized.put("incoming", json);
            }
            // write outgoing
            {
                JSONObject json = new JSONObject();
                ServerConfig config = account.outgoing;
                json.put("host", config.host);
                json.put("port", config.port);
                json.put("ssl", config.ssl);
                Credentials creds = config.authenticator;
                if (creds != null) {
                    json.put("login", creds.getUsername());
                    json.put("password", creds.getPassword());
                }
                serialized.put("outgoing", json);
            }
            // serialize account
            storage.writeJsonObject(serialized);
        } catch (JSONException e) {
            // Only JSON errors are converted here; an exception raised by load reaches the caller
            // unchanged.
            throw new IOException("Error while serializing account", e);
        }
    }

    @Override
    public final void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public final void clear() {
        // The cache is emptied before the file is deleted, so a later getAccount finds nothing to
        // read and returns null.
        account = null;
        storage.delete();
    }

    @Override
    public final boolean exists() {
        // Checks the file only: an account given to setAccount but not yet saved gives false.
        return storage.exists();
    }

    @Override
    public final Account getAccount() {
        load();
        // Null when nothing has been stored.
        return account;
    }

}
