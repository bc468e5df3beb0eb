/*
 * Wraps a list of FieldAndValue pairs; the list starts empty, and the two-argument constructor
 * seeds it with one pair.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class FieldAndValueList {
    public ArrayList<FieldAndValue> fieldVal = new ArrayList<FieldAndValue>();

    public FieldAndValueList() {
        super();
    }

    public FieldAndValueList(int id, String value) {
        super();
        fieldVal.add(new FieldAndValue(id, value));
    }
}
