/*
 * Stand-in for the app's update server, https://app-host.example, which is outside this project.
 * A JDK-only HTTPS server on 127.0.0.1:443 (root only) that serves the files of a folder, with the
 * certificate for app-host.example that stubs/make-certificate.sh makes. It prints a line when it
 * listens and one for each request it has answered.
 *
 * Usage: java stubs/UpdateServer.java [FOLDER [KEYSTORE]]
 *   FOLDER defaults to stubs/www, KEYSTORE to target/stubs/app-host.p12 (password changeit).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/www");
        Path keystore = Path.of(args.length > 1 ? args[1] : "target/stubs/app-host.p12");
        char[] password = "changeit".toCharArray();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1));
            int status = Files.isRegularFile(file) ? 200 : 404;
            byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("served " + exchange.getRequestMethod() + " " + path + " " + status);
        });
        server.start();
        System.out.println("listening on https://127.0.0.1:443 for " + folder.toAbsolutePath());
    }
}
