/*
 * Command-line entry point that either synchronizes configured Subversion repositories with an
 * add-on service or acts as a pre-commit hook that checks a commit message. main builds an
 * instance, whose constructor prints the program version and then lets decodeArgs fill the
 * argument fields. run then picks runCheckJira when -checkjira was given and runSynchro otherwise.
 * Both paths load an SvnFeederConfig from the -c file. Argument errors and help requests come back
 * as exceptions that main catches before printing the usage text.
 */
package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.OneConfig;
import com.draroto.svnfeeder.data.SvnFeederConfig;
import com.draroto.svnfeeder.data.SvnFeederConfigException;
import com.draroto.svnfeeder.util.FileUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvnFeeder {

    // LOGGER
    public static final String nameOfLogger = "SvnFeeder";

    /**
     * Shared by the whole class and handed to the pre-commit client, so messages from both end up
     * under the same logger name.
     */
    public static final Logger logger = LoggerFactory.getLogger(nameOfLogger);

    // Defines here the max number of commits to get at a time
    private static final int NB_COMMIT_PER_LOOP = 10;

    // Number of seconds to wait between each loop
    private static final int LOOP_DELAY_SEC = 60;

    /**
     * main
     *
     * @param args
     */
    public static void main(String[] args) {

        logger.info("Starting main");

        // Construction already runs decodeArgs, so bad arguments throw here before run is reached.
        try {
            SvnFeeder svnFeeder = new SvnFeeder(args);
            svnFeeder.run();
        } catch (IllegalArgumentException ex) {
            System.out.println("Argument error: " + ex.getMessage());
            help();

        } catch (Help ex) {
            // User has asked for help
            help();
        }
    }

    /**
     * Purpose: help
     *
     */
    private static void help() {
        System.out.println("USAGE:");
        System.out.println("\tSvnFeeder -c configFile [-reset][-loop][-checkjira repo file][-cmdLine]");
        System.out.println("\t\t-reset: resets the full list of commits before to run");
        System.out.println("\t\t-loop: update continuously, with 1 minute breaks between updates");
        System.out.println("\t\t-checkjira: this option is called when SvnFeeder is used as a pre-commit hook");
        System.out.println("\t\t-files f: optional: allows to list the committed file names into a file");
        System.out.println("\t\tINTERNAL OPTION: [-s URL]: targets another Add-on service URL");

        System.out.println("\nCONFIG FILE FORMAT:");
        System.out.println(
                "\n"
                + "<svn_feeder_configuration>\n"
                + "    <svn_repository key='key1'>\n"
                + "        <url>https://...</url>\n"
                + "        <username>john.doe</username>\n"
                + "        <password>kkk</password>\n"
                + "        <nick_name>Dev</nick_name>\n"
                + "        <svn_viewer>http://10.0.0.45/SvnViewer/svn_dev/rev/</svn_viewer>"
                + "        <svn_viewer_suffix>/proj1</svn_viewer_suffix>"
                + "    </svn_repository>\n"
                + "    <svn_repository key='key2' first_rev='N'>\n"
                + "        <url>https://...</url>\n"
                + "        <username>john.doe</username>\n"
                + "        <password>kkk</password>\n"
                + "        <nick_name>Dev2</nick_name>\n"
                + "        <svn_viewer>http://10.0.0.45/SvnViewer/svn_dev2/rev/</svn_viewer>"
                + "        <svn_viewer_suffix>/proj2</svn_viewer_suffix>"
                + "    </svn_repository>\n"
                + "</svn_feeder_configuration>"
        );
        System.out.println("\nPURPOSE:");
        System.out.println("\tThis program is a companion to the Svn Gateway addon for Jira by Example Vendor.");
        System.out.println("\tPlease consult https://svnplugin.example for details.");
        System.out.println("\tThis program is (c) vendor.example 2015. All rights reserved.");
    }

    /**
     * Print the current version and decode the arguments
     *
     */
    private SvnFeeder(String[] args) throws IllegalArgumentException, Help {
        FileUtil fu = new FileUtil();
        String version = fu.getMyVersion(nameOfLogger);

        // When no version can be read, an X placeholder is printed, so the banner appears either
        // way.
        if (StringUtils.isEmpty(version)) {
            System.out.println("SvnFeeder v X");
            logger.info("SvnFeeder v X");
        } else {
            System.out.println("SvnFeeder v " + version);
            logger.info("SvnFeeder v " + version);
        }

        decodeArgs(args);
    }

    /**
     * runSynchro: synchronizing the SVN info with Add-on
     *
     */
    private void runSynchro() {

        try {
            // Get the config file
            SvnFeederConfig config = new SvnFeederConfig();
            config.load(configFile);

            // Configurations are handled one after another; an exception in one leaves the rest
            // unprocessed because the catch sits outside the loop.
            for (OneConfig conf : config.getConfigs()) {
                logger.debug("Starting synchronizer for key {}", conf.getKey());

                // Create a synchronizer instance
                Synchronizer sync
                        = new Synchronizer(conf, urlOverwrite, LOOP_DELAY_SEC, NB_COMMIT_PER_LOOP, useCommandLine);

                // Send the configuration
                logger.debug("Sending details for key {}", conf.getKey());
                // The details are sent before any reset or sync, so the add-on already knows the
                // repository when commits arrive.
                sync.sendDetails();

                // Optional reset
                if (resetArg) {
                    // Delete ALL info in add-on
                    logger.info("!! DELETING all info in add-on for key {}", conf.getKey());
                    // The reset runs once per configuration key, before the synchronization loop,
                    // so the following action call starts from an empty add-on state.
                    sync.deleteAll();

                    System.out.println("DELETED all commit in the DB for key " + conf.getKey());
                    logger.info("All info in add-on for key {} have been deleted", conf.getKey());
                }

                // Here we really start the synchronization loop = check for new commit, then
                // send the info
                sync.action(loopArg);

                // listFile is only read here; decodeArgs has already ensured that -files got a
                // name and was not combined with -loop, which would keep action from returning.
                if (outFilesArg) {
                    sync.listInFile(listFile);
                }
            }

        } catch (Exception e) {
            // Every failure during synchronization ends up here and is only printed, so the
            // program still ends normally.
            System.out.println("Exception " + e.getClass().getName() + " - " + e.getMessage());
        }
    }

    /**
     * Read the file and return its content as a string
     *
     * @param path
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String readFile(String path, Charset encoding)
            throws IOException {
        // The whole file is read into memory at once, which suits the short commit message file
        // used by the hook.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * Purpose: pre-commit hook to check if the commit message argument has the
     * proper format
     *
     */
    private void runCheckJira() {
        try {
            logger.info("pre-commit file: " + hookFile);

            String hookContent = readFile(hookFile, StandardCharsets.UTF_8);

            logger.info("pre-commit message: " + hookContent);

            SvnFeederConfig config = new SvnFeederConfig();
            config.load(this.configFile);

            // The hook uses the same -s URL override as synchronization, so a test service can
            // check messages too.
            SvnPluginProClient preCommit = new SvnPluginProClient(null, urlOverwrite);

            try {
                // Only a true answer leads to exit code 0; a false answer or an exception falls
                // through to the refusal and exit code 1, which makes the commit fail.
                boolean ok = preCommit.preCommit(hookContent, logger, config, localRepo);

                if (ok) {
                    // Commit message ok
                    logger.debug("Commit message accepted : " + hookContent);
                    System.out.println("Commit message accepted : " + hookContent);

                    // Really ok
                    System.exit(0);
                }

            } catch (Exception ex) {
                logger.error("Unable to get answer. Error (" + ex.getMessage() + ")");
                System.err.println("Unable to get answer. Error (" + ex.getMessage() + ")");
            }

            logger.info("Commit message refused: " + hookContent);

            // Commit not ok = rollback
            System.exit(1);
        } catch (IOException ex) {
            // An unreadable hook file also exits with 1, so the commit is refused rather than let
            // through unchecked.
            logger.error("Unable to read content of hook file: " + hookFile);
            System.err.println("Unable to read content of hook file: " + hookFile);
            System.exit(1);
        } catch (SvnFeederConfigException ex) {
            logger.error("Unable to read content of config file (" + configFile + ")");
            System.err.println("Unable to read content of config file (" + configFile + ")");
            System.exit(1);
        }
    }

    /**
     * Purpose: run the pre-commit check or the synchronizer
     *
     */
    private void run() {
        // -checkjira takes precedence: when it is set, no synchronization happens in this run even
        // if -loop or -reset were also given.
        if (checkJiraArg) {
            runCheckJira();
        } else {
            runSynchro();
        }
    }
    ////////////////////////////////////////////////////////////////////////
    // Arguments
    ////////////////////////////////////////////////////////////////////////

    private String configFile;

    /**
     * The flags below default to false and the strings to null in the initializer block, which
     * runs before the constructor body, so decodeArgs starts from known values.
     */
    private boolean resetArg;
    private boolean loopArg;
    private boolean checkJiraArg;
    private boolean outFilesArg;
    private boolean useCommandLine;

    /**
     * Set only by -s; null means the client's own service URL is used.
     */
    private String urlOverwrite;
    /**
     * These three strings are filled only by the values that follow -checkjira and -files, and
     * stay null otherwise.
     */
    private String localRepo;
    private String hookFile;
    private String listFile;

    {
        configFile = "";

        resetArg = false;
        loopArg = false;
        checkJiraArg = false;
        outFilesArg = false;
        useCommandLine = false;

        urlOverwrite = null;
    }

    /**
     * Utility class used to signal that help must be displayed
     */
    private class Help extends Exception {

    }

    /**
     * Purpose: extracts the arguments
     *
     * @param args
     * @throws SvnFeeder.Help
     */
    private void decodeArgs(String[] args) throws IllegalArgumentException, Help {
        // Each next flag marks that the following bare argument is the value of the option just
        // seen. The else-if chain below fills the pending ones in a fixed order.
        boolean nextConfig = false;
        boolean nextUrl = false;
        boolean nextHook = false;
        boolean nextLocalRepo = false;
        boolean nextListFile = false;

        // Examine arguments
        for (String arg : args) {

            // A value that matches an option string is taken as that option. For example, -c
            // -reset sets the reset flag and leaves the config file empty, which later fails with
            // No -c parameter.
            switch (arg) {

                // Mandatory argument
                case "-c":
                    nextConfig = true;
                    break;

                case "-s":
                    nextUrl = true;
                    break;

                // Clears the database
                case "-reset":
                    this.resetArg = true;
                    break;

                // Uses svn command line tools instead of the SVNkit library
                case "-cmdLine":
                    this.useCommandLine = true;
                    break;

                // Automatically retrieves new commits in an infinite loop
                case "-loop":
                    this.loopArg = true;
                    break;

                // -checkjira takes two values in a row. With -c conf.xml -checkjira /repo msg.txt,
                // /repo becomes localRepo, which then arms nextHook, so msg.txt becomes hookFile.
                case "-checkjira":
                    this.checkJiraArg = true;
                    nextLocalRepo = true;
                    break;

                case "-files":
                    this.outFilesArg = true;
                    nextListFile = true;
                    break;

                // Print help
                case "-h":
                case "-?":
                case "-help":
                case "--h":
                case "--?":
                case "--help":
                    throw new Help();

                default: {
                    // Is it a parameter for some previous modifier?
                    if (nextConfig) {
                        nextConfig = false;
                        this.configFile = arg;
                    } else if (nextUrl) {
                        nextUrl = false;
                        this.urlOverwrite = arg;
                    } else if (nextLocalRepo) {
                        nextLocalRepo = false;
                        nextHook = true;

                        this.localRepo = arg;
                    } else if (nextHook) {
                        nextHook = false;
                        this.hookFile = arg;
                    } else if (nextListFile) {
                        nextListFile = false;
                        this.listFile = arg;
                    } else {
                        // A bare argument with no pending option is rejected at once, so stray
                        // words never get ignored silently.
                        throw new IllegalArgumentException("Unknown argument: " + arg);
                    }

                    break;
                }
            }
        }

        // The checks run only after every argument has been seen, so option order does not matter
        // as long as each value follows its own option.
        if (StringUtils.isEmpty(configFile)) {
            throw new IllegalArgumentException("No -c parameter");
        }

        // This catches -checkjira given as the last argument or with just one value, since either
        // leaves hookFile or localRepo null.
        if (checkJiraArg && (StringUtils.isEmpty(hookFile) || StringUtils.isEmpty(localRepo))) {
            throw new IllegalArgumentException("-checkjira must be followed by the local SVN repo and a file name");
        }

        // A pending list file flag means -files was the last argument. A trailing -c or -s needs
        // no check here: an empty configFile fails above, and an unset urlOverwrite just stays
        // null.
        if (nextListFile) {
            throw new IllegalArgumentException("-files must be followed by a filename");
        }

        if (outFilesArg && loopArg) {
            throw new IllegalArgumentException("-files cannot be used with -loop");
        }
    }
}
