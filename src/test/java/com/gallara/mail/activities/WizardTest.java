/*
 * Runs the setup wizard started from the launcher through its pages, as a user would.
 * toAccountInfos and toKeypairChoice move page by page, waiting on wizard.currentPage after each
 * step, and stop on the key choice page. Each test then takes the generated or imported key path.
 * finish passes the summary and contacts pages, then reads the saved account back through a fresh
 * registry and login. A third test checks that a page rejects bad input and stays where it is.
 * armoredKeyPair and gpg make a real key with gpg1 for the import path.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.gallara.mail.R;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.activities.keypairs.*;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.view.WizardPage;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the setup wizard from the launcher, driven through its pages' views. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends Screens {
    /**
     * The wizard under test. It is set by toAccountInfos or by the refusal test.
     */
    InitializationActivity wizard;

    void next() { click(wizard, R.id.nextWizardButton); }

    /**
     * Page changes may lag a click, so this waits until the current page is an instance of the
     * given class.
     */
    void on(Class<? extends WizardPage> page) {
        waitFor(() -> page.isInstance(wizard.currentPage));
    }

    /** Welcome, app password; account details typed on their page. */
    void toAccountInfos(String confirmation) {
        // The wizard opens on a welcome page, so one next() reaches the password page. The
        // confirmation is a parameter so a caller can choose it.
        wizard = (InitializationActivity) launch(InitializationActivity.class);
        next();
        on(PasswordFragment.class);
        type(wizard, R.id.accountCreationPasswordEditView, "app-pw");
        type(wizard, R.id.accountCreationPasswordConfirmationEditText, confirmation);
        next();
        on(AccountInfosFragment.class);
        type(wizard, R.id.accountCreationFirstNameEditText, "Alice");
        type(wizard, R.id.accountCreationLastNameEditText, "Martin");
        type(wizard, R.id.accountCreationEmailEditView, EMAIL);
        type(wizard, R.id.accountPasswordEditText, MAIL_PASSWORD);
    }

    /** Then the incoming and outgoing servers, each validated against GreenMail. */
    void toKeypairChoice(boolean pop3) {
        // The confirmation matches the app password, so the password page lets the wizard move on.
        toAccountInfos("app-pw");
        next();
        on(IncomingServerFragment.class);
        ((Spinner) wizard.findViewById(R.id.accountCreationIncomingServerTypeSpinner)).setSelection(pop3 ? 1 : 0);
        idle();
        type(wizard, R.id.accountCreationHostEditView, "127.0.0.1");
        // The boolean parameter pop3 hides the pop3 port field of the same name, so this.pop3 is
        // needed to read the port number.
        type(wizard, R.id.accountCreationPortEditText, String.valueOf(pop3 ? this.pop3 : imap));
        next();
        on(OutgoingServerFragment.class);
        type(wizard, R.id.accountCreationHostEditView, "127.0.0.1");
        type(wizard, R.id.accountCreationPortEditText, String.valueOf(smtp));
        next();
        on(KeypairChoiceFragment.class);
    }

    /** The key summary, the contacts page, finish: the mailbox opens; returns the saved account's incoming server. */
    IncomingServer finish(String title, boolean importContacts) throws Exception {
        // The summary page's title shows which key path was taken, and its name, email and
        // fingerprint come from the key used.
        on(UserKeyPairSummaryFragment.class);
        assertEquals(title, wizard.getSupportActionBar().getTitle());
        assertEquals("Alice Martin", text(wizard, R.id.userKeyPairNameView));
        assertEquals(EMAIL, text(wizard, R.id.userKeyPairEmailView));
        // The fingerprint must be ten groups of four uppercase hex digits (40 digits in all), with
        // spaces between groups.
        assertTrue(text(wizard, R.id.userKeyPairFingerprintView).matches("[0-9A-F]{4}( +[0-9A-F]{4}){9}"));
        next();
        on(ImportContactsFragment.class);
        // Importing is optional. When it is chosen, the test waits for the success text before
        // ending the wizard.
        if (importContacts) {
            click(wizard, R.id.importContactsButton);
            waitFor(() -> wizard.findViewById(R.id.importContactsSuccessTextView).isShown());
        }
        click(wizard, R.id.terminateWizardButton);
        waitFor(wizard::isFinishing);
        next(wizard, EmailActivity.class);
        // read back as the next start does: the password unlocks the master key, then the account
        ServiceRegistry.init(RuntimeEnvironment.getApplication());
        ((KeyService) ServiceRegistry.getService("security")).login("app-pw");
        // The owner's email and the returned incoming server come from storage that only opens
        // after login with "app-pw".
        assertEquals(EMAIL, ((ContactRepository) ServiceRegistry.getService("contact")).getOwner().getEmail().toString());
        return ((AccountStore) ServiceRegistry.getService("account")).getAccount().incoming;
    }

    @Test
    public void imapAndGeneratedKey() throws Exception {
        // The system contact is added before the wizard, so the contacts page has Bob to import.
        // The last assertion finds him by email.
        addSystemContact("Bob Durand", "bob@example.test", "+33 1 23");
        toKeypairChoice(false);
        next();
        on(KeypairGenInfosFragment.class);
        // An expiration of "1" is typed on the key generation page, and the key size and algorithm
        // are picked on the next page.
        type(wizard, R.id.userKeyPairGenExpirationEditText, "1");
        next();
        on(KeypairSecurityFragment.class);
        ((Spinner) wizard.findViewById(R.id.userKeyPairGenKeySizeSpinner)).setSelection(0);
        ((Spinner) wizard.findViewById(R.id.userKeyPairGenAlgoSpinner)).setSelection(2);
        next();
        IncomingServer in = finish("Key pair generated", true);
        assertEquals(Protocol.IMAP, in.protocol);
        assertEquals(imap, in.port);
        assertNotNull(((ContactRepository) ServiceRegistry.getService("contact")).findByEmail("bob@example.test"));
    }

    @Test
    public void pop3AndImportedKey() throws Exception {
        // The key is made before the wizard starts, because gpg1 is slow and its armored text is
        // needed on the import page.
        String armored = armoredKeyPair();
        toKeypairChoice(true);
        // The import button sets the import path, so the next() after it leads to the import page
        // instead of generation.
        click(wizard, R.id.userKeyPairImportButton);
        next();
        on(KeypairImportFragment.class);
        type(wizard, R.id.userKeyPairImportPgpEditText, armored);
        next();
        IncomingServer in = finish("Key pair imported", false);
        assertEquals(Protocol.POP3, in.protocol);
        assertEquals(pop3, in.port);
    }

    @Test
    public void mismatchedPasswordEmptyFieldAndBadPortAreRefused() throws Exception {
        wizard = (InitializationActivity) launch(InitializationActivity.class);
        next();
        on(PasswordFragment.class);
        type(wizard, R.id.accountCreationPasswordEditView, "app-pw");
        type(wizard, R.id.accountCreationPasswordConfirmationEditText, "app-pq");
        next();
        assertTrue(wizard.currentPage instanceof PasswordFragment);
        assertEquals("The passwords do not match.", String.valueOf(((android.widget.EditText) wizard.findViewById(R.id.accountCreationPasswordConfirmationEditText)).getError()));
        type(wizard, R.id.accountCreationPasswordConfirmationEditText, "app-pw");
        next();
        on(AccountInfosFragment.class);
        type(wizard, R.id.accountCreationEmailEditView, EMAIL);
        next();
        assertTrue(wizard.currentPage instanceof AccountInfosFragment);
        assertEquals("This field is required.", String.valueOf(((android.widget.EditText) wizard.findViewById(R.id.accountCreationFirstNameEditText)).getError()));
        type(wizard, R.id.accountCreationFirstNameEditText, "Alice");
        type(wizard, R.id.accountCreationLastNameEditText, "Martin");
        type(wizard, R.id.accountPasswordEditText, MAIL_PASSWORD);
        next();
        on(IncomingServerFragment.class);
        type(wizard, R.id.accountCreationHostEditView, "127.0.0.1");
        ((android.widget.EditText) wizard.findViewById(R.id.accountCreationPortEditText)).setText("99999999999");
        next();
        assertTrue(wizard.currentPage instanceof IncomingServerFragment);
        assertEquals("This is not a valid port number.", String.valueOf(((android.widget.EditText) wizard.findViewById(R.id.accountCreationPortEditText)).getError()));
    }

    /** A key pair with an expiry date made by gpg1 in a temporary keyring, exported as armored text. */
    static String armoredKeyPair() throws Exception {
        // gpg1 generates the key in batch mode from these parameters inside a temporary keyring:
        // RSA, 1024 bits, expiring in one year.
        File home = Files.createTempDirectory("gpg").toFile();
        gpg(home, "Key-Type: RSA\nKey-Length: 1024\nName-Real: Alice Martin\nName-Email: " + EMAIL + "\nExpire-Date: 1y\n%commit\n", "--gen-key");
        // The secret key block comes before the public key block, and both are joined into one
        // text.
        return gpg(home, null, "--armor", "--export-secret-keys") + gpg(home, null, "--armor", "--export");
    }

    static String gpg(File home, String input, String... args) throws Exception {
        // gpg1 is run from a fixed path with its own home directory and batch mode, so it never
        // prompts.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/gpg1", "--homedir", home.getPath(), "--batch", "--no-secmem-warning"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectError(Redirect.DISCARD).start();
        // The input is written and stdin is always closed, so gpg sees the end of its input even
        // when there is none.
        if (input != null) p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
