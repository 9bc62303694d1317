/*
 * Holds the views of one collapsed message header in a conversation list, for reuse by the summary
 * loader and the click listener.
 */
package com.gallara.mail.view.adapter;

import android.view.View;
import android.widget.TextView;

final class HeadersHolder {
    final ConversationAdapter host;
    TextView fromView;
    TextView folderView;
    TextView subjectView;
    TextView dateView;
    View replyButton;
    View deleteButton;
    View notSeenView;
    View overflowButton;
    View separatorView;

    HeadersHolder(ConversationAdapter adapter) {
        host = adapter;
    }
}
