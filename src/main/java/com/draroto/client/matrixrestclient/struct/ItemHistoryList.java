/*
 * Wraps the list of audit-trail entries that ItemAndValueAndHistory holds for an item.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.List;

public class ItemHistoryList {
  public List<ItemHistory> itemHistory;
}
