/*
 * Sends a notification mail when an add-on is installed, meant to run on its own thread. run looks
 * up the installing user through JiraBackendClient, using the instance base URL and shared secret.
 * It then tries to mail that user from an XML template. If no template is set, the user has no
 * email address, or the template send throws, it mails a fixed text and HTML message to support
 * through Mail.send2ndThread instead. sendMail2ndThread starts run on a new thread.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;
import com.draroto.atlassian.jirastruct.User;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.XmlUtil;
import com.draroto.mailgun.Mailgun;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Sends the add-on installation mail; can be run on a separate thread
public class SupportMailer implements Runnable {

    private final String userKeyInstaller;
    private final String addOnKey;
    private final String jiraBaseUrl;
    /**
     * Passed into InstanceDetails for the backend user lookup.
     */
    private final String sharedSecret;
    /**
     * May be null; run then writes its status lines to standard output.
     */
    private final Logger logger;
    private final String addOnVisibleName;
    // Template file
    private String emailFile;


    public SupportMailer(Logger logger, String userKeyInstaller, String addOnKey, String jiraBaseUrl, String sharedSecret, String addOnVisibleName, String emailFile) {
        this.logger = logger;
        this.addOnKey = addOnKey;
        this.jiraBaseUrl = jiraBaseUrl;
        this.sharedSecret = sharedSecret;
        this.userKeyInstaller = userKeyInstaller;
        this.addOnVisibleName = addOnVisibleName;
        this.emailFile = emailFile;
    }

    @Override
    public void run() {
        try {
            InstanceDetails details = new InstanceDetails();
            details.sharedSecret = sharedSecret;
            details.baseUrl = jiraBaseUrl;

            JiraBackendClient client = new JiraBackendClient(addOnKey);
            // Looks the installer up by key on the core user endpoint.
            String res = client.getMiscRest(details, "/rest/api/2/user", "key="+userKeyInstaller);
            Gson gson = new Gson();
            User jiraUser = gson.fromJson(res, User.class);
            String emailUser = jiraUser.getEmailAddress();
            String userName = jiraUser.getDisplayName();
            // Falls back to the login name when the display name is null or empty.
            if (StringUtils.isEmpty(userName))
                userName = jiraUser.getName();


            if (StringUtils.isNotEmpty(this.emailFile) && StringUtils.isEmpty(emailUser)) {
                LoggerConfig.getLogger().error("Can't send direct email to user, sending to support instead (no email address)");
                this.emailFile = null;
            }
            // Set to true only when sendMailFromTemplate returns without throwing; otherwise the
            // support mail is sent.
            boolean done = false;

            // Try to send the email directly to the user:
            if (StringUtils.isNotEmpty(this.emailFile)) {
                try {
                    sendMailFromTemplate(emailFile, emailUser, userName, jiraBaseUrl);
                    done = true;
                } catch (Exception ex) {
                    // The exception is swallowed here so that the support fallback below still
                    // runs.
                    LoggerConfig.getLogger().info("Couldn't sent mail to user, sending to support instead");
                }
            }

            if (!done) {
                // Addresses and names are added in matching order, so each address pairs with its
                // name by position.
                ArrayList<String> toMail = new ArrayList<>();
                toMail.add("support@helpdesk.example");
                toMail.add("contact@helpdesk.example");

                ArrayList<String> toPerson = new ArrayList<>();
                toPerson.add("Helpdesk Support");
                toPerson.add("Alex Sample");
                // The installer's email and name are passed as the sender. The text body carries
                // raw values and the HTML body carries HTML-escaped ones. emailUser may be empty
                // here.
                Mail.send2ndThread(
                        emailUser, userName, toMail, toPerson,
                        "I just installed the " + addOnVisibleName + " to my Jira Cloud instance",
                        "This is an automated ticket generated when a customer installs our " + addOnVisibleName + " add-on\r\n" +
                                "- Jira Instance: " + jiraBaseUrl + "\r\n" +
                                "- User Name: " + userName + "\r\n" +
                                "- User Email: " + emailUser + "\r\n",
                        "<html><body>" +
                                "<p>This is an automated ticket generated when a customer installs our " + addOnVisibleName + " add-on</p>" +
                                "<p><ul>" +
                                "<li>Jira Instance: " + StringEscapeUtils.escapeHtml4(jiraBaseUrl) + "</li>" +
                                "<li>User Name: " + StringEscapeUtils.escapeHtml4(userName) + "</li>" +
                                "<li>User Email: " + StringEscapeUtils.escapeHtml4(emailUser) + "</li>" +
                                "</ul></p></body></html>");
                if (logger == null)
                    System.out.println("Mail sent to Support");
                else
                    logger.info("Mail sent to Support");
            }
        } catch (JiraBackendClient.JiraBackendClientException ex) {
            if (logger == null)
                System.out.println("SupportMailer error: "+ex.getMessage());
            else
                logger.error("SupportMailer error: {}", ex.getMessage());
        }
    }

    /**
     * Reads the root's child elements: from, cc, bcc, title, text and html. Unknown element names
     * are ignored. A repeated from, title, text or html keeps the last value, while cc and bcc add
     * one entry per element. var elements are only checked against the two known placeholder
     * names.
     */
    private void sendMailFromTemplate(String fileName, String techEmail, String techName, String baseUrl) throws Exception {
        try {
            Document doc = XmlUtil.loadXmlFile(fileName);

            final String baseUrlVar = "baseUrl";
            final String usernameVar = "username";
            String fromEmail = "";
            String fromPerson = "";
            String title = "";
            String text = "";
            String html = "";
            ArrayList<String> ccMail = new ArrayList<>();
            ArrayList<String> ccPerson = new ArrayList<>();
            ArrayList<String> bccMail = new ArrayList<>();
            ArrayList<String> bccPerson = new ArrayList<>();

            for (Element el = XmlUtil.getFirstChildElement(doc.getDocumentElement()); el != null; el = XmlUtil.getNextSiblingElement(el)) {
                String n = el.getLocalName();
                switch (n) {
                    case "var":
                        String varName = el.getAttribute("name");
                        switch (varName) {
                            case baseUrlVar:
                                break;
                            case usernameVar:
                                break;
                            default:
                                LoggerConfig.getLogger().error("Unknown var in email template: {}", varName);
                                break;
                        }
                        break;
                    case "from":
                        fromEmail = el.getAttribute("email");
                        fromPerson = el.getTextContent();
                        break;
                    case "cc":
                        ccMail.add(el.getAttribute("email"));
                        ccPerson.add(el.getTextContent());
                        break;
                    case "bcc":
                        bccMail.add(el.getAttribute("email"));
                        bccPerson.add(el.getTextContent());
                        break;
                    case "title":
                        title = el.getTextContent();
                        break;
                    case "text":
                        text = el.getTextContent();
                        break;
                    case "html":
                        html = el.getTextContent();
                        break;
                }
            }

            // Sender address, title and both bodies are required. Sender name, cc and bcc may be
            // missing.
            if (StringUtils.isEmpty(fromEmail))
                throw new Exception("Missing from email");
            if (StringUtils.isEmpty(title))
                throw new Exception("Missing title");
            if (StringUtils.isEmpty(text))
                throw new Exception("Missing text");
            if (StringUtils.isEmpty(html))
                throw new Exception("Missing html");

            // Placeholders have the form $baseUrl$ and $username$. The HTML body gets the escaped
            // value, so a name "A&B" becomes "A&amp;B", while the text body gets it raw.
            String toReplace = "$" + baseUrlVar + "$";
            text = text.replace(toReplace, baseUrl);
            html = html.replace(toReplace, StringEscapeUtils.escapeHtml4(baseUrl));
            LoggerConfig.getLogger().info(toReplace+" replaced by "+baseUrl);

            toReplace = "$" + usernameVar + "$";
            // String.replace swaps every occurrence, so a placeholder used twice is filled twice.
            text = text.replace(toReplace, techName);
            html = html.replace(toReplace, StringEscapeUtils.escapeHtml4(techName));
            LoggerConfig.getLogger().info(toReplace+" replaced by "+techName);

            Mailgun mail = new Mailgun();
            ArrayList<String> toMail = new ArrayList<>();
            ArrayList<String> toPerson = new ArrayList<>();
            // The only direct recipient is the installing user; cc and bcc come from the template.
            toMail.add(techEmail);
            toPerson.add(techName);

            mail.sendMail2ndThread (fromEmail, fromPerson, toMail, toPerson, ccMail, ccPerson, bccMail, bccPerson, title, text, html, null, null);
            LoggerConfig.getLogger().info("Mail sent to " + techEmail + " in 2nd thread");
        } catch (Exception ex) {
            // Logs the file name with the exception and rethrows, which is what makes run fall
            // back to the support mail.
            LoggerConfig.getLogger().error("Unable to decode {} file", fileName, ex);
            throw ex;
        }
    }

    /**
     * Starts run on a new thread and returns at once, without waiting for the mail to be sent.
     */
    public void sendMail2ndThread() {
        Thread otherThread = new Thread(this);
        otherThread.start();
    }

}
