/*
 * Turns replies from a modem's web API into a CellObservation. xml accepts a flat document rooted
 * at response or error, and json accepts one flat object of scalar fields. huawei combines three
 * XML replies and zte one JSON reply, both going through required, number and dbm; stable checks
 * that two readings name the same cell. Every failure is an IllegalArgumentException whose message
 * is a short status token that CellCollector.status publishes unchanged. Range checks the parsers
 * skip, such as zero ids or an rsrp of -999, are left to the CellObservation constructor.
 */
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class HttpCellParser {
    /**
     * Maximum body length in characters for both xml and json.
     */
    static final int LIMIT = 32768;

    static IllegalArgumentException bad(String reason) {
        return new IllegalArgumentException(reason);
    }

    // XML external entities are disabled before attacker-visible modem text.
    public static Map<String, String> xml(String body) {
        try {
            // Rejecting any "<!" sequence keeps DOCTYPE declarations, CDATA and comments out
            // before parsing starts.
            if (body == null || body.length() > LIMIT
                    || body.contains("<!")) throw bad("http-xml");
            DocumentBuilderFactory factory =
                    DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder parser = factory.newDocumentBuilder();
            // Any external entity lookup aborts the parse, and the error handler makes recoverable
            // parse errors fatal too.
            parser.setEntityResolver((id, sys) -> {
                throw new SAXException("entity");
            });
            parser.setErrorHandler(new DefaultHandler() {
                @Override public void error(SAXParseException e)
                        throws SAXException { throw e; }
                @Override public void fatalError(SAXParseException e)
                        throws SAXException { throw e; }
            });
            Element root = parser.parse(new InputSource(
                    new StringReader(body))).getDocumentElement();
            if (!root.getTagName().matches("response|error"))
                throw bad("http-xml");
            Map<String, String> values = new HashMap<>();
            // Only direct child elements are read. Each must hold no nested element and appear
            // once, so two <a> children under response fail as http-xml.
            for (Node n = root.getFirstChild(); n != null;
                    n = n.getNextSibling()) {
                if (!(n instanceof Element e)) continue;
                if (e.getElementsByTagName("*").getLength() != 0
                        || values.put(n.getNodeName(), n.getTextContent()
                        .trim()) != null) throw bad("http-xml");
            }
            // Error documents are parsed the same way and mapped by their code element: two codes
            // give http-auth-required and one gives http-unsupported. Any other code, or a missing
            // one, gives http-modem-error.
            if (root.getTagName().equals("error")) {
                String code = values.get("code");
                throw bad("100003".equals(code) || "125002".equals(code)
                        ? "http-auth-required" : "100002".equals(code)
                        ? "http-unsupported" : "http-modem-error");
            }
            return values;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) { throw bad("http-xml"); }
    }

    // Flat scalar JSON parser; malformed/duplicate fields fail closed.
    static final Pattern FIELD = Pattern.compile("\\s*\"([A-Za-z0-9_]+)\"\\s*:\\s*"
            + "(?:\"([^\"\\\\\\p{Cntrl}]*)\"|(-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?)|"
            + "(null|true|false))\\s*");

    /**
     * Walks the text between the braces one field at a time, with FIELD anchored at offset. Each
     * field must be followed by the end or by a comma and another field. {"a":1,"b":"x"} gives a=1
     * and b=x, {} gives an empty map, and a nested object, an escaped quote, a trailing comma or a
     * repeated key throws http-json.
     */
    public static Map<String, String> json(String body) {
        if (body == null || body.length() > LIMIT)
            throw bad("http-json");
        String trimmed = body.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}"))
            throw bad("http-json");
        String source = trimmed.substring(1, trimmed.length() - 1);
        Map<String, String> values = new HashMap<>();
        int offset = 0;
        while (offset < source.length()) {
            Matcher matcher = FIELD.matcher(source);
            matcher.region(offset, source.length());
            if (!matcher.lookingAt()) throw bad("http-json");
            // null, true and false are all stored as an empty value.
            String value = matcher.group(2) != null ? matcher.group(2)
                    : matcher.group(3) != null ? matcher.group(3)
                    : "";
            if (values.put(matcher.group(1), value) != null)
                throw bad("http-json");
            offset = matcher.end();
            if (offset == source.length()) break;
            // offset + 1 == length catches a trailing comma.
            if (source.charAt(offset) != ',' || offset + 1 == source.length())
                throw bad("http-json");
            offset++;
        }
        return values;
    }

    /**
     * An empty value counts as missing, so a json field holding null, true or false fails here as
     * well.
     */
    static String required(Map<String, String> values, String name) {
        String value = values.get(name);
        if (value == null || value.isEmpty())
            throw bad("http-incomplete-cell");
        return value;
    }

    /**
     * Decimal allows up to 10 digits and hex up to 8, with an optional 0x prefix. Parsing as a
     * long lets values above Integer.MAX_VALUE, such as 4294967295 or FFFFFFFF, be rejected
     * instead of wrapping negative.
     */
    static int number(String text, boolean hex) {
        if (!text.matches(hex ? "(?:0[xX])?[0-9a-fA-F]{1,8}"
                : "[0-9]{1,10}"))
            throw bad("http-cell-number");
        try {
            long parsed = Long.parseLong(hex ? text.replaceFirst("^0[xX]",
                    "") : text, hex ? 16 : 10);
            if (parsed > Integer.MAX_VALUE) throw bad("http-cell-number");
            return (int) parsed;
        } catch (NumberFormatException e) {
            throw bad("http-cell-number");
        }
    }

    /**
     * Empty, --, 255 and 0 mean no reading and give null. Otherwise only a minus sign, up to three
     * digits and an optional dBm suffix pass, so -95dBm and -95 dBm both give -95, and a positive
     * value throws http-signal.
     */
    static Integer dbm(String value) {
        if (value == null || value.trim().isEmpty()
                || value.equals("--")
                || value.equals("255")
                || value.equals("0")) return null;
        if (!value.matches("-[0-9]{1,3}\\s*(?:dBm)?"))
            throw bad("http-signal");
        return Integer.valueOf(value.replaceFirst(
                "\\s*dBm$", ""));
    }

    /**
     * For example, type 19 gives lte, 9 gives wcdma, 2 gives gsm, and 8 throws
     * http-radio-unsupported.
     */
    static String huaweiRadio(Map<String, String> network) {
        int type = number(required(network, "CurrentNetworkType"), false);
        if (type == 19) return "lte";
        if (type >= 4 && type <= 7 || type == 9 || type == 17
                || type == 18) return "wcdma";
        if (type >= 1 && type <= 3) return "gsm";
        throw bad("http-radio-unsupported");
    }

    /**
     * The radio decides which signal fields apply: lte reads tac and rsrp, wcdma reads lac and
     * rscp, and gsm reads lac and rssi. The network reply is parsed first, so an unsupported radio
     * fails before the other two replies are parsed. PCI is never set.
     */
    public static CellObservation huawei(String plmnXml,
            String networkXml, String signalXml) {
        String radio = huaweiRadio(xml(networkXml));
        Map<String, String> signal = xml(signalXml);
        String signalName = radio.equals("lte") ? "rsrp"
                : radio.equals("wcdma") ? "rscp" : "rssi";
        return new CellObservation(radio, required(xml(plmnXml), "Numeric"),
                number(required(signal, radio.equals("lte") ? "tac"
                        : "lac"), false),
                number(required(signal, "cell_id"), false),
                dbm(signal.get(signalName)), null);
    }

    /**
     * network_type is upper-cased and matched against fixed spellings, so LTE+ or FDD LTE gives
     * lte, HSPA+/HSPA gives wcdma, and EDGE gives gsm. lac_code and cell_id are read as hex, so a
     * cell_id of 1A2B gives 6699.
     */
    public static CellObservation zte(String body) {
        Map<String, String> values = json(body);
        String type = required(values, "network_type")
                .toUpperCase(Locale.ROOT);
        String radio = type.matches("LTE(?:[ +A-]*)?|FDD LTE|TDD LTE")
                ? "lte" : type.matches("WCDMA|UMTS|HSPA[+]?|HSDPA|HSUPA"
                + "|HSPA[+]?[ /]HSPA[+]?|3G") ? "wcdma"
                : type.matches("GSM|GPRS|EDGE|2G") ? "gsm" : null;
        if (radio == null) throw bad("http-radio-unsupported");
        String mcc = required(values, "rmcc"), mnc =
                required(values, "rmnc");
        if (!mcc.matches("[1-9][0-9]{2}")
                || !mnc.matches("[0-9]{2,3}")) throw bad("http-plmn");
        return new CellObservation(radio, mcc + mnc,
                number(required(values, "lac_code"), true),
                number(required(values, "cell_id"), true),
                dbm(values.get(radio.equals("lte") ? "lte_rsrp"
                        : radio.equals("wcdma") ? "rscp" : "rssi")),
                null);
    }

    /**
     * Returns the later reading, keeping its signal values, once both name the same radio, PLMN,
     * area and cell id; a null second reading fails as http-cell-changed.
     */
    public static CellObservation stable(CellObservation first,
            CellObservation second) {
        if (!first.sameCell(second))
            throw bad("http-cell-changed");
        return second;
    }
}
