/*
 * Robolectric tests that drive the contact screens (infos, editor, key import and key details)
 * through their menus and views, then check the results against the contact repository, the gpg1
 * keyring in the app's files directory and the mail server that AccountTest provides. Robolectric
 * does not run an activity that another one starts, so each test builds the next screen from the
 * intent the caller recorded and hands the result back with receiveResult. The contacts are added
 * to the repository fetched in setUp and saved before any screen that looks them up by id is
 * opened.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.TestAccount;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.contacts.EncryptPolicy;
import com.gallara.mail.contacts.SignPolicy;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.core.ServiceRegistry;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest extends AccountTest {

    /**
     * Fetched again before each test; the helpers add contacts to it and the assertions read the
     * saved state back from it.
     */
    private ContactRepository contacts;

    @Before
    public void setUp() throws Exception {
        contacts = (ContactRepository) ServiceRegistry.getService("contact");
    }

    /**
     * Last name is always "Test". Saving straight away lets a screen started later by id find the
     * contact, and the returned object supplies that id.
     */
    private Contact addContact(String first, String email) throws Exception {
        Contact contact = Contact.create(first, "Test", new EmailAddress(email));
        contacts.add(contact);
        contacts.save();
        return contact;
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * its menu is ready when the test gets it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Works for EditText fields as well, since EditText extends TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText replaces whatever the editor has already filled in from the stored contact, so each
     * edit starts from empty.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static ContactInfosActivity infos(Contact contact) {
        // The infos screen finds its contact through the "contact-id" extra, which holds the
        // repository id.
        return start(ContactInfosActivity.class, new Intent().putExtra("contact-id", contact.getId()));
    }

    /** Validates the editor and hands its result to the screen that started it. */
    private static void save(ContactEditorActivity editor, Activity caller, Intent started) {
        // Validating saves asynchronously, so the result code and intent are read only once the
        // editor is finishing.
        shadowOf(editor).clickMenuItem(R.id.validateItem);
        TestAccount.await(editor::isFinishing);
        // The result is delivered under the intent that started the editor so the caller's
        // onActivityResult treats it as the answer to that request.
        shadowOf(caller).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void editsAContactAndRefusesAnEmailInUse() throws Exception {
        Contact bob = addContact("Bob", "bob@example.org");
        // Carol is saved only so that her address is already taken for the duplicate check at the
        // end.
        addContact("Carol", "carol@example.org");

        ContactInfosActivity infos = infos(bob);
        shadowOf(infos).clickMenuItem(R.id.contactsEditItem);
        // This intent is used twice: to build the editor and, in save, to match the result to the
        // request.
        Intent edit = shadowOf(infos).getNextStartedActivity();
        ContactEditorActivity editor = start(ContactEditorActivity.class, edit);
        type(editor, R.id.contactFirstNameEditText, "Robert");
        type(editor, R.id.contactLastNameEditText, "Brown");
        type(editor, R.id.contactEmailEditText, "robert@example.org");
        ((Spinner) editor.findViewById(R.id.contactSignatureRuleSpinner)).setSelection(SignPolicy.NEVER.ordinal());
        ((Spinner) editor.findViewById(R.id.contactEnciphermentRuleSpinner)).setSelection(EncryptPolicy.NEVER.ordinal());
        save(editor, infos, edit);
        // The infos screen that received the result must already show the new first name without
        // being reopened.
        assertEquals("Robert", text(infos, R.id.contactFirstNameTextView));

        // Read back from the repository, so the check covers what was stored and not only what was
        // shown.
        Contact saved = contacts.findById(bob.getId());
        assertEquals("robert@example.org", saved.getEmail().toString());
        assertEquals(SignPolicy.NEVER, saved.getSignPolicy());
        assertEquals(EncryptPolicy.NEVER, saved.getEncryptPolicy());
        // A newly built infos screen shows what it reads from storage after the save.
        ContactInfosActivity again = infos(bob);
        assertEquals("Brown", text(again, R.id.contactLastNameTextView));
        assertEquals("robert@example.org", text(again, R.id.contactEmailTextView));
        // Both NEVER policies are shown with the same localized "never" string.
        String never = again.getString(R.string.never);
        assertEquals(never, text(again, R.id.contactSignatureRuleTextView));
        assertEquals(never, text(again, R.id.contactEnciphermentRuleTextView));

        // A new contact with Carol's address is refused on the email field.
        ContactEditorActivity duplicate = start(ContactEditorActivity.class, new Intent());
        type(duplicate, R.id.contactEmailEditText, "carol@example.org");
        shadowOf(duplicate).clickMenuItem(R.id.validateItem);
        EditText email = (EditText) duplicate.findViewById(R.id.contactEmailEditText);
        // The error is set after validation runs, so the test waits for it before comparing it
        // with the localized message.
        TestAccount.await(() -> email.getError() != null);
        assertEquals(duplicate.getString(R.string.contact_email_already_used), email.getError().toString());
        assertEquals(3, contacts.getAll().size()); // Alice, Robert and Carol: nothing added
    }

    /** Opens the key import from the editor, lets fill put the key in, and hands the key back. */
    private static void importKey(ContactEditorActivity editor, Consumer<ContactKeyImportActivity> fill) {
        // The button records the intent for the importer, which is then built from it and later
        // used to route the result back to the editor.
        editor.findViewById(R.id.contactImportKeyButton).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        ContactKeyImportActivity importer = start(ContactKeyImportActivity.class, started);
        fill.accept(importer);
        shadowOf(importer).clickMenuItem(R.id.validateItem);
        TestAccount.await(importer::isFinishing);
        // The importer must finish with RESULT_OK, so fill has to leave a valid key in the field.
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, shadowOf(importer).getResultIntent());
    }

    /** Opens the key details from the contact's infos and checks them against the app's keyring. */
    private void checkKeyDetails(Contact contact, String email) throws Exception {
        // The contact is reloaded so the infos screen is built from the saved contact and its key,
        // not from the test's copy.
        ContactInfosActivity infos = infos(contacts.findById(contact.getId()));
        assertEquals(infos.getString(R.string.contact_public_key_infos_button), text(infos, R.id.contactPublicKeyInfosButton));
        infos.findViewById(R.id.contactPublicKeyInfosButton).performClick();
        ContactKeyInfosActivity details = start(ContactKeyInfosActivity.class, shadowOf(infos).getNextStartedActivity());
        // The details screen fills in its fields after it starts, so the test waits until a
        // fingerprint is shown.
        TestAccount.await(() -> text(details, R.id.keyFingerprintTextView).length() > 0);
        String home = new File(infos.getFilesDir(), ".gnupg").getPath();
        // The same .gnupg home under the files directory that the app uses; --with-colons prints
        // machine-readable records with one record per line.
        Process gpg = new ProcessBuilder("gpg1", "--homedir", home, "--with-colons", "--fingerprint", email).start();
        String colons = new String(gpg.getInputStream().readAllBytes(), "UTF-8");
        String keyId = null;
        String fingerprint = null;
        for (String line : colons.split("\n")) {
            // In the colon format, field 5 of a "pub" record is the long key id and field 10 of an
            // "fpr" record is the fingerprint. Only the first fpr line is kept, because it follows
            // the primary key and subkey fingerprints come after it.
            keyId = line.startsWith("pub:") ? line.split(":")[4] : keyId;
            fingerprint = line.startsWith("fpr:") && fingerprint == null ? line.split(":")[9] : fingerprint;
        }
        // The screen may show a shorter id. For example, a displayed "89ABCDEF" passes against
        // "0123456789ABCDEF". The message shows both values when the check fails.
        assertTrue(keyId + " / " + text(details, R.id.keyIdTextView), keyId.endsWith(text(details, R.id.keyIdTextView)));
        // The spaces the screen puts into the fingerprint are removed so it can be compared with
        // the gpg output.
        assertEquals(fingerprint, text(details, R.id.keyFingerprintTextView).replace(" ", ""));
        assertEquals(email, text(details, R.id.keyEmailTextView));
        // The key from TestAccount.publicKey is expected to show the localized "never" as its
        // expiration.
        assertEquals(details.getString(R.string.never), text(details, R.id.keyExpirationTextView));
    }

    @Test
    public void importsKeysFromTextAndFileAndShowsTheirDetails() throws Exception {
        // Pasted: Bob's editor, from his infos screen.
        Contact bob = addContact("Bob", "bob@example.org");
        ContactInfosActivity infos = infos(bob);
        shadowOf(infos).clickMenuItem(R.id.contactsEditItem);
        Intent edit = shadowOf(infos).getNextStartedActivity();
        ContactEditorActivity editor = start(ContactEditorActivity.class, edit);
        String bobKey = TestAccount.publicKey("Bob Test", "bob@example.org");
        // A text that is not a key is tried first. The importer must show the key-import error
        // toast and stay open, and then Bob's real key goes into the field for the final
        // validation.
        importKey(editor, importer -> {
            importer.keyDataField.setText("not a key");
            shadowOf(importer).clickMenuItem(R.id.validateItem);
            TestAccount.await(() -> importer.getString(R.string.email_attachment_import_key_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(importer.isFinishing());
            importer.keyDataField.setText(bobKey);
        });
        save(editor, infos, edit);
        checkKeyDetails(bob, "bob@example.org");

        // From the file on the SD card: a new contact.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new KeyFileHelper();
        // The key file is written at the path fileFor gives for Dave's address, which is where the
        // SD-card button looks for it.
        Files.write(KeyFileHelper.fileFor("dave@example.org").toPath(), TestAccount.publicKey("Dave Test", "dave@example.org").getBytes("UTF-8"));
        ContactEditorActivity creator = start(ContactEditorActivity.class, new Intent());
        type(creator, R.id.contactFirstNameEditText, "Dave");
        type(creator, R.id.contactEmailEditText, "dave@example.org");
        importKey(creator, importer -> {
            // Reading the file happens after the click, so the test waits until the armored header
            // appears in the key field.
            importer.findViewById(R.id.contactKeyImportSDButton).performClick();
            TestAccount.await(() -> importer.keyDataField.getText().toString().contains("BEGIN PGP PUBLIC KEY BLOCK"));
        });
        // A new contact has no infos screen to receive the result, so the editor is validated
        // directly and its result intent is read.
        shadowOf(creator).clickMenuItem(R.id.validateItem);
        TestAccount.await(creator::isFinishing);
        // The saved contact is carried serialized in the result's "contact" extra, and
        // checkKeyDetails uses its id to reload it.
        checkKeyDetails((Contact) shadowOf(creator).getResultIntent().getSerializableExtra("contact"), "dave@example.org");
    }

    @Test
    public void sendsMyPublicKeyToTheContact() throws Exception {
        // Only a saved contact can be opened by id, so addContact is used here.
        ContactInfosActivity infos = infos(addContact("Bob", "bob@example.org"));
        shadowOf(infos).clickMenuItem(R.id.contactsSendPublicKey);
        // The key is sent in the background; the test waits until the server has received at least
        // one message.
        TestAccount.await(() -> account.mail.getReceivedMessages().length > 0);
        MimeMessage mail = account.mail.getReceivedMessages()[0];
        assertEquals("bob@example.org", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
        String raw = GreenMailUtil.getWholeMessage(mail);
        // The attachment name is expected to be the owner's address followed by ".asc", along with
        // the armored key block.
        assertTrue(raw, raw.contains("alice@example.org.asc"));
        assertTrue(raw, raw.contains("BEGIN PGP PUBLIC KEY BLOCK"));
    }
}
