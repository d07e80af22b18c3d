/*
 * Reads a cell observation from a modem's local web interface over HTTP. scan first tries to
 * gather session tokens, then uses the current-plmn answer to pick one of two request paths, and
 * reads each needed page twice so that HttpCellParser.stable can catch a cell change during the
 * scan. bound builds a Get that runs curl against a private IPv4 address, and decodeResponse turns
 * the status code appended to the output into either the body or an error message, which scan
 * matches by its text.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HttpCellSource {
  interface Get { String get(String path, Map<String, String> headers) throws Exception; }
  final Get http;
  /**
   * Overwritten on each scan before any cell data is read, so it names the branch taken by the
   * most recent call.
   */
  String source = "usb-wwan-http";
  static final String ZTE = "/goform/goform_get_cmd_process?isTest=false&multi_data=1&cmd=cell_id,lac_code,rmcc,rmnc,network_type,lte_rsrp,rscp,rssi";
  static final String[] SIGNALS = {"/api/device/signal", "/api/net/cell-info", "/api/net/signal-para"};
  HttpCellSource(Get h) { http = h; }

  CellObservation scan() throws Exception {
    Map<String, String> headers = new HashMap<String, String>();
    try {
      // Any failure here except http-auth-required is swallowed, including the http-session check
      // below, so scan continues with whatever headers were already set; a Cookie stored for
      // SesInfo stays even if TokInfo is then rejected.
      Map<String, String> tokens = HttpCellParser.xml(http.get("/api/webserver/SesTokInfo", headers));
      for (String field : new String[]{"SesInfo", "TokInfo"}) {
        String v = tokens.get(field);
        if (v == null || v.isEmpty()) continue;
        if (v.length() > 1024 || !v.matches("[\\x20-\\x7E]+")) throw new IllegalArgumentException("http-session");
        headers.put(field.equals("SesInfo") ? "Cookie" : "__RequestVerificationToken", v);
      }
    } catch (Exception e) {
      if ("http-auth-required".equals(e.getMessage())) throw e;
    }
    Map<String, String> huaweiMap;
    String huaweiPlmn = "";
    try {
      huaweiPlmn = http.get("/api/net/current-plmn", headers);
      huaweiMap = HttpCellParser.xml(huaweiPlmn);
    } catch (Exception e) {
      if ("http-auth-required".equals(e.getMessage())) throw e;
      huaweiMap = Collections.emptyMap();
    }
    // Without a Huawei PLMN answer the modem is treated as a ZTE device
    if (!huaweiMap.containsKey("Numeric")) {
      source = "usb-wwan-zte-http";
      // Both reads send no session headers, and stable compares them to catch a change between the
      // two reads.
      CellObservation first = HttpCellParser.zte(http.get(ZTE, Collections.<String, String>emptyMap()));
      return HttpCellParser.stable(first, HttpCellParser.zte(http.get(ZTE, Collections.<String, String>emptyMap())));
    }
    source = "usb-wwan-huawei-http";
    String monitor = "/api/monitoring/status";
    String statusStr = "";
    try {
      statusStr = http.get(monitor, headers);
      HttpCellParser.huaweiRadio(HttpCellParser.xml(statusStr));
    } catch (Exception e) {
      // A 404 on the first status path switches to the alternate path, and monitor keeps that path
      // for the second read; any other error ends the scan.
      if ("http-unsupported".equals(e.getMessage())) {
        monitor = "/api/monitor/status";
        statusStr = http.get(monitor, headers);
      } else throw e;
    }
    for (String signal : SIGNALS) {
      String signalRaw;
      try {
        signalRaw = http.get(signal, headers);
        // A page that answers without a cell_id element is skipped, just like a 404, so the first
        // entry of SIGNALS that has one is used; if none has one, the scan fails with
        // http-cell-unsupported.
        if (!HttpCellParser.xml(signalRaw).containsKey("cell_id")) continue;
      } catch (Exception e) {
        if (!"http-unsupported".equals(e.getMessage())) throw e;
        continue;
      }
      // Read everything a second time so a cell change during the scan is detected
      CellObservation first = HttpCellParser.huawei(huaweiPlmn, statusStr, signalRaw);
      String signalRawAgain = http.get(signal, headers);
      String statusAgain = http.get(monitor, headers);
      // The PLMN is fetched again rather than reused, so the second observation rests entirely on
      // fresh reads.
      CellObservation second = HttpCellParser.huawei(http.get("/api/net/current-plmn", headers), statusAgain, signalRawAgain);
      return HttpCellParser.stable(first, second);
    }
    throw new IllegalArgumentException("http-cell-unsupported");
  }

  static Get bound(final String iface, final String target) {
    // Names such as wwan0 or usb1 pass, and the target must satisfy privateV4, for example
    // 192.168.8.1.
    if (!iface.matches("(?:wwan|usb|eth)[0-9]+") || !privateV4(target)) throw new IllegalArgumentException("http-target");
    return (path, headers) -> {
      // Each call builds a new curl command; --write-out appends a status line after the body for
      // decodeResponse to split off, and the size cap is HttpCellParser.LIMIT.
      List<String> command = new ArrayList<String>(Arrays.asList(
          "curl", "--silent", "--show-error", "--noproxy", "*", "--interface", iface,
          "--connect-timeout", "1", "--max-time", "2", "--max-filesize", String.valueOf(HttpCellParser.LIMIT), "--proto", "=http",
          "--write-out", "\nWWAN_HTTP_STATUS=%{http_code}",
          "-H", "Referer: http://" + target + "/index.html"));
      // Header names and values are passed as given in -H arguments; scan only stores token values
      // that are printable ASCII of at most 1024 characters.
      for (Map.Entry<String, String> header : headers.entrySet()) {
        command.add("-H");
        command.add(header.getKey() + ": " + header.getValue());
      }
      command.add("http://" + target + path);
      return decodeResponse(CellCommands.run(3000L, 32832, command.toArray(new String[0])));
    };
  }

  static String decodeResponse(String output) throws IOException {
    // lastIndexOf picks the final marker, so the same text inside the body cannot shadow it. For
    // the output "<x/>\nWWAN_HTTP_STATUS=200" the offset is 4 and "<x/>" is returned.
    int offset = output.lastIndexOf("\nWWAN_HTTP_STATUS=");
    // An offset past LIMIT means more body than the --max-filesize cap.
    if (offset < 0 || offset > HttpCellParser.LIMIT) throw new IOException("http-status");
    String status = output.substring(offset + "\nWWAN_HTTP_STATUS=".length());
    // These message strings are what scan compares getMessage() against to tell auth failures and
    // 404s apart from other errors.
    if (status.equals("401") || status.equals("403")) throw new IOException("http-auth-required");
    if (status.equals("404")) throw new IOException("http-unsupported");
    if (status.startsWith("3")) throw new IOException("http-redirect");
    if (!status.equals("200")) throw new IOException("http-status");
    return output.substring(0, offset);
  }

  // Accepts only dotted IPv4 host addresses in the RFC 1918 private ranges
  static boolean privateV4(String target) {
    if (target == null || !target.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
    String[] parts = target.split("\\.");
    int[] values = new int[4];
    for (int i = 0; i < 4; i++) {
      values[i] = Integer.parseInt(parts[i]);
      // Comparing the text again after parsing rejects leading zeros: "010" parses to 10, whose
      // text "10" differs, so the target fails.
      if (values[i] > 255 || !parts[i].equals(Integer.toString(values[i]))) return false;
    }
    // Host parts of 0 and 255 are refused.
    if (values[3] == 0 || values[3] == 255) return false;
    return values[0] == 10 || (values[0] == 192 && values[1] == 168)
        || (values[0] == 172 && values[1] >= 16 && values[1] <= 31);
  }
}
