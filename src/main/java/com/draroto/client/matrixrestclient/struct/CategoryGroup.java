package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * Defines a group of caterogies.
 */
public class CategoryGroup {
    public String text;
    public String name;
    public ArrayList<String> categories; // list of category short labels
    public String color; // color 0-25 or color code starting with #
    public Integer position; // display position, start from 0

    /**
     * This method removes one category, given its short name, from the category group.
     * @param catShort the short name of the category to remove
     * @return true if something has been removed, false if nothing was removed
     */
    public boolean removeOneCategory(String catShort) {
        // A null list counts as nothing removed. remove(Object) drops only the first equal entry,
        // so a duplicated label would stay once.
        if (categories != null) {
            if (categories.contains(catShort)) {
                categories.remove(catShort);
                return true;
            }
        }
        return false;
    }
}
