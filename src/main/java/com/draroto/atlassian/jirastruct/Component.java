package com.draroto.atlassian.jirastruct;

/**
 * A project component set on an issue.
 */
public class Component {
  public String id;
  public String name;
}
