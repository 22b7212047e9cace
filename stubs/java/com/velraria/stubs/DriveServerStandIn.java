/*
 * HTTP server on loopback that keeps Drive files and their bytes in memory and answers the app's
 * Drive v3 calls.
 */
package com.velraria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A small working replacement of Google's Drive v3 REST server, on loopback and a free port, with
 * only what the app's Drive client sends: files.create of a folder (metadata) and of a file with
 * its media (a resumable upload), files.get of metadata and with alt=media, files.list with a
 * name and mimeType query, and files.delete. It keeps the real bytes, and answers an unknown id
 * as Drive does, with a JSON error. Point the app at rootUrl() through its "DriveRootUrl" setting.
 */
public class DriveServerStandIn {

    /** One stored file: its metadata (id, name, mimeType, parents) and its content. */
    public static class DriveFile {
        public final JSONObject metadata;
        public byte[] content = new byte[0];

        DriveFile(JSONObject metadata) {
            this.metadata = metadata;
        }
    }

    private final HttpServer server;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, DriveFile> uploads = new LinkedHashMap<>();

    private DriveServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(500, e.toString()).toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static DriveServerStandIn start() throws IOException {
        return new DriveServerStandIn();
    }

    public void stop() {
        server.stop(0);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The stored files, in the order they were created. */
    public synchronized List<DriveFile> files() {
        return new ArrayList<>(files.values());
    }

    /** Takes a file out of the store, as a user deleting it in Drive does. */
    public synchronized DriveFile remove(String id) {
        return files.remove(id);
    }

    private synchronized DriveFile create(JSONObject metadata) throws Exception {
        metadata.put("id", UUID.randomUUID().toString().replace("-", ""));
        if (!metadata.has("mimeType")) {
            metadata.put("mimeType", "application/octet-stream");
        }
        DriveFile file = new DriveFile(metadata);
        files.put(metadata.getString("id"), file);
        return file;
    }

    /**
     * Every request is served without checking its Authorization header, whereas Drive refuses
     * requests without valid credentials.
     */
    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        String id = path.startsWith("/drive/v3/files/") ? path.substring("/drive/v3/files/".length()) : null;

        if (method.equals("POST") && path.equals("/drive/v3/files")) {
            json(exchange, 200, create(new JSONObject(new String(body, StandardCharsets.UTF_8))).metadata);
        } else if (method.equals("POST") && path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
            String upload = UUID.randomUUID().toString();
            JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!metadata.has("mimeType")) {
                metadata.put("mimeType", exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            }
            uploads.put(upload, new DriveFile(metadata));
            exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + upload);
            send(exchange, 200, new byte[0]);
        } else if (method.equals("PUT") && path.equals("/upload/drive/v3/files") && uploads.containsKey(query.get("upload_id"))) {
            // The first PUT completes the upload with its whole body, ignoring Content-Range,
            // whereas Drive lets a resumable upload arrive in several chunks.
            DriveFile file = create(uploads.remove(query.get("upload_id")).metadata);
            file.content = body;
            json(exchange, 200, file.metadata);
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            JSONArray found = new JSONArray();
            for (DriveFile file : files.values()) {
                if (matches(file.metadata, query.get("q"))) {
                    found.put(file.metadata);
                }
            }
            json(exchange, 200, new JSONObject().put("files", found));
        } else if (id != null && !files.containsKey(id)) {
            json(exchange, 404, error(404, "File not found: " + id + "."));
        } else if (method.equals("GET") && id != null) {
            if ("media".equals(query.get("alt"))) {
                send(exchange, 200, files.get(id).content);
            } else {
                json(exchange, 200, files.get(id).metadata);
            }
        } else if (method.equals("DELETE") && id != null) {
            files.remove(id);
            send(exchange, 204, null);
        } else {
            json(exchange, 400, error(400, "Not supported: " + method + " " + path));
        }
    }

    /** A files.list query of the form name='...' and mimeType = '...' (either part optional). */
    private static boolean matches(JSONObject metadata, String q) {
        if (q == null) {
            return true;
        }
        // Only terms of the form field = 'value' are applied; others such as trashed = false, 'x'
        // in parents or name contains 'x' are skipped and so match every file, whereas Drive
        // applies them.
        Matcher term = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(q);
        while (term.find()) {
            String value = term.group(2).replaceAll("\\\\(.)", "$1");
            if (!value.equals(metadata.optString(term.group(1), null))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject error(int code, String message) {
        try {
            JSONObject detail = new JSONObject().put("domain", "global")
                    .put("reason", code == 404 ? "notFound" : "badRequest").put("message", message);
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(detail)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void json(HttpExchange exchange, int code, JSONObject json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
