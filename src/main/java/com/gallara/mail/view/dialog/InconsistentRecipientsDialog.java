/*
 * Warns that some recipients are inconsistent for a given key usage and lets the user send anyway.
 * The constructor chooses the description from the exception's KeyUsage and lists its addresses,
 * one per line. Both buttons route to onClick, which calls the subclass's onSend only for the
 * positive Send button. Cancel does nothing beyond the dialog's default dismissal.
 */
package com.gallara.mail.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.a.message.InconsistentAddressException;
import com.gallara.mail.a.message.KeyUsage;

import java.util.List;

import javax.mail.internet.InternetAddress;

public abstract class InconsistentRecipientsDialog extends AlertDialog implements
        DialogInterface.OnClickListener {

    public InconsistentRecipientsDialog(InconsistentAddressException exception, Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.dialog_inconsistent_recipients, null);
        setView(layout);
        setTitle(R.string.app_name);
        // Retrieve the two text views to display the information
        final TextView inconsistentsDescTextView = (TextView) layout
                .findViewById(R.id.inconsistentRecipientsDescTextView);
        final TextView inconsistentsListTextView = (TextView) layout
                .findViewById(R.id.inconsistentRecipientsListTextView);
        KeyUsage kind = exception.getKind();
        switch (kind) {
        case CIPHER:
            inconsistentsDescTextView.setText(R.string.email_inconsistents_cipher);
            break;
        case SIGNATURE:
            inconsistentsDescTextView.setText(R.string.email_inconsistents_signature);
            break;
        // Any other KeyUsage leaves the description as the layout defines it.
        default:
            break;
        }
        // Each element of the exception's address list must be an InternetAddress, because
        // formatAddresses casts it.
        inconsistentsListTextView.setText(formatAddresses(exception.getAddresses()));
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel_button),
                this);
        this.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getText(R.string.send_button), this);
    }

    /**
     * Format a list of email addresses to a more displayable presentation.
     * Each address is put on its own line.
     * 
     * @param addresses emails to format.
     * @return the string formatted.
     */
    private static CharSequence formatAddresses(List addresses) {
        // Each address is prefixed with a dash, so two addresses a@x and b@y give "- a@x\n- b@y".
        // An empty list gives an empty builder.
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < addresses.size(); i++) {
            builder.append("- ").append(((InternetAddress) addresses.get(i)).getAddress());
            // Avoid adding a line break after the last address
            if (i < addresses.size() - 1) {
                builder.append("\n");
            }
        }
        return builder;
    }

    protected abstract void onSend();

    @Override
    public void onClick(final DialogInterface dialog, final int whichButton) {
        // Only Send triggers onSend; Cancel and any other button fall through with no action.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            onSend();
        }
    }

}
