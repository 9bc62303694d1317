/*
 * Starts background contact tasks with the stored context and handler. Loading builds a
 * LoadContactsTask from the handler only, while deleting by id runs a progress task that also
 * needs the context.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.R;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.util.LogTags;

public class ContactManager {

    @SuppressWarnings("unused")
    static final String TAG = LogTags.tagFor(ContactManager.class);


    private Context context;
    private Handler handler;

    public ContactManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public final void loadContacts() {
        LoadContactsTask task = new LoadContactsTask(this, handler);
        task.execute();
    }


    public final void deleteContacts(long[] ids) {
        // The resource id set here gives the progress text for this task. The id array is handed
        // over as is, so its length and any duplicates decide what the task removes.
        ProgressTask task = new DeleteContactsTask(this, context, handler, ids);
        task.setMessageResId(R.string.contact_delete_progress);
        task.execute();
    }
}
