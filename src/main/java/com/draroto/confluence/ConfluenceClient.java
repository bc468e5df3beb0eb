/*
 * Calls a Confluence REST API over HTTP to read pages, child lists, page trees and attachments,
 * list a space's pages or CQL matches, convert storage markup to a view, and create pages. Each
 * public method builds a path relative to restUrl (or to baseUrl for downloads) and hands it to
 * lowGet, lowPost or lowGetFile. Those helpers add authentication, append the query parameters,
 * and turn any status outside 2xx into HttpError. The constructor fixes the authentication once:
 * basic user and password, or a JWT signed with the instance's shared secret and add-on key. The
 * JWT is rebuilt for every request because its claim is computed from the method, path and
 * parameters. Replies are parsed with Gson into the struct classes.
 */
package com.draroto.confluence;

import com.google.gson.Gson;
import com.draroto.atlassian.InstanceDetails;
import com.draroto.atlassian.Jwt;
import com.draroto.client.GenericRestClient;
import com.draroto.confluence.struct.Conversion;
import com.draroto.confluence.struct.ConvertAndContentArg;
import com.draroto.confluence.struct.ConvertArg;
import com.draroto.confluence.struct.Page;
import com.draroto.confluence.struct.Pages;
import com.draroto.confluence.struct.Result;
import com.draroto.confluence.struct.Space;
import com.draroto.confluence.struct.SpacePageSet;
import com.draroto.lib.FileUtil;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ConfluenceClient {

	/**
	 * Joined to baseUrl to form restUrl, and also prefixed to every path signed in lowGet and
	 * lowPost, since the signed path must match the full request path.
	 */
	private static final String REST_API_PATH = "/rest/api";
	/**
	 * True only with the JWT constructor; each low-level helper branches on it to choose between a
	 * JWT header and basic authorization.
	 */
	private final boolean addOn;
	private final String addOnKey;
	private final InstanceDetails instanceDetails;
	private final String baseUrl;
	// eg: https://mydomain.atlassian.net
	private final String restUrl;
	// eg: https://mydomain.atlassian.net/rest/api
	private final String user;
	private final String pwd;

	/** constructor for direct call (without add-on) */
	public ConfluenceClient(String baseUrl, String user, String pwd) {
		// Basic mode: instanceDetails and addOnKey stay null, and addOn false keeps every JWT
		// branch from reaching them.
		this.baseUrl = baseUrl;
		this.instanceDetails = null;
		this.restUrl = baseUrl + REST_API_PATH;
		this.user = user;
		this.pwd = pwd;
		addOn = false;
		addOnKey = null;
	}

	/** constructor for add-on (JWT). */
	public ConfluenceClient(final String addOnKey,
			final InstanceDetails instanceDetails) {
		// instanceDetails must be non-null or this line throws NullPointerException; user and pwd
		// stay null because requests carry a JWT instead.
		baseUrl = instanceDetails.baseUrl;
		this.addOnKey = addOnKey;
		this.instanceDetails = instanceDetails;
		restUrl = baseUrl + REST_API_PATH;
		addOn = true;
		user = null;
		pwd = null;
	}

	/** view a page
	 * Content : 'body.storage'
	 */
	public Page getPage(String page) throws MalformedURLException,
			MatrixLibException {
		// page is put into the path as given, e.g. "123" gives /content/123; the expand parameter
		// asks for the storage body and the version in the same reply.
		String relativeUrl = "/content/" + page;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("expand", "body.storage,version"));
		try {
			String content = lowGet(relativeUrl, params);
			Gson gson = new Gson();
			return gson.fromJson(content, Page.class);
		} catch (Exception ex) {
			System.out.println("ConfluenceClient::getPage error"
					+ ex.getMessage());
			throw new MatrixLibException(ex.getMessage());
		}
	}

	/** get a list of all children of a page */
	public ArrayList<String> getChildren(String page) {
		// No limit is sent, so only the server's default batch of children comes back; any failure
		// returns the list built so far, often empty, so callers cannot tell an error from a
		// childless page.
		ArrayList<String> ret = new ArrayList<String>();
		String relativeUrl = "/content/" + page + "/child/page";
		try {
			String content = lowGet(relativeUrl, null);
			Gson gson = new Gson();
			SpacePageSet sps = gson.fromJson(content, SpacePageSet.class);
			if (sps != null && sps.results != null) {
				for (Page p : sps.results) {
					ret.add(p.id);
				}
			}
			return ret;
		} catch (Exception e) {
			return ret;
		}
	}

	/** get a list of all children of a page with title */
	public ArrayList<String> getChildrenWithTitle(String page) {
		ArrayList<String> ret = new ArrayList<String>();
		String relativeUrl = "/content/" + page + "/child/page";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Asks for up to 500 children in one request; there is no paging loop, so children past
		// that are not returned.
		params.add(new BasicNameValuePair("limit", "500"));
		try {
			String content = lowGet(relativeUrl, params);
			SpacePageSet sps = gson.fromJson(content, SpacePageSet.class);
			if (sps != null && sps.results != null) {
				for (Page p : sps.results) {
					// Each entry is the id and title joined by a pipe, e.g. id 123 titled Intro
					// gives "123|Intro".
					ret.add(p.id + "|" + p.title);
				}
			}
			return ret;
		} catch (Exception e) {
			return ret;
		}
	}

	/** convert a content into a view */
	public Conversion convertToView(String storage) throws MalformedURLException, MatrixLibException {
		try {
			String relativeUrl = "/contentbody/convert/export_view";
			// The markup is wrapped with the representation "storage", posted as JSON with no
			// query parameters, and the reply is parsed into a Conversion.
			ConvertArg arg = new ConvertArg(storage,"storage");
			Gson gson = new Gson();
			String json = gson.toJson(arg);
			String content = lowPost(relativeUrl, null, json);
			Conversion conv = gson.fromJson(content, Conversion.class);
			return conv;
		} catch (Exception ex) {
			System.out.println("ConfluenceClient::getPage error"
					+ ex.getMessage());
			throw new MatrixLibException(ex.getMessage());
		}
	}

	/** convert a content into a view */
	public Conversion convertToView(String storage, String page) throws MalformedURLException, MatrixLibException {
		try {
			String relativeUrl = "/contentbody/convert/export_view";
			// Same as the one-argument form, but the page is also placed in the posted argument
			// object.
			ConvertAndContentArg arg = new ConvertAndContentArg(storage,"storage", page);
			Gson gson = new Gson();
			String json = gson.toJson(arg);
			String content = lowPost(relativeUrl, null, json);
			Conversion conv = gson.fromJson(content, Conversion.class);
			return conv;
		} catch (Exception ex) {
			System.out.println("ConfluenceClient::getPage error"
					+ ex.getMessage());
			throw new MatrixLibException(ex.getMessage());
		}
	}
	
	/** get children of a page (recursive) */
	public Pages getTree(String page) throws MalformedURLException,
			MatrixLibException {
		try {
			String relativeUrl = "/content/" + page + "/child/page";
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Each level requests at most 100 children and does not page further.
			params.add(new BasicNameValuePair("limit", "100"));
			String content = lowGet(relativeUrl, params);
			Gson gson = new Gson();
			Pages pages = gson.fromJson(content, Pages.class);
			System.out.print(page + ": ");
			if (pages != null && pages.results != null) {
				System.out.println(pages.results.size());
				for (Result r : pages.results) {
					// Recurses depth-first with one request per page. A subtree is attached only
					// when it has results, so leaves keep children unset. An error anywhere deep
					// in the tree aborts the whole call.
					Pages child = getTree(r.id);
					if (child != null && child.results != null
							&& child.results.isEmpty() == false) {
						r.children = child;
					}
				}
			} else {
				System.out.println("empty");
			}
			return pages;
		} catch (Exception ex) {
			System.out.println("ConfluenceClient::getTree error"
					+ ex.getMessage());
			throw new MatrixLibException(ex.getMessage());
		}
	}

	public String getImage(String page, String img) throws IOException,
			MatrixLibException {
		try {
			// Attachments come from baseUrl rather than restUrl. The file name is URL-encoded, and
			// the returned value is the path of the downloaded local file.
			String relativeUrl = "/download/attachments/" + page + "/"
					+ StringUtil.urlEncode(img);
			return lowGetFile(relativeUrl, null, null);
		} catch (Exception ex) {
			System.out.println("ConfluenceClient::getImage error"
					+ ex.getMessage());
			throw new MatrixLibException(ex.getMessage());
		}
	}

	public String getImageFromFullUrl(String img) throws Exception {
		// With no local name, lowGetFile builds a temp file name from the URL's extension.
		return getImageFromFullUrl(img, null);
	}

	public String getImageFromFullUrl(String img, String localFileName)
			throws Exception {
		// Only URLs on this instance are accepted, the base URL followed by a path; the prefix is
		// cut so lowGetFile can rebuild it, e.g. baseUrl + "/download/x.png" becomes "/download/x.png".
		if (img.startsWith(baseUrl + "/") == false) {
			throw new Exception("Must start with baseUrl");
		}
		String relativeUrl = img.substring(baseUrl.length());
		String fileName = lowGetFile(relativeUrl, null, localFileName);
		System.out.println("fileName = " + fileName);
		return fileName;
	}

	private String lowGet(String relativeUrl,
			ArrayList<NameValuePair> urlParameters)
			throws UnsupportedEncodingException, MatrixLibException, HttpError,
			IOException, Jwt.JwtWrongFormatException, NoSuchAlgorithmException {

		// A fresh client is created per call. In add-on mode the signed path includes the
		// /rest/api prefix, while the request path is relative to restUrl.
		GenericRestClient cli = new GenericRestClient(restUrl);
		if (addOn) {
			String jwt = Jwt.buildJwtWithQsh(instanceDetails.getSharedSecret(),
					addOnKey, "GET", REST_API_PATH + relativeUrl,
					nameValuePairToStringList(urlParameters));
			cli.addHeader("Authorization", "JWT " + jwt);
		} else {
			cli.setAuthorization(user, pwd);
		}

		// Parameters are appended in list order: the first after ?, the rest after &, with values
		// URL-encoded and names not. For example, start=0 then limit=100 gives ?start=0&limit=100.
		String serviceUrl = relativeUrl;
		if (urlParameters != null) {
			String delimiter = "?";
			for (NameValuePair nvp : urlParameters) {
				serviceUrl = serviceUrl + delimiter + nvp.getName() + "="
						+ StringUtil.urlEncode(nvp.getValue());
				delimiter = "&";
			}
		}
		// try-with-resources closes the response on both paths. The body is read as UTF-8 only for
		// 2xx codes.
		try (CloseableHttpResponse response = cli.restGetExtended(serviceUrl)) {
			int httpCode = response.getStatusLine().getStatusCode();
			if (httpCode >= 200 && httpCode < 300) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			String httpLine = response.getStatusLine().getReasonPhrase();
			// Any other status, redirects included, becomes an HttpError such as "HTTP error 404
			// (Not Found)".
			throw new HttpError(httpCode, httpLine);
		}
	}

	private String lowPost(String relativeUrl,
			ArrayList<NameValuePair> urlParameters, String payload)
			throws UnsupportedEncodingException, MatrixLibException, HttpError,
			IOException, Jwt.JwtWrongFormatException, NoSuchAlgorithmException {

		GenericRestClient cli = new GenericRestClient(restUrl);
		if (addOn) {
			String jwt = Jwt.buildJwtWithQsh(instanceDetails.getSharedSecret(),
					addOnKey, "POST", REST_API_PATH + relativeUrl,
					nameValuePairToStringList(urlParameters));
			cli.addHeader("Authorization", "JWT " + jwt);
		} else {
			cli.setAuthorization(user, pwd);
		}

		String serviceUrl = relativeUrl;
		if (urlParameters != null) {
			String delimiter = "?";
			for (NameValuePair nvp : urlParameters) {
				serviceUrl = serviceUrl + delimiter + nvp.getName() + "="
						+ StringUtil.urlEncode(nvp.getValue());
				delimiter = "&";
			}
		}

		// Besides being in the query string, the parameters are also passed to restPostExtended
		// along with the JSON payload.
		try (CloseableHttpResponse response = cli.restPostExtended(serviceUrl,
				urlParameters, payload)) {
			int httpCode = response.getStatusLine().getStatusCode();
			if (httpCode >= 200 && httpCode < 300) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			String httpLine = response.getStatusLine().getReasonPhrase();
			throw new HttpError(httpCode, httpLine);
		}
	}

	/**
	 * Takes everything from the last dot, then cuts at the first ? and then at the first &. For
	 * example, "/a/b.png?version=1" gives ".png", and a string with no dot gives ".bin".
	 */
	private String getExtFromFullName(String full) {
		int lastDot = full.lastIndexOf('.');
		if (lastDot < 0) {
			return ".bin";
		}
		String ext = full.substring(lastDot);
		if (ext.contains("?")) {
			ext = StringUtil.before(ext, "?");
		}
		if (ext.contains("&")) {
			ext = StringUtil.before(ext, "&");
		}
		return ext;
	}

	private String lowGetFile(String relativeUrl,
			ArrayList<NameValuePair> urlParameters, String localFileName)
			throws UnsupportedEncodingException, MatrixLibException, HttpError,
			IOException, Jwt.JwtWrongFormatException, NoSuchAlgorithmException {

		// Downloads are relative to baseUrl, so no API prefix is added to either the request or
		// the signed path.
		GenericRestClient cli = new GenericRestClient(baseUrl);
		if (addOn) {
			// Only the signed path has encoded colons turned back into ':'; the request still uses
			// relativeUrl as given.
			String claimUrl = relativeUrl.replace("%3A", ":");
			String jwt = Jwt.buildJwtWithQsh(instanceDetails.getSharedSecret(),
					addOnKey, "GET", claimUrl,
					nameValuePairToStringList(urlParameters));
			cli.addHeader("Authorization", "JWT " + jwt);
		} else {
			cli.setAuthorization(user, pwd);
		}

		String serviceUrl = relativeUrl;
		if (urlParameters != null) {
			String delimiter = "?";
			for (NameValuePair nvp : urlParameters) {
				serviceUrl = serviceUrl + delimiter + nvp.getName() + "="
						+ StringUtil.urlEncode(nvp.getValue());
				delimiter = "&";
			}
		}
		try (CloseableHttpResponse response = cli.restGetExtended(serviceUrl)) {
			int httpCode = response.getStatusLine().getStatusCode();
			if (httpCode >= 200 && httpCode < 300) {
				InputStream is = response.getEntity().getContent();
				String tempFileName;
				// Without a local name, a temp file name is made with the URL's extension. With
				// one, the file is placed in a folder from FileUtil.createTempFolder under that
				// name.
				if (localFileName == null) {
					tempFileName = FileUtil.createTempFileNameButNoFile("file",
							getExtFromFullName(relativeUrl));
				} else {
					String tempFolder = FileUtil.createTempFolder("down");
					tempFileName = (new File(tempFolder, localFileName))
							.getAbsolutePath();
				}
				File tempFile = new File(tempFileName);
				// Both the entity stream and the file stream are closed after the copy, before the
				// path is returned.
				try (is; FileOutputStream fos = new FileOutputStream(tempFile)) {
					IOUtils.copy(is, fos);
				}
				return tempFileName;
			}
			String httpLine = response.getStatusLine().getReasonPhrase();
			throw new HttpError(httpCode, httpLine);
		}
	}

	/**
	 * Converts the parameters into name/value arrays for Jwt.buildJwtWithQsh, in the same order;
	 * null gives an empty list.
	 */
	private ArrayList<String[]> nameValuePairToStringList(
			ArrayList<NameValuePair> nvps) {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		if (nvps != null) {
			for (NameValuePair nvp : nvps) {
				ret.add(new String[] { nvp.getName(), nvp.getValue() });
			}
		}
		return ret;
	}

	/**
	 * Inner exception holding the status code and reason text. Most public methods catch it;
	 * getImageFromFullUrl and createPage let it propagate.
	 */
	class HttpError extends Exception {
		private static final long serialVersionUID = 5727056253493575522L;

		public HttpError(int code, String explain) {
			super("HTTP error " + code + " (" + explain + ")");
		}
	}

	/**
	 * Shared Gson used by getChildrenWithTitle, getPagesWithCql and createPage; the other methods
	 * create their own instance.
	 */
	private Gson gson= new Gson();

	/** get a list of pages for this space */
	public ArrayList<String> getPagesForSpace(String space, boolean rootOnly) {
		// Pages through the space by adding each batch's size to start until a batch has no page
		// block or a size below 1. For example, batches of 25, 25 and 7 followed by an empty one
		// are requested at start 0, 25, 50 and 57.
		Gson gson = new Gson();
		ArrayList<String> pages = new ArrayList<String>();
		String relativeUrl = "/space/" + space + "/content";
		int start = 0;
		boolean ok = true;
		try {
			while (ok) {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				if (rootOnly) {
					params.add(new BasicNameValuePair("depth", "root"));
				}
				params.add(new BasicNameValuePair("start", ""+start));
				String s = lowGet(relativeUrl, params);
				Space spaceStruct = gson.fromJson(s, Space.class);
				// A null spaceStruct, as Gson returns for an empty reply, throws here, which ends
				// the loop through the catch.
				if (spaceStruct.page == null|| spaceStruct.page.size<1) {
					ok=false;
				}
				else {
					if (spaceStruct.page != null
							&& spaceStruct.page.results != null) {
						for (Page p : spaceStruct.page.results) {
							pages.add(p.id);
						}
					}
					start+=spaceStruct.page.size;
				}
			}
		}
		catch (Exception e) {
			;
		}
		return pages;
	}

	/** get a list of pages for this space matching a CQL query */
	public ArrayList<String> getPagesWithCql(String space, String cql) {
		ArrayList<String> pages = new ArrayList<String>();
		String relativeUrl = "/content/search";
		int start = 0;
		boolean ok = true;
		try {
			while (ok) {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// Each request repeats spacekey and cql, changing only the start offset.
				params.add(new BasicNameValuePair("spacekey", space));
				params.add(new BasicNameValuePair("cql", cql));
				params.add(new BasicNameValuePair("start", ""+start));
				String s = lowGet(relativeUrl, params);
				SpacePageSet pageSet = gson.fromJson(s, SpacePageSet.class);
				// Stops on a null reply or a batch size below 1; otherwise start grows by the
				// batch size.
				if (pageSet == null || pageSet.size<1) {
					ok=false;
				}
				else {
					if (pageSet.results != null) {
						for (Page p : pageSet.results) {
							pages.add(p.id);
						}
					}
					start+=pageSet.size;
				}
			}
		}
		catch (Exception e) {
			;
		}
		return pages;
	}

	/** create a page in this space */
	public String createPage(String title, String content, String spaceKey, String parentPage) throws Exception {
		// fill builds the request body from the title, content, space key and parent page. It is
		// posted as JSON to /content with an empty parameter list, and the raw response JSON is
		// returned unparsed.
		ConfluenceCreate create= new ConfluenceCreate();
		create.fill(title,content, spaceKey,parentPage);
		String relativeUrl = "/content";
		String payload= gson.toJson(create);
		ArrayList<NameValuePair> param= new ArrayList<NameValuePair>();
		return lowPost(relativeUrl, param, payload);
				
	}

}
