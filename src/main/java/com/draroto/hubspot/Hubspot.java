package com.draroto.hubspot;

import com.draroto.client.GenericRestClient;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * REST client for the HubSpot API, authenticated by API key.
 *
 */
public class Hubspot extends GenericRestClient {

	private final String apiKey;

	private final String accountId;

	public Hubspot(String apiKey, String accountId) {
		super("https://api.hubapi.com");
		this.apiKey = apiKey;
		this.accountId = accountId;
	}

	//
	// AUTH
	//

	String authSuffix() {
		// The API key travels in the query string. Callers place this right after "?".
		return "hapikey=" + apiKey;
	}

	//
	// VISITORS
	//

	/**
	 * with default properties
	 * 
	 * @return all contacts
	 * @throws MatrixLibException
	 */
	public List<Contact> getContacts() throws MatrixLibException {
		// An empty string requests no extra properties.
		return getContacts("");
	}

	/**
	 * @param listOfProperties uri-args of properties, like <code>&properties=industry&properties=dunsnumber</code>
	 * @return all contacts, fetched page by page
	 * @throws MatrixLibException
	 */
	public List<Contact> getContacts(String listOfProperties) throws MatrixLibException {
		List<Contact> ret = new ArrayList<>();

		Contacts list;
		String pageSuffix = "";
		// The first request has no offset. Each later request passes the vidOffset from the
		// previous page, until hasMore is false. listOfProperties must start with "&".
		do {
			String res = restGet("/contacts/v1/lists/all/contacts/all?" + authSuffix() + listOfProperties + pageSuffix);
			list = gson.fromJson(res, Contacts.class);
			ret.addAll(list.contacts);
			pageSuffix = "&vidOffset=" + list.vidOffset;
		} while (list.hasMore);

		return ret;
	}

	//
	// COMPANIES
	//

	public static final String[] PROPERTIES = new String[] { "name", "oops", "description", "domain" };

	public List<Company> getCompanies() throws MatrixLibException {
		// Gives "&properties=name&properties=oops&properties=description&properties=domain".
		String propertiesSuffix = "&properties=" + StringUtil.joinArrayWith(PROPERTIES, "&properties=");

		List<Company> ret = new ArrayList<>();

		Companies list;
		String pageSuffix = "";
		// Same paging as contacts, using offset in place of vidOffset.
		do {
			String res = restGet("/companies/v2/companies/paged?" + authSuffix() + pageSuffix + propertiesSuffix);
			list = gson.fromJson(res, Companies.class);
			ret.addAll(list.companies);
			pageSuffix = "&offset=" + list.offset;
		} while (list.hasMore);

		return ret;
	}

	// PUT /companies/v2/companies/{companyId} with a single property

	public String updateCompany(String id, String propertyName, String value) throws Exception {
		// The body holds a properties list with this single entry.
		SimpleProperty p = new SimpleProperty(propertyName, value);
		SimpleProperties sp = new SimpleProperties();
		sp.properties = new ArrayList<>();
		sp.properties.add(p);
		String payload = gson.toJson(sp);

		CloseableHttpResponse httpResponse = restPutExtended("/companies/v2/companies/" + id + "?" + authSuffix(), null, payload);
		// The body is returned whatever the status code.
		String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		lastStatus = httpResponse.getStatusLine().getStatusCode();
		lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();

		return ret;
	}

	// //////////////////////////
	// Creation and modification
	// //////////////////////////

	/**
	 * Creates a new contact
	 * 
	 * @param properties The list of the properties of the new contact, each as { name, value }
	 * @return On success, the contact information of the contact just created
	 * @throws Exception if the status is not 200
	 */
	public Contact createContact(List<String[]> properties) throws Exception {

		// Each array is read as [0] = name and [1] = value. Extra elements are ignored, and
		// shorter arrays throw ArrayIndexOutOfBoundsException.
		List<SimpleProperty2> list = new ArrayList<>();
		for (String[] prop : properties) {
			list.add(new SimpleProperty2(prop[0], prop[1]));
		}

		SimpleProperties2 toSend = new SimpleProperties2();
		toSend.properties = list;
		String payload = gson.toJson(toSend);

		CloseableHttpResponse httpResponse = restPostExtended("/contacts/v1/contact?" + authSuffix(), null, payload);
		String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		lastStatus = httpResponse.getStatusLine().getStatusCode();
		lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
		// Only 200 counts as success. Any other status throws with its code and reason.
		if (lastStatus == 200) {
			return gson.fromJson(ret, Contact.class);
		} else {
			throw new Exception("Error " + lastStatus + " (" + lastStatusMessage + ")");
		}
	}

	//
	// OPEN BROWSER
	//

	/**
	 * @param companyId
	 * @return The URL where the information of the given company can be viewed in a browser.
	 */
	public String getCompanyViewUrl(String companyId) {
		// Builds a browser link from accountId without making a request.
		return "https://app.hubspot.com/contacts/" + accountId + "/company/" + companyId;
	}

	public Company getCompany(String companyId) throws Exception {
		String res = restGet("/companies/v2/companies/" + companyId + "?" + authSuffix());
		return gson.fromJson(res, Company.class);
	}

	public Contact getContact(String contactId) throws Exception {
		String res = restGet("/contacts/v1/contact/vid/" + contactId + "/profile?" + authSuffix());
		return gson.fromJson(res, Contact.class);
	}
}
