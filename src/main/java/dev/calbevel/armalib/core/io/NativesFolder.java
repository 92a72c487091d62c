/*
 * Creates a temporary folder for each run to extract native libraries into, and holds an OS file
 * lock on a marker file inside it until close. create first prunes stale folders under the same
 * temp root, then tries up to three fresh folders and keeps the first whose lock it wins; close
 * releases the lock, closes the channel and deletes the tree. pruneStale picks candidates by name
 * prefix, directory type and modification age, then probes each one's lock file to skip folders
 * another process or channel still holds. deleteTree is shared by every path and swallows
 * failures.
 */
package dev.calbevel.armalib.core.io;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The private folder native libraries are extracted into.
 *
 * <p>Each run gets a fresh {@code createTempDirectory} rather than a shared,
 * stable folder, and holds a lock on a file inside it for as long as it is
 * open, so other runs can tell a live folder from a crashed run's leftovers.
 */
public final class NativesFolder implements AutoCloseable {

    public static final String PREFIX = "armalib-natives-";
    public static final String LOCK = ".in-use";
    /**
     * A folder is a pruning candidate only if its modification time is before now minus one hour;
     * with now at t, a folder modified at t minus 59 minutes is kept and one modified at t minus
     * 61 minutes qualifies.
     */
    public static final Duration STALE = Duration.ofHours(1);
    private static final int ATTEMPTS = 3;

    private final Path path;
    private final FileChannel channel;
    private final FileLock lock;

    private NativesFolder(final Path path, final FileChannel channel, final FileLock lock) {
        this.path = path;
        this.channel = channel;
        this.lock = lock;
    }

    public static NativesFolder create(final Path temp, final Instant now) throws IOException {
        // FileChannel.tryLock returns null when another process holds an overlapping lock, and
        // throws OverlappingFileLockException when this JVM already holds one.
        return create(temp, now, FileChannel::tryLock);
    }

    static NativesFolder create(final Path temp, final Instant now, final Locker locker)
            throws IOException {
        // Pruning runs before each creation, so a crashed run's folders are swept whenever a new
        // folder is made; it never throws, so a failed sweep never stops creation.
        pruneStale(temp, now);
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // Each attempt gets a new, randomly named directory with the shared prefix, so losing
            // the lock on one folder does not block the next attempt.
            final Path folder = Files.createTempDirectory(temp, PREFIX);
            // Owner-only permissions are applied only where the default file system supports POSIX
            // attributes; elsewhere the folder keeps the default permissions.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(
                        folder, PosixFilePermissions.fromString("rwx------"));
            }
            // CREATE makes the marker file if it is absent, and WRITE is needed because the
            // no-argument tryLock takes an exclusive lock.
            final FileChannel channel = FileChannel.open(
                    folder.resolve(LOCK),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            FileLock taken = null;
            try {
                // Null means another process holds the lock.
                taken = locker.tryLock(channel);
            } catch (final OverlappingFileLockException lost) {
                // Held by another channel in this same JVM.
            } catch (final IOException error) {
                // A real I/O failure is not retried: the half-made folder is removed and the
                // original error propagates.
                channel.close();
                deleteTree(folder);
                throw error;
            }
            // Ownership of the channel and the lock passes to the returned instance, and only
            // close releases them.
            if (taken != null) {
                return new NativesFolder(folder, channel, taken);
            }
            // A contended lock (null or overlapping) discards this folder and loops; after three
            // lost attempts the method throws below.
            channel.close();
            deleteTree(folder);
        }
        throw new IOException(
                "could not lock a private folder for native libraries under " + temp);
    }

    public Path path() {
        return path;
    }

    @Override
    public void close() {
        try {
            // I/O failures while releasing or closing are swallowed, so the tree deletion below
            // still runs.
            lock.release();
            channel.close();
        } catch (final IOException ignored) {
        }
        deleteTree(path);
    }

    /**
     * Sweeps a crashed run's leftovers: folders untouched for {@link #STALE}
     * that nothing holds. Never a folder we hold, and never a young one —
     * another instance of the same loader may own it. Best-effort throughout.
     */
    public static void pruneStale(final Path temp, final Instant now) {
        final List<Path> stale;
        // The candidates are collected in full before anything is deleted, so the directory stream
        // is closed first; a failure to list just skips pruning.
        try (Stream<Path> children = Files.list(temp)) {
            stale = children
                    .filter(candidate -> isStale(candidate, now))
                    .toList();
        } catch (final IOException | RuntimeException ignored) {
            return;
        }
        for (final Path child : stale) {
            // Age alone is not enough: a folder whose lock is still held is left in place.
            if (!inUse(child)) {
                deleteTree(child);
            }
        }
    }

    private static boolean isStale(final Path child, final Instant now) {
        // Only directories with the prefix qualify; a plain file with the prefix, or any other
        // entry, is never touched.
        if (!child.getFileName().toString().startsWith(PREFIX) || !Files.isDirectory(child)) {
            return false;
        }
        try {
            return Files.getLastModifiedTime(child).toInstant().isBefore(now.minus(STALE));
        } catch (final IOException unreadable) {
            // An unreadable modification time counts as not stale, so doubtful folders are kept.
            return false;
        }
    }

    private static boolean inUse(final Path folder) {
        final Path lock = folder.resolve(LOCK);
        if (!Files.exists(lock)) {
            // No lock file: nothing can be holding it. Stale by age alone.
            return false;
        }
        // The channel is opened without CREATE, so if the lock file vanishes after the exists
        // check, the open throws and the folder is treated as in use.
        try (FileChannel channel =
                FileChannel.open(lock, StandardOpenOption.WRITE)) {
            // If the probe wins the lock, nothing else holds it; the lock is released at once and
            // the channel is closed by try-with-resources before deletion.
            final FileLock taken = channel.tryLock();
            if (taken == null) {
                return true;
            }
            taken.release();
            return false;
        } catch (final IOException | RuntimeException locked) {
            // OverlappingFileLockException from a live sibling in this JVM, or still locked.
            return true;
        }
    }

    public static void deleteTree(final Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse lexicographic order puts children before their parents, so each directory is
            // already empty when its turn comes; the walk is collected into a list before any
            // deletion.
            for (final Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (final IOException | RuntimeException ignored) {
            // Best effort. A file still locked elsewhere cannot be removed.
        }
    }

    /**
     * The lock call, parameterised for the contended-lock test. Overlapping
     * claims on one file by one JVM throw OverlappingFileLockException before
     * asking the OS, so only a test that hands its own Locker can simulate
     * another process.
     */
    interface Locker {
        FileLock tryLock(FileChannel channel) throws IOException;
    }
}
