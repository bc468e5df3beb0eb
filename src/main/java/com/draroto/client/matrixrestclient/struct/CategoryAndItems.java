package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * One category of a project: its fields and its folder tree.
 */
public class CategoryAndItems {
  public ArrayList<Field> fieldList;
  public TrimFolder folder;
}
