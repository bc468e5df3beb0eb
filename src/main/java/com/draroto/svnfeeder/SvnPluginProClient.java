package com.draroto.svnfeeder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draroto.svnfeeder.data.OneConfig;
import com.draroto.svnfeeder.data.RevAndMessage;
import com.draroto.svnfeeder.data.SvnFeederConfig;
import com.draroto.svnfeeder.util.FileUtil;
import com.draroto.svnfeeder.util.XmlUtil;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A HTTP client for the Svn gateway
 *
 */
public class SvnPluginProClient {
    /**
     * Hint to the caller that something went wrong server or client side.
     * The error message is in the Exception; is designed to be sent to a log
     */

    public class SvnPluginProClientException extends Exception {

        private SvnPluginProClientException(String message) {
            super(message);
        }
    }

    /**
     * Default gateway endpoint. A non-empty constructor argument replaces it, and every request
     * URL is built from the result.
     */
    private final static String SERVICE_URL = "https://gateway.example/rest/1";

    private String service = SERVICE_URL;

    private final String key;
    private final String version;
    private final String agent;

    private CloseableHttpClient httpClient;

    /**
     * @param key                - the REST key
     * @param urlOverWriteOrNull - if you are using a server that is not <code>SERVICE_URL</code>, you should use this overWrite
     */
    public SvnPluginProClient(String key, String urlOverWriteOrNull) {
        this.key = key;
        // Null and empty both keep the default endpoint.
        if (StringUtils.isNotEmpty(urlOverWriteOrNull)) {
            this.service = urlOverWriteOrNull;
        }
        FileUtil fileUtil = new FileUtil();
        String tempVersion = fileUtil.getMyVersion("SvnFeeder");
        // Falls back to "?" so the user agent always reads "SvnFeeder <something>".
        if (StringUtils.isEmpty(tempVersion)) {
            tempVersion = "?";
        }
        version = tempVersion;
        agent = "SvnFeeder " + version;
    }


    /**
     * @return a apache HttpClient with correct timeout
     */
    private CloseableHttpClient getHttpClient() {
        // The client is built once and reused by every request of this instance. Methods call this
        // before using the httpClient field directly.
        if (this.httpClient == null) {
            // Needs a long connection
            int timeoutInSeconds = 120;

            // Routes through whatever proxy the JVM default ProxySelector returns, so system proxy
            // settings apply.
            SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());

            // All three timeouts use 1000 * 120 = 120000 ms: waiting for a pooled connection,
            // connecting, and between received packets.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(1000 * timeoutInSeconds)
                    .setConnectTimeout(1000 * timeoutInSeconds)
                    .setSocketTimeout(1000 * timeoutInSeconds)
                    .build();

            this.httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .setRoutePlanner(routePlanner)
                    .setUserAgent(agent).build();
        }
        return this.httpClient;
    }

    /**
     * GET the status of the service.
     *
     * @return the current revision in the service
     * @throws SvnPluginProClientException in case of error - exception contains the details
     */
    public int getStatus() throws SvnPluginProClientException {
        try {
            // The key is appended exactly as given. Every gateway call uses this same service?key=
            // base.
            String fullUrl = service + "?key=" + this.key;

            HttpGet get = new HttpGet(fullUrl);

            // Called only so the httpClient field is initialised before the next line uses it.
            getHttpClient();
            CloseableHttpResponse httpResponse = httpClient.execute(get);
            // The body is read whatever the HTTP status is. Success is judged only by the XML root
            // element below.
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            Document doc = XmlUtil.stringToXmlDoc(ret);
            Element main = doc.getDocumentElement();

            // Any root other than "rest" is treated as an error, and its text becomes the
            // exception message.
            if (!"rest".equals(main.getNodeName())) {
                throw new SvnPluginProClientException("REST: " + main.getTextContent());
            }
            // A missing db_rev attribute gives "", and parseInt then throws NumberFormatException.
            // That exception is not wrapped here.
            return Integer.parseInt(main.getAttribute("db_rev"));
        } catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
            // Message format is "<exception class>-<message>", intended for a log line.
            throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
        }
    }

    /**
     * If we are sending the wrong revisions to the server, we may want to wipe all and start over
     *
     * @throws SvnPluginProClientException
     */
    public void deleteAll() throws SvnPluginProClientException {
        try {
            String fullUrl = service + "?key=" + this.key;

            HttpDelete delete = new HttpDelete(fullUrl);

            getHttpClient();
            CloseableHttpResponse httpResponse = httpClient.execute(delete);
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            Document doc = XmlUtil.stringToXmlDoc(ret);
            Element main = doc.getDocumentElement();

            if (!"rest".equals(main.getNodeName())) {
                throw new SvnPluginProClientException("REST: " + main.getTextContent());
            }

        } catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
            throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
        }
    }

    /**
     * Revisions earlier that this one will be ignored.
     * The idea is that once the server contains all current revisions, it is much more efficient to skip the load of existing revisions
     *
     * @param revNo - the oldest revision that the server is interested in
     * @throws SvnPluginProClientException
     */
    public void skipToRev(int revNo) throws SvnPluginProClientException {
        try {
            // The gateway receives the revision number as the revno query parameter.
            String fullUrl = service + "?key=" + this.key + "&revno=" + revNo;

            HttpPut put = new HttpPut(fullUrl);

            getHttpClient();
            CloseableHttpResponse httpResponse = httpClient.execute(put);
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            Document doc = XmlUtil.stringToXmlDoc(ret);
            Element main = doc.getDocumentElement();

            if (!"rest".equals(main.getNodeName())) {
                throw new SvnPluginProClientException("REST: " + main.getTextContent());
            }

        } catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
            throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
        }
    }

    /**
     * Send one revision to the server
     *
     * @param rev - revision and details to transmit
     * @throws SvnPluginProClientException
     */
    public void addRev(RevAndMessage rev) throws SvnPluginProClientException {
        try {
            String fullUrl = service + "?key=" + this.key;

            HttpPost post = new HttpPost(fullUrl);

            // The request body is the revision's XML, sent as UTF-8.
            Document revDoc = rev.encodeXml();
            String content = XmlUtil.nodeToString(revDoc.getDocumentElement());

            StringEntity entity = new StringEntity(content, "UTF-8");
            post.addHeader("Accept", "text/xml");
            post.setEntity(entity);

            if (httpClient == null) {
                httpClient = getHttpClient();
            }

            CloseableHttpResponse httpResponse = httpClient.execute(post);
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            Document doc = XmlUtil.stringToXmlDoc(ret);
            Element main = doc.getDocumentElement();

            if (!"rest".equals(main.getNodeName())) {
                throw new SvnPluginProClientException("REST: " + main.getTextContent());
            }
        } catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
            throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
        }
    }

    /**
     * Send to the server the details of the repository: its label and where it can be viewed
     *
     * @param nick         - svn nickname to be sent to the server
     * @param svnViewer    - http address for the Svn viewing
     * @param svnViewerSuffix - in case the Svn viewer requires additional parameters other than revno and path
     * @throws SvnPluginProClientException - if Svn gateway responds with an issue
     */
    public void sendDetails(String nick, String svnViewer, String svnViewerSuffix) throws SvnPluginProClientException {
        try {
            String fullUrl = service + "?key=" + this.key;
            if (StringUtils.isNotEmpty(nick)) {
                // Form-encoded, so a space becomes "+". Null or empty values leave the parameter
                // out entirely.
                fullUrl += "&repoLabel=" + URLEncoder.encode(nick, "UTF-8");
            }
            if (StringUtils.isNotEmpty(svnViewer)) {
                fullUrl += "&repoViewer=" + URLEncoder.encode(svnViewer, "UTF-8");
            }
            if (StringUtils.isNotEmpty(svnViewerSuffix)) {
                fullUrl += "&repoViewerSuffix=" + URLEncoder.encode(svnViewerSuffix, "UTF-8");
            }

            HttpPut put = new HttpPut(fullUrl);

            getHttpClient();
            CloseableHttpResponse httpResponse = httpClient.execute(put);
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            Document doc = XmlUtil.stringToXmlDoc(ret);
            Element main = doc.getDocumentElement();

            if (!"rest".equals(main.getNodeName())) {
                throw new SvnPluginProClientException("REST: " + main.getTextContent());
            }

        } catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
            throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
        }
    }

    /**
     * @param in project1:component1
     * @return project1
     */
    public static String beforeColon(String in) {
        // Splits at the first colon only. "PROJ:comp" gives "PROJ", "a:b:c" gives "a", and input
        // with no colon comes back whole. Null input throws.
        if (!in.contains(":")) {
            return in; // no component
        }
        return in.substring(0, in.indexOf(":"));
    }

    /**
     * @param in project1:component1
     * @return component1
     */
    public static String afterColon(String in) {
        // "PROJ" gives "", "PROJ:comp" gives "comp", and "a:b:c" gives "b:c".
        if (!in.contains(":")) {
            return "";
        }
        return in.substring(1 + in.indexOf(":"));
    }


    /**
     * Check with the Svn gateway if the current commit message contains a valid issue
     *
     * @param message     subversion commit message
     * @param logger      - slf4j logger, may be null
     * @param config      - configuration - it may happen that you want to enforce the validation on some projects in the jira only
     * @param localRepo   - SVN root where the pre-commit hook is running  - only configurations matching this repository are used
     * @return true if a jira issue is detected in the commit message
     */
    public boolean preCommit(String message, Logger logger, SvnFeederConfig config, String localRepo) {
        // Returns true on the first issue accepted by any matching configuration. Every other path
        // prints guidance to stderr and returns false.
        ArrayList<String> allIssues = getAllJiraIssues(message);
        if (allIssues == null || allIssues.isEmpty()) {
            System.err.println("No JIRA issue found in the commit message. Please include a valid JIRA issue in the subversion commit message");
        } else {
            getHttpClient();
            String additionalFeedback = "";
            boolean askOne = false;
            boolean localSvnOne = false;
            for (OneConfig oneConf : config.getConfigs()) {
                // First: which connections are we trying
                if (!StringUtils.isEmpty(oneConf.getLocalSvn()) && !StringUtils.equals(oneConf.getLocalSvn(), localRepo)) {
                    continue;
                }
                localSvnOne = true;

                // A network or read failure on one issue, or an answer that isn't the JSON
                // expected, is logged and the loop moves on to the next issue and configuration.
                for (String issue : allIssues) {
                    try {
                        // Which jira project is there and should we check this jira project
                        boolean ask = true;
                        String jiraProject = "";

                        ArrayList<String> jiraProjects;
                        // A non-empty per-configuration project list overrides the global list.
                        // When both are empty, every issue is checked.
                        if (oneConf.getJiraProjects().isEmpty()) {
                            jiraProjects = config.getJiraProjects();
                        } else {
                            jiraProjects = oneConf.getJiraProjects();
                        }

                        if (!jiraProjects.isEmpty()) {
                            // Okay so in this case we only allow some jira projects (which we don't know yet)
                            jiraProject = issue.substring(0, issue.indexOf('-'));
                            ask = false;
                            for (String p : jiraProjects) {
                                String jiraProjectWithoutComponent = beforeColon(p);
                                // Case-insensitive match on the project part of "PROJ" or
                                // "PROJ:component" entries.
                                if (jiraProjectWithoutComponent.equalsIgnoreCase(jiraProject)) {
                                    ask = true;
                                }
                            }
                        }

                        if (ask) {
                            askOne = true;
                            // The issue needs no encoding because it holds only A-Z, '-' and
                            // digits. The key comes from the matching configuration, not from this
                            // client.
                            String fullUrl = service + "/jiracheck?key=" + oneConf.getKey() + "&issue=" + issue;

                            HttpGet get = new HttpGet(fullUrl);

                            CloseableHttpResponse httpResponse = httpClient.execute(get);
                            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                            Gson gson = new Gson();
                            CheckJira checkJira = gson.fromJson(ret, CheckJira.class);
                            if (checkJira != null && checkJira.isExists()) {
                                boolean accepted = true;
                                // Check if the JIRA is in an acceptable status
                                ArrayList<String> jiraStatus;
                                // Same override rule as projects: a non-empty per-configuration
                                // status list wins. When both lists are empty, any status is
                                // accepted.
                                if (oneConf.getJiraStatus().isEmpty()) {
                                    jiraStatus = config.getJiraStatus();
                                } else {
                                    jiraStatus = oneConf.getJiraStatus();
                                }
                                if (!jiraStatus.isEmpty()) {
                                    accepted = false;
                                    for (String s : jiraStatus) {
                                        if (s.equalsIgnoreCase(checkJira.status)) {
                                            accepted = true;
                                        }
                                    }
                                    if (!accepted) {
                                        // Overwrites earlier feedback, so only the last rejection
                                        // reason reaches the user.
                                        additionalFeedback = "This issue (" + issue + ") is in a wrong state (" + checkJira.status + "). Accepted states are ";
                                        for (int i = 0; i < jiraStatus.size(); i++) {
                                            if (i > 0) {
                                                additionalFeedback += ", ";
                                            }
                                            additionalFeedback += jiraStatus.get(i);
                                        }
                                    }
                                }
                                // Runs only when a project list was in force. jiraProject stays ""
                                // otherwise, and no component check happens.
                                if (accepted && StringUtils.isNotEmpty(jiraProject)) {
                                    // Check if the issue has a component required for this project
                                    boolean firstComponent = true;
                                    for (String p : jiraProjects) {
                                        String jiraProjectWithoutComponent = beforeColon(p);
                                        if (jiraProjectWithoutComponent.equalsIgnoreCase(jiraProject)) {
                                            String component = afterColon(p);
                                            if (StringUtils.isNotEmpty(component)) {
                                                // The first component-restricted entry marks the
                                                // issue rejected until one of the issue's components
                                                // matches. Components are compared case-sensitively.
                                                if (firstComponent) {
                                                    additionalFeedback = "This issue (" + issue + ") cannot be commited within this folder: it does not have the right component ";
                                                    accepted = false;
                                                    firstComponent = false;
                                                }
                                                for (String issueComponent : checkJira.getComponents()) {
                                                    if (issueComponent.equals(component)) {
                                                        accepted = true;
                                                    } else {
                                                        // Appended once for every issue component that
                                                        // differs, so the same name can appear several
                                                        // times.
                                                        additionalFeedback += " " + component;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (accepted) {
                                    System.out.println("Found JIRA issue: " + issue + " (" + checkJira.status + ")");
                                    if (logger != null) {
                                        logger.info("Found JIRA issue: " + issue + " (" + checkJira.status + ")");
                                    }
                                    return true;
                                }
                            }
                            // Reached both when the issue does not exist and when it exists but
                            // was not accepted.
                            System.out.println("JIRA issue doesn't exist: " + issue);
                        }
                    } catch (IOException | ParseException | JsonSyntaxException ex) {
                        additionalFeedback = "Unable to retrieve answer from Svn gateway - " + ex.getMessage();
                        if (logger != null) {
                            logger.error("Unable to retrieve answer from Svn gateway - {}", ex.getMessage(), ex);
                        }
                    }
                }
            }
            // "No configuration matched" takes precedence over "no project matched" and replaces
            // any status or component feedback.
            if (!localSvnOne) {
                additionalFeedback = "Configuration error: no repository is configured to match svn path: " + localRepo;
            } else if (!askOne) {
                additionalFeedback = "No project matching any of the JIRA issues found in the commit message.";
            }
            System.err.println("Please include a valid JIRA issue in the commit message. Message follows.");
            if (StringUtils.isNotEmpty(additionalFeedback)) {
                System.err.println(additionalFeedback);
            }
            System.err.println(message);
            if (logger != null) {
                logger.error("Can't find any JIRA issue for this message: " + message);
            }
            return false;
        }
        return false;
    }

    /**
     * ASCII uppercase only. Callers uppercase the message first, so lowercase keys match too.
     */
    private static boolean isLetter(final char c) {
        return (c >= 'A' && c <= 'Z');
    }

    private static boolean isDigit(final char c) {
        return (c >= '0' && c <= '9');
    }

    /**
     * finds all the patterns in the message that look like a jira issue
     *
     * @param message - commit message to scan
     * @return all patterns that look like Jira issues
     */
    public static ArrayList<String> getAllJiraIssues(String message) {
        // Example: "fix abc-12, see X-3y and a2-5" gives ["ABC-12", "X-3"]. "a2-5" is skipped
        // because the character before the dash is not a letter. Duplicates are kept, and a null
        // message throws.
        ArrayList<String> ret = new ArrayList<>();
        message = message.toUpperCase();
        int dashPtr = message.indexOf("-");
        while (dashPtr >= 0) {
            int projectPtr = dashPtr - 1;
            String projectName = "";
            // Walks backwards from the dash, so only the letters directly before it count:
            // "ab1c-5" gives "C-5".
            while (projectPtr >= 0 && isLetter(message.charAt(projectPtr))) {
                projectName = message.charAt(projectPtr) + projectName;
                projectPtr--;
            }
            if (StringUtils.isNotEmpty(projectName)) {
                int issuePtr = dashPtr + 1;
                String issueNum = "";
                while (issuePtr < message.length() && isDigit(message.charAt(issuePtr))) {
                    issueNum += message.charAt(issuePtr);
                    issuePtr++;
                }
                if (StringUtils.isNotEmpty(issueNum)) {
                    String completeIssue = projectName + "-" + issueNum;
                    ret.add(completeIssue);
                }
            }

            // Searches again from just after this dash, so "A-B-1" first tries "A-" (no digits)
            // and then finds "B-1".
            dashPtr = message.indexOf("-", dashPtr + 1);
        }
        return ret;
    }
}
