/*
 * Builds the app's shared services on each init call and keeps them in a static map by name,
 * together with a static PGP engine. They are created in dependency order: the cipher streams
 * first, then the account store, key service and contact repository, which the message store takes
 * along with the cron pool. getService looks them up by name, and reset clears each stored service
 * without creating new ones.
 */
package com.gallara.mail.core;

import android.content.Context;

import com.gallara.mail.account.AccountFileStore;
import com.gallara.mail.contacts.SystemContactRepository;
import com.gallara.mail.core.keys.KeyServiceImpl;
import com.gallara.mail.a.message.MessageStoreImpl;
import com.gallara.mail.core.prefs.PreferencesFile;
import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.files.CipherFileStreams;
import com.cynovia.process.GpgEngine;
import com.cynovia.process.PgpOperations;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ServiceRegistry {

    private final static Map services = new HashMap();
    public static PgpOperations pgp;

    /**
     * Returns null before init or for any name other than account, contact, security, message and
     * preferences; callers cast to the concrete type.
     */
    public synchronized static Persistable getService(String key) {
        return (Persistable) services.get(key);
    }

    /**
     * Initialize services for a given context.
     *
     * @param ctx an application context.
     */
    public synchronized static void init(final Context ctx) {
        final CipherFileStreams streams = new CipherFileStreams();
        final CronPool cron = CronPool.getInstance();
        final AccountFileStore account = new AccountFileStore(ctx, streams);
        final KeyServiceImpl security = new KeyServiceImpl(ctx, streams);
        final SystemContactRepository contact = new SystemContactRepository(ctx, streams, security);
        final MessageStoreImpl message = new MessageStoreImpl(ctx, streams, account, contact, security, cron);
        final PreferencesFile prefs = new PreferencesFile(ctx, streams);
        // Another init replaces every entry with new instances sharing new cipher streams;
        // references taken earlier keep the old instances.
        services.put("account", account);
        services.put("contact", contact);
        services.put("security", security);
        services.put("message", message);
        services.put("preferences", prefs);

        pgp = new GpgEngine(ctx);
    }

    /**
     * Reset services and recreate the PGP engine.
     *
     * @param ctx application context
     */
    public synchronized static void reset(final Context ctx) {
        // The same instances are kept and only cleared; only the PGP engine is rebuilt.
        for (Persistable service : (Collection<Persistable>) services.values()) {
            // Calls clear only, so nothing is saved and the map keeps the same objects.
            service.clear();
        }
        pgp = new GpgEngine(ctx);
    }
}
