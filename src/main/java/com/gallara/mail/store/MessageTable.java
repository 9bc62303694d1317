/*
 * Stores MailMessage entities in the messages table and picks messages out by folder or by thread.
 * Lookups load the rows through BaseTable and walk them in ascending id order. toJson and fromJson
 * map each message to the JSON row that commit writes and loadRows reads back.
 */
package com.gallara.mail.store;

import android.content.Context;

import com.gallara.mail.a.identity.Entity;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageFlags;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.util.LogTags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTable extends BaseTable implements MessageIndex {

    private static final String TAG = LogTags.tagFor(MessageTable.class);

    public MessageTable(CipherFileStreams streams, Context context) {
        super(streams, "messages", context);
    }

    @Override
    protected final JSONObject toJson(Entity entity) throws JSONException {
        MailMessage message = (MailMessage) entity;

        JSONObject result = new JSONObject();

        // Key names must stay paired with fromJson. "thrid" holds the thread id, which findByThread
        // compares.
        result.put("id", message.getId());
        result.put("folder", message.getFolder());
        result.put("prefix", message.getKey());
        result.put("msguid", message.getUid());
        result.put("msgnum", message.getNumber());
        // getBits turns the flags into an int, and fromJson rebuilds them with the MessageFlags
        // constructor.
        result.put("flags", message.getFlags().getBits());
        result.put("thrid", message.getThreadId());

        if (message.getReferences() != null) {
            // References are written as a JSON array only when the message has them.
            result.put("refs", new JSONArray(message.getReferences()));
        }

        // -1 means no date, so sentdate is left out and fromJson skips setDate.
        if (message.getDate() != -1) {
            result.put("sentdate", message.getDate());
        }

        return result;
    }

    @Override
    protected final Entity fromJson(JSONObject src) throws JSONException {
        MailMessage message = new MailMessage();

        // getString, getInt and getLong throw on a missing key, which makes the whole load in
        // loadRows fail.
        message.setId(src.getLong("id"));
        message.setFolder(src.getString("folder"));
        message.setKey(src.getString("prefix"));
        message.setUid(src.getString("msguid"));
        message.setNumber(src.getInt("msgnum"));
        message.setFlags(new MessageFlags(src.getInt("flags")));
        message.setThreadId(src.getLong("thrid"));

        if (src.has("refs")) {
            JSONArray refs = src.getJSONArray("refs");
            // A LinkedHashSet keeps the reference order and drops repeated ids.
            LinkedHashSet references = new LinkedHashSet();

            for (int i = 0; i < refs.length(); i++) {
                references.add(refs.getString(i));
            }
            message.setReferences(references);
        }

        if (src.has("sentdate")) {
            message.setDate(src.getLong("sentdate"));
        }

        return message;
    }

    @Override
    public final synchronized List findByThread(final long id, String folder) {
        Map table = loadRows();

        List thread = new ArrayList();
        // A list, so each contains check scans every reference gathered so far.
        List references = new ArrayList();

        Iterator iter = table.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            MailMessage message = (MailMessage) entry.getValue();

            boolean include = false;
            if ((message.getFolder().equals(folder)) && (!message.getFlags().isDeleted())
                    && (message.getThreadId() == id)) {
                include = true;

            } else if (message.getReferences() != null) {
                Iterator iter2 = message.getReferences().iterator();

                while (iter2.hasNext()) {
                    String messageId = (String) iter2.next();
                    if (references.contains(messageId)) {
                        include = true;
                        break;
                    }
                }
            }

            if (include) {
                thread.add(message);
                // a message whose headers are not fetched yet has no references
                if (message.getReferences() != null) {
                    references.addAll(message.getReferences());
                }
            }

        }

        return thread;
    }

    /**
     * includeDeleted true keeps deleted messages, false drops them. Order is ascending id.
     */
    private synchronized LinkedList filterByFolder(String folder, boolean includeDeleted) {
        Map table = loadRows();
        LinkedList folderMails = new LinkedList();
        Iterator iter = table.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            if (((MailMessage) entry.getValue()).getFolder().equals(folder)) {
                if (includeDeleted) {
                    folderMails.add((MailMessage) entry.getValue());

                } else {
                    if (!((MailMessage) entry.getValue()).getFlags().isDeleted()) {
                        folderMails.add((MailMessage) entry.getValue());
                    }
                }
            }
        }
        return folderMails;
    }

    @Override
    public final List findByFolder(String folder, boolean includeDeleted) {
        return filterByFolder(folder, includeDeleted);
    }

}
