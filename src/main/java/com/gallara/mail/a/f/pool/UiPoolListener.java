/*
 * Turns pool callbacks into toasts on an activity, posting each one through runOnUiThread so the
 * toast is shown on the UI thread.
 */
package com.gallara.mail.a.f.pool;

import android.app.Activity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class UiPoolListener implements PoolListener {
    final Activity activity;

    public UiPoolListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSendError() {
        this.activity.runOnUiThread(new SendErrorRunnable(this));
    }

    @Override
    public final void onSent(List entries) {
        // Subjects are deduplicated first, so two sent messages with the same subject give one
        // toast.
        Set<CharSequence> subjects = new HashSet();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            subjects.add(((PoolEntry) it.next()).subject);
        }
        for (CharSequence subject : subjects) {
            this.activity.runOnUiThread(new SendSuccessRunnable(this, subject));
        }
    }
}
