package com.draroto.client.matrixrestclient.struct;

/**
 * Information about a cateogry or type of file (eg: Bug or Specification)
 */
public class CategoryType {

  /**
   * id is a primitive int, so a missing id reads as 0. maxSerial is an Integer and stays null when
   * absent.
   */
  protected int id;
  protected String label;
  protected String shortLabel;
  protected Integer maxSerial; // maximum serial number of a ref for itemRef of this category

  /**
   * Gets the value of the id property.
   *
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * Sets the value of the id property.
   *
   * @param value the id
   */
  public void setId(int value) {
    this.id = value;
  }

  /**
   * Gets the value of the label property.
   *
   * @return possible object is {@link String }
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the value of the label property.
   *
   * @param value allowed object is {@link String }
   */
  public void setLabel(String value) {
    this.label = value;
  }

  /**
   * Gets the value of the shortLabel property.
   *
   * @return possible object is {@link String }
   */
  public String getShortLabel() {
    return shortLabel;
  }

  /**
   * Sets the value of the shortLabel property.
   *
   * @param value allowed object is {@link String }
   */
  public void setShortLabel(String value) {
    this.shortLabel = value;
  }

  /**
   * Gets the value of the maxSerial property.
   *
   * @return possible object is {@link Integer }
   */
  public Integer getMaxSerial() {
    return maxSerial;
  }

  /**
   * Sets the value of the maxSerial property.
   *
   * @param value allowed object is {@link Integer }
   */
  public void setMaxSerial(Integer value) {
    // Null is accepted and stored as is, leaving no maximum serial.
    this.maxSerial = value;
  }

}
