package com.draroto.client.matrixrestclient.struct;

/**
 * Wrapper class to get the result of getItemRefToItemId API
 */
public class ItemAndSerial {
  /**
   * itemId is primitive and reads 0 when absent. serial may be null.
   */
  public int itemId;
  public Integer serial;
}
