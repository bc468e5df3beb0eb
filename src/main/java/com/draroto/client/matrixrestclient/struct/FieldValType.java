package com.draroto.client.matrixrestclient.struct;

/**
 * One pair of fieldId and value, and some optional control flags. contain a field ID (or position in the input)
 * and its value.
 */
public class FieldValType {

    /**
     * id is primitive and reads 0 when unset. hide and restricted are Integer, so null means the
     * flag was not given, unlike FieldAndValue where they default to 0.
     */
    protected int id;
    protected String value;
    protected Integer hide;
    protected Integer restricted;

    /**
     * Gets the value of the id property.
     *
     * @return the id
     *
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     the id
     *
     */
    public void setId(int value) {
        this.id = value;
    }

    /**
     * In fieldVal, gets the value of the value property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * In fieldVal, sets the value of the value property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * In fieldVal: gets the value of the hide property.
     * @return possible object is {@link Integer }
     */
    public Integer getHide() {
        return hide;
    }

    /**
     * In fieldVal: Sets the value of the hide property.
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setHide(Integer value) {
        // Null is kept and leaves the flag unspecified. The same holds for setRestricted.
        this.hide = value;
    }

    /**
     * In fieldVal: gets the value of the restricted property.
     *
     */
    public Integer getRestricted() {
        return restricted;
    }

    /**
     * In fieldVal: sets the value of the restricted property.
     *
     */
    public void setRestricted(Integer value) {
        this.restricted = value;
    }

}
