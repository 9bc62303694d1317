/*
 * Drives the mailbox's load, sync, open, mark-read, move and delete jobs through MailboxPresenter
 * and MailController against the test mail server, over IMAP and POP3. Each job reports through a
 * handler that records codes into results, and await waits for a success or error code and fails
 * the test with the error's object. Mail reaches the server either through TestAccount.deliver or
 * through deliver here, which builds a raw MimeMessage. Threads come back newest first, so the
 * tests choose threads with first() and last() according to the times they deliver with.
 */
package com.gallara.mail.a.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.gallara.mail.TestAccount;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.account.ServerUnreachableException;
import com.gallara.mail.activities.tasks.MailController;
import com.gallara.mail.activities.tasks.MailboxPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mailbox's jobs, through the tasks the mailbox and viewer screens start. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    private TestAccount account;
    /**
     * Maps each code to its object, filled by the recorder handler; helpers clear it before each
     * job so that codes from an earlier job are not read as its outcome.
     */
    private final Map<Integer, Object> results = new HashMap<>();
    private Handler handler;

    private void start(Protocol protocol) throws Exception {
        account = TestAccount.create(protocol);
        handler = TestAccount.recorder(results);
    }

    @After
    public void stop() {
        account.stop();
    }

    /** MailboxPresenter.loadMailbox(folder, sync, refresh): codes 2 folders, 11 unread, 1 threads. */
    private MessageSet openInbox(boolean sync) {
        return open("INBOX", sync, true);
    }

    private MessageSet open(String folder, boolean sync, boolean refresh) {
        results.clear();
        new MailboxPresenter(handler, account.activity).loadMailbox(folder, sync, refresh, null);
        // Code 1 carries the loaded MessageSet and 4 a failure.
        return (MessageSet) await(1, 4);
    }

    /**
     * Waits for either code and asserts that ok arrived; passing the codes swapped, as the
     * unreachable-server test does, asserts that the job failed instead.
     */
    private Object await(int ok, int error) {
        TestAccount.await(() -> results.containsKey(ok) || results.containsKey(error));
        assertTrue(String.valueOf(results.get(error)), results.containsKey(ok));
        return results.get(ok);
    }

    /** A mail from bob to alice with the given content, delivered as built. */
    private void deliver(String subject, Object content, String type, boolean dated) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("bob@example.org");
        message.setRecipients(Message.RecipientType.TO, TestAccount.EMAIL);
        message.setSubject(subject);
        message.setContent(content, type);
        message.saveChanges();
        // Date is removed after saveChanges, so the removal is the last change to the headers and
        // the mail reaches the server undated.
        if (!dated) {
            message.removeHeader("Date");
        }
        // Hands the message straight to the server user's inbox, bypassing SMTP and the app's send
        // path.
        account.mail.getUserManager().getUser(TestAccount.EMAIL).deliver(message);
    }

    @Test
    public void refreshCreatesSentTrashAndDraftsOnTheServer() throws Exception {
        start(Protocol.IMAP);
        // Refresh without sync is enough for the three folders to be created on the server and
        // listed in the code 2 set.
        openInbox(false);
        for (String name : new String[] {"Sent", "Trash", "Drafts"}) {
            assertNotNull(name, account.folder(name));
            assertTrue(name, ((Set) results.get(2)).contains(name));
        }
    }

    @Test
    public void syncJoinsAReplyToItsMessageByReferences() throws Exception {
        start(Protocol.IMAP);
        // After the body come the Message-ID, the id the mail refers to, and a time value that
        // rises by 60000 for each mail; only Re: Plans refers to another mail.
        account.deliver("Plans", "a", "<a@example.org>", null, 1000000000000L);
        account.deliver("Other", "b", "<b@example.org>", null, 1000000060000L);
        account.deliver("Re: Plans", "c", "<c@example.org>", "<a@example.org>", 1000000120000L);
        MessageSet threads = openInbox(true);
        // Plans and its reply form one thread and Other another; the thread holding the reply,
        // whose time 1000000120000 is the latest, comes first with two messages, and Other at
        // 1000000060000 comes last.
        assertEquals(2, threads.size());
        MessageThread newest = (MessageThread) threads.first();
        assertEquals(2, newest.size());
        assertEquals(1, ((MessageThread) threads.last()).size());
    }

    @Test
    public void openedMessageLoadsItsBodyFromTheServer() throws Exception {
        start(Protocol.IMAP);
        account.deliver("Hello", "Hello Alice", "<a@example.org>", null, 1000000000000L);
        MessageThread thread = (MessageThread) openInbox(true).first();
        results.clear(); // 10 is also the sync progress code
        new MailController(account.activity, handler).loadMessage(thread.getFirstMessage().getId());
        // Code 9 brings the MessageLoader once the body has been read from the server; 10 is its
        // error.
        assertEquals("Hello Alice", ((MessageLoader) await(9, 10)).getBody().getText());
    }

    @Test
    public void pop3MailWithoutDateSyncs() throws Exception {
        start(Protocol.POP3);
        deliver("Undated", "No date", "text/plain", false);
        assertEquals(1, openInbox(true).size());
        // The mail has no Date header; a second sync still counts one, so it is not stored twice.
        assertEquals(1, openInbox(true).size()); // a second sync finds it stored
    }

    @Test
    public void mailWithAnAlternativeBodyAndAFileOpens() throws Exception {
        start(Protocol.IMAP);
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(part("Hello Alice", "text/plain"));
        alternative.addBodyPart(part("<p>Hello Alice</p>", "text/html"));
        MimeBodyPart file = part("notes", "text/plain");
        file.setFileName("notes.txt");
        MimeMultipart mixed = new MimeMultipart();
        // The alternative multipart is wrapped in a body part of its own content type so that it
        // nests inside multipart/mixed beside the file.
        mixed.addBodyPart(part(alternative, alternative.getContentType()));
        mixed.addBodyPart(file);
        deliver("Hello", mixed, mixed.getContentType(), true);
        MessageThread thread = (MessageThread) openInbox(true).first();
        results.clear();
        new MailController(account.activity, handler).loadMessage(thread.getFirstMessage().getId());
        MessageLoader loaded = (MessageLoader) await(9, 10);
        // Of the two alternatives the HTML one becomes the body text, and notes.txt is counted as
        // the only attachment while the alternatives are not.
        assertEquals("<p>Hello Alice</p>", loaded.getBody().getText());
        assertEquals(1, loaded.getBody().getAttachments().size());
    }

    private static MimeBodyPart part(Object content, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(content, type);
        return part;
    }

    @Test
    public void readThreadIsSeenOnTheServerAndLeavesTheUnreadCount() throws Exception {
        start(Protocol.IMAP);
        account.deliver("One", "a", "<a@example.org>", null, 1000000000000L);
        account.deliver("Two", "b", "<b@example.org>", null, 1000000060000L);
        MessageThread thread = (MessageThread) openInbox(true).first();
        // Code 11 holds the unread count: both mails are unread and unrelated, so they make two
        // threads.
        assertEquals(2, results.get(11));
        new MailController(account.activity, handler).markThreadRead(thread);
        // Index 1 on the server is Two, delivered second and so the newest thread, which is the
        // one marked read; One at index 0 must stay unseen.
        TestAccount.await(() -> account.folder("INBOX").getMessages().get(1).isSet(Flags.Flag.SEEN));
        assertTrue(!account.folder("INBOX").getMessages().get(0).isSet(Flags.Flag.SEEN));
        openInbox(true);
        // A new sync reads the flag back, and the unread count drops from 2 to 1.
        assertEquals(1, results.get(11));
    }

    @Test
    public void threadMovedToAFolderAndThreadDeletedToTrashThenForGood() throws Exception {
        start(Protocol.IMAP);
        account.deliver("Keep", "a", "<a@example.org>", null, 1000000000000L);
        account.deliver("Drop", "b", "<b@example.org>", null, 1000000060000L);
        MessageSet threads = openInbox(true);
        MailboxPresenter mailbox = new MailboxPresenter(handler, account.activity);
        results.clear();
        // The last thread is Keep, the older mail; the move reports 7 on success and 8 on failure.
        mailbox.moveMessages(new long[] {((MessageThread) threads.last()).getId()}, "INBOX", "Archive");
        await(7, 8);
        results.clear();
        // Deleting from INBOX moves Drop to Trash rather than removing it, as the Trash check
        // below shows; codes 5 and 6 report the delete.
        mailbox.deleteMessages(new long[] {((MessageThread) threads.first()).getId()}, "INBOX");
        await(5, 6);
        assertEquals("Keep", account.folder("Archive").getMessages().get(0).getMimeMessage().getSubject());
        assertEquals("Drop", account.folder("Trash").getMessages().get(0).getMimeMessage().getSubject());
        assertEquals(0, account.folder("INBOX").getMessageCount());
        assertEquals(0, openInbox(true).size());

        // Trash is opened with sync but without refresh; the delete from there removes the mail
        // from the server for good.
        MessageThread trashed = (MessageThread) open("Trash", true, false).first();
        results.clear();
        mailbox.deleteMessages(new long[] {trashed.getId()}, "Trash");
        await(5, 6);
        assertEquals(0, account.folder("Trash").getMessageCount());
        account.restart(); // the next start lists the folder before syncing it
        // A listing without sync after the restart must also be empty, so the local store dropped
        // the mail as well as the server.
        assertEquals(0, open("Trash", false, false).size());
    }

    @Test
    public void messagesAnotherClientRemovedAreMarkedReadAndDeletedToTrashAndForGood() throws Exception {
        start(Protocol.IMAP);
        account.deliver("Drop", "a", "<a@example.org>", null, 1000000000000L);
        account.deliver("Gone", "b", "<b@example.org>", null, 1000000060000L);
        MessageSet threads = openInbox(true);
        MailboxPresenter mailbox = new MailboxPresenter(handler, account.activity);
        mailbox.deleteMessages(new long[] {((MessageThread) threads.last()).getId()}, "INBOX");
        await(5, 6);
        MessageThread trashed = (MessageThread) open("Trash", true, false).first();
        // The server's copies are removed behind the app's back, as another client would do it,
        // while the app still holds Gone and the trashed Drop.
        account.folder("Trash").deleteAllMessages();
        account.folder("INBOX").deleteAllMessages();
        MessageThread gone = (MessageThread) threads.first();
        new MailController(account.activity, handler).markThreadRead(gone);
        // Marking read still reaches the local copy although the server no longer has the mail.
        TestAccount.await(() -> gone.getFirstMessage().getFlags().isSeen());
        results.clear();
        mailbox.deleteMessages(new long[] {gone.getId()}, "INBOX");
        await(5, 6);
        results.clear();
        mailbox.deleteMessages(new long[] {trashed.getId()}, "Trash");
        await(5, 6);
        // Both deletes end with code 5, and neither listing, read without sync, keeps a mail.
        assertEquals(0, openInbox(false).size());
        assertEquals(0, open("Trash", false, false).size());
    }

    @Test
    public void pop3InboxSyncsAndDeletedMessagesLeaveTheServer() throws Exception {
        start(Protocol.POP3);
        account.deliver("One", "a", "<a@example.org>", null, 1000000000000L);
        account.deliver("Two", "b", "<b@example.org>", null, 1000000060000L);
        account.deliver("Three", "c", "<c@example.org>", null, 1000000060000L); // the second of Two
        MessageSet threads = openInbox(true);
        // Three unrelated mails make three threads; Two and Three share a time, and Three is
        // listed before Two.
        assertEquals(3, threads.size());
        // A POP3 sync of Sent finds nothing, as no mail has been sent.
        assertEquals(0, open("Sent", true, false).size());
        MailboxPresenter mailbox = new MailboxPresenter(handler, account.activity);
        results.clear();
        mailbox.deleteMessages(new long[] {((MessageThread) threads.last()).getId()}, "INBOX");
        await(5, 6);
        // Deleting One removes it from the POP3 server itself, not just from the local list.
        assertEquals(2, account.folder("INBOX").getMessageCount());
        threads = openInbox(true); // the server now numbers Two 1 and Three 2
        assertEquals(2, threads.size());
        results.clear();
        mailbox.deleteMessages(new long[] {((MessageThread) threads.first()).getId()}, "INBOX");
        await(5, 6);
        assertEquals(1, account.folder("INBOX").getMessageCount());
        // Two remains, so Three was the one removed, under its new number 2.
        assertEquals("Two", account.folder("INBOX").getMessages().get(0).getMimeMessage().getSubject());
    }

    @Test
    public void replyArrivingInALaterSyncJoinsTheStoredThread() throws Exception {
        start(Protocol.IMAP);
        account.deliver("Plans", "a", "<a@example.org>", null, 1000000000000L);
        // The thread id is read before the reply arrives, so the later sync can be checked to add
        // to that same stored thread.
        long threadId = ((MessageThread) openInbox(true).first()).getId();
        account.deliver("Re: Plans", "b", "<b@example.org>", "<a@example.org>", 1000000060000L);
        MessageSet threads = openInbox(true);
        assertEquals(1, threads.size());
        assertEquals(threadId, ((MessageThread) threads.first()).getId());
        assertEquals(2, ((MessageThread) threads.first()).size());
    }

    @Test
    public void unreachableServerFailsTheMailboxLoadAndTheSend() throws Exception {
        start(Protocol.IMAP);
        // Stopping the test mail server makes the app's connections to it fail.
        account.mail.stop();
        new MailboxPresenter(handler, account.activity).loadMailbox("INBOX", true, true, null);
        // With the codes swapped, the load must end in error code 4 carrying a
        // ServerUnreachableException.
        assertTrue(await(4, 1) instanceof ServerUnreachableException);
        new MailController(account.activity, handler).sendMessage(new InternetAddress[] {new InternetAddress(TestAccount.EMAIL)},
                new InternetAddress[0], new InternetAddress[0], "Hi", "Hi", new ArrayList(), false, false, null, null);
        // results is not cleared first; the send's codes 7 and 8 differ from the load's, so the
        // earlier entries do not interfere.
        assertTrue(await(8, 7) instanceof ServerUnreachableException);
    }
}
