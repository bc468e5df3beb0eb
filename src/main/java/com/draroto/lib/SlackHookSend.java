/*
 * Sends a plain text message to a Slack incoming webhook by posting the JSON form of a small
 * message object and returning the response body.
 */
package com.draroto.lib;

import com.google.gson.Gson;
import com.draroto.client.GenericRestClient;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class SlackHookSend {

    /**
     * Builds Slack link markup: the url and title become <url|title>, shown as a link with the
     * title as its text.
     */
    public static String formatSlackMessage(String url, String title) {
        return "<" + url + "|" + title + ">";
    }

    public static String sendSimpleMessageToHook(String slackHook, String text) throws MatrixLibException, IOException {
        Gson gson = new Gson();

        SlackMessage message = new SlackMessage(text);
        GenericRestClient cli = new GenericRestClient(slackHook);
        // Posts to the hook URL itself with an empty path; try-with-resources closes the response
        // after the body is read as UTF-8.
        try (CloseableHttpResponse httpResponse = cli.restPostExtended("", null, gson.toJson(message))) {
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
    }

    /**
     * Gson serialises the text field as the JSON key text, which is the body the webhook receives.
     */
    static class SlackMessage {
        String text;
        public SlackMessage(String text) {
            this.text = text;
        }
    }
}
