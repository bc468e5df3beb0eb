/*
 * One item-list row: reference, title, author, birth string and version number.
 */
package com.draroto.client.matrixrestclient.struct;

public class ItemForItemList {
  public String ref;
  public String title;
  public String author;
  public String birth;
  public int version;
}
