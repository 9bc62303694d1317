package com.gallara.mail.core.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.cynovia.process.IoUtils;
import com.cynovia.process.PgpException;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.core.ServiceRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The key service as MailApplication registers it, over the real GpgEngine and gpg1. Each test
 * has a fresh app, so a fresh files folder and keyring; a 1024-bit key takes well under a second.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyServiceImplTest {

    private KeyService keys;
    private ContactRepository contacts;

    @Before
    public void setUp() {
        keys = (KeyService) ServiceRegistry.getService("security");
        contacts = (ContactRepository) ServiceRegistry.getService("contact");
    }

    // "0 = never" in the wizard gives an expiration date of now
    private PgpKey generate(String name, String email, KeyAlgorithm algorithm, String passphrase) throws Exception {
        return keys.generateKeyPair(name, email, "", new Date(), 1024, algorithm, passphrase);
    }

    // a fresh keyring, as on another device; gpg creates the folder again on its next run
    static void wipeKeyring() {
        IoUtils.getInstance().deleteRecursively(new File(RuntimeEnvironment.getApplication().getFilesDir(), ".gnupg"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void masterPasswordIsSetCheckedAndChanged() throws Exception {
        keys.initialize("first");
        assertTrue(keys.isLoggedIn());
        keys.logout();
        try {
            keys.login("wrong");
            fail();
        } catch (PasswordException expected) {
        }
        assertFalse(keys.isLoggedIn());
        keys.login("first");
        assertTrue(keys.isLoggedIn());
        // ChangePasswordActivity through SetPasswordTask: old, then new
        keys.changePassword("first", "second");
        keys.logout();
        keys.login("second");
        assertTrue(keys.isLoggedIn());
    }

    @Test
    public void generatesAKeyPairWithoutExpiry() throws Exception {
        PgpKey key = keys.generateKeyPair("Alice Liddell", "alice@example.org", "home", new Date(), 1024,
                KeyAlgorithm.DSA_ELGAMAL, "pa");
        // the wizard's summary shows getSource() as the key id
        assertEquals("Alice Liddell", key.getName());
        assertEquals("alice@example.org", key.getEmail());
        assertTrue(key.getSource(), key.getSource().matches("[0-9A-F]{8}"));
        assertTrue(key.getFingerprint(), key.getFingerprint().matches("([0-9A-F]{4} +){9}[0-9A-F]{4}"));
        assertTrue(key.getFingerprint().replace(" ", "").endsWith(key.getSource()));
        assertNull(key.getExpirationDate());
        assertEquals(KeyAlgorithm.DSA_ELGAMAL, key.getAlgorithm());
        assertEquals(1024, key.getKeySize());
    }

    @Test
    public void exportsTheKeyPairAndTheKeystoreAndImportsThePairAsTextAndFromTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PgpKey key = generate("Alice", "alice@example.org", KeyAlgorithm.RSA_SIGN_ONLY, "pa");
        // the wizard's owner contact
        Contact me = Contact.create("", "Alice", new EmailAddress("alice@example.org"));
        me.setHasPrivateKey(true);
        me.setPgpKey(key);
        contacts.add(me);

        // ExportKeypairTask, then SaveKeystoreTask
        new KeyFileHelper();
        keys.exportKeyPairFile(me, KeyFileHelper.keyFileFor("alice@example.org"), "filepass");
        File keystore = new File(KeyFileHelper.getDataDir(), "keystore.pgp");
        keys.exportKeyFile(keystore, "storepass");
        assertTrue(read(keystore).startsWith("-----BEGIN PGP MESSAGE-----"));

        // the wizard's import page: the file's text pasted, then the file itself, each with the
        // file's password and the key's passphrase
        File file = KeyFileHelper.getKeyFile("alice@example.org");
        wipeKeyring();
        PgpKey fromText = keys.importKeyPair(read(file), "filepass", "pa");
        assertEquals(key.getSource(), fromText.getSource());
        assertEquals("Alice", fromText.getName());
        wipeKeyring();
        PgpKey fromFile = keys.importKeyPairFile(file, "filepass", "pa");
        assertEquals(key.getSource(), fromFile.getSource());
        assertEquals(key.getFingerprint(), fromFile.getFingerprint());
    }

    @Test
    public void importsKeyFilesWhosePathHoldsASpaceAndAQuote() throws Exception {
        PgpKey key = generate("Alice", "o'hara@example.org", KeyAlgorithm.RSA_SIGN_ONLY, "pa");
        Contact me = Contact.create("", "Alice", new EmailAddress("o'hara@example.org"));
        me.setHasPrivateKey(true);
        me.setPgpKey(key);
        // named as KeyFileHelper names them, in a folder the user picked
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my keys");
        dir.mkdirs();
        File pair = new File(dir, "o'hara@example.org-keypair.asc");
        keys.exportKeyPairFile(me, pair, "filepass");
        File pub = new File(dir, "o'hara@example.org.asc");
        Files.write(pub.toPath(), key.getArmoredKey().getBytes(StandardCharsets.UTF_8));

        wipeKeyring();
        assertEquals(key.getSource(), keys.importPublicKeyFile(pub).getSource());
        wipeKeyring();
        assertEquals(key.getSource(), keys.importKeyPairFile(pair, "filepass", "pa").getSource());
    }

    @Test
    public void deletesAContactsPublicKey() throws Exception {
        // Bob's key as "send my key" mails it, imported from the attachment (ImportContactTask)
        byte[] armored = generate("Bob", "bob@example.org", KeyAlgorithm.DSA_ELGAMAL, "pb")
                .getArmoredKey().getBytes(StandardCharsets.UTF_8);
        wipeKeyring();
        PgpKey bob = keys.importPublicKeyBytes(armored);
        Contact contact = Contact.create("", "Bob", new EmailAddress("bob@example.org"));
        contact.setPgpKey(bob);
        contacts.add(contact);

        contacts.remove(contact);
        try {
            PgpKey.parse(bob.getSource(), null);
            fail();
        } catch (PgpException expected) {
        }
    }
}
