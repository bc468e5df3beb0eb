package com.draroto.client.matrixrestclient.struct;

public class DhfField {
  /**
   * Field type. name below is the machine name, not a display label.
   */
  public String type;
  public String name; // machine name
  public String fieldValue; // the value in text mode to be processed by REST server and draroto
  public String fieldValueXML; // in some cases a more advanced XML structure is required


}
