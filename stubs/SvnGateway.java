/*
 * Stand-in for the Svn gateway service of the Jira add-on (not the real service), on
 * http://127.0.0.1:PORT/rest/1, the address that SvnFeeder's -s option names.
 * Keys and Jira issues come from stubs/svn-gateway.json; the state of each key is kept in memory.
 *   GET    ?key=K                 <rest db_rev="N"/>: the last revision held or skipped to
 *   POST   ?key=K  <commit rev=N> keeps the commit, db_rev becomes N
 *   PUT    ?key=K&revno=N         skips: db_rev becomes N
 *   PUT    ?key=K&repoLabel=..&repoViewer=..&repoViewerSuffix=..   keeps the details
 *   DELETE ?key=K                 forgets the commits of the key, db_rev 0 (the details stay)
 *   GET    /jiracheck?key=K&issue=I   {"exists":..,"status":..,"components":[..]}
 *   GET    /commits?key=K         what the key holds, for a person to read
 * An unknown key or a bad request gets an <error> root.
 * Start: java -cp target/test-classes:target/backend-all.jar stubs.SvnGateway [port] [data file]
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SvnGateway {

    public static class Issue {
        public boolean exists = true;
        public String status;
        public List<String> components = new ArrayList<>();
    }

    private static class Data {
        List<String> keys;
        Map<String, Issue> issues;
    }

    /** What the gateway holds for one key. */
    public static class Repo {
        public int dbRev;
        public final List<String> commits = new ArrayList<>();
        public final Map<String, String> details = new TreeMap<>();
    }

    public final Map<String, Repo> repos = new HashMap<>();
    private final Map<String, Issue> issues;
    public final HttpServer server;

    public SvnGateway(int port, File dataFile) throws Exception {
        Data data = new Gson().fromJson(Files.readString(dataFile.toPath()), Data.class);
        for (String key : data.keys) {
            repos.put(key, new Repo());
        }
        issues = data.issues;
        server = StubServer.http(port);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException bad) {
                StubServer.send(ex, 400, "text/xml", "<error>Bad request: " + bad.getMessage() + "</error>");
            }
        });
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StubServer.query(ex);
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Repo repo = repos.get(query.get("key"));
        if (repo == null) {
            StubServer.send(ex, 404, "text/xml", "<error>Unknown key " + query.get("key") + "</error>");
        } else if (path.endsWith("/jiracheck") && method.equals("GET")) {
            Issue issue = issues.get(query.get("issue"));
            if (issue == null) {
                issue = new Issue();
                issue.exists = false;
            }
            StubServer.send(ex, 200, "application/json", new Gson().toJson(issue));
        } else if (path.endsWith("/commits") && method.equals("GET")) {
            StubServer.send(ex, 200, "text/xml", "<commits db_rev=\"" + repo.dbRev + "\" details=\"" + repo.details
                + "\">" + String.join("", repo.commits) + "</commits>");
        } else if (method.equals("GET")) {
            rest(ex, repo);
        } else if (method.equals("POST")) {
            String body = StubServer.body(ex);
            Element commit;
            try {
                commit = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body))).getDocumentElement();
            } catch (Exception bad) {
                throw new IllegalArgumentException("not XML");
            }
            if (!commit.getNodeName().equals("commit")) {
                throw new IllegalArgumentException("no commit");
            }
            repo.commits.add(body);
            repo.dbRev = Integer.parseInt(commit.getAttribute("rev"));
            rest(ex, repo);
        } else if (method.equals("PUT") && query.containsKey("revno")) {
            repo.dbRev = Integer.parseInt(query.get("revno"));
            rest(ex, repo);
        } else if (method.equals("PUT")) {
            for (String name : new String[] {"repoLabel", "repoViewer", "repoViewerSuffix"}) {
                if (query.containsKey(name)) {
                    repo.details.put(name, query.get(name));
                }
            }
            rest(ex, repo);
        } else if (method.equals("DELETE")) {
            repo.commits.clear();
            repo.dbRev = 0;
            rest(ex, repo);
        } else {
            throw new IllegalArgumentException(method);
        }
    }

    private static void rest(HttpExchange ex, Repo repo) throws IOException {
        StubServer.send(ex, 200, "text/xml", "<rest db_rev=\"" + repo.dbRev + "\"/>");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/1";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
        SvnGateway gateway = new SvnGateway(port, new File(args.length > 1 ? args[1] : "stubs/svn-gateway.json"));
        System.out.println("Svn gateway stand-in on " + gateway.url());
    }
}
