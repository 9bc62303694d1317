/*
 * Compose-and-send tests in which every message goes through the editor's menu and GreenMail
 * receives it. Delivered mail is read from each user's folders through GreenMail's managers. Each
 * test fills the fields, sets the PGP toggles or attachments, sends, and then waits until the
 * editor is finishing and the recipient's inbox holds the message. Signatures and encrypted parts
 * are checked with ServiceRegistry.pgp, using either a contact key generated here or the owner's
 * key from the repository.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.TestAccount;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.PgpKey;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Compose and send: the editor driven through its views and menu, GreenMail receiving. */
@RunWith(RobolectricTestRunner.class)
public class EmailEditorActivityTest extends AccountTest {

    private ContactRepository contacts;

    @Before
    public void setUp() throws Exception {
        // Shared by the tests that add contacts, with or without keys.
        contacts = (ContactRepository) ServiceRegistry.getService("contact");
        MessageStore store = (MessageStore) ServiceRegistry.getService("message");
        // The mailbox loads the folder list (and makes Sent) before anyone composes.
        store.refresh();
    }

    private static EmailEditorActivity editor(Intent intent) {
        // Reporting window focus after setup puts the editor in the state of a screen the user is
        // looking at.
        return Robolectric.buildActivity(EmailEditorActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        // append keeps any text the field already holds, so the typed address follows an
        // autocompleted one in the To field.
        field(activity, id).append(text);
    }

    private static void send(EmailEditorActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.emailSendItem);
    }

    /**
     * Returns an empty list when GreenMail has no user for the address or no folder of that name,
     * so callers can poll before anything has arrived.
     */
    private List<MimeMessage> folder(String email, String name) {
        List<MimeMessage> result = new ArrayList<>();
        if (account.mail.getManagers().getUserManager().getUserByEmail(email) != null) {
            MailFolder folder = account.mail.getManagers().getImapHostManager()
                    .getFolder(account.mail.getManagers().getUserManager().getUserByEmail(email), name);
            for (StoredMessage m : folder == null ? new ArrayList<StoredMessage>() : folder.getMessages()) {
                result.add(m.getMimeMessage());
            }
        }
        return result;
    }

    /** Waits until the editor has closed and the mail is in the recipient's inbox. */
    private MimeMessage received(EmailEditorActivity editor, String email) {
        // Expects exactly one message in that inbox, so a test must not deliver twice to the same
        // address.
        TestAccount.await(() -> editor.isFinishing() && folder(email, "INBOX").size() == 1);
        return folder(email, "INBOX").get(0);
    }

    private static String text(MimeMessage m) throws Exception {
        Object content = m.getContent();
        // A plain message's content is a String. For multipart mail, the first part is taken as
        // the body and attachments follow it.
        return content instanceof String ? (String) content : (String) ((MimeMultipart) content).getBodyPart(0).getContent();
    }

    private static PgpKey ownerKey() throws Exception {
        // The repository's owner is the account's user, whose key signs outgoing mail.
        return ((ContactRepository) ServiceRegistry.getService("contact")).getOwner().getPgpKey();
    }

    /** A contact with a key of its own, as the contact screens save it. */
    private PgpKey contactWithKey(String email) throws Exception {
        // A real key pair for Bob: it expires in 365 days (86400000 ms a day), is 1024 bits with
        // DSA/ElGamal, and has the passphrase that the tests later use to decrypt.
        PgpKey key = ((KeyService) ServiceRegistry.getService("security")).generateKeyPair("Bob Jones", email, "test",
                new Date(System.currentTimeMillis() + 86400000L * 365), 1024, KeyAlgorithm.DSA_ELGAMAL, "bob-passphrase");
        Contact contact = Contact.create("Bob", "Jones", new EmailAddress(email));
        contact.setPgpKey(key);
        contacts.add(contact);
        contacts.save();
        return key;
    }

    @Test
    public void sendsAPlainMailToTwoRecipientsWithCcAndBccAndKeepsACopyInSent() throws Exception {
        // Bob is added in memory only, without save, and is still expected to appear as a
        // suggestion.
        contacts.add(Contact.create("Bob", "Jones", new EmailAddress("bob@example.org")));
        EmailEditorActivity editor = editor(null);
        AutoCompleteTextView to = (AutoCompleteTextView) field(editor, R.id.emailEditToTextView);
        to.requestFocus();
        to.append("Bo");
        // Typing "Bo" starts the lookup; the test waits until exactly one suggestion is available.
        TestAccount.await(() -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        to.onCommitCompletion(new CompletionInfo(0, 0, null));
        to.append("carol@example.org");
        assertEquals("Bob Jones <bob@example.org>, carol@example.org", to.getText().toString());
        type(editor, R.id.emailEditCcTextView, "dave@example.org");
        type(editor, R.id.emailEditCciTextView, "erin@example.org");
        type(editor, R.id.emailSubjectEditText, "Hello");
        type(editor, R.id.emailBodyEditText, "Plain body");
        // Each click turns its toggle off, so the message goes out as plain text.
        editor.encryptToggle.performClick();
        editor.signToggle.performClick();
        send(editor);
        // The sender's own Sent folder must also get a copy.
        TestAccount.await(() -> folder(TestAccount.EMAIL, "Sent").size() == 1);
        for (String rcpt : new String[] {"bob@example.org", "carol@example.org", "dave@example.org", "erin@example.org"}) {
            MimeMessage m = received(editor, rcpt);
            assertEquals("Hello", m.getSubject());
            assertEquals("Plain body", text(m).trim());
            // No delivered copy, including Erin's, may carry a Bcc header.
            assertEquals(null, m.getHeader("Bcc"));
        }
        assertEquals("Hello", folder(TestAccount.EMAIL, "Sent").get(0).getSubject());
    }

    @Test
    public void signsAndEncryptsForAContactWithAKey() throws Exception {
        PgpKey bob = contactWithKey("bob@example.org");
        EmailEditorActivity editor = editor(null);
        type(editor, R.id.emailEditToTextView, "bob@example.org");
        type(editor, R.id.emailSubjectEditText, "Secret");
        type(editor, R.id.emailBodyEditText, "Secret body");
        // With a keyed contact as the only recipient, both toggles start checked without any
        // click.
        assertTrue(editor.encryptToggle.isChecked() && editor.signToggle.isChecked());
        send(editor);
        String armored = text(received(editor, "bob@example.org"));
        assertTrue(armored, armored.startsWith("-----BEGIN PGP MESSAGE-----"));
        assertFalse(armored.contains("Secret body"));
        // The body must be recoverable only with Bob's key and passphrase, and the signature must
        // verify to the owner's key.
        assertEquals("Secret body", ServiceRegistry.pgp.decrypt(bob.getSource(), armored, "bob-passphrase").trim());
        String signer = ServiceRegistry.pgp.verify(bob.getSource(), armored, "bob-passphrase");
        assertNotNull(signer);
        assertEquals(ownerKey().getSource(), signer);
    }

    @Test
    public void encryptingForAnAddressWithoutKeyOffersToSendItClear() throws Exception {
        EmailEditorActivity editor = editor(null);
        type(editor, R.id.emailEditToTextView, "carol@example.org");
        type(editor, R.id.emailSubjectEditText, "Hi");
        type(editor, R.id.emailBodyEditText, "Clear body");
        // Only signing is turned off. Encryption stays on, and Carol has no key, so the send stops
        // with a dialog that lists her.
        editor.signToggle.performClick();
        send(editor);
        // The test waits for the dialog that carries the recipient list, because the latest dialog
        // might be a different one.
        TestAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inconsistentRecipientsListTextView) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getText(R.string.email_inconsistents_cipher),
                ((TextView) dialog.findViewById(R.id.inconsistentRecipientsDescTextView)).getText().toString());
        // Each listed recipient is prefixed with "- ".
        assertEquals("- carol@example.org", ((TextView) dialog.findViewById(R.id.inconsistentRecipientsListTextView)).getText().toString());
        assertFalse(editor.isFinishing());
        // Confirming sends the message unencrypted, and the body must arrive in clear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Clear body", text(received(editor, "carol@example.org")).trim());
    }

    @Test
    public void signsOnlyForAnAddressThatIsNoContact() throws Exception {
        EmailEditorActivity editor = editor(null);
        type(editor, R.id.emailEditToTextView, "carol@example.org");
        type(editor, R.id.emailSubjectEditText, "Signed");
        type(editor, R.id.emailBodyEditText, "Signed body");
        // Encryption is off and signing is on, so the mail is clear-signed, with the body
        // readable, and verifies against the owner's key with the account passphrase.
        editor.encryptToggle.performClick();
        send(editor);
        String signed = text(received(editor, "carol@example.org"));
        assertTrue(signed, signed.startsWith("-----BEGIN PGP SIGNED MESSAGE-----") && signed.contains("Signed body"));
        String signer = ServiceRegistry.pgp.verify(ownerKey().getSource(), signed, TestAccount.PASSPHRASE);
        assertNotNull(signer);
        assertEquals(ownerKey().getSource(), signer);
    }

    @Test
    public void sendsTheFilePickedInDownloadsAndNotTheOneRemoved() throws Exception {
        PgpKey bob = contactWithKey("bob@example.org");
        // Mounted storage is needed for the Downloads directory to be written and listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "keep.txt").toPath(), "kept content".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(downloads, "drop.txt").toPath(), "dropped".getBytes(StandardCharsets.UTF_8));
        EmailEditorActivity editor = editor(null);
        type(editor, R.id.emailEditToTextView, "bob@example.org");
        type(editor, R.id.emailSubjectEditText, "Files");
        type(editor, R.id.emailBodyEditText, "See attached");
        shadowOf(editor).clickMenuItem(R.id.emailAddAttachmentItem);
        // Item 0 of the attachment dialog opens the file picker; item 1 opens the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        AddAttachmentFilesActivity picker = Robolectric.buildActivity(AddAttachmentFilesActivity.class, pick).setup().get();
        ListView files = (ListView) picker.findViewById(R.id.attachmentsFileListView);
        // The picker lists the files after it starts. Their order is not assumed, so the row to
        // delete is found by name below.
        TestAccount.await(() -> files.getAdapter() != null && files.getAdapter().getCount() == 2);
        files.setItemChecked(0, true);
        files.setItemChecked(1, true);
        shadowOf(picker).clickMenuItem(R.id.validateItem);
        assertTrue(picker.isFinishing());
        // The picker's result is delivered under the intent that started it so the editor adds the
        // picked files.
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ViewGroup attachments = (ViewGroup) editor.findViewById(R.id.attachmentsListView);
        assertEquals(2, attachments.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = attachments.getChildAt(i);
            if ("drop.txt".equals(((TextView) row.findViewById(R.id.attachmentNameTextView)).getText().toString())) {
                row.findViewById(R.id.attachmentDeleteButton).performClick();
                break;
            }
        }
        assertEquals(1, attachments.getChildCount());
        send(editor);
        // Only keep.txt remains, so the message has two parts: the body and one file, encrypted
        // for Bob with ".pgp" added to its name.
        MimeMultipart parts = (MimeMultipart) received(editor, "bob@example.org").getContent();
        assertEquals(2, parts.getCount());
        BodyPart file = parts.getBodyPart(1);
        assertEquals("keep.txt.pgp", file.getFileName());
        String armored = new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(armored, armored.startsWith("-----BEGIN PGP MESSAGE-----"));
        assertEquals("kept content", ServiceRegistry.pgp.decrypt(bob.getSource(), armored, "bob-passphrase").trim());
    }

    @Test
    public void sendMyKeyFromSettingsAttachesThePublicKey() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView items = (ListView) settings.findViewById(R.id.settingsListView);
        // Position 2 of the settings list opens the editor for sending the owner's public key.
        items.performItemClick(null, 2, 2);
        EmailEditorActivity editor = editor(shadowOf(settings).getNextStartedActivity());
        // The editor fills in the subject after it starts, so the test waits for it.
        TestAccount.await(() -> field(editor, R.id.emailSubjectEditText).length() > 0);
        assertEquals("Public key of Alice Smith", field(editor, R.id.emailSubjectEditText).getText().toString());
        assertTrue(field(editor, R.id.emailBodyEditText).getText().toString().contains("public PGP key of Alice Smith"));
        // Both toggles are off for this mail, so Carol, who has no key, needs no dialog.
        assertFalse(editor.encryptToggle.isChecked() || editor.signToggle.isChecked());
        type(editor, R.id.emailEditToTextView, "carol@example.org");
        send(editor);
        MimeMultipart parts = (MimeMultipart) received(editor, "carol@example.org").getContent();
        assertEquals(2, parts.getCount());
        BodyPart key = parts.getBodyPart(1);
        assertEquals(TestAccount.EMAIL + ".asc", key.getFileName());
        assertTrue(key.getContentType().startsWith("application/pgp-keys"));
        // Line endings are normalized because the received part uses CRLF.
        assertEquals(ownerKey().getArmoredKey().trim(),
                new String(key.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n").trim());
    }

    /** The camera option: the camera app writes a photo through the intent's output URI, and the editor attaches it. */
    private static File photo(EmailEditorActivity editor) throws Exception {
        // FileProvider keeps the roots it read for the process; each test has a cache folder of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The private static sCache map is reached through reflection, and clearing it makes
        // FileProvider read its roots again for this test.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(editor).clickMenuItem(R.id.emailAddAttachmentItem);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI combines the fileprovider authority, the "photos" path and the name of
        // the editor's photoFile. The write-permission flag lets the camera app write to it.
        assertEquals("content://com.gallara.mail.fileprovider/photos/" + editor.photoFile.getName(), output.toString());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        File file = editor.photoFile;
        // The bytes are written to photoFile because the result carries no data intent, so the
        // editor must attach that file by itself.
        Files.write(file.toPath(), "jpeg data".getBytes(StandardCharsets.UTF_8));
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        ViewGroup attachments = (ViewGroup) editor.findViewById(R.id.attachmentsListView);
        assertEquals(1, attachments.getChildCount());
        // One attachment row is expected, named photo-*.jpg.
        assertTrue(((TextView) attachments.getChildAt(0).findViewById(R.id.attachmentNameTextView)).getText().toString().matches("photo-.*\\.jpg"));
        return file;
    }

    @Test
    public void sendsAPhotoTakenWithTheCamera() throws Exception {
        EmailEditorActivity editor = editor(null);
        type(editor, R.id.emailEditToTextView, "carol@example.org");
        type(editor, R.id.emailSubjectEditText, "Photo");
        photo(editor);
        editor.encryptToggle.performClick();
        editor.signToggle.performClick();
        send(editor);
        MimeMultipart parts = (MimeMultipart) received(editor, "carol@example.org").getContent();
        // With both toggles off, the photo part must arrive with its bytes unchanged.
        assertEquals("jpeg data", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aSendThatFailsSaysSoAndKeepsTheEditorOpen() throws Exception {
        EmailEditorActivity editor = editor(null);
        type(editor, R.id.emailEditToTextView, "carol@example.org");
        type(editor, R.id.emailSubjectEditText, "Photo");
        // the photo's file is gone when the signing reads it
        assertTrue(photo(editor).delete());
        // Only encryption is turned off, so signing stays on and has to read the deleted photo.
        editor.encryptToggle.performClick();
        send(editor);
        // The test waits for a showing dialog whose message is the sending error.
        TestAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && editor.getText(R.string.email_sending_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(editor.isFinishing());
        // The editor stays open and nothing reaches the server.
        assertEquals(0, account.mail.getReceivedMessages().length);
    }

    @Test
    public void refusesToSendWithoutRecipientAndDiscardsOnlyOnYes() throws Exception {
        EmailEditorActivity editor = editor(null);
        type(editor, R.id.emailBodyEditText, "Draft");
        // The latest dialog is recorded before the send; it is the same one after the send, which
        // shows that the refusal is only an error on the To field.
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        send(editor);
        assertEquals(editor.getText(R.string.field_mandatory), field(editor, R.id.emailEditToTextView).getError().toString());
        assertTrue(before == ShadowAlertDialog.getLatestDialog());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        editor.dispatchKeyEvent(back);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getText(R.string.email_cancel_edition_confirmation), shadowOf(confirm).getMessage());
        // The negative button keeps the draft. Idling the main looper runs the posted work so that
        // any dismissal or finish has happened.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing() || confirm.isShowing());
        editor.dispatchKeyEvent(back);
        // The second back press must open a new confirmation, and its positive button finishes the
        // editor without sending.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(0, account.mail.getReceivedMessages().length);
    }
}
