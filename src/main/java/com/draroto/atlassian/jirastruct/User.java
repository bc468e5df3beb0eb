/*
 * Holder of a Jira user's identifiers and names, read through public fields or three getters that
 * add no logic.
 */
package com.draroto.atlassian.jirastruct;

/**
 * A Jira user (REST v2).
 */
public class User {
  public String key;
  public String name;
  public String accountId;
  public String emailAddress;
  public String displayName;

  public String getName() {
    return name;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getDisplayName() {
    return displayName;
  }
}
