/*
 * A single Robolectric scenario for the contacts list. It seeds three contacts whose keys are
 * imported into the keyring, then filters the list, deletes two contacts in selection mode, opens
 * one and adds one. After each step it checks the list adapter's count and items, the repository,
 * and whether gpg1 still finds each key. The owner, Alice Smith, is listed first, so the seeded
 * list holds four entries. Deleting a contact is expected to remove its key from the keyring as
 * well, which inKeyring checks.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.TestAccount;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest extends AccountTest {

    /** Whether the app's keyring holds a key for email (asked of gpg1 itself). */
    static boolean inKeyring(Activity activity, String email) throws Exception {
        String home = new File(activity.getFilesDir(), ".gnupg").getPath();
        // gpg1 exits with status 0 only when it lists a matching key. waitFor blocks until the
        // process ends.
        return new ProcessBuilder("gpg1", "--homedir", home, "--list-keys", email).start().waitFor() == 0;
    }

    @Test
    public void listsFiltersDeletesTwoOpensOneAndAddsOne() throws Exception {
        ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
        KeyService keys = (KeyService) ServiceRegistry.getService("security");
        // Each key is imported and attached before the contact is added. The repository is saved
        // once, after the loop.
        for (String name : new String[] {"Bob", "Carol", "Dave"}) {
            String email = name.toLowerCase() + "@example.org";
            Contact contact = Contact.create(name, "Test", new EmailAddress(email));
            contact.setPgpKey(keys.importPublicKey(TestAccount.publicKey(name, email), null));
            contacts.add(contact);
        }
        contacts.save();

        ContactsListActivity activity = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.contactsListView);
        // The list loads after the activity starts: four entries are the three seeded contacts
        // plus the owner.
        TestAccount.await(() -> list.getAdapter().getCount() == 4);
        assertEquals("Alice Smith", ((Contact) list.getAdapter().getItem(0)).getDisplayName());

        EditText search = (EditText) activity.findViewById(R.id.contactsSearchEditText);
        // The filter ignores case, so "CAR" matches only Carol; clearing the text restores all
        // four entries.
        search.setText("CAR");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carol Test", ((Contact) list.getAdapter().getItem(0)).getDisplayName());
        search.setText("");
        assertEquals(4, list.getAdapter().getCount());

        // Delete Bob and Dave: selection mode, tick them, delete, confirm.
        shadowOf(activity).clickMenuItem(R.id.contactsDeleteItem);
        // populateItems creates the list's rows so that item clicks reach them. Positions 1 and 3
        // are Bob and Dave in the order Alice, Bob, Carol, Dave.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(3);
        // With items ticked, the same menu item asks for confirmation instead of entering
        // selection mode again.
        shadowOf(activity).clickMenuItem(R.id.contactsDeleteItem);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // Checked before confirming, so that the later false result shows the deletion removed
        // Bob's key.
        assertTrue(inKeyring(activity, "bob@example.org"));
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two entries remain: the owner and Carol.
        TestAccount.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, contacts.getAll().size());
        assertFalse(inKeyring(activity, "bob@example.org"));
        assertFalse(inKeyring(activity, "dave@example.org"));
        assertTrue(inKeyring(activity, "carol@example.org"));

        // Open Carol
        Contact carol = (Contact) list.getAdapter().getItem(1);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        Intent infos = shadowOf(activity).getNextStartedActivity();
        // A default of -1 makes a missing extra fail the comparison.
        assertEquals(carol.getId(), infos.getLongExtra("contact-id", -1));
        Activity infosActivity = Robolectric.buildActivity(ContactInfosActivity.class, infos).setup().get();
        assertEquals("carol@example.org", ((TextView) infosActivity.findViewById(R.id.contactEmailTextView)).getText().toString());

        // Add Erin through the editor; the list reloads on its result.
        shadowOf(activity).clickMenuItem(R.id.contactsAddItem);
        Intent add = shadowOf(activity).getNextStartedActivity();
        ContactEditorActivity editor = Robolectric.buildActivity(ContactEditorActivity.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.contactFirstNameEditText)).setText("Erin");
        ((EditText) editor.findViewById(R.id.contactEmailEditText)).setText("erin@example.org");
        shadowOf(editor).clickMenuItem(R.id.validateItem);
        TestAccount.await(editor::isFinishing);
        // Handing the editor's result back is what makes the list reload; Erin is expected at the
        // end, at position 2.
        shadowOf(activity).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestAccount.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Erin", ((Contact) list.getAdapter().getItem(2)).getDisplayName());
    }
}
