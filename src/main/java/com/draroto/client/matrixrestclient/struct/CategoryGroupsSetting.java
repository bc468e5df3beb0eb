package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * This class manages groups of categories, as one particular setting
 */
public class CategoryGroupsSetting {
  public ArrayList<CategoryGroup> groups;
  
  /**
   * Removes one category, given its short name, from the whole category setting. Returns true if at least one
   * occurrence was removed, false if nothing was removed
   * @param catShort category short name
   * @return true if the category was present somewhere, and so has been removed
   */
  public boolean removeOneCategory(String catShort) {
    boolean modified = false;
    if (this.groups != null) {
      for (CategoryGroup group : this.groups) {
        // Uses |= instead of ||, so every group is visited. Short-circuiting would stop after the
        // first group that held the category.
        modified |= group.removeOneCategory(catShort);
      }
    }
    return modified;
  }
}
