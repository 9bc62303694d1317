/*
 * Lets the user set the session timeout in minutes. The field starts with the stored value, and
 * the menu's validate item hands the number to a SessionTimeoutTask; the screen closes when
 * message 1 comes back on the Handler built in onCreate.
 */
package com.gallara.mail.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.HandlerHolder;
import com.gallara.mail.activities.tasks.SessionTimeoutTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.prefs.Preferences;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.SessionActivity;

public class SessionDurationActivity extends SessionActivity implements Handler.Callback
{
	private EditText durationEditText;
	private HandlerHolder sessionManager;

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Session timeout saved
			case 1:
				finish();
				return true;

			default:
				break;
		}

		// Returning false lets the Handler's own handleMessage take any other message.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_session_duration);
		// The holder wraps this activity's Handler, and its handler field goes to the task so the
		// result comes back to handleMessage.
		sessionManager = new HandlerHolder(new Handler(this));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		durationEditText = (EditText) findViewById(R.id.sessionDurationEditText);

		Preferences preferences = (Preferences) ServiceRegistry.getService("preferences");
		// A missing setting shows as 1.
		durationEditText.setText(String.valueOf(preferences.getInt("session.timeout", 1)));
		// The whole value is selected, so typing replaces it instead of adding to it.
		durationEditText.setSelection(0, durationEditText.getText().length());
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
				// An empty field starts no task, but the menu item is still reported as handled.
				if (ViewUtils.checkNotEmpty(durationEditText))
				{
					int minutes = Integer.parseInt(durationEditText.getText().toString());
					// The screen stays open until the task reports back with message 1.
					new SessionTimeoutTask(sessionManager, sessionManager.handler, minutes).execute();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
