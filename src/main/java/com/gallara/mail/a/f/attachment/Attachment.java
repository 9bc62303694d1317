package com.gallara.mail.a.f.attachment;

import javax.activation.DataSource;

/**
 * This is a content provider of an Attachment.
 *
 */
public interface Attachment extends DataSource {

    /**
     * Releases the resources used by this attachment. Once this method is
     * called, calling {@link #getContentType()}, {@link #getName()} or {@link #getInputStream()}
     * might throw or yield undefined results.
     *
     * <p>This lets the attachment provider deallocate resources used by this
     * object.
     */
    public void release();
}
