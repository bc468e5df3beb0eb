/*
 * Request body of Hubspot.createContact, built from the given name-value pairs.
 */
package com.draroto.hubspot;

import java.util.List;

public class SimpleProperties2 {
	public List<SimpleProperty2> properties;
}
