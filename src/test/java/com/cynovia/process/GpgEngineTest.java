/*
 * Each test uses keys generated fresh in setUp and added to the contact repository, so a signer id
 * returned by verification can be checked with assertSame against the very Contact created there.
 * Data goes out through the engine's sign, encrypt and encryptAndSign. It comes back through
 * verify and decrypt, either on the engine or on the key service, which takes no key id or
 * passphrase. The last three tests cover failures: a wrong passphrase, a deleted key, and a gpg
 * binary whose copy failed.
 */
package com.cynovia.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.PgpKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Mail between two keys of one keyring: Alice (RSA, as the wizard offers it) writes, Bob
 * (DSA/ElGamal) is the app's owner and reads. The sending side calls ServiceRegistry.pgp as
 * MessageStoreImpl does, the reading side as MessageLoader and MessageBodyParser do for text and
 * through the key service for attachments; a signer id is looked up among the contacts as the
 * security dialog does.
 */
@RunWith(RobolectricTestRunner.class)
public class GpgEngineTest {

    /**
     * Holds $, double quotes, a backtick, a backslash and a line reading EOF; the round trips
     * below expect all of them back unchanged, with one newline appended by decryption.
     */
    private static final String TEXT = "Dear Bob,\n$HOME \"quoted\" `tick` \\ back\nEOF\n-- Alice";

    private PgpOperations gpg;
    private KeyService keys;
    private ContactRepository contacts;
    private PgpKey alice;
    private Contact aliceContact;
    private Contact me;
    private List<String> toBob;

    @Before
    public void setUp() throws Exception {
        gpg = ServiceRegistry.pgp;
        keys = (KeyService) ServiceRegistry.getService("security");
        contacts = (ContactRepository) ServiceRegistry.getService("contact");
        // Alice's key is sign-only, which suffices because every encryption expected to succeed
        // here goes to Bob.
        alice = keys.generateKeyPair("Alice", "alice@example.org", "", new Date(), 1024, KeyAlgorithm.RSA_SIGN_ONLY, "pa");
        aliceContact = contact("alice@example.org", alice);
        me = contact("bob@example.org",
                keys.generateKeyPair("Bob", "bob@example.org", "", new Date(), 1024, KeyAlgorithm.DSA_ELGAMAL, "pb"));
        // Marks Bob as the key owner: keys.decrypt and keys.verifySigned are called with no key id
        // or passphrase, and aWrongPassphraseIsRefused changes this contact's passphrase to make
        // decrypt fail.
        me.setHasPrivateKey(true);
        // MessageStoreImpl.resolveRecipients: the recipients' contact key ids
        toBob = Collections.singletonList(me.getKeyId());
    }

    private Contact contact(String email, PgpKey key) {
        Contact contact = Contact.create("", email, new EmailAddress(email));
        contact.setPgpKey(key);
        contacts.add(contact);
        return contact;
    }

    private Contact signer(String signedId) {
        return contacts.findByKeyId(signedId);
    }

    @Test
    public void textIsSignedEncryptedVerifiedAndDecrypted() throws Exception {
        String signed = gpg.sign(alice.getSource(), TEXT, alice.getPassphrase(), SignatureMode.ClearSign);
        String encrypted = gpg.encrypt(TEXT, toBob);
        String both = gpg.encryptAndSign(alice.getSource(), TEXT, toBob, alice.getPassphrase());

        assertSame(aliceContact, signer(gpg.verify(me.getKeyId(), signed, me.getPassphrase())));
        // Decryption returns the text with one newline added, so a text ending "-- Alice" comes
        // back ending "-- Alice\n".
        assertEquals(TEXT + "\n", gpg.decrypt(me.getKeyId(), encrypted, me.getPassphrase()));
        assertEquals(TEXT + "\n", gpg.decrypt(me.getKeyId(), both, me.getPassphrase()));
        assertSame(aliceContact, signer(gpg.verify(me.getKeyId(), both, me.getPassphrase())));
    }

    @Test
    public void attachmentBytesAreSignedEncryptedVerifiedAndDecrypted() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            // Since 7 and 256 share no factor, i = 0..255 yields all 256 byte values (i = 37 gives
            // 259, stored as 3), so data covering every byte value goes through the engine.
            data[i] = (byte) (i * 7);
        }
        // The engine returns armored strings, turned into bytes here because the key service works
        // on byte arrays.
        byte[] detached = gpg.sign(alice.getSource(), data, alice.getPassphrase(), SignatureMode.DetachSign)
                .getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = gpg.encrypt(data, toBob).getBytes(StandardCharsets.UTF_8);
        byte[] both = gpg.encryptAndSign(alice.getSource(), data, toBob, alice.getPassphrase())
                .getBytes(StandardCharsets.UTF_8);

        // VerifyContentsTask, DecryptAttachmentTask, VerifySignedAttachmentTask
        assertSame(aliceContact, signer(keys.verifyDetached(data, detached)));
        assertArrayEquals(data, keys.decrypt(encrypted));
        assertArrayEquals(data, keys.decrypt(both));
        assertSame(aliceContact, signer(keys.verifySigned(both)));
    }

    @Test
    public void aWrongPassphraseIsRefused() throws Exception {
        byte[] encrypted = gpg.encrypt(TEXT.getBytes(StandardCharsets.UTF_8), toBob).getBytes(StandardCharsets.UTF_8);
        me.setKeyIdentifiers(me.getKeyId(), "wrong");
        try {
            keys.decrypt(encrypted);
            fail();
        } catch (KeyException expected) {
        }
        try {
            // The engine reports a wrong passphrase as PgpException, while the key service's
            // decrypt above raises KeyException.
            gpg.sign(alice.getSource(), TEXT, "wrong", SignatureMode.ClearSign);
            fail();
        } catch (PgpException expected) {
        }
    }

    @Test
    public void anUnknownKeyIsRefusedOrLeftUnvalidated() throws Exception {
        String signed = gpg.sign(alice.getSource(), TEXT, alice.getPassphrase(), SignatureMode.ClearSign);
        // Once Alice's key pair is gone, verify returns null instead of a signer id, whereas
        // encrypting to her id throws.
        gpg.deleteKeyPair(alice.getSource());
        // MessageLoader shows such a mail as signed by an unknown user
        assertNull(gpg.verify(me.getKeyId(), signed, me.getPassphrase()));
        try {
            gpg.encrypt(TEXT, Collections.singletonList(alice.getSource()));
            fail();
        } catch (PgpException expected) {
        }
    }

    @Test
    public void aFailedCopyOfTheGpgBinaryIsMadeAgainByTheNextEngine() throws Exception {
        // Both engines below see "other" as their files directory, so the gpg copy is checked in a
        // directory of its own.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other");
        dir.mkdir();
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        // The constructor must not throw when the copy fails, since the test goes on after it.
        new GpgEngine(new ContextWrapper(context) {
            // the asset cannot be read: the system's assets hold no gpg
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        // A failed copy leaves no gpg file behind, so the next engine copies the binary again.
        assertFalse(new File(dir, "gpg").exists());
        String[] imported = new GpgEngine(context).importKeys(alice.getArmoredKey().getBytes(StandardCharsets.UTF_8));
        // The newly copied binary works: importing Alice's armored key returns her id as the first
        // entry.
        assertEquals(alice.getSource(), imported[0]);
    }
}
