/*
 * Shows the mailbox message count again, reading it from the activity when the runnable runs.
 */
package com.gallara.mail.activities;

final class EmailRefreshRunnable implements Runnable
{
	final EmailActivity activity;

	EmailRefreshRunnable(EmailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.showMessageCount(activity.messageCount);
	}
}
