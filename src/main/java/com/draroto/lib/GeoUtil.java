/*
 * Looks up the city and country code of an IP address through the geoplugin XML web service and
 * tests whether that country is in a fixed list of American country codes.
 */
package com.draroto.lib;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class GeoUtil {
    /**
     * Returns a two-element array, city first and country code second. MatrixLibException passes
     * through unchanged; any other exception, such as a malformed URL or XML parse error, is
     * wrapped.
     */
    public static String[] getCityCountryFromIp(String ip) throws MatrixLibException {
        try {
            URL geoUrl = new URL("http://www.geoplugin.net/xml.gp?ip=" + ip);
            String raw = WebUtil.getTextFromWeb(geoUrl);
            Document doc = XmlUtil.stringToXmlDoc(raw);
            String city = XmlUtil.getChildElementText(doc.getDocumentElement(), "geoplugin_city");
            String country = XmlUtil.getChildElementText(doc.getDocumentElement(), "geoplugin_countryCode");

            return new String[]{city, country};
        } catch (MatrixLibException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new MatrixLibException(ex);
        }
    }

    /**
     * Any lookup failure yields false, so a failed lookup looks the same as a country outside the
     * list.
     */
    public static boolean isIpInAmerica(final String ip) {
        try {
            return isCountryInAmerica(getCityCountryFromIp(ip)[1]);
        } catch (MatrixLibException ex) {
            return false;
        }
    }
    /**
     * The input is lowercased before the lookup, so US matches us. Null or empty input returns
     * false.
     */
    public static boolean isCountryInAmerica(final String country) {
        String[] americaCountries = new String[]{
                "ai","ag","aw","an","bs","bb","bz","bm","ca",
                "cr","cu","cw","dm","do","gl","gd","gp",
                "gt","ht","hn","jm","ky","kn","lc","mq",
                "mx","ms","pm","ni","pa","pr","pm","sv",
                "sx","tt","tc","us","vg","vi","vc",

                "ar","bo","br","cl","co","ec","fk","gf",
                "gy","py","pe","sr","uy","ve"
        };

        if (StringUtils.isEmpty(country)) {
            return false;
        }
        return StringUtil.isStringInArray(americaCountries, country.toLowerCase());
    }
}
