// Part of the stand-in for the app's web API server (see WebApiServer): one HTTP/1.1 request read from its connection,
// with its form fields (URL-encoded or multipart), files, query and Basic credentials, and the ways to answer it. The
// answer keeps header names exactly as written ("Content-Range", "X-Threads-Last-Modified"), since the app looks them
// up by exact name, and closes the connection.
package webapi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocket;

final class Exchange {

    /** One file part of a multipart body. */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final int MAX_HEADER_LINE = 16 * 1024;

    private final Socket mSocket;
    final String method;
    /** The path with repeated slashes folded, e.g. "//ch.ashx" is "/ch.ashx". */
    final String path;
    final byte[] body;
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private final Map<String, String> mResponseHeaders = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> mQuery = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<String>> mForm = new LinkedHashMap<String, List<String>>();
    private final Map<String, Part> mFiles = new HashMap<String, Part>();
    private final String mTarget;
    private boolean mAnswered;

    /** Reads one request from the socket; EOFException when the client closed it without sending one. */
    Exchange(Socket socket) throws IOException {
        mSocket = socket;
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null) {
            throw new EOFException();
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        method = parts[0].toUpperCase(Locale.US);
        mTarget = parts[1];
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                mHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String rawPath = mTarget;
        int question = rawPath.indexOf('?');
        if (question >= 0) {
            parseUrlEncoded(rawPath.substring(question + 1), mQuery);
            rawPath = rawPath.substring(0, question);
        }
        if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) {
            int slash = rawPath.indexOf('/', rawPath.indexOf("//") + 2);
            rawPath = slash < 0 ? "/" : rawPath.substring(slash);
        }
        path = rawPath.replaceAll("/{2,}", "/");
        if ("100-continue".equalsIgnoreCase(header("Expect"))) {
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        body = readBody(in);
        String type = header("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), mForm);
        } else if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            parseMultipart(type);
        }
    }

    String target() {
        return mTarget;
    }

    String header(String name) {
        return mHeaders.get(name.toLowerCase(Locale.US));
    }

    String query(String name) {
        List<String> values = mQuery.get(name);
        return values == null ? null : values.get(0);
    }

    /** A form field, or a query parameter of that name when the body has none. */
    String param(String name) {
        List<String> values = mForm.get(name);
        if (values == null) {
            values = mQuery.get(name);
        }
        return values == null ? null : values.get(0);
    }

    List<String> params(String name) {
        List<String> values = mForm.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    Part file(String name) {
        return mFiles.get(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The login and password of a Basic Authorization header, or null. */
    String[] basic() {
        String value = header("Authorization");
        if (value == null || !value.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The address of this server as the client reached it, e.g. "http://127.0.0.1:8080". */
    String origin() {
        String host = header("Host");
        if (host == null) {
            host = "127.0.0.1:" + mSocket.getLocalPort();
        }
        return (mSocket instanceof SSLSocket ? "https://" : "http://") + host;
    }

    boolean answered() {
        return mAnswered;
    }

    void setHeader(String name, String value) {
        Iterator<String> names = mResponseHeaders.keySet().iterator();
        while (names.hasNext()) {
            if (names.next().equalsIgnoreCase(name)) {
                names.remove();
            }
        }
        mResponseHeaders.put(name, value);
    }

    void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The bare numeric code bodies the app reads, e.g. "200" or "405", sent with HTTP 200. */
    void code(int code) throws IOException {
        text(200, String.format(Locale.US, "%03d", code));
    }

    void json(String json) throws IOException {
        send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    void xml(String xml) throws IOException {
        send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    void bytes(String contentType, byte[] data) throws IOException {
        send(200, contentType, data);
    }

    void status(int status) throws IOException {
        send(status, null, null);
    }

    void unauthorized() throws IOException {
        setHeader("WWW-Authenticate", "Basic realm=\"webapi\"");
        text(401, "401");
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        boolean noBody = status == 304 || status == 204 || "HEAD".equals(method);
        byte[] content = data == null || noBody ? new byte[0] : data;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        String date = mResponseHeaders.get("Date");
        head.append("Date: ").append(date != null ? date : Dates.http(System.currentTimeMillis())).append("\r\n");
        if (contentType != null && !noBody) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        for (Map.Entry<String, String> header : mResponseHeaders.entrySet()) {
            if (!"Date".equals(header.getKey())) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        if (!noBody) {
            head.append("Content-Length: ").append(content.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        OutputStream out = mSocket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 304: return "Not Modified";
            case 308: return "Resume Incomplete";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            default: return status >= 500 ? "Server Error" : "Status";
        }
    }

    /** A line of the request head without its line end; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            if (line.size() > MAX_HEADER_LINE) {
                throw new IOException("header line too long");
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The body as Content-Length or chunked transfer coding gives it. */
    private byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(header("Transfer-Encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new EOFException();
                }
                int semi = size.indexOf(';');
                int length = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (length == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers are not used
                    }
                    break;
                }
                copy(in, out, length);
                readLine(in);
            }
        } else if (header("Content-Length") != null) {
            copy(in, out, Long.parseLong(header("Content-Length")));
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        long left = length;
        while (left > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read == -1) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            left -= read;
        }
    }

    private static void parseUrlEncoded(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            add(into, name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void add(Map<String, List<String>> into, String name, String value) {
        List<String> values = into.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            into.put(name, values);
        }
        values.add(value);
    }

    /** Splits a multipart body on its boundary; text parts become form fields, parts with a file name become files. */
    private void parseMultipart(String contentType) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            readPart(start, end);
            pos = next;
        }
    }

    private void readPart(int start, int end) {
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int split = indexOf(body, headerEnd, start);
        int dataStart = split + 4;
        if (split < 0 || split > end) {
            split = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = split + 2;
            if (split < 0 || split > end) {
                return;
            }
        }
        String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String type = null;
        for (String line : headers.split("\r?\n")) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                fileName = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        if (name == null) {
            return;
        }
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null || (type != null && !type.toLowerCase(Locale.US).startsWith("text/plain"))) {
            mFiles.put(name, new Part(fileName, type, data));
        } else {
            add(mForm, name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String line, String name) {
        int at = line.indexOf("; " + name + "=");
        if (at < 0) {
            at = line.indexOf(";" + name + "=");
            if (at < 0) {
                return null;
            }
            at += 1;
        } else {
            at += 2;
        }
        int valueStart = at + name.length() + 1;
        if (valueStart < line.length() && line.charAt(valueStart) == '"') {
            int close = line.indexOf('"', valueStart + 1);
            return close < 0 ? line.substring(valueStart + 1) : line.substring(valueStart + 1, close);
        }
        int semi = line.indexOf(';', valueStart);
        return (semi < 0 ? line.substring(valueStart) : line.substring(valueStart, semi)).trim();
    }

    private int skipLineEnd(int at) {
        if (at < body.length && body[at] == '\r') {
            at++;
        }
        if (at < body.length && body[at] == '\n') {
            at++;
        }
        return at;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
