/*
 * Drives the add-on's install, uninstall, enable and licence endpoints over HTTP against an
 * embedded Jetty server built by AddonExample. A stubs.Atlassian server on port 443 answers
 * product and Service Desk calls from a JSON file and keeps every Service Desk ticket the add-on
 * opens in its data. A separate AtlassianPlugin reads and changes the same PostgreSQL database
 * directly. start must finish before any test: it sets the key and key-URL system properties and
 * drops the tables before the web app comes up. Each test then begins with no instance rows and an
 * empty ticket map, so ticket counts reflect only what that test caused.
 */
package com.draroto.atlassian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.draroto.atlassian.example.AddonExample;
import com.draroto.jdbc.JdbcConnection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Atlassian;

/**
 * The add-on's lifecycle and signed requests, sent over HTTP to the example web app, which hands
 * them to AtlassianPlugin on the PostgreSQL database addon_test.
 */
class AtlassianPluginTest {

    static final String DB = "addon_test";
    /**
     * Sent to AddonExample and AtlassianPlugin, and used as the audience of install tokens, both
     * the stub-signed ones and the forged one.
     */
    static final String ADDON = "https://addon.example";
    /** The shared secret the Jira stand-in knows for test.atlassian.net. */
    static final String SECRET = "jira-secret-test";
    static Atlassian hosts;
    static Server server;
    static String url;
    /**
     * Not the instance inside the web app; the request type 6 and the name given here are what the
     * install ticket assertions expect.
     */
    static AtlassianPlugin plugin;
    /**
     * One client per test instance, because JUnit builds a new instance for each test.
     */
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The nanoTime suffix makes the key unique per run. It is set first, before the web app or
        // the plugin is built.
        System.setProperty(Security.KEY_SETTING, "test-key-" + System.nanoTime());
        System.setProperty(JwtTool.KEYS_URL_SETTING, "https://install-keys.example");
        // The stub's data field is a live JsonObject; tests change it to shape answers and read it
        // to see the requests the add-on made.
        hosts = new Atlassian(443, new File("stubs/atlassian.json"));
        // Removes tables left by an earlier run before the web app starts.
        dropSchema();
        // Port 0 lets the system choose a free port; the next line reads the real port back from
        // the first connector.
        server = AddonExample.start(0, new AddonExample(DB, ADDON, "support", "jsdpass"));
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        plugin = new AtlassianPlugin(AddonExample.ADDON_KEY, 6, "support@vendor.example", "Svn Gateway", null, null, ADDON);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // The stub's HTTP server is stopped with no delay.
        hosts.server.stop(0);
    }

    @BeforeEach
    void emptyInstances() throws Exception {
        // Deletes rows but keeps tables. Replacing the requests object resets tickets() to size 0.
        sql("DELETE FROM plugin_instance");
        hosts.data.getAsJsonObject("serviceDesk").add("requests", new JsonObject());
    }

    /**
     * Runs the statements in order on one connection and closes it afterwards; the first failing
     * statement ends the run and reaches the caller.
     */
    static void sql(String... statements) throws Exception {
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            for (String statement : statements) {
                conn.createStatement().executeUpdate(statement);
            }
        }
    }

    static void dropSchema() throws Exception {
        // IF EXISTS lets the drop run on a database that has only some of the three tables, or
        // none of them.
        sql("DROP TABLE IF EXISTS plugin_user, plugin_instance, plugin_db_version");
    }

    /**
     * Gives the first column of the first row, or null when there is no row. A SQL NULL value,
     * such as to_regclass of a missing table, also comes back as null.
     */
    static String query(String select) throws Exception {
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            ResultSet rs = conn.createStatement().executeQuery(select);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * A null token leaves out the Authorization header. forwardedFor becomes X-Forwarded-For, the
     * source address that installRefusals expects the IP check to use.
     */
    HttpResponse<String> post(String path, String token, String forwardedFor, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("Authorization", "JWT " + token);
        }
        if (forwardedFor != null) {
            request.header("X-Forwarded-For", forwardedFor);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String payload(String clientKey, String secret, String baseUrl) {
        // Built by concatenation, so the values must not contain quotes or backslashes.
        return "{\"key\":\"" + AddonExample.ADDON_KEY + "\",\"clientKey\":\"" + clientKey + "\",\"sharedSecret\":\"" + secret
            + "\",\"pluginsVersion\":\"1.0\",\"baseUrl\":\"" + baseUrl + "\",\"productType\":\"jira\",\"eventType\":\"installed\"}";
    }

    HttpResponse<String> install(String clientKey, String secret, String baseUrl, String forwardedFor) throws Exception {
        // user_key=admin1 is the value the test later reads back as the admin user. The token is
        // signed by the stub for ADDON and the given client key.
        return post("/installed?user_key=admin1", hosts.signInstall(ADDON, clientKey), forwardedFor, payload(clientKey, secret, baseUrl));
    }

    /** Installs client-1 on https://test.atlassian.net with its secret; gives its id. */
    int installTest() throws Exception {
        // The forwarded address lies inside one of the default ranges asserted in
        // instanceDataAndCounters, so the IP check passes.
        HttpResponse<String> answer = install("client-1", SECRET, "https://test.atlassian.net", "104.192.0.9");
        assertEquals(200, answer.statusCode(), answer.body());
        // The success body is a JSON object whose instance field holds the database id of the row.
        return JsonParser.parseString(answer.body()).getAsJsonObject().get("instance").getAsInt();
    }

    JsonObject tickets() {
        // Tickets keyed by request key. Gson keeps them in insertion order, which installRefusals
        // relies on.
        return hosts.data.getAsJsonObject("serviceDesk").getAsJsonObject("requests");
    }

    InstanceDetails details(int id) throws Exception {
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            // getInstanceDetails gets its own connection, which is closed once the details are
            // read.
            return plugin.getInstanceDetails(conn, id);
        }
    }

    @Test
    void initCreatesUpgradesOrLeavesTheSchema() throws Exception {
        // First case: no tables, so init creates the schema from scratch at version 13 and leaves
        // no plugin_user table.
        dropSchema();
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            plugin.init(conn);
        }
        assertEquals("13", query("SELECT pdv_version FROM plugin_db_version"));
        // The table is empty, so the count is always 0. The query only succeeds if the flag and
        // pi_sen columns exist.
        assertEquals("0", query("SELECT count(*) FROM plugin_instance WHERE pi_banned + pi_paying + pi_bypass_license = 0 AND pi_sen IS NULL"));
        assertNull(query("SELECT to_regclass('plugin_user')"));

        dropSchema();
        // Second case: a version 9 schema built by hand, with plugin_user and one row, so init has
        // to upgrade the existing data.
        sql("CREATE TABLE plugin_db_version (pdv_version integer)",
            "INSERT INTO plugin_db_version VALUES (9)",
            "CREATE TABLE plugin_instance (pi_id serial PRIMARY KEY, pi_client_key text NOT NULL UNIQUE,"
                + " pi_shared_secret_enc text NOT NULL, pi_plugins_version text, pi_product_type text NOT NULL,"
                + " pi_base_url text NOT NULL UNIQUE, pi_installed_at timestamp DEFAULT CURRENT_TIMESTAMP,"
                + " pi_uninstalled_at timestamp, pi_last_contact timestamp, pi_customer_message text,"
                + " pi_message_counter int DEFAULT 0, pi_admin_user text)",
            "CREATE TABLE plugin_user (pu_id serial PRIMARY KEY, pu_instance_id integer NOT NULL"
                + " REFERENCES plugin_instance(pi_id) ON DELETE CASCADE, pu_username text NOT NULL)",
            "INSERT INTO plugin_instance (pi_client_key, pi_shared_secret_enc, pi_product_type, pi_base_url)"
                + " VALUES ('old', 'x', 'jira', 'https://old.atlassian.net')");
        new AtlassianPlugin("k", 6, null, "P", null, null, ADDON).init(new JdbcConnection(DB));
        assertEquals("13", query("SELECT pdv_version FROM plugin_db_version"));
        // The old row survives the upgrade, with each new flag column set to 0.
        assertEquals("old 0 0 0", query("SELECT pi_client_key || ' ' || pi_banned || ' ' || pi_paying || ' ' || pi_bypass_license FROM plugin_instance"));
        assertNull(query("SELECT to_regclass('plugin_user')"));

        // Third case: init on a current schema must leave the data alone, which pi_sen staying at
        // kept shows.
        sql("UPDATE plugin_instance SET pi_sen='kept'");
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            plugin.init(conn);
        }
        assertEquals("13", query("SELECT pdv_version FROM plugin_db_version"));
        assertEquals("kept", query("SELECT pi_sen FROM plugin_instance"));
        sql("DELETE FROM plugin_instance");

        // a failing upgrade step reaches the caller, right after the creation or on an older schema
        dropSchema();
        // With plugin_user already present, creation fails at the step that creates it. The
        // recorded version 7 shows that the steps before it stay applied and the error reaches the
        // caller.
        sql("CREATE TABLE plugin_user (pu_id integer)");
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            SQLException e = assertThrows(SQLException.class, () -> new DbSchema().check(conn));
            assertTrue(e.getMessage().contains("\"plugin_user\" already exists"), e.getMessage());
        }
        assertEquals("7", query("SELECT pdv_version FROM plugin_db_version"));
        dropSchema();
        // Two rows with the same client key make the upgrade that adds the pi_unique_client_key
        // constraint fail, and the version stays at 5.
        sql("CREATE TABLE plugin_db_version (pdv_version integer)", "INSERT INTO plugin_db_version VALUES (5)",
            "CREATE TABLE plugin_instance (pi_id serial, pi_client_key text, pi_base_url text)",
            "INSERT INTO plugin_instance (pi_client_key, pi_base_url) VALUES ('dup', 'https://a.atlassian.net'), ('dup', 'https://b.atlassian.net')");
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            SQLException e = assertThrows(SQLException.class, () -> new DbSchema().check(conn));
            assertTrue(e.getMessage().contains("pi_unique_client_key"), e.getMessage());
        }
        assertEquals("5", query("SELECT pdv_version FROM plugin_db_version"));
        // Rebuilds a clean schema so the following tests find the tables.
        dropSchema();
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            plugin.init(conn);
        }
    }

    @Test
    void installStoresThenUpdatesTheInstance() throws Exception {
        int id = installTest();
        InstanceDetails details = details(id);
        assertEquals("client-1", details.clientKey);
        // getSharedSecret gives back the plain secret, while the next line shows the stored column
        // holds something else, so the secret is not stored as given.
        assertEquals(SECRET, details.getSharedSecret());
        assertNotEquals(SECRET, query("SELECT pi_shared_secret_enc FROM plugin_instance"));
        assertEquals("admin1", details.getAdminUser());
        assertNotNull(details.installedAt);
        assertNotNull(details.lastContact);
        // A successful install opens exactly one Service Desk ticket, whose summary joins the
        // plugin name and the base URL.
        assertEquals(1, tickets().size());
        JsonObject ticket = tickets().entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("Svn Gateway installation: https://test.atlassian.net",
            ticket.getAsJsonObject("requestFieldValues").get("summary").getAsString());
        // The request type is the 6 passed to the AtlassianPlugin constructor.
        assertEquals("6", ticket.get("requestTypeId").getAsString());
        assertEquals("10200", ticket.getAsJsonObject("update").getAsJsonArray("customfield_11700").get(0)
            .getAsJsonObject().getAsJsonObject("set").get("id").getAsString());

        // Marks the row uninstalled, so the reinstall below has to clear the mark and replace the
        // secret.
        sql("UPDATE plugin_instance SET pi_uninstalled_at=now()");
        assertEquals(200, install("client-1", "s2", "https://test.atlassian.net", "104.192.0.9").statusCode());
        details = details(id);
        assertEquals("s2", details.getSharedSecret());
        assertNull(details.unInstalledAt);

        // the same site, reinstalled under a new client key, keeps its row
        assertEquals(200, install("client-new", "s3", "https://test.atlassian.net", "104.192.0.9").statusCode());
        details = details(id);
        assertEquals("client-new", details.clientKey);
        assertEquals("s3", details.getSharedSecret());
        assertEquals("1", query("SELECT count(*) FROM plugin_instance"));
        assertEquals(1, tickets().size());
    }

    @Test
    void installRefusals() throws Exception {
        // Each case holds the base URL, the forwarded address, and the text the refusal ticket
        // must contain.
        String[][] refused = {
            {"http://test.atlassian.net", "104.192.0.9", "doesn't start with https://"},
            {"https://evil.example/jira", "104.192.0.9", "URL https://evil.example/jira is not whitelisted"},
            {"https://test.atlassian.net", "10.1.2.3", "IP source 10.1.2.3 is not whitelisted"}};
        for (String[] c : refused) {
            HttpResponse<String> answer = install("client-r", "s", c[0], c[1]);
            assertEquals("{\"error\": \"AtlassianPluginTestInstanceException\"}", answer.body());
            // reduce((a, b) -> b) keeps the last entry, which is the ticket this iteration opened.
            String description = tickets().entrySet().stream().reduce((a, b) -> b).get().getValue().getAsJsonObject()
                .getAsJsonObject("requestFieldValues").get("description").getAsString();
            assertTrue(description.startsWith("We REFUSED AN INSTALLATION!") && description.contains(c[2]), description);
        }
        // Three refusals, three tickets: each refusal opens its own ticket.
        assertEquals(3, tickets().size());
        // the base URL of automated tests passes the checks only when the setting names it
        assertEquals(400, install("client-d", "s", "http://dummy.net/jira", "10.1.2.3").statusCode());
        assertEquals(4, tickets().size());
        // With the setting naming this exact URL, the same install passes and opens no ticket. The
        // finally block clears the property so later tests still get the checks.
        System.setProperty(AtlassianPlugin.TEST_BASE_URL_SETTING, "http://dummy.net/jira");
        try {
            assertEquals(200, install("client-d", "s", "http://dummy.net/jira", "10.1.2.3").statusCode());
        } finally {
            System.clearProperty(AtlassianPlugin.TEST_BASE_URL_SETTING);
        }
        assertEquals(4, tickets().size());

        String body = payload("client-x", "s", "https://test.atlassian.net");
        // No token, then a token signed for another audience: both are rejected with 401 before
        // any row is written.
        assertEquals(401, post("/installed", null, "104.192.0.9", body).statusCode());
        assertEquals(401, post("/installed", hosts.signInstall("https://other.example", "client-x"), "104.192.0.9", body).statusCode());
        // A fresh 2048-bit key pair carries the stub's key id, but its signature cannot match the
        // stub's key, so the install is refused.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String forged = JWT.create().withKeyId(Atlassian.KID).withIssuer("client-x").withAudience(ADDON)
            .sign(Algorithm.RSA256(null, (RSAPrivateKey) generator.generateKeyPair().getPrivate()));
        assertEquals(401, post("/installed", forged, "104.192.0.9", body).statusCode());
        // The only stored row is client-d; neither the refused installs nor the rejected tokens
        // added one.
        assertEquals("1", query("SELECT count(*) FROM plugin_instance"));
    }

    @Test
    void uninstallMarksAndEnableClears() throws Exception {
        int id = installTest();
        // Sent without a token. The uninstall sets unInstalledAt and opens a second ticket.
        assertEquals(200, post("/uninstalled", null, null, "{\"clientKey\":\"client-1\",\"baseUrl\":\"https://test.atlassian.net\"}").statusCode());
        assertNotNull(details(id).unInstalledAt);
        assertEquals(2, tickets().size());
        // enabled clears the uninstall mark and stores the new plugins version.
        assertEquals(200, post("/enabled", null, null, "{\"clientKey\":\"client-1\",\"pluginsVersion\":\"2.0\"}").statusCode());
        assertNull(details(id).unInstalledAt);
        assertEquals("2.0", details(id).pluginsVersion);
        for (String path : new String[] {"/uninstalled", "/enabled"}) {
            // An unknown client key gets the same error body on both endpoints.
            assertEquals("{\"error\": \"AtlassianPluginUnknownInstanceException\"}", post(path, null, null, "{\"clientKey\":\"nope\"}").body());
        }

        // the shared secret of their payloads isn't logged
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (String path : new String[] {"/uninstalled", "/enabled"}) {
                assertEquals(200, post(path, null, null, "{\"clientKey\":\"client-1\",\"sharedSecret\":\"" + SECRET + "\"}").statusCode());
            }
        } finally {
            System.setErr(err);
        }
        // The log must show the secret's key with the placeholder (set) and never the secret
        // itself.
        assertTrue(log.toString().contains("\"sharedSecret\":\"(set)\"") && !log.toString().contains(SECRET), log.toString());
    }

    HttpResponse<String> license(String token, boolean header) throws Exception {
        // With header false the token goes in the jwt query parameter. A null token with header
        // false sends no token at all.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + "/license" + (header || token == null ? "" : "?jwt=" + token)));
        if (header) {
            request.header("Authorization", "JWT " + token);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String token(String secret, String issuer, long expiresInSeconds) {
        // issuedAt is set five minutes back (300000 ms). A negative expiresInSeconds gives a token
        // that has already expired, e.g. -60 expires one minute ago.
        return JWT.create().withIssuer(issuer).withIssuedAt(new Date(System.currentTimeMillis() - 300000))
            .withExpiresAt(new Date(System.currentTimeMillis() + expiresInSeconds * 1000)).sign(Algorithm.HMAC256(secret));
    }

    @Test
    void signedRequestsAreCheckedAndGetTheLicence() throws Exception {
        installTest();
        // Moves last contact a day back so the check at 445 can see the licence call refresh it.
        sql("UPDATE plugin_instance SET pi_last_contact = now() - interval '1 day'");
        // The query string hash covers GET on /license with no parameters, the same request
        // license sends.
        String good = Jwt.buildJwtWithQsh(SECRET, "client-1", "GET", "/license", new ArrayList<>());
        HttpResponse<String> answer = license(good, false);
        assertEquals(200, answer.statusCode());
        // With no licence set on the stub, the call still returns HTTP 200 and reports the
        // lookup's 404 in the body.
        assertEquals("{\"error\": 404}", answer.body());
        assertEquals("t", query("SELECT pi_last_contact > now() - interval '1 minute' FROM plugin_instance"));

        // a paid licence, set by the test on the Jira stand-in
        JsonObject paid = JsonParser.parseString("{\"active\":true,\"type\":\"COMMERCIAL\",\"supportEntitlementNumber\":\"SEN-7\"}").getAsJsonObject();
        // The licence object is returned unchanged, so the whole JSON is compared. The finally
        // block removes it so the stub data stays as loaded.
        hosts.data.getAsJsonObject("jira").getAsJsonObject("test.atlassian.net").add("license", paid);
        try {
            assertEquals(paid, JsonParser.parseString(license(good, true).body()));
        } finally {
            hosts.data.getAsJsonObject("jira").getAsJsonObject("test.atlassian.net").remove("license");
        }

        // Wrong secret, expired token, no token, malformed token: each gets the same jwt error,
        // whether the token came in the query or the header.
        assertEquals("{\"error\": \"jwt\"}", license(token("wrong", "client-1", 60), false).body());
        assertEquals("{\"error\": \"jwt\"}", license(token(SECRET, "client-1", -60), true).body());
        assertEquals("{\"error\": \"jwt\"}", license(null, false).body());
        assertEquals("{\"error\": \"jwt\"}", license("not.a.token", false).body());
        // Signed with a real secret but issued by an unknown client key, it gets a different error
        // from a bad token.
        assertEquals("{\"error\": \"unknown instance\"}", license(token(SECRET, "client-9", 60), false).body());
    }

    @Test
    void instanceDataAndCounters() throws Exception {
        int id = installTest();
        install("client-2", "t2", "https://other.atlassian.net", "131.103.1.1");
        // Counter 1 and two decrements: the counter ends at 0, not -1.
        sql("UPDATE plugin_instance SET pi_message_counter=1, pi_customer_message='Hello', pi_paying=1 WHERE pi_client_key='client-1'");
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            plugin.recordSen(conn, id, "SEN-42");
            plugin.decrementMessageCounter(conn, id);
            plugin.decrementMessageCounter(conn, id);
            List<InstanceDetails> all = plugin.getAllInstanceDetails(conn);
            assertEquals(2, all.size());
            InstanceDetails first = all.get(0);
            assertEquals(id, first.dbId);
            // Row order follows the ids, so client-1 comes first. banned is 0, paying is true and
            // bypassLicense is false.
            assertEquals(SECRET + " https://test.atlassian.net jira 1.0 Hello 0 0 SEN-42 true false",
                String.join(" ", first.sharedSecret, first.getBaseUrl(), first.productType, first.pluginsVersion,
                    first.customerMessage, "" + first.messageCounter, "" + first.banned, first.sen, "" + first.paying,
                    "" + first.bypassLicense));
            assertEquals("t2", all.get(1).sharedSecret);
            assertNull(all.get(1).sen);
            assertEquals(SECRET, plugin.getSharedSecret(conn, id));
            // An id with no row throws the unknown-instance exception rather than giving null.
            assertThrows(AtlassianPlugin.AtlassianPluginUnknownInstanceException.class, () -> plugin.getSharedSecret(conn, id + 100));
        }

        Path ranges = Path.of("/home/matrix/conf/atlassian_ip_range.txt");
        // The range file must be absent at the start so the defaults apply; the file written below
        // is deleted in finally.
        assertFalse(Files.exists(ranges), "a real range file is there");
        assertEquals(List.of("104.192.", "131.103.", "165.254."), AtlassianPlugin.getValidIpRanges());
        Files.createDirectories(ranges.getParent());
        Files.writeString(ranges, "18.184.\n");
        try {
            // One prefix in the file replaces every default range, so an install from an address
            // in a default range is then refused with 400.
            assertEquals(List.of("18.184."), AtlassianPlugin.getValidIpRanges());
            assertEquals(400, install("client-3", "t3", "https://new.atlassian.net", "104.192.0.9").statusCode());
        } finally {
            Files.delete(ranges);
        }
    }

    @Test
    void uninstallInfoOfTheMonitor() {
        // The monitor gives a stopped event for one site, a started event for the other (given
        // here without a scheme), and null for a site it does not know.
        AtlassianPlugin.MonitorAnswer stopped = AtlassianPlugin.getUninstallInfo("https://test.atlassian.net");
        assertEquals("instance_stopped 2026-12-01T17:30:00Z", stopped.event + " " + stopped.timestamp);
        assertEquals("instance_started", AtlassianPlugin.getUninstallInfo("other.atlassian.net").event);
        assertNull(AtlassianPlugin.getUninstallInfo("none.atlassian.net"));

        InstanceDetails details = new InstanceDetails();
        details.baseUrl = "https://test.atlassian.net";
        // isUinstalled is true only for the site whose monitor event is a stop.
        assertTrue(JiraBackendClient.isUinstalled(details));
        details.baseUrl = "https://other.atlassian.net";
        assertFalse(JiraBackendClient.isUinstalled(details));
    }
}
