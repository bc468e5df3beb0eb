/*
 * Wraps the OVH REST API for invoices and DNS zone records, and the OVH HTTP-to-SMS gateway. All
 * API calls go through one OvhApiLow built for the chosen endpoint and return raw JSON text, which
 * is parsed here with Gson or with string splitting. DNS methods without a domain argument forward
 * to their ForDomain variant with DEFAULT_DOMAIN.
 */
package com.draroto.ovh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draroto.lib.StringUtil;
import com.draroto.lib.WebUtil;
import com.draroto.ovh.struct.Bill;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OvhApi
{
   public static final String DEFAULT_DOMAIN="company.example";

   private final OvhApiLow apiLow;

   /**
    * The canada flag picks the Canadian or the global endpoint; AK and AS pass to OvhApiLow with
    * null as the third argument.
    */
   public OvhApi(boolean canada, String AK, String AS)
   {
      String ovhServer;
      if (canada)
         ovhServer = "https://ca.api.ovh.com/1.0";
      else
         ovhServer = "https://api.ovh.com/1.0";
      this.apiLow = new OvhApiLow(ovhServer, AK, AS, null);
   }

   public String getCK()
   {
      return apiLow.getCK();
   }

   public void setCK(String CK)
   {
      apiLow.setCK(CK);
   }

   public void init()
   {
      apiLow.init();
   }

   /**
    * Requests GET, POST, PUT and DELETE access on every path with a fixed redirection, prints the
    * returned URL and the current CK, and returns the URL.
    */
   public String authenticate()
   {
      String accessRules = "{" + "\"accessRules\":[" + "{   \"method\":\"GET\"," + "   \"path\":\"/*\"},"
            + "{   \"method\":\"POST\"," + "   \"path\":\"/*\"},"
            + "{   \"method\":\"PUT\",   \"path\":\"/*\"},"
            + "{   \"method\":\"DELETE\"," + "   \"path\":\"/*\"}" + "]," + "\"redirection\":\"https://company.example/\""
            + "}";
      String authurl = apiLow.auth(accessRules);
      System.out.println("URL: " + authurl);
      System.out.println("CK: " + getCK());
      return authurl;
   }

  Gson gson = new GsonBuilder()
      .setDateFormat("YYYY-MM-DD'T'hh:mm:ss")
      .create();

   /**
    * Expects /me/bill to return a JSON array of strings.
    */
   public List<String> getInvoices()
   {
      String bills = apiLow.get("/me/bill");
      Type type = new TypeToken<List<String>>()
      {
      }.getType();
      return gson.fromJson(bills, type);
   }

   public String getInvoicePdfLink(String invoice)
   {
      String billS = apiLow.get("/me/bill/" + invoice);
      Bill bill = gson.fromJson(billS, Bill.class);
      return bill.pdfUrl;
   }

   public String[] listDns()
   {
      return listDnsForDomain(DEFAULT_DOMAIN);
   }
   
   /**
    * Splits the zone export on the literal two-character sequence backslash-n, not on real newline
    * characters, giving one string per line.
    */
   public String[] listDnsForDomain(String domain)
   {
      String aList = apiLow.get("/domain/zone/" + domain + "/export");
      return StringUtils.splitByWholeSeparator(aList, "\\n");
   }

   public ArrayList<String[]> listDnsARecords()
   {
      return listDnsRecords(DEFAULT_DOMAIN, "A");
   }
   public ArrayList<String[]> listDnsCNameRecords()
   {
      return listDnsRecords(DEFAULT_DOMAIN, "CNAME");
   }

   public ArrayList<String[]> listDnsRecords(String domain, String type)
   {
      String lookup = " IN "+type+" ";
      ArrayList<String[]> ret = new ArrayList<>();
      String[] allLines = listDnsForDomain(domain);
      for (String s : allLines)
      {
         if (s.contains(lookup))
         {
            String[] parts = StringUtils.splitByWholeSeparator(s, lookup);
            if (parts.length > 1)
            {
               String sub=parts[0].trim();
               String ip=parts[1]
                     .replace("\"", "")
                     .trim();
               String[] toAdd = {sub, ip};
               ret.add(toAdd);
            }
         }
      }
      return ret;
   }
   
   public String addDnsARecord(String subDomain, String ipAddress)
   {
      return addDnsARecordForDomain(DEFAULT_DOMAIN, subDomain, ipAddress);
   }
   
   public String addDnsCNameRecord(String subDomain, String ipAddress)
   {
      return addDnsCNameRecordForDomain(DEFAULT_DOMAIN, subDomain, ipAddress);
   }

   /**
    * Posts a new record with fieldType A; the CNAME variant below differs only in fieldType.
    */
   public String addDnsARecordForDomain(String domain, String subDomain, String ipAddress)
   {
      String url = "/domain/zone/" + domain + "/record";
      String body = "{\"fieldType\":\"A\",\"subDomain\":\"" + subDomain + "\",\"target\":\"" + ipAddress + "\"}";
      return apiLow.post(url, body);
   }

   public String addDnsCNameRecordForDomain(String domain, String subDomain, String ipAddress)
   {
      String url = "/domain/zone/" + domain + "/record";
      String body = "{\"fieldType\":\"CNAME\",\"subDomain\":\"" + subDomain + "\",\"target\":\"" + ipAddress + "\"}";
      return apiLow.post(url, body);
   }

   /**
    * Expects a JSON array of ids: [12,34] loses its brackets and splits on commas into 12 and 34,
    * while [] yields no ids.
    */
   private String[] getDnsAorCNameRecordIdForDomain(String domain, String subDomain, String type)
   {
      String url = "/domain/zone/" + domain + "/record?fieldType="+type+"&subDomain=" + subDomain;
      String answer = apiLow.get(url);
      String keys=answer.replace("[", "").replace("]", "");
      return StringUtils.split(keys, ',');
   }

   private String deleteDnsIdForDomain(String domain, String id)
   {
      String url = "/domain/zone/" + domain + "/record/" + id;
      return apiLow.delete(url);
   }

   public String deleteDnsRecord(String subDomain, String type)
   {
      return deleteDnsRecordForDomain(DEFAULT_DOMAIN, subDomain, type);
   }
   /**
    * Deletes each matching id and concatenates the responses; when nothing matches it returns an
    * empty string.
    */
   public String deleteDnsRecordForDomain(String domain, String subDomain, String type)
   {
      String ret = "";
      String[] all = getDnsAorCNameRecordIdForDomain(domain, subDomain, type);
      if (all != null)
      {
         for (String oneId : all)
         {
            ret += deleteDnsIdForDomain(domain, oneId);
         }
      }
      return ret;
   }

   public String updateAllDnsRecord()
   {
      return updateAllDnsRecordForDomain(DEFAULT_DOMAIN);
   }
   /**
    * Posts with no body; the add, delete and update methods never call this refresh themselves.
    */
   public String updateAllDnsRecordForDomain(String domain)
   {
      String url = "/domain/zone/" + domain + "/refresh";
      return apiLow.post(url, null);
   }

   /**
    * Deletes all A records of the subdomain, then adds one; between the two calls the name has
    * none, and only the add response is returned.
    */
   public String updateDnsARecord(String subDomain, String ipAddress)
   {
      deleteDnsRecord(subDomain, "A");
      return addDnsARecord(subDomain, ipAddress);
   }
   public String updateDnsCNameRecord(String subDomain, String ipAddress)
   {
      deleteDnsRecord(subDomain, "CNAME");
      return addDnsCNameRecord(subDomain, ipAddress);
   }

   public static final String SMS_ACCOUNT="SMS_ACCOUNT_PLACEHOLDER";
   public static final String SMS_USER="SMS_USER_PLACEHOLDER";
   public static final String SMS_SENDER="Monitor";
   public static final String SMS_PWD="SMS_PASSWORD_PLACEHOLDER";
   
   /**
    * Only destination and message are URL-encoded; the account, login, password and sender
    * constants go in as they are. A response containing OK anywhere counts as success, and any
    * other response is thrown with its text.
    */
   public void sendSms(String destination, String message) throws Exception
   {
      String url="https://www.ovh.com/cgi-bin/sms/http2sms.cgi?account="+SMS_ACCOUNT+"&login="+SMS_USER+"&password="+SMS_PWD+"&from="+SMS_SENDER+"&to="+StringUtil.urlEncode(destination)+"&message="+StringUtil.urlEncode(message);
      String res=WebUtil.getTextFromWeb(new URL(url));
      if (res.contains("OK"))
      {
         return;
      }
      throw new Exception("OVH error: "+res);
   }
}
