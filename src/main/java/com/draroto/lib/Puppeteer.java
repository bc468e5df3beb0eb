/*
 * Runs Node scripts from a generator directory: puppeteer.js to produce a report and
 * renderDiagrams.js to render diagrams into HTML. Both go through execute, which runs the command
 * in that directory and judges success by scanning the output lines for error markers.
 */
package com.draroto.lib;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;

public class Puppeteer {
    /**
     * Returns false without running anything when printProcessorSettings is null; otherwise
     * returns the result of execute.
     */
    public static boolean runJSReport(String generatorPath,
                                      String cssFile,
                                      String printProcessorSettings,
                                      String filterFile,
                                      String sectionDataFile,
                                      String outputFile,
                                      String outputFileXlsx,
                                      String redlining,
                                      String jsCore,
                                      String jsLib,
                                      String jsPrint,
                                      String customPath) {
        Logger logger = LoggerConfig.getLogger();
        boolean success = false;

        if (printProcessorSettings != null) {

            // Each option name is followed by its value, so the order of pairs must be kept.
            String[] parameters = {
                    "node",
                    "server/puppeteer.js",
                    "--css", cssFile,
                    "--ppJson", printProcessorSettings,
                    "--filter", filterFile,
                    "--sectionData", sectionDataFile,
                    "--outFile", outputFile,
                    "--outFileXlsx", outputFileXlsx,
                    "--redlining", redlining,
                    "--corejs", jsCore,
                    "--libsjs", jsLib,
                    "--printjs", jsPrint,
                    "--customjs", customPath

            };
            return execute(generatorPath, parameters, logger);
        }
        return success;
    }

    /**
     * The diagram is written to a temporary HTML file that is read back as UTF-8 and returned. The
     * temporary file is removed in finally, falling back to deletion at JVM exit when the
     * immediate delete fails.
     */
    public static String generateC3Diagram(String generatorPath,
                                           String host_prefix,
                                           String cssUrl,
                                           File inputFile) throws Exception {
        Logger logger = LoggerConfig.getLogger();
        File outputFile = File.createTempFile("diagramOutput", ".html");
        String[] parameters = {
                "node", "server/renderDiagrams.js",
                "--host_prefix", host_prefix,
                "--css", cssUrl,
                "--input", inputFile.getAbsolutePath(),
                "--output", outputFile.getAbsolutePath()
        };
        logger.info("Generate new report in " + generatorPath + ": " + String.join(" ", parameters) );
        try {
            boolean success = execute(generatorPath, parameters, logger);
            if (!success) {
                // Thrown before the output is read; the finally block still removes the temporary
                // file.
                throw new Exception("Error trying to render diagram, see logs");
            }
            return FileUtil.readUtf8File(outputFile.getAbsolutePath());
        } finally {
            boolean deleted = outputFile.delete();
            if (!deleted) {
                outputFile.deleteOnExit();
            }
        }
    }

    /**
     * Success starts true and turns false on any output line starting with E| or containing ERROR,
     * but scanning continues so every line is logged. An ExecException is logged without its
     * message and yields false.
     */
    private static boolean execute(final String generatorPath, final String[] parameters, final Logger logger) {
        boolean success;
        logger.info("Generate new report in " + generatorPath + " " + String.join(" ", parameters) );

        success = true;
        try {
            ArrayList<String> res = ExecUtil.execInDirectory(generatorPath, parameters, logger);
            for(String s : res) {
                if (s.startsWith("E|") || s.contains("ERROR")) {
                    logger.error(s);
                    success = false;
                } else {
                    logger.info(s);
                }
            }
        } catch (ExecUtil.ExecException e) {
            logger.error("Exception running generator");
            success = false;
        }
        return success;
    }
}
