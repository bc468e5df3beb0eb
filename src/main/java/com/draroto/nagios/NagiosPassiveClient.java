/*
 * Submits passive check results to a Nagios NRDP endpoint: postResults serializes an
 * NrdpCheckResults tree with Gson and posts it as form parameters together with the token given at
 * construction.
 */
package com.draroto.nagios;

import com.google.gson.Gson;
import com.draroto.client.GenericRestClient;
import com.draroto.lib.MatrixLibException;
import com.draroto.nagios.struct.NrdpCheckResults;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class NagiosPassiveClient
{
   private final String url;
   private final Gson gson;
   private final String token;
   
   /**
    * Nagios state codes as strings, for the String state field of NrdpCheckResult.
    */
   public static String STATE_OK = "0";
   public static String STATE_WARNING = "1";
   public static String STATE_ERROR = "2";

   public NagiosPassiveClient(String url, String token)
   {
      this.url = url;
      this.token = token;
      this.gson = new Gson();
   }

   /**
    * Builds a new REST client on every call and returns the response body as text.
    */
   public String postResults(NrdpCheckResults results) throws MatrixLibException
   {
      GenericRestClient cli = new GenericRestClient(url, 60);
      String json = gson.toJson(results);
      ArrayList<NameValuePair> params = new ArrayList<>();
      params = GenericRestClient.addParameter(params, "cmd", "submitcheck");
      params = GenericRestClient.addParameter(params, "token", this.token);
      params = GenericRestClient.addParameter(params, "json", json);
      return cli.restPost("", params);
   }
   
}
