/*
 * Lets the user export the keystore under an optional password. The validate menu item runs
 * SaveKeystoreTask with a ContextHandlerHolder that pairs this activity with a Handler on it. The
 * task's outcome returns to handleMessage: code 1 toasts success and closes the screen, and code 2
 * toasts the error and leaves the screen open for another try.
 */
package com.gallara.mail.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.ContextHandlerHolder;
import com.gallara.mail.activities.tasks.SaveKeystoreTask;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.view.SessionActivity;

public class ExportKeystoreActivity extends SessionActivity implements Handler.Callback {

	private EditText passwordField;
	
	/**
	 * Holds the context and the Handler built in onCreate; validation reads both fields from it,
	 * so it must exist before the menu is used.
	 */
	private ContextHandlerHolder keystoreExporter;
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		
		switch (msg.what) {
		
		case 1:
			Toast.makeText(this, R.string.settings_export_keystore_success, Toast.LENGTH_LONG).show();
			
			finish();
			
			/* Already handled here */
			handled = true;
			break;
			
		case 2:
			Toast.makeText(this, R.string.settings_export_keystore_error, Toast.LENGTH_LONG).show();
			
			/* Already handled here */
			handled = true;
			break;
		}
		
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_keystore);
		
		keystoreExporter = new ContextHandlerHolder(this, new Handler(this));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		passwordField = (EditText) findViewById(R.id.exportKeystorePasswordEditText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_simple_validation, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.validateItem:
			String password;
			
			// An empty field becomes null rather than an empty string, so the task receives no
			// password at all.
			password = !MailUtils.isEmpty(passwordField.getText()) ? passwordField.getText().toString() : null;
			
			/* Export the keystore in a progress task */
			ProgressTask saveKeystoreTask = 
					new SaveKeystoreTask(keystoreExporter, keystoreExporter.context, keystoreExporter.handler, password);
			// Sets the text shown on the task's progress display.
			saveKeystoreTask.setMessageResId(R.string.settings_export_keystore_progress);
			saveKeystoreTask.execute();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
}
