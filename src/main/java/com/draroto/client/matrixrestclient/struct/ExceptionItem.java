package com.draroto.client.matrixrestclient.struct;

import java.util.Date;

/**
 * Wrapper class of the result.
 */
public class ExceptionItem {
  public Date date;
  public String text;

  /**
   * Creates a new item, with the current date.
   * @param text the text to include in the item
   */
  public ExceptionItem(String text) {
    // Stamped when the item is constructed, not when it is stored or sent.
    date = new Date();
    this.text = text;
  }
}
