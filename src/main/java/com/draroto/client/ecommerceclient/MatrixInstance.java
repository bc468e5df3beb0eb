package com.draroto.client.ecommerceclient;

import java.util.ArrayList;

/**
 * Instance URL with its users, as parsed by getListOfInstances. users may be null.
 */
public class MatrixInstance {
  protected String instanceUrl;
  protected ArrayList<MatrixUser> users;

  /**
   * Get a String of a MatrixInstance
   *
   * @return String
   */
  public String getInstanceUrl() {
    return instanceUrl;
  }

  /**
   * Set a Sting of a Matrixinstance
   *
   * @param instanceUrl
   */
  public void setInstanceUrl(String instanceUrl) {
    this.instanceUrl = instanceUrl;
  }

  /**
   * Get a list of the MatrixUsers
   *
   * @return ArrayList<matrixUser>
   */
  public ArrayList<MatrixUser> getUsers() {
    // Returns the stored list itself, so changes made by the caller affect this instance.
    return users;
  }

  /**
   * Set a list of the Matrixuser
   *
   * @param users
   */
  public void setUsers(ArrayList<MatrixUser> users) {
    this.users = users;
  }
}
