/*
 * Splits SIP message text into its first line, a header map and a body, and extracts quoted
 * parameters from header values. parse stops reading headers at the first blank line; Header
 * delegates parameter lookups to getParamValue.
 */
package unique.packagename.rlmi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipCommand {

  public static final String NEW_LINE = "\r\n";
  public static final String DOUBLE_NEW_LINE = "\r\n\r\n";

  /**
   * Example: "Subscription-State: active" gives the name Subscription-State and the value active;
   * lines that do not match are skipped.
   */
  public static final Pattern HEADER_PATTERN = Pattern.compile("^(\\S+)\\s*:\\s*(.+)$");

  private String mRequestLine;
  private Map<String, Header> mHeaders;
  private String mBody;

  public static SipCommand parse(String sip) throws IOException {

    // parse into 3 sections:
    // RequestLine, headers and payload(body)
    // assume section separated with new line

    String rLine = null;
    Map<String, Header> hdrs = new HashMap<String, Header>();
    String line;

    // Uses the platform default charset both ways. A repeated header keeps only its last value;
    // empty input gives a null request line and an empty body.
    final BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(sip.getBytes())));
    rLine = reader.readLine();
    while ((line = reader.readLine()) != null && !line.equals("")) {
      Matcher headerMatcher = HEADER_PATTERN.matcher(line);
      if (headerMatcher.matches()) {
        String name = headerMatcher.group(1);
        String value = headerMatcher.group(2);
        Header header = new Header(name, value);
        hdrs.put(name, header);
      }
    }

    StringBuffer body = new StringBuffer();
    // readLine strips line endings, so every body line, the last one included, is rejoined with
    // CRLF.
    while ((line = reader.readLine()) != null) {
      body.append(line + NEW_LINE);
    }
    reader.close();

    return new SipCommand(rLine, hdrs, body.toString());
  }

  /**
   * Unlike parse, treats every line, the first one too, as a possible header and adds matches to
   * the caller's map.
   */
  public static void parseHeaders(String sip, Map<String, Header> hdrs) throws IOException {

    String line;

    final BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(sip.getBytes())));

    while ((line = reader.readLine()) != null) {
      Matcher headerMatcher = HEADER_PATTERN.matcher(line);
      if (headerMatcher.matches()) {
        String name = headerMatcher.group(1);
        String value = headerMatcher.group(2);
        Header header = new Header(name, value);
        hdrs.put(name, header);
      }
    }

    reader.close();
  }

  /**
   * Returns the shortest quoted value after the first param=" match, or null. Example: boundary in
   * text;boundary="xy" gives xy.
   */
  public static String getParamValue(String headerValue, String param) {

    // assume param that string looks like param="value"
    Pattern pattern = Pattern.compile(String.format("%s=\"(.+?)\"", param));
    Matcher matcher = pattern.matcher(headerValue);
    String result = null;
    if (matcher.find() && matcher.groupCount() > 0) {
      result = matcher.group(1);
    }
    return result;
  }

  private SipCommand(String rLine, Map<String, Header> hdrs, String body) {
    mRequestLine = rLine;
    mHeaders = hdrs;
    mBody = body;
  }

  public String getRequestLine() {
    return mRequestLine;
  }

  /**
   * Throws NullPointerException when the header is absent.
   */
  public String getHeaderValue(String name) {
    return mHeaders.get(name).getValue();
  }

  public String getBody() {
    return mBody;
  }

  public static class Header {

    private String mName;
    private String mValue;

    public Header(String name, String value) {
      mName = name;
      mValue = value;
    }

    public String getName() {
      return mName;
    }

    public String getValue() {
      return mValue;
    }

    public String getHeaderParam(String param) {
      return SipCommand.getParamValue(mValue, param);
    }

    /**
     * Throws NumberFormatException when the parameter is absent or not an integer.
     */
    public int getHeaderParamAsInt(String param) {
      return Integer.parseInt(SipCommand.getParamValue(mValue, param));
    }

  }

}
