import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The collector started by stubs/app_process inside stubs/usb-net, against the modem-web stand-in.
public class UsbModemTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Runs the collector with usb0 leading to the stand-in set by the settings; returns
    // the printed status line and the published cells.
    String[] collect(String... settings) throws Exception {
        File dir = tmp.newFolder(), out = new File(dir, "cells.json");
        new File(dir, "state").mkdir();
        Files.writeString(new File(dir, "state/wan-iface").toPath(), "usb0\n");
        List<String> cmd = new ArrayList<>(List.of("stubs/usb-net"));
        cmd.addAll(List.of(settings));
        cmd.addAll(List.of("--", "stubs/app_process", "CellCollector", dir.getPath(), out.getPath()));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // stdout is read to its end before waitFor, so a full pipe cannot stall the child while
        // the test waits; stderr goes straight to the test's own output.
        String line = new String(p.getInputStream().readAllBytes()).trim();
        // A published cell is expected to exit 0 and no cell to exit 2.
        assertEquals(line, line.endsWith("cells=1") ? 0 : 2, p.waitFor());
        String json = Files.readString(out.toPath());
        return new String[] {line, json.substring(json.indexOf("\"cells\":") + 8).trim()};
    }

    @Test
    public void collectsFromAHuaweiModem() throws Exception {
        String[] r = collect("huawei", "--plmn", "26201", "--area", "4660", "--cell", "1234567",
                "--signal", "-95");
        assertEquals("status=ready source=usb-wwan-huawei-http cells=1", r[0]);
        // No pci appears in the HTTP result, unlike the AT port's.
        assertEquals("[{\"radioType\":\"lte\",\"mcc\":\"262\",\"mnc\":\"01\",\"area\":4660,"
                + "\"cellId\":1234567,\"registered\":true,\"dbm\":-95}]}", r[1]);
    }

    @Test
    public void collectsFromAZteModem() throws Exception {
        String[] r = collect("zte", "--plmn", "23415", "--area", "77", "--cell", "20000001",
                "--signal", "-101");
        assertEquals("status=ready source=usb-wwan-zte-http cells=1", r[0]);
        // Only the identity prefix is compared for this vendor.
        assertTrue(r[1], r[1].startsWith("[{\"radioType\":\"lte\",\"mcc\":\"234\",\"mnc\":\"15\","
                + "\"area\":77,\"cellId\":20000001,"));
    }

    @Test
    public void refusedSessionIsPublishedAsAuthRequired() throws Exception {
        String[] r = collect("huawei", "--refuse-sessions");
        // When the session is refused, the source names no vendor and the published array is
        // empty.
        assertEquals("status=http-auth-required source=usb-wwan-http cells=0", r[0]);
        assertEquals("[]}", r[1]);
    }
}
