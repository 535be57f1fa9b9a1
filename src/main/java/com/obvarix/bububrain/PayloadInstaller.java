/*
 * Installs a versioned payload zip into a "brain" directory under a root. It unpacks into
 * "brain.new", validates the result and writes a version marker last. It then swaps directories
 * with atomic renames, keeping the old tree as "brain.previous" until the swap succeeds. The
 * synchronized method serializes installs across threads, and a lock on "payload.install.lock"
 * serializes them across processes. Each call first repairs state left by an interrupted earlier
 * run.
 */
package com.obvarix.bububrain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class PayloadInstaller {
    private static final String MARKER = "payload.version";

    /**
     * Opened at most once per call, only after the installed marker is found to differ; the
     * installer closes the stream it returns.
     */
    interface OpenPayload {
        InputStream open() throws IOException;
    }

    /**
     * Called on each unpacked directory and on the root after every rename, so the renames persist
     * in the order they are performed.
     */
    interface SyncDirectory {
        void sync(File directory) throws IOException;
    }

    /**
     * Canonicalizing the root first lets checkChild compare parents exactly, even when the given
     * root path goes through a symlink.
     */
    static synchronized void install(File root, String expectedVersion,
            OpenPayload payload, SyncDirectory directoryIntegrity) throws IOException {
        root = root.getCanonicalFile();
        File active = new File(root, "brain");
        File staging = new File(root, "brain.new");
        File retired = new File(root, "brain.previous");
        checkChild(root, active);
        checkChild(root, staging);
        checkChild(root, retired);

        try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "payload.install.lock"), "rw");
             FileLock ignored = lockFile.getChannel().lock()) {
            // A surviving "brain.previous" means an earlier run stopped mid-swap. If "brain" lacks
            // its marker, the swap did not finish and the old tree is restored; otherwise the new
            // tree is complete and only the backup is discarded.
            if (retired.exists()) {
                if (!new File(active, MARKER).isFile()) {
                    deleteTree(root, active);
                    move(retired, active);
                    directoryIntegrity.sync(root);
                } else {
                    deleteTree(root, retired);
                    directoryIntegrity.sync(root);
                }
            }
            // A staging directory present at this point is always leftover, since a finished
            // staging tree has already been renamed to "brain".
            deleteTree(root, staging);

            File installedMarker = new File(active, MARKER);
            // The marker contents must equal expectedVersion byte for byte with no trimming, so a
            // trailing newline counts as a different version and forces a reinstall.
            if (installedMarker.isFile()
                    && new String(Files.readAllBytes(installedMarker.toPath()),
                    StandardCharsets.UTF_8).equals(expectedVersion)) {
                return;
            }
            if (!staging.mkdir()) {
                throw new IOException("Could not create payload staging directory");
            }

            // Becomes true only once "brain" holds the new tree; after that the finally block must
            // not restore the backup.
            boolean activated = false;
            try {
                unpack(staging, payload);
                // These checks run before the marker is written, so any tree carrying the marker
                // contains all four required files.
                String[] required = {
                    "runtime.bundle.cjs",
                    "package.json",
                    "kernel-manifest.json",
                    "src/js/lib/admin-panel.html"
                };
                for (String path : required) {
                    if (!new File(staging, path).isFile()) {
                        throw new IOException("Incomplete application payload: " + path);
                    }
                }
                // The marker is written and fsynced last; its presence in "brain" is what the
                // recovery step above treats as a completed swap.
                try (FileOutputStream marker = new FileOutputStream(new File(staging, MARKER))) {
                    marker.write(expectedVersion.getBytes(StandardCharsets.UTF_8));
                    marker.getFD().sync();
                }
                // The post-order walk syncs each directory after its children, so every staged
                // entry is durable before the rename publishes it.
                Files.walkFileTree(staging.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult postVisitDirectory(Path directory, IOException error)
                            throws IOException {
                        if (error != null) {
                            throw error;
                        }
                        directoryIntegrity.sync(directory.toFile());
                        return FileVisitResult.CONTINUE;
                    }
                });

                // The old tree is moved aside before the new tree takes its name. A crash between
                // these renames leaves no "brain" but a "brain.previous", which recovery restores
                // because no marker is found.
                if (active.exists()) {
                    move(active, retired);
                    directoryIntegrity.sync(root);
                }
                move(staging, active);
                directoryIntegrity.sync(root);
                activated = true;
                // If deleting the backup fails after activation, "brain.previous" stays behind;
                // the next call finds the marker in "brain" and removes it.
                deleteTree(root, retired);
                directoryIntegrity.sync(root);
            } finally {
                // Restores the backup only if the install failed after "brain" was moved aside; an
                // earlier failure leaves "brain" untouched.
                if (!activated && !active.exists() && retired.exists()) {
                    move(retired, active);
                    directoryIntegrity.sync(root);
                }
                deleteTree(root, staging);
            }
        }
    }

    /**
     * Rejects more than 512 entries, more than 32 MiB decompressed in total across all files,
     * backslashes in names, paths resolving outside root, and canonical duplicates, each with
     * IOException. Partial output is left for the caller's staging cleanup.
     */
    private static void unpack(File root, OpenPayload payload) throws IOException {
        String canonicalRoot = root.getCanonicalPath() + File.separator;
        Set<String> names = new HashSet<>();
        long total = 0;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(payload.open())) {
            ZipEntry entry;
            byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                entries++;
                if (entries > 512 || entry.getName().contains("\\")) {
                    throw new IOException("Invalid payload entry");
                }
                File output = new File(root, entry.getName());
                String canonical = output.getCanonicalPath();
                // The trailing separator on canonicalRoot stops a sibling such as "brain.new2"
                // from passing the prefix test; an entry resolving to root itself also fails.
                if (!canonical.startsWith(canonicalRoot) || !names.add(canonical)) {
                    throw new IOException("Invalid or repeated payload path");
                }
                if (entry.isDirectory()) {
                    if (!output.mkdirs() && !output.isDirectory()) {
                        throw new IOException("Could not create payload directory");
                    }
                    continue;
                }
                // mkdirs returns false when the directory already exists, so isDirectory separates
                // that case from a real failure; archives need not list parent directories.
                if (!output.getParentFile().mkdirs() && !output.getParentFile().isDirectory()) {
                    throw new IOException("Could not create payload directory");
                }
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        total += read;
                        // The 32L forces long arithmetic. The limit of 33554432 bytes is checked
                        // before each chunk is written.
                        if (total > 32L * 1024 * 1024) {
                            throw new IOException("Payload exceeds limit");
                        }
                        stream.write(buffer, 0, read);
                    }
                    stream.getFD().sync();
                }
            }
        }
    }

    /**
     * ATOMIC_MOVE throws if the filesystem cannot rename in one step; there is no copy fallback.
     */
    private static void move(File source, File target) throws IOException {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Throws unless candidate is not a symbolic link and its canonical parent is exactly root.
     */
    private static void checkChild(File root, File candidate) throws IOException {
        if (Files.isSymbolicLink(candidate.toPath())
                || !root.equals(candidate.getCanonicalFile().getParentFile())) {
            throw new IOException("Unexpected payload directory");
        }
    }

    /**
     * A missing target is a no-op. Files are deleted before the directory that holds them, and the
     * target is rechecked so deletion stays confined to direct children of root.
     */
    private static void deleteTree(File root, File target) throws IOException {
        checkChild(root, target);
        if (!target.exists()) {
            return;
        }
        Files.walkFileTree(target.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error)
                    throws IOException {
                if (error != null) {
                    throw error;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
