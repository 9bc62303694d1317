package com.gallara.mail.activities;

import static com.gallara.mail.TestAccount.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallara.mail.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the mailbox, its only thread opened from it, and the rows of that thread. */
final class Viewer {

    final EmailActivity mailbox;
    final ListView threads;
    final Intent opened;
    final EmailViewerActivity activity;
    final ExpandableListView content;

    /** Opens the mailbox, taps its only thread and waits for the thread's messages. */
    Viewer(int messages) {
        mailbox = Robolectric.buildActivity(EmailActivity.class).setup().get();
        threads = (ListView) mailbox.findViewById(R.id.emailListView);
        await(() -> threads.getCount() == 1 && threads.getChildCount() == 1);
        threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
        opened = shadowOf(mailbox).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(EmailViewerActivity.class, opened).setup().get();
        content = (ExpandableListView) activity.findViewById(R.id.emailContentListView);
        awaitGroups(messages);
    }

    void awaitGroups(int count) {
        await(() -> content.getExpandableListAdapter() != null && content.getExpandableListAdapter().getGroupCount() == count
                && content.getChildCount() > 0);
    }

    /** The header row (or the content row) of a message as the list shows it; newest first. */
    View row(int group, boolean child) {
        long packed = child ? ExpandableListView.getPackedPositionForChild(group, 0) : ExpandableListView.getPackedPositionForGroup(group);
        return content.getChildAt(content.getFlatListPosition(packed) - content.getFirstVisiblePosition());
    }

    /** The text of a view in a row once it is there, trimmed, else null. */
    String text(int group, boolean child, int id) {
        View row = row(group, child);
        TextView view = row == null ? null : (TextView) row.findViewById(id);
        return view == null ? null : view.getText().toString().trim();
    }

    /** Taps the item of a message's overflow menu. */
    void popup(int group, int itemId) {
        row(group, false).findViewById(R.id.headersOverflowImageView).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
    }
}
