/*
 * Handles a negative-button click by dismissing the dialog, without calling any ClickCallback, so
 * only the positive button confirms.
 */
package com.gallara.mail.view.dialog;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    private final ClickCallback callback;

    CancelClickListener(final ClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
    }

}
