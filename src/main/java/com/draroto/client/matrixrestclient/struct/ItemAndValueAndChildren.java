package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * extension of the basic ItemAndValueType, with children
 */
public class ItemAndValueAndChildren extends ItemAndValue {
  /**
   * Recursive: each child can carry its own children in itemList.
   */
  public ArrayList<ItemAndValueAndChildren> itemList;
}
