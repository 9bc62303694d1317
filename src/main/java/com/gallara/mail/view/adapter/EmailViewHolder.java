package com.gallara.mail.view.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallara.mail.view.ExpandedListView;
import com.gallara.mail.view.MessageWebView;

/**
 * Views of one expanded content row, found once at inflation and reused with the row. Each bind
 * shows progressBar and hides contentLayout until the content is loaded.
 */
final class EmailViewHolder {

    final ConversationAdapter adapter;
    /** Root layout. */
    LinearLayout contentLayout;
    /** Header details panel. */
    LinearLayout headerLayout;
    /** Body layout containing actual body and attachments views. */
    LinearLayout bodyLayout;
    /** List of email recipients. */
    ExpandedListView recipientsList;
    /** Reception date of the email. */
    TextView receptionDate;
    /** Textview of folder name. */
    TextView folderName;
    /** Signed icon of email message. */
    ImageButton signedButton;
    /** Ciphered icon of email message. */
    ImageButton cipheredButton;
    /** Email body viewer. */
    TextView bodyText;
    /** Webview of the email. */
    MessageWebView bodyWebView;
    /** View with a list of attachments. */
    ExpandedListView attachmentsList;
    /** Progress bar used during message loading. */
    View progressBar;

    EmailViewHolder(ConversationAdapter adapter) {
        this.adapter = adapter;
    }
}
