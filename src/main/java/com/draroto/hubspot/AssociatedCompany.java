/*
 * Maps the JSON key "company-id" of a contact's associated company.
 */
package com.draroto.hubspot;

import com.google.gson.annotations.SerializedName;

public class AssociatedCompany {
	@SerializedName("company-id")
	public Long companyId;
}
