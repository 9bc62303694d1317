/*
 * Covers two login-session cases. In the first, the session lapses once no screen is in front, and
 * the next launch asks for the password again. In the second, the login screen shows its ad view,
 * survives a pause and resume, and unlocks the key service with the test password before moving on
 * to the mailbox. Both tests use the "security" key service that setUp fetches.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.gallara.mail.AccountTest;
import com.gallara.mail.R;
import com.gallara.mail.TestAccount;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.prefs.Preferences;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AccountTest {

    /**
     * Key service shared by both tests, used to read and change the login state.
     */
    private KeyService keys;

    @Before
    public void setUp() throws Exception {
        keys = (KeyService) ServiceRegistry.getService("security");
    }

    @Test
    public void timesOutWithNoActiveScreenThenAsksForThePassword() {
        // 0 minutes: the session ends at the timeout's next check, 10 s after the last screen left.
        ((Preferences) ServiceRegistry.getService("preferences")).setInt("session.timeout", 0);
        // Two screens are started, so pausing one still leaves a screen open and the session must
        // stay active.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ActivityController<ContactsListActivity> contacts = Robolectric.buildActivity(ContactsListActivity.class).setup();
        settings.pause();
        assertTrue(keys.isLoggedIn());
        // Pausing the last screen lets the zero-minute timeout end the session, and the screens
        // that are still open must then finish.
        contacts.pause();
        TestAccount.await(() -> !keys.isLoggedIn());
        TestAccount.await(() -> settings.get().isFinishing() && contacts.get().isFinishing());

        // With the session over, the launcher has to send the user to the login screen.
        BootstrapActivity start = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginScreenRunsWithTheAdStandIn() {
        // The session is ended first, so the login screen has a password to check.
        keys.logout();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        assertTrue(login.findViewById(R.id.adView) instanceof AdView);
        // The pause and resume happen before login, so the login still has to work after that
        // lifecycle round trip.
        controller.pause().resume();
        ((EditText) login.findViewById(R.id.loginPasswordView)).setText(TestAccount.PASSWORD);
        login.findViewById(R.id.loginPasswordButton).performClick();
        // Login completes asynchronously, so the test waits for the screen to finish before
        // checking the key service and the next screen.
        TestAccount.await(login::isFinishing);
        assertTrue(keys.isLoggedIn());
        assertEquals(EmailActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Takes the login activity through the rest of its lifecycle once the checks are done.
        controller.pause().stop().destroy();
    }
}
