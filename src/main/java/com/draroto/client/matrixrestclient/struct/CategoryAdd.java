package com.draroto.client.matrixrestclient.struct;

/**
 * Information about a category and the folder in the project.
 */
public class CategoryAdd {

    /**
     * Both ids are primitive ints, so an unset value reads as 0 and cannot be told apart from an
     * id of 0.
     */
    protected int categoryId;
    protected int folderId;

    /**
     * Gets the value of the categoryId property.
     *
     * @return the category id
     *
     */
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Sets the value of the categoryId property.
     *
     * @param value
     *     the category id
     *
     */
    public void setCategoryId(int value) {
        this.categoryId = value;
    }

    /**
     * Gets the value of the folderId property.
     *
     * @return the folder id
     *
     */
    public int getFolderId() {
        return folderId;
    }

    /**
     * Sets the value of the folderId property.
     *
     * @param value
     *     the folder id
     *
     */
    public void setFolderId(int value) {
        this.folderId = value;
    }

}
