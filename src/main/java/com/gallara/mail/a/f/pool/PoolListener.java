/*
 * Callbacks from a pool run: one per dropped entry, and one per run for the sent entries.
 */
package com.gallara.mail.a.f.pool;

import java.util.List;

public interface PoolListener {

    void onSendError();

    void onSent(List list);
}
