/*
 * Runs a three-message thread through the viewer. Carol's first mail, Bob's reply encrypted for
 * the owner and signed with his key, and Carol's answer are chained by In-Reply-To headers. The
 * test checks the decrypted body and headers, SEEN flags on the server, and the key fingerprint in
 * the security dialog. It then deletes one message, moves another, deletes the rest of the thread
 * from the menu, and feeds the viewer's result back to the mailbox, which must empty its list.
 */
package com.gallara.mail.activities;

import static com.gallara.mail.TestAccount.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.core.keys.PgpKey;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ReadThreadTest extends AccountTest {

    @Test
    public void showsDecryptsMarksReadThenDeletesAndMovesMessagesAndThread() throws Exception {
        // Bob's key pair and contact are created before his mail is built, because fromBob signs
        // with that key and the security dialog must show its fingerprint.
        PgpKey bob = MailDrop.bobKey();
        MailDrop.bob(bob);
        MimeMessage first = MailDrop.text("carol@example.org", "Plan", "First body", 1);
        // The body is PGP text from fromBob, so Secret answer can only appear once the viewer has
        // decrypted it.
        MimeMessage second = MailDrop.reply(first, "Bob Jones <bob@example.org>", "Re: Plan", MailDrop.fromBob(bob, "Secret answer"), 2);
        MimeMessage third = MailDrop.reply(second, "carol@example.org", "Re: Plan", "Third body", 3);
        for (MimeMessage message : new MimeMessage[] {first, second, third}) {
            MailDrop.put(account, "INBOX", message, false);
        }

        // Newest first; each expanded message shows its headers and body, Bob's one decrypted
        Viewer viewer = new Viewer(3);
        // Groups are newest first: 0 is Carol's answer, 1 Bob's reply, 2 the first mail.
        viewer.content.expandGroup(1);
        viewer.content.expandGroup(2);
        await(() -> "Third body".equals(viewer.text(0, true, R.id.emailBodyTextView))
                && "Secret answer".equals(viewer.text(1, true, R.id.emailBodyTextView))
                && "First body".equals(viewer.text(2, true, R.id.emailBodyTextView))
                && "Bob Jones".equals(viewer.text(1, false, R.id.headersFromTextView))
                && "Re: Plan".equals(viewer.text(1, false, R.id.headersSubjectTextView)));
        // Opening the thread must set SEEN on all three messages on the server.
        await(() -> MailDrop.folder(account, "INBOX").getMessages().stream().allMatch(m -> m.isSet(Flags.Flag.SEEN)));

        // Its security dialog shows Bob's key
        viewer.row(1, true).findViewById(R.id.emailSignedImageView).performClick();
        AlertDialog security = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> security.findViewById(R.id.keyInfosRelativeLayout).getVisibility() == View.VISIBLE);
        assertEquals(bob.getFingerprint(), ((TextView) security.findViewById(R.id.keyFingerprintTextView)).getText().toString());
        security.dismiss();

        // Delete the newest message, move Bob's one, then delete the thread from the menu
        viewer.row(0, false).findViewById(R.id.headersDeleteImageView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the newest deleted, two groups remain and Bob's reply is now group 0, so the popup
        // moves his message.
        viewer.awaitGroups(2);
        viewer.popup(0, R.id.headersMoveItem);
        AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) move.findViewById(R.id.emailMoveNewFolderEditText)).setText("Archive");
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the first mail is left; deleting from the menu takes the rest of the thread and
        // finishes the viewer.
        viewer.awaitGroups(1);
        shadowOf(viewer.activity).clickMenuItem(R.id.emailDeleteMessageItem);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(viewer.activity::isFinishing);

        // The mailbox drops the thread the viewer returns
        shadowOf(viewer.mailbox).receiveResult(viewer.opened, shadowOf(viewer.activity).getResultCode(),
                shadowOf(viewer.activity).getResultIntent());
        // Totals follow from the steps: Trash holds the two deleted mails, Archive Bob's moved
        // one, and INBOX is empty.
        await(() -> viewer.threads.getCount() == 0);
        assertEquals(0, MailDrop.folder(account, "INBOX").getMessageCount());
        assertEquals(2, MailDrop.folder(account, "Trash").getMessageCount());
        assertEquals(1, MailDrop.folder(account, "Archive").getMessageCount());
    }
}
