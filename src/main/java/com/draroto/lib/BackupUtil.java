/*
 * Uploads a local backup file to a remote archive by running two shell scripts from a fixed bin
 * folder, one that creates a remote folder and one that uploads a file. copyToArchive derives the
 * remote folder path from the leading characters of the file name, creates folders when the name
 * marks the first file of a day, and then uploads. Both helpers log why a script run failed and
 * rethrow the same exception.
 */
package com.draroto.lib;

import java.io.File;

import org.slf4j.Logger;

public class BackupUtil {
    public static final String BIN_FOLDER = "/home/oops/bin";

    private static final String MKDIR_SCRIPT = BIN_FOLDER + "/remote_mkdir.sh";
    private static final String UPLOAD_FILE_SCRIPT = BIN_FOLDER + "/upload_file.sh";

    /**
     * Passes the folder as the only argument to the mkdir script. On failure it checks whether the
     * script file exists only to pick the log message, then rethrows the original exception so
     * copyToArchive stops before uploading.
     */
    private static void createFolderOnArchive(String folder) throws MatrixLibException {
        try {
            LoggerConfig.getLogger().info("-- launching remote mkdir {} ({}) --", MKDIR_SCRIPT, folder);
            String[] create = {MKDIR_SCRIPT, folder};
            ExecUtil.exec(create, LoggerConfig.getLogger());
        } catch (MatrixLibException m) {
            File script = new File(MKDIR_SCRIPT);
            if (!script.exists()) {
                LoggerConfig.getLogger().error("Unable to run script {} : doesn't exist", MKDIR_SCRIPT);
            }
            else {
                LoggerConfig.getLogger().error("Unable to run script {} : {}", MKDIR_SCRIPT, m.getMessage());
            }
            throw m;
        }
    }

    /**
     * Runs the upload script with the full local path and the remote folder as its two arguments;
     * failure handling matches createFolderOnArchive.
     */
    private static void copyFileToArchive(String localFile, String remoteFolder) throws MatrixLibException {
        try {
            LoggerConfig.getLogger().info("-- launching upload {} ({},{}) --",
                    UPLOAD_FILE_SCRIPT, localFile, remoteFolder);
            String[] upload = {UPLOAD_FILE_SCRIPT, localFile, remoteFolder};
            ExecUtil.exec(upload, LoggerConfig.getLogger());
        } catch (MatrixLibException m) {
            File script = new File(UPLOAD_FILE_SCRIPT);
            if (!script.exists()) {
                LoggerConfig.getLogger().error("Unable to run script {} : doesn't exist", UPLOAD_FILE_SCRIPT);
            }
            else {
                LoggerConfig.getLogger().error("Unable to run script {} : {}", UPLOAD_FILE_SCRIPT, m.getMessage());
            }

            throw m;
        }
    }

    /**
     * The name must start with a date-like prefix: characters 0-6 form the month part and 0-9 the
     * day part. For a name like aaaa-bb-cc_00.gz and application app, the paths are
     * aaaa-bb/aaaa-bb-cc and aaaa-bb/aaaa-bb-cc/app. Names shorter than 11 characters make charAt
     * or substring throw.
     */
    public static void copyToArchive(Logger logger, String localFolder, String localFile, String applicationName)
            throws MatrixLibException {

        // where to send
        String month = localFile.substring(0,7);
        String day = localFile.substring(0,10);
        String monthFolder = month + "/" + day;
        String finalFolder = monthFolder + "/" + applicationName;

        // what to send
        if ((localFile.charAt(10) == '.') || (localFile.substring(10,13).equals("_00"))) {
            // The month folder is created only when characters 8-9, the day, read "01". It must exist
            // before the day folder nested inside it.
            if (localFile.substring(8,10).equals("01")) {
                logger.info("-- creating new MONTH backup folder on target --");
                createFolderOnArchive(monthFolder);
            }
            // Folders are created only when the eleventh character is a dot or characters 10-12
            // read _00. Later files of the same day, such as a _01 name, rely on this folder
            // already existing.
            logger.info("-- creating new day backup folder on target --");
            createFolderOnArchive(finalFolder);
        }
        // The upload runs for every file, whether or not folders were created in this call.
        copyFileToArchive(localFolder + "/" + localFile,finalFolder);
    }
}
