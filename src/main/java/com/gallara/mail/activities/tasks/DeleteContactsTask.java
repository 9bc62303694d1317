/*
 * Background task that removes contacts by id from the "contact" repository. It saves once after
 * all removals and returns the removed Contact objects in input order.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class DeleteContactsTask extends ProgressTask {

    final ContactManager manager;
    private final long[] contactIds;

    DeleteContactsTask(ContactManager manager, Context context, Handler handler, long[] ids) {
        super(context, handler, 3, 4);
        this.manager = manager;
        this.contactIds = ids;
    }

    @Override
    protected final Object compute() throws PgpException, IOException {

        ContactRepository contacts = (ContactRepository)
                ServiceRegistry.getService("contact");

        List<Contact> list = new ArrayList<>();
        // Each id is looked up and removed in turn. A duplicate id appears in the result list once
        // for each time it occurs.
        for (long id : contactIds) {
            Contact contact = contacts.findById(id);
            list.add(contact);
            contacts.remove(contact);
        }
        // A single save after the loop persists all the removals together. If a lookup or removal
        // throws first, this save is not reached.
        contacts.save();
        return list;
    }
}
