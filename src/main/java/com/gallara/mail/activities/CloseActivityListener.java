/*
 * Confirmation callback that finishes the viewer activity once the user confirms the dialog.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

 final class CloseActivityListener extends ClickCallback{
	final EmailViewerActivity activity;
	
	CloseActivityListener(EmailViewerActivity emailviewer){
		activity = emailviewer;
	}
	
	@Override
	public final void onConfirm(){
		activity.finish();
	}
}
