package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of filed Id / value pair, can be of any size.
 */
public class FieldValListType {

    protected List<FieldValType> fieldVal;

    /**
     * Gets the value of the fieldVal property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the fieldVal property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFieldVal().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FieldValType }
     *
     *
     */
    public List<FieldValType> getFieldVal() {
        // Created on first access, so the getter never returns null. Even a read-only call
        // replaces a null field with an empty list.
        if (fieldVal == null) {
            fieldVal = new ArrayList<FieldValType>();
        }
        return this.fieldVal;
    }

}
