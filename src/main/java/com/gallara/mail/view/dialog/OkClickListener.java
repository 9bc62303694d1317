/*
 * Positive-button listener for Dialogs: it dismisses the dialog first, then calls onConfirm if a
 * callback was given. A null callback just closes the dialog.
 */
package com.gallara.mail.view.dialog;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {

    private final ClickCallback callback;

    OkClickListener(final ClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
        if (this.callback != null) {
            this.callback.onConfirm();
        }
    }

}
