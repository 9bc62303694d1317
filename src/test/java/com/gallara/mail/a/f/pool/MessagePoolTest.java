/*
 * Checks that mail sent through MailController.sendMessage reaches the GreenMail server's SMTP
 * side and lands in the recipient's inbox, with a copy in the account's Sent folder. Each test
 * builds a TestAccount, whose recorder handler files each reported code into results, and opens
 * INBOX before sending. send waits for code 7 or 8, then awaitBob polls the server for Bob's
 * single message. Two tests cancel the scheduled "sending.pool" run, so the queued mail goes out
 * only after a restart or through MessagePool.execute called by hand.
 */
package com.gallara.mail.a.f.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.gallara.mail.TestAccount;
import com.gallara.mail.a.message.MessageSet;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.activities.tasks.MailController;
import com.gallara.mail.activities.tasks.MailboxPresenter;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.tasks.CronPool;
import com.icegreen.greenmail.store.MailFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mail sent from the editor's controller goes through the outbox pool to SMTP. */
@RunWith(RobolectricTestRunner.class)
public class MessagePoolTest {

    /**
     * Recipient of every send here; awaitBob checks that its server user exists before reading its
     * inbox.
     */
    private static final String BOB = "bob@example.org";
    private TestAccount account;
    /**
     * Filled by the recorder handler: each reported code maps to the object sent with it, e.g. 1
     * to the loaded MessageSet, 7 or 8 to the end of a send.
     */
    private final Map<Integer, Object> results = new HashMap<>();
    private Handler handler;

    private void start(Protocol protocol) throws Exception {
        account = TestAccount.create(protocol);
        handler = TestAccount.recorder(results);
        // the mailbox is open before the editor is
        open("INBOX");
    }

    private MessageSet open(String folder) {
        // Cleared so that a code 1 left by an earlier load cannot end the wait at once.
        results.clear();
        // The arguments are the folder, sync=false and refresh=true.
        new MailboxPresenter(handler, account.activity).loadMailbox(folder, false, true, null);
        TestAccount.await(() -> results.containsKey(1));
        return (MessageSet) results.get(1);
    }

    @After
    public void stop() {
        account.stop();
    }

    private void send(String subject) throws Exception {
        // Cleared so that a 7 or 8 from an earlier send is not read as this send's outcome.
        results.clear();
        new MailController(account.activity, handler).sendMessage(new InternetAddress[] {new InternetAddress(BOB)},
                new InternetAddress[0], new InternetAddress[0], subject, "Hi Bob", new ArrayList(), false, false,
                null, null);
        // Code 7 ends a successful send and 8 a failed one; waiting for either keeps a failure
        // from hanging until the timeout, and the assertion then shows the code 8 object as its
        // message.
        TestAccount.await(() -> results.containsKey(7) || results.containsKey(8));
        assertTrue(String.valueOf(results.get(8)), results.containsKey(7));
    }

    private MimeMessage awaitBob() throws Exception {
        // The user lookup must succeed before inbox(BOB) is used on it, and the count of exactly
        // one also rules out a duplicate at the moment of the check.
        TestAccount.await(() -> account.mail.getUserManager().getUser(BOB) != null
                && inbox(BOB).getMessageCount() == 1);
        return inbox(BOB).getMessages().get(0).getMimeMessage();
    }

    private MailFolder inbox(String user) {
        // Resolves a server user's INBOX through GreenMail's IMAP host manager.
        return account.mail.getManagers().getImapHostManager().getFolder(account.mail.getUserManager().getUser(user),
                "INBOX");
    }

    @Test
    public void plainMailReachesSmtpAndItsCopyTheSentFolder() throws Exception {
        start(Protocol.IMAP);
        send("Plain");
        MimeMessage received = awaitBob();
        assertEquals("Plain", received.getSubject());
        assertEquals("Hi Bob", received.getContent());
        // The Sent copy is polled, since it may appear after Bob's message has arrived.
        TestAccount.await(() -> account.folder("Sent").getMessageCount() == 1);
    }

    @Test
    public void mailQueuedBeforeTheAppStoppedReachesItsRecipientAfterARestart() throws Exception {
        start(Protocol.IMAP);
        CronPool.getInstance().cancel("sending.pool"); // the process ends before the pool runs
        send("Queued");
        // With the pool run cancelled, the mail stays queued until this restart, and a run after
        // it delivers the mail.
        account.restart();
        assertEquals("Queued", awaitBob().getSubject());
    }

    @Test
    public void twoRunsOfThePoolAtOnceSendAQueuedMailOnce() throws Exception {
        start(Protocol.IMAP);
        CronPool.getInstance().cancel("sending.pool"); // the send's own run and a scheduled one, by hand
        send("Once");
        // The same MessagePool the send path uses, fetched from the "message" service.
        MessagePool pool = ((MessageStore) ServiceRegistry.getService("message")).getPool();
        // execute runs on this thread and on a second one at the same time; join waits for the
        // second before counting, and a count of one in Bob's inbox and in Sent shows the queued
        // mail went out once.
        Thread scheduled = new Thread(pool::execute);
        scheduled.start();
        pool.execute();
        scheduled.join();
        assertEquals(1, inbox(BOB).getMessageCount());
        assertEquals(1, account.folder("Sent").getMessageCount());
    }

    @Test
    public void pop3AccountListsItsLocalSentCopy() throws Exception {
        start(Protocol.POP3);
        send("Local");
        awaitBob();
        // POP3 has no server-side Sent folder, so the one entry listed here is the copy kept on
        // the device.
        assertEquals(1, open("Sent").size());
    }
}
