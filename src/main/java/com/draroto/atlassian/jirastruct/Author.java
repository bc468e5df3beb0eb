package com.draroto.atlassian.jirastruct;

/**
 * The author of a change or a comment.
 */
public class Author {
  public String displayName;
}
