package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

/**
 * The comments of an issue; renderedBody is there when they were asked rendered.
 */
public class CommentList {
  public int startAt;
  public int maxResults;
  public int total;
  public ArrayList<Comment> comments;

  public static class Comment {
    public String id;
    public Author author;
    public String body;
    public String renderedBody;
    public String created;
  }
}
