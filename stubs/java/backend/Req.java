/*
 * Part of the stand-in for the movingdoctor backend (see BackendServer): one request's parameters
 * (query string, url-encoded form or multipart form, all UTF-8), its uploaded files and its caller.
 */
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {

    /** A logical error: answered as HTTP 200 {code, msg, data:null}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Upload {
        final String name, fileName, type; final byte[] bytes;
        Upload(String name, String fileName, String type, byte[] bytes) {
            this.name = name; this.fileName = fileName; this.type = type; this.bytes = bytes;
        }
    }

    final Map<String, String> params = new LinkedHashMap<String, String>();
    final List<Upload> uploads = new ArrayList<Upload>();
    final String base;   // "http://<Host header>"
    final Store store;

    Req(String base, Store store) { this.base = base; this.store = store; }

    static Fail fail(String msg) { return new Fail(1, msg); }

    String str(String key) {
        String v = params.get(key);
        return v == null ? null : v.trim();
    }

    String need(String key, String msg) {
        String v = str(key);
        if (v == null || v.isEmpty()) throw fail(msg);
        return v;
    }

    int integer(String key, int def) {
        String v = str(key);
        if (v == null || v.isEmpty()) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw fail("参数" + key + "格式错误");
        }
    }

    /** The caller, by its token; a missing or unknown token answers 40001. */
    Store.User user() {
        Store.User u = store.byToken(str("token"));
        if (u == null) throw new Fail(40001, "登录已过期，请重新登录");
        return u;
    }

    /** Page {@code page} (1-based) of {@code pagesize} rows. */
    <T> List<T> page(List<T> all) {
        int page = Math.max(1, integer("page", 1)), size = Math.max(1, integer("pagesize", 10));
        long from = (long) (page - 1) * size;
        if (from >= all.size()) return new ArrayList<T>();
        return new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    /** Absolute URL for a stored one ("/upload/..." paths are served here). */
    String abs(String url) {
        if (url == null || url.isEmpty()) return null;
        return url.startsWith("/") ? base + url : url;
    }

    // ---- parsing ----
    void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** multipart/form-data: text parts become params, parts with a filename (or named "file") uploads. */
    void parseMultipart(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next boundary
            byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String disposition = "", type = null;
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) disposition = line;
                if (l.startsWith("content-type:")) type = line.substring(13).trim();
            }
            String name = attr(disposition, "name"), fileName = attr(disposition, "filename");
            if (fileName != null || "file".equals(name)) uploads.add(new Upload(name, fileName, type, data));
            else if (name != null) params.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        for (String part : head.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
