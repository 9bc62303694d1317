/*
 * Serves an in-memory byte array as an attachment, handing out a fresh stream over the same bytes
 * on each read and refusing writes.
 */
package com.gallara.mail.a.f.attachment;

import javax.activation.FileTypeMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteArrayAttachment extends AbstractAttachment {

    private byte[] data;
    private final String contentType;
    private final String name;

    public ByteArrayAttachment(byte[] data, String name) {
        // The content type is looked up once, here, from the name through the default file type
        // map.
        this(data, name, FileTypeMap.getDefaultFileTypeMap().getContentType(name));
    }

    public ByteArrayAttachment(byte[] data, String name, String contentType) {
        // The array is kept as given, not copied, so later changes by the caller show up in new
        // streams.
        this.data = data;
        this.name = name;
        this.contentType = contentType;
    }

    @Override
    public void release() {
        // Drops the array, so getInputStream can no longer produce the bytes afterwards.
        data = null;
    }

    @Override
    public String getContentType() {
        if (contentType != null) {
            return contentType;
        }
        return FileTypeMap.getDefaultFileTypeMap().getContentType(name);
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("OutputStream not supported for attachments");
    }

}
