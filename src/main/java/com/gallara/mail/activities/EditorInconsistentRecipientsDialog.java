/*
 * Offers to send the editor's message anyway when some recipients cannot be encrypted to or signed
 * for. It drops only the failing protection and keeps the user's choice for the other.
 */
package com.gallara.mail.activities;

import android.content.Context;

import com.gallara.mail.a.message.InconsistentAddressException;
import com.gallara.mail.view.dialog.InconsistentRecipientsDialog;

final class EditorInconsistentRecipientsDialog extends InconsistentRecipientsDialog
{
	final EmailEditorActivity activity;

	private final InconsistentAddressException inconsistency;

	EditorInconsistentRecipientsDialog(EmailEditorActivity activity, InconsistentAddressException exception, Context context, InconsistentAddressException inconsistency)
	{
		// The parent dialog is built from the first exception, while onSend decides from the
		// second one.
		super(exception, context);

		this.activity = activity;
		this.inconsistency = inconsistency;
	}

	@Override
	protected final void onSend()
	{
		switch (inconsistency.getKind())
		{
			case CIPHER:
				// Encryption is turned off and signing follows the sign toggle, so for example a
				// message with both toggles on goes out signed but not encrypted.
				activity.sendMessage(false, activity.signToggle.isChecked());
				break;

			case SIGNATURE:
				activity.sendMessage(activity.encryptToggle.isChecked(), false);
				break;

			// Any other kind sends nothing.
			default:
				break;
		}
	}
}
