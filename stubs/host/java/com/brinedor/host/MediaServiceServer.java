// Stands in for the app's own backend (api.media-service.example) and databrainz.com, which can't be had here.
package com.brinedor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP server on 127.0.0.1:80 (stubs/hosts points api.media-service.example and databrainz.com
 * there) answering from stubs/data: catalogue.json (search, parse_url, the databrainz API),
 * rules.json and files/ (served with Range support). Uploads are kept in memory.
 * Run alone from the project folder (port 80 needs root):
 *   mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp target/test-classes:$(cat target/cp.txt) com.brinedor.host.MediaServiceServer
 */
public class MediaServiceServer {

    private static final String HOST = "http://api.media-service.example/";

    private static final File DATA_DIR = new File("stubs/data");

    private static HttpServer sServer;
    private static volatile boolean sFailing;
    private static volatile long sChunkDelayMs;
    private static final Map<String, List<Map<String, String>>> sReceived =
            Collections.synchronizedMap(new HashMap<String, List<Map<String, String>>>());

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("media-service stand-in on http://127.0.0.1:80/ (data: " + DATA_DIR.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() throws IOException {
        if (!isJvmWideCopy()) {
            try {
                callJvmWideCopy("start", new Class<?>[0]);
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
            return;
        }
        synchronized (MediaServiceServer.class) {
            if (sServer != null) {
                return;
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext("/musics/search_lists", new ApiHandler() {
                @Override
                JSONObject answer(Map<String, String> form) throws Exception {
                    return searchLists(form);
                }
            });
            server.createContext("/musics/parse_url", new ApiHandler() {
                @Override
                JSONObject answer(Map<String, String> form) throws Exception {
                    return parseUrl(form.get("id"));
                }
            });
            server.createContext("/musics/rules", new ApiHandler() {
                @Override
                JSONObject answer(Map<String, String> form) throws Exception {
                    return new JSONObject(readText(new File(DATA_DIR, "rules.json")));
                }
            });
            for (String upload : new String[] {"/musics/search_music_keyword", "/videos/upload_whitelist_info",
                    "/media/upload_search_url"}) {
                final String path = upload;
                server.createContext(path, new ApiHandler() {
                    @Override
                    JSONObject answer(Map<String, String> form) throws Exception {
                        record(path, form);
                        return new JSONObject().put("status", 0);
                    }
                });
            }
            server.createContext("/api/search_api.cgi", new ApiHandler() {
                @Override
                JSONObject answer(Map<String, String> form) throws Exception {
                    return databrainzSearch(form.get("qry"));
                }
            });
            server.createContext("/api/data_api_new.cgi", new ApiHandler() {
                @Override
                JSONObject answer(Map<String, String> form) throws Exception {
                    return databrainzSong(form.get("id"));
                }
            });
            server.createContext("/files/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        serveFile(exchange);
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "media-service");
                    t.setDaemon(true);
                    return t;
                }
            }));
            server.start();
            sServer = server;
        }
    }

    public static void stop() {
        if (!isJvmWideCopy()) {
            callJvmWideCopy("stop", new Class<?>[0]);
            return;
        }
        synchronized (MediaServiceServer.class) {
            if (sServer != null) {
                sServer.stop(0);
                sServer = null;
            }
        }
    }

    /** While set, every API call answers HTTP 500, as a broken backend would. */
    public static void setFailing(boolean failing) {
        if (!isJvmWideCopy()) {
            callJvmWideCopy("setFailing", new Class<?>[] {boolean.class}, failing);
            return;
        }
        sFailing = failing;
    }

    /**
     * While above 0, files are sent in 8 KB pieces with this many milliseconds between them, so
     * that a download can be paused half way.
     */
    public static void setChunkDelay(long millis) {
        if (!isJvmWideCopy()) {
            callJvmWideCopy("setChunkDelay", new Class<?>[] {long.class}, millis);
            return;
        }
        sChunkDelayMs = millis;
    }

    /**
     * The forms posted to an upload path ("/musics/search_music_keyword",
     * "/videos/upload_whitelist_info", "/media/upload_search_url"), oldest first; for a file path
     * ("/files/<name>"), one {"range": Range header or ""} per GET or HEAD.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> received(String path) {
        if (!isJvmWideCopy()) {
            return (List<Map<String, String>>) callJvmWideCopy("received", new Class<?>[] {String.class}, path);
        }
        synchronized (sReceived) {
            List<Map<String, String>> list = sReceived.get(path);
            return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
        }
    }

    private static void record(String path, Map<String, String> form) {
        synchronized (sReceived) {
            List<Map<String, String>> list = sReceived.get(path);
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<Map<String, String>>());
                sReceived.put(path, list);
            }
            list.add(form);
        }
    }

    // Robolectric loads test classes afresh in each of its sandboxes. Every copy hands its calls to
    // the copy the system class loader holds, so one JVM runs one server whichever tests start it.
    private static boolean isJvmWideCopy() {
        return MediaServiceServer.class.getClassLoader() == ClassLoader.getSystemClassLoader();
    }

    private static Object callJvmWideCopy(String method, Class<?>[] types, Object... args) {
        try {
            Class<?> copy = ClassLoader.getSystemClassLoader().loadClass(MediaServiceServer.class.getName());
            return copy.getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else if (e.getCause() instanceof IOException) {
                throw new UncheckedIOException((IOException) e.getCause());
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray catalogue() throws IOException, JSONException {
        return new JSONArray(readText(new File(DATA_DIR, "catalogue.json")));
    }

    private static JSONObject findEntry(String id) throws IOException, JSONException {
        JSONArray entries = catalogue();
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean matches(JSONObject entry, String keyword) throws JSONException {
        String k = keyword.toLowerCase(Locale.ROOT);
        return entry.getString("title").toLowerCase(Locale.ROOT).contains(k)
                || entry.getString("singer").toLowerCase(Locale.ROOT).contains(k);
    }

    private static String fileUrl(String name) {
        return HOST + "files/" + name;
    }

    private static long fileLength(JSONObject entry) throws JSONException {
        return new File(DATA_DIR, "files/" + entry.getString("file")).length();
    }

    /** An entry in the form MusicModel.initWithDict reads; addresses and size come from its file. */
    private static JSONObject toMusicDict(JSONObject entry) throws JSONException {
        boolean bt = "bt".equals(entry.getString("type"));
        boolean redirect = entry.getBoolean("need_redirect");
        String file = fileUrl(entry.getString("file"));
        JSONObject dict = new JSONObject();
        dict.put("id", entry.getString("id"));
        dict.put("title", entry.getString("title"));
        dict.put("duration", entry.getInt("duration"));
        dict.put("size", String.format(Locale.ROOT, "%.1f KB", fileLength(entry) / 1024.0));
        dict.put("type", entry.getString("type"));
        dict.put("singer", entry.getString("singer"));
        dict.put("url", bt ? "" : file);
        dict.put("icon", fileUrl(entry.getString("icon")));
        // An entry that needs a redirect offers its page; musics/parse_url gives the file.
        dict.put("download", redirect ? entry.getString("source") : file);
        dict.put("source", entry.getString("source"));
        dict.put("uploader", entry.getString("uploader"));
        dict.put("need_redirect", redirect);
        dict.put("extension", entry.getString("extension"));
        return dict;
    }

    private static JSONObject searchLists(Map<String, String> form) throws Exception {
        String keyword = form.containsKey("keyword") ? form.get("keyword") : "";
        String type = form.containsKey("type") ? form.get("type") : "mp3";
        int skip = form.containsKey("skip") ? Integer.parseInt(form.get("skip")) : 0;
        int limit = form.containsKey("limit") ? Integer.parseInt(form.get("limit")) : 10;

        JSONArray entries = catalogue();
        JSONArray page = new JSONArray();
        int total = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (!type.equals(entry.getString("type")) || !matches(entry, keyword)) {
                continue;
            }
            if (total >= skip && page.length() < limit) {
                page.put(toMusicDict(entry));
            }
            total++;
        }
        return new JSONObject().put("meta", new JSONObject().put("total", total)).put("data", page);
    }

    private static JSONObject parseUrl(String id) throws Exception {
        JSONArray data = new JSONArray();
        JSONObject entry = findEntry(id);
        if (entry != null && entry.getBoolean("need_redirect")) {
            data.put(new JSONObject().put("url", fileUrl(entry.getString("file"))));
        }
        return new JSONObject().put("data", data);
    }

    private static JSONObject databrainzSearch(String query) throws Exception {
        JSONArray results = new JSONArray();
        JSONArray entries = catalogue();
        for (int i = 0; i < entries.length() && query != null; i++) {
            JSONObject entry = entries.getJSONObject(i);
            if ("mp3".equals(entry.getString("type")) && matches(entry, query)) {
                results.put(new JSONObject().put("url", entry.getString("id"))
                        .put("title", entry.getString("title")).put("artist", entry.getString("singer")));
            }
        }
        return new JSONObject().put("results", results);
    }

    private static JSONObject databrainzSong(String id) throws Exception {
        JSONObject answer = new JSONObject();
        JSONObject entry = findEntry(id);
        if (entry != null && "mp3".equals(entry.getString("type"))) {
            answer.put("song", new JSONObject().put("url", fileUrl(entry.getString("file")))
                    .put("title", entry.getString("title")).put("artist", entry.getString("singer"))
                    .put("size", fileLength(entry)));
        }
        return answer;
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(DATA_DIR, "files/" + name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        record("/files/" + name, Collections.singletonMap("range", range == null ? "" : range));
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring("bytes=".length()).trim().split("-", -1);
            if (parts[0].isEmpty()) {
                from = Math.max(0, length - Long.parseLong(parts[1]));
            } else {
                from = Long.parseLong(parts[0]);
                if (!parts[1].isEmpty()) {
                    to = Math.min(to, Long.parseLong(parts[1]));
                }
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
                long delay = sChunkDelayMs;
                if (delay > 0 && count > 0) {
                    out.flush();
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".torrent")) {
            return "application/x-bittorrent";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Answers a JSON API call from its form (query and urlencoded body together). */
    private abstract static class ApiHandler implements HttpHandler {

        abstract JSONObject answer(Map<String, String> form) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                Map<String, String> form = new HashMap<String, String>();
                parseForm(exchange.getRequestURI().getRawQuery(), form);
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
                byte[] body;
                int status;
                try {
                    if (sFailing) {
                        throw new IOException("backend failure");
                    }
                    body = answer(form).toString().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                } catch (Exception e) {
                    body = new JSONObject().put("status", 1).put("error", String.valueOf(e)).toString()
                            .getBytes(StandardCharsets.UTF_8);
                    status = 500;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        }

        private static void parseForm(String text, Map<String, String> form) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
