// Stand-in: the game's server and the crash report server (see the class comment).
package com.valvodex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stands in for the game's server, which is absent here. It serves the files under a folder
 * (stubs/server: server info, catalog, product infos and thumbnails, volume files, the weekly
 * bonus) as static pages on 127.0.0.1; a missing file answers 404. It also stands in for the crash
 * report server: a report posted to acra_report.aspx is kept as one line of CRASH_REPORTS.
 */
public final class GameServerStandIn {
    public static final String ROOT = "stubs/server";
    public static final String CRASH_REPORTS = "target/crash-reports.txt";

    private GameServerStandIn() {
    }

    /**
     * Starts serving root on the port (0 picks a free one); stop it with stop(0).
     */
    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/acra_report.aspx", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(Paths.get(CRASH_REPORTS), report + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The base address of a started server, as the system property generic.server.url takes it.
     */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
