package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.ChangedPath;
import com.draroto.svnfeeder.data.OneConfig;
import com.draroto.svnfeeder.data.RevAndMessage;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The synchronizer is the core of the sync: it is loading and sending to the Svn gateway
 *
 */
public class Synchronizer implements Runnable {
    /**
     * Logger name shared by every Synchronizer, so all configurations log to one channel.
     */
    final public static String nameOfLogger = "SvnFeeder";

    public final static Logger logger = LoggerFactory.getLogger(nameOfLogger);

    private final SvnPluginProClient svnGatewayClient;
    private final SvnGenericClient svnClient;

    private final OneConfig config;
    private final int loopDelaySec;
    private final int nbCommitPerLoop;

    // Use command line calls to svn instead of the Java API
    private boolean useCommandLine = false;
    /**
     * Null until the first pass, so listInFile writes nothing before that.
     */
    private ArrayList<String> modFiles; // files touched during the last pass

    /**
     * Switch to command line calls to svn
     */
    void setCommandLine() {
        useCommandLine = true;
    }

    /**
     * The command-line flag here chooses the SVN client once. It cannot be changed afterwards.
     */
    public Synchronizer(OneConfig conf, String urlOverwrite, int loopDelaySec, int nbCommitPerLoop, boolean useCommandLine) {
        this.config = conf;
        this.loopDelaySec = loopDelaySec;
        this.nbCommitPerLoop = nbCommitPerLoop;

        svnGatewayClient = new SvnPluginProClient(this.config.getKey(), urlOverwrite);

        if (useCommandLine) {
            svnClient = new SvnClientCmdLine(config.getSvnUrl(), config.getSvnUsername(), config.getSvnPassword());
        } else {
            svnClient = new SvnClient(config.getSvnUrl(), config.getSvnUsername(), config.getSvnPassword());
        }
    }

    /**
     * One pass: try to catch up between database and Svn
     * Nothing happens if both are current
     *
     * @param loopArg  - if true, avoid the exceptions to crash the software; if false, they are
     *                 thrown again, wrapped in a RuntimeException
     * @param firstRun - shall we try to avoid revision "behind" firstrevs
     */
    public void onePass(boolean loopArg, boolean firstRun) {
        try {
            // Only the paths from the most recent pass are kept. A failed pass leaves the paths
            // sent before the failure.
            modFiles = new ArrayList<>(); // Start with a fresh list of files - no easy way to localize when the change occurred in one pass

            int currentDb = svnGatewayClient.getStatus();
            // Example: firstRev 100 with the gateway at 5 sets currentDb to 99, so the first
            // retrieval starts at r100. Only done on the first pass.
            if (firstRun && currentDb < (config.getFirstRev() - 1)) {
                currentDb = config.getFirstRev() - 1;
                logger.info("Starting lookup at rev {}", 1 + currentDb);
            } else {
                logger.info("Svn Gateway current rev is: {}", currentDb);
            }
            // The revision number is narrowed from long to int.
            int currentSvn = (int)svnClient.getLastRevision();
            logger.info("Subversion repository current rev is: {}", currentSvn);
            logger.info("StopOnCopy: {}", config.isStopOnCopy());

            // Now we should send missing revisions - loop by step of nbCommitPerLoop
            int lastSent = currentDb; // in case we can't send revisions
            while (currentSvn > currentDb) {
                // 1) load revisions
                int end = currentDb + nbCommitPerLoop;
                if (end > currentSvn) {
                    end = currentSvn;
                }
                int start = 1 + currentDb;
                logger.info("Retrieving from r{}", start);
                // Asks for at most nbCommitPerLoop entries starting at start. The returned
                // revisions may skip numbers.
                ArrayList<RevAndMessage> list = svnClient.getLog(start, true, config.isStopOnCopy(), null, nbCommitPerLoop);
                // 2) Send revisions
                for (RevAndMessage rev : list) {
                    logger.info("Sending r" + rev.rev);
                    this.svnGatewayClient.addRev(rev);
                    // Updated after each successful send, so a failure mid-batch leaves the
                    // gateway holding everything before it.
                    lastSent = rev.rev;
                    for (ChangedPath changed : rev.changed) {
                        modFiles.add(changed.getPath()); // We are "loosing" the information about where we are in the graph - we only keep a big list of all the touched files
                    }
                }
                // 3) Did we reach the last rev
                if (list.size() < nbCommitPerLoop) {
                    logger.info("No more revisions - skip to {}", currentSvn);
                    svnGatewayClient.skipToRev(currentSvn);
                    // We are completely done
                    currentDb = currentSvn;
                } else {
                    // So no hope we are done in this round
                    if (lastSent > end) {
                        end = lastSent;
                    }
                    currentDb = end;
                }
            }
        } catch (Exception e) {
            logger.error("Exception [{}]", e.getMessage());
            if (loopArg) {
                logger.error("We will try again on next loop");
            } else {
                // a single pass fails to its caller
                throw new RuntimeException(e);
            }
        }
    }

    public void sendDetails() throws SvnPluginProClient.SvnPluginProClientException {
        this.svnGatewayClient.sendDetails(config.getRepoLabel(), config.getSvnViewer(), config.getSvnViewerSuffix());
    }

    public void deleteAll() throws SvnPluginProClient.SvnPluginProClientException {
        this.svnGatewayClient.deleteAll();
    }

    /**
     * Log the beginning of "action" - then do the single pass or the continuous loop
     *
     * @param loop - if true, run the passes forever in a new thread
     */
    public void action(boolean loop) {
        if (loop) {
            logger.info("Starting loop mode for key {}", this.config.getKey());
            // Loop mode returns at once while the thread runs passes forever.
            Thread thread = new Thread(this);
            thread.start();
            // Returns - the thread keeps running the passes
        } else {
            logger.info("Starting single pass for key {}", this.config.getKey());
            onePass(false, true);
            logger.info("Normal end for key {}", this.config.getKey());
        }
    }

    /**
     * Loop forever for the One pass
     */
    @Override
    public void run() {
        try {
            // Using the boolean "first", we avoid having to re-read
            // the whole Subversion history if the Svn Gateway is behind the first REV
            boolean first = true;
            while (true) {
                logger.info("Starting one pass for key {}", this.config.getKey());
                onePass(true, first);
                logger.info("Waiting {} seconds", this.loopDelaySec);
                // Example: loopDelaySec 60 sleeps 60000 ms. An interrupt ends the loop quietly.
                Thread.sleep(this.loopDelaySec * 1000);
                first = false;
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * In some cases we may want to make a list of all files having at least one modification in a latest run.
     * We can list them in a .txt file
     */
    void listInFile(String listFile) {
        if (modFiles != null) {
            // Overwrites the file. A path appears once for each revision that touched it.
            try (PrintWriter writer = new PrintWriter(listFile, "UTF-8")) {
                for (String s : modFiles) {
                    writer.println(s);
                }
            } catch (Exception ex) {
                System.out.println("Unable to write to " + listFile + ": " + ex.getMessage());
            }
        }
    }
}
