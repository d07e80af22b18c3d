/*
 * Provides the file primitives the collector relies on: size-bounded trimmed reads, the kernel
 * boot id, an atomic write that sets owner and mode, and two lease checks under ROOT. The lease is
 * one line of three space-separated fields (boot id, elapsedRealtime milliseconds and build id),
 * compared against CellBuild.ID.
 */
import android.os.SystemClock;
import android.system.Os;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// Bounded state reads, lease checks and atomic output.
final class CellFiles {
    static final String ROOT = "/dev/wwan-cells/";

    static String read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[2048]; int r;
            while ((r = in.read(b)) != -1) {
                // Files over 64 KiB are rejected, never truncated.
                if (out.size() + r > 65536) throw new IOException("file-too-large");
                out.write(b, 0, r);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Any failure, including a missing file, reads as the empty string.
     */
    static String optional(String path) {
        try { return read(path); } catch (Exception e) { return ""; }
    }

    static String boot() throws IOException {
        return read("/proc/sys/kernel/random/boot_id");
    }

    // AtomicFile owns backup creation, fsync, rename and cleanup.
    static void write(String path, String json, int group, int mode)
            throws Exception {
        AtomicFile file = new AtomicFile(new File(path));
        FileOutputStream out = file.startWrite();
        try {
            // Owner and mode are set on the open stream before any content is written and before
            // finishWrite commits the file.
            Os.fchown(out.getFD(), 0, group);
            Os.fchmod(out.getFD(), mode);
            out.write(json.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out); throw e;
        }
    }

    // A lease held by a different build also revokes collection.
    static boolean revoked() {
        if (new File(ROOT + "maintenance").exists() || new File(ROOT + "disabled").exists())
            return true;
        String[] p = optional(ROOT + "lease").split(" ");
        // Only a well-formed three-field lease naming another build revokes collection; a missing
        // or malformed lease does not.
        return p.length == 3 && !CellBuild.ID.equals(p[2]);
    }

    static boolean leased() {
        try {
            String[] p = read(ROOT + "lease").split(" ");
            // p[1] is parsed before the length check, so a one-field lease throws and ends as
            // false.
            long age = SystemClock.elapsedRealtime() - Long.parseLong(p[1]);
            // For example, a lease stamped at 100000 and checked at 114999 passes, while a check
            // at 115000 or before 100000 fails.
            return p.length == 3 && CellBuild.ID.equals(p[2])
                    && boot().equals(p[0]) && age >= 0 && age < 15000;
        } catch (Exception e) { return false; }
    }
}
