/*
 * Tests the per-run natives folder: create sweeps prefixed folders older than the cutoff unless
 * they are locked, makes a new owner-only folder holding a lock file, and retries a failed lock a
 * fixed number of times. close deletes the folder, and a failed create leaves nothing behind.
 */
package dev.calbevel.armalib.core.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class NativesFolderTest {

    @TempDir
    Path temp;
    final Instant now = Instant.now();

    /**
     * Sets the folder's modified time two hours before the test's fixed now, which makes it old
     * enough to be swept.
     */
    void age(Path folder) throws IOException {
        Files.setLastModifiedTime(folder, FileTime.from(this.now.minus(Duration.ofHours(2))));
    }

    @Test
    void givesEachRunALockedFolderAndSweepsStaleOnes() throws IOException {
        Path crashed = Files.createDirectory(this.temp.resolve(NativesFolder.PREFIX + "crashed"));
        Files.writeString(crashed.resolve("lib.so"), "x");
        age(crashed);
        Path young = Files.createDirectory(this.temp.resolve(NativesFolder.PREFIX + "young"));

        // Creating sweeps the aged "crashed" folder together with its file, while the young one is
        // kept.
        NativesFolder folder = NativesFolder.create(this.temp, this.now);
        assertFalse(Files.exists(crashed));
        assertTrue(Files.exists(young));
        assertTrue(Files.exists(folder.path().resolve(NativesFolder.LOCK)));
        assertTrue(folder.path().getFileName().toString().startsWith(NativesFolder.PREFIX));
        // The new folder is readable, writable and listable by its owner only; the check needs a
        // POSIX file system.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.path())));

        folder.close();
        assertFalse(Files.exists(folder.path()));
        Files.createDirectories(young.resolve("lib/x86"));
        NativesFolder.deleteTree(young);
        assertFalse(Files.exists(young));
    }

    @Test
    void aFolderStillInUseIsNotSweptHoweverOld() throws IOException {
        try (NativesFolder folder = NativesFolder.create(this.temp, this.now)) {
            // An aged folder holding its own lock survives the sweep, since the lock shows it is
            // in use.
            age(folder.path());
            NativesFolder.pruneStale(this.temp, this.now);
            assertTrue(Files.exists(folder.path()));
        }
    }

    @Test
    void aLockHeldElsewhereIsTriedThreeTimesThenRefused() throws IOException {
        AtomicInteger tries = new AtomicInteger();
        // The lock function returns null on tries 1 and 3 and throws OverlappingFileLockException
        // on try 2. None yields a lock, so create gives up with an IOException after exactly three
        // tries.
        assertThrows(IOException.class, () -> NativesFolder.create(this.temp, this.now, channel -> {
            if (tries.incrementAndGet() == 2) {
                throw new OverlappingFileLockException();
            }
            return null;
        }));
        assertEquals(3, tries.get());
        // Any other IOException from the lock function ends create at once, and the same instance
        // is rethrown.
        IOException broken = new IOException("disk gone");
        assertSame(broken, assertThrows(IOException.class,
                () -> NativesFolder.create(this.temp, this.now, channel -> { throw broken; })));
        // After both failures the temp folder is empty.
        try (var left = Files.list(this.temp)) {
            assertEquals(0, left.count(), "no folder is left behind");
        }
    }
}
