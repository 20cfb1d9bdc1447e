// Stand-in for the profile service at https://vpn-service.example, which can't be had here: an
// HTTPS server on 127.0.0.1:443 that knows the devices in stubs/profile/devices and gives each a
// WireGuard key pair made while it runs.
package profile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ProfileServer {
    private final KeyPair own = new KeyPair();
    private final Map<String, String> addresses = new HashMap<>();
    private final Map<String, KeyPair> keys = new HashMap<>();
    private final HttpsServer server;

    public ProfileServer() throws Exception {
        for (String row : Files.readAllLines(Path.of("stubs/profile/devices"))) {
            String[] cells = row.split(" ");
            addresses.put(cells[0], cells[1]);
            keys.put(cells[0], new KeyPair());
        }
        char[] password = "evtaren".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs/vpn-service.p12"))) {
            store.load(input, password);
        }
        KeyManagerFactory manager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        manager.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(manager.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/profile", this::profile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void profile(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String code = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        KeyPair device = keys.get(code);
        byte[] body = device == null ? new byte[0] : ("{\"private\":\"" + device.getPrivateKey().toBase64() +
            "\",\"address\":\"" + addresses.get(code) + "\",\"public\":\"" + own.getPublicKey().toBase64() +
            "\",\"endpoint\":\"vpn-service.example:51820\"}\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(device == null ? 401 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
