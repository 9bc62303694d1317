/*
 * Builds non-cancelable AlertDialogs from resource ids and a ButtonMode. The two resource-id
 * overloads resolve the message text and delegate to the CharSequence version, which sets the
 * title, message and buttons. The positive button always gets an OkClickListener, which dismisses
 * and then calls the optional ClickCallback. A negative button with a CancelClickListener is added
 * only when the mode's negative text is not -1.
 */
package com.gallara.mail.view.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.gallara.mail.R;

/**
 * Class to help create common dialogs.
 * 
 */
public final class Dialogs {

    public static AlertDialog createDialog(final Context context, final int titleId,
            final int messageId) {
        // The single-button form passes a null callback, so OK only closes the dialog.
        return createDialog(context, titleId, messageId, ButtonMode.OK_MODE, null);
    }

    public static AlertDialog createDialog(final Context context, final int titleId,
            final int messageId, final ButtonMode mode, final ClickCallback callback) {
        return createDialog(context, titleId, context.getText(messageId), mode, callback);
    }

    public static AlertDialog createDialog(final Context context, final int titleId,
            final CharSequence message, final ButtonMode mode, final ClickCallback callback) {
        // A titleId of -1 falls back to the app name as the title.
        final CharSequence title = context.getText(titleId == -1 ? R.string.app_name : titleId);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(message);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setPositiveButton(mode.positiveTextRes, new OkClickListener(callback));
        // OK_MODE stores -1 here, so it gets a positive button only.
        if (mode.negativeTextRes != -1) {
            dialogBuilder.setNegativeButton(mode.negativeTextRes, new CancelClickListener(callback));
        }
        return dialogBuilder.create();
    }

}
