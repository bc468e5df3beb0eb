package com.draroto.client.matrixrestclient.struct;

/**
 * Class used in matchBuilder, for the setData method from the MatrixRestClient, to handle File Manager fields.
 */
public class FileManagerField {

  /**
   * Both values are stored as given. fileId is a string even though it is produced as a sequence.
   */
  public FileManagerField(String fileName, String fileId) {
    this.fileName = fileName;
    this.fileId = fileId;
  }
  /**
   * File name, to be read from the file system.
   */
  public String fileName;
  /**
   * File ID, to be generated in the matchBuilder as a sequence automatically incremented.
   */
  public String fileId;
}
