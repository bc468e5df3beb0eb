/*
 * Two static helpers: one reads a whole UTF-8 file into a mutable list of lines, and the other
 * tells from os.name whether the JVM runs on Windows.
 */
package com.draroto.lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * File and platform helpers.
 */
public class FileUtil {

    /**
     * The lines of a UTF-8 text file.
     */
    public static ArrayList<String> readUtf8FileArray(String path) throws IOException {
        // Bytes that are not valid UTF-8 make readAllLines throw an IOException.
        return new ArrayList<>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
    }

    public static boolean runOnWindows() {
        // Lower-casing lets names like "Windows 11" match.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
