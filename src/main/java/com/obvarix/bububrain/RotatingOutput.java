/*
 * Appends process output to a size-capped log file, moving it to a ".previous.log" sibling when a
 * write would exceed the limit. Construction first trims both files to their newest limit bytes.
 * capture starts a daemon thread that drains a process's stdout into such a log. That thread keeps
 * reading even after logging fails, so the process's output is still consumed.
 */
package com.obvarix.bububrain;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class RotatingOutput implements Closeable {
    private final File current;
    private final File previous;
    private final int limit;
    private OutputStream output;
    /**
     * Starts at the file's length on open, so the cap also counts data written in earlier runs.
     */
    private long size;

    RotatingOutput(File current, int limit) throws IOException {
        this.current = current;
        // The previous name replaces every ".log" in the file name; for example, "node.log"
        // becomes "node.previous.log".
        this.previous = new File(current.getParentFile(),
                current.getName().replace(".log", ".previous.log"));
        this.limit = limit;
        current.getParentFile().mkdirs();
        trim(this.current);
        trim(previous);
        open();
    }

    private void trim(File file) throws IOException {
        if (!file.exists() || file.length() <= limit) {
            return;
        }
        // Example: with a 2 MiB limit, a 3 MiB file keeps its last 2 MiB, minus the text up to and
        // including the first newline in that tail.
        byte[] tail = new byte[limit];
        try (RandomAccessFile random = new RandomAccessFile(file, "r")) {
            random.seek(random.length() - limit);
            random.readFully(tail);
        }
        // Skip the partial first line of the kept tail.
        int offset = 0;
        // offset stops just past the first newline; if the tail has no newline, offset reaches
        // tail.length and the file is rewritten empty.
        while (offset < tail.length && tail[offset++] != '\n') {}
        File replacement = new File(file.getPath() + ".retention-tmp");
        try (FileOutputStream stream = new FileOutputStream(replacement)) {
            stream.write(tail, offset, tail.length - offset);
        }
        // The trimmed tail is written to a temporary sibling that then replaces the file, rather
        // than truncating the file in place.
        Files.move(replacement.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void open() throws IOException {
        // Append mode keeps whatever trim left, and anything from a previous run, at the front of
        // the file.
        output = new BufferedOutputStream(new FileOutputStream(current, true), 32768);
        size = current.length();
    }

    /**
     * Rotation happens before the write, so a file exceeds the limit only when a single chunk
     * does; such a chunk still goes into the fresh file. Flushing on every call keeps the file
     * current despite the buffer.
     */
    void write(byte[] buffer, int length) throws IOException {
        if (size + length > limit) {
            output.close();
            // Overwrites any older previous file, so only one generation of history survives.
            Files.move(current.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
            open();
        }
        output.write(buffer, 0, length);
        output.flush();
        size += length;
    }

    @Override
    public void close() throws IOException {
        output.close();
    }

    /**
     * A log that fails to open, or fails mid-write, only disables logging; the loop still reads to
     * end of stream. An exception from the stream itself ends the thread after it is logged and
     * the log is closed.
     */
    static void capture(Process process, File log) {
        Thread worker = new Thread(() -> {
            RotatingOutput output = null;
            try (InputStream stream = process.getInputStream()) {
                try {
                    // A 2 MiB cap per file allows about 4 MiB across the current and previous
                    // files.
                    output = new RotatingOutput(log, 2 * 1024 * 1024);
                } catch (IOException cause) {
                    Log.e("BubuBrain", "Process output log unavailable", cause);
                }
                byte[] buffer = new byte[32768];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    if (output != null) {
                        try {
                            output.write(buffer, read);
                        } catch (IOException cause) {
                            try {
                                output.close();
                            } catch (IOException ignored) {
                            }
                            output = null;
                            Log.e("BubuBrain", "Process output log unavailable", cause);
                        }
                    }
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException cause) {
                Log.e("BubuBrain", "Process output stream closed", cause);
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "BubuProcessLog");
        // Marked as a daemon so the thread never keeps the JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
    }
}
