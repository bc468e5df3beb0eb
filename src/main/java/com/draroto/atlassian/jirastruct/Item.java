package com.draroto.atlassian.jirastruct;

/**
 * One field change of a changelog history: from is the raw old value, fromString its text.
 */
public class Item {
  public String field;
  public String from;
  public String fromString;
}
