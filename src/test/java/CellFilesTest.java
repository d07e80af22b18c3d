/*
 * Exercises CellFiles' lease and revocation checks against the real CellFiles.ROOT directory. Each
 * test creates that directory and removes it afterwards. A lease line is "bootId elapsedMillis
 * buildId". leased() demands the current boot, the current build, and an age from 0 up to but not
 * including 15000 ms. revoked() reacts only to another build's lease or to a maintenance or
 * disabled marker file.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs as root: writes under /dev/wwan-cells/ and removes what it wrote.
@RunWith(RobolectricTestRunner.class)
public class CellFilesTest {
    final File root = new File(CellFiles.ROOT);
    boolean made;

    @Before
    public void makeRoot() {
        // mkdir fails if the directory already exists or cannot be created. The test then stops,
        // and made stays false so removeRoot never deletes a directory it did not make.
        made = root.mkdir();
        assertTrue("needs root and no " + root, made);
    }

    @After
    public void removeRoot() {
        if (!made) return;
        // Only the three names the tests write are removed; root.delete() succeeds only if nothing
        // else was left inside.
        for (String name : new String[] {"lease", "maintenance", "disabled"})
            new File(root, name).delete();
        root.delete();
    }

    void lease(String text) throws Exception {
        Files.writeString(new File(root, "lease").toPath(), text + "\n");
    }

    @Test
    public void leaseHoldsForThisBuildAndBootUnderFifteenSeconds() throws Exception {
        String boot = CellFiles.boot();
        long now = SystemClock.elapsedRealtime();
        assertFalse(CellFiles.leased());
        lease(boot + " " + now + " " + CellBuild.ID);
        assertTrue(CellFiles.leased());
        // Trace: an age of 14999 ms is still leased, 15000 ms is not, and a timestamp 1 ms in the
        // future is refused.
        lease(boot + " " + (now - 14999) + " " + CellBuild.ID);
        assertTrue(CellFiles.leased());
        lease(boot + " " + (now - 15000) + " " + CellBuild.ID);
        assertFalse(CellFiles.leased());
        lease(boot + " " + (now + 1) + " " + CellBuild.ID);
        assertFalse(CellFiles.leased());
        lease(boot + " " + now + " other");
        assertFalse(CellFiles.leased());
        lease("00000000-0000-0000-0000-000000000000 " + now + " " + CellBuild.ID);
        assertFalse(CellFiles.leased());
    }

    @Test
    public void onlyMarkersOrAnotherBuildsLeaseRevoke() throws Exception {
        assertFalse(CellFiles.revoked());
        lease("garbled");
        assertFalse(CellFiles.revoked());
        // This build's lease counts as no revocation even when it is stale, here with timestamp 0.
        lease(CellFiles.boot() + " 0 " + CellBuild.ID);
        assertFalse(CellFiles.revoked());
        lease(CellFiles.boot() + " 0 other");
        assertTrue(CellFiles.revoked());
        new File(root, "lease").delete();
        new File(root, "maintenance").createNewFile();
        // A marker file revokes on its own, with no lease present.
        assertTrue(CellFiles.revoked());
        new File(root, "maintenance").delete();
        new File(root, "disabled").createNewFile();
        assertTrue(CellFiles.revoked());
    }
}
