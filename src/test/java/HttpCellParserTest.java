/*
 * Checks HttpCellParser's flat XML and JSON readers and its number and signal helpers. Every
 * rejection is an IllegalArgumentException whose message is a reason code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HttpCellParserTest {
    static String reason(org.junit.function.ThrowingRunnable r) {
        return assertThrows(IllegalArgumentException.class, r).getMessage();
    }

    @Test
    public void xmlIsFlatAndErrorsAreMapped() {
        // Element text is trimmed, so " 26201 " reads as "26201".
        assertEquals("26201", HttpCellParser.xml("<?xml version=\"1.0\"?><response>"
                + "<Numeric> 26201 </Numeric></response>").get("Numeric"));
        assertEquals("http-xml", reason(() -> HttpCellParser.xml(
                "<!DOCTYPE r [<!ENTITY e \"x\">]><response><a>&e;</a></response>")));
        // Nested elements and a repeated element name are both refused, so each response is one
        // flat level of unique names.
        assertEquals("http-xml", reason(() -> HttpCellParser.xml("<response><a><b/></a></response>")));
        assertEquals("http-xml", reason(() -> HttpCellParser.xml("<response><a/><a/></response>")));
        // An error document is mapped by its code: 100003 to http-auth-required, 100002 to
        // http-unsupported, anything else to http-modem-error.
        assertEquals("http-auth-required", reason(() -> HttpCellParser.xml("<error><code>100003</code></error>")));
        assertEquals("http-unsupported", reason(() -> HttpCellParser.xml("<error><code>100002</code></error>")));
        assertEquals("http-modem-error", reason(() -> HttpCellParser.xml("<error><code>1</code></error>")));
    }

    @Test
    public void jsonIsOneFlatObject() {
        // A JSON null becomes the empty string.
        assertEquals("", HttpCellParser.json("{\"a\": null, \"b\": -1.5}").get("a"));
        assertEquals("http-json", reason(() -> HttpCellParser.json("{\"a\":1,\"a\":2}")));
        assertEquals("http-json", reason(() -> HttpCellParser.json("{\"a\":1,}")));
    }

    @Test
    public void numbersAndSignals() {
        assertEquals(0x12D687, HttpCellParser.number("0x12D687", true));
        // With the flag true, digits without 0x are still read as hex, and 7FFFFFFF is the largest
        // int; FFFFFFFF overflows and is refused. With the flag false, a 0x form is refused.
        assertEquals(Integer.MAX_VALUE, HttpCellParser.number("7FFFFFFF", true));
        assertEquals("http-cell-number", reason(() -> HttpCellParser.number("FFFFFFFF", true)));
        assertEquals("http-cell-number", reason(() -> HttpCellParser.number("0x1", false)));
        assertEquals(Integer.valueOf(-95), HttpCellParser.dbm("-95 dBm"));
        // "--" and "255" mean no reading and give null, while "95dBm" without a sign is refused.
        assertNull(HttpCellParser.dbm("--"));
        assertNull(HttpCellParser.dbm("255"));
        assertEquals("http-signal", reason(() -> HttpCellParser.dbm("95dBm")));
    }
}
