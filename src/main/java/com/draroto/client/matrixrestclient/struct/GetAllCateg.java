package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

// next class is to retrive ALL categories and their fields in a project in one shot

public class GetAllCateg {

  public String label;
  public String shortLabel;

  public CategoryList categoryList;

  /**
   * Wrapper for the nested categoryList object. The list itself is in categoryExtended.
   */
  public static class CategoryList {
    public ArrayList<CategoryExtended> categoryExtended;
  }

}
