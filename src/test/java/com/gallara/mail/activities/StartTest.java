package com.gallara.mail.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher opens the setup wizard on a new install, else the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Screens {
    @Test
    public void newInstallOpensWizard() {
        launch(InitializationActivity.class);
    }

    @Test
    public void savedAccountOpensLogin() throws Exception {
        saveAccount();
        launch(LoginActivity.class);
    }
}
