/*
 * Stand-in for a Matrix instance's REST API (not the real server), on https://127.0.0.1:PORT/rest/1,
 * reached as https://test.company.example:PORT/rest/1 through the hosts file of StubServer.
 * Users, projects, categories (fields and folder tree) and items come from stubs/matrix.json and
 * are kept in memory:
 *   GET /rest/1/PROJECT/cat/CATEGORY   {"fieldList": [...], "folder": {...}}
 *   GET /rest/1/PROJECT/item/REF       {"title", "fieldValList": {"fieldVal": [...]}, "labels", "itemHistoryList"}
 *   PUT /rest/1/PROJECT/item/REF       {"title", "reason", "fieldValList", "labels"}: stores them, and the reason
 *                                      in the item's history; an item with "locked": true refuses (409)
 * Wrong credentials (401) and an unknown project, category or item (404) get {"displayError": ...}.
 * Start: java -cp target/test-classes:target/backend-all.jar stubs.Matrix [port] [data file]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class Matrix {

    private static final Gson gson = new Gson();

    private static class Project {
        Map<String, JsonObject> categories;
        Map<String, JsonObject> items;
    }

    private static class Data {
        Map<String, String> users;
        Map<String, Project> projects;
    }

    private final Data data;
    public final HttpsServer server;

    public Matrix(int port, File dataFile) throws Exception {
        data = gson.fromJson(Files.readString(dataFile.toPath()), Data.class);
        server = StubServer.https(port);
        server.createContext("/rest/1/", this::handle);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String user = user(ex);
        if (user == null) {
            error(ex, 401, "Authentication failed");
            return;
        }
        String[] path = ex.getRequestURI().getRawPath().substring("/rest/1/".length()).split("/");
        Project project = data.projects.get(URLDecoder.decode(path[0], StandardCharsets.UTF_8));
        if (project == null || path.length != 3) {
            error(ex, 404, "Unknown project or call");
            return;
        }
        String name = URLDecoder.decode(path[2], StandardCharsets.UTF_8);
        JsonObject found = path[1].equals("cat") ? project.categories.get(name)
            : path[1].equals("item") ? project.items.get(name) : null;
        if (found == null) {
            error(ex, 404, "Unknown " + path[1] + " " + name);
        } else if (ex.getRequestMethod().equals("GET")) {
            StubServer.send(ex, 200, "application/json", found.toString());
        } else if (ex.getRequestMethod().equals("PUT") && path[1].equals("item")) {
            if (found.has("locked") && found.get("locked").getAsBoolean()) {
                error(ex, 409, "Item " + name + " is locked");
                return;
            }
            JsonObject update = gson.fromJson(StubServer.body(ex), JsonObject.class);
            for (String member : new String[] {"title", "fieldValList", "labels"}) {
                found.add(member, update.get(member));
            }
            if (!found.has("itemHistoryList")) {
                found.add("itemHistoryList", gson.fromJson("{\"itemHistory\": []}", JsonObject.class));
            }
            JsonArray history = found.getAsJsonObject("itemHistoryList").getAsJsonArray("itemHistory");
            JsonObject entry = new JsonObject();
            entry.addProperty("version", history.size() + 2);
            entry.addProperty("createdByUserLogin", user);
            entry.add("reason", update.get("reason"));
            history.add(entry);
            StubServer.send(ex, 200, "application/json", found.toString());
        } else {
            error(ex, 405, "Not allowed");
        }
    }

    /** The user of a good basic authentication, else null. */
    private String user(HttpExchange ex) {
        String[] pair = StubServer.basicAuth(ex);
        return pair != null && pair[1].equals(data.users.get(pair[0])) ? pair[0] : null;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("displayError", message);
        StubServer.send(ex, status, "application/json", error.toString());
    }

    /** An item as the instance holds it now. */
    public synchronized JsonObject item(String project, String itemRef) {
        return data.projects.get(project).items.get(itemRef).deepCopy();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        new Matrix(port, new File(args.length > 1 ? args[1] : "stubs/matrix.json"));
        System.out.println("Matrix stand-in on https://test.company.example:" + port + "/rest/1");
    }
}
