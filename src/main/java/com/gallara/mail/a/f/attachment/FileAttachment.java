/*
 * Serves a file on disk as an attachment, opening it anew for each read; writes are refused and
 * release has nothing to free.
 */
package com.gallara.mail.a.f.attachment;

import javax.activation.FileTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public final class FileAttachment extends AbstractAttachment implements Serializable {
    private final File file;
    private final String name;

    public FileAttachment(File file) {
        this(file, file.getName());
    }

    public FileAttachment(File file, String name) {
        this.file = file;
        this.name = name;
    }

    @Override
    public void release() {

    }

    @Override
    public String getContentType() {
        // The type is looked up from the file itself, so a custom display name passed to the
        // constructor never changes it.
        return FileTypeMap.getDefaultFileTypeMap().getContentType(file);
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        // Each call opens a new stream that the caller must close; a missing file throws here, not
        // at construction.
        return new FileInputStream(file);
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
