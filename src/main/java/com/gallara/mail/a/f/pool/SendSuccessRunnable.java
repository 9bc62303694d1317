/*
 * Shows a long toast reporting one sent subject, built by filling the success template from the
 * owner activity's strings.
 */
package com.gallara.mail.a.f.pool;

import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.util.MailUtils;

import java.util.HashMap;
import java.util.Map;

final class SendSuccessRunnable implements Runnable {
    final UiPoolListener owner;
    private final CharSequence subject;

    SendSuccessRunnable(UiPoolListener owner, CharSequence subject) {
        this.owner = owner;
        this.subject = subject;
    }

    @Override
    public final void run() {
        Map<String, String> params = new HashMap();
        // A subject that MailUtils.isEmpty accepts is replaced by the no-subject string; either
        // branch fills the subject key that the template uses.
        if (MailUtils.isEmpty(this.subject)) {
            params.put("subject", this.owner.activity.getText(R.string.email_no_subject).toString());
        } else {
            params.put("subject", this.subject.toString());
        }
        Toast.makeText(this.owner.activity, MailUtils.fillTemplate(this.owner.activity.getText(R.string.email_sending_success), params), Toast.LENGTH_LONG).show();
    }
}
