/*
 * Checks the wizard's import of system contacts. The test fills a ContactsProvider registered
 * under the contacts authority, then runs AccountSetup.importContacts. One contact has an email, a
 * phone and a structured name; another has no email. Only the first should be imported, and it
 * must keep its display name and phone. The result arrives through the recorder handler as code 3
 * for success or 4 for failure.
 */
package com.gallara.mail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.gallara.mail.TestAccount;
import com.gallara.mail.activities.tasks.AccountSetup;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.stub.ContactsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wizard's import of the system contacts, from rows in the contacts-provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemContactImportTest {

    /**
     * The provider is registered under ContactsContract.AUTHORITY, so the app's content resolver
     * queries reach it during the import.
     */
    private final ContactsProvider provider =
            Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

    @After
    public void close() {
        // Shuts the provider down after each test.
        provider.shutdown();
    }

    /**
     * Arguments alternate between column names and values. Every value is stored as its
     * String.valueOf text, so has_phone_number 1 becomes "1". The new row's id is parsed from the
     * URI the insert returns.
     */
    private static long insert(Uri uri, Object... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, row));
    }

    @Test
    public void contactsWithAnEmailAreImportedWithTheirNameAndPhone() {
        // Carol's row id links her email, phone and structured name rows through contact_id.
        long carol = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Carol White", "has_phone_number", 1);
        insert(CommonDataKinds.Email.CONTENT_URI, "contact_id", carol, "data1", "carol@example.org");
        insert(CommonDataKinds.Phone.CONTENT_URI, "contact_id", carol, "data1", "555 0100");
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", carol, "mimetype",
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", "Carol", "data3", "White");
        // "No Mail" has no email row, so the import should skip it.
        insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "No Mail", "has_phone_number", 0);

        Map<Integer, Object> results = new HashMap<>();
        new AccountSetup(RuntimeEnvironment.getApplication(), TestAccount.recorder(results)).importContacts();
        // The test waits for either outcome. A failure shows its payload as the assertion message,
        // and a success carries the list of imported contacts.
        TestAccount.await(() -> results.containsKey(3) || results.containsKey(4));
        assertTrue(String.valueOf(results.get(4)), results.containsKey(3));
        // The list holds one contact, Carol, because "No Mail" has no email.
        assertEquals(1, ((List) results.get(3)).size());
        // The imported contact keeps her display name and the phone from her Phone row.
        Contact found = ((ContactRepository) ServiceRegistry.getService("contact")).findByEmail("carol@example.org");
        assertEquals("Carol White", found.getDisplayName());
        assertEquals("555 0100", found.getPhone());
    }
}
