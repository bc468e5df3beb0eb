/*
 * Groups a project, a category, a folder and a list of RestField entries in one record.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class CategoryFull {
  public ProjectType project;


  public CategoryType categ;
  public TrimFolder folder;
  public ArrayList<RestField> fieldList;
}
