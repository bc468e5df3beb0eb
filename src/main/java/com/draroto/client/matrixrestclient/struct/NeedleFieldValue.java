/*
 * Pairs an integer id with a string value, both set by the constructor.
 */
package com.draroto.client.matrixrestclient.struct;

public class NeedleFieldValue {
		public int id;
		public String value;
		public NeedleFieldValue(int id, String value) {
			this.id = id;
			this.value = value;
		}
}
