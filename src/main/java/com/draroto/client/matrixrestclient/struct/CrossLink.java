package com.draroto.client.matrixrestclient.struct;

import org.apache.commons.lang3.StringUtils;

/**
 * A crosslink structure.
 */
public class CrossLink {
  public String to; // the target reference
  public String title; // the link title
  public String projectShortLabel; // the target project short label

  /**
   * The crosslink structure is valid if it contains:
   * <ul>
   *   <li>the To destination reference.</li>
   *   <li>the target project short ID.</li>
   * </ul>
   *
   * @return true if valid, false if something is missing.
   */
  public boolean isValid() {
    // isNotEmpty rejects both null and empty strings. title is optional and is not checked.
    return StringUtils.isNotEmpty(this.to) && StringUtils.isNotEmpty(this.projectShortLabel);
  }

}
