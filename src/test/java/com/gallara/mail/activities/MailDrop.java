package com.gallara.mail.activities;

import com.gallara.mail.TestAccount;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.PgpKey;
import com.icegreen.greenmail.store.MailFolder;

import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Test helper: mail put straight into the test account's GreenMail folders, and a known contact. */
final class MailDrop {

    static final String BOB = "bob@example.org";
    static final String BOB_PASSPHRASE = "bob-passphrase";

    /** A plain text mail to the account, sent at minute of 2024-01-01 (dates order the threads). */
    static MimeMessage text(String from, String subject, String body, int minute) throws Exception {
        return reply(null, from, subject, body, minute);
    }

    /** Same, answering parent (In-Reply-To) when it is not null. */
    static MimeMessage reply(MimeMessage parent, String from, String subject, String body, int minute) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, TestAccount.EMAIL);
        message.setSubject(subject);
        message.setText(body);
        message.setSentDate(new Date(1704067200000L + minute * 60000L));
        if (parent != null) {
            message.setHeader("In-Reply-To", parent.getMessageID());
        }
        message.saveChanges();
        return message;
    }

    /** The account's server folder of that name, created when missing. */
    static MailFolder folder(TestAccount account, String name) {
        MailFolder folder = account.folder(name);
        try {
            return folder != null ? folder : account.mail.getManagers().getImapHostManager()
                    .createMailbox(account.mail.getUserManager().getUser(TestAccount.EMAIL), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void put(TestAccount account, String folder, MimeMessage message, boolean seen) throws Exception {
        folder(account, folder).appendMessage(message, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), new Date());
    }

    /** A key pair of Bob's own, made by the app's key service in the app's keyring. */
    static PgpKey bobKey() throws Exception {
        return ((KeyService) ServiceRegistry.getService("security")).generateKeyPair("Bob Jones", BOB, "test",
                new Date(System.currentTimeMillis() + 365L * 86400000L), 1024, KeyAlgorithm.DSA_ELGAMAL, BOB_PASSPHRASE);
    }

    /** Bob Jones saved as a contact, with that key when it is not null. */
    static Contact bob(PgpKey key) throws Exception {
        Contact bob = Contact.create("Bob", "Jones", new EmailAddress(BOB));
        bob.setPgpKey(key);
        ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
        contacts.add(bob);
        contacts.save();
        return bob;
    }

    /** Text encrypted for the account's owner and signed by Bob, as the app's send path does it. */
    static String fromBob(PgpKey key, String text) throws Exception {
        return ServiceRegistry.pgp.encryptAndSign(key.getSource(), text,
                Collections.singletonList(owner().getKeyId()), BOB_PASSPHRASE);
    }

    static Contact owner() {
        return ((ContactRepository) ServiceRegistry.getService("contact")).getOwner();
    }
}
