package com.draroto.client.matrixrestclient.struct;

import com.google.gson.Gson;

/**
 * this class is used to modify or return the EmailNotificationReminders setting of a category
 */
public class EmailNotificationRemindersSetting {
    public String periodicity;

    /**
     * parse from a json for this class
     * @param in json formated string
     * @return filled object
     */
    public static EmailNotificationRemindersSetting fromJson(String in) {
        // Creates a new Gson on each call. Null or empty input makes Gson return null rather than
        // an object.
        Gson gson = new Gson();
        return gson.fromJson(in, EmailNotificationRemindersSetting.class);
    }
}
