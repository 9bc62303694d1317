package com.gallara.mail.activities;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.view.SessionActivity;

/**
 * Shows the public key of the contact given by "contact-id".
 */
public class ContactKeyInfosActivity extends SessionActivity
{
	Contact contact;
}
