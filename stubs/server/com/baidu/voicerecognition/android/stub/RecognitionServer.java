/*
 * Stand-in for the recognition server, on 127.0.0.1 at a free port. It unpacks the library's
 * multipart posts (the parameters are gzip whose first two bytes the client overwrites with "u{")
 * and answers each: contact uploads with {"result":{"err_no":0}} as text/json; recognition chunks
 * in the shape RecognitionSession parses for their "ptc" (single sentence, multi-sentence 101
 * with "idxs", text 304), the text computed from what was sent (the "txt" in text mode, else the
 * audio received for the sn); anything that is not such a post (the statistics upload) with a
 * plain 200.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionServer {
    private static final String CONTACTS_FUNCTION = "268435456";

    private final HttpServer server;
    /** The parameters of every post, in the order they arrived. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The bodies of the other posts (statistics uploads), in the order they arrived. */
    public final List<String> otherPosts = Collections.synchronizedList(new ArrayList<String>());
    /** When not 0, every recognition chunk is answered with this err_no. */
    public volatile int errNo;
    /** How long each recognition answer is held back. */
    public volatile long delayMillis;

    private final Map<String, Map<Integer, byte[]>> utterances = new HashMap<String, Map<Integer, byte[]>>();
    private byte[] lastAudio = new byte[0];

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
            otherPosts.add(new String(body, "UTF-8"));
            reply(exchange, 200, "text/plain", "");
            return;
        }
        requests.add(params);
        if (CONTACTS_FUNCTION.equals(params.optString("fun"))) {
            reply(exchange, 200, "text/json", "{\"result\":{\"err_no\":0}}");
            return;
        }
        try {
            Thread.sleep(delayMillis);
            reply(exchange, 200, "text/plain", recognize(params, parts.get(1)).toString());
        } catch (JSONException | InterruptedException e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    /** The audio of the last utterance whose final chunk arrived, in chunk order. */
    public synchronized byte[] lastAudio() {
        return lastAudio;
    }

    private synchronized byte[] audioOf(String sn) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 1; utterances.get(sn).containsKey(i); i++) {
            byte[] chunk = utterances.get(sn).get(i);
            all.write(chunk, 0, chunk.length);
        }
        return all.toByteArray();
    }

    private JSONObject recognize(JSONObject params, byte[] audio)
            throws JSONException, InterruptedException {
        String sn = params.getString("glb");
        int idx = Integer.parseInt(params.getString("idx"));
        String ptc = params.optString("ptc");
        List<String> texts = received(sn, idx, audio);
        int err = errNo;
        JSONObject result = new JSONObject().put("sn", sn).put("idx", idx).put("err_no", 0);
        if ("101".equals(ptc) && (idx < 0 || err != 0)) {
            // The first entry is this chunk, for the client's order check; the others fill in
            // the segments before it. An error comes last, after the results it follows.
            JSONArray idxs = new JSONArray().put(segment(idx, idx < 0 ? 5 : 1, texts.get(texts.size() - 1)));
            for (int i = 1; i < texts.size(); i++) {
                idxs.put(segment(i, 1, texts.get(i - 1)));
            }
            if (err != 0) {
                idxs.put(new JSONObject().put("result", new JSONObject().put("idx", Math.abs(idx) + 1)
                        .put("err_no", err).put("res_type", 1)));
            }
            return new JSONObject().put("sn", sn).put("idxs", idxs);
        }
        if (err != 0) {
            return new JSONObject().put("result", result.put("err_no", err));
        }
        if ("304".equals(ptc)) {
            return new JSONObject().put("result", result.put("res_type", 3))
                    .put("content", new JSONObject().put("item", new JSONArray().put(params.getString("txt"))));
        }
        String heard = "heard " + audioOf(sn).length + " bytes";
        if ("101".equals(ptc)) {
            return new JSONObject().put("result", result.put("res_type", 1))
                    .put("content", new JSONObject().put("item", new JSONArray().put(heard)));
        }
        if (idx > 0) {
            return new JSONObject().put("result", result.put("res_type", 1));
        }
        return new JSONObject().put("result", result.put("res_type", 3))
                .put("content", new JSONObject().put("item", new JSONArray().put(heard)));
    }

    private static JSONObject segment(int idx, int resType, String text) throws JSONException {
        JSONArray alternative = new JSONArray().put(new JSONObject().put(text, "1.0"));
        return new JSONObject().put("result", new JSONObject().put("idx", idx).put("err_no", 0)
                .put("res_type", resType)).put("content", new JSONArray().put(alternative));
    }

    /**
     * Records a chunk and returns the text heard in each chunk of the sn so far, "N bytes，" each.
     * The final (negative) chunk waits a little for chunks posted before it.
     */
    private synchronized List<String> received(String sn, int idx, byte[] audio)
            throws InterruptedException {
        Map<Integer, byte[]> chunks = utterances.get(sn);
        if (chunks == null) {
            chunks = new HashMap<Integer, byte[]>();
            utterances.put(sn, chunks);
        }
        chunks.put(Math.abs(idx), audio);
        notifyAll();
        long deadline = System.currentTimeMillis() + 2000;
        while (idx < 0 && chunks.size() < -idx && System.currentTimeMillis() < deadline) {
            wait(100);
        }
        List<String> texts = new ArrayList<String>();
        for (int i = 1; i <= Math.abs(idx); i++) {
            byte[] chunk = chunks.get(i);
            texts.add((chunk == null ? 0 : chunk.length) + " bytes，");
        }
        if (idx < 0) {
            lastAudio = audioOf(sn);
        }
        return texts;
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
