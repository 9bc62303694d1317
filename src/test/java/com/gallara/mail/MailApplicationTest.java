package com.gallara.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
