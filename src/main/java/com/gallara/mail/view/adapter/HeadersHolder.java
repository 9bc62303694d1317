package com.gallara.mail.view.adapter;

import android.view.View;
import android.widget.TextView;

/**
 * View references for a collapsed header row. SummaryLoader fills the subject, sender and date.
 */
final class HeadersHolder {
    final ConversationAdapter host;
    TextView fromView;
    TextView toView;
    TextView subjectView;
    TextView dateView;
    View signedIcon;
    View cipheredIcon;
    View replyButton;
    View overflowButton;
    View attachmentsView;

    HeadersHolder(ConversationAdapter adapter) {
        host = adapter;
    }
}
