/*
 * Shows the details of a contact's PGP key in a dialog whose content loads asynchronously. The
 * constructor inflates the layout and then starts a KeyInfoTask. The task's results come back as
 * Handler messages to handleMessage on the thread that built the dialog. Message 1 carries the
 * key: its fields are filled, the progress bar is hidden and the details are revealed. Message 2
 * dismisses the dialog.
 */
package com.gallara.mail.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.core.keys.PgpKey;

import java.text.DateFormat;

public final class EmailSecurityDialog extends AlertDialog implements DialogInterface.OnClickListener,
        Handler.Callback {

    private boolean ciphered;

    private TextView descriptionView;

    private View contentView;

    public EmailSecurityDialog(final Contact keySource, final Context context) {
        this(keySource, false, context);
        // This runs after the delegating constructor has looked up descriptionView. This variant
        // keeps the signed or ciphered description hidden, even though handleMessage still sets
        // its text.
        this.descriptionView.setVisibility(View.GONE);
    }

    public EmailSecurityDialog(final Contact keySource, final boolean ciphered,
            final Context context) {
        super(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        this.contentView = inflater.inflate(R.layout.dialog_email_security, null);
        this.setView(contentView);
        this.descriptionView = (TextView) this.contentView
                .findViewById(R.id.emailSecurityDescriptionTextView);
        this.ciphered = ciphered;
        this.setButton(BUTTON_POSITIVE, context.getText(R.string.ok_button), this);
        // The Handler binds to the constructing thread's looper, so handleMessage runs there and
        // may update views. The task is started last, after contentView, descriptionView and
        // ciphered are set, because its result reads all three.
        final KeyInfoTask task = new KeyInfoTask(this, new Handler(this), keySource);
        task.execute();
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        boolean status = true;
        switch (msg.what) {
        // Message 1 carries the retrieved PgpKey in msg.obj.
        case 1:
            // The key of the contact has been retrieved
            final PgpKey key = (PgpKey) msg.obj;
            final DateFormat dateFormat = DateFormat.getDateInstance();
            ((TextView) this.contentView.findViewById(R.id.keyAlgoTextView)).setText(key
                    .getAlgorithm().name());
            ((TextView) this.contentView.findViewById(R.id.keyCreationTextView)).setText(dateFormat
                    .format(key.getCreationDate()));
            ((TextView) this.contentView.findViewById(R.id.keyEmailTextView)).setText(key
                    .getEmail());
            // a key without expiry has a null expiration date
            ((TextView) this.contentView.findViewById(R.id.keyExpirationTextView))
                    .setText(key.getExpirationDate() == null ? getContext().getText(R.string.never)
                            : dateFormat.format(key.getExpirationDate()));
            ((TextView) this.contentView.findViewById(R.id.keyFingerprintTextView)).setText(key
                    .getFingerprint());
            ((TextView) this.contentView.findViewById(R.id.keyLengthTextView)).setText(String
                    .valueOf(key.getKeySize()));
            ((TextView) this.contentView.findViewById(R.id.keyNameTextView)).setText(key.getName());
            // ciphered selects the description: true reports ciphered and signed, false reports
            // signed only.
            if (this.ciphered) {
                this.descriptionView.setText(R.string.email_ciphered_signed);
            } else {
                this.descriptionView.setText(R.string.email_signed_only);
            }
            // The progress bar is swapped for the filled details only once every field above is
            // set.
            this.contentView.findViewById(R.id.keyInfosProgressBar).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.keyInfosRelativeLayout).setVisibility(View.VISIBLE);
            break;
        // Message 2 closes the dialog without ever showing key details.
        case 2:
            this.dismiss();
            break;
        default:
            // Returning false tells the Handler that this callback did not handle the message.
            status = false;
        }
        return status;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The OK button only closes the dialog.
        this.dismiss();
    }

}
