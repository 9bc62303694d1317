/*
 * Contract for holding the single user account, besides save and clear.
 */
package com.gallara.mail.account;

import com.gallara.mail.core.Persistable;

public interface AccountStore extends Persistable {

    void setAccount(final Account account);

    Account getAccount();

    boolean exists();
}
