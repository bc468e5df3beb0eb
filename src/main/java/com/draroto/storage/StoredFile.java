package com.draroto.storage;

import com.draroto.lib.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * One file, as stored in the DB
 *
 */
public class StoredFile {

    // Identification
    public Integer fileId; // DB - not always there
    /**
     * Full path; together with customer name and service it is the identity compared by sameAs and
     * sameAsNameOnly.
     */
    public String filename; // DB - full path
    public Date date; // Date of last modification
    public long length; // file length
    public String md5; // MD5 signature
    public String encryption; // DB encryption information - not always there
    public String specific; // DB - specific to this file - not always there
    public String zipContainer;
    public Integer zipContainerFileId; // if != null -> this file is found in the zip file given by this ID

    // Customer and storage information
    public String customerName;
    public String customerService;
    public String storageProvider;
    public String storageStore; // name of the storage store
    public String storageSpecific;
    public Integer version;

    /**
     * Constructor (ResultSet, ...)
     * @param rs
     * @throws SQLException
     */
    public StoredFile(ResultSet rs, String constructor, String customerName, String customerService) throws SQLException {

        // Only the "customer" layout of the result set is read
        switch (constructor) {
            // Any other layout string leaves every field at its default, and a null string throws
            // NullPointerException in the switch.
            case "customer":
                this.customerName = customerName;
                this.customerService = customerService;
                this.fileId = rs.getInt("sf_id");
                this.filename = rs.getString("sf_filename");
                this.date = rs.getTimestamp("sf_date");
                this.length = rs.getLong("sf_length");
                this.md5 = rs.getString("sf_md5");
                this.encryption = rs.getString("sf_encryption");
                this.specific = rs.getString("sf_specific");
                this.storageProvider = rs.getString("st_provider");
                this.storageStore = rs.getString("st_store");
                this.storageSpecific = rs.getString("st_specific");
                // JDBC getInt returns 0 for SQL NULL, so a missing version reads as 0, not null.
                this.version = rs.getInt("sf_version");
                this.zipContainerFileId = rs.getInt("sf_in_zip_file");
                // wasNull reports on the last column read, so this check must stay directly after
                // the sf_in_zip_file read or a NULL container becomes 0.
                if (rs.wasNull()) {
                    this.zipContainerFileId = null;
                }
                break;
        }
    }

    /**
     * Simple constructor
     */
    public StoredFile(String customerName, String service, String fullPath, long length, Date date, String encryption) {
        this.customerName = customerName;
        this.customerService = service;
        this.filename = fullPath;
        this.date = date;
        this.length = length;
        this.encryption = encryption;
    }

    /**
     * Print all fields (except the long ones), with a "|" separation
     */
    public void debug() {
        System.out.println(this.storageProvider + "-" + this.storageStore + " | "
                + this.customerName + " - " + this.customerService + " | "
                + this.filename + " | "
                + DateUtil.formatDateUtcIso8601(this.date) + " | "
                + "length: " + this.length + " | "
                + "md5: " + this.md5 + " | "
                + "encryption: " + this.encryption + " | "
                + "specific: " + this.specific);
    }

    /**
     * Returns true if the information looks to be valid (specific starting
     * with "f", or file stored in another zip)
     */
    public boolean isValid() {
        // Case-sensitive: only a lowercase "f" prefix counts, and a null specific is invalid
        // unless encryption is exactly "inOtherZip".
        return (this.specific != null && this.specific.startsWith("f")) || "inOtherZip".equals(encryption);
    }

    /**
     * Returns true if the 2 dates are the same, excluding the ms
     */
    public static boolean sameDateIgnoreMs(Date d1, Date d2) {
        // Truncates to the whole second, e.g. 12345 ms becomes 12000. Before 1970 the remainder is
        // negative, so -1500 becomes -1000. Both dates must be non-null.
        Date d1z = new Date(d1.getTime() - d1.getTime() % 1000);
        Date d2z = new Date(d2.getTime() - d2.getTime() % 1000);

        return d1z.equals(d2z);
    }

    /**
     * Returns true if this is considered as identical to another file We
     * consider here that length/date/name are enough.
     *
     * @param other
     * @return
     */
    public boolean sameAs(StoredFile other) {

        // md5, encryption and version are not compared. Null name, service, filename or date on
        // this object, or a null date on either side, throws NullPointerException.
        return this.customerName.equals(other.customerName)
                && this.customerService.equals(other.customerService)
                && this.filename.equals(other.filename)
                && this.length == other.length
                && sameDateIgnoreMs(this.date, other.date);
    }

    /**
     * Identical as sameAs, except that it only checks for identical name
     *
     * @param other
     * @return
     */
    public boolean sameAsNameOnly(StoredFile other) {

        // Length and date are ignored, so a modified file with the same path still matches.
        return this.customerName.equals(other.customerName)
                && this.customerService.equals(other.customerService)
                && this.filename.equals(other.filename);
    }

}
