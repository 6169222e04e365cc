/*
 * Stand-in for the servers the app talks to, which can't be reached here: the wiki
 * (https://scp-wiki.wikidot.com, http://www.scp-wiki.net) and the list server
 * (https://scpreader.example). It serves the files of the folder it is given, as a web server
 * does, on 127.0.0.1: HTTPS on 443 and HTTP on 80. stubs/hosts points the three names here, and
 * build/prepare.sh makes its certificate and the trust store that the JVM is given.
 */
package ca.pelriria.scpreader.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements AutoCloseable {
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8", "json", "application/json",
            "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "css", "text/css");

    private final File root;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public StandInServer(File root) throws Exception {
        this.root = root.getCanonicalFile();
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});

        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stub-keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::serve);
            server.setExecutor(workers);
            server.start();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
            if (!inside || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getName();
            String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
        workers.shutdownNow();
    }

    /** Serves the folder given as the first argument until the process is stopped. */
    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args[0]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:80 and :443");
    }
}
