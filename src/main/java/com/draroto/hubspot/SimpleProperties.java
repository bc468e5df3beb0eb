/*
 * Request body of Hubspot.updateCompany: a list of property name-value pairs.
 */
package com.draroto.hubspot;

import java.util.List;

public class SimpleProperties {
	public List<SimpleProperty> properties;
}
