/*
 * Checks CellCollector's early outcomes without a modem. dir() builds a scratch root whose
 * state/busy and state/at-tty files steer scan. The tests cover a busy marker that stops the scan,
 * an idle marker that goes on to an unusable AT port, and a bad start that must not create the
 * output file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CellCollectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A null argument leaves that state file out. Note that busy gets a trailing newline but the
     * tty path is written as given.
     */
    File dir(String busy, String atTty) throws IOException {
        File root = tmp.newFolder();
        new File(root, "state").mkdir();
        if (busy != null) Files.writeString(new File(root, "state/busy").toPath(), busy + "\n");
        if (atTty != null) Files.writeString(new File(root, "state/at-tty").toPath(), atTty);
        return root;
    }

    @Test
    public void busyModemPublishesTheFailureWithNoCell() throws Exception {
        // A busy marker other than the idle "0 -" yields wwan-busy and no cell, before any port is
        // touched.
        CellCollector.Sample s = CellCollector.scan(dir("1 dialer", "/dev/ttyUSB0"));
        assertEquals("wwan-busy", s.status);
        assertNull(s.cell);
        File out = new File(tmp.getRoot(), "cells.json");
        CellCollector.publish(s, out.getPath());
        String json = Files.readString(out.toPath());
        // The published document opens with schema 1, a source naming no vendor, and the current
        // boot id from CellFiles.boot().
        assertTrue(json, json.startsWith("{\"schema\":1,\"source\":\"usb-wwan-none\",\"bootId\":\""
                + CellFiles.boot() + "\""));
        // A failed sample is still published, with its status and an empty cells array.
        assertTrue(json, json.endsWith(",\"status\":\"wwan-busy\",\"cells\":[]}\n"));
    }

    @Test
    public void idleMarkerGoesOnToTheAtPort() throws Exception {
        // "0 -" is idle; a port that is not /dev/ttyUSBn, or is absent, is unavailable.
        for (String tty : new String[] {"/dev/ttyS0", "/dev/ttyUSB99"}) {
            CellCollector.Sample s = CellCollector.scan(dir("0 -", tty));
            assertEquals("control-port-unavailable", s.status);
            // The source is already the AT one, which shows the idle marker led past the busy
            // check into the AT path.
            assertEquals("usb-wwan-huawei-at", s.source);
        }
    }

    @Test
    public void badStartWritesNothing() throws Exception {
        File out = new File(tmp.getRoot(), "out.json");
        String dir = dir(null, null).getPath();
        // A single argument is refused with the usage message, naming both required paths.
        assertEquals("root: WWAN_DIR OUTPUT_JSON", assertThrows(IllegalArgumentException.class,
                () -> CellCollector.main(new String[] {dir})).getMessage());
        // With Robolectric reporting uid 10001, the otherwise complete argument list is still
        // refused, and neither refusal creates the output file.
        ShadowProcess.setUid(10001);
        assertThrows(IllegalArgumentException.class,
                () -> CellCollector.main(new String[] {dir, out.getPath()}));
        assertFalse(out.exists());
    }
}
