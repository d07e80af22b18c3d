/*
 * Holds one validated cell reading and renders it as a JSON object. Because the constructor
 * rejects out-of-range input, every instance can be serialized directly. sameCell compares only
 * identity fields, ignoring signal and PCI.
 */
import java.util.Locale;

public final class CellObservation {
    public final String radio, mcc, mnc;
    public final int area, cellId;
    public final Integer dbm, pci;

    public CellObservation(String radio, String plmn, int area, int cellId,
                           Integer dbm, Integer pci) {
        if (!radio.matches("lte|wcdma|gsm")) throw new IllegalArgumentException("radio");
        if (!plmn.matches("[1-9][0-9]{4,5}")) throw new IllegalArgumentException("plmn");
        if (area <= 0 || area >= 0xfffe) throw new IllegalArgumentException("area");
        // GSM cell ids are limited to 16 bits and the others to 28 bits; 0xffff is refused for
        // every radio type.
        int maxCell = radio.equals("gsm") ? 0xfffe : 0x0ffffffe;
        if (cellId <= 0 || cellId > maxCell || cellId == 0xffff)
            throw new IllegalArgumentException("cell-id");
        if (dbm != null && (dbm < -140 || dbm > -1))
            throw new IllegalArgumentException("signal");
        if (pci != null && (!radio.equals("lte") || pci < 0 || pci > 503))
            throw new IllegalArgumentException("pci");
        // The first three PLMN digits become mcc and the rest mnc, so 310260 gives 310 and 260,
        // and 26201 gives 262 and 01.
        this.radio = radio; mcc = plmn.substring(0, 3); mnc = plmn.substring(3);
        this.area = area; this.cellId = cellId; this.dbm = dbm; this.pci = pci;
    }

    public boolean sameCell(CellObservation o) {
        return o != null && radio.equals(o.radio) && mcc.equals(o.mcc)
                && mnc.equals(o.mnc) && area == o.area && cellId == o.cellId;
    }

    public String json() {
        // Locale.US keeps the digits ASCII; dbm and pci are appended only when present.
        return String.format(Locale.US,
            "{\"radioType\":\"%s\",\"mcc\":\"%s\",\"mnc\":\"%s\"," +
            "\"area\":%d,\"cellId\":%d,\"registered\":true%s%s}",
            radio, mcc, mnc, area, cellId,
            dbm == null ? "" : ",\"dbm\":" + dbm,
            pci == null ? "" : ",\"pci\":" + pci);
    }
}
