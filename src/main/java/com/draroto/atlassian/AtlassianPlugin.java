/*
 * Records, updates and checks the Jira host instances that install this add-on, keeping one row
 * per instance in the plugin_instance table. The install, uninstall and enable handlers each read
 * a JSON lifecycle body into InstallPayload. Install first checks the JWT, the base URL host
 * suffix and the source IP prefix, then reuses the row matched by client key, else by base URL,
 * else inserts a new one; shared secrets are stored through Security.encrypt. checkInstance serves
 * normal requests: it finds the row from the token's instance claim, verifies the token against
 * the decrypted secret and stamps the last contact. The object keeps lastJwtKey and lastLicense
 * between calls and copies both into every InstanceDetails it builds.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;
import com.draroto.jdbc.JdbcConnection;
import com.draroto.jdbc.JdbcConnection.JdbcPreparedStatement;
import com.draroto.jdbc.JdbcConnection.JdbcStatement;
import com.draroto.lib.FileUtil;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;
import com.draroto.lib.WebUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class AtlassianPlugin {
	/**
	 * Starts as "?". checkInstance sets it before the token's signature is checked, and
	 * getAllInstanceDetails sets it to "/"; getInstanceDetails copies the current value into each
	 * result.
	 */
	private String lastJwtKey = "?";

	/**
	 * Used to encrypt shared secrets on install and to decrypt them in getSharedSecret and
	 * getInstanceDetails.
	 */
	public Security security;
    private final String projectLabel;
    /**
     * Only decides whether checkInstance logs the "lic" parameter; the first constructor sets it
     * to false.
     */
    private final boolean licensed;
    /**
     * Passed to JwtTool.checkJwtForInstall when an install request is checked.
     */
    private final String addonBaseURL;
    /**
     * Service desk credentials; if either this or jsdPwd is empty, createJiraTicket logs an error
     * and creates nothing.
     */
    private final String jsdUser;
    private final String jsdPwd;
    protected final String pluginKey;
	/**
	 * Passed as the request type on every service desk request that createJiraTicket makes.
	 */
	protected final int serviceDeskRequestType;
	/**
	 * Runs the schema check on the given connection; any exception is logged and swallowed, so the
	 * caller is not told whether the check passed.
	 */
	public void init (JdbcConnection conn) {
		DbSchema updater = new DbSchema();
		try {
			updater.check(conn);
		} catch (Exception e) {
			LoggerConfig.getLogger().error("Error ({}) while checking DB schema", e.getMessage());
		}
	}
	/**
	 * Same as the constructor below, with licensed fixed to false.
	 */
	public AtlassianPlugin (String pluginKey, int serviceDeskRequestType,
							String projectMail, String projectLabel, String jsdUser, String jsdPwd, String addonBaseURL) {
		this.projectLabel = projectLabel;
		this.licensed = false;
		security = new Security();
		this.jsdUser = jsdUser;
		this.jsdPwd = jsdPwd;
		this.pluginKey = pluginKey;
		this.addonBaseURL = addonBaseURL;
		this.serviceDeskRequestType = serviceDeskRequestType;
	}
	/**
	 * Stores the settings given; each call also creates a fresh Security for encrypting and
	 * decrypting secrets.
	 */
	public AtlassianPlugin (String pluginKey, int serviceDeskRequestType,
							String projectMail, String projectLabel, boolean licensed, String jsdUser, String jsdPwd,
							String addOnBaseURL) {
		this.projectLabel = projectLabel;
		this.licensed = licensed;
		security = new Security();
		this.jsdUser = jsdUser;
		this.jsdPwd = jsdPwd;
		this.pluginKey = pluginKey;
		this.serviceDeskRequestType = serviceDeskRequestType;
		this.addonBaseURL = addOnBaseURL;
	}

	/**
	 * Wraps SQL failures in this class, which also throws it when an insert returns no generated
	 * id; the test-instance subclass carries a message.
	 */
	public static class AtlassianPluginDBException extends Exception {
		private static final long serialVersionUID = -4243304655152035344L;

        AtlassianPluginDBException () {
			super();
		}
		AtlassianPluginDBException (String m) {
			super(m);
		}
	}
	/**
	 * Thrown when the request body can't be read; the JSON syntax subclass is thrown when the body
	 * parses to null.
	 */
	public static class AtlassianPluginIOException extends Exception {
		private static final long serialVersionUID = -6522754488640611484L;
	}
    /**
     * Thrown when no row matches a client key or base URL; installInstance catches it to fall
     * through to the next lookup.
     */
    public static class AtlassianPluginUnknownInstanceException extends Exception {
		private static final long serialVersionUID = -4000107887381928641L;
	}
    /**
     * checkInstance turns every token failure, and every AtlassianPluginDBException, into this
     * exception.
     */
    public static class AtlassianPluginJwtException extends Exception {
		private static final long serialVersionUID = -7171698152045059741L;
	}
    public static class AtlassianPluginJsonSyntaxException extends AtlassianPluginIOException {
		private static final long serialVersionUID = -2800862192796563429L;
	}
	/**
	 * installInstance throws this for every refused installation, whatever the reason, with the
	 * fixed message below; the real reason goes only into the support ticket.
	 */
	public static class AtlassianPluginTestInstanceException extends AtlassianPluginDBException {
		private static final long serialVersionUID = 2936840582695760190L;

		AtlassianPluginTestInstanceException () {
			super("Refusing installation to the automated tests jira-dev.com");
		}
	}

	/** When we receive the install payload */
	class InstallPayload {
		/**
		 * Gson fills these fields by matching JSON key names, and keys that are absent stay null.
		 * Among them, key, serverVersion and eventType are never read here.
		 */
		String key;
		String clientKey;
		String publicKey;
		String sharedSecret;
		String serverVersion;
		String pluginsVersion;
		String baseUrl;
		String productType;
		String description;
		String eventType;
	}
	/**
	 * Returns pi_id of the first row with this client key. No row gives
	 * AtlassianPluginUnknownInstanceException, and any SQLException becomes
	 * AtlassianPluginDBException.
	 */
	public int getInstance(JdbcConnection conn, String clientKey) throws
		AtlassianPluginDBException, AtlassianPluginUnknownInstanceException {
		try {
			JdbcPreparedStatement get = conn.prepareStatement(
				"SELECT pi_id FROM plugin_instance WHERE pi_client_key=?");
			get.setString(1,  clientKey);
			ResultSet rs = get.executeQuery();
			if (!rs.next()) {
				throw new AtlassianPluginUnknownInstanceException();
			}
			return rs.getInt(1);
		} catch (SQLException e) {
			throw new AtlassianPluginDBException();
		}
	}

	public int getInstanceFromUrl(JdbcConnection conn, String url) throws
		AtlassianPluginDBException, AtlassianPluginUnknownInstanceException {
		try {
			JdbcPreparedStatement get = conn.prepareStatement(
				"SELECT pi_id FROM plugin_instance WHERE pi_base_url=?");
			get.setString(1,  url);
			ResultSet rs = get.executeQuery();
			if (!rs.next()) {
				throw new AtlassianPluginUnknownInstanceException();
			}
			return rs.getInt(1);
		} catch (SQLException e) {
			throw new AtlassianPluginDBException();
		}
	}

	/**
	 * Gson target for the monitor service's JSON reply; getUninstallInfo treats a reply without
	 * event or timestamp as no answer.
	 */
	public static class MonitorAnswer {
		public String id;
		public String instance;
		public String timestamp;
		public String event;
	}

    public static MonitorAnswer getUninstallInfo(String instance) {
		try {
			String res = WebUtil.getTextFromWeb(new URL(
				"https://vendor.example/status/monitor?instance=" + instance.replace("https://", "")));
			Gson gson = new Gson();
			MonitorAnswer ma = gson.fromJson(res, MonitorAnswer.class);
			if (ma.event == null || ma.timestamp == null) return null;
			return ma;
        } catch (Exception ignore) {
        	return null;
		}
	}
	/** Get the shared secret for a given instance
	 * 
	 * @param conn
	 * @param instanceId
	 * @return a String with the shared secret (decrypted)
	 * @throws AtlassianPluginDBException
	 * @throws AtlassianPluginUnknownInstanceException
	 */
	public String getSharedSecret(JdbcConnection conn,  int instanceId) throws
		AtlassianPluginDBException, AtlassianPluginUnknownInstanceException {
		// Throws AtlassianPluginUnknownInstanceException when no row has this id. The stored value
		// passes through security.decrypt before it is returned.
		try {
			JdbcPreparedStatement get = conn.prepareStatement(
				"SELECT pi_shared_secret_enc FROM plugin_instance WHERE pi_id=?");
			get.setInt(1,  instanceId);
			ResultSet rs = get.executeQuery();
			if (!rs.next())
				throw new AtlassianPluginUnknownInstanceException();
			return security.decrypt(rs.getString(1));
		} catch (SQLException e) {
			throw new AtlassianPluginDBException();
		}
	}

	private static final String ATLASSIAN_IP_RANGE_FILE = "/home/matrix/conf/atlassian_ip_range.txt";

	/** Looks on filesystem for the list of valid atlassian IP ranges
	 *
	 * @return array of strings
	 */
	public static ArrayList<String> getValidIpRanges() {
		try {
			LoggerConfig.getLogger().debug("getValidIpRanges() start");
			ArrayList<String> f = FileUtil.readUtf8FileArray(ATLASSIAN_IP_RANGE_FILE);
			LoggerConfig.getLogger().debug("getValidIpRanges() end: f has" + (f == null ? "null" : (f.size() + "elements")));
			return f;
		} catch (Throwable ex) {
			LoggerConfig.getLogger().error("Exc", ex);

			LoggerConfig.getLogger().error("getValidIpRanges() can't read file, sending back default");
			return new ArrayList<String>(Arrays.asList("104.192.", "131.103.", "165.254."));
		}
	}

	/**
	 * The "lic" parameter from the latest successful checkInstance call; getInstanceDetails copies
	 * it into each result.
	 */
	private String lastLicense;

	/** The setting naming the base URL of automated tests, installed with no whitelist check; unset, none is. */
	public static final String TEST_BASE_URL_SETTING = "atlassian.test.base.url";

	public int installInstance(JdbcConnection conn, HttpServletRequest request, String userKeyInstaller,
							   boolean sendSupport, String addOnKey, String addOnVisibleName, String emailFile)
		throws AtlassianPluginDBException, AtlassianPluginIOException, AtlassianPluginJsonSyntaxException,
			AtlassianPluginJwtException {
		try {
			// Lines are appended without their separators, which leaves JSON meaning unchanged.
			StringBuilder jb = new StringBuilder();
			String line = null;
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null) {
				jb.append(line);
			}
			Gson gson = new Gson();
			String payloadString = jb.toString();
			// An empty body parses to null and is reported as a syntax error; malformed JSON makes
			// Gson throw its own unchecked JsonSyntaxException, which is not caught here.
			InstallPayload payload = gson.fromJson(payloadString, InstallPayload.class);
			if (payload == null) {
				throw new AtlassianPluginJsonSyntaxException();
			}
			// The last address of X-Forwarded-For is the one our own proxy appended; the ones
			// before it come from the client. Without the header, the address of the connection.
			String ipAddress = request.getHeader( "X-Forwarded-For" );
			ipAddress = ipAddress == null ? request.getRemoteAddr() : ipAddress.substring(ipAddress.lastIndexOf(',') + 1).trim();
			LoggerConfig.getLogger().info("AtlassianPlugin install from {}", ipAddress);
			LoggerConfig.getLogger().info("  .. clientKey   : {}", payload.clientKey);
			LoggerConfig.getLogger().info("  .. baseUrl     : {}", payload.baseUrl);
			// Only whether a secret is present is logged, never its value.
			LoggerConfig.getLogger().info("  .. sharedSecret: {}", StringUtils.isNotEmpty(payload.sharedSecret) ? "(set)" : "(empty)");
			LoggerConfig.getLogger().info("  .. description : {}", payload.description);
			LoggerConfig.getLogger().info("  .. publicKey   : {}", payload.publicKey);

			// Security: check JWT
			final String jwtoken = getJwtFromRequest(request);
			// Runs before the whitelist and any database work. The token is null when the request
			// has neither a "jwt" parameter nor a "JWT " Authorization header.
			JwtTool.checkJwtForInstall(jwtoken, this.addonBaseURL);

			// Only hosts ending with one of these suffixes are accepted
			String allowedBaseUrls[] = new String[] {
				".atlassian.net",
				".jira.com"
			};
			// ok becomes true only through a suffix match below, and after that it must also pass
			// the IP check.
			boolean ok = false;
			String refuseMessage = "";
			String baseUrl = payload.baseUrl;
			// A missing baseUrl in the payload makes this line throw NullPointerException, which
			// is not caught here.
			if (baseUrl.startsWith("https://")) {
				refuseMessage = "REFUSING installation to this instance. URL " + baseUrl + " is not whitelisted";
				String firstPartBaseUrl = baseUrl.substring("https://".length());
				// keep only the host part, without any path, query or fragment
				firstPartBaseUrl = firstPartBaseUrl.split("[/?#]", 2)[0];
				for (String allowedBaseUrl: allowedBaseUrls) {
					// The leading dot in each suffix means the bare domain itself, e.g.
					// "atlassian.net", does not match.
					if (firstPartBaseUrl.endsWith(allowedBaseUrl))
						ok = true;
				}
			}
			else {
				refuseMessage = "Base URL (" + baseUrl + ") doesn't start with https://";
			}

			if (ok) {
				// The IP check only runs for a whitelisted host. If the range list is null, the
				// host check alone decides.
				ArrayList<String> validIpRanges = getValidIpRanges();
				if (validIpRanges == null) {
					LoggerConfig.getLogger().error("Unable to get list of valid ranges -- so we accept this !!");
				}
				else {
					// Reset so that the source address must also start with one of the listed
					// prefixes.
					ok = false;
					for (String allowedIp : getValidIpRanges()) {
						if (ipAddress.startsWith(allowedIp)) {
							ok = true;
						}
					}
					if (!ok)
						refuseMessage = "REFUSING installation to this instance. IP source " + ipAddress +
								" is not whitelisted\nValid ranges are: " + StringUtil.joinArrayWith(getValidIpRanges(), ",");
				}
			}
			// Applied after both checks, so it overrides any refusal. The property value must
			// equal the base URL exactly; if the property is unset, getProperty gives null and
			// equals(null) is false.
			if (payload.baseUrl.equals(System.getProperty(TEST_BASE_URL_SETTING))) {
				ok = true;
			}
			// createJiraTicket logs its own failures rather than throwing them, so the refusal
			// exception is always thrown after the ticket attempt.
			if (!ok) {
				String description = "We REFUSED AN INSTALLATION!\r\n" +
						"baseUrl: " + payload.baseUrl + "\r\n" +
						"reason: " + refuseMessage;
				createJiraTicket("support@vendor.example", payload.baseUrl, projectLabel + " installation to " + payload.baseUrl + " refused", description);
				throw new AtlassianPluginTestInstanceException();
			}
			try {
				// First lookup is by client key. The update refreshes the version, product type,
				// base URL and last contact, and clears the uninstall mark so a reinstall is
				// active again.
				int instanceId = getInstance(conn,  payload.clientKey);
				// The existing row can be an active or inactive instance
				JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_plugins_version=?, pi_product_type=?, pi_base_url=?, " +
					" pi_last_contact={fn NOW()}, pi_uninstalled_at=NULL WHERE pi_id=?");
				update.setString(1, payload.pluginsVersion);
				update.setString(2, payload.productType);
				update.setString(3, payload.baseUrl);
				update.setInt(4, instanceId);
				update.executeUpdate();
				// The stored secret is replaced only when the payload carries a non-empty one;
				// otherwise the earlier encrypted secret is kept.
				if (StringUtils.isNotEmpty(payload.sharedSecret)) {
					update = conn.prepareStatement("UPDATE plugin_instance SET pi_shared_secret_enc=? WHERE pi_id=?");
					update.setString(1, security.encrypt(payload.sharedSecret));
					update.setInt(2, instanceId);
					update.executeUpdate();
					LoggerConfig.getLogger().info("AtlassianPlugin - updated JIRA information about existing instance {} ({})", instanceId, payload.baseUrl);
				}
				return instanceId;
			} catch (AtlassianPluginUnknownInstanceException e) {
				LoggerConfig.getLogger().info("We don't know a customer with key {} yet", payload.clientKey);
				try {
					// Maybe the instance is known, but has uninstalled the plugin in the past
					int instanceId = getInstanceFromUrl(conn, payload.baseUrl);
					JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_plugins_version=?, pi_product_type=?, pi_client_key=?, " +
						" pi_last_contact={fn NOW()}, pi_uninstalled_at=NULL WHERE pi_id=?");
					update.setString(1, payload.pluginsVersion);
					update.setString(2, payload.productType);
					update.setString(3, payload.clientKey);
					update.setInt(4, instanceId);
					update.executeUpdate();
					if (StringUtils.isNotEmpty(payload.sharedSecret)) {
						update = conn.prepareStatement("UPDATE plugin_instance SET pi_shared_secret_enc=? WHERE pi_id=?");
						update.setString(1, security.encrypt(payload.sharedSecret));
						update.setInt(2, instanceId);
						update.executeUpdate();
						LoggerConfig.getLogger().info("AtlassianPlugin - updated JIRA information about existing instance {} ({})", instanceId, payload.baseUrl);
					}

					return instanceId;
					
				} catch (AtlassianPluginUnknownInstanceException e1) {
					LoggerConfig.getLogger().info("We don't know a customer with URL {} yet", payload.baseUrl);
					// First install? create a new instance
					JdbcPreparedStatement create = conn.prepareStatement("INSERT INTO plugin_instance " + 
						" (pi_client_key, pi_shared_secret_enc, pi_plugins_version, pi_product_type, pi_base_url, pi_installed_at, pi_last_contact, pi_admin_user)" + 
						" VALUES (?,?,?,?,?,{fn NOW()},{fn NOW()},?) RETURNING pi_id");
					create.setString(1, payload.clientKey);
					create.setString(2, security.encrypt(payload.sharedSecret));
					create.setString(3, payload.pluginsVersion);
					create.setString(4, payload.productType);
					create.setString(5, payload.baseUrl);
					create.setString(6, userKeyInstaller);
					ResultSet rs = create.executeQuery();
					// The id comes from the row produced by RETURNING; if no row comes back,
					// AtlassianPluginDBException is thrown.
					if (!rs.next())
						throw new AtlassianPluginDBException();
					int instanceId = rs.getInt(1);
					LoggerConfig.getLogger().info("AtlassianPlugin - recorded JIRA information about new instance ({}). New ID={}", payload.baseUrl, instanceId);
					// The "new customer" ticket is not sent for the configured test base URL.
					if (!payload.baseUrl.equals(System.getProperty(TEST_BASE_URL_SETTING))) {
						String description = "We have a new customer!\r\n" +
								"Instance: " + instanceId + "\r\n" +
								"baseUrl: " + payload.baseUrl;
						createJiraTicket("support@vendor.example", payload.baseUrl, projectLabel + " installation: " + payload.baseUrl, description);
					}
					return instanceId;
				}
			}
		} catch (SQLException e) {
			// Only the message is logged; the exception thrown carries no cause.
			LoggerConfig.getLogger().error("SQL Exception: {}", e.getMessage());
			throw new AtlassianPluginDBException();
		} catch (IOException e) {
			LoggerConfig.getLogger().error("IO Exception: {}", e.getMessage());
			throw new AtlassianPluginIOException();
		}
	}

	/**
	 * Builds a service desk request from the arguments and the stored credentials. Every exception
	 * is logged and swallowed, so callers continue whether or not a request was created.
	 */
	public void createJiraTicket (String emailAdmin, String jiraUrl,
								  String summary, String description) {
		try {
			if (StringUtils.isEmpty(jsdUser) ||	StringUtils.isEmpty(jsdPwd)) {
				LoggerConfig.getLogger().error("Unable to generate JSD request: user or pwd not set");
                return;
            }

			ServiceDesk service = new ServiceDesk();
			ServiceDesk.CreateRequestPayload payload = new ServiceDesk.CreateRequestPayload();
			payload.jiraUrl = jiraUrl;
			payload.email = emailAdmin;
			payload.description = description;
			payload.summary = summary;
			String serId = service.createServiceDeskRequest(jsdUser, jsdPwd, serviceDeskRequestType, payload, "svn_gateway");
			LoggerConfig.getLogger().info("JSD " + serId + " created");
		}
		catch (Exception ex) {
			LoggerConfig.getLogger().error("Unable to generate JSD request: {}", ex.getMessage(), ex);
		}
	}

	/** The payload for the log, the value of its sharedSecret replaced by "(set)" */
	private static String maskSecret(String payload) {
		// Example: {"sharedSecret" : "abc"} becomes {"sharedSecret" : "(set)"}; the group keeps
		// the key, colon and opening quote, and the secret characters up to the next quote are
		// replaced.
		return payload.replaceAll("(\"sharedSecret\"\\s*:\\s*\")[^\"]*", "$1(set)");
	}

	/**
	 * Looks up the row by client key, stamps pi_uninstalled_at and opens a ticket. The row and its
	 * encrypted secret are kept, so a later install by the same key or URL reuses the same id. An
	 * unknown key propagates before anything is written.
	 */
	public int unInstallInstance(JdbcConnection conn, HttpServletRequest request) throws AtlassianPluginDBException, AtlassianPluginIOException,
	AtlassianPluginUnknownInstanceException {
		try {
			StringBuffer jb = new StringBuffer();
			String line = null;
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null)
				jb.append(line);
		    Gson gson = new Gson();
		    String payloadString = jb.toString();
		    LoggerConfig.getLogger().info("AtlassianPlugin payload={}", maskSecret(payloadString));
		    InstallPayload payload = gson.fromJson(payloadString, InstallPayload.class);
			LoggerConfig.getLogger().info("AtlassianPlugin UNinstall");
		    LoggerConfig.getLogger().info("  .. clientKey: {}", payload.clientKey);
		    LoggerConfig.getLogger().info("  .. baseUrl  : {}", payload.baseUrl);
		    
		    int instanceId = getInstance(conn, payload.clientKey);
            // Marking that the plugin has been uninstalled
		    JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_uninstalled_at = {fn NOW()} WHERE pi_id=?");
		    update.setInt(1,  instanceId);
		    update.executeUpdate();
			LoggerConfig.getLogger().info("AtlassianPlugin - Set instance {} (id: {}) uninstalled flag", payload.baseUrl, instanceId);
			createJiraTicket("support@vendor.example", payload.baseUrl, projectLabel + " UNinstall: " + payload.baseUrl, payload.baseUrl + " has uninstalled our add-on " + projectLabel);
		    return instanceId;

	    } catch (SQLException e) {
			throw new AtlassianPluginDBException();
	    } catch (IOException e) {
	    	throw new AtlassianPluginIOException();
	    }
	}
	/**
	 * Finds the row by client key, clears the uninstall mark and stores the payload's plugins
	 * version. The secret and base URL are not touched and no ticket is created.
	 */
	public int enableInstance(JdbcConnection conn, HttpServletRequest request) throws AtlassianPluginDBException, AtlassianPluginIOException,
	AtlassianPluginUnknownInstanceException {
		try {
			StringBuffer jb = new StringBuffer();
			String line = null;
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null)
				jb.append(line);
		    Gson gson = new Gson();
		    String payloadString = jb.toString();
		    LoggerConfig.getLogger().info("AtlassianPlugin payload={}", maskSecret(payloadString));
		    InstallPayload payload = gson.fromJson(payloadString, InstallPayload.class);
			LoggerConfig.getLogger().info("AtlassianPlugin Enable");
		    LoggerConfig.getLogger().info("  .. clientKey: {}", payload.clientKey);
		    LoggerConfig.getLogger().info("  .. baseUrl  : {}", payload.baseUrl);
		    
		    int instanceId = getInstance(conn, payload.clientKey);
            // Clearing the uninstall mark
		    JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_uninstalled_at = NULL, pi_plugins_version=? WHERE pi_id=?");
			update.setString(1, payload.pluginsVersion);
		    update.setInt(2,  instanceId);
		    update.executeUpdate();
			LoggerConfig.getLogger().info("AtlassianPlugin - Set instance {} (id: {}) reenable (nulled the uninstall)", payload.baseUrl, instanceId);
		    return instanceId;
	    } catch (SQLException e) {
	    	throw new AtlassianPluginDBException();
	    } catch (IOException e) {
	    	throw new AtlassianPluginIOException();
	    }
	}

	private String getJwtFromRequest(HttpServletRequest request) {
		// The JWT comes either as "jwt" parameter or in the Authorization header
		String jwtKey = request.getParameter("jwt");
		if (jwtKey != null)
			return jwtKey;
		String authorization = request.getHeader("authorization"); 
		if (!StringUtils.isEmpty(authorization) && authorization.startsWith("JWT "))
			return authorization.substring(4);
		return null;
	}

	/** Check and get instance, based on JWT for a normal connection (*not* on install or uninstall).
	 *
	 *
	 * @param conn
	 * @param request
	 * @return an int with the instance id
	 */
	public int checkInstance(JdbcConnection conn, HttpServletRequest request) throws AtlassianPluginJwtException, AtlassianPluginUnknownInstanceException {
		// Order: get the token, read its instance claim, find the row by client key, load its
		// details, then verify the token with the decrypted secret. Format, fraud, age and DB
		// failures become AtlassianPluginJwtException. An SQLException, including a missing row in
		// getInstanceDetails, becomes AtlassianPluginUnknownInstanceException, and an unknown key
		// from getInstance passes through.
		try {
			String jwtKey = getJwtFromRequest(request);
			if (jwtKey == null) {
				LoggerConfig.getLogger().error("jwt parameter is null");
				throw new Jwt.JwtWrongFormatException();
			}
			// Stored before checkToken runs, so a token that then fails verification is still the
			// one copied into later InstanceDetails.
			lastJwtKey = jwtKey;

			Jwt jwt = new Jwt(jwtKey);
			String jiraInstance = jwt.getClaimInstance();
			int instanceId = getInstance(conn, jiraInstance);

			InstanceDetails instanceDetails = this.getInstanceDetails(conn, instanceId);
			String sharedSecret = instanceDetails.getSharedSecret();

			jwt.checkToken(sharedSecret);
			// Save the license parameter for later checks/debugging
			lastLicense = request.getParameter("lic");
			if (licensed) {
				LoggerConfig.getLogger().info("Licensing: {}", lastLicense);
			}
			// Record the date of last contact (for customer support)
			JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_last_contact={fn NOW()} WHERE pi_id=?");
			update.setInt(1,  instanceId);
			update.executeUpdate();
			LoggerConfig.getLogger().info("Plugin - found instance {} - {}", instanceId, instanceDetails.getBaseUrl().replace("https://", ""));
			return instanceId;
		} catch (Jwt.JwtWrongFormatException ex) {
			LoggerConfig.getLogger().info("Plugin - Wrong Format");
			throw new AtlassianPluginJwtException();
		} catch (AtlassianPluginDBException ex) {
			LoggerConfig.getLogger().info("Plugin - DB Exception");
			throw new AtlassianPluginJwtException();
		} catch (Jwt.JwtFraudulentException ex) {
			LoggerConfig.getLogger().info("Plugin - Fraudulent JWT");
			throw new AtlassianPluginJwtException();
		} catch (Jwt.JwtTooOldException ex) {
			LoggerConfig.getLogger().info("Plugin - Tool old JWT");
			throw new AtlassianPluginJwtException();
		} catch (SQLException ex) {
			LoggerConfig.getLogger().info("Plugin - SQL Exception");
			throw new AtlassianPluginUnknownInstanceException();// We don't know anymore
		}
	}

	/** This allows to send an InstanceDetails object to methods that actually don't use it.
	 */
	public static InstanceDetails getEmptyInstanceForDebugging() {
		return new InstanceDetails();
	}

	/**
	 * Loads one row into a new InstanceDetails; a missing row throws SQLException. lastJwtKey and
	 * lastLicense come from this object's state, not from the table. For numeric columns, JDBC
	 * getInt returns 0 on SQL NULL, so a NULL message counter reads as 0.
	 */
	public InstanceDetails getInstanceDetails(JdbcConnection conn, int instanceId) throws SQLException {
		InstanceDetails instanceDetails = new InstanceDetails();
		JdbcPreparedStatement get = conn.prepareStatement("SELECT * FROM plugin_instance WHERE pi_id=?");
		get.setInt(1, instanceId);
		ResultSet rs = get.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't find this instance");
		instanceDetails.dbId = instanceId;
		instanceDetails.clientKey = rs.getString("pi_client_key");
		instanceDetails.pluginsVersion = rs.getString("pi_plugins_version");
		instanceDetails.baseUrl = rs.getString("pi_base_url");
		instanceDetails.productType = rs.getString("pi_product_type");
		instanceDetails.installedAt = rs.getTimestamp("pi_installed_at");
		instanceDetails.unInstalledAt = rs.getTimestamp("pi_uninstalled_at");
		instanceDetails.lastContact = rs.getTimestamp("pi_last_contact");
		instanceDetails.lastJwtKey = lastJwtKey;
		try {
			// A failed decrypt is logged and leaves the secret null instead of failing the whole
			// load.
			instanceDetails.sharedSecret = security.decrypt(rs.getString("pi_shared_secret_enc"));
		} catch (Exception e) {
			// No secret to check a JWT against or to sign with
			LoggerConfig.getLogger().error("Unable to decrypt the shared secret of instance {}: {}", instanceId, e.getMessage());
			instanceDetails.sharedSecret = null;
		}
		try {
			// The catch also covers a result set with no pi_admin_user column, since JDBC throws
			// SQLException for an unknown column label.
			instanceDetails.adminUser = rs.getString("pi_admin_user");
			if (rs.wasNull()) instanceDetails.adminUser = null;
		} catch (Exception e) {
			instanceDetails.adminUser = null;
		}
		instanceDetails.customerMessage = rs.getString("pi_customer_message");
		instanceDetails.messageCounter = rs.getInt("pi_message_counter");
		instanceDetails.banned = rs.getInt("pi_banned");
		instanceDetails.lastLicense = lastLicense;
		String sen = rs.getString("pi_sen");
		// setSen is only called for a non-NULL value; otherwise the InstanceDetails default stays.
		if (!rs.wasNull()) instanceDetails.setSen(sen);
		instanceDetails.setPaying(rs.getInt("pi_paying"));
		instanceDetails.setBypassLicense(rs.getInt("pi_bypass_license"));
		
		return instanceDetails;
	}

	/**
	 * Lists ids in ascending order, then runs one getInstanceDetails query per id. Setting
	 * lastJwtKey to "/" also affects later getInstanceDetails calls until checkInstance sets it
	 * again.
	 */
	public ArrayList<InstanceDetails> getAllInstanceDetails(JdbcConnection conn) throws SQLException {
		ArrayList<InstanceDetails> list = new ArrayList<InstanceDetails>();
		JdbcStatement statement = conn.createStatement();
		ResultSet rs = statement.executeQuery("SELECT pi_id FROM plugin_instance ORDER BY pi_id");
		lastJwtKey = "/";// We don't have the information
		while (rs.next()) {
			int instanceId = rs.getInt(1);
			InstanceDetails details = this.getInstanceDetails(conn, instanceId);
			list.add(details);
		}
		return list;
	}

	public void decrementMessageCounter(JdbcConnection conn, int instanceId) throws SQLException {
		// The counter never drops below 0. A missing row, a counter of 0 or a NULL counter (NULL >
		// 0 is not true) updates nothing.
		JdbcPreparedStatement get = conn.prepareStatement("UPDATE plugin_instance SET pi_message_counter = pi_message_counter-1 WHERE pi_id=? AND pi_message_counter > 0");
		get.setInt(1, instanceId);
		get.executeUpdate();
	}

	/** Return a string with license information
	 * 
	 * @param conn
	 * @param instanceId
	 * @param addOn
	 * @return String, encoded in JSON with license details.
	 *  When status is not 200, returns {"error": code}
	 */
	public String getLicenseJson(JdbcConnection conn, int instanceId, String addOn) {
			// Returns the response body only for status 200. Any other status gives {"error":
			// <status>}, e.g. 404 gives {"error": 404}. Client and SQL exceptions give fixed error
			// strings, and other runtime exceptions propagate.
			try {
				LoggerConfig.getLogger().info("Getting license info for instance {}", instanceId);
				InstanceDetails details = getInstanceDetails(conn, instanceId);
				JiraBackendClient client = new JiraBackendClient (addOn);
				String res = client.getMiscRest(details,"/rest/atlassian-connect/latest/license", null);
				if (client.lastStatus == 200) {
					LoggerConfig.getLogger().info("Out {}", res);
					return res;
				} else {
					LoggerConfig.getLogger().error("Status: {}|{}", client.lastStatus, client.lastStatusMessage);
					return "{\"error\": " + client.lastStatus + "}";
				}
			} catch (JiraBackendClient.JiraBackendClientException ex) {
				LoggerConfig.getLogger().error("Client exception", ex);
				return "{\"error\": \"client exc\"}";
			} catch (SQLException ex) {
				LoggerConfig.getLogger().error("SQL exception", ex);
				return "{\"error\": \"SQL exc\"}";
			}
	}

	public void recordSen(JdbcConnection conn, int instanceId, String sen) throws SQLException {
		// Overwrites any earlier SEN for the row; getInstanceDetails reads it back through setSen
		// when it is not NULL.
		JdbcPreparedStatement ps = conn.prepareStatement("UPDATE plugin_instance SET pi_sen=? WHERE pi_id=?");
		ps.setString(1, sen);
		ps.setInt(2, instanceId);
		ps.executeUpdate();
		LoggerConfig.getLogger().info("Filling in SEN for {}: {}", instanceId, sen);
	}

}
