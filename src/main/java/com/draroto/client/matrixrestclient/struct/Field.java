package com.draroto.client.matrixrestclient.struct;

public class Field {
  public int id;
  public String label;
  public String fieldType;
  public String fieldParam;
  public String parameter;

  
  /**
   * Checks if the current field is the same as the target argument, on fieldType (eg: selectList) and label (eg:
   * Reporter). Only use this method between two fields *from a category*, since the ID would most likely be
   * the same, but in a different context (eg: project).
   * @param target target field
   * @return true if the current field is the same as the field provided in argument.
   */
  public boolean isSameAs(Field target) {
    // Ignores id. Throws NullPointerException if this field's fieldType or label is null, while
    // null values in target just compare unequal.
    return this.fieldType.equals(target.fieldType) && this.label.equals(target.label);
  }
}
