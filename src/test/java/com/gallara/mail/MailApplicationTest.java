/*
 * Checks two things set up when the application starts under Robolectric. First, the default
 * FileTypeMap matches the extension regardless of case and falls back to application/octet-stream
 * when the extension is unknown or absent. Second, CrashHandler forwards an uncaught exception to
 * the handler it replaced.
 */
package com.gallara.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.activation.FileTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailApplicationTest {

    @Test
    public void startsFromTheManifestAndMapsFileTypesFromTheAsset() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MailApplication);
        FileTypeMap map = FileTypeMap.getDefaultFileTypeMap();
        assertEquals("application/pdf", map.getContentType("Report.PDF"));
        assertEquals("application/octet-stream", map.getContentType("notes.unknownext"));
        assertEquals("application/octet-stream", map.getContentType("README"));
    }

    @Test
    public void handsAnUncaughtExceptionOnToTheHandlerInstalledBefore() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> caught = new ArrayList<>();
        RuntimeException failure = new RuntimeException("failure");
        try {
            // as MailApplication.onCreate installs it over the system's handler
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> caught.add(ex));
            // CrashHandler is created while the recording handler is the default, which is the
            // handler it is expected to forward to.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler((MailApplication) RuntimeEnvironment.getApplication()));
            Thread thread = new Thread(() -> {
                throw failure;
            });
            thread.start();
            thread.join();
        } finally {
            // Restores the original default handler so later tests do not inherit the recorder or
            // CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        // join has returned, so the forwarded call has finished; it must have happened once, with
        // the very exception thrown.
        assertEquals(1, caught.size());
        assertSame(failure, caught.get(0));
    }
}
