/*
 * Asks for the app password and opens the mailbox when it is accepted. A tap on the login button
 * and the keyboard's done action both start the same login through the LoginManager, which reports
 * back to handleMessage via the Handler built in onCreate. Message 1 opens the mailbox and 2 shows
 * an error; an ad view is set up only when the availability check passes.
 */
package com.gallara.mail.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c_2;
import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.LoginManager;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.dialog.Dialogs;

public class LoginActivity extends SessionActivity implements Handler.Callback, View.OnClickListener,
	TextView.OnEditorActionListener
{

	private AdView adView;
	private LoginManager loginManager;

	private EditText passwordEditText;

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Authentication succeeded
			case 1:
				Intent i = new Intent(this, EmailActivity.class);
				startActivity(i);

				// Finishing removes the login screen from the back stack, so Back from the mailbox
				// does not return here.
				finish();
				return true;

			// Authentication failed
			case 2:
				// The field is cleared only for a PasswordException, yet the same invalid password
				// dialog is shown for any failure.
				Exception ex = (Exception) msg.obj;
				if (ex instanceof PasswordException)
				{
					// Empty password field
					passwordEditText.setText(null);
				}

				Dialog errorDialog = Dialogs.createDialog(this, R.string.app_name,
					R.string.login_invalid_password);
				errorDialog.show();
				return true;

			default:
				break;
		}

		// Returning false lets the Handler's own handleMessage take any other message.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.loginPasswordButton) {
			// An empty field starts no login; the check is shared with onEditorAction.
			if (ViewUtils.checkNotEmpty(passwordEditText)) {
				loginManager.login(passwordEditText.getText().toString());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		// The Handler is built with this activity as its callback, so login results arrive on the
		// main thread in handleMessage.
		loginManager = new LoginManager(new Handler(this), this);

		// Hide the action bar
		getSupportActionBar().hide();

		// Interface elements
		passwordEditText = (EditText) findViewById(R.id.loginPasswordView);
		passwordEditText.setOnEditorActionListener(this);

		// Buttons
		View loginButton = findViewById(R.id.loginPasswordButton);
		loginButton.setOnClickListener(this);

		// Advertising, only when Google Play services are available
		try
		{
			// Ad setup runs only when this call returns 0; any exception from it is swallowed so
			// the login screen still opens.
			if (com.google.android.gms.common.g.a(this) == 0)
			{
                adView = (AdView) findViewById(R.id.adView);
                c_2 adRequestBuilder = new c_2();
                adView.a(adRequestBuilder.a());
            }

		}
		catch (Exception ex) {}

	}

	@Override
	public void onDestroy() {
		// adView stays null when setup was skipped, and this guard then skips the ad's lifecycle
		// call; onPause and onResume guard the same way.
		if(adView!=null) {
			adView.a();
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			if (ViewUtils.checkNotEmpty(passwordEditText))
			{
				loginManager.login(passwordEditText.getText().toString());
				// True only when a login was started; otherwise the keyboard's default handling
				// goes on.
				return true;
			}
		}

		return false;
	}

	@Override
	public void onPause() {
		if(adView!=null) {
			adView.b();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(adView!=null) {
			adView.c();
		}
	}
}
