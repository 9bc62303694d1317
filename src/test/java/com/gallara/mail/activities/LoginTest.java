/*
 * Checks the password screen the launcher opens once an account is stored. Each test saves a
 * logged-out IMAP account, launches the launcher and asserts that it routes to LoginActivity, then
 * types a password and clicks. The right password finishes the screen and leads to EmailActivity.
 * A wrong one shows an alert, empties the field and keeps the screen open.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.gallara.mail.R;
import com.gallara.mail.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the login screen, reached from the launcher once an account exists. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Screens {
    LoginActivity login;

    /**
     * saveAccount must come first, since launch asserts that the launcher's next screen is
     * LoginActivity; without a stored, logged-out account that assertion fails.
     */
    void logIn(String password) throws Exception {
        saveAccount();
        login = (LoginActivity) launch(LoginActivity.class);
        type(login, R.id.loginPasswordView, password);
        click(login, R.id.loginPasswordButton);
    }

    @Test
    public void rightPasswordOpensMailbox() throws Exception {
        logIn(TestAccount.PASSWORD);
        // The click only idles the main looper once, and the result may arrive from background
        // work later, so the test polls before asserting that the next screen is the mailbox.
        waitFor(login::isFinishing);
        next(login, EmailActivity.class);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn("wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Wrong password.", String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()));
        // After a refusal the password field must be emptied.
        assertEquals("", text(login, R.id.loginPasswordView));
        assertTrue(!login.isFinishing());
    }
}
