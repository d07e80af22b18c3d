/*
 * Parses the transcript of a fixed seven-command AT sequence into one CellObservation. split cuts
 * the text at each echoed command, and those echoes must match COMMANDS in order. Because the
 * sequence is mirrored, parse checks that the radio from the first and last sections agrees, and
 * that the cell identity built before and after the signal query is the same. The helper parsers
 * accept a response line only when its section holds OK, and they reject malformed numbers with an
 * IllegalArgumentException named after the failed check.
 */
import java.util.ArrayList;
import java.util.List;

public final class HuaweiCellParser {
  /**
   * The mirrored order puts the signal query in the middle at index 3, with the identity queries
   * read once on the way in and once on the way out.
   */
  public static final String[] COMMANDS = {
    "AT^SYSINFOEX", "AT^CECELLID?", "AT^LOCINFO?", "AT^HCSQ?",
    "AT^LOCINFO?", "AT^CECELLID?", "AT^SYSINFOEX"
  };

  public static CellObservation parse(String input) {
    String[] sections = split(input);
    String radio = radio(sections[0]);
    if (!radio.equals(radio(sections[6]))) throw new IllegalArgumentException("radio-changed");
    CellObservation first = identity(radio, sections[1], sections[2]);
    // The arguments are swapped relative to the first call because the second half of COMMANDS
    // lists LOCINFO before CECELLID.
    CellObservation second = identity(radio, sections[5], sections[4]);
    if (!first.sameCell(second)) throw new IllegalArgumentException("cell-changed");

    String hcsq = field(sections[3], "^HCSQ:");
    Integer dbm = null;
    if (hcsq != null) {
      String[] parts = hcsq.replace("\"", "").split(",", -1);
      if (parts.length < 2 || !parts[0].trim().equalsIgnoreCase(radio)) {
        throw new IllegalArgumentException("signal-radio-changed");
      }
      // For gsm the signal code is the second field and otherwise the third; parts[0] must name
      // the same radio ignoring case, so "LTE" matches lte.
      int index = radio.equals("gsm") ? 1 : 2;
      if (parts.length <= index) throw new IllegalArgumentException("signal-fields");
      int raw = decimal(parts[index]);
      int maximum = radio.equals("lte") ? 97 : 96;
      // Codes 0 and 255 leave dbm null. Otherwise an LTE raw value of 50 gives 50 - 141 = -91 dBm,
      // and a wcdma raw value of 30 gives 30 - 121 = -91 dBm.
      if (raw != 0 && raw != 255) {
        if (raw < 1 || raw > maximum) throw new IllegalArgumentException("signal-code");
        dbm = raw - (radio.equals("lte") ? 141 : 121);
      }
    }
    return new CellObservation(radio, first.mcc + first.mnc,
        first.area, first.cellId, dbm, first.pci);
  }

  static String[] split(String value) {
    if (value == null || value.length() > 65536) throw new IllegalArgumentException("transcript-size");
    List<String> result = new ArrayList<String>();
    StringBuilder current = null;
    int index = 0;
    for (String line : value.replace("\r", "").split("\n")) {
      String trimmed = line.trim();
      // Only lines starting with "> " count as command echoes; text before the first echo is
      // dropped, and an echo that is out of order or past the seventh fails.
      if (trimmed.startsWith("> ")) {
        if (index >= COMMANDS.length || !trimmed.equals("> " + COMMANDS[index++])) {
          throw new IllegalArgumentException("command-order");
        }
        if (current != null) result.add(current.toString());
        current = new StringBuilder();
      } else if (current != null) {
        current.append(trimmed).append('\n');
      }
    }
    if (current != null) result.add(current.toString());
    if (result.size() != COMMANDS.length) throw new IllegalArgumentException("incomplete-scan");
    return result.toArray(new String[0]);
  }

  static String field(String section, String name) {
    // A section with no OK anywhere counts as no response, and null is returned. Repeated lines
    // with the same value are accepted, and differing ones throw.
    if (!section.matches("(?is).*\\bOK\\s*.*")) return null;
    String result = null;
    for (String line : section.split("\n")) {
      if (line.regionMatches(true, 0, name, 0, name.length())) {
        String value = line.substring(name.length()).trim();
        if (result != null && !result.equals(value)) throw new IllegalArgumentException("ambiguous-response");
        result = value;
      }
    }
    return result;
  }

  static String radio(String section) {
    String value = field(section, "^SYSINFOEX:");
    if (value == null) throw new IllegalArgumentException("no-system-info");
    String[] parts = value.split(",", -1);
    // The first field must be 2 and the fourth must be 1, or the modem is reported as not
    // registered; the sixth field selects the radio.
    if (parts.length < 7 || decimal(parts[0]) != 2 || decimal(parts[3]) != 1) {
      throw new IllegalArgumentException("not-registered");
    }
    switch (decimal(parts[5])) {
      case 1: return "gsm";
      case 3: return "wcdma";
      case 6: return "lte";
      default: throw new IllegalArgumentException("unsupported-radio");
    }
  }

  static CellObservation identity(String radio, String ce, String loc) {
    CellObservation first = null;
    if (radio.equals("lte")) {
      // CECELLID is read only for LTE and gives PLMN, cell id, PCI and area as decimals; LOCINFO
      // gives area and cell id in hex, with no PCI. When both are present sameCell must hold, and
      // the CECELLID result is returned first because it carries the PCI.
      String value = field(ce, "^CECELLID:");
      if (value != null) {
        String[] parts = value.split(",", -1);
        if (parts.length != 4) throw new IllegalArgumentException("ce-fields");
        first = new CellObservation(radio, parts[0].trim(), decimal(parts[3]),
            decimal(parts[1]), null, decimal(parts[2]));
      }
    }
    CellObservation second = null;
    String value = field(loc, "^LOCINFO:");
    if (value != null) {
      String[] parts = value.split(",", -1);
      if (parts.length != 4) throw new IllegalArgumentException("loc-fields");
      second = new CellObservation(radio, parts[0].trim(), hex(parts[1]), hex(parts[3]), null, null);
    }
    if (first != null && second != null && !first.sameCell(second)) {
      throw new IllegalArgumentException("identity-disagreement");
    }
    if (first != null) return first;
    if (second != null) return second;
    throw new IllegalArgumentException("no-cell");
  }

  static int decimal(String value) {
    String clean = value.trim();
    // The limit of nine digits keeps parseInt from overflowing; signs and inner spaces are
    // rejected.
    if (!clean.matches("[0-9]{1,9}")) throw new IllegalArgumentException("decimal");
    return Integer.parseInt(clean, 10);
  }

  static int hex(String value) {
    String clean = value.trim();
    // A 0x prefix is required, so "0x1A2B" yields 6699; values above 268435455 throw.
    if (!clean.matches("0[xX][0-9a-fA-F]{1,8}")) throw new IllegalArgumentException("hex");
    long result = Long.parseLong(clean.substring(2), 16);
    if (result > 268435455L) throw new IllegalArgumentException("hex-range");
    return (int) result;
  }
}
