/*
 * Drives the settings list through each row's screen and checks the lasting effect of each: a
 * password change, a changed account configuration used by the next sync, the session duration,
 * key pair and keystore exports that gpg1 can read back, and a wipe of all data. The open helper
 * taps a row, checks which screen it started and builds that screen. The type and validate helpers
 * fill fields and press the screen's validate menu item. awaitDialog waits for asynchronous
 * errors, and gpgImport runs exported files through a fresh gpg1 keyring.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.TestAccount;
import com.gallara.mail.a.message.MessageSet;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.activities.tasks.MailboxPresenter;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.PasswordException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AccountTest {

    // Rows of the settings list, in display order.
    private static final int CHANGE_PASSWORD = 0, ACCOUNT = 1, SESSION = 3, EXPORT_KEYPAIR = 4, EXPORT_KEYSTORE = 5, WIPE = 6;

    /**
     * The settings screen is rebuilt before each test, so every test starts from the list.
     */
    private SettingsActivity settings;
    private KeyService keys;

    @Before
    public void setUp() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        keys = (KeyService) ServiceRegistry.getService("security");
    }

    /** Taps a settings row and starts the screen it opens. */
    private <T extends Activity> T open(int row, Class<T> type) {
        // populateItems lays out the list rows so performItemClick can find the row's view. The
        // started intent is then taken and checked before building the screen with it, so the
        // screen gets the intent's extras.
        ListView list = (ListView) settings.findViewById(R.id.settingsListView);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Every settings screen is confirmed through its validate menu item rather than a button.
     */
    private static void validate(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.validateItem);
    }

    /** Waits for a dialog showing the message. */
    private static AlertDialog awaitDialog(Activity activity, int messageId) {
        // The dialog may appear after background work, so this polls the latest dialog. The
        // message is compared through String.valueOf because the shadow returns a CharSequence.
        String message = activity.getString(messageId);
        TestAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether a fresh gpg1 keyring imports the file (after decrypting it with password, if any). */
    private static String gpgImport(File file, String password) throws Exception {
        // A new temporary home directory means the import summary counts only the keys in this
        // file.
        String home = Files.createTempDirectory("gpg").toString();
        // With no password the file is piped as it is. With a password, gpg1 decrypts it first
        // with that passphrase, and the result feeds the import.
        String decrypt = password == null ? "cat " + file : "gpg1 --homedir " + home + " --batch --passphrase " + password + " -d " + file;
        // stderr is merged into stdout because gpg writes its import summary to stderr. The output
        // is read fully before waitFor, so the process cannot stall on a full pipe.
        Process gpg = new ProcessBuilder("sh", "-c", decrypt + " | gpg1 --homedir " + home + " --batch --import")
                .redirectErrorStream(true).start();
        String out = new String(gpg.getInputStream().readAllBytes(), "UTF-8");
        gpg.waitFor();
        return out;
    }

    @Test
    public void changesPasswordOnlyWithTheRightOldOneAndAMatchingConfirmation() throws Exception {
        // Three attempts in order. A wrong old password shows an error dialog, a confirmation that
        // does not match sets a field error, and the right pair finishes the screen.
        ChangePasswordActivity screen = open(CHANGE_PASSWORD, ChangePasswordActivity.class);
        type(screen, R.id.oldPasswordEditText, "wrong");
        type(screen, R.id.newPasswordEditText, "new-password");
        type(screen, R.id.confirmPasswordEditText, "new-password");
        validate(screen);
        awaitDialog(screen, R.string.login_invalid_old_password);

        type(screen, R.id.oldPasswordEditText, TestAccount.PASSWORD);
        type(screen, R.id.confirmPasswordEditText, "other");
        validate(screen);
        // The mismatch error is set on the confirmation field when validate is pressed, so no wait
        // is needed.
        assertEquals(screen.getString(R.string.password_mismatch), ((EditText) screen.findViewById(R.id.confirmPasswordEditText)).getError().toString());

        type(screen, R.id.confirmPasswordEditText, "new-password");
        validate(screen);
        TestAccount.await(screen::isFinishing);
        // Logging out and back in shows the stored password really changed: the old one throws
        // PasswordException and the new one unlocks.
        keys.logout();
        try {
            keys.login(TestAccount.PASSWORD);
            fail("old password still accepted");
        } catch (PasswordException expected) {
        }
        keys.login("new-password");
        assertTrue(keys.isLoggedIn());
    }

    @Test
    public void savesTheAccountConfigurationUsedByTheNextSync() throws Exception {
        int port;
        // Port 0 asks the system for a free port. The socket is closed right away so the second
        // GreenMail server can bind to that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail other = new GreenMail(new ServerSetup(port, "127.0.0.1", "imap"));
        other.start();
        try {
            // The delivered message exists only on this second server, so finding one thread later
            // proves the sync used the newly saved port.
            other.setUser(TestAccount.EMAIL, TestAccount.EMAIL, TestAccount.MAIL_PASSWORD)
                    .deliver(GreenMailUtil.createTextEmail(TestAccount.EMAIL, "bob@example.org", "On the new server", "Hello", other.getImap().getServerSetup()));
            AccountConfigurationActivity screen = open(ACCOUNT, AccountConfigurationActivity.class);
            // Only the first name and incoming port are changed. The last name "Smith" is kept
            // from the existing account, as the owner assertion expects.
            type(screen, R.id.accountConfigFirstNameEditText, "Alicia");
            type(screen, R.id.accountConfigIncomingPortEditText, String.valueOf(port));
            validate(screen);
            TestAccount.await(screen::isFinishing);
            assertEquals(port, ((AccountStore) ServiceRegistry.getService("account")).getAccount().incoming.port);
            assertEquals("Alicia Smith", ((ContactRepository) ServiceRegistry.getService("contact")).getOwner().getDisplayName());

            List<MessageSet> threads = new ArrayList<>();
            // The handler keeps only messages whose what is 1 and stores their MessageSet. The
            // callback's boolean is true once a set is added.
            new MailboxPresenter(new Handler(Looper.getMainLooper(), msg -> msg.what == 1 && threads.add((MessageSet) msg.obj)), settings)
                    .loadMailbox("INBOX", true, true, null);
            TestAccount.await(() -> !threads.isEmpty());
            // One thread, holding the single message delivered to the second server.
            assertEquals(1, threads.get(0).size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void savesTheSessionDuration() {
        SessionDurationActivity screen = open(SESSION, SessionDurationActivity.class);
        // The field first shows "1". Reopening the screen after saving must show "15", so the
        // value was stored.
        assertEquals("1", ((EditText) screen.findViewById(R.id.sessionDurationEditText)).getText().toString());
        type(screen, R.id.sessionDurationEditText, "15");
        validate(screen);
        TestAccount.await(screen::isFinishing);
        assertEquals("15", ((EditText) open(SESSION, SessionDurationActivity.class).findViewById(R.id.sessionDurationEditText)).getText().toString());
    }

    @Test
    public void exportsMyKeyPairWithAndWithoutPasswordAndTheKeystore() throws Exception {
        // Without the SD card the export screens do not open.
        ListView list = (ListView) settings.findViewById(R.id.settingsListView);
        // External storage is not mounted yet, so tapping the export row starts no screen and only
        // shows the sdcard toast.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(EXPORT_KEYPAIR);
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.sdcard_needed), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The export file's path is taken once and reused for both exports, so the second export
        // replaces the first.
        File keyPair = KeyFileHelper.keyFileFor(TestAccount.EMAIL);
        ExportUserKeypairActivity screen = open(EXPORT_KEYPAIR, ExportUserKeypairActivity.class);
        validate(screen);
        TestAccount.await(screen::isFinishing);
        // The first argument is only the failure message, so gpgImport runs a second time to
        // produce it.
        assertTrue(gpgImport(keyPair, null), gpgImport(keyPair, null).contains("secret keys imported: 1"));

        screen = open(EXPORT_KEYPAIR, ExportUserKeypairActivity.class);
        type(screen, R.id.exportUserKeypairPasswordEditText, "file-password");
        validate(screen);
        TestAccount.await(screen::isFinishing);
        // With a file password, the file must not hold an armored private key block, yet it must
        // import after gpg1 decrypts it with that password.
        assertFalse(new String(Files.readAllBytes(keyPair.toPath()), "UTF-8").contains("BEGIN PGP PRIVATE KEY BLOCK"));
        assertTrue(gpgImport(keyPair, "file-password").contains("secret keys imported: 1"));

        ExportKeystoreActivity keystore = open(EXPORT_KEYSTORE, ExportKeystoreActivity.class);
        validate(keystore);
        TestAccount.await(keystore::isFinishing);
        // The keystore export goes to keystore.pgp in the data directory, and importing it must
        // list the account's user id.
        String imported = gpgImport(new File(KeyFileHelper.getDataDir(), "keystore.pgp"), null);
        assertTrue(imported, imported.contains("<" + TestAccount.EMAIL + ">\" imported"));
    }

    @Test
    public void wipesAllDataWithTheRightPasswordOnly() throws Exception {
        // Validate opens a confirmation dialog, and its positive button starts the wipe. With a
        // wrong password, only an error dialog follows and the account remains.
        WipeDataActivity screen = open(WIPE, WipeDataActivity.class);
        type(screen, R.id.wipeDataPasswordEditText, "wrong");
        validate(screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog(screen, R.string.login_invalid_password);
        assertTrue(((AccountStore) ServiceRegistry.getService("account")).exists());

        type(screen, R.id.wipeDataPasswordEditText, TestAccount.PASSWORD);
        validate(screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent in place, so the wait does not consume what
        // the next line reads.
        TestAccount.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent wizard = shadowOf(screen).getNextStartedActivity();
        assertEquals(InitializationActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard is started with FLAG_ACTIVITY_CLEAR_TASK, which clears the existing task.
        assertTrue((wizard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // After the wipe, the account's key is gone from the keyring, the db directory is empty
        // and the contact repository has no owner.
        assertFalse(ContactsListActivityTest.inKeyring(screen, TestAccount.EMAIL));
        assertEquals(0, screen.getDir("db", 0).list().length);
        assertNull(((ContactRepository) ServiceRegistry.getService("contact")).getOwner());
        MailDrop.bobKey(); // the wizard makes a key pair again
        // With no saved account, the launcher opens the setup wizard.
        BootstrapActivity start = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        assertEquals(InitializationActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
