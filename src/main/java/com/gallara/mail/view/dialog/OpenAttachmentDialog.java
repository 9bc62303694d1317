package com.gallara.mail.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.util.MailUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog asking the user to confirm the opening of an attachment. The user has
 * the choice to cancel the opening or proceed to the opening.
 * 
 */
public abstract class OpenAttachmentDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private Attachment attachment;

    private CheckBox notAgainCheckBox;

    /**
     * Asks before opening an attachment. Confirming reports the attachment and the "not again"
     * choice to onOpenConfirmed.
     */
    public OpenAttachmentDialog(Context context, Attachment attachment) {
        super(context);
        this.attachment = attachment;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.dialog_open_attachment, null);
        setView(layout);
        setTitle(R.string.app_name);
        // Retrieve the description text view and the check box
        final TextView descTV = (TextView) layout.findViewById(R.id.openAttachmentTextView);
        notAgainCheckBox = (CheckBox) layout.findViewById(R.id.openAttachmentNotAgainCheckBox);
        // Fill the description with the name of the attachment to be opened.
        final Map placeHolders = new HashMap();
        // fillTemplate replaces the placeholder named by this key in the description text with the
        // attachment name.
        placeHolders.put("attachment.name", attachment.getName());
        descTV.setText(MailUtils.fillTemplate(context.getText(R.string.open_attachment_description),
                placeHolders));
        // Add two buttons : cancel and ok.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel_button),
                this);
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok_button), this);
    }

    protected abstract void onOpenConfirmed(Attachment attachment, boolean notAgain);

    @Override
    public void onClick(final DialogInterface dialog, final int whichButton) {
        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
            // The user confirmed the opening
            onOpenConfirmed(attachment, notAgainCheckBox.isChecked());
            break;
        default:

        }
    }
}
