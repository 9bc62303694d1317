/*
 * Lists the settings actions and starts the screen for the one tapped. Each row carries a fixed
 * action number, and onItemClick switches on that number rather than on the row's position.
 */
package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.view.LabeledValue;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.adapter.ReplaceableArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SessionActivity implements AdapterView.OnItemClickListener
{
	private List settingsItems;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView settingsListView = (ListView) findViewById(R.id.settingsListView);

		// Each item value identifies the action started in onItemClick
		settingsItems = new ArrayList();
		// Values are out of order on purpose: they are keys into the switch, while list order is
		// display order, so rows can be reordered without touching the switch.
		settingsItems.add(new LabeledValue(0,
			R.string.settings_change_password, this));
		settingsItems.add(new LabeledValue(1,
			R.string.settings_account_configuration, this));

		settingsItems.add(new LabeledValue(6,
			R.string.settings_send_key, this));

		settingsItems.add(new LabeledValue(2,
			R.string.settings_session_duration, this));
		settingsItems.add(new LabeledValue(4,
			R.string.settings_export_user_keypair, this));
		settingsItems.add(new LabeledValue(5,
			R.string.settings_export_keystore, this));
		settingsItems.add(new LabeledValue(3,
			R.string.settings_wipe_data, this));

		ReplaceableArrayAdapter settingsAdapter = new ReplaceableArrayAdapter(this, android.R.layout.simple_list_item_1, settingsItems);
		settingsListView.setAdapter(settingsAdapter);
		settingsListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only taps on the settings list are handled.
		if (parent.getId() == R.id.settingsListView)
		{
			KeyFileHelper keyFileHelper = new KeyFileHelper();
			// The tapped position is mapped to its row to get the action number; for example
			// position 2 holds the send key row, whose value is 6.
			LabeledValue item = (LabeledValue) settingsItems.get(position);
			int givenItem = (Integer) item.value;

			switch (givenItem)
			{
				// Change password
				case 0:
					Intent i = new Intent(this, ChangePasswordActivity.class);
					startActivity(i);
					break;

				// Account configuration
				case 1:
					i = new Intent(this, AccountConfigurationActivity.class);
					startActivity(i);
					break;

				// Send key
				case 6:
					i = new Intent(this, EmailEditorActivity.class);
					// The send key action opens the editor with template 1 and with signing and
					// encryption off by default.
					i.putExtra("templates", 1);
					i.putExtra("sign-default", false);
					i.putExtra("cipher-default", false);
					startActivity(i);
					break;

				// Session duration
				case 2:
					i = new Intent(this, SessionDurationActivity.class);
					startActivity(i);
					break;

				// Export user keypair
				case 4:
					// Both exports need external storage; without it a long toast is shown and no
					// screen is opened.
					if (KeyFileHelper.isSdCardAvailable())
					{
						i = new Intent(this, ExportUserKeypairActivity.class);
						startActivity(i);
					}
					else
					{
						Toast.makeText(this, R.string.sdcard_needed, Toast.LENGTH_LONG).show();
					}
					break;

				// Export keystore
				case 5:
					if (KeyFileHelper.isSdCardAvailable())
					{
						i = new Intent(this, ExportKeystoreActivity.class);
						startActivity(i);
					}
					else
					{
						Toast.makeText(this, R.string.sdcard_needed, Toast.LENGTH_LONG).show();
					}
					break;

				// Wipe data
				case 3:
					i = new Intent(this, WipeDataActivity.class);
					startActivity(i);
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home arrow simply closes this screen.
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
