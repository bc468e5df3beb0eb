/*
 * Shared part of the stand-ins in stubs/ (not the real services): starts an HTTP or HTTPS server
 * on the loopback address, and for HTTPS makes with keytool a self-signed certificate for the
 * host names the code names, the trust store that holds it and a hosts file mapping those names
 * to 127.0.0.1, all in target/stubs/. A JVM that reaches a stand-in by name gets
 * -Djdk.net.hosts.file=target/stubs/hosts -Djavax.net.ssl.trustStore=target/stubs/truststore.p12
 */
package stubs;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** Every host name of a stand-in reached over https. */
    public static final String[] NAMES = {"localhost", "test.company.example", "other.company.example",
        "support-desk.example", "vendor.example", "install-keys.example", "test.atlassian.net", "other.atlassian.net"};

    public static File DIR = new File(System.getProperty("stubs.dir", "target/stubs"));
    private static final String PASSWORD = "changeit";

    public static HttpServer http(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
        return server;
    }

    public static HttpsServer https(int port) throws Exception {
        File keyStore = makeKeys();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.start();
        return server;
    }

    /** The key pair, the trust store and the hosts file; made once, kept for later starts. */
    static synchronized File makeKeys() throws Exception {
        File keyStore = new File(DIR, "keystore.p12");
        File trustStore = new File(DIR, "truststore.p12");
        if (!trustStore.exists()) {
            DIR.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            String san = "SAN=ip:127.0.0.1";
            StringBuilder hosts = new StringBuilder();
            for (String name : NAMES) {
                san += ",dns:" + name;
                hosts.append("127.0.0.1 ").append(name).append('\n');
            }
            File cert = new File(DIR, "stub.crt");
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=stub",
                "-ext", san, "-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
            run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
            Files.writeString(new File(DIR, "hosts").toPath(), hosts.toString());
        }
        return keyStore;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /** Makes the keys, the trust store and the hosts file in the folder given, if they are not there. */
    public static void main(String[] args) throws Exception {
        DIR = new File(args[0]);
        makeKeys();
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The user and password of a basic authentication, else null. */
    public static String[] basicAuth(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 ? pair : null;
    }

    /** The decoded query parameters, in their order. */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> ret = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                ret.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return ret;
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
