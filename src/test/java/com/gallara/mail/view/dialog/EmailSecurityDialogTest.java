/*
 * Generates a real DSA/ElGamal key pair through the key service registered as "security" and
 * attaches it to a contact. It then opens the email security dialog for that signer and checks the
 * name, email, fingerprint and expiry it displays. The dialog fills these in after showing a
 * progress bar, so the test waits before reading them.
 */
package com.gallara.mail.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.core.keys.KeyService;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailSecurityDialogTest {

    @Test
    public void showsTheSignersKeyWithoutExpiry() throws Exception {
        KeyService keys = (KeyService) ServiceRegistry.getService("security");
        Contact signer = Contact.create("", "Alice", new EmailAddress("alice@example.org"));
        signer.setPgpKey(keys.generateKeyPair("Alice Liddell", "alice@example.org", "home", new Date(), 1024,
                KeyAlgorithm.DSA_ELGAMAL, "pa"));
        EmailSecurityDialog dialog = new EmailSecurityDialog(signer, true, Robolectric.setupActivity(Activity.class));
        dialog.show();
        // Polls at most 200 times with 10 ms sleeps, about two seconds, idling the main looper
        // each round so posted results reach the views; it stops early once the progress bar
        // hides.
        for (int i = 0; i < 200 && dialog.findViewById(R.id.keyInfosProgressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Alice Liddell", text(dialog, R.id.keyNameTextView));
        assertEquals("alice@example.org", text(dialog, R.id.keyEmailTextView));
        String fingerprint = text(dialog, R.id.keyFingerprintTextView);
        // Spaces are stripped so the fingerprint's tail can be compared with the contact's key id.
        assertTrue(fingerprint, fingerprint.replace(" ", "").endsWith(signer.getKeyId()));
        // The key was generated with the current date as expiration, which the dialog shows as
        // Never.
        assertEquals("Never", text(dialog, R.id.keyExpirationTextView));
    }

    /**
     * Assumes every id passed names a TextView in the dialog's layout.
     */
    private static String text(EmailSecurityDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
