/*
 * compute resolves each id through the "message" store together with the folder, so an id is
 * looked up only within that folder. The threads are collected in a HashSet, so the result's order
 * follows hashing, not input order. The folder passed in is the one the returned MessageSet
 * carries.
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
 * Deletes the thread of each given id. Returns the deleted threads labelled with the
 * folder.
 */
final class DeleteMessagesTask extends ProgressTask {

    private final long[] threadIds;
    private final String folder;

    final MailboxPresenter presenter;

    DeleteMessagesTask(MailboxPresenter presenter, Context context, Handler handler, long[] ids, String folder) {

        super(context, handler, 5, 6);
        this.presenter = presenter;
        this.threadIds = ids;
        this.folder = folder;
    }

    @Override
    protected final Object compute() throws PgpException, IOException, MessagingException {

        MessageStore storage = (MessageStore)
                ServiceRegistry.getService("message");

        // Sized to the id count, this set holds each thread whose messages were deleted, for the
        // result.
        Set<MessageThread> deletedThreads = new HashSet<>(threadIds.length);
        for (long threadId : threadIds) {
            // Threads are deleted one at a time. An exception partway ends compute with the
            // earlier threads already deleted and none returned.
            MessageThread thread = storage.findThread(threadId, folder);
            // Every message of the thread is deleted.
            storage.deleteMessages(thread.getMessages());
            deletedThreads.add(thread);
        }
        return new MessageSet(deletedThreads, folder);
    }
}
