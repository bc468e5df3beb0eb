package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.RevAndMessage;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.tmatesoft.svn.core.SVNException;

/**
 * Implemented by SvnClient (SVNKit) and SvnClientCmdLine (svn tool). Error reporting differs:
 * SvnClient returns 0 from getLastRevision and -2 from getFirstRevision instead of throwing.
 */
public interface SvnGenericClient {
    /**
     * Extract the log from the repository
     * @param startRev
     * @param endRev
     * @param getFiles
     * @param logger
     * @return
     * @throws SVNException 
     */
    public ArrayList<RevAndMessage> getLog(
            long startRev, long endRev, boolean getFiles,
            boolean stopOnCopy,
            Logger logger, int limit) throws SVNException;
    
    /**
     * Extract the log from the repository.
     * In this case, we don't specify the end revision
     * @param startRev
     * @param getFiles
     * @param logger
     * @return
     * @throws SVNException 
     */
    public ArrayList<RevAndMessage> getLog(
            long startRev, boolean getFiles,
            boolean stopOnCopy, Logger logger, int limit) throws SVNException;
    
    /**
     * Get the first revision of the repository
     * @param stopOnCopy
     * @return
     * @throws SVNException 
     */
    public long getFirstRevision(boolean stopOnCopy) throws SVNException;
    
    /**
     * Get the last revision of the repository
     * @return
     * @throws SVNException 
     */
    public long getLastRevision() throws SVNException;
}
