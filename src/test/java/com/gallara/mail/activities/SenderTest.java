/*
 * Checks that the message viewer links a known sender to that contact's details screen and an
 * unknown recipient to a prefilled contact editor. The test stores Bob as a contact, puts a
 * message from Bob to Carol in the inbox, and opens its thread through Viewer. Once the header and
 * body are shown, the header's overflow menu opens ContactInfosActivity, and a tap on a recipient
 * opens ContactEditorActivity. The helper next builds each started screen from the intent that the
 * viewer activity fired.
 */
package com.gallara.mail.activities;

import static com.gallara.mail.TestAccount.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenderTest extends AccountTest {

    @Test
    public void knownSenderOpensTheContactAndUnknownRecipientTheEditor() throws Exception {
        ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
        // Bob is added and saved before the message arrives, so he is already a stored contact
        // when the viewer loads the header.
        contacts.add(Contact.create("Bob", "Jones", new EmailAddress(MailDrop.BOB)));
        contacts.save();
        MimeMessage message = MailDrop.text("Bob Jones <bob@example.org>", "Plan", "Let us meet", 1);
        // Carol is not a contact. The editor later splits her three-word display name into first
        // name "Carol" and last name "Ann White", which is what the final assertions expect.
        message.addRecipients(Message.RecipientType.TO, "Carol Ann White <carol@example.org>");
        MailDrop.put(account, "INBOX", message, false);
        Viewer viewer = new Viewer(1);
        // Viewer.text returns null until a row is laid out, so the wait needs both the sender in
        // the header row and a non-empty body in the content row.
        await(() -> "Bob Jones".equals(viewer.text(0, false, R.id.headersFromTextView))
                && viewer.text(0, true, R.id.emailBodyTextView) != null && !viewer.text(0, true, R.id.emailBodyTextView).isEmpty());

        viewer.popup(0, R.id.headersContactItem);
        Activity infos = next(viewer, ContactInfosActivity.class);
        assertEquals(MailDrop.BOB, ((TextView) infos.findViewById(R.id.contactEmailTextView)).getText().toString());

        ((ViewGroup) viewer.row(0, true).findViewById(R.id.emailRecipientsListView)).getChildAt(1).performClick();
        Activity editor = next(viewer, ContactEditorActivity.class);
        assertEquals("carol@example.org", ((TextView) editor.findViewById(R.id.contactEmailEditText)).getText().toString());
        assertEquals("Carol", ((TextView) editor.findViewById(R.id.contactFirstNameEditText)).getText().toString());
        assertEquals("Ann White", ((TextView) editor.findViewById(R.id.contactLastNameEditText)).getText().toString());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call takes the next screen the
     * viewer started, in order. Setting up the built activity runs its lifecycle so its views are
     * filled.
     */
    private static Activity next(Viewer viewer, Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen, shadowOf(viewer.activity).getNextStartedActivity()).setup().get();
    }
}
