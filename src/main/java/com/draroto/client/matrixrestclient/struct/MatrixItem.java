/*
 * Holds two strings, project and matrixItem, matching the JSON sample above.
 */
package com.draroto.client.matrixrestclient.struct;

/*
 * {"project":"TST","matrixItem":"101"}
 *                  */
public class MatrixItem {
	
	public String matrixItem;
	public String project;

}
