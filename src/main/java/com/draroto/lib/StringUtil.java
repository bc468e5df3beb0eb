package com.draroto.lib;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * String helpers shared by the library classes.
 */
public class StringUtil {

    /**
     * Text before the first separator; the whole text when the separator is absent.
     */
    public static String before(String in, String separator) {
        int pos = in.indexOf(separator);
        return pos < 0 ? in : in.substring(0, pos);
    }

    /**
     * Text after the first separator; empty when the separator is absent.
     */
    public static String after(String in, String separator) {
        int pos = in.indexOf(separator);
        return pos < 0 ? "" : in.substring(pos + separator.length());
    }

    public static String joinArrayWith(ArrayList<String> list, String separator) {
        return String.join(separator, list);
    }

    public static String encodeBase64(String in) {
        return Base64.getEncoder().encodeToString(in.getBytes(StandardCharsets.UTF_8));
    }

    public static String urlEncode(String in) {
        return URLEncoder.encode(in, StandardCharsets.UTF_8);
    }

    public static String[] arrayListToArray(List<String> list) {
        return list.toArray(new String[0]);
    }
}
