/*
 * Project reference holding its key and numeric id as public fields.
 */
package com.draroto.atlassian.jirastruct;

public class Project {
  public String key;
  public int id;
}
