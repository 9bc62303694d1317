/*
 * Erases the app's data after the user enters the password and confirms a warning dialog. The
 * confirm callback starts a ClearDataTask with the holder built in onCreate, and the task's result
 * returns to handleMessage: success restarts setup in a fresh task, while a wrong password or any
 * other failure is reported to the user.
 */
package com.gallara.mail.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.HandlerContextHolder;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;

public class WipeDataActivity extends SessionActivity implements Handler.Callback
{
	/**
	 * Built in onCreate and read by WipeDataConfirmCallback, so it must exist before the confirm
	 * dialog can be shown.
	 */
	HandlerContextHolder dataWiper;

	EditText passwordEditText;

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Data wiped, restart from the initialization screen
			case 1:
				Intent i = new Intent(this, InitializationActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every activity of the current task,
				// this one included, before setup starts, which is why finish is not called here.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);

				return true;

			// Wiping failed
			case 2:
				Exception error = (Exception) msg.obj;

				// A wrong password gets a dialog and leaves the field as it is; other errors only
				// show a toast.
				if (error instanceof PasswordException)
				{
					Dialog dialog = Dialogs.createDialog(this,
						R.string.settings_wipe_data, R.string.login_invalid_password);
					dialog.show();
				}
				else
				{
					Toast.makeText(this, R.string.settings_wipe_data_error, Toast.LENGTH_LONG).show();
				}
				return true;

			default:
				break;
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wipe_data);
		dataWiper = new HandlerContextHolder(new Handler(this), this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Interface elements
		passwordEditText = (EditText) findViewById(R.id.wipeDataPasswordEditText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_simple_validation, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			case R.id.validateItem:
				// An empty password field shows no confirmation, so the wipe cannot start.
				if (ViewUtils.checkNotEmpty(passwordEditText))
				{
					Dialog confirmationDialog = Dialogs.createDialog(this,
						R.string.settings_wipe_data, R.string.settings_wipe_data_confirmation,
						ButtonMode.YES_NO_MODE, new WipeDataConfirmCallback(this));
					confirmationDialog.show();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
