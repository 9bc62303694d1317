package com.gallara.mail.view.dialog;

/**
 * Callback used to get notified when the user has clicked on a button.
 * 
 */
public abstract class ClickCallback {

    /**
     * Called when the user confirms the dialog.
     */
    public abstract void onConfirm();

}
