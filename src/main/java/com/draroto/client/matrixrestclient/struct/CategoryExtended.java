/*
 * Pairs a category with its field list, as listed in GetAllCateg.CategoryList.
 */
package com.draroto.client.matrixrestclient.struct;

public class CategoryExtended {
    public Category category;
    public FieldList fieldList;
}
