/*
 * Access period as start and end date strings, plus nullable read-write and visitor-only settings.
 */
package com.draroto.client.matrixrestclient.struct;

public class Access {
  public String startDate8601;
  public String endDate8601;
  public Integer readWrite;
  public Boolean visitorOnly;
}
