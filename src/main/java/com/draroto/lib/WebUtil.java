package com.draroto.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP(S) reads.
 */
public class WebUtil {

    /**
     * The body of a GET on the URL, decoded as UTF-8.
     */
    public static String getTextFromWeb(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
