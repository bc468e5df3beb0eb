package com.draroto.client.matrixrestclient.struct;

/**
 * Wrapper class of the result.
 */
public class ExceptionItemIso {
    public String date; // in iso format
    public String text;

    /**
     * Creates a new item, with given date.
     * @param date the date of the item, in iso format
     * @param text the text to include in the item
     */
    public ExceptionItemIso(String date, String text) {
        // The date is stored as given, with no parsing or format check.
        this.date = date;
        this.text = text;
    }
}
