// Stand-in for the link service that hands out the initial core jar's links: HTTPS on this machine's loopback,
// port 443, answering for whichever host name the client asked (the JVM's hosts file maps both of the loader's
// to this machine). It serves the two files it names and computes their MD5. Its key comes from the JVM's
// javax.net.ssl.keyStore settings.
package standin.link;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public final class LinkService implements AutoCloseable {
    private final HttpsServer server;
    private final File core;
    private final File bc;
    /** Checksums to announce in place of a file's own MD5 ("java" or "bc"); only a test's own call sets one. */
    public final Map<String, String> announced = new ConcurrentHashMap<>();

    public LinkService(File core, File bc) throws IOException, GeneralSecurityException {
        this.core = core;
        this.bc = bc;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/v2/iot/core-jar/1_1_0", this::links);
        server.createContext("/files/", this::file);
        server.start();
    }

    private void links(HttpExchange exchange) throws IOException {
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        String body = String.format("{\"data\":{\"java\":\"%s\",\"java_checksum\":\"%s\",\"bc\":\"%s\",\"bc_checksum\":\"%s\"}}",
                base + core.getName(), checksum("java", core), base + bc.getName(), checksum("bc", bc));
        send(exchange, body.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = name.equals(core.getName()) ? core : name.equals(bc.getName()) ? bc : null;
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private String checksum(String key, File file) throws IOException {
        String given = announced.get(key);
        if (given != null) {
            return given;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
