package com.gallara.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.account.Credentials;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.account.ServerConfig;
import com.gallara.mail.activities.tasks.AccountSetup;
import com.gallara.mail.activities.tasks.LoginManager;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.core.tasks.CronPool;
import com.icegreen.greenmail.store.MailFolder;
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
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: GreenMail on 127.0.0.1 (SMTP, IMAP and POP3, free ports, no SSL) and the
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

    private TestAccount(GreenMail mail, Protocol incoming) {
        this.mail = mail;
        freshStatics();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        setUp(incoming);
    }

    /** GreenMail with SMTP, IMAP and POP3 on free ports of 127.0.0.1 and the user's mailbox. */
    public static GreenMail startMail() throws IOException {
        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(freePort(), "127.0.0.1", "smtp"),
                new ServerSetup(freePort(), "127.0.0.1", "imap"),
                new ServerSetup(freePort(), "127.0.0.1", "pop3")});
        mail.start();
        mail.setUser(EMAIL, EMAIL, MAIL_PASSWORD);
        return mail;
    }

    /** Starts GreenMail and sets the account up against it; stop mail after the test. */
    public static TestAccount create(Protocol incoming) throws IOException {
        return create(startMail(), incoming);
    }

    /** Sets the account up against the given servers. */
    public static TestAccount create(GreenMail mail, Protocol incoming) {
        return new TestAccount(mail, incoming);
    }

    /** Starts the app's services anew, as a new process does, and logs in through the login task. */
    public void restart() {
        CronPool.getInstance().cancel("sending.pool");
        ServiceRegistry.init(activity.getApplication());
        awaitPoolStart();
        codes.clear();
        new LoginManager(new Handler(Looper.getMainLooper(), msg -> codes.add(msg.what)), activity).login(PASSWORD);
        awaitCode(1);
    }

    /**
     * CronPool keeps the first task of each name, so the old services' "sending.pool" is cancelled
     * before init schedules the new one. That one runs at once, with nobody logged in: waits until
     * that run is over, as a login comes long after the start, so that it does not overlap the
     * login's run of the pool.
     */
    private static void awaitPoolStart() {
        try {
            Field tasks = CronPool.class.getDeclaredField("tasks");
            tasks.setAccessible(true);
            ScheduledFuture<?> pool = (ScheduledFuture<?>) ((Map<?, ?>) tasks.get(CronPool.getInstance()))
                    .get(((MessageStore) ServiceRegistry.getService("message")).getPool());
            await(() -> pool.getDelay(TimeUnit.MILLISECONDS) > 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric keeps the app's statics from one test to the next: the CronPool, whose tasks
     * (found by name for runNow and cancel) would stay the first test's, and SessionActivity's
     * sets of screens. Starts this test's application again on a new CronPool, no screen counted.
     */
    private static void freshStatics() {
        stopBackgroundWork();
        try {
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

    /** Stops the mail servers and the app's background work at the end of a test. */
    public void stop() {
        mail.stop();
        stopBackgroundWork();
    }

    /**
     * Stops the CronPool's tasks (auto fetch, sending pool) and waits for a run still going, so
     * that none posts to a screen once its test is over; the next application's start makes a new
     * pool.
     */
    public static void stopBackgroundWork() {
        try {
            Field pool = CronPool.class.getDeclaredField("instance");
            Field executor = CronPool.class.getDeclaredField("executor");
            pool.setAccessible(true);
            executor.setAccessible(true);
            if (pool.get(null) != null) {
                ExecutorService service = (ExecutorService) executor.get(pool.get(null));
                service.shutdownNow();
                assertTrue("a run goes on", service.awaitTermination(60, TimeUnit.SECONDS));
                pool.set(null, null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void setUp(Protocol protocol) {
        AccountSetup setup = new AccountSetup(activity, new Handler(Looper.getMainLooper(), msg -> codes.add(msg.what)));
        setup.setPassword(PASSWORD);
        int port = protocol == Protocol.IMAP ? mail.getImap().getPort() : mail.getPop3().getPort();
        setup.getAccount().setIncoming(server(new IncomingServer(protocol), port));
        setup.getAccount().setOutgoing(server(new OutgoingServer(), mail.getSmtp().getPort()));
        setup.setContact(Contact.create("Alice", "Smith", new EmailAddress(EMAIL)));
        // The wizard's key pages: user id, email, comment, expiry; then size, algorithm, passphrase.
        setup.setName("Alice Smith");
        setup.setEmail(EMAIL);
        setup.setComments("test");
        setup.setExpirationDate(new Date(System.currentTimeMillis() + 365L * 86400000L));
        setup.setKeyLength(1024);
        setup.setAlgorithm(KeyAlgorithm.DSA_ELGAMAL);
        setup.setPassphrase(PASSPHRASE);
        setup.generateKeypair();
        awaitCode(5);
        setup.saveAccount();
        awaitCode(1);
        // the set-up's progress dialogs are no screen's
        ShadowAlertDialog.reset();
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

    /** Delivers a text mail from bob to alice's INBOX on the server. */
    public void deliver(String subject, String text, String messageId, String references, long date)
            throws MessagingException {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("bob@example.org");
        message.setRecipients(Message.RecipientType.TO, EMAIL);
        message.setSubject(subject);
        message.setText(text);
        message.setSentDate(new Date(date));
        message.saveChanges();
        message.setHeader("Message-ID", messageId);
        if (references != null) {
            message.setHeader("References", references);
        }
        mail.getUserManager().getUser(EMAIL).deliver(message);
    }

    /** Alice's folder on the IMAP server, or null when it does not exist. */
    public MailFolder folder(String name) {
        return mail.getManagers().getImapHostManager().getFolder(mail.getUserManager().getUser(EMAIL), name);
    }

    /** A main-looper handler that keeps each message's obj under its code (what). */
    public static Handler recorder(java.util.Map<Integer, Object> results) {
        return new Handler(Looper.getMainLooper(), msg -> {
            results.put(msg.what, msg.obj);
            return true;
        });
    }

    /** Armored public key of a new key pair (1024-bit DSA/ElGamal, no expiry) that gpg1 makes outside the app. */
    public static String publicKey(String name, String email) throws IOException, InterruptedException {
        String home = Files.createTempDirectory("gpg").toString();
        Process gen = new ProcessBuilder("gpg1", "--homedir", home, "--batch", "--gen-key").redirectErrorStream(true).start();
        try (OutputStream in = gen.getOutputStream()) {
            in.write(("Key-Type: DSA\nKey-Length: 1024\nSubkey-Type: ELG-E\nSubkey-Length: 1024\nName-Real: " + name
                    + "\nName-Email: " + email + "\nExpire-Date: 0\n%commit\n").getBytes("UTF-8"));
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
