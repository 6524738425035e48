package com.brinedor.webhtmlparse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Serves the saved pages in src/test/resources/pages on an ephemeral port of 127.0.0.1, so that
 * http://127.0.0.1:PORT/www.dailymotion.com/video/x1.html is pages/www.dailymotion.com/video/x1.html.
 * Each path holds its site's name, which is how WebParseManager routes it. "${BASE}" in a page
 * becomes http://127.0.0.1:PORT, for pages that link to other saved pages. Pages under kat.cr are
 * sent gzip-compressed, as that site sent them.
 */
public class PageServer {

    private static HttpServer sServer;

    /** Starts the server once per class loader and returns its base address. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        serve(exchange);
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.start();
            sServer = server;
        }
        return base();
    }

    public static String url(String path) {
        return base() + "/" + path;
    }

    private static String base() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = path.contains("..") ? null : PageServer.class.getResourceAsStream("/pages" + path);
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        byte[] body = buffer.toString("UTF-8").replace("${BASE}", base()).getBytes(StandardCharsets.UTF_8);
        if (path.contains("kat.cr")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
