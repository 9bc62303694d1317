package com.gallara.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallara.mail.stub.ContactsProvider;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's run command (mvn -B -o test -Dtest=LaunchApp; not a test, so a plain mvn test skips
 * it): starts the app under Robolectric as Android does, from the manifest's launcher activity with
 * the manifest's application, a GreenMail server on 127.0.0.1 and two system contacts in the
 * contacts stand-in, follows the screens that forward and finish, and prints the screen that opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        GreenMail mail = TestAccount.startMail();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[] { "Bob Durand", "Carla Diaz" }) {
            ContentValues row = new ContentValues();
            row.put("display_name", name);
            String id = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row).getLastPathSegment();
            row = new ContentValues();
            row.put("contact_id", id);
            row.put("data1", name.split(" ")[0].toLowerCase() + "@example.test");
            app.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, row);
        }
        System.out.println("application: " + app.getClass().getName());
        System.out.println("mail server: GreenMail on 127.0.0.1, imap " + mail.getImap().getPort()
                + ", pop3 " + mail.getPop3().getPort() + ", smtp " + mail.getSmtp().getPort());

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        System.out.println("launcher: " + launcher.name);
        Activity screen = null;
        while (screen == null || screen.isFinishing()) {
            if (screen != null) {
                intent = shadowOf(screen).getNextStartedActivity();
                System.out.println("  started " + intent.getComponent().getClassName() + " and finished");
            }
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
        System.out.println("screen: " + screen.getClass().getName());
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        System.out.println("title: " + bar.getTitle() + (bar.isShowing() ? "" : " (action bar hidden)"));
        print(screen.findViewById(android.R.id.content));
        mail.stop();
    }

    /** Prints the text of every shown text view (buttons too), top to bottom. */
    static void print(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
