/*
 * Gson target for a record-list response; listRecords reads only data.
 */
package com.draroto.dnsmadeeasy;

import java.util.List;

public class DnsMadeEasyList {
	public int totalRecords;
	public int totalPages;
	public int page;
	public List<AddRecordPayload> data;
}
