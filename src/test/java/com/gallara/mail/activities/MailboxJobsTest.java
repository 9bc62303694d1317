/*
 * Exercises two jobs the mailbox runs without user action, each on a fresh IMAP test account that
 * is stopped in finally. The first sends mail, loads the mailbox, stubs a connected Wi-Fi network
 * and free storage, and polls until a message body file is written. It then forces a run of the
 * auto-fetch cron job and expects the listed INBOX to hold both mails. The second counts mailbox
 * openings across restarts: no rate prompt on openings one to nine, a prompt on the tenth that
 * opens the store page, and none after that.
 */
package com.gallara.mail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.gallara.mail.TestAccount;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.a.message.MessageSet;
import com.gallara.mail.activities.tasks.MailboxPresenter;
import com.gallara.mail.core.tasks.CronPool;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MailboxJobsTest {

    /**
     * Counts stored bodies as the files in the app's private messages directory that end in .mail;
     * the fetch test polls this until it reaches 1.
     */
    private static int bodies(File messages) {
        return messages.list((dir, name) -> name.endsWith(".mail")).length;
    }

    @Test
    public void fetchesNewMailInTheBackgroundOnWifiWithEnoughStorage() throws Exception {
        TestAccount account = TestAccount.create(Protocol.IMAP);
        try {
            Application app = RuntimeEnvironment.getApplication();
            File messages = app.getDir("messages", Context.MODE_PRIVATE);
            GreenMailUtil.sendTextEmail(TestAccount.EMAIL, "bob@example.org", "New mail", "Fetched in the background", account.mail.getSmtp().getServerSetup());
            account.mail.waitForIncomingEmail(1);

            // The mailbox's first load syncs INBOX, then its callback runs the background fetcher.
            Map<Integer, Object> results = new HashMap<>();
            // results is filled by the recorder the presenter reports to; entry 1 is later read as
            // the MessageSet on display.
            MailboxPresenter presenter = new MailboxPresenter(TestAccount.recorder(results), app);
            presenter.loadInitialMailbox();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Gives the data directory 100000 blocks in total, free and available, so any
            // free-space check the fetcher makes finds room.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
            TestAccount.await(() -> bodies(messages) == 1);

            // Later mail: the auto fetch reloads the INBOX shown
            GreenMailUtil.sendTextEmail(TestAccount.EMAIL, "bob@example.org", "Later", "Listed by the auto fetch", account.mail.getSmtp().getServerSetup());
            // Starts the auto fetch, then runs the cron job named messages.auto.fetcher at once
            // instead of waiting for its schedule.
            presenter.startAutoFetch();
            CronPool.getInstance().runNow("messages.auto.fetcher");
            // Passes only when the shown set is INBOX with 2 messages: the first mail plus the
            // later one.
            TestAccount.await(() -> results.get(1) != null && ((MessageSet) results.get(1)).getName().equals("INBOX") && ((MessageSet) results.get(1)).size() == 2);
        } finally {
            account.stop();
        }
    }

    @Test
    public void ratePromptShowsOnTheTenthOpeningAndOpensTheStorePage() throws Exception {
        TestAccount account = TestAccount.create(Protocol.IMAP);
        try {
            rateAcrossRestarts(account);
        } finally {
            account.stop();
        }
    }

    /**
     * Counts openings: runs 1 to 4 happen before the restart and 5 to 9 after it, so the tenth run
     * shows the prompt only if the count survived the restart.
     */
    private static void rateAcrossRestarts(TestAccount account) {
        // RateAppRunnable is run by the mailbox (EmailActivity), here on one that is not started.
        EmailActivity mailbox = Robolectric.buildActivity(EmailActivity.class).get();
        RateAppRunnable rate = new RateAppRunnable(mailbox);
        for (int opening = 1; opening < 10; opening++) {
            if (opening == 5) {
                account.restart(); // the count is kept from one start to the next
            }
            rate.run();
            assertNull(mailbox.dialog);
        }
        rate.run();
        assertTrue(mailbox.dialog.isShowing());
        mailbox.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's work runs; the started intent is a chooser wrapping
        // the store intent in EXTRA_INTENT.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(mailbox).getNextStartedActivity();
        assertEquals("market://details?id=com.gallara.mail", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // Rated: the prompt does not come back, after a restart too.
        account.restart();
        // After rating and another restart, ten more openings, the tenth included, must not show
        // the prompt.
        for (int opening = 1; opening <= 10; opening++) {
            rate.run();
            assertNull(mailbox.dialog);
        }
    }
}
