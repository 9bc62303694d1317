/*
 * Sends PGP mail to the account's own address, so it comes back to the same INBOX, and checks both
 * what the server holds and what the app reads back. The first test works through MailController
 * and MailboxPresenter and waits on reported codes; the second calls MessageStore.sendMessage
 * directly with an HTML body and waits only on the server. In both, INBOX is loaded before the
 * send, and the server copy's content must be ASCII-armored PGP text.
 */
package com.gallara.mail.a.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.gallara.mail.AccountTest;
import com.gallara.mail.TestAccount;
import com.gallara.mail.activities.tasks.MailController;
import com.gallara.mail.activities.tasks.MailboxPresenter;
import com.gallara.mail.core.ServiceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgpMailTest extends AccountTest {

    private final Map<Integer, Object> results = new HashMap<>();

    /**
     * Waits for either code and fails with the error code's object unless ok arrived; the caller
     * reads the result from results itself.
     */
    private void await(int ok, int error) {
        TestAccount.await(() -> results.containsKey(ok) || results.containsKey(error));
        assertTrue(String.valueOf(results.get(error)), results.containsKey(ok));
    }

    @Test
    public void signedAndEncryptedMailToAContactWithAKeyReadsBackDecryptedAndVerified() throws Exception {
        Handler handler = TestAccount.recorder(results);
        MailboxPresenter mailbox = new MailboxPresenter(handler, account.activity);
        mailbox.loadMailbox("INBOX", false, true, null);
        await(1, 4);
        // the owner is the contact with a key: its mail comes back to this account's INBOX
        MailController controller = new MailController(account.activity, handler);
        // Flags true, true: the mail is encrypted and signed, which the wire check and the sign
        // state below both test.
        controller.sendMessage(new InternetAddress[] {new InternetAddress(TestAccount.EMAIL)}, new InternetAddress[0],
                new InternetAddress[0], "Secret", "Meet at noon", new ArrayList(), true, true, null, null);
        await(7, 8);
        TestAccount.await(() -> account.folder("INBOX").getMessageCount() == 1);
        // The server copy has an inline armored body, read as a plain String rather than a MIME
        // multipart.
        String wire = (String) account.folder("INBOX").getMessages().get(0).getMimeMessage().getContent();
        assertTrue(wire, wire.startsWith("-----BEGIN PGP MESSAGE-----"));

        results.clear();
        // A sync without refresh brings the sent mail into the local store before it is opened.
        mailbox.loadMailbox("INBOX", true, false, null);
        await(1, 4);
        MessageThread thread = (MessageThread) ((MessageSet) results.get(1)).first();
        results.clear();
        controller.loadMessage(thread.getFirstMessage().getId());
        await(9, 10);
        MessageLoader loaded = (MessageLoader) results.get(9);
        assertTrue(loaded.getBody().isEncrypted());
        // trim drops whitespace around the decrypted text, so only the words are compared.
        assertEquals("Meet at noon", loaded.getBody().getText().trim());
        // The signature made at send time is verified when the mail is read.
        assertEquals(SignState.Signed, loaded.getSummary().getSignState());
    }

    @Test
    public void htmlMailEncryptedForAContactWithAKeyLeavesCiphered() throws Exception {
        MailboxPresenter mailbox = new MailboxPresenter(TestAccount.recorder(results), account.activity);
        mailbox.loadMailbox("INBOX", false, true, null);
        await(1, 4);
        ((MessageStore) ServiceRegistry.getService("message")).sendMessage(
                new InternetAddress[] {new InternetAddress(TestAccount.EMAIL)}, null, null, "Secret",
                "<p>Meet at noon</p>", "text/html; charset=utf-8", new ArrayList(), null, null, true, false);
        // The direct MessageStore.sendMessage call above reports through no handler, and its flags
        // true, false ask for encryption only, so the mail is awaited on the server.
        TestAccount.await(() -> account.folder("INBOX").getMessageCount() == 1);
        String wire = (String) account.folder("INBOX").getMessages().get(0).getMimeMessage().getContent();
        assertTrue(wire, wire.startsWith("-----BEGIN PGP MESSAGE-----"));
    }
}
