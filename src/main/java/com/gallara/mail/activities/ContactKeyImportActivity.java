package com.gallara.mail.activities;

import android.widget.EditText;

import com.gallara.mail.view.SessionActivity;

/**
 * Imports a public key for the address given by "email".
 */
public class ContactKeyImportActivity extends SessionActivity
{
	EditText keyDataField;
}
