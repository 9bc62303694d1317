/*
 * Fetches every contact from the repository registered as "contact" while running as a background
 * task, logs how many were loaded, and returns that list as the task result.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.util.Logger;

import java.util.List;

final class LoadContactsTask extends BackgroundTask {

    final ContactManager manager;

    LoadContactsTask(ContactManager manager, Handler handler) {
        super(handler, 1, 2);
        this.manager = manager;
    }

    @Override
    protected final Object compute() {
        // The cast only succeeds if the service registered under "contact" is a ContactRepository;
        // otherwise it throws a ClassCastException.
        ContactRepository contacts = (ContactRepository)
                ServiceRegistry.getService("contact");
        List<Contact> contactList = contacts.getAll();
        Logger.logVerbose(" Contacts loaded (" + contactList.size() + ")");
        return contactList;
    }
}
