/*
 * Holds the views of one email row so that a recycled row can be refilled without looking its
 * views up again.
 */
package com.gallara.mail.view.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

final class EmailItemHolder {

    final EmailListAdapter adapter;
    TextView fromView, subjectView;
    TextView bodyView, countView;
    CheckBox selectBox;
    TextView dateView;

    EmailItemHolder(EmailListAdapter host) {
        adapter = host;
    }

}
