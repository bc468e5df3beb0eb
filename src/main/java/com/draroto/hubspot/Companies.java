/*
 * Gson target for one page of the companies listing; Hubspot.getCompanies reads offset and
 * has-more to request further pages.
 */
package com.draroto.hubspot;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of <code>GET /companies/v2/companies/paged</code>
 *
 */
public class Companies {
	@SerializedName("offset")
	Long offset;

	@SerializedName("has-more")
	Boolean hasMore;

	public List<Company> companies;
}
