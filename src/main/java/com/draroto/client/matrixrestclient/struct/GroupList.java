package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * List of groups, each with a list of rights to the current project / categ / folder arguments given by the
 * call, and a detailed list of user under the group
 */
public class GroupList {
    /**
     * Groups with their members. GroupListDetails adds ids and permissions.
     */
    public ArrayList<GroupType> groups;
}
