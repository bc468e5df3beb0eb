package com.draroto.atlassian.jirastruct;

/**
 * A former key of an issue, with the id of the project it had then.
 */
public class JiraAlias {
  public String project;
  public String key;

  public JiraAlias(String project, String key) {
    this.project = project;
    this.key = key;
  }
}
