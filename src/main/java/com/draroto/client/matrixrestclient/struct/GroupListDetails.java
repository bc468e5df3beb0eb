package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * List of groups, each with a list of rights to the current project / categ / folder arguments given by the
 * call, and a detailed list of user under the group
 */
public class GroupListDetails {
    /**
     * Same shape as GroupList, but each entry also carries groupId and permissions.
     */
    public ArrayList<GroupTypeDetails> groups;
}
