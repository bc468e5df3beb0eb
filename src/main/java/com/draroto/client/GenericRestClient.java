package com.draroto.client;

import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * A REST client on one base URL: each call names a path below it. Headers added here, basic
 * authentication among them, go with every call.
 */
public class GenericRestClient {

    private final String baseUrl;
    private final ArrayList<BasicHeader> headers = new ArrayList<>();
    private final CloseableHttpClient httpClient = HttpClients.createSystem();

    public GenericRestClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setAuthorization(String user, String pwd) {
        addHeader("Authorization", "Basic " + StringUtil.encodeBase64(user + ":" + pwd));
    }

    public void addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    /**
     * The body of a GET; a transport error or a status outside 2xx throws.
     */
    public String restGet(String path) throws MatrixLibException {
        try (CloseableHttpResponse response = execute(new HttpGet(baseUrl + path))) {
            return bodyIfOk("GET " + path, response);
        } catch (IOException e) {
            throw new MatrixLibException(e);
        }
    }

    /**
     * The body of the response to the call; a status outside 2xx throws.
     */
    protected static String bodyIfOk(String call, CloseableHttpResponse response) throws IOException, MatrixLibException {
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            throw new MatrixLibException(call + " answered " + status + ": " + body);
        }
        return body;
    }

    /**
     * POSTs the JSON body; the response is the caller's to read and close.
     */
    public CloseableHttpResponse restPostExtended(String path, List<NameValuePair> params, String body) throws IOException {
        return withBody(new HttpPost(url(path, params)), body);
    }

    /**
     * PUTs the JSON body; the response is the caller's to read and close.
     */
    public CloseableHttpResponse restPutExtended(String path, List<NameValuePair> params, String body) throws IOException {
        return withBody(new HttpPut(url(path, params)), body);
    }

    private String url(String path, List<NameValuePair> params) {
        String url = baseUrl + path;
        if (params != null) {
            for (NameValuePair param : params) {
                url += (url.contains("?") ? "&" : "?") + param.getName() + "=" + StringUtil.urlEncode(param.getValue());
            }
        }
        return url;
    }

    private CloseableHttpResponse withBody(HttpEntityEnclosingRequestBase request, String body) throws IOException {
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return execute(request);
    }

    private CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        for (BasicHeader header : headers) {
            request.addHeader(header);
        }
        return httpClient.execute(request);
    }
}
