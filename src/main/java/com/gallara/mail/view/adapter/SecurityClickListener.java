/*
 * Opens a dialog that describes a message's signature and encryption state, based on the flags and
 * signer key id given by HeadersLoader.
 */
package com.gallara.mail.view.adapter;

import android.app.Dialog;
import android.view.View;

import com.gallara.mail.R;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.view.dialog.Dialogs;
import com.gallara.mail.view.dialog.EmailSecurityDialog;
import com.cynovia.process.PgpException;

final class SecurityClickListener implements View.OnClickListener {

    final ConversationAdapter host;
    private String signerKeyId;
    private boolean signed, ciphered;

    SecurityClickListener(ConversationAdapter adapter, String signerId, boolean isSigned, boolean isCiphered) {
        host = adapter;
        signerKeyId = signerId;
        signed = isSigned;
        ciphered = isCiphered;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialogToShow;
        // The order of these checks matters: unsigned cases come first. A signed message then
        // depends only on whether a signer key id is known.
        if (!ciphered && !signed) {
            // For example, a message that is neither ciphered nor signed gets this warning, and a
            // message that is ciphered but not signed gets the next one.
            dialogToShow = Dialogs.createDialog(host.context, R.string.warning, R.string.email_not_ciphered_signed);
        } else if (ciphered && !signed) {
            dialogToShow = Dialogs.createDialog(host.context, R.string.warning, R.string.email_ciphered_only);
        } else if (signerKeyId != null) {
            // For a signed message the signer contact is looked up by key id and shown in
            // EmailSecurityDialog together with the ciphered flag.
            ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
            try {
                Contact signer = contacts.findByKeyId(signerKeyId);
                dialogToShow = new EmailSecurityDialog(signer, ciphered, host.context);
            } catch (PgpException ex) {
                // A key lookup failure shows an error dialog, passing -1 where the other dialogs
                // pass a title.
                dialogToShow = Dialogs.createDialog(host.context, -1, R.string.email_keys_info_error);
            }
        } else {
            // Signed with no key id: shows the generic signed dialog instead of a signer lookup.
            dialogToShow = Dialogs.createDialog(host.context, -1, R.string.email_ciphered_signed);
        }
        dialogToShow.show();
    }

}
