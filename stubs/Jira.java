/*
 * Stand-in for a Jira Cloud instance's REST API (not the real product), served by stubs.Atlassian
 * for the Jira host names of stubs/atlassian.json, from the instance's data there:
 * issues (with changelog and comments), projects (issue types, keys, assignable users), users,
 * the add-on's state and licence. A call needs basic authentication of one of its basicAuth users,
 * or a JWT (header or jwt parameter) signed with its sharedSecret whose qsh matches the call.
 * It keeps attachments and deletes issues; its search applies the conditions "F != null",
 * "F != 'name'" (the accountId of a user with no name), "issue != id" joined by "and", then
 * "order by F [asc|desc]", and maxResults.
 */
package stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers one HTTP call per object: handle builds one for the exchange, checks the credentials
 * first, then routes by path to a branch that reads or changes the instance's JSON in place, so
 * edits, comments, attachments and deletions show in later calls. Unlike Jira, most answers carry
 * only a few of the members Jira gives, picked from the stored data.
 */
class Jira {

    private static final Gson gson = new Gson();

    private final JsonObject instance;
    private final HttpExchange ex;
    private final String path;
    private final String method;
    private final Map<String, String> query;

    private Jira(JsonObject instance, HttpExchange ex) {
        this.instance = instance;
        this.ex = ex;
        this.path = ex.getRequestURI().getPath();
        this.method = ex.getRequestMethod();
        this.query = StubServer.query(ex);
    }

    static void handle(JsonObject instance, HttpExchange ex) throws IOException {
        new Jira(instance, ex).handle();
    }

    private void send(int status, JsonElement json) throws IOException {
        StubServer.send(ex, status, "application/json", json == null ? "" : json.toString());
    }

    private void error(int status, String message) throws IOException {
        StubServer.send(ex, status, "application/json", "{\"errorMessages\": [\"" + message + "\"]}");
    }

    private void handle() throws IOException {
        String refused = authenticate();
        if (refused != null) {
            error(401, refused);
            return;
        }
        Matcher issuePath = Pattern.compile("/rest/api/2/issue/([^/]+)(/comment|/attachments)?").matcher(path);
        if (path.equals("/rest/atlassian-connect/latest/license")) {
            if (instance.has("license")) {
                send(200, instance.get("license"));
            } else {
                error(404, "No licence");
            }
        } else if (path.startsWith("/rest/atlassian-connect/latest/addons/")) {
            send(200, instance.get("addon"));
        } else if (path.equals("/rest/api/2/project")) {
            JsonArray projects = new JsonArray();
            for (JsonElement p : instance.getAsJsonArray("projects")) {
                projects.add(pick(p.getAsJsonObject(), "id", "key", "name"));
            }
            send(200, projects);
        } else if (path.startsWith("/rest/api/2/project/")) {
            JsonObject project = find("projects", path.substring("/rest/api/2/project/".length()));
            if (project == null) {
                error(404, "No project");
            } else {
                JsonObject answer = pick(project, "id", "key", "name", "issueTypes");
                // Only an expand of exactly projectKeys adds them here, whereas Jira also takes a
                // comma-separated list of expands.
                if ("projectKeys".equals(query.get("expand"))) {
                    answer.add("projectKeys", project.get("projectKeys"));
                }
                send(200, answer);
            }
        } else if (path.equals("/rest/api/2/issue/createmeta")) {
            JsonArray projects = new JsonArray();
            for (JsonElement p : instance.getAsJsonArray("projects")) {
                JsonObject project = pick(p.getAsJsonObject(), "id", "key", "name");
                project.add("issuetypes", p.getAsJsonObject().get("issueTypes"));
                projects.add(project);
            }
            JsonObject answer = new JsonObject();
            answer.add("projects", projects);
            send(200, answer);
        } else if (path.equals("/rest/api/2/user")) {
            JsonObject user = query.containsKey("accountId") ? user("accountId", query.get("accountId")) : user("key", query.get("key"));
            if (user == null) {
                error(404, "No user");
            } else {
                send(200, user);
            }
        } else if (path.equals("/rest/api/2/user/assignable/search")) {
            JsonArray users = new JsonArray();
            JsonObject project = find("projects", query.get("project"));
            if (project != null) {
                for (JsonElement name : project.getAsJsonArray("assignable")) {
                    users.add(user("name", name.getAsString()));
                }
            }
            send(200, users);
        } else if (path.equals("/rest/api/2/search")) {
            JsonObject search = method.equals("POST") ? gson.fromJson(StubServer.body(ex), JsonObject.class) : new JsonObject();
            String jql = search.has("jql") ? search.get("jql").getAsString() : query.getOrDefault("jql", "");
            int max = search.has("maxResults") ? search.get("maxResults").getAsInt() : Integer.parseInt(query.getOrDefault("maxResults", "50"));
            search(jql, max);
        } else if (issuePath.matches()) {
            JsonObject issue = find("issues", issuePath.group(1));
            if (issue == null) {
                error(404, "Issue does not exist");
            } else if (issuePath.group(2) == null) {
                issue(issue);
            } else if (issuePath.group(2).equals("/comment")) {
                comment(issue);
            } else if (method.equals("POST")) {
                attach(issue);
            } else {
                error(405, "Method not allowed");
            }
        } else {
            error(404, "No such call");
        }
    }

    /** Null when the call is authenticated, else why not. */
    private String authenticate() throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = query.get("jwt");
        if (auth != null && auth.startsWith("Basic ")) {
            return Atlassian.basicAuth(ex, instance.getAsJsonObject("basicAuth")) ? null : "Wrong user or password";
        }
        if (auth != null && auth.startsWith("JWT ")) {
            token = auth.substring(4);
        }
        if (token == null) {
            return "No authentication";
        }
        try {
            DecodedJWT jwt = JWT.require(Algorithm.HMAC256(instance.get("sharedSecret").getAsString())).build().verify(token);
            return qsh().equals(jwt.getClaim("qsh").asString()) ? null : "Wrong qsh";
        } catch (Exception e) {
            return "Wrong JWT: " + e.getMessage();
        }
    }

    /** The query string hash of this call, as Atlassian Connect defines it. */
    private String qsh() throws IOException {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> param : query.entrySet()) {
            if (!param.getKey().equals("jwt")) {
                sorted.put(encode(param.getKey()), encode(param.getValue()));
            }
        }
        List<String> pairs = new ArrayList<>();
        sorted.forEach((name, value) -> pairs.add(name + "=" + value));
        String canonical = method + "&" + (path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path)
            + "&" + String.join("&", pairs);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static JsonObject pick(JsonObject from, String... members) {
        JsonObject ret = new JsonObject();
        for (String member : members) {
            if (from.has(member)) {
                ret.add(member, from.get(member));
            }
        }
        return ret;
    }

    /** The element of a list of the data by its id or key. */
    private JsonObject find(String list, String idOrKey) {
        for (JsonElement e : instance.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsString().equals(idOrKey) || o.get("key").getAsString().equals(idOrKey)) {
                return o;
            }
        }
        return null;
    }

    private JsonObject user(String member, String value) {
        for (JsonElement e : instance.getAsJsonArray("users")) {
            if (e.getAsJsonObject().has(member) && e.getAsJsonObject().get(member).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private void issue(JsonObject issue) throws IOException {
        if (method.equals("DELETE")) {
            instance.getAsJsonArray("issues").remove(issue);
            send(204, null);
        } else if (method.equals("PUT")) {
            // The fields sent replace the stored ones as given, with no check against the issue
            // type and no handling of an update member, though Jira does both.
            JsonObject edit = gson.fromJson(StubServer.body(ex), JsonObject.class);
            if (edit.has("fields")) {
                for (Map.Entry<String, JsonElement> field : edit.getAsJsonObject("fields").entrySet()) {
                    issue.getAsJsonObject("fields").add(field.getKey(), field.getValue());
                }
            }
            send(204, null);
        } else {
            JsonObject answer = pick(issue, "id", "key", "self", "fields");
            if ("changelog".equals(query.get("expand"))) {
                answer.add("changelog", issue.get("changelog"));
            }
            send(200, answer);
        }
    }

    private void comment(JsonObject issue) throws IOException {
        JsonObject comments = issue.getAsJsonObject("fields").getAsJsonObject("comment");
        if (method.equals("POST")) {
            JsonObject comment = gson.fromJson(StubServer.body(ex), JsonObject.class);
            // Ids here count the issue's comments from 1, and the stored comment is the body as
            // posted, with no author or created date such as Jira adds.
            comment.addProperty("id", "" + (comments.getAsJsonArray("comments").size() + 1));
            comments.getAsJsonArray("comments").add(comment);
            comments.addProperty("total", comments.getAsJsonArray("comments").size());
            send(201, comment);
            return;
        }
        JsonObject answer = comments.deepCopy();
        if ("renderedBody".equals(query.get("expand"))) {
            for (JsonElement c : answer.getAsJsonArray("comments")) {
                // Wraps the raw body in a paragraph instead of rendering its wiki markup to HTML
                // as Jira does.
                c.getAsJsonObject().addProperty("renderedBody", "<p>" + c.getAsJsonObject().get("body").getAsString() + "</p>");
            }
        }
        send(200, answer);
    }

    private void attach(JsonObject issue) throws IOException {
        if (!"nocheck".equals(ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            error(403, "XSRF check failed");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        JsonArray added = new JsonArray();
        for (String part : body.split(Pattern.quote(boundary))) {
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (name.find() && start > 0) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("filename", name.group(1));
                // Subtracts the 4 bytes of the blank line and the 2 of the line break before the
                // next boundary; the answer gives only filename and size, with no id or content
                // link such as Jira gives.
                attachment.addProperty("size", part.length() - start - 6);
                added.add(attachment);
            }
        }
        if (!issue.has("attachments")) {
            issue.add("attachments", new JsonArray());
        }
        issue.getAsJsonArray("attachments").addAll(added);
        send(200, added);
    }

    /** The user's name, or its accountId when it has none (as a Cloud user may). */
    private static String userName(JsonObject issue, String field) {
        JsonElement user = issue.getAsJsonObject("fields").get(field);
        JsonElement name = user == null || user.isJsonNull() ? null
            : user.getAsJsonObject().has("name") ? user.getAsJsonObject().get("name") : user.getAsJsonObject().get("accountId");
        return name == null ? null : name.getAsString();
    }

    private void search(String jql, int max) throws IOException {
        String conditions = jql;
        Comparator<JsonObject> order = null;
        Matcher orderBy = Pattern.compile("(?i)\\s*order by (\\w+)\\s*(asc|desc)?\\s*$").matcher(jql);
        if (orderBy.find()) {
            conditions = jql.substring(0, orderBy.start());
            String field = orderBy.group(1);
            order = Comparator.comparing(issue -> field.startsWith("updated") ? issue.getAsJsonObject("fields").get("updated").getAsString()
                : userName(issue, field), Comparator.nullsFirst(Comparator.naturalOrder()));
            if ("desc".equalsIgnoreCase(orderBy.group(2))) {
                order = order.reversed();
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : instance.getAsJsonArray("issues")) {
            if (matches(e.getAsJsonObject(), conditions)) {
                found.add(e.getAsJsonObject());
            }
        }
        if (order != null) {
            found.sort(order);
        }
        JsonArray issues = new JsonArray();
        for (JsonObject issue : found.subList(0, Math.min(max, found.size()))) {
            issues.add(pick(issue, "id", "key", "self", "fields"));
        }
        JsonObject answer = new JsonObject();
        // Always 0 in this stub, which ignores a startAt parameter, unlike Jira, which pages from
        // it.
        answer.addProperty("startAt", 0);
        answer.addProperty("maxResults", max);
        answer.addProperty("total", found.size());
        answer.add("issues", issues);
        send(200, answer);
    }

    private static boolean matches(JsonObject issue, String conditions) {
        if (conditions.isBlank()) {
            return true;
        }
        for (String condition : conditions.trim().split("(?i)\\s+and\\s+")) {
            Matcher c = Pattern.compile("(\\w+)\\s*!=\\s*'?([^']*?)'?").matcher(condition.trim());
            if (!c.matches()) {
                // JQL outside this small form throws here, where Jira answers 400 with its error
                // messages.
                throw new IllegalArgumentException("JQL not understood: " + condition);
            }
            String value = c.group(1).equals("issue") ? issue.get("id").getAsString() : userName(issue, c.group(1));
            if (value == null || value.equals(c.group(2))) {
                return false;
            }
        }
        return true;
    }
}
