/*
 * Plain data holder describing one job file: a numeric id, a display name, an internal path, a
 * MIME type and a REST URL, each read and written through its own getter and setter with no checks
 * or logic.
 */
package com.draroto.matrix;

public class JobFileType
{
  protected int jobFileId;
  protected String visibleName;
  protected String internalPath;
  protected String mimeType;
  protected String restUrl;

  public int getJobFileId() { return jobFileId; }
  public void setJobFileId(int value) { this.jobFileId = value; }
  public String getVisibleName() { return visibleName; }
  public void setVisibleName(String value) { this.visibleName = value; }
  public String getInternalPath() { return internalPath; }
  public void setInternalPath(String value) { this.internalPath = value; }
  public String getMimeType() { return mimeType; }
  public void setMimeType(String value) { this.mimeType = value; }

  public void setRestUrl(String url) { this.restUrl = url; }
  public String getRestUrl() { return this.restUrl; }
}
