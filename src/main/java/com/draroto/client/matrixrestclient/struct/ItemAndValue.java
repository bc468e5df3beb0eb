package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * One item with its field values and labels.
 */
public class ItemAndValue {
  public String title;
  public FieldAndValueList fieldValList;
  public ArrayList<String> labels;
}
