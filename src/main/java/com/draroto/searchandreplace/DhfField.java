/*
 * Gson target for the JSON held in a DHF field's value.
 */
package com.draroto.searchandreplace;

@SuppressWarnings("CanBeFinal")

public class DhfField {
    public String type;
    public String name;
    public String fieldValue;
    public String fieldValueXML;
}
