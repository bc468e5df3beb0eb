/*
 * Carries an issue's fields as public members, reached through Issue.fields; the three getters
 * return their field as stored.
 */
package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

public class Field {
  public String summary;
  public String description;
  public User reporter;

  public User assignee;
  public User creator;
  public Status status;
  public Project project;
  public ArrayList<Component> components;
  /**
   * Timestamps stay as raw strings; no date parsing happens here.
   */
  public String created;
  public String updated;
  public CommentList comment;


  public ArrayList<FixVersion> fixVersions;

  public String getSummary() {
    return summary;
  }

  public String getDescription() {
    return description;
  }

  public Status getStatus() {
    return status;
  }
}
