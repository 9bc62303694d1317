/*
 * Drives EmailActivity over a seeded GreenMail account. The main test covers the rate prompt on
 * the tenth opening, the first page of thread headers, switching folders, fetching the remaining
 * headers at the end of the list, and the unread count in the subtitle. It also covers delete and
 * move through the list's multi-choice action mode, a body preview and the three menu screens. A
 * second test feeds EndlessScrollListener raw scroll positions and counts its load requests. The
 * helpers read rows from the ListView's laid-out child views, so every check waits until the
 * count, a child row and the top subject all match.
 */
package com.gallara.mail.activities;

import static com.gallara.mail.TestAccount.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.prefs.Preferences;
import com.gallara.mail.view.EndlessScrollListener;
import com.gallara.mail.view.adapter.FolderAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MailboxTest extends AccountTest {

    @Test
    public void listsFoldersThreadsAndCountThenDeletesAndMoves() throws Exception {
        // Minutes 0 to 29 order the mails, so Hello 29 is newest. Only Hello 0 and Hello 1 are
        // marked seen, leaving 28 unread in INBOX; Work gets one unseen mail.
        for (int i = 0; i < 30; i++) {
            MailDrop.put(account, "INBOX", MailDrop.text("Bob Jones <bob@example.org>", "Hello " + i, "Body " + i, i), i < 2);
        }
        MailDrop.put(account, "Work", MailDrop.text("carol@example.org", "Work plan", "Plan", 40), false);

        // Tenth opening: the rate prompt shows
        ((Preferences) ServiceRegistry.getService("preferences")).setInt("openingApplicationCount", 9);

        // First start: INBOX synced, 25 headers fetched, newest first; the count leaves out the 2 seen
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        // With openingApplicationCount preset to 9, this setup is the tenth opening, so the rate
        // dialog is up first. It is dismissed before the list is checked.
        assertEquals(activity.getString(R.string.rate_app), shadowOf(activity.dialog).getTitle().toString());
        activity.dialog.dismiss();
        ListView list = (ListView) activity.findViewById(R.id.emailListView);
        // The first page holds 25 of the 30 headers, newest first.
        awaitList(list, 25, "Hello 29");
        assertEquals("Bob Jones", text(list, 0, R.id.emailFromTextView));
        assertEquals("28 unread", activity.getSupportActionBar().getSubtitle().toString());

        Spinner folders = (Spinner) activity.findViewById(R.id.emailFolderSpinner);
        folders.setSelection(((FolderAdapter) folders.getAdapter()).getPosition("Work"));
        awaitList(list, 1, "Work plan");
        assertEquals("carol@example.org", text(list, 0, R.id.emailFromTextView));
        folders.setSelection(0);
        awaitList(list, 25, "Hello 29");

        // The end of the list fetches the remaining headers
        list.setSelection(24);
        // Selecting row 24, the last of the first page, reaches the end of the list; the remaining
        // 5 headers arrive, making 30.
        await(() -> list.getCount() == 30);
        list.setSelection(0);

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Rows 0 and 1 (Hello 29 and 28) are checked and deleted after confirmation. 28 stay, with
        // Hello 27 on top, and the server shows both in Trash.
        action(list, R.id.emailDeleteMessageItem);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitList(list, 28, "Hello 27");
        assertEquals(28, MailDrop.folder(account, "INBOX").getMessageCount());
        assertEquals(2, MailDrop.folder(account, "Trash").getMessageCount());

        list.setItemChecked(0, true);
        // Moves row 0 (Hello 27) into Archive, a new folder typed into the move dialog. Unread
        // then falls from 28 to 25: 2 deleted and 1 moved, all unseen.
        action(list, R.id.emailMoveMessageItem);
        AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) move.findViewById(R.id.emailMoveNewFolderEditText)).setText("Archive");
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitList(list, 27, "Hello 26");
        assertEquals(27, MailDrop.folder(account, "INBOX").getMessageCount());
        assertEquals(1, MailDrop.folder(account, "Archive").getMessageCount());
        await(() -> "25 unread".equals(activity.getSupportActionBar().getSubtitle().toString()));

        // Back in INBOX, the row of a message loaded once shows the start of its body
        MessageLoader.load(((MessageThread) list.getAdapter().getItem(0)).getFirstMessage());
        // After the top thread's first message is loaded once, going to Work and back rebuilds the
        // rows. The top row then shows that message's body, Body 26, as a visible preview.
        folders.setSelection(((FolderAdapter) folders.getAdapter()).getPosition("Work"));
        awaitList(list, 1, "Work plan");
        folders.setSelection(0);
        awaitList(list, 27, "Hello 26");
        assertEquals("Body 26", text(list, 0, R.id.emailBodyTextView).trim());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.emailBodyTextView).getVisibility());

        // The menu reaches the editor, the contacts and the settings
        int[] items = {R.id.emailComposeItem, R.id.emailContactsItem, R.id.emailSettingsItem};
        Class<?>[] screens = {EmailEditorActivity.class, ContactsListActivity.class, SettingsActivity.class};
        // Items and screens are paired by index; each click must start exactly that activity
        // class.
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void scrollingOnBeforeTheListGrowsAsksForOneMoreBatch() {
        // A one-element array lets the anonymous listener count calls.
        int[] loads = {0};
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            protected void onLoadMore() {
                loads[0]++;
            }
        };
        // Arguments are first visible row, visible count and total. Two scrolls near the end of a
        // 50-row list ask for only one load; once the total grows to 100, a scroll near its end
        // asks again, giving 2.
        listener.onScroll(null, 36, 10, 50);
        listener.onScroll(null, 37, 10, 50);
        assertEquals(1, loads[0]);
        listener.onScroll(null, 86, 10, 100);
        assertEquals(2, loads[0]);
    }

    private static void awaitList(ListView list, int count, String firstSubject) {
        // Requires a laid-out child row too, because text reads row 0 from getChildAt.
        await(() -> list.getCount() == count && list.getChildCount() > 0
                && firstSubject.equals(text(list, 0, R.id.emailSubjectTextView)));
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps an item of the selection's action mode. */
    private static void action(ListView list, int itemId) throws Exception {
        // The action mode started by setItemChecked is held in AbsListView's private field
        // mChoiceActionMode, so it is read by reflection and its menu item triggered by id.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(list)).getMenu().performIdentifierAction(itemId, 0);
    }
}
