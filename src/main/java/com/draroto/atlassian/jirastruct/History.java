package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

public class History {

  public int id;

  /**
   * Package-private, so Changelog in the same package reads author directly.
   */
  Author author;

  public String created;

  public ArrayList<Item> items;

  /**
   * Get the history id
   *
   * @return id
   */
  public int getId() {
    return id;
  }

  /**
   * Get the items form a history
   *
   * @return items of the history
   */
  public ArrayList<Item> getItems() {
    return items;
  }

}
