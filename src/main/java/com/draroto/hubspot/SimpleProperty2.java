/*
 * One name-value pair, serialized by Gson with the JSON keys property and value.
 */
package com.draroto.hubspot;

public class SimpleProperty2 {
	public SimpleProperty2(String property, String value) {
		this.property = property;
		this.value = value;
	}

	/**
	 * property name
	 */
	public String property;

	/**
	 * property value
	 */
	public String value;
}
