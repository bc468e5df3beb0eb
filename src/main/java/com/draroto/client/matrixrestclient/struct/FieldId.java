package com.draroto.client.matrixrestclient.struct;

// internal struct to help renaming fields, maybe to be removed later

public class FieldId {
    /**
     * Primitive int, so it reads 0 when unset.
     */
    public int fieldId;
}
