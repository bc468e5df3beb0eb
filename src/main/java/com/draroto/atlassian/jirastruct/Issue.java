package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

public class Issue {
  public String key;
  public String self;
  public Integer id;
  public Field fields;
  public Changelog changelog;

  /**
   * Get the Key of the Issue.
   *
   * @return the key
   */
  public String getKey() {
    return key;
  }

  /**
   * Get the link to the Issue.
   *
   * @return self
   */
  public String getSelf() {
    return self;
  }

  /**
   * Get the id of the Issue.
   *
   * @return id
   */
  public int getId() {
    // id must be set, because unboxing a null Integer throws NullPointerException.
    return id;
  }

  /**
   * Get the Fields from the Issue.
   *
   * @return fileds
   */
  public Field getFields() {
    return fields;
  }

  /**
   * Get the Changelog of the Issue.
   *
   * @return changlog
   */
  public Changelog getChangelog() {
    return changelog;
  }

  /**
   * Get the aliases from a history struct
   *
   * @return a ArrayList of aliases
   */
  public ArrayList<JiraAlias> getAliasList() {
    // the list where list result will be saved
    ArrayList<JiraAlias> jiraAliasList = new ArrayList<JiraAlias>();

    // loop over the history elements
    for (History history : this.changelog.histories) {
      // Reset for each history, so an alias needs both the key change and the project change
      // inside the same history entry.
      String oldKey = "";
      String oldProject = "";

      // loop over all history items
      for (Item item : history.items) {
        // Matches both capitalizations of the project field. The old key comes from fromString,
        // the old project from from.
        switch (item.field) {
          case "Key":
            oldKey = item.fromString;
            break;
          case "Project":
          case "project":
            oldProject = item.from;
            break;
        }
      }
      // Only a history with both an old key and an old project yields an alias. That gives one
      // JiraAlias per such history, in changelog order.
      if (!(oldKey.isEmpty() || oldProject.isEmpty())) {
        JiraAlias jiraAlias = new JiraAlias(oldProject, oldKey);
        jiraAliasList.add(jiraAlias);
      }

    }
    return jiraAliasList;
  }
}
