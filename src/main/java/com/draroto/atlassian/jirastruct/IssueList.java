package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

/**
 * The answer of a Jira search.
 */
public class IssueList {
  public int startAt;
  public int maxResults;
  public int total;
  public ArrayList<Issue> issues;

  public ArrayList<Issue> getIssues() {
    return issues;
  }
}
