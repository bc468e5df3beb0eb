package com.draroto.client.matrixrestclient.struct;

/**
 * Structure to store unzipped file information
 */
public class FileAndKey {
  public int fileId; // the line number in the original file, can be zero if no line number.
  public String localName;  // local name without path in a temporary directory
  public String fileFullPath; // full path name in the file, incl directories
  public String fullPath;  // Deprecated, but still used for compatibility with old getString4Key API
  public String mimeType; // MIME type if one
  public String key; // a key to be used in addLink or addAttachment
  // todo: who defines the key? string containing a number? An assigned key by the layer above for every path?

  /**
   * Getter for *User* path information to be put in the CSV (Excel sheet).
   *
   * @return the fileFullPath if filed, or fullPath if not filled.
   */
  public String getFullPath() {
    // Prefers fileFullPath and falls back to fullPath only when fileFullPath is null. An empty
    // fileFullPath still wins.
    if (this.fileFullPath == null) {
      return this.fullPath;
    } else {
      return this.fileFullPath;
    }
  }
}
