/*
 * Checks that Reply, Reply all and Forward from the thread viewer fill the editor from a mail sent
 * by Bob to the account and Carol. Each action's started intent is turned into an
 * EmailEditorActivity, and the test waits until the quoted body has loaded before reading subject,
 * recipients and body.
 */
package com.gallara.mail.activities;

import static com.gallara.mail.TestAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyTest extends AccountTest {

    @Test
    public void replyReplyAllAndForwardFillTheEditorFromTheMessage() throws Exception {
        MimeMessage message = MailDrop.text("Bob Jones <bob@example.org>", "Plan", "Let us meet", 1);
        // Carol becomes a second To recipient, so Reply all has someone to put in Cc; the Cc field
        // must hold her address alone.
        message.addRecipients(Message.RecipientType.TO, "carol@example.org");
        MailDrop.put(account, "INBOX", message, false);
        Viewer viewer = new Viewer(1);
        await(() -> "Bob Jones".equals(viewer.text(0, false, R.id.headersFromTextView)));

        viewer.row(0, false).findViewById(R.id.headersReplyImageView).performClick();
        EmailEditorActivity reply = editor(viewer);
        assertEquals("Re: Plan", text(reply, R.id.emailSubjectEditText));
        assertTrue(text(reply, R.id.emailEditToTextView).contains("bob@example.org"));
        // The reply quotes the original, so its body ends with the original text.
        assertTrue(text(reply, R.id.emailBodyEditText).endsWith("Let us meet"));

        viewer.popup(0, R.id.headersReplyAllItem);
        EmailEditorActivity replyAll = editor(viewer);
        assertTrue(text(replyAll, R.id.emailEditToTextView).contains("bob@example.org"));
        assertEquals("carol@example.org", text(replyAll, R.id.emailEditCcTextView));

        viewer.popup(0, R.id.headersForwardItem);
        EmailEditorActivity forward = editor(viewer);
        assertEquals("Fwd: Plan", text(forward, R.id.emailSubjectEditText));
        // A forward starts with no recipient and carries the original's Subject header and text in
        // its body.
        assertEquals("", text(forward, R.id.emailEditToTextView));
        assertTrue(text(forward, R.id.emailBodyEditText).contains("Subject: Plan"));
        assertTrue(text(forward, R.id.emailBodyEditText).contains("Let us meet"));
    }

    /** The editor the viewer opened, once it has loaded the message. */
    private static EmailEditorActivity editor(Viewer viewer) {
        // Builds the editor from the viewer's next started intent and waits, since it fills the
        // body after setup.
        EmailEditorActivity editor = Robolectric.buildActivity(EmailEditorActivity.class,
                shadowOf(viewer.activity).getNextStartedActivity()).setup().get();
        await(() -> text(editor, R.id.emailBodyEditText).contains("Let us meet"));
        return editor;
    }

    private static String text(EmailEditorActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }
}
