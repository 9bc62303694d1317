/*
 * Imports a public key from a message attachment and attaches it to a contact, running as a
 * progress task for MessageActions. It reads all of the attachment's bytes and parses them through
 * the "security" service. It then either updates the contact whose email matches the key or
 * creates a new contact from the key's name and email. Either way the repository is saved, and the
 * stream is closed even when a step throws.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.files.IoUtils;

import java.io.IOException;
import java.io.InputStream;

final class ImportContactTask extends ProgressTask {
  /** Source file. */
  private final Attachment attachment;

  /** Owning object. */
  final MessageActions owner;

  /**
   * Constructs the task.
   *
   * @param o Owning object
   * @param context App context
   * @param handler Parent handler
   * @param a Source file
   */
  ImportContactTask(final MessageActions o, final Context context,
      final Handler handler, final Attachment a) {
    super(context, handler, 21, 22);
    owner = o;
    attachment = a;
  }

  /**
   * @return Result object
   * @throws KeyException If action fails
   * @throws IOException If action fails
   */
  private Void importContact() throws KeyException, IOException {
    final KeyService engine = (KeyService) ServiceRegistry.getService("security");
    final ContactRepository contactService =
        (ContactRepository) ServiceRegistry.getService("contact");

    InputStream inputStream = null;
    try {
      inputStream = attachment.getInputStream();
      final PgpKey pgpContact =
          engine.importPublicKeyBytes(IoUtils.readBytes(inputStream));

      // Contacts are matched by email only. An existing contact gets the new key, which replaces
      // any earlier one, and keeps its current name.
      final Contact contact = contactService.findByEmail(pgpContact.getEmail());

      if (contact != null) {
        contact.setPgpKey(pgpContact);
      } else {
        final String privateUid = pgpContact.getName();

        String firstName = "";
        // A null key name gives empty first and last names.
        String lastName = privateUid == null ? "" : privateUid;
        final int spacePos = lastName.indexOf(" ");

        // The name is split at its first space, so "Ann Lee Smith" gives first name "Ann" and last
        // name "Lee Smith". A name with no space becomes the whole last name, and the first name
        // stays empty.
        if (spacePos != -1) {
          firstName = lastName.substring(0, spacePos);
          lastName = lastName.substring(spacePos + 1);
        }

        final Contact c =
          Contact.create(firstName, lastName, new EmailAddress(pgpContact.getEmail()));
        c.setPgpKey(pgpContact);
        contactService.add(c);
      }

      // This runs in both branches, so both an updated key and a newly added contact are
      // persisted.
      contactService.save();
    } finally {
      IoUtils.closeQuietly(inputStream);
    }

    return null;
  }

  /**
   * {@inheritDoc}
   *
   * @return Result object
   * @throws KeyException If import fails
   * @throws IOException If import fails
   */
  @Override
  protected final Object compute() throws KeyException, IOException {
    return importContact();
  }
}
