package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * list of user or group with their local rights associated to a user or a group
 */
public class GroupType {
    public String groupName; // be it user, group or name
    /**
     * Members of this group or user entry, as User objects.
     */
    public ArrayList<User> membership;
}
