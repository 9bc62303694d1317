/*
 * Entry point for saving a contact. saveContact wraps every field in a ContactSaveTask bound to
 * this saver's context and handler, sets its progress text resource and starts it. A null id
 * creates a contact and a non-null id updates that one. The outcome comes back through the task,
 * not as a return value.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.R;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.contacts.EncryptPolicy;
import com.gallara.mail.contacts.SignPolicy;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.util.LogTags;

public class ContactSaver {

    @SuppressWarnings("unused")
    static final String TAG = LogTags.tagFor(ContactSaver.class);

    private Context context;
    private Handler handler;

    public ContactSaver(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public final void saveContact(Long id, String firstName, String lastName, EmailAddress email,
                                  String phone, String note, SignPolicy signPolicy, EncryptPolicy encryptPolicy,
                                  PgpKey pgpKey, String keyId, String passphrase) {

        // The task takes email before id, an order that differs from saveContact's own parameters.
        ProgressTask task = new ContactSaveTask(this, context, handler, email,
                id, firstName, lastName, phone, note, signPolicy, encryptPolicy,
                pgpKey, keyId, passphrase
        );
        task.setMessageResId(R.string.contact_save_progress);
        task.execute();
    }
}
