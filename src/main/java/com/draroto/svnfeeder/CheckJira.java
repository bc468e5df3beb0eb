package com.draroto.svnfeeder;

import java.util.ArrayList;

/**
 * Gson target of the gateway's /jiracheck answer.
 */
public class CheckJira {
    boolean exists;
    String status;
    ArrayList<String> components;

    public boolean isExists() {
        return exists;
    }

    /**
     * Empty when the answer has none.
     */
    public ArrayList<String> getComponents() {
        return components == null ? new ArrayList<>() : components;
    }
}
