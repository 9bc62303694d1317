package com.gallara.mail.view.dialog;

import com.gallara.mail.R;

/**
 * Mode used to display the various buttons.
 * 
 */
public enum ButtonMode {
    /**
     * Displays only a "OK" button.
     */
    OK_MODE(-1, R.string.ok_button),
    /**
     * Displays a "Cancel" and a "OK" button.
     */
    CANCEL_OK_MODE(R.string.cancel_button, R.string.ok_button),
    /**
     * Displays a "No" and a "Yes" button.
     */
    YES_NO_MODE(R.string.no_button, R.string.yes_button);

    /**
     * The resource id of the text displayed on the positive button.
     */
    final int positiveTextRes;
    /**
     * The resource id of the text displayed on the negative button. {@code -1} if none.
     */
    final int negativeTextRes;

    /**
     * Creates a new button mode instance.
     * 
     * @param negativeTextRes the resource id of the text displayed on the negative button,
     *            {@code -1} if none.
     * @param positiveTextRes the resource id of the text displayed on the positive button.
     */
    ButtonMode(final int negativeTextRes, final int positiveTextRes) {
        // The negative id comes first, matching the "Cancel"/"OK" and "No"/"Yes" order. A negative
        // id of -1 makes Dialogs add only the positive button.
        this.negativeTextRes = negativeTextRes;
        this.positiveTextRes = positiveTextRes;
    }

}
