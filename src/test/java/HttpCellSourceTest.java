/*
 * Drives HttpCellSource through a fake transport that answers per request path from queued bodies.
 * The tests cover falling back to other paths on not-found, and failing when the cell changes
 * between two reads. They also check decodeResponse's split of a body from its status trailer, and
 * privateV4's choice of which hosts may be contacted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.Test;

public class HttpCellSourceTest {
    static final String PLMN = "<response><Numeric>26201</Numeric></response>";
    static final String STATUS = "<response><CurrentNetworkType>19</CurrentNetworkType></response>";
    static final String NOT_FOUND = "http-unsupported";

    // A modem whose answers are queued per path; a missing path is a 404, a queued
    // "http-..." reason is thrown.
    final Map<String, Queue<String>> answers = new HashMap<>();

    HttpCellSourceTest answer(String path, String... bodies) {
        answers.computeIfAbsent(path, k -> new ArrayDeque<>()).addAll(List.of(bodies));
        return this;
    }

    static String signal(int cell) {
        return "<response><cell_id>" + cell + "</cell_id><tac>4660</tac><rsrp>-95dBm</rsrp></response>";
    }

    HttpCellSource source() {
        // The fake transport stands in for the HTTP call. A body starting with "http-" becomes an
        // IOException carrying that reason, the same way decodeResponse reports failures.
        return new HttpCellSource((path, headers) -> {
            Queue<String> q = answers.get(path);
            // An unknown path answers not-found. Once one body is left in a queue it is repeated
            // for every later request, so a single body serves any number of reads.
            String body = q == null ? NOT_FOUND : q.size() > 1 ? q.remove() : q.peek();
            if (body.startsWith("http-")) throw new IOException(body);
            return body;
        });
    }

    @Test
    public void monitorAndSignalPathsFallBackOnNotFound() throws Exception {
        // /api/monitoring/status answers not-found, so the source has to use /api/monitor/status.
        // /api/device/signal has no answers at all, so the cell must come from /api/net/cell-info.
        answer("/api/net/current-plmn", PLMN).answer("/api/monitoring/status", NOT_FOUND)
                .answer("/api/monitor/status", STATUS).answer("/api/net/cell-info", signal(77));
        HttpCellSource s = source();
        assertEquals(77, s.scan().cellId);
        assertEquals("usb-wwan-huawei-http", s.source);
    }

    @Test
    public void cellChangingBetweenReadsFails() {
        answer("/api/net/current-plmn", PLMN).answer("/api/monitoring/status", STATUS)
                .answer("/api/device/signal", signal(77), signal(78));
        assertEquals("http-cell-changed",
                assertThrows(IllegalArgumentException.class, () -> source().scan()).getMessage());
    }

    @Test
    public void responsesAreSplitAtTheLastStatusTrailer() throws Exception {
        // Only the last trailer counts. An earlier trailer line stays part of the body.
        assertEquals("a\nWWAN_HTTP_STATUS=404",
                HttpCellSource.decodeResponse("a\nWWAN_HTTP_STATUS=404\nWWAN_HTTP_STATUS=200"));
        // Status mapping: 401 and 403 give http-auth-required, 404 gives http-unsupported, 302
        // gives http-redirect, and 500 gives http-status.
        String[][] failures = {{"401", "http-auth-required"}, {"403", "http-auth-required"},
                {"404", "http-unsupported"}, {"302", "http-redirect"}, {"500", "http-status"}};
        for (String[] f : failures)
            assertEquals(f[1], assertThrows(IOException.class,
                    () -> HttpCellSource.decodeResponse("x\nWWAN_HTTP_STATUS=" + f[0])).getMessage());
        assertThrows(IOException.class, () -> HttpCellSource.decodeResponse("no trailer"));
        assertThrows(IOException.class,
                () -> HttpCellSource.decodeResponse("x".repeat(32769) + "\nWWAN_HTTP_STATUS=200"));
    }

    @Test
    public void onlyPrivateDottedHostsAreTargets() {
        for (String ok : new String[] {"10.0.0.1", "172.31.255.254", "192.168.8.1"})
            assertTrue(ok, HttpCellSource.privateV4(ok));
        for (String bad : new String[] {"172.32.0.1", "192.168.8.0", "192.168.8.255", "010.0.0.1",
                "10.0.0.256", "11.0.0.1"})
            assertFalse(bad, HttpCellSource.privateV4(bad));
    }
}
