package com.gallara.mail.activities;

import com.gallara.mail.activities.tasks.ContactManager;
import com.gallara.mail.view.SessionActivity;

/**
 * Lists the contacts.
 */
public class ContactsListActivity extends SessionActivity
{
	ContactManager contactLoader;
}
