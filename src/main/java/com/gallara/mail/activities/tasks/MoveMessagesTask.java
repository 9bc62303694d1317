/*
 * ProgressTask that looks up each thread id in the source folder of the "message" store and moves
 * all of that thread's messages to the target folder, one thread at a time. The moved threads are
 * gathered in a HashSet, so the result's order does not follow input order. The returned
 * MessageSet is labelled with the target folder name, not the source.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageSet;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.MessageThread;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.MessagingException;

/**
 * Moves the thread of each given id to the target folder. Returns them labelled with
 * the target folder.
 */
final class MoveMessagesTask extends ProgressTask {

    private final long[] threadIds;
    private final String sourceFolder;
    private final String targetFolder;

    final MailboxPresenter presenter;

    MoveMessagesTask(MailboxPresenter presenter, Context context, Handler handler, long[] ids, String from, String target) {
        super(context, handler, 7, 8);

        this.presenter = presenter;
        this.threadIds = ids;
        this.sourceFolder = from;
        this.targetFolder = target;
    }

    @Override
    protected final Object compute() throws PgpException, IOException, MessagingException {
        MessageStore storage = (MessageStore)
                ServiceRegistry.getService("message");

        // Sized to the number of ids. A lookup or move that throws ends compute with the earlier
        // threads already moved.
        Set<MessageThread> movedMessages = new HashSet<MessageThread>(threadIds.length);
        for (long threadId : threadIds) {
            // The lookup is scoped to sourceFolder, so an id is resolved only within that folder.
            MessageThread messageThread =
                    storage.findThread(threadId, sourceFolder);
            // Every message of the thread moves.
            storage.moveMessagesTo(messageThread.getMessages(), targetFolder);
            movedMessages.add(messageThread);
        }
        return new MessageSet(movedMessages, targetFolder);
    }
}
