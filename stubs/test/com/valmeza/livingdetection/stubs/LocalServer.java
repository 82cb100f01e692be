/*
 * A small local stand-in for the verification, log-push, log upload and OSS upload servers, which
 * can't be had here. JDK com.sun.net.httpserver on 127.0.0.1, ephemeral port. Endpoints:
 *   POST /livingdetection/rpverifyh5/public/uploadVerifyMsg  form: token, verifyMsg
 *        token is the JSON token the app was given ({"token":"...","baseURL":"..."}); when verifyMsg is
 *        JSON whose "token" equals the inner token -> {"code":"0000","msg":"成功","recID":"REC"+16 hex of
 *        SHA-256(verifyMsg)}; unreadable token -> code 1002; otherwise -> code 1001.
 *   POST /clc/push  form: req -> kept (see pushes()), answers {"code":"0000","msg":"成功"}.
 *   POST /livingdetection/uploadLog  JSON body {log, logId} -> kept (see logs()), answers {"code":"0000","msg":"成功"}.
 *   POST /oss (and any path under it)  multipart/form-data as an OSS PostObject form: when key, policy,
 *        OSSAccessKeyId, signature and file are all present, the file's bytes are stored at uploadDir()/key
 *        (see stored(key)) and the answer is 200; otherwise, or for a key with "..", 400. stop() deletes
 *        the upload dir.
 */
package com.valmeza.livingdetection.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalServer {
    public static final String VERIFY_PATH = "/livingdetection/rpverifyh5/public/uploadVerifyMsg";
    public static final String PUSH_PATH = "/clc/push";
    public static final String UPLOAD_PATH = "/oss";
    public static final String LOG_PATH = "/livingdetection/uploadLog";

    private final HttpServer server;
    private final File uploadDir;
    private final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> verifies = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private LocalServer() throws IOException {
        uploadDir = Files.createTempDirectory("localserver-oss").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(VERIFY_PATH, post(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { verify(ex); }
        }));
        server.createContext(PUSH_PATH, post(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                pushes.add(form(ex));
                send(ex, 200, "{\"code\":\"0000\",\"msg\":\"成功\"}");
            }
        }));
        server.createContext(LOG_PATH, post(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> body = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : JSONObject.parseObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).entrySet()) {
                    body.put(e.getKey(), String.valueOf(e.getValue()));
                }
                logs.add(body);
                send(ex, 200, "{\"code\":\"0000\",\"msg\":\"成功\"}");
            }
        }));
        server.createContext(UPLOAD_PATH, post(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { upload(ex); }
        }));
        server.start();
    }

    public static LocalServer start() {
        try {
            return new LocalServer();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start local server", e);
        }
    }

    public String baseURL() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Stops the server and deletes uploadDir() with everything stored under it. */
    public void stop() {
        server.stop(0);
        delete(uploadDir);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Decoded form fields of every POST /clc/push, in arrival order. */
    public List<Map<String, String>> pushes() { synchronized (pushes) { return new ArrayList<>(pushes); } }

    /** Parsed JSON bodies (log, logId) of every POST /livingdetection/uploadLog, in arrival order. */
    public List<Map<String, String>> logs() { synchronized (logs) { return new ArrayList<>(logs); } }

    /** Decoded form fields (token, verifyMsg) of every POST to the verify endpoint, in arrival order. */
    public List<Map<String, String>> verifies() { synchronized (verifies) { return new ArrayList<>(verifies); } }

    /** Root under which uploaded files are stored at their key. */
    public File uploadDir() { return uploadDir; }

    /** The file stored for an upload key (it may not exist). */
    public File stored(String key) { return new File(uploadDir, key); }

    private void verify(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        verifies.add(f);
        JSONObject token = json(f.get("token"));
        String inner = token == null ? null : token.getString("token");
        if (inner == null) {
            send(ex, 200, "{\"code\":\"1002\",\"msg\":\"token解析失败\"}");
            return;
        }
        String verifyMsg = f.get("verifyMsg");
        JSONObject msg = json(verifyMsg);
        if (msg == null || !inner.equals(msg.getString("token"))) {
            send(ex, 200, "{\"code\":\"1001\",\"msg\":\"verifyMsg校验失败\"}");
            return;
        }
        JSONObject ok = new JSONObject(true);
        ok.put("code", "0000");
        ok.put("msg", "成功");
        ok.put("recID", "REC" + sha256Hex(verifyMsg).substring(0, 16));
        send(ex, 200, ok.toJSONString());
    }

    private void upload(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (ct == null || !ct.startsWith("multipart/form-data") || b < 0) { send(ex, 400, "not multipart"); return; }
        String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps bytes 1:1 to chars, so the file part survives the round trip unchanged.
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String[] parts = body.split("(^|\r\n)--" + java.util.regex.Pattern.quote(boundary), -1);
        for (String part : parts) {
            int sep = part.indexOf("\r\n\r\n");
            if (!part.startsWith("\r\n") || sep < 0) continue;  // preamble and the closing "--"
            String headers = part.substring(0, sep), value = part.substring(sep + 4);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) continue;
            if ("file".equals(m.group(1))) file = value.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        String key = fields.get("key");
        // These fields are only checked to be non-empty. Unlike OSS, the signature is never
        // verified against the policy.
        for (String need : new String[]{"key", "policy", "OSSAccessKeyId", "signature"}) {
            if (fields.get(need) == null || fields.get(need).isEmpty()) { send(ex, 400, "missing " + need); return; }
        }
        if (file == null) { send(ex, 400, "missing file"); return; }
        File target = new File(uploadDir, key);
        if (key.contains("..") || !target.getCanonicalPath().startsWith(uploadDir.getCanonicalPath() + File.separator)) {
            send(ex, 400, "bad key");
            return;
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file);
        // A good upload gets 200 with no body here, whereas OSS PostObject answers 204 by default.
        send(ex, 200, "");
    }

    private static HttpHandler post(final HttpHandler h) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if ("POST".equals(ex.getRequestMethod())) h.handle(ex);
                    else send(ex, 405, "POST only");
                } catch (RuntimeException e) {
                    send(ex, 500, String.valueOf(e));
                } finally {
                    ex.close();
                }
            }
        };
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    private static JSONObject json(String s) {
        try {
            return s == null ? null : JSONObject.parseObject(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String sha256Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
