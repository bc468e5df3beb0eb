/*
 * Holds the list of TestField column descriptions.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.List;

public class TestColumns {
	public List<TestField> columns;

}
