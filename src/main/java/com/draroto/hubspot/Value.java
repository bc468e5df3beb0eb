package com.draroto.hubspot;

/**
 * Wrapper around a single property value.
 */
public class Value {

	/**
	 * Property value
	 */
	public String value;
}
