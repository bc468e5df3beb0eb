package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
 * Returns the number of connection exception still started in the past hour, and their textual messages
 */
public class ExceptionStatus {
  /**
   * Primitive count, so it reads 0 when absent. lastHourExceptions may be null.
   */
  public int nbExceptionsStillStart;
  public ArrayList<ExceptionItemIso> lastHourExceptions;
}
