/*
 * Lets the host activity know the key pair summary step was completed.
 */
package com.gallara.mail.activities.keypairs;

public interface SummaryCallback
{
	void onSummaryDone();
}
