/*
 * Servlet that sends every request path to one AtlassianPlugin. POST /installed, /uninstalled and
 * /enabled call the matching lifecycle method and answer the instance id as JSON. GET /license
 * first resolves the instance from the request, then answers its licence JSON. The constructor
 * calls plugin.init once on a short-lived connection, and each request then opens and closes its
 * own.
 */
package com.draroto.atlassian.example;

import com.draroto.atlassian.AtlassianPlugin;
import com.draroto.atlassian.ServiceDesk;
import com.draroto.jdbc.JdbcConnection;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example of the web app that uses the add-on back end: the lifecycle requests go to
 * AtlassianPlugin, and GET /license, checked by its JWT, answers the instance's licence JSON. Each
 * request has its own JdbcConnection to the PostgreSQL database named at start.
 * <p>
 * Arguments: port, database name, the add-on's base URL, and optionally the Service Desk user and
 * password.
 */
public class AddonExample extends HttpServlet {

	public static final String ADDON_KEY = "com.draroto.svn-gateway";

	private final AtlassianPlugin plugin;
	private final String dbName;

	public AddonExample(String dbName, String addonBaseUrl, String jsdUser, String jsdPwd) {
		this.dbName = dbName;
		plugin = new AtlassianPlugin(ADDON_KEY, ServiceDesk.REQUEST_TYPE_SVN, "support@vendor.example", "Svn Gateway", jsdUser, jsdPwd, addonBaseUrl);
		// This connection serves only init and is closed before any request is handled.
		try (JdbcConnection conn = new JdbcConnection(dbName)) {
			plugin.init(conn);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try (JdbcConnection conn = new JdbcConnection(dbName)) {
			int instanceId;
			// A null path info makes this switch throw NullPointerException, which the last catch
			// answers with 400.
			switch (request.getPathInfo()) {
				case "/installed":
					instanceId = plugin.installInstance(conn, request, request.getParameter("user_key"), true, ADDON_KEY, "Svn Gateway", null);
					break;
				case "/uninstalled":
					instanceId = plugin.unInstallInstance(conn, request);
					break;
				case "/enabled":
					instanceId = plugin.enableInstance(conn, request);
					break;
				default:
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
			}
			// For instance id 7 the body is {"instance": 7}.
			answer(response, HttpServletResponse.SC_OK, "{\"instance\": " + instanceId + "}");
		} catch (AtlassianPlugin.AtlassianPluginJwtException e) {
			// A refused JWT answers 401 instead of the generic 400 below.
			answer(response, HttpServletResponse.SC_UNAUTHORIZED, "{\"error\": \"jwt\"}");
		} catch (Exception e) {
			// Only the exception's class name is sent, for example {"error":
			// "IllegalStateException"}, never its message.
			answer(response, HttpServletResponse.SC_BAD_REQUEST, "{\"error\": \"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Any other GET path gets 404 before a database connection is opened.
		if (!"/license".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try (JdbcConnection conn = new JdbcConnection(dbName)) {
			// The id found here selects the instance whose licence is answered on the next line.
			int instanceId = plugin.checkInstance(conn, request);
			answer(response, HttpServletResponse.SC_OK, plugin.getLicenseJson(conn, instanceId, ADDON_KEY));
		} catch (AtlassianPlugin.AtlassianPluginJwtException e) {
			answer(response, HttpServletResponse.SC_UNAUTHORIZED, "{\"error\": \"jwt\"}");
		} catch (AtlassianPlugin.AtlassianPluginUnknownInstanceException e) {
			answer(response, HttpServletResponse.SC_UNAUTHORIZED, "{\"error\": \"unknown instance\"}");
		}
	}

	/**
	 * Status and content type are set before getWriter is called, so the writer takes the UTF-8
	 * charset.
	 */
	private static void answer(HttpServletResponse response, int status, String json) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().write(json);
	}

	/**
	 * Starts the example on 127.0.0.1.
	 */
	public static Server start(int port, AddonExample servlet) throws Exception {
		// Binds only to the loopback address, so the server is not reachable from other hosts.
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(servlet), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// args[0] is the port, args[1] the database, args[2] the base URL, and args[3] and args[4]
		// become null when absent. Fewer than three arguments throw
		// ArrayIndexOutOfBoundsException.
		AddonExample servlet = new AddonExample(args[1], args[2], args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
		// join blocks main until the server stops.
		start(Integer.parseInt(args[0]), servlet).join();
	}
}
