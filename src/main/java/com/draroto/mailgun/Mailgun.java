package com.draroto.mailgun;

import com.google.gson.Gson;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MimeTypeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Mailgun connector. Maps to the Mailgun API
 */
public class Mailgun implements Runnable {

    private final String apiKey;
    private String domain;
    private boolean europe;
    private static final String MAILGUN_DOMAIN_EUROPE = "mgeu.mailer.example";
    private static final String MAILGUN_DOMAIN_US = "mg.mailer.example";
    private static final String MAILGUN_API_KEY = "YOUR_MAILGUN_API_KEY";

    /**
     * Logging of the send summary is on unless log(false) is called.
     */
    private boolean doLog = true;

    /**
     * Constructor.
     * @param apiKey The API key (see also {@link #MAILGUN_API_KEY})
     * @param domain The domain (see also {@link #MAILGUN_DOMAIN_US}
     */
    public Mailgun(String apiKey, String domain) {
        this.apiKey = apiKey;
        this.domain = domain;
        // New instances always start on the US host until setEurope() is called.
        europe = false;
    }

    /**
     * Constructor using default values {@link #MAILGUN_API_KEY} and {@link #MAILGUN_DOMAIN_US}.
     */
    public Mailgun() {
        // Uses the default key and the US domain. setEurope() must be called afterwards for the EU
        // host.
        this(MAILGUN_API_KEY, MAILGUN_DOMAIN_US);
    }

    /**
     * Both returned values start with '@', which closes the "api:" + key user-info opened by
     * BASE_URL_AUTH_1.
     */
    protected String getBaseUrl2() {
        if (europe) {
            return BASE_URL_AUTH_2_EUROPE;
        } else {
            return BASE_URL_AUTH_2_US;
        }
    }

    private static final String BASE_URL_AUTH_1 = "https://api:";
    private static final String BASE_URL_AUTH_2_EUROPE = "@api.eu.mailgun.net/v2";
    private static final String BASE_URL_AUTH_2_US = "@api.mailgun.net/v2";

    /**
     * Turn the automatic logging on or off.
     * @param log true to log.
     */
    public void log(boolean log) {
        doLog = log;
    }

    /**
     * Change base URL to use Mailgun Europe.
     */
    public void setEurope() {
        // Switches the host and also overwrites the domain given to the constructor, so a custom
        // domain is lost once this is called. There is no way back to the US host.
        europe = true;
        this.domain = MAILGUN_DOMAIN_EUROPE;
    }

    /**
     * Get all the members of this mailing list.
     *
     * @param mailingListAddress mailing list address
     * @return a list of all members on the mailing list
     * @throws IOException On API call failure
     */
    public ArrayList<MailgunAddress> getAllMembers(String mailingListAddress) throws IOException {
        Gson gson = new Gson();
        ArrayList<MailgunAddress> allMembers = new ArrayList<>();
        boolean end = false;
        int limit = 100;
        int currentStart = 0;
        // Pages through the list 100 members at a time until a page comes back short or without
        // items. For 250 members this asks for skip=0, 100 and 200, and the third page returns 50,
        // which ends the loop. For exactly 200 members a third request is still made and returns
        // no members.
        while (!end) {
            String existing = getMailgun("/lists/" + mailingListAddress + "/members?limit=" + limit + "&skip=" + currentStart);
            MailgunMembers members = gson.fromJson(existing, MailgunMembers.class);

            // Printed to standard output on every page, independent of the doLog flag.
            System.out.println("# of members: " + (members.items == null ? 0 : members.items.size()) + " - declared " + members.totalCount);

            // A response without an items field ends the loop instead of failing on the next
            // addAll.
            if (members.items == null) {
                end = true;
            } else {
                allMembers.addAll(members.items);
                // A full page of exactly limit entries means more may follow, so only a page
                // shorter than limit ends the loop.
                end = members.items.size() < limit;
            }
            // Advanced by limit, not by the number of items received, so skip always moves in
            // steps of 100.
            currentStart += limit;
        }
        return allMembers;
    }

    /**
     * Get a list of all mailing lists.
     *
     * @return A list of mailing list instances
     * @throws IOException On API call failure
     */
    public ArrayList<MailgunMailingList> getAllMailingLists() throws IOException {
        Gson gson = new Gson();
        String raw = getMailgun("/lists");
        MailgunMailingLists allList = gson.fromJson(raw, MailgunMailingLists.class);
        // Returns the parsed items field directly, which is null if the response has none.
        return allList.items;
    }

    /**
     * Send a message via the Mailgun API. The image path is the directory containing
     * the images, which are sent as inline parts.
     *
     * @param from from (e-mail address)
     * @param to to (list of comma separated e-mail addresses)
     * @param cc cc (list of comma separated e-mail addresses)
     * @param bcc bcc (list of comma separated e-mail addresses)
     * @param subject subject
     * @param text text body
     * @param html HTML body
     * @param imagePath optional image path (null if none)
     * @param images list of all images (null if none)
     * @return The result of the message API call
     * @throws IOException On API call failure
     */
    public String sendMessage(String from, String to, String cc, String bcc, String subject, String text, String html, String imagePath, ArrayList<String> images) throws IOException {

        // Built from the domain at call time, so it reflects any earlier setEurope() call.
        String operation = "/" + domain + "/messages";

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        ContentType plainUtf8 = ContentType.create("text/plain", "UTF-8");
        ContentType htmlUtf8 = ContentType.create("text/html", "UTF-8");

        entityBuilder = entityBuilder.addPart("from", new StringBody(from, plainUtf8));

        entityBuilder = entityBuilder.addPart("to", new StringBody(to, plainUtf8));

        // A null or empty cc or bcc adds no part at all, while from, to, subject, text and html
        // are always sent.
        if (StringUtils.isNotEmpty(cc)) {
            entityBuilder = entityBuilder.addPart("cc", new StringBody(cc, plainUtf8));
        }

        if (StringUtils.isNotEmpty(bcc)) {
            entityBuilder = entityBuilder.addPart("bcc", new StringBody(bcc, plainUtf8));
        }

        entityBuilder = entityBuilder.addPart("subject", new StringBody(subject, plainUtf8));

        entityBuilder = entityBuilder.addPart("text", new StringBody(text, plainUtf8));
        entityBuilder = entityBuilder.addPart("html", new StringBody(html, htmlUtf8));

        // Inline images need both a directory and a non-empty list. Each name is resolved against
        // imagePath and sent as its own "inline" part.
        if (imagePath != null && images != null && images.size() > 0) {
            for (String image : images) {
                FileBody bin = new FileBody(new File(imagePath, image));
                entityBuilder = entityBuilder.addPart("inline", bin);
            }
        }

        HttpEntity reqEntity = entityBuilder.build();

        CloseableHttpClient httpClient = HttpClients.custom().build();
        String fullUrl = BASE_URL_AUTH_1 + apiKey + getBaseUrl2() + operation;
        // The key is replaced by *** so that the debug log never shows the credential.
        LoggerConfig.getLogger().debug("getMailgun fullUrl={}", BASE_URL_AUTH_1 + "***" + getBaseUrl2() + operation);
        HttpPost post = new HttpPost(fullUrl);
        post.setEntity(reqEntity);

        HttpClientContext context = HttpClientContext.create();
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
            // The body is returned whatever the HTTP status, so an API error arrives as a normal
            // return value and not as an IOException.
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
    }

    // --------------------------------
    // Send mail
    // --------------------------------

    /**
     * Send a mail. The {@link #sendMessage(String, String, String, String, String, String, String, String, ArrayList)} method
     * is more flexible but also more cumbersome to use when CC, BCC, attachments etc. are missing.
     *
     * @param fromMail from e-mail address
     * @param fromPerson from person name
     * @param toMail list of To e-mail addresses
     * @param toPerson list of To names
     * @param ccMail List of CC e-mail addresses
     * @param ccPerson List of CC names
     * @param bccMail List of BCC e-mail addresses
     * @param bccPerson List of BCC names
     * @param subject Subject
     * @param textBody Text body
     * @param htmlBody HTML body
     * @param imagePath optional image path (null if not used)
     * @param images optional list of inline images (null if not used)
     * @return The result of the mail API call
     * @throws IOException On API call failure
     */
    public String sendMail(String fromMail, String fromPerson, ArrayList<String> toMail, ArrayList<String> toPerson, ArrayList<String> ccMail, ArrayList<String> ccPerson, ArrayList<String> bccMail, ArrayList<String> bccPerson, String subject, String textBody, String htmlBody, String imagePath, ArrayList<String> images) throws IOException {
        // Same as sendMailWithAttachments without attachments, so the return value is the summary
        // string, not the raw response.
        return sendMailWithAttachments(fromMail, fromPerson, toMail, toPerson, ccMail, ccPerson, bccMail, bccPerson, subject, textBody, htmlBody, imagePath, images, null);
    }

    /**
     * Send a mail. The {@link #sendMessage(String, String, String, String, String, String, String, String, ArrayList)} method
     * is more flexible but also more cumbersome to use when CC, BCC, attachments etc. are missing.
     *
     * @param fromMail from e-mAil address
     * @param fromPerson from person
     * @param toMail list of To e-mail addresses
     * @param toPerson list of To names
     * @param ccMail List of CC e-mail addresses
     * @param ccPerson List of CC names
     * @param bccMail List of BCC e-mail addresses
     * @param bccPerson List of BCC names
     * @param subject Subject
     * @param textBody Text body
     * @param htmlBody HTML body
     * @param imagePath optional image path (null if not used)
     * @param images optional list of inline images (null if not used)
     * @param attachments Optional list of attachments
     * @return result from API
     * @throws IOException On API call failure
     */
    public String sendMailWithAttachments(String fromMail, String fromPerson, ArrayList<String> toMail, ArrayList<String> toPerson,
                                          ArrayList<String> ccMail, ArrayList<String> ccPerson, ArrayList<String> bccMail,
                                          ArrayList<String> bccPerson, String subject, String textBody, String htmlBody, String imagePath,
                                          ArrayList<String> images, ArrayList<String> attachments) throws IOException {

        ContentType plainUtf8 = ContentType.create("text/plain", "UTF-8");
        ContentType htmlUtf8 = ContentType.create("text/html", "UTF-8");

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        // Mailgun receives the sender as "Name <address>". A null fromPerson is concatenated as
        // the text "null".
        entityBuilder = entityBuilder.addPart("from", new StringBody(fromPerson + " <" + fromMail + ">", plainUtf8));

        // Counts to, cc and bcc recipients together, only for the summary string returned below.
        int nbRecipients = 0;

        // toMail and toPerson are parallel lists. toPerson needs at least toMail.size() entries or
        // get(i) throws. Each recipient becomes a separate "to" part. The same rule holds for cc
        // and bcc.
        if (toMail != null) {
            for (int i = 0; i < toMail.size(); i++) {
                entityBuilder = entityBuilder.addPart("to", new StringBody(toPerson.get(i) + " <" + toMail.get(i) + ">", plainUtf8));
                nbRecipients++;
            }
        }

        if (ccMail != null) {
            for (int i = 0; i < ccMail.size(); i++) {
                entityBuilder = entityBuilder.addPart("cc", new StringBody(ccPerson.get(i) + " <" + ccMail.get(i) + ">", plainUtf8));
                nbRecipients++;
            }
        }

        if (bccMail != null) {
            for (int i = 0; i < bccMail.size(); i++) {
                entityBuilder = entityBuilder.addPart("bcc", new StringBody(bccPerson.get(i) + " <" + bccMail.get(i) + ">", plainUtf8));
                nbRecipients++;
            }
        }

        entityBuilder = entityBuilder.addPart("subject", new StringBody(subject, plainUtf8));

        entityBuilder = entityBuilder.addPart("text", new StringBody(textBody, plainUtf8));
        entityBuilder = entityBuilder.addPart("html", new StringBody(htmlBody, htmlUtf8));

        if (imagePath != null && images != null && images.size() > 0) {
            for (String image : images) {
                FileBody bin = new FileBody(new File(imagePath, image));
                entityBuilder = entityBuilder.addPart("inline", bin);
            }
        }

        if (attachments != null) {
            for (String attachment : attachments) {
                // The MIME type is looked up from the full path, but the part is named after the
                // last path element only.
                String mimeType = MimeTypeUtil.getMimeTypeOfFile(attachment);

                File f = new File(attachment);
                String localFileName = f.getName();

                // A UTF-8 charset parameter is attached to every attachment's content type,
                // including binary ones.
                ContentType ct = ContentType.create(mimeType, StandardCharsets.UTF_8);

                entityBuilder = entityBuilder.addBinaryBody("attachment", f, ct, localFileName);
            }
        }

        HttpEntity reqEntity = entityBuilder.build();

        CloseableHttpClient httpClient = HttpClients.custom().build();
        String operation = "/" + domain + "/messages";
        String fullUrl = BASE_URL_AUTH_1 + apiKey + getBaseUrl2() + operation;
        HttpPost post = new HttpPost(fullUrl);
        post.setEntity(reqEntity);

        HttpClientContext context = HttpClientContext.create();
        String ret;
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
            ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }

        // Callers receive this summary with the raw API response appended, not the bare JSON.
        String retString = "Mail " + subject + " sent to " + nbRecipients + " recipients - " + ret;
        // doLog only controls this info line. The masked debug URLs in the helpers are logged
        // regardless.
        if (doLog) {
            LoggerConfig.getLogger().info(retString);
        }

        return retString;
    }

    // --------------------------------
    // Utility methods
    // --------------------------------

    /**
     * Do a HTTP GET call to the API return the response text. The URL is built as
     * "https://api:" + key + Mailgun API host + "/v2" + given operation.
     *
     * The API key and domain are set via the constructor.
     *
     * @param operation Operation to append to the API URL
     * @return The response (if there is any)
     * @throws IOException On API failure
     */
    private String getMailgun(String operation) throws IOException {
        CloseableHttpClient httpClient = HttpClients.custom().build();
        String fullUrl = BASE_URL_AUTH_1 + apiKey + getBaseUrl2() + operation;
        LoggerConfig.getLogger().debug("getMailgun fullUrl={}", BASE_URL_AUTH_1 + "***" + getBaseUrl2() + operation);
        HttpGet get = new HttpGet(fullUrl);

        HttpClientContext context = HttpClientContext.create();
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
    }

    /**
     * Do a HTTP POST call to the API return the response text. The URL is built as
     * "https://api:" + key + Mailgun API host + "/v2" + given operation.
     *
     * The API key and domain are set via the constructor.
     *
     * @param operation Operation to append to the API URL
     * @param urlParameters URL parameters
     * @return The response (if there is any)
     * @throws IOException On API failure
     */
    private String postMailgun(String operation, ArrayList<NameValuePair> urlParameters) throws IOException {
        CloseableHttpClient httpClient = HttpClients.custom().build();
        String fullUrl = BASE_URL_AUTH_1 + apiKey + getBaseUrl2() + operation;
        LoggerConfig.getLogger().debug("getMailgun fullUrl={}", BASE_URL_AUTH_1 + "***" + getBaseUrl2() + operation);
        HttpPost post = new HttpPost(fullUrl);

        // With null parameters the POST is sent without a body.
        if (urlParameters != null) {
            post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
        }

        HttpClientContext context = HttpClientContext.create();
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
    }

    /**
     * Do a HTTP DELETE call to the API return the response text. The URL is built as
     * "https://api:" + key + Mailgun API host + "/v2" + given operation.
     *
     * The API key and domain are set via the constructor.
     *
     * @param operation Operation to append to the API URL
     * @return The response (if there is any)
     * @throws IOException On API failure
     */
    private String deleteMailgun(String operation) throws IOException {
        CloseableHttpClient httpClient = HttpClients.custom().build();
        String fullUrl = BASE_URL_AUTH_1 + apiKey + getBaseUrl2() + operation;
        LoggerConfig.getLogger().debug("getMailgun fullUrl={}", BASE_URL_AUTH_1 + "***" + getBaseUrl2() + operation);
        HttpDelete delete = new HttpDelete(fullUrl);

        HttpClientContext context = HttpClientContext.create();
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(delete, context)) {
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
    }

    // --------------------------------
    // Logs
    // --------------------------------

    /**
     * Get all the bounces for a given mail address.
     *
     * @param address Mail address to retrieve bounces for
     * @return JSON String with bounce information
     * @throws IOException On API call failure
     */
    public String getBounces(String address) throws IOException {
        CloseableHttpClient httpClient = HttpClients.custom().build();
        // The v3 API of this instance's region and domain; the address is appended as given.
        String fullUrl = "https://api" + (europe ? ".eu" : "") + ".mailgun.net/v3/" + domain + "/bounces/" + address;
        HttpGet get = new HttpGet(fullUrl);
        // Authenticates with a Basic header built from this instance's key rather than the URL
        // user-info the other calls use.
        get.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(("api:" + apiKey).getBytes()));

        HttpClientContext context = HttpClientContext.create();
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
    }

    /**
     * Get Mailgun logs.
     *
     * @return JSON string with logs
     * @throws IOException On API call failure
     */
    public String getLogs() throws IOException {
        CloseableHttpClient httpClient = HttpClients.custom().build();
        // Same v3 host, domain and key of this instance as getBounces.
        String fullUrl = "https://api" + (europe ? ".eu" : "") + ".mailgun.net/v3/" + domain + "/log";
        HttpGet get = new HttpGet(fullUrl);
        get.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(("api:" + apiKey).getBytes()));

        HttpClientContext context = HttpClientContext.create();
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
    }

    // --------------------------------
    // Members
    // --------------------------------

    /**
     * Add or change an address on a mailing list.
     *
     * @param listAddress We can also pass the full e-mail address.
     * @param email e-mail address
     * @param name Optional name (can be null)
     * @param vars Optional properties (can be null)
     * @return Result of the API call
     * @throws IOException On API call failure
     */
    public String addOrChangeAddress(String listAddress, String email, String name, Map<String, String> vars) throws IOException {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("address", email));

        if (name != null) {
            params.add(new BasicNameValuePair("name", name));
        }

        // vars is sent as one JSON object string in a single form field.
        if (vars != null) {
            Gson gson = new Gson();
            String json = gson.toJson(vars);
            params.add(new BasicNameValuePair("vars", json));
        }

        // The member is always marked subscribed. With upsert an existing address is updated
        // instead of the call failing as a duplicate.
        params.add(new BasicNameValuePair("subscribed", "yes"));
        params.add(new BasicNameValuePair("upsert", "yes"));

        // listAddress and email are placed in the path without encoding.
        return postMailgun("/lists/" + listAddress + "/members", params);
    }

    /**
     * Remove an address from the mailing list.
     * @param listAddress We can also pass the full e-mail address
     * @param email e-mail address
     * @return API call result
     * @throws IOException On API call failure
     */
    public String removeAddress(String listAddress, String email) throws IOException {
        // The member address becomes the last path segment as given.
        return deleteMailgun("/lists/" + listAddress + "/members/" + email);
    }

    // --------------------------------
    // Send the mail in a separate thread
    // --------------------------------

    private String fromMail;
    private String fromPerson;
    private String subject;
    private String textBody;
    private String htmlBody;
    private String imagePath;
    private ArrayList<String> toMail;
    private ArrayList<String> toPerson;
    private ArrayList<String> ccMail;
    private ArrayList<String> ccPerson;
    private ArrayList<String> bccMail;
    private ArrayList<String> bccPerson;
    private ArrayList<String> images;
    private ArrayList<String> attachments;

    /**
     * Send a mail. The {@link #sendMessage(String, String, String, String, String, String, String, String, ArrayList)} method
     * is more flexible but also more cumbersome to use when CC, BCC, attachments etc. are missing.
     *
     * @param fromMail from e-mail address
     * @param fromPerson from person name
     * @param toMail list of To e-mail addresses
     * @param toPerson list of To names
     * @param ccMail List of CC e-mail addresses
     * @param ccPerson List of CC names
     * @param bccMail List of BCC e-mail addresses
     * @param bccPerson List of BCC names
     * @param subject Subject
     * @param textBody Text body
     * @param htmlBody HTML body
     * @param imagePath optional image path (null if not used)
     * @param images optional list of inline images (null if not used)
     * @throws IOException On API call failure
     */
    public void sendMail2ndThread(String fromMail, String fromPerson, ArrayList<String> toMail, ArrayList<String> toPerson, ArrayList<String> ccMail, ArrayList<String> ccPerson, ArrayList<String> bccMail, ArrayList<String> bccPerson, String subject, String textBody, String htmlBody, String imagePath, ArrayList<String> images) throws IOException {
        // Delegates with no attachments, so the send happens in a new thread and this returns
        // immediately.
        sendMail2ndThreadWithAttachments(fromMail, fromPerson, toMail, toPerson, ccMail, ccPerson, bccMail, bccPerson, subject, textBody, htmlBody, imagePath, images, null);
    }

    /**
     * Send a mail. The {@link #sendMessage(String, String, String, String, String, String, String, String, ArrayList)} method
     * is more flexible but also more cumbersome to use when CC, BCC, attachments etc. are missing.
     *
     * @param fromMail from e-mAil address
     * @param fromPerson from person
     * @param toMail list of To e-mail addresses
     * @param toPerson list of To names
     * @param ccMail List of CC e-mail addresses
     * @param ccPerson List of CC names
     * @param bccMail List of BCC e-mail addresses
     * @param bccPerson List of BCC names
     * @param subject Subject
     * @param textBody Text body
     * @param htmlBody HTML body
     * @param imagePath optional image path (null if not used)
     * @param images optional list of inline images (null if not used)
     * @param attachments Optional list of attachments
     * @throws IOException On API call failure
     */
    public void sendMail2ndThreadWithAttachments(String fromMail, String fromPerson, ArrayList<String> toMail, ArrayList<String> toPerson,
                                                 ArrayList<String> ccMail, ArrayList<String> ccPerson, ArrayList<String> bccMail,
                                                 ArrayList<String> bccPerson, String subject, String textBody, String htmlBody, String imagePath,
                                                 ArrayList<String> images, ArrayList<String> attachments) throws IOException {
        // run() takes no arguments, so the values are handed over through the fields of a copy
        // of this instance made for this call alone, which a later call can't overwrite.
        Mailgun job = new Mailgun(apiKey, domain);
        job.europe = europe;
        job.doLog = doLog;
        job.fromMail = fromMail;
        job.fromPerson = fromPerson;
        job.toMail = toMail;
        job.toPerson = toPerson;
        job.ccMail = ccMail;
        job.ccPerson = ccPerson;
        job.bccMail = bccMail;
        job.bccPerson = bccPerson;
        job.subject = subject;
        job.textBody = textBody;
        job.htmlBody = htmlBody;
        job.imagePath = imagePath;
        job.images = images;
        job.attachments = attachments;

        // A new thread per call. The method returns at once, and send failures never reach the
        // caller despite the declared IOException.
        Thread otherThread = new Thread(job);
        otherThread.start();
    }

    @Override
    public void run() {
        try {
            sendMailWithAttachments(fromMail, fromPerson, toMail, toPerson, ccMail, ccPerson, bccMail, bccPerson, subject, textBody, htmlBody, imagePath, images, attachments);
        } catch (IOException ex) {
            // Failures are only logged. The calling code gets no result and no exception.
            LoggerConfig.getLogger().error("Can't send email", ex);
        }
    }
}
