package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.ChangedPath;
import com.draroto.svnfeeder.data.RevAndMessage;
import com.draroto.svnfeeder.util.DateUtil;
import com.draroto.svnfeeder.util.ShellExec;
import com.draroto.svnfeeder.util.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Version of SVN Client providing the same-ish interface using the svn command
 * line tool.
 */
public class SvnClientCmdLine implements SvnGenericClient {

    private final String url;
    private final String username;
    private final String password;

    /**
     * Package-private, so only classes in this package can create a command-line client.
     */
    SvnClientCmdLine(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * Run the SVN log and parse the results
     *
     * @param startRev
     * @param endRev
     * @param getFiles
     * @param logger
     * @return
     * @throws SVNException
     */
    @Override
    public ArrayList<RevAndMessage> getLog(long startRev, long endRev,
            boolean getFiles, boolean stopOnCopy,
            Logger logger, int limit) throws SVNException {
        // Query: svn --xml --username X --password Y log -r startRev:endRev -l (limit + 1) url

        ArrayList<String> args = new ArrayList<>();
        args.add("log");
        args.add("-r");

        // -1 means open-ended up to HEAD; the overload without endRev relies on this.
        if (endRev == -1) {
            args.add("" + startRev + ":HEAD");
        } else {
            args.add("" + startRev + ":" + endRev);
        }

        args.add("-l");
        // svn receives one more than the requested limit, e.g. limit 10 gives "-l 11".
        args.add("" + (1 + limit));

        if (getFiles) {
            // Without -v the output has no paths element, so rev.changed is never assigned below.
            args.add("-v");
        }

        if (stopOnCopy) {
            args.add("--stop-on-copy");
        }

        Document d = runSvn(args);

        // Parse result
        Element log = d.getDocumentElement();
        Element logEntry = XmlUtil.getFirstChildElement(log, "logentry");

        ArrayList<RevAndMessage> ret = new ArrayList<>();

        while (logEntry != null) {
            RevAndMessage rev = new RevAndMessage();

            String author = XmlUtil.getChildElementText(logEntry, "author");
            String dateIso = XmlUtil.getChildElementText(logEntry, "date");
            String msg = XmlUtil.getChildElementText(logEntry, "msg");
            int revision = XmlUtil.getIntAttribute(logEntry, "revision");
            Date date;

            try {
                // A missing or unparseable date becomes null instead of failing the whole log.
                date = DateUtil.parseDateIso8601(dateIso);
            } catch (Exception ex) {
                date = null;
            }

            rev.author = author;
            rev.message = msg;
            rev.date = date;
            rev.rev = revision;

            if (getFiles) {
                ArrayList<ChangedPath> changed = new ArrayList<>();
                Element paths = XmlUtil.getFirstChildElement(logEntry, "paths");

                if (paths != null) {
                    Element path = XmlUtil.getFirstChildElement(paths, "path");

                    while (path != null) {
                        ChangedPath oneChange = new ChangedPath();

                        // First letter of the action attribute (A, D, M or R), the same letters
                        // SvnClient stores from SVNLogEntryPath.getType.
                        oneChange.changeType = XmlUtil.getAttribute(path, "action").charAt(0);
                        oneChange.path = path.getTextContent();

                        changed.add(oneChange);

                        path = XmlUtil.getNextSiblingElement(path, "path");
                    }

                    // Assigned only when a paths element exists.
                    rev.changed = changed;
                }
            }

            ret.add(rev);

            // Next value
            logEntry = XmlUtil.getNextSiblingElement(logEntry, "logentry");
        }

        return ret;
    }

    /**
     * Run the SVN log, from the given revision until the HEAD
     *
     * @param startRev
     * @param getFiles
     * @param logger
     * @return
     * @throws SVNException
     */
    @Override
    public ArrayList<RevAndMessage> getLog(long startRev, boolean getFiles, boolean stopOnCopy,
            Logger logger, int limit) throws SVNException {
        return getLog(startRev, -1, getFiles, stopOnCopy, logger, limit);
    }

    /**
     * Run the log and extract the first revision
     *
     * svn --xml log -r 0:HEAD -l 3
     *
     * @param stopOnCopy
     * @return
     * @throws SVNException
     */
    @Override
    public long getFirstRevision(boolean stopOnCopy) throws SVNException {
        String[] args;

        if (stopOnCopy) {
            // Only the first logentry is read below; with "-r 0:HEAD" that is the oldest revision
            // in range.
            args = new String[]{"log", "-r", "0:HEAD", "-l", "3", "--stop-on-copy"};
        } else {
            args = new String[]{"log", "-r", "0:HEAD", "-l", "3"};
        }

        // Query
        Document d = runSvn(args);

        // Parse result
        Element log = d.getDocumentElement();
        Element logEntry = XmlUtil.getFirstChildElement(log, "logentry");

        return Long.parseLong(logEntry.getAttribute("revision"));
    }

    /**
     * Run the svn info and return the revision number
     *
     * @return
     * @throws SVNException
     */
    @Override
    public long getLastRevision() throws SVNException {
        // Run "svn --xml --username X --password Y info urlSvn"
        Document d = runSvn(new String[]{"info"});

        // Parse result
        Element info = d.getDocumentElement();
        // For a URL, the entry's revision attribute is the repository's current revision.
        Element entry = XmlUtil.getFirstChildElement(info, "entry");
        return Long.parseLong(entry.getAttribute("revision"));
    }

    /**
     * Run the svn command line with the given arguments
     *
     * @param arguments
     * @return
     * @throws SVNException
     */
    public Document runSvn(String[] arguments) throws SVNException {
        ArrayList<String> args = new ArrayList<>();

        for (String s : arguments) {
            args.add(s);
        }

        return runSvn(args);
    }

    /**
     * Run the svn command line with the given arguments and parse its xml output
     *
     * @param arguments
     * @return
     * @throws SVNException
     */
    public Document runSvn(ArrayList<String> arguments) throws SVNException {

        try {
            ArrayList<String> args = new ArrayList<>();

            args.add("svn");
            // Global --xml is placed before the subcommand so every command's output parses as an
            // XML document.
            args.add("--xml");

            // A null or empty username or password omits the option entirely.
            if (StringUtils.isNotEmpty(username)) {
                args.add("--username");
                args.add(username);
            }

            if (StringUtils.isNotEmpty(password)) {
                args.add("--password");
                args.add(password);
            }

            // Add additional commands
            for (String s : arguments) {
                args.add(s);
            }

            // Url
            args.add(url);

            String[] stringArray = args.toArray(new String[args.size()]);

            // Execute cmd line
            ShellExec exec = new ShellExec(true, false);
            exec.execute(stringArray, null, true);

            // Retrieve result as xml
            return XmlUtil.stringToXmlDoc(exec.getOutput());
        } catch (XmlUtil.XmlUtilException | IOException ex) {
            // XML and I/O failures are wrapped as SVNException so callers handle both client
            // implementations the same way.
            SVNErrorMessage message = SVNErrorMessage.create(SVNErrorCode.BASE, ex.getMessage());
            throw new SVNException(message);
        }
    }

}
