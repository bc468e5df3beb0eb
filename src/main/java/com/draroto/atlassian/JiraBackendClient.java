/*
 * Wraps the REST API of an issue-tracker instance: it reads issues, comments, projects, users and
 * add-on state, and creates, updates and deletes data. The constructor picks one of two modes for
 * the life of the object: JWT signing with a query-string hash, or HTTP Basic auth. Each request
 * builds its own HTTP client, closes it after one call and reads the body as UTF-8, and Gson turns
 * the JSON into beans. Several methods write the public lastStatus/lastStatusMessage/lastRet
 * fields and the users list, so callers read these right after the call that set them.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.draroto.atlassian.jirastruct.CommentList;
import com.draroto.atlassian.jirastruct.CreateMeta;
import com.draroto.atlassian.jirastruct.Issue;
import com.draroto.atlassian.jirastruct.IssueList;
import com.draroto.atlassian.jirastruct.Project;
import com.draroto.atlassian.jirastruct.ProjectWithIssueTypes;
import com.draroto.atlassian.jirastruct.User;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Holds credentials for one auth mode plus mutable per-instance state: the last response status
 * and the users list filled by the crawl methods.
 */
public class JiraBackendClient {

	/**
	 * Used as the JWT issuer and in the add-on state path; null in Basic mode.
	 */
	private final String pluginKey;
	private final String user;
    private final String pwd;
    /**
     * Fixed by the constructor; every request method branches on it to choose JWT or Basic auth.
     */
    private final boolean useAddOn; 
    // Authentication is either JWT (plugin authentication) or basic authentication with user and password
    
	
	public JiraBackendClient(String pluginKey) {
        // Add-on mode: user and pwd stay null and are never read, because every Basic branch is
        // guarded by !useAddOn.
        this.pluginKey = pluginKey;
        this.user = null;
        this.pwd = null;
        useAddOn = true;
	}
	
	/**
	 * Basic mode: pluginKey is null, and each request sends "Basic base64(user:pwd)".
	 */
	public JiraBackendClient(String user, String pwd) {
		this.pluginKey = null;
        this.user = user;
        this.pwd = pwd;
        useAddOn = false;
	}
	
   /**
    * Checked wrapper for I/O, JWT and JSON failures; only the message is kept, not the cause.
    */
   public class JiraBackendClientException extends Exception {

        private static final long serialVersionUID = 5542631664453236070L;
        public JiraBackendClientException(String message) {
            super(message);
        }
    }

    /**
     * Compute a JWT containing the query string hash.
     * param contains each parameter in the query string in array[2] containing name, value
     */
    public String computeJwt(String sharedSecret, String verb, String endUrl, ArrayList<String[]> param) throws JiraBackendClientException {
        // Any failure from Jwt.buildJwtWithQsh is logged with its stack trace and rethrown with
        // the exception's toString in the message.
        try {
            return Jwt.buildJwtWithQsh(sharedSecret, pluginKey, verb, endUrl, param);
        } catch (Exception ex) {
        	LoggerConfig.getLogger().error("Unable to compute JWT",ex);
            throw new JiraBackendClientException("Unable to compute JWT - " + ex);
        }
    }

    /**
     * Compute the query string hash for the combination of method, path and query string
     * from a string with a query
     * @throws JiraBackendClientException
     */
	public String computeJwt(String sharedSecret, String verb, String path, String query) throws JiraBackendClientException  {
		// Splits a raw query on '&' and '=' into name/value pairs; e.g. "key=a%20b&x" gives
		// [["key","a b"]], since a pair with no '=' or with '=' first (idx <= 0) is skipped. A
		// null or empty query gives an empty list, so no parameters are hashed.
		try {			
	        ArrayList<String[]> param = new ArrayList<String[]>();
	        if (StringUtils.isNotEmpty(query)) {        
		        String[] pairs = query.split("&");
		        for (String pair : pairs) {
		            int idx = pair.indexOf("=");
	                if (idx>0) {
	                    String var = pair.substring(0,idx);
	                    // Only the value is URL-decoded; the name is used as written, and '+' in a
	                    // value decodes to a space.
	                    String value = URLDecoder.decode(pair.substring(idx+1),"UTF-8");
	                    param.add(new String[] {var,value});
	                }
		        }
	        }
	        return computeJwt(sharedSecret, verb, path, param);
	    } catch (UnsupportedEncodingException ex) {
	        throw new JiraBackendClientException("Wrong url - decoding error");
	    } 
	}

    /**
     * Get details about an issue from a web request
     *
     * @param details the information used to compute the authentication
     * @param req the request giving information about the issue
     */
    public String getIssueDetailsJson(InstanceDetails details, HttpServletRequest req) throws JiraBackendClientException {
        // A missing issueId parameter yields null, which is passed on unchanged.
        return getIssueDetailsJson(details,req.getParameter("issueId"));
    }
    
    /**
     * Get details about an issue from a cp/xdm_e couple.
     * Use the REST API
     *
     * @param details the information used to compute the authentication
     * @param issueId the issue
     * @param cp_ the cp information from the web request
     * @param xdm_e the xdm_e information from the web request
     * @return the raw string representing a JSON-encoded answer
     */
    public String getIssueDetailsJson(InstanceDetails details, String issueId, String cp_, String xdm_e) throws JiraBackendClientException {

    	// Here details is read only in add-on mode, so in Basic mode this overload does not touch
    	// it.
    	String sharedSecret = null;
    	
    	if (useAddOn)
			sharedSecret = details.sharedSecret;
		
		// The path is hashed in its encoded form, the same form sent in the URL.
		String endUrl = "/rest/api/2/issue/"+StringUtil.urlEncode(issueId);
        ArrayList<String[]> param = new ArrayList<String[]>();        
        // This must match the literal "?expand=changelog" added to the URL below, because the JWT
        // hash covers the query; change both together.
        param.add(new String[]{"expand","changelog"});
        try {
        	String jwt = "";
        	if (useAddOn) {
            	String jwtWithQsh = computeJwt(sharedSecret,"GET",endUrl,param);
            	// The token goes in the query string as jwt=..., not in a header; the leading '&'
            	// joins it after expand=changelog.
            	jwt = "&jwt="+jwtWithQsh;
        	}
        	
        	CloseableHttpClient httpClient = HttpClients.custom().build();        	
            // With the two-argument overload, xdm_e is the base URL and cp_ is "", giving e.g.
            // base + "/rest/api/2/issue/10001?expand=changelog&jwt=...".
            String fullUrl = xdm_e+cp_+endUrl+"?expand=changelog"+jwt;
            
            HttpGet get = new HttpGet(fullUrl);
            if (!useAddOn)
    			get.setHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));            
            HttpClientContext context = HttpClientContext.create();

            // Closes the response and the per-call client. lastStatus is not recorded here, and
            // the body is returned whatever the HTTP status, so error JSON reaches the caller as
            // text.
            try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
                return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } catch ( IOException ex ) {
        	String message = ex.getClass().getName()+" - "+ex.getMessage();
        	LoggerConfig.getLogger().error(message);
            throw new JiraBackendClientException(message);
        }
    }
    
    /**
     * Transform the issue JSON into a Java Bean
     */
    public Issue jsonToIssue(String json) throws JiraBackendClientException {
    	try {
        	// Bad JSON becomes a JiraBackendClientException carrying Gson's message; a null input
        	// makes Gson return null.
        	return gson.fromJson(json, Issue.class);
    	} catch (JsonSyntaxException jex) {
    		throw new JiraBackendClientException(jex.getMessage());
    	}    	
    }
    
    /**
     * Shared by jsonToIssue, getProjectWithIssueTypes and crawlGetSomeUsers' helpers use local
     * instances instead.
     */
    private Gson gson = new Gson();

    /**
     * Set by getMiscRest, postRest, putRest, addAttachmentToIssue and removeIssue, not by the
     * issue/comment getters; crawlGetSomeUsers reads it right after each postRest.
     */
    public int lastStatus;
    /**
     * removeIssue does not update this, so after a delete it still holds an earlier reason phrase.
     */
    public String lastStatusMessage;
    /**
     * Written only by addAttachmentToIssue.
     */
    public String lastRet;
    
    /**
     * Get the description of the issue from the instance base url
     *
     * @param details the instance details
     * @param issueId the issue
     * @return the raw string representing a JSON-encoded answer
     */
    public String getIssueDetailsJson(InstanceDetails details, String issueId) throws JiraBackendClientException {
        // Uses an empty cp_ and the instance base URL as xdm_e.
        return getIssueDetailsJson(details, issueId, "", details.getBaseUrl());
    }
    
    /**
     * Get the project with its issue types and keys
     */
    public ProjectWithIssueTypes getProjectWithIssueTypes(InstanceDetails details, String projectId) throws JiraBackendClientException { 
    	// projectId is concatenated without encoding; the query is hashed through the string
    	// overload of computeJwt. Gson parse errors here are not wrapped and surface unchecked.
    	String ret = getMiscRest(details, "/rest/api/2/project/"+projectId,"expand=projectKeys");
    	return gson.fromJson(ret, ProjectWithIssueTypes.class);
    }
    
    /**
     * Get the keys of the project
     */
    public List<String> getProjectAliases(InstanceDetails details, String projectId) throws JiraBackendClientException { 
    	// Fetches the project with expand=projectKeys so the key list is filled in.
    	ProjectWithIssueTypes pr = getProjectWithIssueTypes(details, projectId);
    	return pr.getProjectKeys();
    }      

    /**
     * Get the comments for the issue
     *
     * @param issueId the issue
     * @param cp_ the cp information from the web request
     * @param xdm_e the xdm_e information from the web request
     * @param rendered boolean to ask for rendered comments
     * @return the raw string representing a JSON-encoded answer
     */
    public String getIssueCommentsJson(InstanceDetails details, String issueId, String cp_, String xdm_e, boolean rendered) throws JiraBackendClientException {

    	// Traces the inputs at debug level before the URL is built.
    	LoggerConfig.getLogger().debug("getIssueCommentsJson issue={} startUrl={} server={}", issueId, cp_, xdm_e);
    	// Unlike getIssueDetailsJson, this reads details.sharedSecret in both modes, so details
    	// must be non-null even with Basic auth.
    	String sharedSecret = details.sharedSecret;
		String endUrl = "/rest/api/2/issue/"+StringUtil.urlEncode(issueId)+"/comment";
        ArrayList<String[]> param = new ArrayList<String[]>();
        // Without rendered the list stays empty, so the hash covers no query parameters and the
        // URL below must carry none except jwt.
        if (rendered)
            param.add(new String[]{"expand","renderedBody"});
            
        try {
        	String jwt = "";
        	if (useAddOn) {
            	String jwtWithQsh = computeJwt(sharedSecret,"GET",endUrl,param);
            	jwt = "&jwt="+jwtWithQsh;
        	}
        	
        	CloseableHttpClient httpClient = HttpClients.custom().build();

            String fullUrl;
            // Rendered: "...comment?expand=renderedBody&jwt=..." in add-on mode, or
            // "...comment?expand=renderedBody" in Basic mode because jwt is "".
            if (rendered)
            	fullUrl = xdm_e+cp_+endUrl+"?expand=renderedBody"+jwt;
            else {
            	// Not rendered: jwt.substring(1) drops the leading '&', giving
            	// "...comment?jwt=..."; in Basic mode no query is added.
            	fullUrl = xdm_e+cp_+endUrl;
            	if (useAddOn)
            		fullUrl += "?"+jwt.substring(1);
            }
            	
            // Logs only the base and path, so the query and token do not appear in the log.
            LoggerConfig.getLogger().debug("getIssueCommentsJson fullUrl={}", xdm_e+cp_+endUrl);
            HttpGet get = new HttpGet(fullUrl);
            if (!useAddOn)
            	get.setHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));
            	
            HttpClientContext context = HttpClientContext.create();

            try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
                return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } catch ( IOException ex ) {
        	String message = ex.getClass().getName()+" - "+ex.getMessage();
        	LoggerConfig.getLogger().error(message);
            throw new JiraBackendClientException(message);
        }
    }
    
    
    /**
     * Same contract as jsonToIssue, but with a local Gson.
     */
    public CommentList jsonToCommentList(String json) throws JiraBackendClientException {
    	Gson gson = new Gson();
    	try {
        	return gson.fromJson(json, CommentList.class);
    	} catch (JsonSyntaxException jex) {
    		throw new JiraBackendClientException(jex.getMessage());
    	}    	
    }

    public AddonState getAddonState(InstanceDetails details) throws JiraBackendClientException {
    	// A null query means no parameters are hashed and the URL has no '?'.
    	String ret = getMiscRest(details, "/rest/atlassian-connect/latest/addons/"+pluginKey,null);
    	Gson gson = new Gson();
        // A parse failure here surfaces as Gson's unchecked exception.
        return gson.fromJson(ret, AddonState.class);
    }
    
    
   /**
     * Get the comments for the issue from the instance base url
     *
     * @param details the information used to compute the authentication
     * @param issueId the issue
     * @param rendered boolean to ask for rendered comments
     * @return the raw string representing a JSON-encoded answer
     */
    public String getIssueCommentsJson(InstanceDetails details, String issueId, boolean rendered) throws JiraBackendClientException {
        // Uses an empty cp_ and the base URL as xdm_e, as in getIssueDetailsJson.
        return getIssueCommentsJson(details, issueId, "", details.getBaseUrl(), rendered);
    }
    
    /**
     * Generic GET. query must already be URL-encoded: it is appended to the URL verbatim, while
     * computeJwt decodes the values before hashing. In add-on mode the token goes in an
     * "Authorization: JWT" header, not in the query.
     */
    public String getMiscRest(InstanceDetails details, String restUrl,String query) throws JiraBackendClientException {

    	String sharedSecret = details.sharedSecret;
    	String baseUrl= details.getBaseUrl();
	    try {

	    	String jwtWithQsh = null;
            if (useAddOn) 
            	jwtWithQsh = computeJwt(sharedSecret,"GET",restUrl,query);                
           	
        	CloseableHttpClient httpClient = HttpClients.custom().build();

            String fullUrl;
        	// A null or empty query yields base + path with no '?'.
        	if (StringUtils.isEmpty(query))
        		fullUrl = baseUrl+restUrl;
        	else
        		fullUrl = baseUrl+restUrl+"?"+query;
            
            HttpGet get = new HttpGet(fullUrl);
            if (useAddOn)
				get.setHeader("Authorization", "JWT " + jwtWithQsh);
            else
    			get.setHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));            
            HttpClientContext context = HttpClientContext.create();
            try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
                // The body is read first, then the status is recorded; a non-2xx body is still
                // returned, so callers must check lastStatus.
                String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                lastStatus = httpResponse.getStatusLine().getStatusCode();
                lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
                return ret;
            }
        } catch ( IOException ex ) {
        	String message = ex.getClass().getName()+" - "+ex.getMessage();
        	LoggerConfig.getLogger().error(message);
            throw new JiraBackendClientException(message);
        }
    }

    /**
     * Same flow as getMiscRest with a POST, the verb "POST" in the hash and a JSON body; the JWT
     * covers only method, path and query, not the payload.
     */
    public String postRest(InstanceDetails details, String restUrl,String query, String jsonPayload) throws JiraBackendClientException {

    	String sharedSecret = details.sharedSecret;
    	String baseUrl= details.getBaseUrl();
	    try {
            
    		String jwtWithQsh = null;
            if (useAddOn)
            	jwtWithQsh = computeJwt(sharedSecret,"POST",restUrl,query);                
           	
        	CloseableHttpClient httpClient = HttpClients.custom().build();

            String fullUrl;
        	if (StringUtils.isEmpty(query))
        		fullUrl = baseUrl+restUrl;
        	else
        		fullUrl = baseUrl+restUrl+"?"+query;
            
            HttpPost post = new HttpPost(fullUrl);
            if (useAddOn)
            	post.setHeader("Authorization", "JWT " + jwtWithQsh);
            else
            	post.setHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));

            HttpClientContext context = HttpClientContext.create();
            // The payload is sent as application/json with the UTF-8 charset of
            // ContentType.APPLICATION_JSON.
            StringEntity requestEntity = new StringEntity(jsonPayload,ContentType.APPLICATION_JSON);

            post.setEntity(requestEntity);
            
            try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
                String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                lastStatus = httpResponse.getStatusLine().getStatusCode();
                lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
                return ret;
            }
        } catch ( IOException ex ) {
        	String message = ex.getClass().getName()+" - "+ex.getMessage();
        	LoggerConfig.getLogger().error(message);
            throw new JiraBackendClientException(message);
        }
    }
    
    
    /**
     * Same flow as postRest with PUT, except that a body that cannot be read becomes "".
     */
    public String putRest(InstanceDetails details, String restUrl,String query, String jsonPayload) throws JiraBackendClientException {

    	String sharedSecret = details.sharedSecret;
    	String baseUrl= details.getBaseUrl();
	    try {
            
    		String jwtWithQsh = null;
            if (useAddOn)
            	jwtWithQsh = computeJwt(sharedSecret,"PUT",restUrl,query);                
           	
        	CloseableHttpClient httpClient = HttpClients.custom().build();

            String fullUrl;
        	if (StringUtils.isEmpty(query))
        		fullUrl = baseUrl+restUrl;
        	else
        		fullUrl = baseUrl+restUrl+"?"+query;
            
            HttpPut put = new HttpPut(fullUrl);
            if (useAddOn)
            	put.setHeader("Authorization", "JWT " + jwtWithQsh);
            else
            	put.setHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));

            StringEntity requestEntity = new StringEntity(jsonPayload,ContentType.APPLICATION_JSON);

            put.setEntity(requestEntity);
            
            // No HttpClientContext is passed here, unlike the GET and POST methods.
            try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(put)) {
                String ret;
                // A response with no entity, e.g. 204, makes EntityUtils.toString throw; that is
                // caught here, so the call returns "" with lastStatus 204.
                try {
                	ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                } catch (Exception ex) {
                	ret = "";
                }
                lastStatus = httpResponse.getStatusLine().getStatusCode();
                lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
                return ret;
            }
        } catch ( IOException ex ) {
        	String message = ex.getClass().getName()+" - "+ex.getMessage();
        	LoggerConfig.getLogger().error(message);
            throw new JiraBackendClientException(message);
        }
    }

    
    /**
     * Get the metadata for creating issues
     */
    public CreateMeta getCreateMeta(InstanceDetails details) throws JiraBackendClientException { 
    	// A null query means the GET goes to the bare createmeta path.
    	String ret = getMiscRest(details, "/rest/api/2/issue/createmeta",null);
    	Gson gson = new Gson();
        return gson.fromJson(ret, CreateMeta.class);
    }
    
    
    
    /**
     * Pairs of [name, email, display name] collected by addUser, shared across crawlGetSomeUsers
     * and getUsersFromLastIssues on this instance and never cleared here; both return this same
     * list object.
     */
    ArrayList<String[]> users = new ArrayList<String[]>();
    
    /**
     * Gson body for the search POST, serialized by field name as jql, startAt, maxResults and
     * fields.
     */
    class SearchJira {    	
		public String jql;
		public int startAt;
		public int maxResults;
		String[] fields;
    }
    
    /**
     * Deduplicates by name (index 0) with a linear scan; a null user or an empty name is ignored,
     * while email and display name may be null. Adding "alice" twice keeps one entry.
     */
    private void addUser(User user) {
		if (user==null)
			return;
		String userName = user.getName();
		if (StringUtils.isNotEmpty(userName)) {
    		// The scan goes on after a match, which only costs time and does not change the
    		// result.
    		boolean gotcha = false;
    		for (String[] check : users) {
    			if (check[0].equals(userName))
    				gotcha = true;
    		}
    		if (!gotcha)
    			users.add(new String[] {userName, user.getEmailAddress(), user.getDisplayName()});
    	}
    }
    
    /**
     * Adds the assignee, reporter and creator of each issue; getIssues() and each issue's fields
     * must be non-null.
     */
    private void addUsers(IssueList list) {
    	for (Issue issue : list.getIssues()) {
    		addUser(issue.fields.assignee);
    		addUser(issue.fields.reporter);
    		addUser(issue.fields.creator);
    	}
    }    
    
    /**
     * maxResults 1 makes each search return at most one issue. creator is not among the requested
     * fields, so it is normally absent and addUser skips it.
     */
    private String getSearchPayload(String jql) {
    	SearchJira s = new SearchJira();
    	s.jql = jql;
    	s.startAt = 0;
    	s.maxResults = 1;
    	s.fields = new String[] { "summary","reporter","assignee" };
    	
        Gson gson = new Gson();
    	String payload = gson.toJson(s);
    	return payload.replace("\\u003d", "=");
    } 
    
    
    /**
     * Collect users (name, email, display name) from the admin user, the projects and the issues
     * @throws JiraBackendClientException 
     */
    public ArrayList<String[]> crawlGetSomeUsers(InstanceDetails details, int maxNb) throws JiraBackendClientException {
    	Gson gson = new Gson();
    	String res;
    	try {
    		// Step one: fetch the admin user by key. Any failure is logged at info level and
    		// ignored, so the crawl goes on.
    		if (details.getAdminUser() != null) {
	    		res = getMiscRest(details,"/rest/api/2/user","key="+details.getAdminUser());
		    	User user = gson.fromJson(res, User.class);            
		    	addUser(user);
	    	}
    	} catch (Exception ex) {
    		LoggerConfig.getLogger().info("Crawlusers step2 : {}",ex.getMessage());
		}
    	
    	try {
	    	// Adds the assignable users of each project. The try wraps the whole loop, so one
	    	// failing project skips the ones after it.
	    	List<Project> projectList = getAllProjects(details);
			if (projectList != null && !projectList.isEmpty()) {
				// Iterate through all the projects that are there
				for (Project proj : projectList) {
					
					// get the assignable users of the project
					 String assignableUsersJson = getMiscRest(details, "/rest/api/2/user/assignable/search",
					 "project="+proj.key);
					 // Prints the raw JSON to standard output.
					 System.out.println(assignableUsersJson);

					 // TypeToken keeps the generic List<User> type; an error object instead of an
					 // array makes this throw and ends the project step.
					 List<User> userList = gson.fromJson(assignableUsersJson, new TypeToken<List<User>>() { }.getType());
					 // add each assignable user
					 for (User user : userList) {
						 addUser(user);
					 }
				}
			}
    	} catch (Exception ex) {
    		LoggerConfig.getLogger().info("Crawlusers step1 : {}",ex.getMessage());
    	}
    	
    	// Stop here if users were already found

    	if (users.size()>0) {
    		return users;
    	}
    	
    	boolean empty =false;
    	
        // user list of issue assignee
    	String jql;
    	String payload;
    	try {
			
	        // An empty JQL with maxResults 1 fetches a single issue to seed the list; lastStatus
	        // is not checked for this first call.
	        payload = getSearchPayload("");
	        res = postRest(details, "/rest/api/2/search",null,payload);
	        IssueList list = gson.fromJson(res, IssueList.class);
	        
	        addUsers(list);
	        
	        // Compared after each round to detect a round that added no one.
	        int previousNb = users.size();
	        ArrayList<Integer> banned = new ArrayList<Integer>();
	        
	        String role = "assignee";
	        empty = false;
	        // We may not have enough names
	        while (!empty && users.size()<maxNb) {
	        	jql = role+" != null";
	        	for (String[] user:users) {
	        		// Names go into the JQL inside single quotes without escaping, and the query
	        		// string grows by one clause per known user each round.
	        		jql += " and "+role+"!='"+user[0]+"'";
	        	}
	        	for (Integer i:banned) {
	        		jql += " and issue != "+i;
	        	}
	        	jql += " order by "+role+" desc";
	        	payload = getSearchPayload(jql);
	        	res = postRest(details, "/rest/api/2/search",null,payload);
	        	// Any non-200 status, e.g. 400 for JQL the server rejects, ends this phase.
	        	if (lastStatus != 200)
	        		empty=true;
	        	else {
	        		list = gson.fromJson(res, IssueList.class);
	        		if (list.getIssues() != null && list.getIssues().size()>0) {
			        	addUsers(list);
			        	// If the returned issue added no one, its id is banned so that the next
			        	// search cannot return the same issue and loop forever.
			        	if (users.size()==previousNb) {
			        		banned.add(list.getIssues().get(0).id);
			        	}
	        		} else
	        			empty=true;
	        	}
	        	// Reset on every round, so the next comparison measures only that round.
	        	previousNb = users.size();
	        }
        } catch (Exception ex) {
        	LoggerConfig.getLogger().info("Crawlusers step3 : {}",ex.getMessage());
        }

        try {
	        // reporter
	        empty=false;
	        int previousNb = users.size();
	        // issues that brought no new user, left out of the next searches
	        ArrayList<Integer> banned = new ArrayList<Integer>();
	        while (!empty && users.size()<maxNb) {
	        	String role = "reporter";
	        	jql = role+" != null";
	        	for (String[] user:users) {
	        		jql += " and "+role+"!='"+user[0]+"'";
	        	}
	        	for (Integer i:banned) {
	        		jql += " and issue != "+i;
	        	}
	        	payload = getSearchPayload(jql);
	        	res = postRest(details, "/rest/api/2/search",null,payload);
	        	if (lastStatus != 200)
	        		empty=true;
	        	else {
	        		IssueList list = gson.fromJson(res, IssueList.class);
	        		if (list.getIssues() != null && list.getIssues().size()>0) {
			        	addUsers(list);
			        	if (users.size()==previousNb) {
			        		banned.add(list.getIssues().get(0).id);
			        	}
	        		} else
	        			empty=true;
	        	}
	        	previousNb = users.size();
	        }       
        } catch (Exception ex) {
        	LoggerConfig.getLogger().info("Crawlusers step4 : {}",ex.getMessage());
        }
    
    	// Returns the shared list, which may also hold entries from earlier calls on this
    	// instance.
    	LoggerConfig.getLogger().info("Crawlusers : returning {} users", users.size());
        return users;
    }
    
    /**
     * Get the last updated issues
     * @throws JiraBackendClientException 
     */
    public IssueList getLastIssues(InstanceDetails details, int maxNb) throws JiraBackendClientException {
    	
    	Gson gson = new Gson();
    	// The JQL is passed already percent-encoded; computeJwt decodes it to "order by
    	// updatedDate desc" before hashing, while the URL keeps %20. Requesting creator lets
    	// addUsers see all three roles.
    	String res = getMiscRest(details, "/rest/api/2/search","jql=order%20by%20updatedDate%20desc&fields=summary,reporter,updated,status,project,creator,assignee&maxResults="+maxNb);
        return gson.fromJson(res, IssueList.class);
    }
    
    public ArrayList<String[]> getUsersFromLastIssues(InstanceDetails details, int maxNb) throws JiraBackendClientException {
    	IssueList lastIssues = getLastIssues(details,maxNb);
    	// Logs the count, then adds the issues' users to the shared list and returns that list.
    	LoggerConfig.getLogger().debug("Received {} issues", lastIssues.issues.size());
        addUsers(lastIssues);
        return users;
    }
    
    public List<Project> getAllProjects(InstanceDetails details) throws JiraBackendClientException{

		// get the json string that contains all the projects
		String projectsJson = getMiscRest(details, "/rest/api/2/project",null);

		// converting the json string into the defined project object type list
    	Gson gson = new Gson();
		// Gson returns null for an empty body, a case that crawlGetSomeUsers checks together with
		// an empty list.
		return gson.fromJson(projectsJson, new TypeToken<List<Project>>() { }.getType());
	}    
    
    public static boolean isUinstalled(InstanceDetails details) {
    	// We remove https from the base url
    	final String instanceToCheck = details.baseUrl.replace("https://", "");
		final AtlassianPlugin.MonitorAnswer uninstallInfo = AtlassianPlugin.getUninstallInfo(instanceToCheck);
     	if ((uninstallInfo != null) && "instance_stopped".equals(uninstallInfo.event)) {
     		return true;
     	}
     	return false;

    }
    
    /**
     * Get the user information using REST
     * @throws JiraBackendClientException 
     */
    public User getUserDetails(InstanceDetails details, String userKey) throws JiraBackendClientException {
    	// /rest/api/2/user
    	String res = getMiscRest(details, "/rest/api/2/user","key="+StringUtil.urlEncode(userKey)+"&expand=groups");    	
    	// userKey is URL-encoded and groups are expanded; Gson ignores unknown JSON fields, so an
    	// error object parses to a User with empty fields rather than failing.
    	Gson gson = new Gson();
    	return gson.fromJson(res, User.class);
    }
    
    /**
     * Get the user information using REST from accountid
     * @param details
     * @param accountId
     * @return
     * @throws JiraBackendClientException
     */
    public User getUserDetailsFromAccountId(InstanceDetails details, String accountId) throws JiraBackendClientException {
    	// /rest/api/2/user
    	String res = getMiscRest(details, "/rest/api/2/user","accountId="+accountId+"&expand=groups");    	
    	// Unlike userKey, accountId is concatenated without encoding.
    	Gson gson = new Gson();
    	return gson.fromJson(res, User.class);
    }
    
    /**
     * Extension points used only by addAttachmentToIssue and removeIssue: the default ignores the
     * URL and builds a plain client, and addAuth adds nothing.
     */
    public CloseableHttpClient configureClient(String url) { return HttpClients.custom().build(); }
    public void addAuth(HttpRequestBase req) {}
    
    public void addAttachmentToIssue(InstanceDetails details, File f, String issue) throws Exception {    	
    	// The issue key is concatenated into the path without encoding.
    	String restUrl = "/rest/api/2/issue/"+issue+"/attachments";
    	String sharedSecret = details.sharedSecret;
    	String baseUrl= details.getBaseUrl();
    	
	    try {
        	CloseableHttpClient httpClient = configureClient(baseUrl);
            String fullUrl = baseUrl+restUrl;            
            HttpPost post = new HttpPost(fullUrl);

	    	// Runs before the auth headers below, so setHeader replaces any Authorization header
	    	// that an override of addAuth set.
	    	addAuth(post);
	    	
            String jwtWithQsh = null;            
            if (useAddOn) {
            	// An empty query means no parameters are hashed, which matches a URL with no '?'.
            	jwtWithQsh = computeJwt(sharedSecret,"POST",restUrl,"");
            	post.setHeader("Authorization", "JWT " + jwtWithQsh);
                // The no-check token header is sent in both modes with this multipart upload.
                post.setHeader("X-Atlassian-Token", "nocheck");
            } else {
				post.setHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));
			    post.setHeader("X-Atlassian-Token", "nocheck");
			}

            HttpClientContext context = HttpClientContext.create();
            // The multipart part name is "file".
            FileBody fileBody = new FileBody(f);
            HttpEntity entity = MultipartEntityBuilder
                    .create()
                    .addPart("file", fileBody)
                    .build();
            
            post.setEntity(entity);
            
            // The body, status and reason are all stored in fields; nothing is returned, so
            // callers read lastStatus and lastRet.
            try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
                lastRet = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                lastStatus = httpResponse.getStatusLine().getStatusCode();
                lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
            }

            // Prints the outcome to standard output instead of the logger.
            System.out.println("Attachment add result: "+lastStatus+" - "+lastRet);            
        } catch ( IOException ex ) {
        	String message = ex.getClass().getName()+" - "+ex.getMessage();
        	// Only I/O errors are rewrapped; other exceptions escape unchanged, because the method
        	// declares Exception.
        	System.out.println("Error in attaching: "+ex.getMessage());        	
            throw new JiraBackendClientException(message);
        }
    }
    
    public String removeIssue(InstanceDetails details, String issue) throws JiraBackendClientException {
    	// The URL carries the query, but the JWT below hashes the bare path and
    	// "deleteSubtasks=true" separately; hashing restUrl as a path would put the query into the
    	// path part.
    	String restUrl = "/rest/api/2/issue/"+issue+"?deleteSubtasks=true";
    	String sharedSecret = details.sharedSecret;
    	String baseUrl= details.getBaseUrl();

	    try {

        	CloseableHttpClient httpClient = configureClient(baseUrl);

            String fullUrl = baseUrl+restUrl;
            
            HttpDelete delete = new HttpDelete(fullUrl);
            addAuth(delete);
            
            String jwtWithQsh = null;
            if (useAddOn) {
            	jwtWithQsh = computeJwt(sharedSecret,"DELETE","/rest/api/2/issue/"+issue,"deleteSubtasks=true");
            	delete.setHeader("Authorization", "JWT " + jwtWithQsh);
                delete.setHeader("X-Atlassian-Token", "nocheck");
            } else
    			delete.setHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));            
            
            // Returns e.g. "204" when the response has no entity, or "400 - {...}" with the body;
            // only lastStatus is updated.
            try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(delete)) {
                lastStatus = httpResponse.getStatusLine().getStatusCode();

                if (httpResponse.getEntity() != null) {
                    String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    return ""+lastStatus+" - "+ret;
                } else {
                    return ""+lastStatus;
                }
            }
        } catch ( Exception ex ) {
        	String message = ex.getClass().getName()+" - "+ex.getMessage();
        	LoggerConfig.getLogger().error(message);
            throw new JiraBackendClientException(message);
        }
    }   
    
}
