/*
 * Company as returned by the companies endpoints, with property values wrapped in Value; dump
 * prints the id and each property, and getProperty returns null for an absent key.
 */
package com.draroto.hubspot;

import java.util.Map;

public class Company {

	public Long companyId;

	/**
	 * Company properties. Values are encapsulated inside another object Value.
	 */
	public Map<String, Value> properties;

	public void dump() {
		System.out.println("companyId: " + companyId);
		if (properties != null)
			for (String prop : properties.keySet())
				System.out.println("\t" + prop + ": " + properties.get(prop).value);
	}

	public String getProperty(String property) {
		Value value = properties.get(property);

		if (value == null) return null;
		else return value.value;
	}

}
