package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

/**
 * The create metadata: the projects with the issue types that can be created in them.
 */
public class CreateMeta {
  public ArrayList<ProjectWithIssueTypes> projects;
}
