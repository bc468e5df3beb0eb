package com.draroto.client.matrixrestclient.struct;

/**
 * extension of the basic ItemAndValueType, with history
 */
public class ItemAndValueAndHistory extends ItemAndValue {
  /**
   * The item's audit trail, wrapped in ItemHistoryList.
   */
  public ItemHistoryList itemHistoryList;
}
