package com.cynovia.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers used by GpgEngine.
 */
public final class IoUtils {

    private static final IoUtils instance = new IoUtils();

    private IoUtils() {
    }

    public static IoUtils getInstance() {
        return instance;
    }

    /**
     * Copies in to out and closes both, also on failure: a file still open for writing cannot be
     * run ("Text file busy").
     */
    public void copyStream(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public byte[] readAllBytes(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing file is ignored.
     */
    public void deleteRecursively(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
