/*
 * An HTTP server in the test JVM that answers from an in-memory map and logs each requested path.
 * The constructor starts it and points Configuration.baseUrl at it, so app code downloads from
 * here. close stops it, and webApp replaces the served web app with a given version.
 */
package com.selrero.signage.digitalsignage;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The signage server for the tests: serves files from memory on 127.0.0.1 and records the paths asked for. */
class SignageServer implements AutoCloseable {
    /**
     * Keys are paths without the leading slash, e.g. "media/clip.txt"; tests may add files while
     * the server runs.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The handler thread appends while test code reads, hence the copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    SignageServer() throws IOException {
        // Port 0 makes the system pick a free port, read back at the end of the constructor.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(path);
            byte[] body = files.get(path);
            // Length -1 tells HttpServer there is no body, as a 404 needs; a 200 announces the
            // exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // A global, so each new server redirects every later download to itself.
        Configuration.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Puts a web app with one index.html on the server as webapp.zip and version.txt. */
    void webApp(String version, String indexHtml) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(indexHtml.getBytes(StandardCharsets.UTF_8));
        }
        files.put("webapp.zip", zip.toByteArray());
        // The trailing newline checks that the app trims the version it reads.
        files.put("version.txt", (version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    int count(String path) {
        // How many times a path was requested, e.g. 2 after one install and one upgrade.
        return (int) requests.stream().filter(path::equals).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
