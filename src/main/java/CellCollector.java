/*
 * Collects one serving-cell reading from a USB modem and publishes it as a snapshot JSON file. It
 * runs as a root command-line tool. main canonicalizes the state directory, and scan then picks a
 * path from the state files: an HTTP source bound to the USB interface's gateway, or at.sh run
 * against the recorded tty with the HuaweiCellParser commands. Both paths recheck the modem state
 * after the query. Any exception becomes a null cell with a short status string, and publish
 * writes the Sample through CellSnapshot.json and CellFiles.write whether or not a cell was found.
 */
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class CellCollector {
    /**
     * Result of one scan. elapsed and wall are captured when the Sample is constructed, so the
     * published timestamps and the TTL check in scan measure from the start of the scan, not from
     * when the cell was read.
     */
    static final class Sample {
        CellObservation cell;
        /**
         * These defaults are what gets published if scan fails before a source is chosen.
         */
        String source = "usb-wwan-none", status = "no-source";
        final long elapsed = SystemClock.elapsedRealtime(), wall =
                System.currentTimeMillis();
    }

    /**
     * Keeps a failure message only if it already looks like a status token of 1 to 60 lowercase
     * letters or hyphens. For example, wwan-busy passes, while null or a message with spaces or
     * digits becomes source-failed, which keeps status within CellSnapshot.json's [a-z-]+ check.
     */
    static String status(Exception e) {
        String m = e.getMessage();
        return m != null && m.matches("[a-z-]{1,60}")
                ? m : "source-failed";
    }

    /**
     * True only for a wwanN, usbN or ethN interface whose sysfs device resolves under a /usb path
     * and whose driver name is in the fixed list. An empty name from a missing wan-iface file
     * fails the regex, so scan falls back to the AT path.
     */
    static boolean usbInterface(String name) throws IOException {
        if (!name.matches("(?:wwan|usb|eth)[0-9]+")) return false;
        File d = new File("/sys/class/net/" + name + "/device");
        if (!d.exists() || !d.getCanonicalPath().contains("/usb"))
            return false;
        String driver = new File(d, "driver").getCanonicalFile()
                .getName();
        return driver.matches(
                "huawei_cdc_ncm|cdc_ncm|cdc_ether|rndis_host|f515_rndis");
    }
    // Exactly one private default gateway, on the interface's own subnet.
    static String gateway(String iface) throws Exception {
        // A set, so the same gateway found in several routing tables counts once; no default route
        // and two different gateways both fail.
        Set<String> out = new HashSet<>();
        for (String r : CellCommands.run(2000, 32768, "ip", "-4",
                "route", "show", "table", "all", "dev", iface)
                .split("\n")) {
            String[] p = r.trim().split(" +");
            if (p.length > 2 && p[0].equals("default") && p[1].equals("via"))
                out.add(p[2]);
        }
        if (out.size() != 1)
            throw new IOException("http-gateway-unavailable");
        String gw = out.iterator().next();
        if (!HttpCellSource.privateV4(gw))
            throw new IOException("http-gateway-unavailable");
        // The gateway must share the network prefix of one of the interface's IPv4 addresses
        // without being that address. If the interface can't be found, nothing is checked and
        // offlink is thrown.
        NetworkInterface nif = NetworkInterface.getByName(iface);
        if (nif != null) for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
            byte[] self = ia.getAddress().getAddress();
            byte[] peer = InetAddress.getByName(gw).getAddress();
            short bits = ia.getNetworkPrefixLength();
            // IPv6 addresses and prefixes outside 8 to 30 bits are never treated as on-link.
            boolean same = self.length == 4 && bits >= 8 && bits <= 30;
            for (int i = 0; same && i < bits; i++) {
                int m = 1 << 7 - i % 8;
                same = ((self[i / 8] ^ peer[i / 8]) & m) == 0;
            }
            if (same && !Arrays.equals(self, peer))
                return gw;
        }
        throw new IOException("http-gateway-offlink");
    }

    static Sample scan(File root) {
        Sample s = new Sample();
        try {
            // A USB network interface is queried over HTTP; otherwise the
            // Huawei AT control port is used.
            String busy = CellFiles.optional(new File(root, "state/busy")
                    .getPath());
            // Only a missing or empty busy file, or the exact text "0 -", lets the scan touch the
            // modem.
            if (!busy.isEmpty() && !busy.equals("0 -"))
                throw new IOException("wwan-busy");
            String iface = CellFiles.optional(new File(root,
                    "state/wan-iface").getPath());
            if (usbInterface(iface)) {
                String gate = gateway(iface);
                HttpCellSource src = new HttpCellSource(
                        HttpCellSource.bound(iface, gate));
                // The finally copies the source label even when src.scan throws, so a failure
                // snapshot still names the HTTP source that was tried.
                try {
                    s.cell = src.scan();
                } finally {
                    s.source = src.source;
                }
                // Re-resolves the interface and gateway after the query, so a reading taken while
                // the modem or route changed is discarded.
                if (!usbInterface(iface) || !gate.equals(gateway(iface)))
                    throw new IOException("modem-changed");
            } else {
                s.source = "usb-wwan-huawei-at";
                String tty = CellFiles.optional(new File(root,
                        "state/at-tty").getPath());
                if (!tty.matches("/dev/ttyUSB[0-9]+")
                        || !new File(tty).exists())
                    throw new IOException("control-port-unavailable");
                // The vector is env AT_LOCK_WAIT=0 sh at.sh TTY, followed by every parser command,
                // hence the five fixed slots.
                String[] cmd = new String[HuaweiCellParser.COMMANDS.length
                        + 5];
                cmd[0] = "env"; cmd[1] = "AT_LOCK_WAIT=0";
                cmd[2] = "sh"; cmd[3] = new File(root, "at.sh").getPath();
                cmd[4] = tty;
                System.arraycopy(HuaweiCellParser.COMMANDS, 0, cmd, 5,
                        HuaweiCellParser.COMMANDS.length);
                s.cell = HuaweiCellParser.parse(CellCommands.run(28000,
                        65536, cmd));
                // This time state/at-tty is read strictly, so a vanished file throws; the busy
                // check is also repeated after the query.
                if (!tty.equals(CellFiles.read(new File(root,
                        "state/at-tty").getPath()))
                        || !new File(tty).exists())
                    throw new IOException("modem-changed");
                busy = CellFiles.optional(new File(root, "state/busy")
                        .getPath());
                if (!busy.isEmpty() && !busy.equals("0 -"))
                    throw new IOException("wwan-busy");
            }
            // A scan lasting TTL_MS (60 s) or more would publish a snapshot that
            // CellSnapshot.usable already rejects.
            if (SystemClock.elapsedRealtime() - s.elapsed
                    >= CellSnapshot.TTL_MS)
                throw new IOException("scan-expired");
            // Only LTE is published; valid gsm and wcdma readings end as radio-unsupported.
            if (!s.cell.radio.equals("lte"))
                throw new IOException("radio-unsupported");
            s.status = "ready";
        } catch (Exception e) {
            // Clearing the cell ensures that a reading that failed a later check is never
            // published.
            s.cell = null;
            s.status = status(e);
        }
        return s;
    }

    static void publish(Sample s, String output) throws Exception {
        CellFiles.write(output, CellSnapshot.json(s.cell, CellFiles.boot(),
                s.elapsed, s.wall, s.status, s.source), 1001, 0640);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || android.os.Process.myUid() != 0)
            throw new IllegalArgumentException("root: WWAN_DIR OUTPUT_JSON");
        Sample s = scan(new File(args[0]).getCanonicalFile());
        publish(s, args[1]);
        System.out.println("status=" + s.status + " source=" + s.source
                + " cells=" + (s.cell != null ? 1 : 0));
        // Exit status 2 marks that no cell was published; the failure snapshot and status line are
        // written first.
        if (s.cell == null) System.exit(2);
    }
}
