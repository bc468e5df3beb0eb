/*
 * Creates Jira Service Desk requests over REST and fills in their extra fields afterwards.
 * createServiceDeskRequest posts a request to the service desk API and reads back the issue key.
 * It then switches to the core Jira REST API: one PUT sets the optional custom fields, and a
 * second PUT sets the support request type, whose option id comes from edit metadata. The
 * list-taking overload first maps the reporter email to a customer name, creating the customer if
 * none matches. Other methods post a public comment, page through a desk's customers and add a
 * customer, sharing one Gson instance.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.draroto.client.GenericRestClient;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MatrixLibException;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class ServiceDesk {

    public static final String JIRA_URL = "https://support-desk.example";
    /**
     * Both API bases are built on JIRA_URL. Service desk calls use the first; issue edits and edit
     * metadata use the second.
     */
    public static final String JIRA_SERVICE_DESK_URL = JIRA_URL + "/rest/servicedeskapi";
    public static final String JIRA_RESTAPI_URL = JIRA_URL + "/rest/api/2";

    /**
     * Ids that callers pass as requestType; the value is sent as the string requestTypeId.
     */
    public static final int REQUEST_TYPE_SVN = 6;
    public static final int REQUEST_TYPE_SPECULOOS = 5;
    public static final int REQUEST_TYPE_MEDICAL = 4;


    public ServiceDesk() {}


    /**
     * Serialized by Gson as requestFieldValues. Gson leaves out null fields by default, so only
     * values copied from non-empty payload members reach the request.
     */
    private class ReqFields {
        String summary;
        String description;
        String customfield_11006;
        String customfield_11007;

        private void setMatrixUrl(String url) {
            this.customfield_11007 = url;
        }
        // The Jira URL is not sent as a request field
        private void setJiraUrl(String url) {}
    }

    /**
     * Top-level JSON body posted to /request.
     */
    private class Req {
        String serviceDeskId;
        String requestTypeId;
        ReqFields requestFieldValues;
        String raiseOnBehalfOf;
    }

    /**
     * Only issueKey is read from the create response; Gson ignores the other response members.
     */
    private class CreateAnswer {
        String issueKey;
    }

    /**
     * Custom fields that are set through the core API PUT after the issue exists, not in the
     * create call. Each setter copies one payload value into one field.
     */
    private class Fields {
        String customfield_11100;
        String customfield_11101;
        String customfield_11102;
        String customfield_11103;
        String customfield_11104;

        public void setMatrixVersion(String customfield_11100) {
            this.customfield_11100 = customfield_11100;
        }

        public void setBrowser(String customfield_11101) {
            this.customfield_11101 = customfield_11101;
        }

        public void setLog(String customfield_11102) {
            this.customfield_11102 = customfield_11102;
        }

        public void setMatrixProject(String customfield_11103) {
            this.customfield_11103 = customfield_11103;
        }

        public void setMatrixItem(String customfield_11104) {
            this.customfield_11104 = customfield_11104;
        }
    }

    /**
     * Wraps Fields under a "fields" key, giving a body of the form {"fields":{...}}.
     */
    private class ChangeFields {
        Fields fields;
    }


    /**
     * Caller input. Null or empty members are skipped. The list-taking overload replaces email
     * with the customer's technical name.
     */
    public static class CreateRequestPayload {
        public String summary;
        public String description;
        public String matrixUrl;
        public String matrixProject;
        public String matrixItem;
        public String jiraUrl;
        public String email;
        public String user;
        public String browser;
        public String matrixVersion;
        public String log;
    }


    /**
     * Runs create, then optional field update, then support type update, in that order. Only the
     * create response is checked; it must carry an issueKey, otherwise an exception stops the
     * later steps.
     */
    private String createServiceDeskRequestInternal(String user, String password, int requestType, ServiceDesk.CreateRequestPayload create, String supportRequestType)  throws Exception {

        LoggerConfig.getLogger().debug("ServiceDesk::createServiceDeskRequestInternal - user="+user+" pwd=***");
        LoggerConfig.getLogger().debug("  requestType="+requestType+" supportRequestType="+supportRequestType);
        // This uses the instance gson field, because the local gson declared further down is not
        // yet in scope.
        LoggerConfig.getLogger().debug("  payload="+gson.toJson(create));

        try {
            GenericRestClient client = new GenericRestClient(JIRA_SERVICE_DESK_URL);
            client.setAuthorization(user, password);

            // Create Request
            ReqFields fields = new ReqFields();
            // StringUtils.isNotEmpty is false for both null and "", so either leaves the field
            // null and absent from the JSON.
            if (StringUtils.isNotEmpty(create.summary))
                fields.summary = create.summary;
            if (StringUtils.isNotEmpty(create.description))
                fields.description = create.description;
            if (StringUtils.isNotEmpty(create.matrixUrl))
                fields.setMatrixUrl(create.matrixUrl);
            if (StringUtils.isNotEmpty(create.jiraUrl))
                fields.setJiraUrl(create.jiraUrl);

            ServiceDesk.Req req = new ServiceDesk.Req();
            req.requestFieldValues = fields;
            // The desk id is fixed. requestType is turned into text, so 6 becomes "6".
            req.serviceDeskId = "1";
            req.requestTypeId = "" + requestType;
            // Internal addresses are raised on behalf of the support account
            if (StringUtils.isNotEmpty(create.email) && !create.email.contains("@helpdesk.example"))
                req.raiseOnBehalfOf = create.email;
            else
                req.raiseOnBehalfOf = "support@helpdesk.example";

            Gson gson = new Gson();
            String payload = gson.toJson(req);
            // The body is read as UTF-8 whatever the status code. A failed create shows up as a
            // missing issueKey, not as an HTTP error.
            CloseableHttpResponse httpResponse = client.restPostExtended("/request", null, payload);
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            LoggerConfig.getLogger().debug("Ret: {}", ret);
            ServiceDesk.CreateAnswer answer = gson.fromJson(ret, ServiceDesk.CreateAnswer.class);
            String issueKey = answer.issueKey;
            if (issueKey == null)
                throw new Exception("Unable to create issue");
            else
                LoggerConfig.getLogger().info("ServiceDesk: created issue "+issueKey+" on behalf of "+create.email);

            // updateIssue becomes true once any optional value is set, so the PUT is sent only
            // when there is something to change.
            boolean updateIssue = false;
            ServiceDesk.Fields otherFields = new ServiceDesk.Fields();
            if (StringUtils.isNotEmpty(create.matrixVersion)) {
                otherFields.setMatrixVersion(create.matrixVersion);
                updateIssue = true;
            }
            if (StringUtils.isNotEmpty(create.browser)) {
                otherFields.setBrowser(create.browser);
                updateIssue = true;
            }
            if (StringUtils.isNotEmpty(create.log)) {
                otherFields.setLog(create.log);
                updateIssue = true;
            }
            if (StringUtils.isNotEmpty(create.matrixProject)) {
                otherFields.setMatrixProject(create.matrixProject);
                updateIssue = true;
            }
            if (StringUtils.isNotEmpty(create.matrixItem)) {
                otherFields.setMatrixItem(create.matrixItem);
                updateIssue = true;
            }

            // Reassigned to the core API base because the /issue paths below belong to that API,
            // not the service desk one.
            client = new GenericRestClient(JIRA_RESTAPI_URL);
            client.setAuthorization(user, password);

            if (updateIssue) {
                ServiceDesk.ChangeFields changeFields = new ServiceDesk.ChangeFields();
                changeFields.fields = otherFields;
                payload = gson.toJson(changeFields);
                client.restPutExtended("/issue/" + issueKey, null, payload);
            }

            // Runs even when no optional field was set, so each created issue gets a support
            // request type PUT.
            updateSupportRequestType(client, issueKey, supportRequestType);

            return issueKey;
        } catch (Exception ex) {
            // Prints the message and rethrows, so callers still see the failure.
            System.out.println("Error "+ex.getMessage());
            throw ex;
        }
    }

    /**
     * Uses create.email as given, without a customer lookup.
     */
    public String createServiceDeskRequest(String user, String password, int requestType, ServiceDesk.CreateRequestPayload create, String supportRequestType)  throws Exception {
        return createServiceDeskRequestInternal(user, password, requestType, create, supportRequestType);
    }

    /**
     * Before creating, resolves create.email to a customer name so it can be used in
     * raiseOnBehalfOf.
     */
    public String createServiceDeskRequest(String user, String password, int requestType, ServiceDesk.CreateRequestPayload create, String supportRequestType, ArrayList<JSDCustomer> existingList)  throws Exception {
        String technicalName = null;
        // Compares emails case-insensitively. The loop does not stop at a match, so with
        // duplicates the last matching customer's name wins.
        for (JSDCustomer customer : existingList) {
            if (customer.emailAddress.toLowerCase().equals(create.email.toLowerCase()))
                technicalName = customer.name;
        }
        if (technicalName == null) {
            // First create a new Customer so that we can use the email in raiseOnBehalfOf
            JSDCustomer customer = addCustomer(user, password, create.email);
            technicalName = customer.name;
        }
        // If addCustomer returns a customer without a name, the raw email is kept. Either way, the
        // caller's payload object is changed in place.
        if (technicalName != null)
            create.email = technicalName;
        return createServiceDeskRequestInternal(user, password, requestType, create, supportRequestType);
    }


    /**
     * Reads edit metadata from a fixed issue to map the type label to an option id, then sets that
     * id on the target issue. The client must be based at the core API, as
     * createServiceDeskRequestInternal arranges. For example, if getIdFor returns "10", the body
     * is {"update":{"customfield_11700":[{"set":{"id":"10"}}]}}.
     */
    static public void updateSupportRequestType(GenericRestClient client, String key, String type) throws Exception {
        Gson gson = new Gson();
        String res = client.restGet("/issue/SER-1000/editmeta");
        EditMeta editMeta = gson.fromJson(res, EditMeta.class);
        String value = editMeta.getIdFor(type);

        String payload = "{\"update\":{\"customfield_11700\":[{\"set\":{\"id\":\"" + value + "\"}}]}}";
        client.restPutExtended("/issue/" + key, null, payload);
    }


    private class CommentBody {
        String body;
        @SerializedName("public")
        boolean publicStatus;
    }

    /**
     * Posts the comment as public on /request/{key}/comment and returns the raw response body.
     * Errors are printed and rethrown.
     */
    public String postComment(String userName, String password, String jiraTicket, String comment) throws Exception {
        try {
            GenericRestClient client = new GenericRestClient(JIRA_SERVICE_DESK_URL);
            client.setAuthorization(userName, password);

            CommentBody body = new CommentBody();
            body.body = comment;
            body.publicStatus = true;
            Gson gson = new Gson();
            String bodyString = gson.toJson(body);
            CloseableHttpResponse httpResponse = client.restPostExtended("/request/" + jiraTicket + "/comment", null, bodyString);
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        } catch (Exception ex) {
            System.out.println("Exception: "+ex.getMessage());
            throw ex;
        }
    }

    /**
     * One page of the customer listing. Only values is used; size, start and limit are parsed but
     * not read.
     */
    private class GetUserAnswer {
        int size;
        int start;
        int limit;
        ArrayList<JSDCustomer> values;
    }

    /**
     * Sends the X-ExperimentalApi opt-in header with each page request. The offset moves by 50 per
     * non-empty page. For example, 120 customers in pages of 50 come back as 50, 50 and 20 rows at
     * starts 0, 50 and 100, then an empty page at 150 ends the loop after four requests.
     */
    public ArrayList<JSDCustomer> getCustomers(String userName, String password, int serviceDeskId) throws MatrixLibException {
        GenericRestClient client = new GenericRestClient(JIRA_SERVICE_DESK_URL);
        client.addHeader("X-ExperimentalApi", "opt-in");
        client.setAuthorization(userName, password);
        ArrayList<JSDCustomer> ret = new ArrayList<>();
        boolean end = false;
        int start = 0;
        while (!end) {
            String answer = client.restGet("/servicedesk/" + serviceDeskId + "/customer?start=" + start);
            GetUserAnswer answerS = gson.fromJson(answer, GetUserAnswer.class);
            // Pages are fetched in steps of 50 until an empty page is returned
            if (answerS.values != null && !answerS.values.isEmpty()) {
                ret.addAll(answerS.values);
                start += 50;
            } else
                end = true;
        }
        return ret;
    }

    class AddCustomerPayload {
        String email;
        String displayName;

        public AddCustomerPayload(String email, String displayName) {
            this.email = email;
            this.displayName = displayName;
        }
    }

    /**
     * Declared after some of its users but set when the object is built, so it is ready before any
     * method runs.
     */
    private final Gson gson = new Gson();

    /**
     * Lowercases the email and uses it as both email and display name, so mixed-case input is
     * stored in lowercase. Returns the created customer parsed from the response body.
     */
    public JSDCustomer addCustomer (String userName, String password, String customerEmail) throws Exception {
        GenericRestClient client = new GenericRestClient(JIRA_SERVICE_DESK_URL);
        client.setAuthorization(userName, password);
        String url = "/customer";
        AddCustomerPayload payload = new AddCustomerPayload(customerEmail.toLowerCase(), customerEmail.toLowerCase());
        String payloadS = gson.toJson(payload);
        CloseableHttpResponse httpResponse = client.restPostExtended(url, null, payloadS);
        String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        return gson.fromJson(ret, JSDCustomer.class);
    }

}
