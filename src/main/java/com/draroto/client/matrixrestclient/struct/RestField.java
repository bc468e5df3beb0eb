/*
 * Describes one field by id, label, type and parameter. Two static strings give pipe-separated
 * column names for test and test-execution fields.
 */
package com.draroto.client.matrixrestclient.struct;

public class RestField {
	public int id;
	public String label;
	public String fieldType;
	public String fieldParam;
	
	public static String testParam = "Step|Activity|Expected Result";
	public static String testExecParam = "Step|Activity|Expected Result|Actual Result";
}
