/*
 * Collects the settings for the user's own key pair and runs the background tasks that generate or
 * import that key and then save the account. The constructor puts an empty Account into the
 * "account" service. The setters fill package-private fields that GenerateKeypairTask and
 * SaveAccountTask read directly. setContact must run before any key task, because each of those
 * tasks stores its resulting key on that contact.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.R;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.Account;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.store.StorageException;

import java.io.File;
import java.util.Date;

public class AccountSetup {
  /** Log tag. */
  static final String TAG = LogTags.tagFor(AccountSetup.class);
  private final Handler handler;
  private final Context context;

  String name;
  String comments;
  String email;
  Contact contact;
  KeyAlgorithm algorithm;
  Date expirationDate;
  int keyLength;
  String password;
  String passphrase;

  public AccountSetup(Context context, Handler handler) {
    this.handler = handler;
    this.context=context;
    // Building this object replaces the account that the service holds, so setup always starts
    // from an empty Account.
    final AccountStore ds = (AccountStore)ServiceRegistry.getService("account");
    ds.setAccount(new Account());
  }
  
  
  /**
   * Static: it returns the service's current account, which is the one installed by the latest
   * constructor call.
   */
  public static Account getAccount() {
    final AccountStore ds = (AccountStore)ServiceRegistry.getService("account");
    return ds.getAccount();
  }

  public final void setKeyLength(final int value) {
    keyLength = value;
  }

  public final void setContact(final Contact c) {
    final ContactRepository contactService = (ContactRepository)ServiceRegistry.getService("contact");
    // The previous contact is removed from the repository first. A StorageException from that
    // removal is printed and ignored, and the new contact is still added.
    if (contact != null) {
      try{
        contactService.remove(contact);
      }catch(StorageException e){
        e.printStackTrace();
      }
      contact=null;
    }
    
    contact = c;
    // c must not be null. It is marked as holding a private key before it is added, and a key task
    // later sets its PgpKey.
    contact.setHasPrivateKey(true);
    contactService.add(contact);
  }

  public final void setAlgorithm(final KeyAlgorithm value) {
    algorithm = value;
  }

  /**
   * As ImportKeyFileTask shows, u is the password of the imported key and p is the user
   * passphrase.
   */
  public final void importKeyFile(final File file, final String u,
      final String p) {
    final ProgressTask task =
        new ImportKeyFileTask(this, context, handler, file, u, p);

    task.setMessageResId(R.string.user_keypair_import_progress);
    task.execute();
  }

  public final void setPassword(final String p) {
    password = p;
  }

  public final void importKeypair(final String keyText, final String u,
      final String p) {
    final ProgressTask task =
        new ImportKeypairTask(this, context, handler, keyText, u, p);

    task.setMessageResId(R.string.user_keypair_import_progress);
    task.execute();
  }

  public final void setExpirationDate(final Date value) {
    expirationDate = value;
  }

  public final void importContacts() {
    new ImportSystemContactsTask(this, handler).execute();
  }

  public final void setName(final String u) {
    name = u;
  }

  public final void generateKeypair() {
    final ProgressTask task = new GenerateKeypairTask(this, context, handler);

    task.setMessageResId(R.string.user_keypair_gen_keypair_progress);
    task.execute();
  }

  public final void setEmail(final String value) {
    email = value;
  }

  /**
   * SaveAccountTask sets up the key service with password, saves the account store, then adds and
   * saves contact. On any failure it resets the service registry.
   */
  public final void saveAccount() {
    final ProgressTask task = new SaveAccountTask(this, context, handler);

    task.setMessageResId(R.string.account_save_progress);
    task.execute();
  }

  public final void setComments(final String value) {
    comments = value;
  }

  public final void setPassphrase(final String s) {
    passphrase = s;
  }
}
