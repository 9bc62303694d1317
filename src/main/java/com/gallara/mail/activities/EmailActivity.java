package com.gallara.mail.activities;

import android.app.AlertDialog;

import com.gallara.mail.activities.tasks.MailboxPresenter;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.adapter.EmailListAdapter;

/**
 * The mailbox: lists the threads of the current folder.
 */
public class EmailActivity extends SessionActivity
{
	MailboxPresenter emailLoader;

	String currentFolder;

	int messageCount;

	EmailListAdapter emailAdapter;

	AlertDialog dialog;

	String getCurrentFolder()
	{
		return currentFolder;
	}

	void showMessageCount(int count)
	{
	}
}
