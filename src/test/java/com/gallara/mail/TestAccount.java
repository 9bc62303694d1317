package com.gallara.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gallara.mail.account.Credentials;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.account.ServerConfig;
import com.gallara.mail.activities.tasks.AccountSetup;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.view.SessionActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: GreenMail on 127.0.0.1 (SMTP and IMAP or POP3, free ports, no SSL) and the
 * account of "alice@example.org" set up the way the setup wizard does it, through AccountSetup's
 * tasks: master password, servers, owner contact, a generated key pair, account saved.
 */
public final class TestAccount {

    public static final String EMAIL = "alice@example.org";
    public static final String PASSWORD = "app-password";
    public static final String MAIL_PASSWORD = "mail-password";
    public static final String PASSPHRASE = "key-passphrase";

    public final GreenMail mail;
    public final Activity activity;
    private final List<Integer> codes = new ArrayList<>();

    private TestAccount(Protocol incoming) throws IOException {
        freshStatics();
        mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(freePort(), "127.0.0.1", "smtp"),
                new ServerSetup(freePort(), "127.0.0.1", incoming == Protocol.IMAP ? "imap" : "pop3")});
        mail.start();
        mail.setUser(EMAIL, EMAIL, MAIL_PASSWORD);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts GreenMail and sets the account up against it; stop mail after the test. */
    public static TestAccount create(Protocol incoming) throws IOException {
        TestAccount account = new TestAccount(incoming);
        account.setUp(incoming);
        return account;
    }

    /**
     * Robolectric keeps the app's statics from one test to the next: the CronPool, whose tasks
     * (found by name for runNow and cancel) would stay the first test's, and SessionActivity's
     * sets of screens. Starts this test's application again on a new CronPool, no screen counted.
     */
    private static void freshStatics() {
        try {
            Field pool = CronPool.class.getDeclaredField("instance");
            Field executor = CronPool.class.getDeclaredField("executor");
            pool.setAccessible(true);
            executor.setAccessible(true);
            ((ExecutorService) executor.get(CronPool.getInstance())).shutdownNow();
            pool.set(null, null);
            for (String name : new String[] {"activeActivities", "allActivities", "wasSingleActive"}) {
                Field field = SessionActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else {
                    ((Set<?>) field.get(null)).clear();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    private void setUp(Protocol protocol) {
        AccountSetup setup = new AccountSetup(activity, new Handler(Looper.getMainLooper(), msg -> codes.add(msg.what)));
        setup.setPassword(PASSWORD);
        int port = protocol == Protocol.IMAP ? mail.getImap().getPort() : mail.getPop3().getPort();
        setup.getAccount().setIncoming(server(new IncomingServer(protocol), port));
        setup.getAccount().setOutgoing(server(new OutgoingServer(), mail.getSmtp().getPort()));
        setup.setContact(Contact.create("Alice", "Smith", new EmailAddress(EMAIL)));
        // The wizard's key pages: user id, email, comment, expiry; then size, algorithm, passphrase.
        setup.setEmail("Alice Smith");
        setup.setServer(EMAIL);
        setup.setUsername("test");
        setup.setCreationDate(new Date(System.currentTimeMillis() + 365L * 86400000L));
        setup.setKeyLength(1024);
        setup.setKeypair(KeyAlgorithm.DSA_ELGAMAL);
        setup.setKeyId(PASSPHRASE);
        setup.generateKeypair();
        awaitCode(5);
        setup.saveAccount();
        awaitCode(1);
    }

    private static <T extends ServerConfig> T server(T server, int port) {
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setAuthenticator(new Credentials(EMAIL, MAIL_PASSWORD));
        return server;
    }

    private void awaitCode(int code) {
        await(() -> codes.contains(code));
    }

    /** Runs the main looper until done holds, for at most a minute. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Armored public key of a new key pair (1024-bit DSA/ElGamal, one year) that gpg1 makes outside the app. */
    public static String publicKey(String name, String email) throws IOException, InterruptedException {
        String home = Files.createTempDirectory("gpg").toString();
        Process gen = new ProcessBuilder("gpg1", "--homedir", home, "--batch", "--gen-key").redirectErrorStream(true).start();
        try (OutputStream in = gen.getOutputStream()) {
            in.write(("Key-Type: DSA\nKey-Length: 1024\nSubkey-Type: ELG-E\nSubkey-Length: 1024\nName-Real: " + name
                    + "\nName-Email: " + email + "\nExpire-Date: 1y\n%commit\n").getBytes("UTF-8"));
        }
        gen.getInputStream().readAllBytes();
        gen.waitFor();
        Process export = new ProcessBuilder("gpg1", "--homedir", home, "--armor", "--export", email).start();
        return new String(export.getInputStream().readAllBytes(), "UTF-8");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
