package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.Account;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.util.Logger;

import java.io.IOException;

final class SaveConfigTask extends BackgroundTask {
  /** Email settings. */
  private final IncomingServer incoming;

  /** Email settings. */
  private final OutgoingServer outgoing;

  /** Owner first name. */
  private final String firstName;

  /** Owner last name. */
  private final String lastName;

  /** User email address. */
  private final EmailAddress email;

  /** Owning object. */
  final AccountConfigSaver owner;

  /**
   * Task constructor.
   *
   * @param o Owning object
   * @param handler Parent handler
   * @param in Account incoming settings
   * @param out Account outgoing settings
   * @param n User email address
   * @param u User first name
   * @param m User last name
   */
  SaveConfigTask(final AccountConfigSaver o, final Handler handler,
      final IncomingServer in, final OutgoingServer out, final EmailAddress n,
      final String u, final String m) {
    super(handler, 2, 1);
    owner = o;
    incoming = in;
    outgoing = out;
    email = n;
    firstName = u;
    lastName = m;
  }

  /**
   * @return Result object
   * @throws IOException On failure
   */
  @Override
  protected final Object compute() throws IOException {
    final AccountStore accountStore =
        (AccountStore) ServiceRegistry.getService("account");
    final ContactRepository contacts =
        (ContactRepository) ServiceRegistry.getService("contact");

    // Account store
    final Account account = new Account();
    account.setIncoming(incoming);
    account.setOutgoing(outgoing);

    accountStore.setAccount(account);
    accountStore.save();

    // Account owner
    final Contact me = contacts.getOwner();
    me.setEmail(email);
    me.setFirstName(firstName);
    me.setLastName(lastName);

    contacts.save();

    Logger.logVerbose("Configuration saved");

    return null;
  }
}
