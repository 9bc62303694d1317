/*
 * Keeps outgoing messages in an encrypted on-disk queue and sends them on a ten-minute schedule.
 * enqueue writes each message to its own encrypted file in the private pool directory and adds a
 * PoolEntry to the in-memory queue. On first use, execute loads that queue from the encrypted
 * data.pool store, then sends or files each entry and rewrites the store through savePool. The
 * queue is shared by these three synchronized methods, and the listener hears of dropped and sent
 * entries. Nothing is sent unless the key service reports a login.
 */
package com.gallara.mail.a.f.pool;

import android.content.Context;

import com.gallara.mail.account.AccountStore;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.tasks.CronTask;
import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.EncryptedAtomicFile;
import com.gallara.mail.files.IoUtils;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagePool extends CronTask {
    private static final String TAG = LogTags.tagFor(MessagePool.class);
    private final CipherFileStreams streams;
    private final KeyService keyService;
    private final AccountStore accountManager;
    private final File poolDir;
    private final AtomicWriteFile poolStore;
    /**
     * Null until loadPool first runs; after that it holds the entries not yet sent or dropped, in
     * enqueue order.
     */
    private Queue pending;
    /**
     * Optional: both callback sites check it for null, so runs without a listener only log.
     */
    private PoolListener listener;

    public MessagePool(CipherFileStreams streams, KeyService keyService, AccountStore accountManager, Context context) {
        super(10L, TimeUnit.MINUTES, "sending.pool");
        this.streams = streams;
        this.keyService = keyService;
        this.accountManager = accountManager;
        // getDir creates the directory if it is missing.
        this.poolDir = context.getDir("pool", Context.MODE_PRIVATE);
        // One store holds the whole queue; it sits beside the per-message .eml files in the same
        // directory and is encrypted with the same streams.
        this.poolStore = new EncryptedAtomicFile(new File(this.poolDir, "data.pool"), streams);
    }

    private MimeMessage toMimeMessage(PoolEntry entry, Session session) throws IOException, MessagingException {
        InputStream ins = null;
        try {
            // The MimeMessage constructor parses the whole stream, so the stored file can be
            // closed as soon as it returns.
            ins = entry.createStoredMessage(this.poolDir, this.streams).openRead();
            return new MimeMessage(session, ins);
        } finally {
            IoUtils.closeQuietly(ins);
        }
    }

    private void loadPool() {
        // Loads only once; later calls keep the in-memory queue, which from then on is the
        // up-to-date copy.
        if (this.pending == null) {
            this.pending = new LinkedList();
            if (this.poolStore.exists()) {
                try {
                    JSONArray json = this.poolStore.readJsonArray();
                    for (int i = 0; i < json.length(); i++) {
                        this.pending.add(PoolEntry.fromJson(json.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    Logger.logTrace("Error reading the sending pool");
                    this.poolStore.delete();
                }
            }
            Logger.logVerbose("Sending pool initialized with " + this.pending.size() + " entries");
        }
    }

    /**
     * Synchronized like enqueue and savePool: a runNow can start while the scheduled run is still
     * going, and two runs over the queue would send an entry twice.
     */
    @Override
    public final synchronized void execute() {
        if (this.keyService.isLoggedIn()) {
            loadPool();
            if (!this.pending.isEmpty()) {
                OutgoingServer outgoingServer = this.accountManager.getAccount().outgoing;
                IncomingServer incomingServer = this.accountManager.getAccount().incoming;
                try {
                    // A failed check ends the run early: no entry gains a try, and the store is
                    // not rewritten, because this return comes before the try whose finally saves.
                    outgoingServer.testConnection();
                } catch (Exception e) {
                    Logger.logTrace("Server is unreachable. Pool execution aborted.");
                    return;
                }
                try {
                    Session session = outgoingServer.getSession();
                    Iterator it = this.pending.iterator();
                    Logger.logVerbose("Sending the " + this.pending.size() + " messages stored in the pool");
                    List sentEntries = new ArrayList();
                    while (it.hasNext()) {
                        PoolEntry entry = (PoolEntry) it.next();
                        try {
                            MimeMessage message = toMimeMessage(entry, session);
                            Set recipients = entry.recipients;
                            // A null recipient set marks a copy meant only for the Sent folder;
                            // such entries are filed but never reported through onSent.
                            if (recipients == null) {
                                // Without recipients the message is only stored in the Sent folder
                                Folder sentFolder = null;
                                try {
                                    sentFolder = incomingServer.getFolder("Sent");
                                    // Read-write, needed to append.
                                    sentFolder.open(Folder.READ_WRITE);
                                    sentFolder.appendMessages(new Message[]{message});
                                    Logger.logVerbose("Message copied to the Sent folder");
                                } finally {
                                    MailUtils.closeFolder(sentFolder, false);
                                }
                            } else {
                                outgoingServer.getTransport().sendMessage(message, (Address[]) recipients.toArray(new Address[0]));
                                sentEntries.add(entry);
                                Logger.logVerbose("Message sent to " + recipients);
                            }
                            // Reached only after sending or filing succeeded: the encrypted
                            // message file is deleted first, then the entry leaves the queue
                            // through the iterator, which is allowed during iteration.
                            entry.createStoredMessage(this.poolDir, this.streams).delete();
                            it.remove();
                        } catch (Exception e) {
                            Logger.logTrace("Error sending message");
                            // Failures count per entry. An entry at 4 tries that fails again
                            // reaches 5, is deleted together with its file and triggers one
                            // onSendError; below 5 it stays for the next run.
                            entry.tries++;
                            if (entry.tries >= 5) {
                                Logger.logWarn("Too many tries to send the message. Will remove it from the pool");
                                entry.createStoredMessage(this.poolDir, this.streams).delete();
                                it.remove();
                                if (this.listener != null) {
                                    this.listener.onSendError();
                                }
                            }
                        }
                    }
                    // One onSent call per run, listing only the entries delivered to recipients in
                    // this run.
                    if (!sentEntries.isEmpty() && this.listener != null) {
                        this.listener.onSent(sentEntries);
                    }
                } finally {
                    // Saves after every run that reached the queue, even if an error escapes the
                    // loop, so tries and removals persist; a failed save is only logged.
                    try {
                        savePool();
                    } catch (IOException e) {
                        Logger.logError("Error saving the pool");
                    }
                }
            }
        }
    }

    public final void setListener(PoolListener l) {
        this.listener = l;
    }

    public final synchronized void enqueue(MimeMessage message, Set recipients) throws IOException, MessagingException {
        // loadPool runs first so the queue exists and already holds the stored entries. enqueue
        // itself does not save, so the new entry reaches data.pool only at the next savePool.
        loadPool();
        String subject = message.getSubject();
        PoolEntry entry = new PoolEntry();
        entry.recipients = recipients;
        entry.subject = subject;
        // The random identifier names the entry's .eml file, giving each entry its own message
        // file.
        entry.identifier = UUID.randomUUID().toString();
        entry.date = new Date();
        OutputStream out = null;
        try {
            // The message is written before the entry is queued, so a write failure throws here
            // and leaves the queue unchanged.
            out = entry.createStoredMessage(this.poolDir, this.streams).openWrite();
            message.writeTo(out);
            out.flush();
        } finally {
            IoUtils.closeQuietly(out);
        }
        this.pending.add(entry);
        Logger.logVerbose("New message appended to the sending pool");
    }

    public final synchronized void savePool() throws IOException {
        try {
            JSONArray json = new JSONArray();
            // The whole queue is rewritten on every save; nothing is appended to the old store.
            for (PoolEntry entry : (Queue<PoolEntry>) this.pending) {
                JSONObject obj = new JSONObject();
                obj.put("identifier", entry.identifier);
                obj.put("tries", entry.tries);
                obj.put("subject", entry.subject);
                // Stored as epoch milliseconds, which fromJson turns back into a Date.
                obj.put("date", entry.date.getTime());
                // Null recipients are left out of the JSON, and fromJson then leaves them null, so
                // Sent-folder entries are filed again instead of sent.
                if (entry.recipients != null) {
                    // each address as its text, which fromJson parses back
                    JSONArray recipients = new JSONArray();
                    for (Object recipient : entry.recipients) {
                        recipients.put(recipient.toString());
                    }
                    obj.put("recipients", recipients);
                }
                json.put(obj);
            }
            this.poolStore.writeJsonArray(json);
            Logger.logVerbose("Sending pool saved");
        } catch (JSONException cause) {
            throw new IOException("Pool serialization error", cause);
        }
    }
}
