package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * The structure of the data sent back by a "getFieldList" request. The "field" array is of type Field.
 */
public class FieldList {
    /**
     * No default list is created, so this may be null.
     */
    public ArrayList<Field> field;
}
