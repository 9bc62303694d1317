/*
 * Takes a contact through its life using the same background tasks the contact screens use. It
 * imports Bob's public key, saves a contact with it, restarts the account to check the contact was
 * stored, then deletes the contact and checks its key has also left the keyring. Each task reports
 * back through a recorder handler into the results map, keyed by the code it sends. await waits
 * for a step's success or failure code before the next step runs.
 */
package com.gallara.mail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;

import com.cynovia.process.PgpException;
import com.gallara.mail.AccountTest;
import com.gallara.mail.TestAccount;
import com.gallara.mail.activities.tasks.ComponentContext;
import com.gallara.mail.activities.tasks.ContactManager;
import com.gallara.mail.activities.tasks.ContactSaver;
import com.gallara.mail.activities.tasks.ImportPublicKeyTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PgpKey;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts through the contact screens' tasks and the "contact" service. */
@RunWith(RobolectricTestRunner.class)
public class ContactRepositoryTest extends AccountTest {

    private static final String BOB = "bob@example.org";
    /**
     * The recorder handler fills this map with each result sent, keyed by its message code.
     */
    private final Map<Integer, Object> results = new HashMap<>();

    /**
     * Waits for either code. If the success code is missing, the test fails with the error value
     * as its message. The success entry is removed, so a later step that reuses codes 1 and 2
     * cannot see a stale result.
     */
    private Object await(int ok, int error) {
        TestAccount.await(() -> results.containsKey(ok) || results.containsKey(error));
        assertTrue(String.valueOf(results.get(error)), results.containsKey(ok));
        return results.remove(ok);
    }

    /**
     * The repository is looked up on every call, so after account.restart() it is whatever the
     * registry holds at that moment.
     */
    private static ContactRepository contacts() {
        return (ContactRepository) ServiceRegistry.getService("contact");
    }

    @Test
    public void contactIsAddedFoundByEmailSavedAndRemovedWithItsKey() throws Exception {
        Handler handler = TestAccount.recorder(results);
        // bob.asc is read from the test resources as US-ASCII armored text.
        String armored = new String(getClass().getResourceAsStream("bob.asc").readAllBytes(), StandardCharsets.US_ASCII);
        // the key import screen's task, then the contact editor's
        new ImportPublicKeyTask(new ComponentContext(handler, account.activity), account.activity, handler, armored, null)
                .execute();
        // Code 1 carries the imported key, which the contact editor's saver then attaches to the
        // new contact.
        PgpKey key = (PgpKey) await(1, 2);
        new ContactSaver(account.activity, handler).saveContact(null, "Bob", "Brown", new EmailAddress(BOB), "", "",
                SignPolicy.ALWAYS, EncryptPolicy.ALWAYS, key, null, null);
        Contact added = (Contact) await(1, 2);

        // Restarting the account makes the lookup read the stored contact rather than one held in
        // memory.
        account.restart();
        Contact found = contacts().findByEmail(BOB);
        assertEquals(added.getId(), found.getId());
        assertEquals("Bob Brown", found.getDisplayName());
        assertEquals(key.getName(), found.getPgpKey().getName());

        new ContactManager(account.activity, handler).deleteContacts(new long[] {found.getId()});
        // Deletion reports success as 3 and failure as 4.
        await(3, 4);
        assertNull(contacts().findByEmail(BOB));
        try {
            // getKeyInfo throws PgpException once the contact's key has been removed from the
            // keyring.
            ServiceRegistry.pgp.getKeyInfo(found.getKeyId());
            fail("key still in the keyring");
        } catch (PgpException expected) {
        }
    }
}
