/*
 * Describes one column by its name, field and editor strings.
 */
package com.draroto.client.matrixrestclient.struct;

public class TestField {
	
	public String name;
	public String field;
	public String editor;

}
