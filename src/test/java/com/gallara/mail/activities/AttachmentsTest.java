/*
 * Drives the message viewer on a mail with attachments and checks what the attachment options do:
 * save to Downloads, open through an ACTION_VIEW intent, decipher a .pgp file, import an .asc key
 * as a contact, and show the signer's key for a file with a detached .sig. Mails are placed in
 * INBOX with MailDrop.put and shown through Viewer; choose taps an attachment row, then an item of
 * the dialog it opens, both by index. The second test shows that saving beside existing files
 * picks a new name instead of overwriting them.
 */
package com.gallara.mail.activities;

import static com.gallara.mail.TestAccount.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovia.process.SignatureMode;
import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PgpKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.activation.DataHandler;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under a 480dp by 2000dp screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class AttachmentsTest extends AccountTest {

    @Test
    public void savesOpensDeciphersVerifiesAndImportsAttachments() throws Exception {
        // Bob's attachments as the app's send path makes them: notes.txt with its detached .sig,
        // a file encrypted for the owner as .pgp, and his public key as .asc
        PgpKey key = MailDrop.bobKey();
        byte[] notes = "Meeting notes".getBytes(StandardCharsets.UTF_8);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See attached");
        parts.addBodyPart(text);
        parts.addBodyPart(part("notes.txt", notes, "text/plain"));
        // Signs the bytes of notes.txt itself with Bob's key, so the .sig matches the file as it
        // is saved.
        parts.addBodyPart(part("notes.txt.sig", ServiceRegistry.pgp.sign(key.getSource(), notes, MailDrop.BOB_PASSPHRASE,
                SignatureMode.DetachSign).getBytes(StandardCharsets.UTF_8), "application/octet-stream"));
        // Encrypted to the owner's key id and signed with Bob's key.
        parts.addBodyPart(part("secret.txt.pgp", ServiceRegistry.pgp.encryptAndSign(key.getSource(),
                "Top secret".getBytes(StandardCharsets.UTF_8), Collections.singletonList(MailDrop.owner().getKeyId()),
                MailDrop.BOB_PASSPHRASE).getBytes(StandardCharsets.UTF_8), "application/octet-stream"));
        parts.addBodyPart(part("bob@example.org.asc", key.getArmoredKey().getBytes(StandardCharsets.UTF_8), "application/pgp-keys"));
        MimeMessage message = MailDrop.text("Bob Jones <bob@example.org>", "Files", "", 1);
        message.setContent(parts);
        message.saveChanges();
        MailDrop.put(account, "INBOX", message, false);
        Viewer viewer = new Viewer(1);
        // Waits until the body shows; the text part is not an attachment row, so index 0 below is
        // notes.txt and index 3 is the .asc key.
        await(() -> "See attached".equals(viewer.text(0, true, R.id.emailBodyTextView)));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Option 0 saves the file into Downloads under its own name.
        choose(viewer, 0, 0);
        await(() -> new File(downloads, "notes.txt").exists());
        assertEquals("Meeting notes", read(new File(downloads, "notes.txt")));

        choose(viewer, 0, 2);
        // Option 2 first asks for confirmation; the positive button leads on to the view intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(viewer.activity).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(viewer.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The intent's data is a file holding the attachment's bytes, typed text/plain as sent.
        assertEquals("Meeting notes", read(new File(open.getData().getPath())));

        choose(viewer, 2, 1);
        // Option 1 on secret.txt.pgp writes the deciphered text to secret.txt, the name without
        // .pgp.
        await(() -> new File(downloads, "secret.txt").exists() && read(new File(downloads, "secret.txt")).equals("Top secret"));

        choose(viewer, 3, 0); // Bob is no contact yet: the key makes him one
        ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
        await(() -> contacts.findByEmail(MailDrop.BOB) != null);
        Contact bob = contacts.findByEmail(MailDrop.BOB);
        // The new contact's first and last names match the sender's display name "Bob Jones".
        assertEquals("Bob/Jones", bob.getFirstName() + "/" + bob.getLastName());
        // The stored key id equals key.getSource(), the same value the sign and encrypt calls
        // above take as Bob's key.
        assertEquals(key.getSource(), bob.getKeyId());

        // By this step Bob's key has been imported; option 4 on notes.txt opens a dialog whose key
        // section must become visible and show that key's fingerprint.
        choose(viewer, 0, 4);
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.keyInfosRelativeLayout) != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.keyInfosRelativeLayout).getVisibility() == View.VISIBLE);
        assertEquals(key.getFingerprint(), ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.keyFingerprintTextView)).getText().toString());
    }

    @Test
    public void savingBesideAFileOfTheSameNameKeepsThatFile() throws Exception {
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See attached");
        parts.addBodyPart(text);
        parts.addBodyPart(part("notes.txt", "Meeting notes".getBytes(StandardCharsets.UTF_8), "text/plain"));
        parts.addBodyPart(part("secret.txt.pgp", ServiceRegistry.pgp.encrypt("Top secret".getBytes(StandardCharsets.UTF_8),
                Collections.singletonList(MailDrop.owner().getKeyId())).getBytes(StandardCharsets.UTF_8), "application/octet-stream"));
        MimeMessage message = MailDrop.text("Bob Jones <bob@example.org>", "Files", "", 1);
        message.setContent(parts);
        message.saveChanges();
        MailDrop.put(account, "INBOX", message, false);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Downloads is created first, since Files.write fails when the parent directory is
        // missing.
        downloads.mkdirs();
        Files.write(new File(downloads, "notes.txt").toPath(), "My notes".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(downloads, "secret.txt").toPath(), "My secret".getBytes(StandardCharsets.UTF_8));
        Viewer viewer = new Viewer(1);
        await(() -> "See attached".equals(viewer.text(0, true, R.id.emailBodyTextView)));

        choose(viewer, 0, 0);
        // Saving notes.txt beside the existing file picks notes-1.txt, with the number placed
        // before the extension.
        await(() -> "Meeting notes".equals(read(new File(downloads, "notes-1.txt"))));
        choose(viewer, 1, 1);
        // Here secret.txt.pgp is attachment 1, since there are only two attachments; deciphering
        // it also picks a new name, secret-1.txt.
        await(() -> "Top secret".equals(read(new File(downloads, "secret-1.txt"))));
        assertEquals("My notes", read(new File(downloads, "notes.txt")));
        // The files that were there first keep their own content.
        assertEquals("My secret", read(new File(downloads, "secret.txt")));
    }

    /**
     * Builds an attachment part from raw bytes with the given MIME type, file name and attachment
     * disposition.
     */
    private static MimeBodyPart part(String name, byte[] content, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
        part.setFileName(name);
        part.setDisposition(Part.ATTACHMENT);
        return part;
    }

    /** Taps an attachment of the message, then an option of the dialog it opens. */
    private static void choose(Viewer viewer, int attachment, int option) {
        ((ViewGroup) viewer.row(0, true).findViewById(R.id.attachmentsListView)).getChildAt(attachment).performClick();
        // The newest dialog is the one the tap just opened; performItemClick clicks the list item
        // at position option.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, option, 0);
    }

    /**
     * Returns the trimmed UTF-8 text, or null if the file cannot be read, e.g. when it does not
     * exist yet, so a wait such as "Meeting notes".equals(read(...)) stays false until the file is
     * written.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }
}
