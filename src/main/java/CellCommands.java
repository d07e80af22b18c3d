/*
 * Executes an external command with stderr merged into stdout and returns its output as UTF-8
 * text. Timeouts, oversized output and nonzero exits become short exceptions that CellCollector
 * publishes as scan status.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Runs a command with a kill timeout and a cap on captured output.
final class CellCommands {
    static String run(long ms, int maxBytes, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        // When the deadline passes, killing the process ends the read loop, and the resulting
        // nonzero exit is reported as transport-failed.
        ScheduledFuture<?> killer = timer.schedule(p::destroyForcibly, ms, TimeUnit.MILLISECONDS);
        try (InputStream in = p.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[2048]; int r;
            while ((r = in.read(b)) != -1) {
                if (out.size() + r > maxBytes) throw new IOException("response-too-large");
                out.write(b, 0, r);
            }
            String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            // Exit code 75 is reported as at-busy only when the output also carries the
            // WWAN_AT_BUSY marker.
            if (rc == 75 && s.contains("WWAN_AT_BUSY")) throw new IOException("at-busy");
            if (rc != 0) throw new IOException("transport-failed");
            return s;
        } finally {
            // Runs on every exit path, including the size-limit throw, so the timer thread stops
            // and the child is killed.
            killer.cancel(false);
            timer.shutdownNow();
            p.destroyForcibly();
        }
    }
}
