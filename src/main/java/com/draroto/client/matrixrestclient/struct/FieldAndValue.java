package com.draroto.client.matrixrestclient.struct;

public class FieldAndValue {
  public int id;
  public String value;
  public int hide; // not possible to use boolean as JSON brings null
  public int restricted; // not possible to use boolean as JSON brings null

  public FieldAndValue() {
    super();
  }

  /**
   * hide and restricted stay 0 with either constructor until set.
   */
  public FieldAndValue(int id, String value) {
    super();
    this.id = id;
    this.value = value;
  }

}
