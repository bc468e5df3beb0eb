package com.draroto.client.matrixrestclient.struct;

/**
 * User structure that should be changed to accomodate the User structure.
 */
public class InfoUpdate {
    /**
     * Start date as an ISO 8601 string, as in Access.
     */
    public String startDate8601;
    public String login;
    public String email;
    public String firstName;
    public String lastName;
}
