/* Stand-in for the manager server and the document-conversion server (servers that command the devices and
 * convert files; not rebuilt). One HTTP server on 127.0.0.1 answering from a data folder (stubs/server-data):
 * /v2/companyInfo, /v2/newLogin, /v2/manifest, /v2/refresh/data, /v2/heartbeat, /debug/upload,
 * /api/runtime/download, /adapters/<name>.zip, /uwa/<name>.zip, /home.zip, /files/<name>, and
 * /dcs.web/upload, /dcs.web/onlinefile (no conversion: the upload, or the request, is stored and served at
 * /uploads/<name>). Zips are made from the data folders when asked. Login and heartbeat replies always carry
 * the licence fields (deviceToken, validCount, timestamp, sdk_sum, uuid), which the SDK's check refuses.
 * Uploads go to the folder named by the system property stub.uploads, else to a new temporary folder. */
package com.dravevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each request is handled in one pass by handle, which closes the exchange in every case. It reads
 * the whole body and merges the query string with any url-encoded form body. It then reads
 * company.json again to decide whether the caller named the known company, and picks a reply by
 * path. Replies are JSON text put together by string concatenation, using the field, with and q
 * helpers, with no JSON library. An app's version is the first 8 hex digits of the SHA-256 of its
 * zip, and every zip entry time is set to 0, so unchanged folders keep the same version. The
 * device token and sdk_sum are SHA-256 digests, so heartbeat can check the token without storing
 * any state.
 */
public class ManagerServer implements HttpHandler {

    /** Heartbeats a device may skip before it must ask again. */
    private static final int VALID_COUNT = 10;
    private static final Pattern ZIP = Pattern.compile("/(adapters|uwa)/([^/]+)\\.zip");
    private static final Pattern FILE = Pattern.compile("/(files|uploads)/([^/]+)");

    private HttpServer server;
    private File dataDir;
    private File uploadDir;

    public static ManagerServer start(int port, File dataDir) throws IOException {
        ManagerServer stub = new ManagerServer();
        stub.dataDir = dataDir;
        String uploads = System.getProperty("stub.uploads");
        stub.uploadDir = uploads != null ? new File(uploads) : Files.createTempDirectory("stub-uploads").toFile();
        stub.uploadDir.mkdirs();
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port (0 = any free port) and the data folder. */
    public static void main(String[] args) throws IOException {
        ManagerServer stub = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("manager server stand-in on http://127.0.0.1:" + stub.getPort()
                + ", uploads in " + stub.uploadDir);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> form = form(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(form(new String(body, UTF_8)));
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String company = read(new File(dataDir, "company.json"));
            String companyId = field(company, "companyId");
            boolean known = companyId.equals(form.get("companyId")) || companyId.equals(form.get("company"));
            Matcher zip = ZIP.matcher(path);
            Matcher file = FILE.matcher(path);
            if (path.equals("/v2/companyInfo")) {
                json(ex, field(company, "name").equals(form.get("cid"))
                        ? "{\"status\":1,\"data\":{\"companyId\":" + q(companyId) + "}}"
                        : fail("status", "no company named " + form.get("cid")));
            } else if (path.equals("/v2/newLogin")) {
                String uuid = field(String.valueOf(form.get("deviceInfo")), "deviceId");
                if (!known || uuid.isEmpty() || empty(form.get("sdk_sum")) || empty(form.get("timestamp"))) {
                    json(ex, fail("status", "unknown company or unsigned device"));
                } else {
                    String data = with(read(new File(dataDir, "login.json")), "\"company\":"
                            + with(company, "\"managerServer\":" + q(base) + ",\"runtimes\":" + runtimes())
                            + ",\"datajsApps\":{\"incrementalVersions\":" + versions(base) + "}"
                            + ",\"homepage\":" + q(base + "/home.zip") + "," + licence(companyId, uuid));
                    json(ex, "{\"status\":1,\"data\":" + data + "}");
                }
            } else if (path.equals("/v2/manifest")) {
                StringBuilder manifests = new StringBuilder();
                for (File adapter : folders("adapters")) {
                    manifests.append(manifests.length() > 0 ? "," : "").append(read(new File(adapter, "manifest.json")));
                }
                json(ex, known ? "{\"status\":1,\"data\":[" + manifests + "]}" : fail("status", "unknown company"));
            } else if (path.equals("/v2/refresh/data")) {
                json(ex, known ? "{\"status\":1,\"data\":{\"incrementalVersions\":" + versions(base) + "}}"
                        : fail("status", "unknown company"));
            } else if (path.equals("/v2/heartbeat")) {
                String uuid = String.valueOf(form.get("uuid"));
                json(ex, known && token(companyId, uuid).equals(form.get("deviceToken"))
                        ? "{\"status\":1,\"data\":{" + licence(companyId, uuid) + "}}" : fail("status", "unknown device"));
            } else if (path.equals("/debug/upload")) {
                Map<String, String[]> parts = parts(type, body);
                boolean ok = parts.containsKey("file") && companyId.equals(value(parts.get("companyId")));
                json(ex, ok ? "{\"status\":1,\"file\":" + q(store(parts.get("file"))) + "}" : fail("status", "no log file"));
            } else if (path.equals("/dcs.web/upload")) {
                String[] part = parts(type, body).get("file");
                json(ex, part != null ? converted(base, store(part)) : fail("result", "no file"));
            } else if (path.equals("/dcs.web/onlinefile")) {
                String url = form.get("downloadUrl");
                json(ex, empty(url) ? fail("result", "no downloadUrl") : converted(base, store(new String[]{
                        url.substring(url.lastIndexOf('/') + 1) + ".request.txt", new String(body, ISO_8859_1)})));
            } else if (path.equals("/api/runtime/download")) {
                File runtime = known ? runtime(form.get("specificVersion"), form.get("primaryVersion")) : null;
                if (runtime == null) {
                    send(ex, 404, "text/plain", "no such runtime".getBytes(UTF_8));
                } else if (runtime.getName().equals(form.get("currentVersion"))) {
                    ex.sendResponseHeaders(204, -1);
                } else {
                    send(ex, 200, "application/zip", zip(new File[]{runtime}, null));
                }
            } else if (path.equals("/home.zip")) {
                send(ex, 200, "application/zip", zip(folders("adapters").toArray(new File[0]), "xcloud2json/"));
            } else if (zip.matches() && isFile(new File(dataDir, zip.group(1) + "/" + zip.group(2)), true)) {
                send(ex, 200, "application/zip", zip(new File[]{new File(dataDir, zip.group(1) + "/" + zip.group(2))}, null));
            } else if (file.matches() && isFile(served(file.group(1), file.group(2)), false)) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(served(file.group(1), file.group(2)).toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** The application list of a login or refresh: adapters and mini programs, versioned by content. */
    private String versions(String base) throws IOException {
        return "{\"applications\":" + apps("adapters", base) + ",\"universalWebApps\":" + apps("uwa", base) + "}";
    }

    private String apps(String kind, String base) throws IOException {
        StringBuilder list = new StringBuilder("[");
        for (File app : folders(kind)) {
            list.append(list.length() > 1 ? "," : "").append("{\"appId\":").append(q(app.getName()))
                    .append(",\"version\":").append(q(digest(zip(new File[]{app}, "")).substring(0, 8)))
                    .append(",\"downloadUrl\":").append(q(base + "/" + kind + "/" + app.getName() + ".zip")).append("}");
        }
        return list.append("]").toString();
    }

    /** One entry per runtime folder; "2.3.1" is listed under the primary version "2.+". */
    private String runtimes() {
        StringBuilder list = new StringBuilder("[");
        for (File runtime : folders("runtimes")) {
            String version = runtime.getName();
            list.append(list.length() > 1 ? "," : "").append("{\"primaryVersion\":")
                    .append(q(version.split("\\.")[0] + ".+")).append(",\"runtimeVersion\":").append(q(version))
                    .append(",\"isSpecificVersion\":false}");
        }
        return list.append("]").toString();
    }

    /** The runtime folder named specificVersion, else the highest one under primaryVersion ("2.+"). */
    private File runtime(String specific, String primary) {
        File found = null;
        for (File runtime : folders("runtimes")) {
            String version = runtime.getName();
            if (specific != null ? version.equals(specific) : primary != null
                    && version.startsWith(primary.replace("+", "")) && (found == null || version.compareTo(found.getName()) > 0)) {
                found = runtime;
            }
        }
        return found;
    }

    private static String licence(String companyId, String uuid) throws IOException {
        String token = token(companyId, uuid);
        long now = System.currentTimeMillis();
        return "\"deviceToken\":" + q(token) + ",\"validCount\":" + VALID_COUNT + ",\"timestamp\":" + now
                + ",\"sdk_sum\":" + q(digest((token + VALID_COUNT + now + uuid).getBytes(UTF_8))) + ",\"uuid\":" + q(uuid);
    }

    private static String token(String companyId, String uuid) throws IOException {
        return digest((companyId + "/" + uuid).getBytes(UTF_8)).substring(0, 32);
    }

    private static String converted(String base, String name) {
        return "{\"result\":0,\"data\":[" + q(base + "/uploads/" + name) + "]}";
    }

    private static String fail(String key, String message) {
        return "{\"" + key + "\":" + ("result".equals(key) ? 1 : 0) + ",\"message\":" + q(message) + "}";
    }

    /** Stores {file name, content} in the upload folder under a safe name; answers that name. */
    private String store(String[] part) throws IOException {
        String name = String.valueOf(part[0]).replaceAll("[^\\w.-]", "_");
        name = name.startsWith(".") ? "_" + name : name;
        Files.write(new File(uploadDir, name).toPath(), part[1].getBytes(ISO_8859_1));
        return name;
    }

    private File served(String kind, String name) {
        return "files".equals(kind) ? new File(dataDir, "files/" + name) : new File(uploadDir, name);
    }

    private static boolean isFile(File file, boolean folder) {
        String name = file.getName();
        return !name.equals(".") && !name.equals("..") && (folder ? file.isDirectory() : file.isFile());
    }

    private List<File> folders(String kind) {
        List<File> folders = new ArrayList<>();
        for (File file : files(new File(dataDir, kind), false)) {
            if (file.isDirectory()) {
                folders.add(file);
            }
        }
        return folders;
    }

    /** The entries of dir in name order; with deep, the plain files below it. */
    private static List<File> files(File dir, boolean deep) {
        List<File> list = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            for (File entry : entries) {
                if (deep && entry.isDirectory()) {
                    list.addAll(files(entry, true));
                } else {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /** Zips the files of each folder; with a prefix, each folder goes under prefix + name + ".zip/". */
    private static byte[] zip(File[] folders, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (File folder : folders) {
            String under = prefix == null || prefix.isEmpty() ? "" : prefix + folder.getName() + ".zip/";
            for (File file : files(folder, true)) {
                ZipEntry entry = new ZipEntry(under + folder.toPath().relativize(file.toPath()).toString().replace('\\', '/'));
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Parts of a multipart/form-data body: name to {file name or null, content}. */
    private static Map<String, String[]> parts(String type, byte[] body) {
        Map<String, String[]> parts = new HashMap<>();
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?")
                        .matcher(head < 0 ? "" : part.substring(0, head));
                if (name.find() && part.endsWith("\r\n")) {
                    parts.put(name.group(1), new String[]{name.group(3), part.substring(head + 4, part.length() - 2)});
                }
            }
        }
        return parts;
    }

    private static String value(String[] part) {
        return part == null ? null : new String(part[1].getBytes(ISO_8859_1), UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    /** The value of a top-level "key": string (unquoted) or plain literal; "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : "";
    }

    /** The JSON object text with more members added. */
    private static String with(String json, String members) {
        String inner = json.substring(json.indexOf('{') + 1, json.lastIndexOf('}')).trim();
        return "{" + inner + (inner.isEmpty() ? "" : ",") + members + "}";
    }

    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private static String digest(byte[] data) throws IOException {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
