import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The real at.sh against the AT modem stand-in (stubs/at-modem) on /dev/ttyUSB47.
@RunWith(RobolectricTestRunner.class)
public class AtPortTest {
    static final String TTY = "/dev/ttyUSB47";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Process modem;
    File dir;

    static Process started(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }

    @Before
    public void start() throws Exception {
        modem = started("stubs/at-modem", "--tty", TTY, "--plmn", "26201", "--area", "4660",
                "--cell", "1234567", "--pci", "101", "--signal", "60");
        dir = tmp.newFolder();
        new File(dir, "state").mkdir();
        Files.copy(new File("src/main/sh/at.sh").toPath(), new File(dir, "at.sh").toPath());
        Files.writeString(new File(dir, "state/at-tty").toPath(), TTY + "\n");
    }

    @After
    public void stop() throws Exception {
        modem.destroy();
        modem.waitFor();
    }

    @Test
    public void collectsTheCellOverTheAtPort() throws Exception {
        CellCollector.Sample s = CellCollector.scan(dir);
        assertEquals("ready", s.status);
        File out = new File(dir, "cells.json");
        CellCollector.publish(s, out.getPath());
        String json = Files.readString(out.toPath());
        // The offset 8 skips the eight characters of "cells":, and the trailing } is the close of
        // the whole document after the array.
        assertEquals("[{\"radioType\":\"lte\",\"mcc\":\"262\",\"mnc\":\"01\",\"area\":4660,"
                + "\"cellId\":1234567,\"registered\":true,\"dbm\":-81,\"pci\":101}]}",
                json.substring(json.indexOf("\"cells\":") + 8).trim());
    }

    @Test
    public void heldLockIsAtBusy() throws Exception {
        Process holder = started("flock", new File(dir, "at.lock").getPath(),
                "sh", "-c", "echo held; sleep 30");
        try {
            assertEquals("at-busy", CellCollector.scan(dir).status);
        } finally {
            holder.destroy();
        }
    }
}
