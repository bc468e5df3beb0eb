/*
 * Runs the curl command-line tool as an external process and returns the response body. The
 * request body is written to a temporary file and passed with -d @file, and the response is
 * written by curl to another temporary file that is read back as UTF-8. Any failure is reported as
 * a CurlException.
 */
package com.draroto.lib;

import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class Curl {
    public static class CurlException extends Exception {
        private static final long serialVersionUID = -6381357973702469L;
        public CurlException(String s) {
            super(s);
        }
    }

    /**
     * Every failure, including a CurlException raised inside the try, is rewrapped by the
     * catch-all into a new CurlException that keeps only the message.
     */
    public static String curl(String method, ArrayList<String> headers, URL url, String body) throws CurlException {
        try {
            ArrayList<String> command = new ArrayList<String>();
            command.add("curl");
            command.add("-sS");
            // On Windows a CA certificate file is passed explicitly.
            if (FileUtil.runOnWindows()) {
                command.add("--cacert");
                command.add("c:\\root.pem");
            }

            command.add("-X"+method);
            if (headers != null) {
                for (String header : headers) {
                    command.add("-H");
                    command.add(quoted(header));
                }
            }
            // Curl writes the response to this file with -o, so the returned body comes from the
            // file rather than from the process output.
            String outFile = FileUtil.createTempFileNameButNoFile("curl", "output");
            command.add("-o");
            command.add(outFile);
            command.add(url.toExternalForm());
            // A null or empty body sends no -d option.
            if (StringUtils.isNotEmpty(body)) {
                String temp = FileUtil.createTempFileNameButNoFile("curl", "body");
                FileUtil.createTextFile(temp, body);
                command.add("-d");
                command.add("@" + temp);
            }

            ArrayList<String> exec = ExecUtil.exec(StringUtil.arrayListToArray(command), LoggerConfig.getLogger());
            // Any output line starting with E| is treated as a failure, even if the output file
            // was written.
            for (String s : exec) {
                if (s.startsWith("E|")) {
                    throw new CurlException(s);
                }
            }
            return FileUtil.readUtf8File(outFile);
        } catch (Throwable ex) {
            throw new CurlException(ex.getMessage());
        }
    }

    /**
     * Only Windows wraps the header in quotes: single quotes when the header already contains a
     * double quote, double quotes otherwise. Elsewhere the header is returned unchanged.
     */
    private static String quoted(String header) {
        if (FileUtil.runOnWindows()) {
            if (header.contains("\"")) {
                return "'" + header + "'";
            } else {
                return "\"" + header + "\"";
            }
        }
        return header;
    }
}
