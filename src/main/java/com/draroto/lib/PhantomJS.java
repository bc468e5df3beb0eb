/*
 * Drives the PhantomJS executable to save the rendered HTML of a page. convertHtml writes a
 * temporary script that opens the address, waits the given timeout and writes the page content to
 * the target file, then runs it and deletes it; optionally script blocks are then removed from the
 * saved file. The executable path comes from a static override or an OS default.
 */
package com.draroto.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhantomJS {
    /**
     * Null means the OS default path is used; once set, the override applies to every later call
     * in the process.
     */
    private static String customPath = null;
    public static void setExecutablePath(String in) {
        customPath = in;
    }

    /**
     * True only when getVersion succeeds, meaning the first output line starts with 2.
     */
    public static boolean isInstalled() {
        try {
            getVersion();
        }  catch (MatrixLibException ex) {
            return false;
        }
        return true;
    }

    private static String getExecutablePath(){
        if (customPath != null) {
            return customPath;
        }
        if (FileUtil.runOnWindows()) {
            return "C:\\phantomjs\\phantomjs.exe";
        } else {
            return "/usr/local/bin/phantomjs";
        }
    }
    /**
     * A null result from exec is treated as PhantomJS being absent. Otherwise the first output
     * line is the version, and anything not starting with 2. is rejected.
     */
    public static String getVersion() throws MatrixLibException{
        ArrayList<String> ret = ExecUtil.exec(new String[]{getExecutablePath(), "-v"});
        if (ret == null) {
            throw new MatrixLibException("Unable to run phatomjs. Not installed");
        }
        String ver = ret.get(0);
        if (!ver.startsWith("2.")) {
            throw new MatrixLibException("Unable to run phatomjs. Version returned [" + ver + "]. Expecting 1.something");
        }
        return ver;
    }

    /**
     *
     * @param sourceFile local or url
     * @param targetFile
     * @throws MatrixLibException
     */
    public static void convertHtml(String sourceFile, String targetFile, int timeOutMilliSeconds,
                                   boolean stripScripts) throws MatrixLibException {
        try {
            String jsFile = FileUtil.createTempFile("phantom", ".js");
            // $1 is the wait in milliseconds before the content is captured and $2 the target path
            // inside a single-quoted JS string. A failed page load logs a message and exits with
            // code 1, so no target file is written.
            String content =
                    "var page = require('webpage').create(),\n" +
                            "    system = require('system'),\n" +
                            "    address;\n" +
                            "\n" +
                            "address = system.args[1];\n" +
                            "page.open(address, function (status) {\n" +
                            "    if (status !== 'success') {\n" +
                            "        console.log('Unable to load the address!');\n" +
                            "        phantom.exit(1);\n" +
                            "    } else {\n" +
                            "        window.setTimeout(function () {\n" +
                            "            var content = page.content;\n" +
                            "            var fs = require('fs');\n" +
                            "            fs.write('$2', content, 'w');" +
                            "            phantom.exit();\n" +
                            "        }, $1);\n" +
                            "    }\n" +
                            "});";
            // escape backslashes of the target path for the JS string literal
            String targetFileInScript=targetFile;
            if (FileUtil.runOnWindows()) {
                targetFileInScript = targetFile.replace("\\","\\\\");
            }
            // For a timeout of 3000 the script calls window.setTimeout with 3000, and the target
            // path replaces $2 in the fs.write call.
            FileUtil.createTextFile(jsFile, content.replace("$1", ""+timeOutMilliSeconds).replace("$2", targetFileInScript));

            System.out.println("About to run " + getExecutablePath() + " " + jsFile + " " + sourceFile);

            try {
                // The source is passed as the script's first argument, read as system.args[1].
                ExecUtil.exec(new String[] {getExecutablePath(), jsFile, sourceFile});
            } finally {
                // delete the js file, whether the run succeeded or not
                File toDelete = new File(jsFile);
                toDelete.delete();
            }

            // Stripping reads back the file PhantomJS just wrote, so it must run after the exec
            // call returns.
            if (stripScripts) {
                removeScriptsInHtmlFile(targetFile);
            }
        } catch (IOException ex) {
            // Only IOException is caught here; the detail names the method where it happened.
            MatrixLibException mex = new MatrixLibException(ex.getMessage());
            mex.addDetail("PhantomJS.convertHtml");
            throw mex;
        }

    }

    /**
     * Repeatedly cuts the first span from an opening script tag to the next closing tag, then
     * rewrites the file. For a<script>x</script>b the result is ab. The loop stops when no opening
     * tag remains or one has no closing tag after it, so an unclosed script block stays.
     */
    private static void removeScriptsInHtmlFile(final String htmlFile) throws MatrixLibException {
        try {
            String content = FileUtil.readUtf8File(htmlFile);

            boolean done = false;
            do {
                int start = content.indexOf("<script");
                if (start < 0) {
                    done = true;
                } else {
                    int end = content.indexOf("</script>", start);
                    if (end < 0) {
                        done = true;
                    } else {
                        // Nine is the length of the closing tag, so it is removed together with
                        // the block.
                        content = content.substring(0, start) + content.substring(end + 9);
                    }
                }
            } while (!done);
            FileUtil.createTextFile(htmlFile, content);
        } catch (IOException ex) {
            throw new MatrixLibException(ex.getMessage());
        }
    }
}
