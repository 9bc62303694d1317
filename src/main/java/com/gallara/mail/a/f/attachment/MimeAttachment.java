/*
 * Serves a MIME body part from a parsed message as an attachment: the type and file name are read
 * up front, and the content is streamed from the part on demand.
 */
package com.gallara.mail.a.f.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;

public final class MimeAttachment extends AbstractAttachment {

    private final ContentType contentType;
    private BodyPart part;
    private final String fileName;

    public MimeAttachment(MimeBodyPart part) throws MessagingException {
        this.part = part;
        // Parsed and kept in the constructor, so the type and name still answer after release; a
        // malformed content-type header throws here.
        this.contentType = new ContentType(part.getContentType());
        this.fileName = part.getFileName();
    }

    @Override
    public void release() {
        part = null;
    }

    @Override
    public String getContentType() {
        // Parameters are dropped, so text/plain; charset=utf-8 yields text/plain.
        return contentType.getBaseType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            return part.getInputStream();
        } catch (MessagingException e) {
            // DataSource only allows IOException, so the mail error is wrapped with its cause
            // kept.
            throw new IOException("Error while reading attachment", e);
        }
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("OutputStream not supported on attachments");
    }

}
