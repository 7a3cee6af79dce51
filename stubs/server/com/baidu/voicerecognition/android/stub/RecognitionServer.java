/*
 * Stand-in for the recognition server, on 127.0.0.1 at a free port. It unpacks the library's
 * multipart posts (the parameters are gzip whose first two bytes the client overwrites with "u{")
 * and answers each: contact uploads with {"result":{"err_no":0}} as text/json; anything else that
 * is not such a post (the statistics upload) with a plain 200.
 */
package com.baidu.voicerecognition.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionServer {
    private static final String CONTACTS_FUNCTION = "268435456";

    private final HttpServer server;
    /** The parameters of every post, in the order they arrived. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

    public RecognitionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/echo.fcgi";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        List<byte[]> parts = type == null ? null : splitMultipart(body, type);
        JSONObject params = parts == null || parts.size() < 2 ? null : unpackParams(parts.get(0));
        if (params == null) {
            reply(exchange, 200, "text/plain", "");
            return;
        }
        requests.add(params);
        if (CONTACTS_FUNCTION.equals(params.optString("fun"))) {
            reply(exchange, 200, "text/json", "{\"result\":{\"err_no\":0}}");
        } else {
            reply(exchange, 200, "text/plain", "");
        }
    }

    /** The parts of a multipart body, or null when it is not one. */
    static List<byte[]> splitMultipart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/") || at < 0) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).trim()).getBytes();
        List<byte[]> parts = new ArrayList<byte[]>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 2 <= body.length && body[from] == '-' && body[from + 1] == '-') {
                return parts;
            }
            from += 2; // the CRLF after the delimiter
            int next = indexOf(body, delimiter, from);
            if (next < 0) {
                return null;
            }
            byte[] part = new byte[next - from];
            System.arraycopy(body, from, part, 0, part.length);
            parts.add(part);
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JSONObject unpackParams(byte[] packed) {
        if (packed.length < 2 || packed[0] != 'u' || packed[1] != '{') {
            return null;
        }
        byte[] gzip = packed.clone();
        gzip[0] = (byte) 0x1f;
        gzip[1] = (byte) 0x8b;
        try {
            return new JSONObject(new String(readAll(new GZIPInputStream(
                    new ByteArrayInputStream(gzip))), "UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
