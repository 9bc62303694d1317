package com.cynovia.process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * One long-lived sh process with piped stdin, stdout and stderr, all in UTF-8. Typed lines go to
 * stdin. A command that starts echoes a begin marker first, and whatever a stream printed before
 * that marker is dropped; a command typed with an end marker echoes it after itself. Every marker
 * holds this shell's random prefix and the command number, so output left unread by one command is
 * never taken for a later command's output.
 */
public final class Shell {

    private static final long defaultTimeout = 30_000;
    private final String markerPrefix = "shellmark" + Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE) + "x";
    private long commandCount;
    private Process process;
    private Writer stdin;
    private Pipe stdout;
    private Pipe stderr;
    private boolean closed;

    public Shell() {
        try {
            this.process = new ProcessBuilder("sh").start();
            this.stdin = new OutputStreamWriter(this.process.getOutputStream(), StandardCharsets.UTF_8);
            this.stdout = new Pipe(this.process.getInputStream());
            this.stderr = new Pipe(this.process.getErrorStream());
        } catch (IOException e) {
            // a shell that cannot start behaves as a dead one: typing fails and reads time out
            this.closed = true;
            this.stdout = new Pipe(new ByteArrayInputStream(new byte[0]));
            this.stderr = new Pipe(new ByteArrayInputStream(new byte[0]));
        }
    }

    public boolean isClosed() {
        return this.closed || !this.process.isAlive();
    }

    /**
     * Types line followed by "\n". startOut/startErr begin a new command on that stream;
     * waitOut/waitErr end it with a marker and wait for the marker up to timeout ms. Returns false
     * on a time-out or a dead shell.
     */
    public boolean typeWithOptionsAndTimeout(final boolean startOut, final boolean startErr, final String line, final boolean waitOut, final boolean waitErr, final long timeout) {
        final long deadline = System.currentTimeMillis() + timeout;
        return this.type(startOut, startErr, line, waitOut, waitErr)
                && (!waitOut || this.stdout.waitForEnd(deadline))
                && (!waitErr || this.stderr.waitForEnd(deadline));
    }

    public boolean typeWithOptions(final boolean startOut, final boolean startErr, final String line, final boolean waitOut, final boolean waitErr) {
        return this.typeWithOptionsAndTimeout(startOut, startErr, line, waitOut, waitErr, defaultTimeout);
    }

    /**
     * Starts a command with end markers on both streams and returns without waiting for them.
     */
    public boolean typeCommand(final String command) {
        return this.type(true, true, command, true, true);
    }

    public boolean typeAndWait(final String command) {
        return this.typeWithOptions(true, true, command, true, true);
    }

    private synchronized boolean type(final boolean startOut, final boolean startErr, final String line, final boolean waitOut, final boolean waitErr) {
        if (this.isClosed()) {
            return false;
        }
        this.commandCount++;
        final String begin = this.markerPrefix + this.commandCount + "b";
        final String end = this.markerPrefix + this.commandCount + "e";
        final StringBuilder text = new StringBuilder();
        if (startOut) {
            this.stdout.begin(begin);
            text.append("echo ").append(begin).append('\n');
        }
        if (startErr) {
            this.stderr.begin(begin);
            text.append("echo ").append(begin).append(" >&2\n");
        }
        text.append(line).append('\n');
        if (waitOut) {
            this.stdout.end(end);
            text.append("echo ").append(end).append('\n');
        }
        if (waitErr) {
            this.stderr.end(end);
            text.append("echo ").append(end).append(" >&2\n");
        }
        try {
            this.stdin.write(text.toString());
            this.stdin.flush();
            return true;
        } catch (IOException e) {
            this.closed = true;
            return false;
        }
    }

    /**
     * The current command's stdout lines, each with its "\n", or null when it printed nothing.
     * Waits for the end marker; what is returned is consumed.
     */
    public ArrayList<String> readAllStdout() {
        return Shell.lines(this.stdout);
    }

    public ArrayList<String> readAllStderr() {
        return Shell.lines(this.stderr);
    }

    /**
     * Reads the current command's stdout up to and including ch, or up to its end marker when ch
     * is -1 or does not come. Returns null when nothing is left.
     */
    public String readStdoutUpTo(final int ch, final long timeout) throws TimeoutException {
        return this.stdout.read(ch, timeout);
    }

    public String readStderrUpTo(final int ch, final long timeout) throws TimeoutException {
        return this.stderr.read(ch, timeout);
    }

    private static ArrayList<String> lines(final Pipe pipe) {
        final String text;
        try {
            text = pipe.read(-1, defaultTimeout);
        } catch (TimeoutException e) {
            return null;
        }
        if (text == null) {
            return null;
        }
        final ArrayList<String> lines = new ArrayList<String>();
        int start = 0;
        while (start < text.length()) {
            final int lineEnd = text.indexOf('\n', start);
            final int next = (lineEnd == -1) ? text.length() : lineEnd + 1;
            lines.add(text.substring(start, next));
            start = next;
        }
        return lines;
    }

    /**
     * Collects one output stream of the shell on its own thread.
     */
    private static final class Pipe extends Thread {

        private final Reader reader;
        private final StringBuilder buffer = new StringBuilder();
        // marker line that opens the current command; null once it has been read
        private String begin;
        // marker line that closes the current command; null when none was asked for
        private String end;
        // set when the current command's output has been read up to its end marker
        private boolean done;
        private boolean eof;

        Pipe(final InputStream stream) {
            this.reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            this.setDaemon(true);
            this.start();
        }

        @Override
        public void run() {
            final char[] chars = new char[8192];
            try {
                int count;
                while ((count = this.reader.read(chars)) != -1) {
                    synchronized (this) {
                        this.buffer.append(chars, 0, count);
                        this.notifyAll();
                    }
                }
            } catch (IOException e) {
            }
            synchronized (this) {
                this.eof = true;
                this.notifyAll();
            }
        }

        synchronized void begin(final String marker) {
            this.begin = marker + "\n";
            this.end = null;
            this.done = false;
        }

        synchronized void end(final String marker) {
            this.end = marker + "\n";
            this.done = false;
        }

        // drops everything up to the begin marker; false while the marker has not come yet
        private boolean skipStale() {
            if (this.begin != null) {
                final int index = this.buffer.indexOf(this.begin);
                if (index == -1) {
                    return false;
                }
                this.buffer.delete(0, index + this.begin.length());
                this.begin = null;
            }
            return true;
        }

        private String take(final int count) {
            final String text = this.buffer.substring(0, count);
            this.buffer.delete(0, count);
            return text;
        }

        synchronized boolean waitForEnd(final long deadline) {
            while (!this.skipStale() || (this.buffer.indexOf(this.end) == -1)) {
                final long left = deadline - System.currentTimeMillis();
                if (this.eof || (left <= 0)) {
                    return false;
                }
                try {
                    this.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }

        synchronized String read(final int ch, final long timeout) throws TimeoutException {
            final long deadline = System.currentTimeMillis() + timeout;
            while (!this.done) {
                if (this.skipStale()) {
                    final int endIndex = (this.end == null) ? -1 : this.buffer.indexOf(this.end);
                    final int limit = (endIndex == -1) ? this.buffer.length() : endIndex;
                    final int chIndex = (ch == -1) ? -1 : this.buffer.indexOf(String.valueOf((char) ch));
                    if ((chIndex != -1) && (chIndex < limit)) {
                        return this.take(chIndex + 1);
                    }
                    if ((endIndex != -1) || (this.end == null)) {
                        // without an end marker the command is read as far as it has printed
                        final String text = this.take(limit);
                        if (endIndex != -1) {
                            this.buffer.delete(0, this.end.length());
                            this.done = true;
                        }
                        return text.isEmpty() ? null : text;
                    }
                }
                final long left = deadline - System.currentTimeMillis();
                if (this.eof || (left <= 0)) {
                    throw new TimeoutException("no end of command within " + timeout + " ms");
                }
                try {
                    this.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new TimeoutException("interrupted");
                }
            }
            return null;
        }
    }
}
