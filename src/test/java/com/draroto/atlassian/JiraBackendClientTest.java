/*
 * Calls each JiraBackendClient method against the stubs.Atlassian server twice: with a client
 * built from the add-on key alone, and with one built from a user name and API token. Both must
 * get the same answers. The stub data is loaded once per class and shared by every test; some
 * tests change it by adding comments, attachments and customers or removing issues. Two
 * InstanceDetails fixtures are rebuilt before each test: one site has an admin user, the other has
 * none, and the user crawl depends on that difference.
 */
package com.draroto.atlassian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.draroto.atlassian.jirastruct.CommentList;
import com.draroto.atlassian.jirastruct.Issue;
import com.draroto.atlassian.jirastruct.JiraAlias;
import com.draroto.atlassian.jirastruct.ProjectWithIssueTypes;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Atlassian;

/**
 * Each call as the add-on (JWT with qsh) and as a user (basic auth), on the Jira stand-in.
 */
class JiraBackendClientTest {

    /**
     * Started once for the class; its data changes across tests and is never reloaded.
     */
    static Atlassian hosts;
    InstanceDetails test;
    InstanceDetails other;

    @BeforeAll
    static void start() throws Exception {
        hosts = new Atlassian(443, new File("stubs/atlassian.json"));
    }

    @AfterAll
    static void stop() {
        hosts.server.stop(0);
    }

    @BeforeEach
    void instances() {
        test = new InstanceDetails();
        test.baseUrl = "https://test.atlassian.net";
        test.sharedSecret = "jira-secret-test";
        test.adminUser = "admin1";
        other = new InstanceDetails();
        other.baseUrl = "https://other.atlassian.net";
        // other has no adminUser, which sends the crawl in usersAndTheirCrawl down its fallback
        // path.
        other.sharedSecret = "jira-secret-other";
    }

    static List<JiraBackendClient> clients() {
        // The add-on client comes first, then the user-and-token client.
        return List.of(new JiraBackendClient("com.draroto.svn-gateway"), new JiraBackendClient("admin1@customer.example", "api-token-1"));
    }

    static List<String> names(List<String[]> users) {
        // Joins each user array with '|', so {a, b, c} becomes a|b|c, which makes list comparisons
        // readable.
        List<String> ret = new ArrayList<>();
        for (String[] user : users) {
            ret.add(String.join("|", user));
        }
        return ret;
    }

    @Test
    void issueWithChangelogAndAliases() throws Exception {
        for (JiraBackendClient client : clients()) {
            // Issue id 10001 gives PROJ-1; the changelog getters report the last history entry,
            // and the alias list holds one entry from another project.
            Issue issue = client.jsonToIssue(client.getIssueDetailsJson(test, "10001"));
            assertEquals("PROJ-1 Pump fails In Progress", issue.getKey() + " " + issue.fields.getSummary() + " " + issue.fields.getStatus().name);
            assertEquals(101, issue.getChangelog().getLastHistoryId());
            assertEquals("Carol Coder", issue.getChangelog().getLastAuthor());
            assertEquals("2026-11-05T12:00:00.000+0000", issue.getChangelog().getLastCreated());
            List<JiraAlias> aliases = issue.getAliasList();
            assertEquals(1, aliases.size());
            assertEquals("10005 OLD-7", aliases.get(0).project + " " + aliases.get(0).key);

            // A proxy request whose methods return 10003 for calls whose first argument is
            // issueId, and null otherwise; it gives the id overload its parameter without a
            // servlet container.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "issueId".equals(args[0]) ? "10003" : null);
            assertEquals("DOC-1", client.jsonToIssue(client.getIssueDetailsJson(test, request)).key);
        }
    }

    @Test
    void commentsRenderedOrNot() throws Exception {
        for (JiraBackendClient client : clients()) {
            // true adds renderedBody as HTML next to the raw body; false leaves renderedBody null.
            CommentList rendered = client.jsonToCommentList(client.getIssueCommentsJson(test, "PROJ-1", true));
            assertEquals("First look <p>First look</p> Bob Builder", rendered.comments.get(0).body + " "
                + rendered.comments.get(0).renderedBody + " " + rendered.comments.get(0).author.displayName);
            CommentList raw = client.jsonToCommentList(client.getIssueCommentsJson(test, "PROJ-1", false));
            assertEquals(1, raw.total);
            assertNull(raw.comments.get(0).renderedBody);
        }
    }

    @Test
    void projectsMetaAndAddonState() throws Exception {
        for (JiraBackendClient client : clients()) {
            ProjectWithIssueTypes project = client.getProjectWithIssueTypes(test, "10000");
            assertEquals("PROJ Bug", project.getKey() + " " + project.getIssueTypes().get(0).name);
            // A project's aliases list the project key itself first, then its older keys.
            assertEquals(List.of("PROJ", "OLD"), client.getProjectAliases(test, "PROJ"));
            assertEquals("PROJ DOC", client.getAllProjects(test).get(0).key + " " + client.getAllProjects(test).get(1).key);
            // The second project in the create metadata is DOC, with Task as its first issue type.
            ProjectWithIssueTypes meta = client.getCreateMeta(test).projects.get(1);
            assertEquals("DOC Task", meta.getKey() + " " + meta.getIssueTypes().get(0).name);
            assertEquals("ENABLED 1.0.0", client.getAddonState(test).state + " " + client.getAddonState(test).version);
        }
    }

    @Test
    void usersAndTheirCrawl() throws Exception {
        for (JiraBackendClient client : clients()) {
            assertEquals("Bob Builder", client.getUserDetails(test, "bob").getDisplayName());
            assertEquals("carol", client.getUserDetailsFromAccountId(test, "acc-3").getName());
            // The two latest issues come newest first.
            assertEquals("PROJ-2 PROJ-1", client.getLastIssues(test, 2).getIssues().get(0).key + " " + client.getLastIssues(test, 2).issues.get(1).key);
        }
        // On the site with an admin user, the crawl finds three users, in this order.
        assertEquals(List.of("admin1|admin1@customer.example|Ada Admin", "bob|bob@customer.example|Bob Builder",
            "carol|carol@customer.example|Carol Coder"), names(new JiraBackendClient("com.draroto.svn-gateway").crawlGetSomeUsers(test, 10)));
        // no admin user, nobody assignable: the assignee, then the reporter searches, which pass
        // over OPS-5, whose reporter has no name
        assertEquals(List.of("pete|pete@customer.example|Pete Ops", "olga|olga@customer.example|Olga Ops",
            "quinn|quinn@customer.example|Quinn", "rita|rita@customer.example|Rita"),
            names(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new JiraBackendClient("com.draroto.svn-gateway").crawlGetSomeUsers(other, 10))));
        // A limit of 2 cuts the crawl short at two users.
        assertEquals(2, new JiraBackendClient("com.draroto.svn-gateway").crawlGetSomeUsers(other, 2).size());
        assertEquals(List.of("dave|dave@customer.example|Dave Dev"),
            names(new JiraBackendClient("com.draroto.svn-gateway").getUsersFromLastIssues(test, 1)));
    }

    @Test
    void writesAttachmentsAndRemoval(@TempDir Path dir) throws Exception {
        // Five bytes, which the attachment answer reports as size 5.
        File file = dir.resolve("report.txt").toFile();
        Files.writeString(file.toPath(), "hello");
        JsonArray issues = hosts.data.getAsJsonObject("jira").getAsJsonObject("test.atlassian.net").getAsJsonArray("issues");
        for (JiraBackendClient client : clients()) {
            // A null query argument sends no query string; creating a comment gives 201, read from
            // lastStatus.
            String answer = client.postRest(test, "/rest/api/2/issue/PROJ-2/comment", null, "{\"body\":\"Seen\"}");
            assertEquals(201, client.lastStatus);
            assertTrue(answer.contains("\"body\":\"Seen\""), answer);
            // An update answers 204 with an empty body, and the new summary is visible on the next
            // read.
            assertEquals("", client.putRest(test, "/rest/api/2/issue/PROJ-2", null, "{\"fields\":{\"summary\":\"Louder\"}}"));
            assertEquals(204, client.lastStatus);
            assertEquals("Louder", client.jsonToIssue(client.getIssueDetailsJson(test, "PROJ-2")).fields.summary);
            // An unknown path still returns normally; the 404 and its message appear only in
            // lastStatus and lastStatusMessage.
            client.getMiscRest(test, "/rest/api/2/nothing", "a=b%20c");
            assertEquals("404 Not Found", client.lastStatus + " " + client.lastStatusMessage);

            client.addAttachmentToIssue(test, file, "PROJ-1");
            assertEquals(200, client.lastStatus);
            assertEquals("[{\"filename\":\"report.txt\",\"size\":5}]", client.lastRet);
        }
        // Each client attached the file once, so PROJ-1 holds two attachments after the loop.
        assertEquals(2, issues.get(0).getAsJsonObject().getAsJsonArray("attachments").size());
        // removeIssue gives the status as a string; each client removes one issue, leaving one.
        assertEquals("204", new JiraBackendClient("com.draroto.svn-gateway").removeIssue(test, "DOC-1"));
        assertEquals("204", new JiraBackendClient("admin1@customer.example", "api-token-1").removeIssue(test, "PROJ-2"));
        assertEquals(1, issues.size());

        JiraBackendClient wrong = new JiraBackendClient("admin1@customer.example", "wrong");
        // A wrong API token gets 401 from the stub.
        wrong.getMiscRest(test, "/rest/api/2/project", null);
        assertEquals(401, wrong.lastStatus);
    }

    @Test
    void queryStringHashOfTheJwt() throws Exception {
        JiraBackendClient client = new JiraBackendClient("com.draroto.svn-gateway");
        // A lowercase method, a trailing slash, unsorted parameters and a jwt parameter test how
        // the hash input is normalised.
        String token = client.computeJwt("jira-secret-test", "get", "/rest/api/2/search/", "maxResults=5&jql=order%20by%20x&fields=a,b&jwt=old");
        assertEquals("com.draroto.svn-gateway", JWT.decode(token).getIssuer());
        // Expected input: the method is upper-cased, the trailing slash is dropped, the jwt
        // parameter is removed, and the rest are sorted by name and joined with &. The comma
        // becomes %2C while %20 stays as it is. The result is hashed with SHA-256 in hex.
        assertEquals(DigestUtils.sha256Hex("GET&/rest/api/2/search&fields=a%2Cb&jql=order%20by%20x&maxResults=5"),
            JWT.decode(token).getClaim("qsh").asString());
        assertTrue(JWT.decode(token).getExpiresAt().after(JWT.decode(token).getIssuedAt()));
    }

    @Test
    void serviceDeskRequestsCommentsAndCustomers() throws Exception {
        JsonObject desk = hosts.data.getAsJsonObject("serviceDesk");
        ServiceDesk serviceDesk = new ServiceDesk();
        ServiceDesk.CreateRequestPayload create = new ServiceDesk.CreateRequestPayload();
        create.summary = "Pump question";
        create.description = "How fast?";
        create.matrixUrl = "https://test.company.example";
        create.email = "ann@customer.example";
        create.matrixVersion = "2.3";
        create.matrixItem = "REQ-1";
        // Sent with the support account's user name and password. The stub keeps the request under
        // the returned key: raised for the payload's email, with type 4, and with the matrix URL,
        // version and item in numbered custom fields.
        String key = serviceDesk.createServiceDeskRequest("support", "jsdpass", ServiceDesk.REQUEST_TYPE_MEDICAL, create, "matrix");
        JsonObject request = desk.getAsJsonObject("requests").getAsJsonObject(key);
        assertEquals("ann@customer.example 4 Pump question https://test.company.example", request.get("raiseOnBehalfOf").getAsString()
            + " " + request.get("requestTypeId").getAsString() + " " + request.getAsJsonObject("requestFieldValues").get("summary").getAsString()
            + " " + request.getAsJsonObject("requestFieldValues").get("customfield_11007").getAsString());
        assertEquals("{\"customfield_11100\":\"2.3\",\"customfield_11104\":\"REQ-1\"}", request.get("fields").toString());
        assertEquals("[{\"set\":{\"id\":\"10201\"}}]", request.getAsJsonObject("update").get("customfield_11700").toString());

        create.email = "staff@helpdesk.example";
        // An email from the helpdesk's own domain is raised on behalf of the support address
        // instead.
        key = serviceDesk.createServiceDeskRequest("support", "jsdpass", ServiceDesk.REQUEST_TYPE_SVN, create, "svn_gateway");
        assertEquals("support@helpdesk.example", desk.getAsJsonObject("requests").getAsJsonObject(key).get("raiseOnBehalfOf").getAsString());

        String comment = serviceDesk.postComment("support", "jsdpass", key, "We look at it");
        assertTrue(comment.contains("\"body\":\"We look at it\",\"public\":true"), comment);

        // Each added customer's email comes back lower-cased.
        for (int i = 0; i < 50; i++) {
            assertEquals("user" + i + "@customer.example", serviceDesk.addCustomer("support", "jsdpass", "User" + i + "@Customer.example").emailAddress);
        }
        ArrayList<JSDCustomer> customers = serviceDesk.getCustomers("support", "jsdpass", 1);
        // 52 customers: the 50 just added plus two the stub already held.
        assertEquals(52, customers.size());
        assertEquals("Bob", customers.get(1).displayName);

        create.email = "BOB@customer.example";
        // Given the customer list, an email that matches a customer with different case is raised
        // on behalf of that customer's id.
        key = serviceDesk.createServiceDeskRequest("support", "jsdpass", ServiceDesk.REQUEST_TYPE_MEDICAL, create, "matrix", customers);
        assertEquals("qm:customer:2", desk.getAsJsonObject("requests").getAsJsonObject(key).get("raiseOnBehalfOf").getAsString());
        create.email = "new@customer.example";
        // An email not in the list creates customer 53 and is raised on behalf of its new id.
        key = serviceDesk.createServiceDeskRequest("support", "jsdpass", ServiceDesk.REQUEST_TYPE_MEDICAL, create, "matrix", customers);
        assertEquals("qm:customer:53", desk.getAsJsonObject("requests").getAsJsonObject(key).get("raiseOnBehalfOf").getAsString());
        assertEquals(53, desk.getAsJsonArray("customers").size());
    }
}
