/*
 * Fix-version record; the boxed Boolean flags can be null.
 */
package com.draroto.atlassian.jirastruct;

public class FixVersion {

  public String self;
  public String id;
  public String description;
  public String name;
  public Boolean archived;
  public Boolean released;
  public String releaseDate;
}
