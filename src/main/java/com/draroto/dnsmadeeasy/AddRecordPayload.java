/*
 * Carries one DNS record as JSON, both as the body sent to add or update a record and as each
 * entry of a parsed record list; toDnsEntry copies it into a DnsEntry.
 */
package com.draroto.dnsmadeeasy;

import com.draroto.dns.DnsEntry;

public class AddRecordPayload {

	public AddRecordPayload(String type, String name, String value, String gtdLocation, int ttl) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.gtdLocation = gtdLocation;
		this.ttl = ttl;
	}

	public String type;
	public String name;
	public String value;
	public String id;
	public String gtdLocation;
	public int ttl;

	DnsEntry toDnsEntry() {
		DnsEntry entry = new DnsEntry();
		entry.subDomain = name;
		entry.target = value;
		entry.ttl = ttl;
		entry.type = type;
		entry.recordId = id;
		return entry;
	}
}
