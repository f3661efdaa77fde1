/*
 * Stand-in for the site's servers, which can't be had here: a small HTTP server on 127.0.0.1 for
 * the tests. It serves the files of a folder (notification images; the static files under
 * /app/static/), answers /download/static/hashes with the "path:sha1;" list of the files under
 * app/static/ (empty when the hash parameter is already that list's SHA-1), and answers and
 * records every other GET (acks, replies, action URLs).
 */
package com.fenmedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SiteServer implements Closeable {

    /** A recorded GET: its path and query as sent, and its User-Agent header. */
    public static final class Request {
        public final String uri;
        public final String userAgent;

        Request(String uri, String userAgent) {
            this.uri = uri;
            this.userAgent = userAgent;
        }
    }

    private final File root;
    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public SiteServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The next recorded GET, waiting up to 10 s for it; null when none came. */
    public Request take() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        File file = new File(root, uri.getPath());
        byte[] body;
        if (uri.getPath().equals("/download/static/hashes")) {
            String list = staticList();
            String hash = uri.getQuery() == null ? "" : uri.getQuery().replaceFirst("^hash=", "");
            body = (sha1(list.getBytes(StandardCharsets.UTF_8)).equals(hash) ? "" : list)
                    .getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            requests.add(new Request(uri.toString(), exchange.getRequestHeaders().getFirst("User-Agent")));
            body = "OK".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Every file under app/static/ as "path:sha1;", in path order. */
    private String staticList() throws IOException {
        Path base = new File(root, "app/static").toPath();
        if (!Files.isDirectory(base)) {
            return "";
        }
        try (Stream<Path> paths = Files.walk(base)) {
            List<Path> files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            StringBuilder list = new StringBuilder();
            for (Path path : files) {
                list.append(base.relativize(path).toString().replace(File.separatorChar, '/'))
                        .append(':').append(sha1(Files.readAllBytes(path))).append(';');
            }
            return list.toString();
        }
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
