/*
 * Stand-in for Slack incoming webhooks (not the real service), on http://127.0.0.1:PORT.
 * The hook paths it accepts come from stubs/slack-hook.json. A POST of {"text": ...} to one of
 * them is kept and answered "ok"; a body without text gets 400 "no_text", an unknown path 404
 * "no_service". A GET on a hook path lists the texts it received, as JSON.
 * Start: java -cp target/test-classes:target/backend-all.jar stubs.SlackHook [port] [data file]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlackHook {

    private static final Gson gson = new Gson();

    public final List<String> texts = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;

    private static class Data {
        List<String> hooks;
    }

    public SlackHook(int port, File dataFile) throws Exception {
        Data data = gson.fromJson(Files.readString(dataFile.toPath()), Data.class);
        server = StubServer.http(port);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (!data.hooks.contains(path)) {
                StubServer.send(ex, 404, "text/plain", "no_service");
            } else if ("GET".equals(ex.getRequestMethod())) {
                StubServer.send(ex, 200, "application/json", gson.toJson(texts));
            } else {
                JsonObject message = null;
                try {
                    message = gson.fromJson(StubServer.body(ex), JsonObject.class);
                } catch (RuntimeException bad) {
                    // answered below like a message without text
                }
                if (message == null || !message.has("text") || message.get("text").isJsonNull()
                        || message.get("text").getAsString().isEmpty()) {
                    StubServer.send(ex, 400, "text/plain", "no_text");
                } else {
                    texts.add(message.get("text").getAsString());
                    StubServer.send(ex, 200, "text/plain", "ok");
                }
            }
        });
    }

    public String url(String hookPath) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + hookPath;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        SlackHook hook = new SlackHook(port, new File(args.length > 1 ? args[1] : "stubs/slack-hook.json"));
        System.out.println("Slack hook stand-in on " + hook.url("/..."));
    }
}
