/*
 * Shows the threads of one mail folder at a time, with a spinner to switch folders and a modal
 * multi-selection to delete or move threads. MailboxPresenter loads through this activity's
 * Handler, and handleMessage applies each result code to the list, the spinner, the progress bar
 * or the stored count. currentFolder is the shared state: it decides which loaded thread sets are
 * shown and which folder is reloaded after a delete, a move or a return from the thread viewer.
 * The folder starts as INBOX, and auto-fetch starts in onCreate and is cancelled in onDestroy.
 */
package com.gallara.mail.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.a.message.MessageSet;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.activities.tasks.MailboxPresenter;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.adapter.EmailListAdapter;
import com.gallara.mail.view.adapter.FolderAdapter;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;

import java.util.Collection;

/**
 * The mailbox: lists the threads of the current folder. The tasks started through emailLoader
 * post their results back to handleMessage as a numeric code in msg.what.
 */
public class EmailActivity extends SessionActivity implements Handler.Callback,
	AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, AbsListView.MultiChoiceModeListener
{
	/**
	 * Built in onCreate with a Handler made on the main thread, so the results it posts reach
	 * handleMessage on that thread.
	 */
	MailboxPresenter emailLoader;

	/**
	 * The folder on screen; code 1 drops thread sets of any other folder, and deletes, moves and
	 * viewer returns reload this one.
	 */
	String currentFolder;

	/**
	 * Unread count stored by code 11 for the thread set that comes next.
	 */
	int messageCount;

	EmailListAdapter emailAdapter;

	/**
	 * Dismissed in onDestroy when set.
	 */
	AlertDialog dialog;

	private ListView emailListView;

	private Spinner folderSpinner;

	private FolderAdapter folderAdapter;

	private ProgressBar syncProgressBar;

	String getCurrentFolder()
	{
		return currentFolder;
	}

	void showMessageCount(int count)
	{
		getSupportActionBar().setSubtitle(getString(R.string.email_unread_count, count));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);

		Handler handler = new Handler(this);
		emailLoader = new MailboxPresenter(handler, this);

		// Thread list: a tap opens the thread, a long press starts the selection
		emailListView = (ListView) findViewById(R.id.emailListView);
		emailAdapter = new MailboxListAdapter(this, emailListView);
		emailAdapter.registerDataSetObserver(new EmptyViewObserver(this, findViewById(R.id.emailEmptyTextView)));
		emailListView.setAdapter(emailAdapter);
		emailListView.setOnItemClickListener(this);
		emailListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		emailListView.setMultiChoiceModeListener(this);

		// Folder list, filled by code 2
		folderAdapter = new FolderAdapter(this);
		folderSpinner = (Spinner) findViewById(R.id.emailFolderSpinner);
		folderSpinner.setAdapter(folderAdapter);
		folderSpinner.setOnItemSelectedListener(this);

		syncProgressBar = (ProgressBar) findViewById(R.id.emailSyncProgressBar);

		// Set before the first load so that the INBOX results pass the folder check of code 1 and
		// the spinner can select INBOX when code 2 arrives.
		currentFolder = "INBOX";
		emailLoader.loadInitialMailbox();
		emailLoader.startAutoFetch();

		handler.post(new RateAppRunnable(this));
	}

	@Override
	public void onDestroy()
	{
		// Stops the auto-fetch that onCreate started, before the activity goes away.
		MailboxPresenter.cancelAutoFetch();
		if (dialog != null)
		{
			// A dialog still showing when its activity is destroyed leaks its window, so it is
			// dismissed first.
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Unknown codes return false, which lets the Handler's own handleMessage receive the
		// message.
		boolean handled = true;

		switch (msg.what)
		{
			// Threads loaded, just after their folder's unread count (code 11). More headers give
			// null when nothing was fetched, and on the first start the Sent folder is loaded too,
			// so only the current folder and its count are shown.
			case 1:
				MessageSet threads = (MessageSet) msg.obj;
				// Example: the user switches from INBOX to Sent while INBOX is loading; the INBOX
				// set arrives with currentFolder "Sent" and is dropped.
				if (threads != null && threads.getName().equals(currentFolder))
				{
					emailAdapter.setItems(threads);
					emailAdapter.notifyDataSetChanged();
					runOnUiThread(new EmailRefreshRunnable(this));
				}
				break;

			// Folder names
			case 2:
				folderAdapter.replaceAll((Collection) msg.obj);
				// Selecting the current folder makes the spinner call onItemSelected with a folder
				// equal to currentFolder, which loads nothing. When the folder is not in the list,
				// -1 leaves the spinner where it was.
				int position = folderAdapter.getPosition(currentFolder);
				if (position != -1)
				{
					folderSpinner.setSelection(position);
				}
				break;

			// Threads deleted or moved: msg.obj holds them; the reload brings the unread count
			case 5:
			case 7:
				emailAdapter.removeItems((Collection) msg.obj);
				emailAdapter.notifyDataSetChanged();
				emailLoader.loadMailbox(currentFolder, false, false, null);
				Toast.makeText(this, msg.what == 5 ? R.string.email_delete_thread_success : R.string.email_move_thread_success, Toast.LENGTH_LONG).show();
				break;

			// Load, delete or move failed
			case 4:
			case 6:
			case 8:
				Toast.makeText(this, R.string.email_server_unreachable_large, Toast.LENGTH_LONG).show();
				break;

			// Sync progress in arg1 of arg2
			case 10:
				syncProgressBar.setMax(msg.arg2);
				syncProgressBar.setProgress(msg.arg1);
				// Example: arg1 3 of arg2 10 shows the bar; 10 of 10, or 0 of 0, hides it.
				syncProgressBar.setVisibility(msg.arg1 < msg.arg2 ? View.VISIBLE : View.GONE);
				break;

			// Unread count of the folder whose threads come next
			case 11:
				// msg.obj must be an Integer; a null obj fails on unboxing with a
				// NullPointerException.
				messageCount = (Integer) msg.obj;
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(this, EmailViewerActivity.class);
		// The adapter's row id for the tapped row is sent as the thread id; request code 1 is what
		// onActivityResult checks.
		intent.putExtra("thread-id", id);
		intent.putExtra("thread-folder", currentFolder);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The viewer returns the thread it deleted or moved; the reload shows what it marked read.
		if (requestCode == 1 && resultCode == RESULT_OK && data.getBooleanExtra("action-type", false))
		{
			// The default -1 is used when the viewer put no thread id in the result.
			emailAdapter.removeMessageById(data.getLongExtra("thread-id", -1));
			emailAdapter.notifyDataSetChanged();
		}
		// Runs whatever the request and result codes are, so the folder is reloaded after every
		// return.
		emailLoader.loadMailbox(currentFolder, false, false, null);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		String folder = (String) folderAdapter.getItem(position);
		// Local threads first, then EmailFolderLoadCallback syncs the folder with the server
		if (!folder.equals(currentFolder))
		{
			currentFolder = folder;
			// The list's visible count is reset before the new folder's threads arrive.
			emailAdapter.resetVisibleCount();
			emailLoader.loadMailbox(folder, false, false, new EmailFolderLoadCallback(this, folder));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_emails_viewer, menu);
		// Selection mode stays on while the action mode lives; onDestroyActionMode turns it off.
		emailAdapter.setSelectionMode(true);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// Returning false tells the framework that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// Read before mode.finish, because finishing the modal action mode clears the list's
		// checked items.
		long[] checkedIds = emailListView.getCheckedItemIds();

		switch (item.getItemId())
		{
			case R.id.emailDeleteMessageItem:
				Dialogs.createDialog(this, R.string.app_name, R.string.email_delete_thread_confirmation, ButtonMode.YES_NO_MODE,
					new EmailSelectionCallback(this, checkedIds)).show();
				break;

			case R.id.emailMoveMessageItem:
				MessageStore messageStore = (MessageStore) ServiceRegistry.getService("message");
				new EmailFolderPickerDialog(this, this, messageStore.getFolderNames(), currentFolder, checkedIds.length, checkedIds).show();
				break;

			default:
				return false;
		}

		// Only delete and move get here; other items return false above without finishing the
		// mode.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		emailAdapter.setSelectionMode(false);
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_emails, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.emailComposeItem:
				startActivity(new Intent(this, EmailEditorActivity.class));
				return true;

			case R.id.emailContactsItem:
				startActivity(new Intent(this, ContactsListActivity.class));
				return true;

			case R.id.emailSettingsItem:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
