/*
 * Runs account setup as a chain of wizard pages, where each listener callback stores what its page
 * collected and then shows the next page. Settings accumulate in the AccountSetup presenter, while
 * pendingArgs carries the user, password, provider settings and SSL flag into later pages. Keypair
 * generation and import, contact import and saving run through the presenter, and their results
 * come back to handleMessage as message codes through a Handler on this activity. Code 1 ends the
 * wizard by opening EmailActivity.
 */
package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gallara.mail.R;
import com.gallara.mail.activities.keypairs.AccountInfosFragment;
import com.gallara.mail.activities.keypairs.AccountInfosListener;
import com.gallara.mail.activities.keypairs.ImportContactsFragment;
import com.gallara.mail.activities.keypairs.ImportContactsListener;
import com.gallara.mail.activities.keypairs.IncomingServerFragment;
import com.gallara.mail.activities.keypairs.IncomingServerListener;
import com.gallara.mail.activities.keypairs.KeypairChoiceFragment;
import com.gallara.mail.activities.keypairs.KeypairGenInfosFragment;
import com.gallara.mail.activities.keypairs.KeypairGenListener;
import com.gallara.mail.activities.keypairs.KeypairImportListener;
import com.gallara.mail.activities.keypairs.KeypairSecurityFragment;
import com.gallara.mail.activities.keypairs.KeypairSecurityListener;
import com.gallara.mail.activities.keypairs.OutgoingServerFragment;
import com.gallara.mail.activities.keypairs.OutgoingServerListener;
import com.gallara.mail.activities.keypairs.PasswordFragment;
import com.gallara.mail.activities.keypairs.PasswordListener;
import com.gallara.mail.activities.keypairs.SummaryCallback;
import com.gallara.mail.activities.keypairs.UserKeyPairSummaryFragment;
import com.gallara.mail.activities.keypairs.WelcomeFragment;
import com.gallara.mail.activities.tasks.AccountSetup;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.ProviderSettings;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.view.WizardActivity;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;

import java.io.File;
import java.security.InvalidKeyException;
import java.util.Date;

public class InitializationActivity extends WizardActivity implements Handler.Callback,
		IncomingServerListener, AccountInfosListener, OutgoingServerListener,
		PasswordListener, ImportContactsListener, KeypairGenListener,
		KeypairSecurityListener, KeypairImportListener, SummaryCallback {

	private static final String TAG = LogTags.tagFor(InitializationActivity.class);

	/**
	 * Created in onCreate with a Handler on this activity; the page callbacks write their values
	 * into it.
	 */
	AccountSetup setupPresenter;

	/**
	 * Created fresh in onAccountInfosEntered, so the server pages that read or extend it must come
	 * after that step. Entering the account infos again discards the values stored earlier.
	 */
	Bundle pendingArgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setupPresenter = new AccountSetup(this, new Handler(this));

		showPage(WelcomeFragment.class, false, false);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;

		switch (msg.what) {
		// Setup is complete, so this opens the mailbox and finishes the wizard so that Back does
		// not return to it.
		case 1:
			Intent launcherIntent = new Intent(this, EmailActivity.class);
			startActivity(launcherIntent);
			finish();
			handled = true;
			break;

		case 2:
			InitializationExitCallback callback = new InitializationExitCallback(this);
			Dialogs.createDialog(this, R.string.app_name, R.string.account_creation_failure, ButtonMode.OK_MODE, callback).show();
			handled = true;
			break;

		// Codes 5 and 7 both show the keypair summary page, with the key in msg.obj and a title
		// that says whether it was generated or imported.
		case 5:
			showKeypairScreen((PgpKey) msg.obj, R.string.user_keypair_gen_title_summary);
			handled = true;
			break;

		case 6:
			InitializationCloseCallback closeCallback = new InitializationCloseCallback(this);
			Dialogs.createDialog(this, R.string.app_name, R.string.user_keypair_gen_keypair_failure, ButtonMode.OK_MODE, closeCallback).show();
			handled = true;
			break;

		case 7:
			showKeypairScreen((PgpKey) msg.obj, R.string.user_keypair_import_title_summary);
			handled = true;
			break;

		case 8:
			// An InvalidKeyException gets its own message, and any other failure gets the generic
			// import error. These dialogs take no callback, so no page change follows.
			Exception e = (Exception) msg.obj;

			if (e instanceof InvalidKeyException) {
				Dialogs.createDialog(this, R.string.app_name, R.string.keypair_import_invalid).show();
			} else {
				Dialogs.createDialog(this, R.string.app_name, R.string.keypair_import_error).show();
			}
			handled = true;
			break;
			
		// Assumes the current page is ImportContactsFragment; any other page makes the cast throw
		// ClassCastException.
		case 3:
			((ImportContactsFragment) currentPage).showSuccess();	
			handled = true;
			break;
		}

		return handled;
	}

	/**
	 * Passes the key serialized under "keypair" and the title resource under "title.id" for the
	 * summary page to read.
	 */
	private void showKeypairScreen(PgpKey key, int titleId) {
		Bundle args = new Bundle();
		args.putSerializable("keypair", key);
		args.putInt("title.id", titleId);

		showPage(UserKeyPairSummaryFragment.class, false, false, args);
	}

	@Override
	public final void onAccountInfosEntered(Contact owner, String password) {
		this.pendingArgs = new Bundle();
		this.pendingArgs.putSerializable("user", owner);
		this.pendingArgs.putString("password", password);

		// A provider found from the email skips the server pages: both servers are built from its
		// settings with the same email and password, and InitializationTask starts right away.
		// Otherwise the owner goes to the presenter and the user enters the incoming server by
		// hand.
		ProviderSettings providerSettings = ProviderSettings.findByEmail(owner.getEmail());

		if (providerSettings != null) {
			this.pendingArgs.putSerializable("known.server", providerSettings);			

			IncomingServer inServer = providerSettings.createIncomingServer (owner.getEmail(), password);
			OutgoingServer outServer = providerSettings.createOutgoingServer(owner.getEmail(), password);

			InitializationTask initTask = new InitializationTask(this, inServer, this, inServer, outServer, owner);			
			initTask.execute();
		} else {
			this.setupPresenter.setContact(owner);
			showPage(IncomingServerFragment.class, true, false, pendingArgs);
		}
	}

	@Override
	public final void onIncomingServerSaved(IncomingServer server) {
		Logger.logVerbose("Incoming server defined to " + server.host + ":" + server.port);
		// Stores the SSL choice in pendingArgs, so it travels on to the outgoing server page.
		this.pendingArgs.putBoolean("secure.connection", server.ssl);

		this.setupPresenter.getAccount().setIncoming(server);

		showPage(OutgoingServerFragment.class, true, false, pendingArgs);
	}

	@Override
	public final void onOutgoingServerSaved(OutgoingServer server) {
		Logger.logVerbose("Outgoing server defined to " + server.host + ":" + server.port);
		this.setupPresenter.getAccount().setOutgoing(server);

		showPage(KeypairChoiceFragment.class, true, false, pendingArgs);
	}

	/**
	 * Import by file and import by pasted text both hand the original password and the new
	 * passphrase to the presenter; the import results are codes 7 and 8.
	 */
	@Override
	public final void onKeyFileImported (File keyFile, String originalKeyPassword, String newPassphrase) {		
		this.setupPresenter.importKeyFile(keyFile, originalKeyPassword, newPassphrase);
	}

	@Override
	public final void onKeyTextImported(String keyText, String originalKeyPassword, String newPassphrase) {
		this.setupPresenter.importKeypair(keyText, originalKeyPassword, newPassphrase);
	}

	@Override
	public final void onIncomingServerBack() {
		showPage(AccountInfosFragment.class, true, false);
	}

	@Override
	public final void onOutgoingServerBack() {
		showPage(IncomingServerFragment.class, true, false);
	}

	@Override
	public final void onKeypairGenBack() {
		showPage(KeypairChoiceFragment.class, true, false, pendingArgs);
	}

	@Override
	public final void onKeypairImportBack() {
		// Both keypair pages go back to the keypair choice page with the same pendingArgs.
		onKeypairGenBack();
	}

	@Override
	public final void onKeypairSecurityBack() {
		showPage(KeypairGenInfosFragment.class, true, false, pendingArgs);
	}

	@Override
	public final void onAccountInfosBack() {
		// The account infos step goes back to the password page, which is shown with no args.
		showPage(PasswordFragment.class, false, false);
	}

	/**
	 * Stores the identity for the new key, then asks for key size, algorithm and passphrase on the
	 * security page.
	 */
	@Override
	public final void onKeypairGenerate(String name, String email, String comments, Date expirationDate) {		
		this.setupPresenter.setName(name);

		this.setupPresenter.setEmail(email);

		this.setupPresenter.setComments(comments);

		// retrieve expiration date
		this.setupPresenter.setExpirationDate(expirationDate);

		// then open the keypair security page
		showPage(KeypairSecurityFragment.class, true, false);
	}

	@Override
	public final void onKeypairSecurityChosen(int keySize, KeyAlgorithm algorithm, String passphrase) {
		this.setupPresenter.setKeyLength(keySize);
		this.setupPresenter.setAlgorithm(algorithm);
		this.setupPresenter.setPassphrase(passphrase);

		// Runs only after key length, algorithm and passphrase are set. The result comes back as code
		// 5 or code 6.
		this.setupPresenter.generateKeypair();
	}

	@Override
	public final void onPasswordSet (String password) {
		Logger.logVerbose("Account password has been defined");
		this.setupPresenter.setPassword(password);

		showPage(AccountInfosFragment.class, true, false);
	}

	@Override
	public final void onSummaryDone() {		
		// After the summary, the wizard moves on to contact import.
		showPage(ImportContactsFragment.class, false, true);
	}	

	@Override
	public final void onImportRequested() {
		this.setupPresenter.importContacts();
	}
	
	@Override
	public final void onImportFinished() {
		// Saving the account is the last step, and it runs once contact import finishes.
		this.setupPresenter.saveAccount();
	}
}
