/*
 * Shared by all three wizard buttons. Each click first hides the soft keyboard of the focused
 * view, if any, then routes by view id to the matching press handler of the activity. A click from
 * any other id only hides the keyboard.
 */
package com.gallara.mail.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.gallara.mail.R;

/**
 * Hides the keyboard and dispatches clicks on the wizard
 * buttons to the wizard activity.
 */
final class WizardButtonListener implements View.OnClickListener
{
	final WizardActivity wizard;

	WizardButtonListener(WizardActivity wizard) {
		this.wizard = wizard;
	}

	@Override
	public final void onClick(View v)
	{
		InputMethodManager inputManager = (InputMethodManager) wizard.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both the service and a focused view are needed, since the window token comes from the
		// focused view.
		if (inputManager != null && wizard.getCurrentFocus() != null)
		{
			inputManager.hideSoftInputFromWindow(wizard.getCurrentFocus().getWindowToken(), 0);
		}

		switch (v.getId())
		{
		case R.id.previousWizardButton:
			wizard.onPreviousPressed();
			break;
		case R.id.nextWizardButton:
			wizard.onNextPressed();
			break;
		case R.id.terminateWizardButton:
			wizard.onTerminatePressed();
			break;
		}
	}
}
