/*
 * Keeps a catalog of stored files in a remote SQL database: customers, storage locations, and
 * stored_file rows that point to both and may sit inside a zip container file. Each query method
 * first calls connect, which lazily opens and probes the shared connection, and close drops that
 * connection so the next call reopens it. Name-based methods resolve ids through getCustomerId and
 * getStorageId, which throw SQLException when no row matches.
 */
package com.draroto.storage;

import com.draroto.jdbc.JdbcConnection;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StorageDbClient implements Closeable {
	protected static final String SERVER = "storage.company.example";
	protected static final String DB_NAME = "storage";

	public static final String SERVICE_MATRIX = "matrix";

	public static final String ENCRYPTION_NONE = "none";
	public static final String ENCRYPTION_IN_OTHER_ZIP="inOtherZip";
	public static final String ENCRYPTION_PUB = "publicKey1";
	public static final String ENCRYPTION_PUB_SYM = "publicKeySym1";

	/**
	 * Shared by all queries; null before the first connect and after close.
	 */
	private JdbcConnection conn;

	/**
	 * Errors while closing are ignored; the field is nulled either way, so the next connect opens
	 * a fresh connection.
	 */
	@Override
	public void close() {
		if (conn != null) {
			try {
				this.conn.close();
			} catch (Exception ex) {
			}
			this.conn = null;
		}
	}

	/**
	 * Opens the connection if there is none, then sends SELECT 1 as a liveness probe. If the probe
	 * fails, the old connection is closed, replaced once and probed again; a second failure
	 * propagates, and so does a failure to open in the first step.
	 */
	public void connect() throws SQLException {
		if (conn == null) {
			conn = getConnection();
		}
		try {
			JdbcConnection.JdbcStatement stat;
			stat = conn.createStatement();
			ResultSet rs = stat.executeQuery("SELECT 1");
			if (!rs.next())
				throw new SQLException("Can't issue simple statement");
		} catch (SQLException ex) {
			// the connection is unusable: open a fresh one and check it once more
			try {
				conn.close();
			} catch (Exception ex2) {
			}
			System.out.println("Re-connecting to DB");
			conn = getConnection();
			JdbcConnection.JdbcStatement stat;
			stat = conn.createStatement();
			ResultSet rs = stat.executeQuery("SELECT 1");
			if (!rs.next())
				throw new SQLException("Can't issue simple statement");
		}
	}

	private static JdbcConnection getConnection() throws SQLException {
		return JdbcConnection.getDynamicRemoteJdbcConnection(SERVER, DB_NAME);
	}
	
	/**
	 * Deletes the customer's rows that have neither a specific value nor a zip container;
	 * getFilesForCustomer runs this before each listing.
	 */
	public void removeInvalid(int customerId) throws SQLException
	{
	   connect();
	   JdbcConnection.JdbcPreparedStatement ps;
	   ps = conn.prepareStatement("DELETE FROM stored_file WHERE sf_specific IS NULL AND sf_in_zip_file IS NULL AND sf_customer_id=?");
	   ps.setInt(1, customerId);
	   ps.executeUpdate();
	}


	/**
	 * RETURNING st_id makes the insert yield the generated id as a result row, read through
	 * executeQuery; specific may be null.
	 */
	public int addStorage(String provider, String store, String specific) throws SQLException {
		connect();
		JdbcConnection.JdbcPreparedStatement ps;
		ps = conn.prepareStatement("INSERT INTO storage (st_provider, st_store, st_specific) VALUES (?, ?, ?) RETURNING st_id");
		ps.setString(1, provider);
		ps.setString(2, store);
		ps.setStringOrNull(3, specific);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't insert storage record");
		return rs.getInt(1);
	}

	/**
	 * Throws SQLException when no row matches instead of returning a sentinel; with several
	 * matches, the first row returned wins.
	 */
	public int getStorageId(String provider, String store) throws SQLException {
		connect();
		JdbcConnection.JdbcPreparedStatement ps;
		ps = conn.prepareStatement("SELECT st_id FROM storage WHERE st_provider=? AND st_store=?");
		ps.setString(1, provider);
		ps.setString(2, store);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't get storage record");
		return rs.getInt(1);
	}

	/**
	 * Returns the generated cu_id through RETURNING, as addStorage does; getCustomerId below
	 * throws on no match like getStorageId.
	 */
	public int addCustomer(String name, String service) throws SQLException {
		connect();
		JdbcConnection.JdbcPreparedStatement ps;
		ps = conn.prepareStatement("INSERT INTO customer (cu_customer_name, cu_service) VALUES (?, ?) RETURNING cu_id");
		ps.setString(1, name);
		ps.setString(2, service);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't insert customer record");
		return rs.getInt(1);
	}

	public int getCustomerId(String name, String service) throws SQLException {
		connect();
		JdbcConnection.JdbcPreparedStatement ps;
		ps = conn.prepareStatement("SELECT cu_id FROM customer WHERE cu_customer_name=? AND cu_service=?");
		ps.setString(1, name);
		ps.setString(2, service);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't get customer record");
		return rs.getInt(1);
	}

	/**
	 * Inserts one stored_file row and returns its sf_id; specific and zipFileId may be null, and a
	 * row with both null is deleted by the next removeInvalid for its customer.
	 */
	public int addFile(int customerId, int storeId, String filename, Date date, long length, String md5, String encryption, String specific, Integer zipFileId, int version) throws SQLException {
		connect();
		JdbcConnection.JdbcPreparedStatement ps;
		ps = conn.prepareStatement(
				"INSERT INTO stored_file (sf_customer_id, sf_storage_id, sf_date, sf_length, sf_md5, sf_filename, sf_encryption, sf_specific, sf_in_zip_file, sf_version) " + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" + " RETURNING sf_id");
		ps.setInt(1, customerId);
		ps.setInt(2, storeId);
		ps.setTimestamp(3, date);
		ps.setLong(4, length);
		ps.setString(5, md5);
		ps.setString(6, filename);
		ps.setString(7, encryption);
		ps.setStringOrNull(8, specific);
		ps.setIntOrNull(9, zipFileId);
		ps.setInt(10, version);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't insert stored_file record");
		return rs.getInt(1);
	}

	/**
	 * Resolves both ids by name first, so an unknown customer or storage fails with SQLException
	 * before any insert.
	 */
	public int addFile(String customerName, String customerService,
          String storageProvider, String storageStore, String filename, Date date,
          long length, String md5, String encryption, String specific, Integer zipFileId, int version)
          throws SQLException
	{
     connect();
	  int customerId = getCustomerId(customerName, customerService);
	  int storageId = getStorageId(storageProvider, storageStore);
	  return addFile(customerId, storageId, filename, date, length, md5, encryption, specific, zipFileId, version);
	}
	
	/**
	 * The UPDATE runs on the connection passed in, not on the shared field that connect checks;
	 * exactly one row must change, else SQLException.
	 */
	public void updateZipContainerForFile(JdbcConnection conn, int fileId, int zipFileId) throws SQLException
	{
	  connect();
	  JdbcConnection.JdbcPreparedStatement ps = conn.prepareStatement("UPDATE stored_file SET sf_in_zip_file=? WHERE sf_id=?");
     ps.setInt(1, zipFileId);
     ps.setInt(2, fileId);
     int nbMod = ps.executeUpdate();
     if (1 != nbMod)
        throw new SQLException("Can't find that record");
	}

	/**
	 * Attaches each file to the container zipContainerFileId. A file without a fileId is matched
	 * against the customer's rows, by sameAs when alwaysVersion1 and otherwise by sameAsNameOnly,
	 * keeping that row's version. With alwaysVersion1 a matched row is updated in place; otherwise
	 * a new row is always inserted.
	 */
	public void updateZipContainerForFiles(List<StoredFile> files, int zipContainerFileId, String customerName,
          String service, String storageProvider, String storageStore, boolean alwaysVersion1)
          throws SQLException
	{
     connect();
	  if (files==null || files.isEmpty())
	     return;
	  Integer customerId=null;
	  Integer storageId=null;
     // Prepared once and reused: parameter 1 stays fixed to the container id, and only parameter 2
     // changes per file.
     JdbcConnection.JdbcPreparedStatement update = conn.prepareStatement("UPDATE stored_file SET sf_in_zip_file=? WHERE sf_id=?");
	  update.setInt(1, zipContainerFileId);
     // Fetched once and newest first, which also runs removeInvalid; with name-only matching, the
     // first hit is the most recent row by date.
     List<StoredFile> existing=getFilesForCustomer(customerName, service, null, null, true);
     for (StoredFile file : files)
     {
        Integer fileId=null;
        Integer lastVersion=null;
        if (file.fileId==null)
        {
           for (StoredFile db : existing)
           {
              if (alwaysVersion1)
              {
                 if (db.sameAs(file))
                 {
                    fileId=db.fileId;
                    break;
                 }
              }
              else
              {
                 if (db.sameAsNameOnly(file))
                 {
                    fileId=db.fileId;
                    lastVersion=db.version;
                    break;
                 }
              }
           }
        }
        else
           fileId=file.fileId;
        // A fileId supplied by the caller leads to an in-place update only when alwaysVersion1 is
        // set; otherwise the file is inserted as version 1.
        if (fileId!=null && alwaysVersion1)
        {
           update.setInt(2, fileId);
           int nbMod = update.executeUpdate();
           if (1 != nbMod)
              throw new SQLException("Can't update that record");
        }
        else
        {
           // Ids are looked up lazily, at most once per call, and only when some file needs
           // inserting.
           if (customerId==null)
              customerId=getCustomerId(customerName, service);
           if (storageId==null)
              storageId=getStorageId(storageProvider, storageStore);
           // Version example: a name match with version 3 gives a new row with version 4; no
           // match, or alwaysVersion1, gives 1.
           int version=1;
           if (alwaysVersion1 || lastVersion==null)
              version=1;
           else
              version=1+lastVersion;
           addFile(customerId, storageId, file.filename, file.date, file.length,
              file.md5, file.encryption, file.specific, zipContainerFileId, version);
        }
     }
	}


	public int getNbFilesForCustomer(String customerName, String customerService) throws SQLException {
		connect();
		int customerId = getCustomerId(customerName, customerService);
		JdbcConnection.JdbcPreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM stored_file WHERE sf_customer_id=?");
		ps.setInt(1, customerId);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't retrieve number of files");
		return rs.getInt(1);
	}

	public int getNbFilesForStorage(String provider, String store) throws SQLException {
		connect();
		int storageId = getStorageId(provider, store);
		JdbcConnection.JdbcPreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM stored_file WHERE sf_storage_id=?");
		ps.setInt(1, storageId);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("Can't retrieve number of files");
		return rs.getInt(1);
	}

	/**
	 * Runs removeInvalid first, so listing also deletes rows. Rows are ordered by sf_date, newest
	 * first when recentFirst is set. Paging applies only when startAt is non-null, and max must
	 * then be non-null because it is unboxed: startAt 20 with max 10 returns the 21st to 30th
	 * rows.
	 */
	public List<StoredFile> getFilesForCustomer(String customerName, String customerService, Integer startAt, Integer max, boolean recentFirst) throws SQLException {
		connect();
		List<StoredFile> ret = new ArrayList<>();
		int customerId = getCustomerId(customerName, customerService);
		this.removeInvalid(customerId);
		final String sign = recentFirst ? " DESC " : " ASC ";
		String query = "SELECT * FROM stored_file LEFT JOIN storage ON sf_storage_id=st_id  WHERE sf_customer_id=? ORDER BY sf_date " + sign;
		if (startAt != null) {
			query = query + " LIMIT ? OFFSET ?";
		}
		JdbcConnection.JdbcPreparedStatement ps = conn.prepareStatement(query);
		ps.setInt(1, customerId);
		if (startAt != null) {
			ps.setInt(2, max);
			ps.setInt(3, startAt);
		}
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			ret.add(new StoredFile(rs, "customer", customerName, customerService));
		}
		return ret;
	}

	/**
	 * Each entry is [service, name], sorted by service then name.
	 */
	public List<String[]> getAllCustomers() throws SQLException {
		connect();
		List<String[]> ret = new ArrayList<>();
		JdbcConnection.JdbcStatement stat;
		stat = conn.createStatement();
		ResultSet rs = stat.executeQuery("SELECT cu_service, cu_customer_name FROM customer ORDER BY cu_service, cu_customer_name");
		while (rs.next()) {
			ret.add(new String[] { rs.getString(1), rs.getString(2) });
		}
		return ret;
	}

	/**
	 * Each entry is [provider, store, specific], and specific may be null.
	 */
	public List<String[]> getAllStorages() throws SQLException {
		connect();
		List<String[]> ret = new ArrayList<>();
		JdbcConnection.JdbcStatement stat;
		stat = conn.createStatement();
		ResultSet rs = stat.executeQuery("SELECT st_provider, st_store, st_specific FROM storage ORDER BY st_provider, st_store");
		while (rs.next()) {
			ret.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
		}
		return ret;
	}

	/**
	 * Any exception from a lookup, not only a missing row, leads to an insert attempt. The storage
	 * row is keyed by storeProvider, with the customer name as its store.
	 */
	public void ensureCustomerAndStorageExists(String customerName, String service, String storeProvider, String specific) throws SQLException {
		connect();
		try {
			getCustomerId(customerName, service);
		} catch (Exception ex) {
			addCustomer(customerName, service);
		}
		try {
			getStorageId(storeProvider, customerName);
		} catch (Exception ex) {
			addStorage(storeProvider, customerName, specific);
		}
	}
	
	/**
	 * Sets sf_specific of one file; SQLException unless exactly one row changes.
	 */
	public void updateSpecific(int dbId, String specific) throws SQLException
	{
      connect();
	   JdbcConnection.JdbcPreparedStatement ps = conn.prepareStatement("UPDATE stored_file SET sf_specific=? WHERE sf_id=?");
	   ps.setString(1, specific);
	   ps.setInt(2, dbId);
	   int nb = ps.executeUpdate();
	   if (nb != 1)
	      throw new SQLException("Can't update that record");
	}
}
