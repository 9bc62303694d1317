/*
 * Callbacks that start the contact import and report that the page is done.
 */
package com.gallara.mail.activities.keypairs;

public interface ImportContactsListener
{
	void onImportRequested();

	void onImportFinished();
}
