package com.draroto.client;

import com.draroto.lib.DateUtil;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;
import com.draroto.lib.WebUtil;
import com.draroto.lib.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class will make it easy to call oops REST API. If methods are added in oops, they should be added here
 */
public class OopsClient {

    /**
     * URL to the master oops
     */
    public static final String OOPS_MASTER_URL = "https://oops.vendor.example";

    /**
     * Null when built with the two-argument constructor. Every use below is guarded, except
     * postService, which logs through LoggerConfig instead.
     */
    private final Logger logger;
    private final String username;
    private final String password;

    /**
     * Constructor without logger
     *
     * @param username
     * @param password
     */
    public OopsClient(String username, String password) {
        this.logger = null;
        this.username = username;
        this.password = password;
    }

    /**
     * Constructor
     *
     * @param logger logger to log events
     * @param username
     * @param password
     */
    public OopsClient(Logger logger, String username, String password) {
        this.logger = logger;
        this.username = username;
        this.password = password;
    }

    /**
     * Get config document for one machine
     *
     * @param masterUrl is the URL to the master Oops instance
     * @param slaveHostName is the host name of the machine for which we want the config
     * @return the config document
     * @throws MatrixLibException if there is a problem
     */
    public Document getConfig(String masterUrl, String slaveHostName) throws MatrixLibException {
        try {
            // slaveHostName is concatenated as given, so it must already be URL-safe.
            URL fullUrl = new URL(masterUrl + "/rest/config?slavehostname=" + slaveHostName);

            WebUtil webUtil = new WebUtil();
            String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

            // The response must be XML. A parse failure is wrapped with an "- XML" label to tell
            // it apart from a transport failure.
            return XmlUtil.stringToXmlDoc(ret);

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.getConfig - IO");
        } catch (XmlUtil.XmlUtilException ex) {
            throw new MatrixLibException(ex, "OopsClient.getConfig - XML");
        }
    }

    /**
     * Get one status page
     *
     * @param oopsUrl is the URL to the slave Oops instance
     * @param query is the querystring of the request. It should explain which status to get and in which format.
     * @return the document res
     * @throws MatrixLibException if there is a problem
     */
    public Document getStatus(String oopsUrl, String query) throws MatrixLibException {
        try {
            // query is appended after "?" verbatim, so the caller supplies a fully formed query
            // string, e.g. "level=2&customer=c&service=s".
            URL fullUrl = new URL(oopsUrl + "/rest/status?" + query);

            WebUtil webUtil = new WebUtil();
            // Status pages and file downloads use setDelay(120); the other calls keep WebUtil's
            // default.
            webUtil.setDelay(120);
            String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

            return XmlUtil.stringToXmlDoc(ret);

        } catch (IOException ex) {
            if (logger != null) {
                logger.error("IOException in getStatus{} for {}", query, oopsUrl);
            }
            throw new MatrixLibException(ex, "OopsClient.getStatus - IO");
        } catch (XmlUtil.XmlUtilException ex) {
            if (logger != null) {
                logger.error("XMLException in getStatus{} for {}", query, oopsUrl);
            }
            throw new MatrixLibException(ex, "OopsClient.getStatus - XML");
        }
    }

    /**
     * Get one status page
     *
     * @param oopsUrl is the URL to the slave Oops instance
     * @param statusLevel is the status level
     * @return the document res
     * @throws MatrixLibException if there is a problem
     */
    public Document getStatus(String oopsUrl, int statusLevel) throws MatrixLibException {
        // Builds "level=N", e.g. -1 gives "level=-1". getAllInstances and getAllInstancesStruct
        // pass -1 and getAllInstancesForMachine passes 0.
        return getStatus(oopsUrl, "level=" + statusLevel);
    }

    /**
     * Get detailed status for one service
     *
     * @param oopsUrl
     * @param customer
     * @param service
     * @return
     * @throws com.draroto.lib.MatrixLibException
     */
    public Document getStatusDetailed(String oopsUrl, String customer, String service) throws MatrixLibException {
        if (logger != null) {
            logger.info("Asking details status for customer {}, service {} to {}", customer, service, oopsUrl);
        }
        // customer and service are concatenated unencoded into the query, so they must be
        // URL-safe.
        return getStatus(oopsUrl, "level=2&customer=" + customer + "&service=" + service);
    }

    /**
     * Get one specific log
     *
     * @param oopsUrl is the URL to the slave Oops instance
     * @param oneLog is the full log path
     * @param nbLines is the desired number of lines
     * @return the document res
     * @throws MatrixLibException if there is a problem
     */
    public String getLog(String oopsUrl, String oneLog, int nbLines) throws MatrixLibException {
        try {
            // The path goes into the query unencoded. The raw response text is returned without
            // XML parsing.
            URL fullUrl = new URL(oopsUrl + "/rest/log?nbLines=" + nbLines + "&path=" + oneLog);

            WebUtil webUtil = new WebUtil();
            return webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.getStatus - IO");
        }
    }

    /**
     * Get all log containing a needle
     *
     * @param oopsUrl is the URL to the slave Oops instance
     * @param needle is the string we are looking for in the logs
     * @param service (optional) the service for which we want to look at the logs
     * @param customer (optional) the customer for which we want to look at the logs
     * @return the document res
     * @throws MatrixLibException if there is a problem
     */
    public Document getLogFilter(String oopsUrl, String needle, String service, String customer) throws MatrixLibException {
        try {
            // String concatenation turns a null service or customer into the literal text "null".
            // Pass "" for an absent optional value.
            URL fullUrl = new URL(oopsUrl + "/rest/logfilter?needle=" + needle + "&service=" + service + "&customer=" + customer);

            WebUtil webUtil = new WebUtil();
            String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

            return XmlUtil.stringToXmlDoc(ret);

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.getLogFilter - IO");
        } catch (XmlUtil.XmlUtilException ex) {
            throw new MatrixLibException(ex, "OopsClient.getLogFilter - XML");
        }
    }

    /**
     * Starts, stops, deploys and other actions... calling this to ask oops to control a service
     *
     * @param oopsUrl
     * @param service
     * @param customer
     * @param step
     * @param optionalXmlBody
     * @return
     * @throws MatrixLibException
     */
    public Document postService(String oopsUrl, String service, String customer, String step, String optionalXmlBody) throws MatrixLibException {
        try {
            // Parameters are concatenated unencoded. optionalXmlBody is posted with content type
            // text/xml.
            URL fullUrl = new URL(oopsUrl + "/rest/service?service=" + service + "&customer=" + customer + "&step=" + step);

            if (logger != null) {
                logger.debug("Before POST {}", fullUrl);
            }
            WebUtil webUtil = new WebUtil();
            String ret = webUtil.postTextToWebBasicAuth(fullUrl, username, password, optionalXmlBody, "text/xml");

            return XmlUtil.stringToXmlDoc(ret);

        } catch (IOException | XmlUtil.XmlUtilException ex) {
            // Both IO and XML failures are logged through the global logger, since this.logger may
            // be null, before being wrapped.
            LoggerConfig.getLogger().error("OopsClient postService error", ex);
            throw new MatrixLibException(ex, "OopsClient.postService - IO");
        }
    }

    /**
     * Get one special file
     *
     * @param masterUrl is the URL to the slave Oops instance
     * @param service is the service name
     * @param customer (optional) is the customer name
     * @param file is the path to the file
     * @param localFolder is the local folder where you want to put the downloadedd content
     * @param localFileName is the local file name you want to use
     * @throws MatrixLibException if there is a problem
     */
    public void getFile(String masterUrl, String service, String customer, String file, String localFolder, String localFileName) throws MatrixLibException {
        try {
            String urlS = masterUrl + "/rest/file?service=" + service + "&file=" + file;
            // Only null omits the customer parameter; an empty string still sends "&customer=".
            if (customer != null) {
                urlS += "&customer=" + customer;
            }
            URL fullUrl = new URL(urlS);

            WebUtil webUtil = new WebUtil();
            webUtil.setDelay(120);
            // The download target is localFolder/localFileName.
            File localFile = new File(localFolder, localFileName);

            webUtil.getFileFromWebBasicAuth(fullUrl, username, password, localFile);

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.getConfig - IO");
        }
    }

    /**
     * Get the oops instance baseUrl out of the general oops status page
     *
     * @param doc is the general status doc
     * @param machine is the machine we're looking for (hostName)
     * @return the baseUrl to use for the slave Oops
     */
    public String getSlaveOopsFromGeneralStatus(Document doc, String machine) throws MatrixLibException {
        // Loop in status
        for (Element status = XmlUtil.getFirstChildElement(doc.getDocumentElement(), "status");
                status != null;
                status = XmlUtil.getNextSiblingElement(status, "status")) {
            // if hostname OK
            if (status.getAttribute("hostname").equals(machine)) {
                // Loop in all instances
                for (Element instanceStatus = XmlUtil.getFirstChildElement(status, "instance_status");
                        instanceStatus != null;
                        instanceStatus = XmlUtil.getNextSiblingElement(instanceStatus, "instance_status")) {
                    // If oops => return the baseUrl
                    if (instanceStatus.getAttribute("service").equals("oops")) {
                        // Within the matching machine, the first instance whose service is exactly
                        // "oops" wins.
                        return instanceStatus.getAttribute("baseUrl");
                    }
                }
                // Only the first status element whose hostname equals machine is searched. If it
                // has no oops instance this throws, even if a later status has the same hostname.
                // "Not found 2" means no hostname matched at all.
                throw new MatrixLibException("Not found 1");
            }
        }
        throw new MatrixLibException("Not found 2");
    }

    /**
     * Get one machine
     *
     * @param oopsUrl is the URL to the slave Oops instance
     * @return the document res
     * @throws MatrixLibException if there is a problem
     */
    public Document getMachineDetailed(String oopsUrl) throws MatrixLibException {
        try {
            URL fullUrl = new URL(oopsUrl + "/rest/machine");

            WebUtil webUtil = new WebUtil();
            String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

            return XmlUtil.stringToXmlDoc(ret);

        } catch (IOException ex) {
            if (logger != null) {
                logger.error("IOException in getMachine for {}", oopsUrl);
            }
            throw new MatrixLibException(ex, "OopsClient.getMachine - IO");
        } catch (XmlUtil.XmlUtilException ex) {
            if (logger != null) {
                logger.error("XMLException in getMachine for {}", oopsUrl);
            }
            throw new MatrixLibException(ex, "OopsClient.getMachine - XML");
        }
    }

    /**
     * Get all instances of one specific service. This will contact the master oops and parse the list to find all services.
     *
     * @param oopsUrl is the master oops URL
     * @param service is the one service you want => SharedDataAtl, Wpb, ...
     * @param username is the login name
     * @param password is the oops password
     * @return the list of baseUrl
     * @throws MatrixLibException in case of problem
     */
    public static ArrayList<String> getAllInstances(String oopsUrl, String service, String username, String password) throws MatrixLibException {
        ArrayList<String> serviceList = new ArrayList<String>();
        // Get status of all machines
        OopsClient cli = new OopsClient(username, password);
        Document statusDoc = cli.getStatus(oopsUrl, -1);
        // For every machine
        for (Element machine = XmlUtil.getFirstChildElement(statusDoc.getDocumentElement(), "status");
                machine != null;
                machine = XmlUtil.getNextSiblingElement(machine, "status")) {
            // For every instance
            for (Element instance = XmlUtil.getFirstChildElement(machine, "instance_status");
                    instance != null;
                    instance = XmlUtil.getNextSiblingElement(instance, "instance_status")) {
                // Is it the one we are looking for
                String serviceAtt = instance.getAttribute("service");
                // service must be non-null. A missing service attribute reads as "" and only
                // matches an empty service, and a missing baseUrl is added as "".
                if (service.equals(serviceAtt)) {
                    serviceList.add(instance.getAttribute("baseUrl"));
                }
            }
        }
        return serviceList;
    }

    /**
     * Get all instances under one machine of one specific service. This will contact the master oops and parse the list to find all
     * services.
     *
     * @param oopsUrl is the machine oops URL
     * @param service is the one service you want => SharedDataAtl, Wpb, ...
     * @param machineUrl is the machine you want the services for
     * @param username is the login name
     * @param password is the oops password
     * @return the list of baseUrl
     * @throws MatrixLibException in case of problem
     */
    public static ArrayList<String> getAllInstancesForMachine(String oopsUrl, String service, String machineUrl, String username, String password) throws MatrixLibException {
        ArrayList<String> serviceList = new ArrayList<String>();
        // Get status of all machines
        OopsClient cli = new OopsClient(username, password);
        Document statusDoc = cli.getStatus(oopsUrl, 0);
        // For every machine
        for (Element machine = XmlUtil.getFirstChildElement(statusDoc.getDocumentElement(), "status");
                machine != null;
                machine = XmlUtil.getNextSiblingElement(machine, "status")) {

            // Is it the right one?
            String thisMachine = machine.getAttribute("hostname");
            // Hostname comparison is exact and case-sensitive. Only the first matching machine is
            // scanned; the break below stops the loop after it.
            if (!machineUrl.equals(thisMachine)) {
                continue;
            }

            // For every instance
            for (Element instance = XmlUtil.getFirstChildElement(machine, "instance_status");
                    instance != null;
                    instance = XmlUtil.getNextSiblingElement(instance, "instance_status")) {
                // Is it the one we are looking for
                String serviceAtt = instance.getAttribute("service");
                if (service.equals(serviceAtt)) {
                    serviceList.add(instance.getAttribute("baseUrl"));
                }
            }
            break;
        }
        return serviceList;
    }

    /**
     * Update one job label and progress in Oops database
     *
     * @param masterUrl is the URL to the master Oops instance
     * @param job is the job ID to update
     * @param step is the step in the process, from 0 to finished
     * @param label is the label that describes the job
     * @param progress is the level of completion of the job (0-100)
     * @param error is an error message if any. Or null if not.
     * @return the document res
     * @throws MatrixLibException if there is a problem
     */
    public String updateJob(String masterUrl, int job, int step, String label, int progress, String error) throws MatrixLibException {
        try {
            // label must be non-null, since URLEncoder.encode rejects null. It is encoded as UTF-8
            // form data, e.g. "Step 1" becomes "Step+1".
            String fullUrl = masterUrl + "/rest/job?job=" + job + "&step=" + step + "&label=" + URLEncoder.encode(label, "UTF-8") + "&progress=" + progress;
            if (error != null) {
                fullUrl += "&error=" + URLEncoder.encode(error, "UTF-8");
            }

            URL url = new URL(fullUrl);

            WebUtil webUtil = new WebUtil();
            return webUtil.getTextFromWebBasicAuth(url, username, password);

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.getConfig - IO");
        }
    }

    /**
     * Send a request to get a DraroTo Beta server set up
     *
     * @param masterUrl is the URL to the master Oops instance
     * @param email is the user email
     * @param company is the company name
     * @param project is the name of the project he's thinking about
     * @param user is the description of the user typical intent
     * @param ip is the user's IP address
     * @param comment is a free comment
     * @return the document res
     * @throws MatrixLibException if there is a problem
     */
    public String postWebFormBetaMatrix(String masterUrl, String email, String company, String project, String user, String ip, String comment) throws MatrixLibException {
        try {
            // Every value is UTF-8 form-encoded, so none may be null. The POST carries no body and
            // an empty content type.
            URL fullUrl = new URL(masterUrl + "/rest/fillBetaFormMatrix?email=" + URLEncoder.encode(email, "UTF-8") + "&company=" + URLEncoder.encode(company, "UTF-8") + "&project=" + URLEncoder.encode(project, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8") + "&ip=" + URLEncoder.encode(ip, "UTF-8") + "&comment=" + URLEncoder.encode(comment, "UTF-8"));

            WebUtil webUtil = new WebUtil();
            return webUtil.postTextToWebBasicAuth(fullUrl, username, password, null, "");

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.postWebFormBetaMatrix - IO");
        }
    }

    /**
     * Send the validation key to go along with the user newly entered email address
     *
     * @param masterUrl is the URL of the master oops
     * @param validateKey is the key send by email
     * @param clientIpAddress is the user IP address
     * @return the server answer
     * @throws MatrixLibException in case of problem
     */
    public String putValidateEmail(String masterUrl, String validateKey, String clientIpAddress) throws MatrixLibException {
        try {
            // validateKey and clientIpAddress are concatenated unencoded and must be URL-safe.
            URL fullUrl = new URL(masterUrl + "/rest/validateKey?key=" + validateKey + "&ip=" + clientIpAddress);

            WebUtil webUtil = new WebUtil();
            return webUtil.putTextToWebBasicAuth(fullUrl, username, password);

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.putValidateEmail - IO");
        }
    }

    /**
     * Simple struct containing one service info
     */
    public static class Instance {

        public String hostName;
        public String baseUrl;
        public String ecommerceUrl;
        public String country;
        public String service;
        public Date birth;
        public String customer;

        /**
         * Copies attributes from one instance_status element. Missing attributes become "",
         * because DOM getAttribute returns an empty string for an absent attribute. hostName is
         * not set here; it comes from the parent status element.
         */
        public void decodeFromXml(Element elem) {
            baseUrl = elem.getAttribute("baseUrl");
            try {
                // When parsing throws, birth is set to ten days before the moment of decoding
                // rather than left null.
                birth = DateUtil.parseDateIso8601z(elem.getAttribute("birth"));
            } catch (MatrixLibException ex) {
                // If no birth -> make it 10 day in the past
                Date d = new Date();
                birth = DateUtil.addDaysToDate(d, -10L);
            }
            country = elem.getAttribute("country");
            customer = elem.getAttribute("customer");
            service = elem.getAttribute("service");
            ecommerceUrl = elem.getAttribute("ecommerceUrl");
        }

        private void setHostName(String hostName) {
            this.hostName = hostName;
        }
    }

    /**
     * Get all instances of one specific service as a Struct. This will contact the master oops and parse the list to find all
     * services.
     *
     * @param oopsUrl is the master oops URL
     * @param service is the one service you want => SharedDataAtl, Wpb, ... (empty for all services)
     * @param username is the login name
     * @param password is the oops password
     * @return the list of instances
     * @throws MatrixLibException in case of problem
     */
    public static ArrayList<Instance> getAllInstancesStruct(String oopsUrl, String service, String username, String password) throws MatrixLibException {
        ArrayList<Instance> serviceList = new ArrayList<Instance>();
        // Get status of all machines
        OopsClient cli = new OopsClient(username, password);
        Document statusDoc = cli.getStatus(oopsUrl, -1);
        // For every machine
        for (Element machine = XmlUtil.getFirstChildElement(statusDoc.getDocumentElement(), "status");
                machine != null;
                machine = XmlUtil.getNextSiblingElement(machine, "status")) {
            String hostName = machine.getAttribute("hostname");
            // For every instance
            for (Element instanceElem = XmlUtil.getFirstChildElement(machine, "instance_status");
                    instanceElem != null;
                    instanceElem = XmlUtil.getNextSiblingElement(instanceElem, "instance_status")) {
                // Is it the one we are looking for
                String serviceAtt = instanceElem.getAttribute("service");
                // A null or empty service matches every instance; isEmpty also covers null, so
                // equals is never called on null.
                if (StringUtils.isEmpty(service) || service.equals(serviceAtt)) {
                    Instance instance = new Instance();
                    instance.decodeFromXml(instanceElem);
                    // The instance element carries no hostname, so it is copied from the enclosing
                    // status element.
                    instance.setHostName(hostName);
                    serviceList.add(instance);
                }
            }
        }
        return serviceList;
    }

    /**
     * Sends a PUT to url/rest/expressInstall and returns the raw response text. The user's email
     * and password go in the query string, separate from the basic-auth credentials this client
     * holds.
     */
    public String putExpressInstall(String url, String email, String userPassword, String clientIp) throws MatrixLibException {
        try {
            // email and userPassword are URL-encoded, but clientIp is concatenated as given.
            URL fullUrl = new URL(url + "/rest/expressInstall?email=" + StringUtil.urlEncode(email)
                    + "&password=" + StringUtil.urlEncode(userPassword)
                    + "&ip=" + clientIp);

            WebUtil webUtil = new WebUtil();
            return webUtil.putTextToWebBasicAuth(fullUrl, username, password);

        } catch (IOException ex) {
            throw new MatrixLibException(ex, "OopsClient.putValidateEmail - IO");
        }
    }

}
