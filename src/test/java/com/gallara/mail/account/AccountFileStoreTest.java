/*
 * Checks how AccountStore keeps the account in account.config under the app's files directory: the
 * file must not show the server host or the password, yet after a restart the account reads back
 * whole. The second test saves right after a restart, before anything has read the account, and
 * checks that the stored account survives.
 */
package com.gallara.mail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gallara.mail.AccountTest;
import com.gallara.mail.TestAccount;
import com.gallara.mail.core.ServiceRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountFileStoreTest extends AccountTest {


    @Test
    public void savedAccountIsCipheredAndReadsBackAfterLogin() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "account.config");
        // ISO-8859-1 maps every byte to one character, so any bytes decode, and a host or password
        // stored in plain text would show up as a substring.
        String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("127.0.0.1"));
        assertFalse(raw.contains(TestAccount.MAIL_PASSWORD));

        account.restart();
        Account read = ((AccountStore) ServiceRegistry.getService("account")).getAccount();
        assertEquals(Protocol.IMAP, read.incoming.protocol);
        // toString gives host and port, the port being that of the running test server's IMAP
        // side.
        assertEquals("127.0.0.1:" + account.mail.getImap().getPort(), read.incoming.toString());
        assertEquals("127.0.0.1:" + account.mail.getSmtp().getPort(), read.outgoing.toString());
        assertEquals(TestAccount.EMAIL, read.incoming.authenticator.getUsername());
        assertEquals(TestAccount.MAIL_PASSWORD, read.incoming.authenticator.getPassword());
        assertEquals(TestAccount.MAIL_PASSWORD, read.outgoing.authenticator.getPassword());
    }

    @Test
    public void savingBeforeTheAccountWasReadKeepsIt() throws Exception {
        account.restart();
        ((AccountStore) ServiceRegistry.getService("account")).save();
        // The save above ran before any getAccount; this restart shows it did not overwrite the
        // stored account.
        account.restart();
        Account read = ((AccountStore) ServiceRegistry.getService("account")).getAccount();
        assertEquals("127.0.0.1:" + account.mail.getImap().getPort(), read.incoming.toString());
    }
}
