/*
 * Loads the full contents of one conversation message in the background and fills its expanded
 * view. compute calls MessageLoader.load and turns any exception into null. deliverResult hides
 * the progress bar, then fills the recipients, date, body, attachments, folder name and the two
 * security buttons. When the result is null it only reports onHeadersUnavailable to the adapter's
 * listener. deliverError only hides the progress bar.
 */
package com.gallara.mail.view.adapter;

import android.view.View;

import com.gallara.mail.R;
import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.util.Logger;

import java.util.List;

import javax.mail.internet.ContentType;

final class HeadersLoader extends BackgroundTask {

    final ConversationAdapter host;
    private final EmailViewHolder views;
    private final MailMessage message;

    HeadersLoader(ConversationAdapter adapter, EmailViewHolder holder, MailMessage target) {
        host = adapter;
        views = holder;
        message = target;
    }

    // Loads the detailed headers list
    private MessageLoader loadHeaders() {
        // Any failure is logged and turned into null, which deliverResult treats as unavailable.
        MessageLoader headers = null;
        try {
            headers = MessageLoader.load(message);
        } catch (Exception ex) {
            Logger.logTrace("Error loading headers");
        }
        return headers;
    }

    @Override
    protected final Object compute() {
        return loadHeaders();
    }

    @Override
    protected final void deliverError(Exception ex) {
        views.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void deliverResult(Object result) {
        MessageLoader headers = (MessageLoader) result;
        // The spinner is hidden first, so it goes away on both success and failure.
        views.progressBar.setVisibility(View.GONE);
        if (headers != null) {
            // The recipient adapter and RecipientClickListener both read getAllRecipients, so a
            // tapped position maps to the recipient shown there.
            views.recipientsList.setAdapter(new RecipientAdapter(host.context, headers.getSummary().getAllRecipients()));
            views.recipientsList.setOnItemClickListener(new RecipientClickListener(host, headers));
            views.receptionDate.setText(ConversationAdapter.dateFormat.format(headers.getSummary().getDate()));

            ContentType contentType = headers.getBody().getContentType();
            String text = headers.getBody().getText();
            // The comparison ignores case and parameters: for example "TEXT/HTML; charset=utf-8"
            // goes to the web view, while a null or text/plain type goes to the plain text view.
            if (contentType != null && "text/html".equalsIgnoreCase(contentType.getBaseType())) {
                // The web view is set up before the new body replaces whatever it showed.
                views.bodyWebView.configureWebView();
                // Inline parts are passed along so embedded images can show; one body view becomes
                // visible and the other is hidden because the holder may be reused.
                views.bodyWebView.loadHtmlWithInlineImages(text, headers.getBody().getInlineParts());
                views.bodyWebView.invalidate();
                views.bodyWebView.setVisibility(View.VISIBLE);
                views.bodyText.setVisibility(View.GONE);
            } else {
                views.bodyText.setText(text);
                views.bodyText.invalidate();
                views.bodyText.setVisibility(View.VISIBLE);
                views.bodyWebView.setVisibility(View.GONE);
            }
            List<Attachment> attachments = headers.getBody().getAttachments();
            views.attachmentsList.setAdapter(new AttachmentAdapter(host.context, attachments));
            views.attachmentsList.setOnItemClickListener(new AttachmentClickListener(host, headers));
            String origin = headers.getMessage().getFolder();
            setOriginName(host, views, origin);

            // A non-null signed id marks the message as signed; encryption comes from the body.
            final String id = headers.getSummary().getSignedId();
            boolean signed = id != null;
            boolean ciphered = headers.getBody().isEncrypted();
            views.contentLayout.setVisibility(View.VISIBLE);
            // Each button gets its own listener with the same state, so both open the same
            // security dialog.
            views.signedButton.setOnClickListener(new SecurityClickListener(host, id, signed, ciphered));
            views.cipheredButton.setOnClickListener(new SecurityClickListener(host, id, signed, ciphered));
            // Set security icons
            if (signed) {
                // Each icon is set in both branches because the holder may be reused for another
                // message.
                views.signedButton.setImageResource(R.drawable.ic_security_signed);
            } else {
                views.signedButton.setImageResource(R.drawable.ic_security_not_signed);
            }
            if (ciphered) {
                views.cipheredButton.setImageResource(R.drawable.ic_security_ciphered);
            } else {
                views.cipheredButton.setImageResource(R.drawable.ic_security_not_ciphered);
            }

        } else if (host.listener != null) {
            // Only reported when a listener is attached; otherwise the view just stays without
            // content.
            host.listener.onHeadersUnavailable(message);
        }
    }

    private static void setOriginName(final ConversationAdapter host, final EmailViewHolder views,
            final String origin) {
        // Uses the same exact-name mapping as FolderAdapter; origin must be non-null because
        // equals is called on it.
        if (origin.equals("INBOX")) {
            views.folderName.setText(host.context.getText(R.string.folder_inbox));
        } else if (origin.equals("Sent")) {
            views.folderName.setText(host.context.getText(R.string.folder_sent));
        } else if (origin.equals("Trash")) {
            views.folderName.setText(host.context.getText(R.string.folder_trash));
        } else if (origin.equals("Drafts")) {
            views.folderName.setText(host.context.getText(R.string.folder_draft));
        } else {
            views.folderName.setText(origin);
        }
    }
}
