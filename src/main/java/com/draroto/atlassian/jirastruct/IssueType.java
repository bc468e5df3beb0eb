package com.draroto.atlassian.jirastruct;

/**
 * An issue type of a project.
 */
public class IssueType {
  public String id;
  public String name;
}
