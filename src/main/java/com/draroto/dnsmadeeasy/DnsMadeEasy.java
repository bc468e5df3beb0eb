/*
 * Calls a managed DNS REST API through one GenericRestClient whose base path is fixed in the
 * constructor. Every request first runs prepareCall, which signs the current UTC date with the
 * secret key and sets the key, date and signature headers. Read calls go through clientGet; add,
 * update and delete build a Gson body and read the raw response. A call that gets a response
 * stores its HTTP status and reason phrase in lastStatus and lastStatusMessage, replacing the
 * previous values.
 */
package com.draroto.dnsmadeeasy;

import com.google.gson.Gson;
import com.draroto.client.GenericRestClient;
import com.draroto.dns.DnsEntry;
import com.draroto.lib.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Mac;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class DnsMadeEasy {
	private final String apiKey;
	private final String secretKey;
	private final GenericRestClient client;

	public DnsMadeEasy(String apiKey, String secretKey) {
		this.apiKey = apiKey;
		this.secretKey = secretKey;
		client = new GenericRestClient("https://api.dnsmadeeasy.com/V2.0/dns");
		gson = new Gson();
	}

	/**
	 * Runs right before each request, so the date header reflects when the request is made; the
	 * same date string is both sent and signed.
	 */
	public void prepareCall() throws Exception {
		String utcDate = getUtcDate();
		String hmac = signString(utcDate);
		client.addHeader("x-dnsme-apiKey", apiKey);
		client.addHeader("x-dnsme-requestDate", utcDate);
		client.addHeader("x-dnsme-hmac", hmac);
	}

	public String list(String domainId) throws Exception {
		try {
			return clientGet("/managed/" + domainId);
		} catch (Exception ex) {
			System.out.println("Exception " + ex.getMessage());
			throw ex;
		}
	}

	public String listRecords(String domainId) throws Exception {
		try {
			return clientGet("/managed/" + domainId + "/records");
		} catch (Exception ex) {
			System.out.println("Exception " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Parses the records listing with Gson and keeps only records whose type equals dnsType
	 * exactly, case included: with dnsType "A", a record typed "A" passes while "CNAME" or "a" do
	 * not.
	 */
	public ArrayList<DnsEntry> listRecords(String domainId, String dnsType) throws Exception {
		try {
			String records = clientGet("/managed/" + domainId + "/records");
			DnsMadeEasyList list = gson.fromJson(records, DnsMadeEasyList.class);
			ArrayList<DnsEntry> ret = new ArrayList<>();
			// A response without a data array yields an empty list.
			if (list.data != null)
				for (AddRecordPayload record : list.data)
					if (dnsType.equals(record.type))
						ret.add(record.toDnsEntry());
			// Uses DnsEntry's natural ordering, so the result order does not depend on the order
			// the server returned.
			Collections.sort(ret);
			return ret;
		} catch (Exception ex) {
			System.out.println("Exception " + ex.getMessage());
			throw ex;
		}
	}

	public String secondaryListRecords(String domainId) throws Exception {
		try {
			return clientGet("/secondary/" + domainId + "/records");
		} catch (Exception ex) {
			System.out.println("Exception " + ex.getMessage());
			throw ex;
		}
	}

	public String secondaryList(String domainId) throws Exception {
		try {
			return clientGet("/secondary/" + domainId);
		} catch (Exception ex) {
			System.out.println("Exception " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Shared GET path for the read methods: sets signed headers, performs the request, then copies
	 * the client's last status and message into this object.
	 */
	private String clientGet(String action) throws Exception {
		prepareCall();
		String ret = client.restGet(action);
		lastStatus = client.getLastStatus();
		lastStatusMessage = client.getLastStatusMessage();

		return ret;
	}
	//
	// GSON
	//

	protected Gson gson;

	//
	// Add Record
	//
	public String addRecord(String domainId, String recordType, String name, String value, Integer ttl) throws Exception {
		// A null ttl falls back to 1800. The id field stays null, and Gson omits null fields by
		// default, so the body carries no id.
		if (ttl == null)
			ttl = 1800;
		AddRecordPayload add = new AddRecordPayload(recordType, name, value, "DEFAULT", ttl);
		String payload = gson.toJson(add);

		prepareCall();
		// try-with-resources closes the response after its body is read as UTF-8. The body is
		// returned whatever the status, which is only recorded in lastStatus.
		try (CloseableHttpResponse httpResponse = client.restPostExtended("/managed/" + domainId + "/records/", null, payload)) {
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			lastStatus = httpResponse.getStatusLine().getStatusCode();
			lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();

			return ret;
		}
	}

	//
	// Delete
	//
	public String deleteRecord(String domainId, String recordId) throws Exception {
		prepareCall();
		try (CloseableHttpResponse httpResponse = client.restDeleteExtended("/managed/" + domainId + "/records/" + recordId)) {
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			lastStatus = httpResponse.getStatusLine().getStatusCode();
			lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();

			return ret;
		}
	}

	public String updateRecord(String domainId, String recordId, String subDomain, String newType, String newTarget, Integer newTtl) throws Exception {
		if (newTtl == null)
			newTtl = 1800;
		AddRecordPayload put = new AddRecordPayload(newType, subDomain, newTarget, "DEFAULT", newTtl);
		// Unlike addRecord, the body also carries the record id that appears in the request path.
		put.id = recordId;

		String payload = gson.toJson(put);

		prepareCall();
		try (CloseableHttpResponse httpResponse = client.restPutExtended("/managed/" + domainId + "/records/" + recordId, null, payload)) {
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			lastStatus = httpResponse.getStatusLine().getStatusCode();
			lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();

			return ret;
		}
	}

	/**
	 * If a request throws, the values from the previous call stay in place.
	 */
	private int lastStatus;

	private String lastStatusMessage;

	//
	// UTILITIES
	//

	public static String getUtcDate() {
		return DateUtil.formatDateGmtDisplay(new Date());
	}

	/**
	 * The key and text are turned into bytes with the platform default charset. The 20-byte
	 * HMAC-SHA1 result comes back as 40 lowercase hex characters.
	 */
	public String signString(String toSign) {
		Mac mac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_1, secretKey.getBytes());
		mac.update(toSign.getBytes());
		return Hex.encodeHexString(mac.doFinal());
	}
}
