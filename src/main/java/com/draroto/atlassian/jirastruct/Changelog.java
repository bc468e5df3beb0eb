package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

public class Changelog {
  public ArrayList<History> histories;

  /**
   * Get the field histories
   *
   * @return histories with the histories
   */
  public ArrayList<History> getHistories() {
    return histories;
  }

  /**
   * Get the last History ID from the histories
   *
   * @return last history id
   */
  public int getLastHistoryId() {
    // Reads the last entry as the most recent history. Returns -1 when histories is null or empty.
    if (histories != null && !histories.isEmpty()) {
      return histories.get(histories.size() - 1).getId();
    } else {
      return -1;
    }
  }

  /**
   * Reads the last history entry, like getLastHistoryId. Returns null when there are no histories,
   * or when the last one has no author (an anonymous or system change).
   */
  public String getLastAuthor() {
    if (histories != null && !histories.isEmpty() && histories.get(histories.size() - 1).author != null) {
      return histories.get(histories.size() - 1).author.displayName;
    } else {
      return null;
    }
  }

  public String getLastCreated() {
    if (histories != null && !histories.isEmpty()) {
      return histories.get(histories.size() - 1).created;
    } else {
      return null;
    }
  }

}
