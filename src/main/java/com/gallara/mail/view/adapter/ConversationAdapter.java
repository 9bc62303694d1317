/*
 * Backs an expandable list of one message thread: each message is a group whose header row shows a
 * summary, and each group has exactly one child row with the full message. Both row kinds are
 * recycled through holders stored as view tags. After setting what they can at once, both hand
 * further filling to loaders: SummaryLoader for header rows and HeadersLoader for content rows.
 * The HeadersListener set through setActionListener lives in a package-visible field that helper
 * classes such as AttachmentClickListener read.
 */
package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.view.ExpandedListView;
import com.gallara.mail.view.MessageWebView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An adapter for conversation views. {@link #getGroupView(int, boolean, View, ViewGroup)}
 * renders views with a summary of email headers, {@link #getChildView(int, int, boolean, View, ViewGroup)}
 * renders second-level views with the whole content.
 */
public class ConversationAdapter extends BaseExpandableListAdapter {

    static final String TAG = LogTags.tagFor(ConversationAdapter.class);

    /**
     * Package visible and read by helpers at click time; it stays null until setActionListener is
     * called.
     */
    HeadersListener listener;
    /**
     * Static, so every adapter shares it; the pattern gives weekday, day, month, year and 24-hour
     * time in the default locale at class load time.
     */
    final static DateFormat dateFormat =
        new SimpleDateFormat("EEE dd MMM yyyy, HH:mm", Locale.getDefault());
    final Context context;
    private final MessageThread thread;

    public ConversationAdapter(MessageThread thread, Context context) {
        this.context = context;
        this.thread = thread;
    }

    private MailMessage getEmail(int position) {
        // Indexes getMessages directly while getGroupCount uses thread.size(), so both must
        // agree.
        return (MailMessage) thread.getMessages().get(position);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The single child of a group is the group's message itself.
        return getEmail(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child shares its group's id, because each group has exactly one child.
        return getGroupId(groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final EmailViewHolder holder;

        if (convertView == null) {
            final LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.item_email_content, parent, false);

            holder = new EmailViewHolder(this);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.emailContentLayout);
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.emailHeaderLayout);
            holder.bodyLayout = (LinearLayout) convertView.findViewById(R.id.emailBodyLayout);
            holder.recipientsList = (ExpandedListView) convertView.findViewById(
                R.id.emailRecipientsListView
            );
            holder.receptionDate = (TextView) convertView.findViewById(
                R.id.emailReceptionDateTextView
            );
            holder.folderName = (TextView) convertView.findViewById(R.id.emailFolderTextView);
            holder.signedButton = (ImageButton) convertView
                .findViewById(R.id.emailSignedImageView);
            holder.cipheredButton = (ImageButton) convertView
                .findViewById(R.id.emailCipheredImageView);
            holder.bodyText = (TextView) convertView.findViewById(R.id.emailBodyTextView);
            holder.bodyWebView = (MessageWebView) convertView.findViewById(
                R.id.emailBodyWebView
            );
            holder.attachmentsList = (ExpandedListView) convertView
                .findViewById(R.id.attachmentsListView);
            holder.progressBar = convertView.findViewById(R.id.emailViewerProgressBar);
            convertView.setTag(holder);
        } else {
            holder = (EmailViewHolder) convertView.getTag();
        }

        final MailMessage message = (MailMessage) thread.getMessages().get(groupPosition);

        // Shows the spinner and hides the content until HeadersLoader fills the holder, so a
        // recycled row doesn't briefly show its previous message.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.contentLayout.setVisibility(View.GONE);

        // A new loader starts on every bind, including rebinds of the same row.
        new HeadersLoader(this, holder, message).execute();

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group always has one child, which holds the message's full content.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getEmail(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return thread.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Message ids serve as item ids, which hasStableIds returning true relies on.
        return getEmail(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final HeadersHolder holder;

        if (convertView == null) {
            final LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.item_email_headers, parent, false);

            holder = new HeadersHolder(this);
            holder.subjectView = (TextView) convertView.findViewById(R.id.headersSubjectTextView);
            holder.fromView = (TextView) convertView.findViewById(R.id.headersFromTextView);
            holder.dateView = (TextView) convertView.findViewById(R.id.headersDateTextView);
            holder.folderView = (TextView) convertView.findViewById(R.id.headersFolderTextView);
            holder.notSeenView = convertView.findViewById(R.id.headersNotSeenView);
            holder.overflowButton = convertView.findViewById(R.id.headersOverflowImageView);
            holder.replyButton = convertView.findViewById(R.id.headersReplyImageView);
            holder.deleteButton = convertView.findViewById(R.id.headersDeleteImageView);
            holder.separatorView = convertView.findViewById(R.id.headersSeparator);
            convertView.setTag(holder);
        } else {
            holder = (HeadersHolder) convertView.getTag();
        }

        final MailMessage message = (MailMessage) thread.getMessages().get(groupPosition);
        // One listener per bind serves all three buttons and carries the current message, so a
        // recycled row never acts on its previous message.
        final HeadersClickListener listener = new HeadersClickListener(this, message);

        holder.overflowButton.setOnClickListener(listener);
        holder.replyButton.setOnClickListener(listener);
        holder.deleteButton.setOnClickListener(listener);
        // The buttons are not focusable, so they don't take focus from the row, and clicks
        // elsewhere on the header still reach the group to expand it.
        holder.overflowButton.setFocusable(false);
        holder.replyButton.setFocusable(false);
        holder.deleteButton.setFocusable(false);

        if (message.getFlags().isSeen()) {
            holder.notSeenView.setVisibility(View.GONE);
        } else {
            holder.notSeenView.setVisibility(View.VISIBLE);
        }

        final String mailfolder = message.getFolder();

        // Known folder names map to localized labels, and any other name is shown as given, so
        // "Archive" stays as it is. The match is case sensitive, so "Inbox" falls to the last
        // branch.
        if (mailfolder.equals("INBOX")) {
            holder.folderView.setText(R.string.folder_inbox);
        } else if (mailfolder.equals("Sent")) {
            holder.folderView.setText(R.string.folder_sent);
        } else if (mailfolder.equals("Trash")) {
            holder.folderView.setText(R.string.folder_trash);
        } else if (mailfolder.equals("Drafts")) {
            holder.folderView.setText(R.string.folder_draft);
        } else {
            holder.folderView.setText(mailfolder);
        }

        // Expanded headers swap the date, folder and separator for the action buttons, and
        // collapsed headers do the reverse. Every view's visibility is set in both branches, so
        // recycled rows carry nothing over.
        if (isExpanded) {
            holder.dateView.setVisibility(View.GONE);
            holder.folderView.setVisibility(View.GONE);
            holder.overflowButton.setVisibility(View.VISIBLE);
            holder.replyButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.separatorView.setVisibility(View.GONE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.folderView.setVisibility(View.VISIBLE);
            holder.overflowButton.setVisibility(View.GONE);
            holder.replyButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.separatorView.setVisibility(View.VISIBLE);
        }

        // SummaryLoader fills the remaining header fields; a new one is started on each bind with
        // the same per-message listener.
        new SummaryLoader(this, holder, message, listener).execute();

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Sets a listener which will be notified about user behaviour.
     *
     * @param listener A {@link HeadersListener}
     */
    public final void setActionListener(HeadersListener listener) {
        // Because helpers read the field when clicked, a replaced listener takes effect for all
        // later clicks.
        this.listener = listener;
    }
}
