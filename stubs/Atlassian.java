/*
 * Stand-in (not the real services) for the hosts the add-on back end calls, on one HTTPS server,
 * told apart by the Host header; state in memory, seeded from stubs/atlassian.json:
 *  - install-keys.example: the signing side of signed installs. It makes an RSA key pair at start;
 *      GET /KID gives its public key (PEM), GET /sign?aud=ADDON_URL&iss=CLIENT_KEY an RS256 install token;
 *  - vendor.example: GET /status/monitor?instance=HOST, the last event of the instance ({} without one);
 *  - support-desk.example: the Service Desk calls of ServiceDesk (basic auth of its users): requests
 *      created with new keys, their fields, comments and customers;
 *  - any other host (test.atlassian.net, ...): a Jira Cloud instance (stubs/Jira.java). No instance
 *      of the data file has a paid licence.
 * Start (port 443, the port of the names the code writes):
 *   java -cp target/test-classes:target/backend-all.jar stubs.Atlassian [port] [data file]
 */
package stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

public class Atlassian {

    public static final String KID = "stub-key-1";
    private static final Gson gson = new Gson();

    public final JsonObject data;
    public final HttpsServer server;
    private final KeyPair keys;
    private int nextRequest = 1001;

    public Atlassian(int port, File dataFile) throws Exception {
        data = gson.fromJson(Files.readString(dataFile.toPath()), JsonObject.class);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = StubServer.https(port);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException bad) {
                StubServer.send(ex, 400, "application/json", "{\"errorMessage\": \"" + bad + "\"}");
            }
        });
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        switch (host) {
            case "install-keys.example":
                installKeys(ex);
                break;
            case "vendor.example":
                monitor(ex);
                break;
            case "support-desk.example":
                serviceDesk(ex);
                break;
            default:
                jira(ex, host);
        }
    }

    /** An install token of the signing side, as Jira sends it to the add-on. */
    public String signInstall(String audience, String issuer) {
        return JWT.create().withKeyId(KID).withIssuer(issuer).withAudience(audience)
            .withIssuedAt(new Date()).withExpiresAt(new Date(System.currentTimeMillis() + 180000))
            .sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()));
    }

    private void installKeys(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = StubServer.query(ex);
        if (path.equals("/sign")) {
            StubServer.send(ex, 200, "text/plain", signInstall(query.get("aud"), query.get("iss")));
        } else if (path.equals("/" + KID)) {
            String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
            StubServer.send(ex, 200, "text/plain", pem);
        } else {
            StubServer.send(ex, 404, "text/plain", "Unknown key");
        }
    }

    private void monitor(HttpExchange ex) throws IOException {
        JsonArray events = data.getAsJsonObject("monitor").getAsJsonArray(StubServer.query(ex).get("instance"));
        StubServer.send(ex, 200, "application/json", events == null ? "{}" : events.get(events.size() - 1).toString());
    }

    static boolean basicAuth(HttpExchange ex, JsonObject users) {
        String[] pair = StubServer.basicAuth(ex);
        return pair != null && users.has(pair[0]) && users.get(pair[0]).getAsString().equals(pair[1]);
    }

    private void serviceDesk(HttpExchange ex) throws IOException {
        JsonObject desk = data.getAsJsonObject("serviceDesk");
        if (!basicAuth(ex, desk.getAsJsonObject("users"))) {
            StubServer.send(ex, 401, "application/json", "{\"errorMessage\": \"Unauthorized\"}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        JsonObject requests = desk.getAsJsonObject("requests");
        JsonArray customers = desk.getAsJsonArray("customers");
        if (method.equals("POST") && path.equals("/rest/servicedeskapi/request")) {
            JsonObject request = gson.fromJson(StubServer.body(ex), JsonObject.class);
            String key = "SER-" + nextRequest++;
            request.add("comments", new JsonArray());
            requests.add(key, request);
            // The Service Desk API answers a created request with the full request (issue id,
            // request type, status, field values and more); this stub answers with the new key
            // only.
            StubServer.send(ex, 201, "application/json", "{\"issueKey\": \"" + key + "\"}");
        } else if (method.equals("POST") && path.matches("/rest/servicedeskapi/request/[^/]+/comment")) {
            JsonObject request = requests.getAsJsonObject(path.split("/")[4]);
            if (request == null) {
                StubServer.send(ex, 404, "application/json", "{\"errorMessage\": \"No such request\"}");
                return;
            }
            JsonObject comment = gson.fromJson(StubServer.body(ex), JsonObject.class);
            comment.addProperty("id", "" + (request.getAsJsonArray("comments").size() + 1));
            request.getAsJsonArray("comments").add(comment);
            StubServer.send(ex, 201, "application/json", comment.toString());
        } else if (method.equals("GET") && path.matches("/rest/servicedeskapi/servicedesk/\\d+/customer")) {
            int start = Integer.parseInt(StubServer.query(ex).getOrDefault("start", "0"));
            JsonArray page = new JsonArray();
            for (int i = start; i < Math.min(start + 50, customers.size()); i++) {
                page.add(customers.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("size", page.size());
            answer.addProperty("start", start);
            answer.addProperty("limit", 50);
            answer.add("values", page);
            // Pages carry only size, start, limit and values, without the isLastPage flag of the
            // Service Desk paged answers. Any limit query parameter is ignored and 50 is always
            // used.
            StubServer.send(ex, 200, "application/json", answer.toString());
        } else if (method.equals("POST") && path.equals("/rest/servicedeskapi/customer")) {
            JsonObject asked = gson.fromJson(StubServer.body(ex), JsonObject.class);
            JsonObject customer = new JsonObject();
            String name = "qm:customer:" + (customers.size() + 1);
            customer.addProperty("name", name);
            customer.addProperty("key", name);
            customer.add("emailAddress", asked.get("email"));
            customer.add("displayName", asked.get("displayName"));
            customer.addProperty("active", true);
            customers.add(customer);
            StubServer.send(ex, 201, "application/json", customer.toString());
        } else if (method.equals("GET") && path.matches("/rest/api/2/issue/[^/]+/editmeta")) {
            StubServer.send(ex, 200, "application/json", desk.get("editmeta").toString());
        } else if (method.equals("PUT") && path.matches("/rest/api/2/issue/[^/]+")) {
            JsonObject request = requests.getAsJsonObject(path.split("/")[5]);
            if (request == null) {
                StubServer.send(ex, 404, "application/json", "{\"errorMessage\": \"No such issue\"}");
                return;
            }
            JsonObject edit = gson.fromJson(StubServer.body(ex), JsonObject.class);
            for (String part : new String[] {"fields", "update"}) {
                if (edit.has(part)) {
                    if (!request.has(part)) {
                        request.add(part, new JsonObject());
                    }
                    for (Map.Entry<String, JsonElement> field : edit.getAsJsonObject(part).entrySet()) {
                        // Entries under update are stored as sent and change no field, whereas
                        // Jira applies them as set, add or remove operations on the fields.
                        request.getAsJsonObject(part).add(field.getKey(), field.getValue());
                    }
                }
            }
            StubServer.send(ex, 204, "application/json", "");
        } else {
            StubServer.send(ex, 404, "application/json", "{\"errorMessage\": \"Unknown call\"}");
        }
    }

    private void jira(HttpExchange ex, String host) throws IOException {
        JsonObject instance = data.getAsJsonObject("jira").getAsJsonObject(host);
        if (instance == null) {
            StubServer.send(ex, 404, "application/json", "{\"errorMessages\": [\"Unknown site\"]}");
        } else {
            Jira.handle(instance, ex);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new Atlassian(port, new File(args.length > 1 ? args[1] : "stubs/atlassian.json"));
        System.out.println("Atlassian stand-ins on https://127.0.0.1:" + port);
    }
}
