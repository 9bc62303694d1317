package com.gallara.mail;

import com.gallara.mail.account.Protocol;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run on the IMAP account TestAccount sets up; its mail servers and background work stop after each test. */
public abstract class AccountTest {

    protected TestAccount account;

    @Before
    public void createAccount() throws Exception {
        account = TestAccount.create(Protocol.IMAP);
    }

    @After
    public void stopAccount() {
        account.stop();
    }
}
