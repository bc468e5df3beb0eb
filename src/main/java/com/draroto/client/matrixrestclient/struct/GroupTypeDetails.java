package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * list of user or group with their local rights associated to a user or a group
 */
public class GroupTypeDetails extends GroupType {
    /**
     * Primitive int, so a missing group id reads as 0.
     */
    public int groupId;
    public ArrayList<ProjectPermissionType> permissions; // the permissions this group has
}
