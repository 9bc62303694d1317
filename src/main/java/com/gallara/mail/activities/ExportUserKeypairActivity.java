/*
 * Lets the user export their own keypair under an optional password. onCreate fills the
 * description with the owner's email and pairs this activity with a Handler in a
 * ContextHandlerPair. The validate menu item runs ExportKeypairTask with that pair. The result
 * returns to handleMessage as code 1, which toasts and closes the screen, or code 2, which toasts
 * the error and keeps the screen open.
 */
package com.gallara.mail.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.ContextHandlerPair;
import com.gallara.mail.activities.tasks.ExportKeypairTask;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.view.SessionActivity;

import java.util.HashMap;
import java.util.Map;

public class ExportUserKeypairActivity extends SessionActivity implements Handler.Callback {

	private EditText passwordField;

	private ContextHandlerPair keypairExporter;
	
	@Override 
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		
		switch (msg.what) {
		
		case 1:
			Toast.makeText(this, R.string.settings_export_user_keypair_success, Toast.LENGTH_LONG).show();
			
			finish();
			
			/* Already handled here */
			handled = true;
			break;
			
		// The screen stays open, so the user can change the password and try again.
		case 2:
			Toast.makeText(this, R.string.settings_export_user_keypair_error, Toast.LENGTH_LONG).show();
			
			/* Already handled here */
			handled = true;
			break;
		}
				
		return handled;
	}
	
	@Override
	protected void onCreate(Bundle savedIntanceState) {
		super.onCreate(savedIntanceState);
		setContentView(R.layout.activity_export_user_keypair);
		
		keypairExporter = new ContextHandlerPair(this, new Handler(this));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		passwordField = (EditText) findViewById(R.id.exportUserKeypairPasswordEditText);
		
		TextView descriptionTextView = (TextView) findViewById(R.id.exportUserKeypairTextView);
		ContactRepository contactRepo = (ContactRepository) ServiceRegistry.getService("contact");
		// The template's "email" token is replaced by the owner's address, so an owner contact
		// with an email must exist when this screen opens.
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("email", contactRepo.getOwner().getEmail().toString());
		
		String descriptionText = MailUtils.fillTemplate(getText(R.string.settings_export_user_keypair_description), tokens).toString();
		descriptionTextView.setText(descriptionText);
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
			
			// Empty input becomes null, so the task gets no password rather than an empty one.
			password = !MailUtils.isEmpty(passwordField.getText()) ? passwordField.getText().toString() : null;
			
			/* Export the user keypair in a progress task */
			ProgressTask exportTask = 
					new ExportKeypairTask(keypairExporter, keypairExporter.context, keypairExporter.handler, password);
			// Sets the text shown on the task's progress display.
			exportTask.setMessageResId(R.string.settings_export_user_keypair_progress);
			exportTask.execute();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
}
