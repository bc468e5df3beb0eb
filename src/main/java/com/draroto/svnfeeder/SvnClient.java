/*
 * Reads Subversion history through the SVNKit library, implementing SvnGenericClient. The
 * constructor registers the DAV, svn and local file repository factories so that URLs of those
 * schemes can be opened. Both getLog overloads turn revision numbers into SVNRevision values and
 * go through internalLog, which runs doLog with this object as the entry handler. SVNKit then
 * calls handleLogEntry once per revision, and each call appends a RevAndMessage to the shared
 * revList field, which internalLog returns. getLastRevision opens its own repository session, and
 * getFirstRevision combines it with a one-entry log.
 */
package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.ChangedPath;
import com.draroto.svnfeeder.data.RevAndMessage;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnClient implements ISVNLogEntryHandler, SvnGenericClient {

    private final String url;
    private final String username;
    private final String password;

    /**
     * Cap on the changed paths copied per revision. The test nbPath < MAX_PATH + 1 lets 101
     * entries through, so a revision touching 150 paths keeps the first 101 in the map's key
     * order.
     */
    private static final int MAX_PATH = 100;    

    public SvnClient(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;

        // These setup calls must run before any SVNURL is opened, or the matching http/https, svn
        // and file URL schemes have no repository factory.
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }
    /**
     * Collects the entries of the log call in progress. internalLog replaces it with a new list at
     * the start of every call, so handleLogEntry must only run inside doLog.
     */
    private ArrayList<RevAndMessage> revList;

    /**
     * Generic call to log().
     */
    private ArrayList<RevAndMessage> internalLog(
            SVNRevision from,
            SVNRevision to,
            boolean stopOnCopy,
            boolean reportPaths,
            int limit) throws SVNException {

        revList = new ArrayList<>();

        BasicAuthenticationManager authManager = new BasicAuthenticationManager(username, password);

        SVNLogClient hlClient = new SVNLogClient(authManager, null);
        SVNURL thatUrl = SVNURL.parseURIEncoded(url);

        // Each entry is collected through handleLogEntry
        hlClient.doLog(thatUrl, null, SVNRevision.UNDEFINED, from, to, stopOnCopy, reportPaths, limit, this);

        // Once doLog returns, every entry has been appended by handleLogEntry, so the list is
        // complete.
        return revList;
    }

    /**
     * Extract the log from the repository
     *
     * @param startRev
     * @param endRev
     * @param getFiles
     * @param stopOnCopy
     * @param logger
     * @return
     * @throws SVNException
     */
    @Override
    public ArrayList<RevAndMessage> getLog(
            long startRev, long endRev, boolean getFiles,
            boolean stopOnCopy, Logger logger, int limit) throws SVNException {

        try {

            SVNRevision from = SVNRevision.create(startRev);
            SVNRevision to = SVNRevision.create(endRev);

            // getFiles becomes SVNKit's reportPaths flag; without it the log carries no changed
            // paths and each rev.changed stays an empty list.
            return internalLog(from, to, stopOnCopy, getFiles, limit);
        } catch (SVNException e) {

            // The logger is optional; getFirstRevision passes null, so failures reached from there
            // are rethrown without being logged.
            if (logger != null) {
                logger.error("Exception {} while getting SVN log for {}", e.getMessage(), url);
            }

            throw e;
        }

    }

    /**
     * Extract the log from the repository. In this case, we don't specify the
     * end revision
     *
     * @param startRev
     * @param getFiles
     * @param stopOnCopy
     * @param logger
     * @return
     * @throws SVNException
     */
    @Override
    public ArrayList<RevAndMessage> getLog(
            long startRev,
            boolean getFiles,
            boolean stopOnCopy,
            Logger logger,
            int limit) throws SVNException {

        try {

            SVNRevision from = SVNRevision.create(startRev);
            // HEAD is resolved by the server when the log runs, so entries committed up to that
            // moment are included.
            SVNRevision to = SVNRevision.HEAD;

            return internalLog(from, to, stopOnCopy, getFiles, limit);

        } catch (SVNException e) {

            if (logger != null) {
                logger.error("Exception {} while getting SVN log for {}", e.getMessage(), url);
            }

            throw e;
        }
    }

    @Override
    public void handleLogEntry(SVNLogEntry svnle) throws SVNException {

        // Convert the entry, keeping at most MAX_PATH + 1 changed paths
        RevAndMessage rev = new RevAndMessage();
        rev.author = svnle.getAuthor();
        rev.date = svnle.getDate();
        rev.message = svnle.getMessage();
        rev.rev = (int) svnle.getRevision();
        rev.changed = new ArrayList<>();

        Map<String, SVNLogEntryPath> map = svnle.getChangedPaths();
        int nbPath = 0;

        for (String key : map.keySet()) {

            // The loop still visits every key after the cap is reached; it only stops adding them.
            if (nbPath < MAX_PATH + 1) {
                ChangedPath change = new ChangedPath();
                SVNLogEntryPath path = map.get(key);

                change.changeType = path.getType();
                change.path = path.getPath();

                rev.changed.add(change);

                nbPath++;
            }

        }

        revList.add(rev);
    }

    /**
     * Binds to a repository and assigns an authentication manager to the
     * created repository access object.
     *
     * @return The subversion repository object
     * @throws SVNException
     */
    private SVNRepository getRepository() throws SVNException {
        // Each call builds a new repository object with its own authentication manager, and the
        // caller is responsible for closing its session.
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));

        BasicAuthenticationManager authManager
                = new BasicAuthenticationManager(username, password);

        repository.setAuthenticationManager(authManager);
        return repository;
    }

    /**
     * Get the latest SVN revision
     *
     * @return 0 upon error
     */
    @Override
    public long getLastRevision() {
        SVNRepository repository = null;

        try {
            repository = getRepository();
            return repository.getLatestRevision();

        } catch (Exception e) {
            System.out.println("Exception (" + e.getMessage() + ") while getting last revision");
            // 0 stands for failure here, since the exception is swallowed and only printed;
            // callers cannot tell it apart from a repository whose latest revision is 0.
            return 0;
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    @Override
    public long getFirstRevision(boolean stopOnCopy) {
        try {
            // Asks for revisions 0 up to the current last one with a limit of 1, so the single
            // entry returned is the oldest one that range yields. If getLastRevision failed and
            // returned 0, the range shrinks to 0:0.
            ArrayList<RevAndMessage> list = this.getLog(0, this.getLastRevision(), false, stopOnCopy, null, 1);

            if (list == null || list.isEmpty()) {
                throw new Exception("empty");
            }

            return list.get(0).rev;
        } catch (Exception e) {
            // Any failure, including an empty log, gives -2, which differs from getLastRevision's
            // failure value of 0.
            return -2;
        }
    }
}
