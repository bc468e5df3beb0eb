package com.draroto.client.ecommerceclient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draroto.client.GenericRestClient;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * REST client for the shop service. Every call uses the credentials set in the constructor.
 */
public class ECommerceClient extends GenericRestClient {
  private final Gson gson = new Gson();
  private static final String REST_URL = "https://shop.example/rest/1";

  /**
   * Constructor
   *
   * @param restUrl  URL of the target instance
   * @param username E-Commerce username
   * @param password E-Commerce password
   */
  public ECommerceClient(String restUrl, String username, String password) {
    super(restUrl);
    setAuthorization(username, password);
  }

  /**
   * Targets the default REST_URL.
   */
  public ECommerceClient(String username, String password) {
    this(REST_URL, username, password);
  }

  /**
   * Get the list of instances
   *
   * @return List<MatrixInstance>
   * @throws MatrixLibException
   */
  public ArrayList<MatrixInstance> getListOfInstances() throws MatrixLibException {
    String get = restGet("/matrixinstances");
    // TypeToken keeps the generic element type. Gson builds an ArrayList for a List type, which
    // this assignment relies on. An empty response yields null, not an empty list.
    ArrayList<MatrixInstance> ret = gson.fromJson(get,
        new TypeToken<List<MatrixInstance>>() { // return the TypeToken specifique of Generics
        }.getType());
    return ret;
  }

  /**
   * Get the list of users of a customer
   *
   * @param customer name
   * @return List<MatrixUser>
   * @throws MatrixLibException
   */
  public ArrayList<MatrixUser> getListOfUsers(String customer) throws MatrixLibException {
    // The customer is URL-encoded so spaces or ampersands in the name cannot break the query.
    String get = restGet("/matrixusers?customer=" + StringUtil.urlEncode(customer));
    System.out.println(get); // todo: must be explicitly JSON here
    ArrayList<MatrixUser> ret = gson.fromJson(get,
        new TypeToken<List<MatrixUser>>() { // return the TypeToken specifique of Generics
        }.getType());
    return ret;
  }

  /**
   * Get the instances of a user, given its email
   *
   * @param email String
   * @return List<MatrixUser>
   * @throws MatrixLibException
   */
  public ArrayList<MatrixUser> getListOfInstancesForUser(String email) throws MatrixLibException {
    // Encoding matters here: an unencoded plus sign in an address such as a+b@x would be read back
    // as a space.
    String get = restGet("/matrixuser?email=" + StringUtil.urlEncode(email));
    ArrayList<MatrixUser> ret = gson.fromJson(get,
        new TypeToken<List<MatrixUser>>() { // return the TypeToken specifique of Generics
        }.getType());
    return ret;
  }


  /**
   * adds a new UserEvent to the Ecommerce. It is a POST Request to 'matrixuserevent'
   *
   * @param userEvent the event to send
   * @return the answer from the Ecommerce as String
   * @throws MatrixLibException
   * @throws IOException
   */
  public String addUserEvent(UserEvent userEvent) throws MatrixLibException, IOException {
    String json = gson.toJson(userEvent);
    // The event goes out as its Gson JSON form, and the reply body is decoded as UTF-8 text.
    try (CloseableHttpResponse response = restPostExtended("/matrixuserevent", null, json)) {
      return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
  }
}
