package com.draroto.atlassian.jirastruct;

/**
 * The status of an issue.
 */
public class Status {
  public String id;
  public String name;
}
