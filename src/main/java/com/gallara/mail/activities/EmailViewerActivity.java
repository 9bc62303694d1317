/*
 * Shows one mail thread and routes the user's actions on it. Each onResume hides the list behind a
 * progress bar and asks the MessageActions presenter to load the thread named by the launching
 * intent's id and folder. The presenter answers through a Handler bound to this activity, and
 * handleMessage turns each message code into a view update, a toast, a dialog or a finish with a
 * result. Header callbacks either start the editor or contact screens with a message id, or open
 * dialogs whose listeners call back into the presenter. The thread field stays null until code 1
 * delivers it.
 */
package com.gallara.mail.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.MessageActions;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.ServerUnreachableException;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.a.message.ReplyMode;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.adapter.ConversationAdapter;
import com.gallara.mail.view.adapter.HeadersListener;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;
import com.gallara.mail.view.dialog.EmailSecurityDialog;

import com.cynovia.process.PgpException;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

public class EmailViewerActivity extends SessionActivity implements Handler.Callback, HeadersListener {

	static final String TAG = LogTags.tagFor(EmailViewerActivity.class);

	/**
	 * Created in onCreate with a Handler made on the UI thread, so every result it posts is
	 * handled by handleMessage on that thread.
	 */
	MessageActions threadPresenter;

	/**
	 * Set only by code 1 in handleMessage; null before the first load answers or when the load
	 * returned no thread. onMove, the menu actions and codes 31 and 33 read it.
	 */
	MessageThread thread;

	ExpandableListView contentListView;

	/**
	 * Read from the intent extra "thread-id" in onCreate, and -1 when that extra is absent. It is
	 * passed to every load and returned to the caller after the whole thread is deleted or moved.
	 */
	private long threadId;

	/**
	 * Uncalled. When the attachment dialog is on, its confirmation deciphers and opens (no save
	 * dialog exists). Otherwise the attachment is deciphered and saved straight away.
	 */
	static void saveDecipheredAttachment(EmailViewerActivity activity, Attachment attachment) {
		if (MessageActions.shouldShowAttachmentDialog()) {
			new DecipherAttachmentConfirmListener(activity, activity, attachment).show();
		} else {
			activity.threadPresenter.decipherAndSave(attachment);
		}
	}

	/**
	 * Puts the screen in its loading state, and code 1 swaps the visibility back once the
	 * presenter answers. Called on every resume and after a single message is moved or deleted, so
	 * the list is rebuilt from fresh data each time. The folder is read again from the
	 * "thread-folder" extra on each call.
	 */
	private void loadThread() {		
		findViewById(R.id.emailThreadViewerProgressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.emailContentListView).setVisibility(View.GONE);

		this.threadPresenter.loadThread(threadId, getIntent().getStringExtra("thread-folder"));
	}

	/**
	 * Same dialog rule as saving, but the deciphered attachment is opened instead.
	 */
	static void openDecipheredAttachment(EmailViewerActivity activity, Attachment attachment) {
		if (MessageActions.shouldShowAttachmentDialog()) {
			new DecipherAttachmentConfirmListener(activity, activity, attachment).show();
		} else {
			activity.threadPresenter.decipherAndOpen(attachment);
		}
	}

	/**
	 * Same dialog rule for a plain attachment, which is opened as it is.
	 */
	void openAttachment(Attachment attachment) {
		if (MessageActions.shouldShowAttachmentDialog()) {
			new OpenAttachmentConfirmListener(this, this, attachment).show();
		} else {
			this.threadPresenter.openAttachment(attachment);
		}
	}

	/**
	 * When no stored contact matches the email, opens the contact editor with a contact built from
	 * the address. When one matches, opens the contact info screen with that contact's id.
	 */
	private void showContact(InternetAddress address) {
		ContactRepository contactRepo = (ContactRepository) ServiceRegistry.getService("contact");
		Contact contact = contactRepo.findByEmail(address.getAddress());
		
		Logger.logFatal("onRecipientSelected " + contact);
		
		if (contact == null) {
			// A missing display name becomes empty, so both names are empty and only the email
			// fills the new contact.
			String personal = address.getPersonal() != null ? address.getPersonal() : "";
			int offset = personal.indexOf(" ");
			String firstName = personal;
			String lastName = "";			
			
			// Splits at the first space only. "Ann Lee Roe" gives first "Ann" and last "Lee Roe".
			if (offset != -1) {
				lastName = personal.substring(offset + 1);
				firstName = personal.substring(0, offset);
			}
						
			contact = Contact.create(firstName, lastName, new EmailAddress(address.getAddress()));
			
			// The editor receives the built contact object itself, while the info screen receives
			// only the stored contact's id.
			Intent launcherIntent = new Intent(this, ContactEditorActivity.class);
			launcherIntent.putExtra("contact", contact);
			startActivity(launcherIntent);
		} else {
			Intent launcherIntent = new Intent(this, ContactInfosActivity.class);
			launcherIntent.putExtra("contact-id", contact.getId());
			startActivity(launcherIntent);
		}
	}

	/**
	 * onReply, onReplyAll and onForward differ only in the ReplyMode sent as "action"; the editor
	 * receives the message id, not the message.
	 */
	@Override
	public final void onReply(MailMessage message) {
		Intent launcherIntent = new Intent(this, EmailEditorActivity.class);
		launcherIntent.putExtra("message-id", message.getId());
		launcherIntent.putExtra("action", ReplyMode.REPLY);
		startActivity(launcherIntent);
	}

	/**
	 * The import-key entry is added first, and only for application/pgp-keys content, so the
	 * positions of the five other entries shift by one. ActionDialogListener receives the same
	 * items list and the attachment's loader.
	 */
	@Override
	public final void onAttachmentClick(MessageLoader loader, Attachment attachment) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		List<CharSequence> items = new ArrayList<CharSequence>();
		
		if (attachment.getContentType().contains("application/pgp-keys")) {
			CharSequence infos = getText(R.string.email_attachment_import_key);
					
			String email = EmailAddress.displayNameOf(this, loader.getSummary().getFrom()).toString();
			// getText returns a CharSequence; joining it with an empty string makes it a String
			// pattern, whose placeholder takes the sender's display name.
			items.add(String.format("" + infos, email));
		}
		
		items.add(getText(R.string.email_attachment_save));
		items.add(getText(R.string.email_attachment_decipher_save));
		items.add(getText(R.string.email_attachment_open));
		items.add(getText(R.string.email_attachment_decipher_open));
		items.add(getText(R.string.email_attachment_verify_signature));
		
		ArrayAdapter<CharSequence> optionsListAdapter = new ArrayAdapter<CharSequence>
				(this, android.R.layout.simple_list_item_1, items);
		
		// The -1 leaves no entry checked when the dialog opens.
		builder.setSingleChoiceItems(optionsListAdapter, -1, new ActionDialogListener(this, items, attachment, loader));
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Address clicks and contact clicks both go through showContact.
	 */
	@Override
	public final void onAddressClick(InternetAddress address) {
		showContact(address);
	}

	@Override
	public final void onReplyAll(MailMessage message) {
		Intent launcherIntent = new Intent(this, EmailEditorActivity.class);
		launcherIntent.putExtra("message-id", message.getId());
		launcherIntent.putExtra("action", ReplyMode.REPLY_ALL);
		startActivity(launcherIntent);
	}

	@Override
	public final void onContactClick(InternetAddress address) {
		showContact(address);
	}

	@Override
	public final void onForward(MailMessage message) {
		Intent launcherIntent = new Intent(this, EmailEditorActivity.class);
		launcherIntent.putExtra("message-id", message.getId());
		launcherIntent.putExtra("action", ReplyMode.FORWARD);
		startActivity(launcherIntent);
	}

	@Override
	public final void onHeadersUnavailable(MailMessage message) {
		// Skips the dialog when the activity is already destroyed, since a dialog cannot be shown
		// over a destroyed activity's window.
		if (! isDestroyed()) {
			Dialogs.createDialog(this, R.string.app_name, R.string.email_load_error, ButtonMode.OK_MODE, 
					new CollapseThreadListener(this, message)).show();
		}
	}

	/**
	 * Moves one message. The dialog lists the store's folder names along with the thread's current
	 * folder, and its listener carries the message.
	 */
	@Override
	public final void onMove(MailMessage message) {
		MessageStore store = (MessageStore) ServiceRegistry.getService("message");
		MoveMessageFolderListener dialog = new MoveMessageFolderListener(this, this, store.getFolderNames(), this.thread.getFolder(), message);
		dialog.show();
	}

	/**
	 * Deletes one message after a yes/no dialog, whereas the menu's delete item removes the whole
	 * thread.
	 */
	@Override
	public final void onDelete(MailMessage message) {
		DeleteMessageConfirmListener callback = new DeleteMessageConfirmListener(this, message);
		Dialogs.createDialog(this, R.string.app_name, R.string.email_delete_message_confirmation, ButtonMode.YES_NO_MODE, callback).show();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Dispatches presenter results by msg.what and returns true for each listed code; any other
	 * code returns false. msg.obj carries the payload: the thread for 1, an Exception for 2, a
	 * title String for 20, a key id for 29 and an Intent for 5 and 25.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;

		switch (msg.what) {
		case 1:
			findViewById(R.id.emailThreadViewerProgressBar).setVisibility(View.GONE);
			findViewById(R.id.emailContentListView).setVisibility(View.VISIBLE);

			// A null thread leaves the list visible but without an adapter.
			this.thread = (MessageThread) msg.obj;

			if (this.thread != null) {

				// start loading first message
				new LoadEmailTask(this, this.thread.getFirstMessage(), (byte) 0).execute();

				// then bind message thread to adapter
				ConversationAdapter adapter = new ConversationAdapter(this.thread, this);
				adapter.setActionListener(this);

				this.contentListView.setAdapter(adapter);
				// Expands the first message, the same one LoadEmailTask was just started for.
				this.contentListView.expandGroup(0);

				// finally flag the thread as read
				this.threadPresenter.markThreadRead(this.thread);
			}

			// finish success case
			handled = true;
			break;

		case 2:
			// Either failure ends in a dialog whose CloseActivityListener receives this activity;
			// only the server-unreachable case gets its own text.
			Exception exception = (Exception) msg.obj;
			CloseActivityListener callback = new CloseActivityListener(this);

			if (exception instanceof ServerUnreachableException) {
				Dialogs.createDialog(this, R.string.app_name, R.string.email_server_unreachable_large, ButtonMode.OK_MODE, callback).show();
			} else {
				Dialogs.createDialog(this, R.string.app_name, R.string.email_view_error, ButtonMode.OK_MODE, callback).show();
			}

			// finish error case
			handled = true;
			break;

		// Codes 3 (whole thread deleted) and 7 (whole thread moved) both return RESULT_OK with the
		// thread id and action-type true, then close the viewer.
		case 3:
			Toast.makeText(this, R.string.email_delete_thread_success, Toast.LENGTH_LONG).show();

			// prepare the result for the caller
			Intent resultIntent = new Intent();
			resultIntent.putExtra("thread-id", this.threadId);
			resultIntent.putExtra("action-type", true);

			setResult(RESULT_OK, resultIntent);
			finish();

			// finish success case
			handled = true;
			break;

		case 7:
			Toast.makeText(this, R.string.email_move_thread_success, Toast.LENGTH_LONG).show();

			// prepare the result for the caller
			resultIntent = new Intent();
			resultIntent.putExtra("thread-id", this.threadId);
			resultIntent.putExtra("action-type", true);

			setResult(RESULT_OK, resultIntent);
			finish();

			// finish success case
			handled = true;
			break;

		case 33:
			Toast.makeText(this, R.string.email_move_message_success, Toast.LENGTH_LONG).show();

			// thread.size() is the count from the last load, taken before the move. With one
			// message, the viewer closes. Otherwise the thread reloads, so a 3-message thread
			// comes back with 2.
			if (this.thread.size() == 1) {
				finish();
			} else {
				loadThread();
			}

			// finish success case
			handled = true;
			break;

		case 31:
			Toast.makeText(this, R.string.email_delete_message_success, Toast.LENGTH_LONG).show();

			// Follows the same size rule as the moved-message result in code 33.
			if (this.thread.size() == 1) {
				finish();
			} else {
				loadThread();
			}

			// finish success case
			handled = true;
			break;

		case 20:
			// The presenter sends the title as a String in msg.obj.
			getSupportActionBar().setTitle((String) msg.obj);

			// finalize success case
			handled = true;
			break;

		case 6:
			Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_open_error).show();

			// finalize error case
			handled = true;
			break;

		// Codes 23 and 27 share one success toast.
		case 23:
		case 27:
			Toast.makeText(this, R.string.email_attachment_save_success, Toast.LENGTH_LONG).show();

			// finalize success case
			handled = true;
			break;

		case 24:
			Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_save_error).show();

			// finalize error case
			handled = true;
			break;

		case 21:
			Toast.makeText(this, R.string.email_attachment_import_key_success, Toast.LENGTH_LONG).show();

			// finalize success case
			handled = true;
			break;

		case 22:
			Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_import_key_error).show();

			// finalize invalid case
			handled = true;
			break;

		case 26:
			Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_decipher_open_error).show();

			// finalize error case
			handled = true;
			break;

		case 28:
			Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_decipher_save_error).show();

			// finalize error case
			handled = true;
			break;

		// msg.obj is the signer's key id. A null id, an unknown contact and a PgpException all
		// end in the same error dialog, so dialog is never null when shown.
		case 29:
			String signerKeyId = (String) msg.obj;
			Dialog dialog = null;
			
			if (signerKeyId != null) {
				ContactRepository contactRepository = (ContactRepository) ServiceRegistry.getService("contact");
				try {
					Contact sender = contactRepository.findByKeyId(signerKeyId);

					/* Case of unknown sender */
					if (sender == null) {
						dialog = Dialogs.createDialog(this, -1, R.string.email_attachment_verify_signature_error);
					} else {
						dialog = new EmailSecurityDialog(sender, this);
					}
				} catch (PgpException e) {
					dialog = Dialogs.createDialog(this, -1, R.string.email_attachment_verify_signature_error);
				}
			} else {
				dialog = Dialogs.createDialog(this, -1, R.string.email_attachment_verify_signature_error);
			}
			
			dialog.show();
			
			handled = true;
			break;
			
		case 30:
			Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_verify_signature_error).show();

			// finalize error case
			handled = true;
			break;

		// Codes 5 and 25 both launch the presenter's Intent with request code 1, which
		// onActivityResult answers by clearing temp files. When no app can handle the Intent, a
		// dialog is shown instead.
		case 5:
			try {
				startActivityForResult((Intent) msg.obj, 1);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_open_no_application).show();
			}

			handled = true;
			break;

		case 25:
			try {
				startActivityForResult((Intent) msg.obj, 1);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Dialogs.createDialog(this, R.string.app_name, R.string.email_attachment_open_no_application).show();
			}
			
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used only by the attachment launches in handleMessage, so returning
		// from an attachment viewer triggers clearTempFiles.
		if (requestCode == 1) {
			this.threadPresenter.clearTempFiles();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_viewer);

		// create thread presenter
		this.threadPresenter = new MessageActions(this, new Handler(this));

		// setup action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		// get content list view
		this.contentListView = (ExpandableListView) findViewById(R.id.emailContentListView);
		// A null indicator hides the list's default expand arrow.
		this.contentListView.setGroupIndicator(null);

		// get thread id
		this.threadId = getIntent().getLongExtra("thread-id", -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_emails_viewer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// Each thread case breaks only inside its null check. With no thread loaded, control falls
		// through the next case label to default, which hands the item to the superclass.
		case R.id.emailDeleteMessageItem:
			if (this.thread != null) {
				EmailViewerActionCallback action = new EmailViewerActionCallback(this);
				// Deletes the whole thread after confirmation, unlike onDelete, which removes one
				// message.
				Dialogs.createDialog(this, R.string.app_name, R.string.email_delete_thread_confirmation, ButtonMode.YES_NO_MODE, action).show();
				break;
			}

		case R.id.emailMoveMessageItem:
			if (this.thread != null) {
				MessageStore messageStore = (MessageStore) ServiceRegistry.getService("message");				
				// Moves the whole thread; a single message is moved through onMove instead.
				EmailViewerInputDialog dialog = new EmailViewerInputDialog(this, this, 
						messageStore.getFolderNames(), this.thread.getFolder());

				dialog.show();
				break;
			}

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onResume() {
		// Loads before super.onResume on every resume, so coming back from the editor, the contact
		// screens or an attachment viewer refreshes the thread.
		loadThread();
		super.onResume();
	}
}
