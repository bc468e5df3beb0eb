package com.draroto.hubspot;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Contact {

	/**
	 * Contact ID
	 */
	public Long vid;

	/**
	 * true if the person is a contact, false if just a visitor.
	 */
	@SerializedName("is-contact")
	public Boolean isContact;

	/**
	 * User's properties. Values are encapsulated inside another object Value.
	 */
	public Map<String, Value> properties;

	/**
	 * The company that the person is associated with
	 */
	@SerializedName("associated-company")
	public AssociatedCompany associatedCompany;

	/**
	 * Prints vid, the contact flag and every property value to standard output.
	 */
	public void dump() {
		System.out.println("vid: " + vid);
		System.out.println("contact? " + (isContact ? "true" : "false"));
		if (properties != null)
			for (String prop : properties.keySet())
				System.out.println("\t" + prop + ": " + properties.get(prop).value);
	}

	/**
	 * Returns the property's value, or null when the name is not in the map.
	 */
	public String getProperty(String name) {
		Value v = properties.get(name);
		if (v == null) return null;
		else return v.value;
	}

}
