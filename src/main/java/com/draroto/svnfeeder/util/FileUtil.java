package com.draroto.svnfeeder.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Version lookup of SvnFeeder.
 */
public class FileUtil {

    /**
     * The version kept in the resource "/name.version" on the class path; empty when there is none.
     */
    public String getMyVersion(String name) {
        try (InputStream in = FileUtil.class.getResourceAsStream("/" + name + ".version")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            return "";
        }
    }
}
