package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Project with its issue types. See getIssueTypes for how the two field spellings are handled.
 */
public class ProjectWithIssueTypes { // todo: verifier sous quel nom JIRA l'envoit et retirer l'array inutile

  public int id;
  public String key;
  public String name;
  protected ArrayList<IssueType> issueTypes;
  protected ArrayList<IssueType> issuetypes;
  protected List<String> projectKeys;

  /**
   * Get the id of the Object.
   *
   * @return id
   */
  public int getId() {
    return id;
  }

  /**
   * Get the Key of the Object.
   *
   * @return key
   */
  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  /**
   * Get the IssueType of the Object.
   *
   * @return issueType
   */
  public ArrayList<IssueType> getIssueTypes() {
    // issueTypes wins when set. Otherwise issuetypes is returned, which may itself be null.
    if (this.issueTypes != null) {
      return this.issueTypes;
    }
    return this.issuetypes;
  }

  public List<String> getProjectKeys() {
    return projectKeys;
  }
}
