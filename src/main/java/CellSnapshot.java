// Snapshot JSON is valid only within the same boot and TTL_MS of the scan.
public final class CellSnapshot {
    /**
     * This value is also published as maxAgeMs and caps scan duration in CellCollector.
     */
    public static final long TTL_MS = 60_000L;

    /**
     * For example, a snapshot scanned at 10000 passes at 69999 and fails at 70000; a clock reading
     * earlier than the scan, or a different boot, also fails.
     */
    public static boolean usable(String snapshotBoot, String currentBoot,
            long snapshotElapsed, long nowElapsed) {
        return snapshotBoot != null && snapshotBoot.equals(currentBoot)
                && snapshotElapsed >= 0 && nowElapsed >= snapshotElapsed
                && nowElapsed - snapshotElapsed < TTL_MS;
    }

    /**
     * This overload fixes the source to the AT path's label.
     */
    public static String json(CellObservation cell, String bootId,
            long elapsed, long wall, String status) {
        return json(cell, bootId, elapsed, wall, status, "usb-wwan-huawei-at");
    }

    public static String json(CellObservation cell, String bootId,
            long elapsed, long wall, String status, String source) {
        // Boot id, status and source are checked against character patterns because they are
        // concatenated into the JSON unescaped. A null cell gives an empty cells array.
        if (bootId == null || !bootId.matches("[a-fA-F0-9-]{36}"))
            throw new IllegalArgumentException("boot-id");
        if (!status.matches("[a-z-]+"))
            throw new IllegalArgumentException("status");
        if (!source.matches("usb-wwan-[a-z-]+"))
            throw new IllegalArgumentException("source");
        return "{\"schema\":1,\"source\":\"" + source + "\",\"bootId\":\""
                + bootId + "\",\"elapsedRealtimeMs\":" + elapsed
                + ",\"timestampMs\":" + wall + ",\"maxAgeMs\":" + TTL_MS
                + ",\"status\":\"" + status + "\",\"cells\":["
                + (cell == null ? "" : cell.json()) + "]}\n";
    }
}
