/*
 * Checks HuaweiCellParser against AT transcripts of the seven commands in COMMANDS. The answers
 * run radio, cell id, location, signal, then location, cell id and radio again. The second half
 * must repeat the first half's identity, and LOCINFO and CECELLID must agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HuaweiCellParserTest {
    static final String LTE = "^SYSINFOEX:2,3,0,1,,6,\"LTE\",101,\"LTE\"";
    static final String CE = "^CECELLID:26201,1234567,101,4660";
    static final String LOC = "^LOCINFO:26201,0x1234,0x00,0x12D687";
    static final String HCSQ = "^HCSQ:\"LTE\",60,60,120,20";

    // A transcript of the seven commands, answers in COMMANDS order.
    static String transcript(String... answers) {
        // The leading line stands for output left over before the first echo, which the parser has
        // to skip.
        StringBuilder b = new StringBuilder("stale line\n");
        for (int i = 0; i < answers.length; i++)
            b.append("> ").append(HuaweiCellParser.COMMANDS[i]).append("\r\n")
                    .append(answers[i]).append("\r\nOK\r\n");
        return b.toString();
    }

    static String reason(String... answers) {
        return assertThrows(IllegalArgumentException.class,
                () -> HuaweiCellParser.parse(transcript(answers))).getMessage();
    }

    @Test
    public void echoesMustCoverEveryCommandInOrder() {
        // Only six answers give incomplete-scan.
        assertEquals("incomplete-scan", reason(LTE, CE, LOC, HCSQ, LOC, CE));
        String swapped = transcript(LTE, CE, LOC, HCSQ, LOC, CE, LTE)
                .replaceFirst("> AT\\^CECELLID\\?", "> AT^LOCINFO?");
        assertEquals("command-order", assertThrows(IllegalArgumentException.class,
                () -> HuaweiCellParser.parse(swapped)).getMessage());
    }

    @Test
    public void changesBetweenTheHalvesFail() {
        String wcdma = "^SYSINFOEX:2,3,0,1,,3,\"WCDMA\",7,\"HSPA\"";
        assertEquals("radio-changed", reason(LTE, CE, LOC, HCSQ, LOC, CE, wcdma));
        String ce2 = "^CECELLID:26201,1234568,101,4660", loc2 = "^LOCINFO:26201,0x1234,0x00,0x12D688";
        // Worked numbers: LOC's 0x12D687 is 1234567 and its 0x1234 is 4660, matching CE. loc2 and
        // ce2 both name 1234568, so the second half disagrees with the first (cell-changed). Using
        // loc2 in the first half makes the halves themselves contradict CE
        // (identity-disagreement).
        assertEquals("cell-changed", reason(LTE, CE, LOC, HCSQ, loc2, ce2, LTE));
        assertEquals("identity-disagreement", reason(LTE, CE, loc2, HCSQ, LOC, CE, LTE));
    }

    @Test
    public void signalCodesAreCheckedForTheRadio() {
        // The signal line must name the same radio as SYSINFOEX.
        assertEquals("signal-radio-changed",
                reason(LTE, CE, LOC, "^HCSQ:\"WCDMA\",60,60,30", LOC, CE, LTE));
        for (String code : new String[] {"0", "255"})
            assertNull(HuaweiCellParser.parse(transcript(LTE, CE, LOC,
                    "^HCSQ:\"LTE\",60," + code + ",120,20", LOC, CE, LTE)).dbm);
        assertEquals("signal-code", reason(LTE, CE, LOC, "^HCSQ:\"LTE\",60,98,120,20", LOC, CE, LTE));
    }

    @Test
    public void locinfoHexIsCapped() {
        // Values up to 0xFFFFFFF are accepted; 0x10000000 is out of range.
        assertEquals(0xFFFFFFF, HuaweiCellParser.hex("0xFFFFFFF"));
        assertEquals("hex-range", assertThrows(IllegalArgumentException.class,
                () -> HuaweiCellParser.hex("0x10000000")).getMessage());
    }
}
