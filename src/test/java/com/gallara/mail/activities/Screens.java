package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.gallara.mail.TestAccount;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.stub.ContactsProvider;
import com.icegreen.greenmail.util.GreenMail;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens: a GreenMail server on 127.0.0.1, the contacts stand-in, typing, clicking, waiting. */
public abstract class Screens {
    protected static final String EMAIL = TestAccount.EMAIL;
    protected static final String MAIL_PASSWORD = TestAccount.MAIL_PASSWORD;
    protected GreenMail mail;
    protected int imap, pop3, smtp;
    ContactsProvider contacts;

    @Before
    public void startServers() throws Exception {
        mail = TestAccount.startMail();
        imap = mail.getImap().getPort(); pop3 = mail.getPop3().getPort(); smtp = mail.getSmtp().getPort();
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopServers() {
        mail.stop();
        contacts.shutdown();
        TestAccount.stopBackgroundWork();
    }

    /** A system contact with an email and a phone number, as the contacts app stores it. */
    static void addSystemContact(String name, String email, String phone) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("has_phone_number", 1);
        long id = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, c).getLastPathSegment());
        insertData(ContactsContract.CommonDataKinds.Email.CONTENT_URI, id, email);
        insertData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id, phone);
    }

    private static void insertData(android.net.Uri uri, long contactId, String data1) {
        ContentValues d = new ContentValues();
        d.put("contact_id", contactId);
        d.put("data1", data1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, d);
    }

    /** An account on the GreenMail servers, saved as the wizard saves it, and logged out. */
    protected void saveAccount() throws Exception {
        TestAccount.create(mail, Protocol.IMAP);
        ((KeyService) ServiceRegistry.getService("security")).logout();
    }

    /** Starts the launcher screen and opens the screen it started; asserts which one that is. */
    static Activity launch(Class<? extends Activity> expected) {
        return next(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), expected);
    }

    /** Opens the screen that activity started, as Android would; asserts which one that is. */
    static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work posts its results there). */
    static void waitFor(BooleanSupplier condition) {
        TestAccount.await(condition);
    }
}
