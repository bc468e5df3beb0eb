/*
 * One page of the contacts listing; Hubspot.getContacts sends vid-offset back as vidOffset and
 * keeps fetching while has-more is true.
 */
package com.draroto.hubspot;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of <code>GET /contacts/v1/lists/all/contacts/all</code>
 *
 */
public class Contacts {

	@SerializedName("vid-offset")
	Long vidOffset;

	@SerializedName("has-more")
	Boolean hasMore;

	public List<Contact> contacts;

}
