/*
 * Wraps a JDBC connection that is opened lazily on first use, either from a DataSource or, given
 * only a database name, from a PostgreSQL server on the local machine using credentials read once
 * from an XML file. Every statement created through prepareStatement or createStatement, and every
 * result set returned by the inner statement wrappers, is recorded in lists owned by the outer
 * object. This lets close() release them all before rolling back uncommitted work and closing the
 * connection. Static factory methods open PostgreSQL or SQL Server connections to a given host and
 * either return the raw Connection or wrap it. Two static counters track live wrappers and open
 * physical connections.
 */
package com.draroto.jdbc;

import com.draroto.lib.FileUtil;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;
import com.draroto.xml.XDocument;

import java.lang.reflect.InvocationTargetException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class JdbcConnection implements AutoCloseable {

	/**
	 * Counts JdbcConnection objects not yet closed; nbConnection counts only physical connections
	 * opened by allocateConnection or the remote factory methods and closed by close().
	 */
	private static AtomicInteger nbJdbcConnection = new AtomicInteger();
	private static AtomicInteger nbConnection = new AtomicInteger();

	/**
	 * The constructors set exactly one of dataSource and dbName; allocateConnection uses
	 * dataSource when it is non-null and otherwise dbName.
	 */
	private final DataSource dataSource;
	private final String dbName;

	/**
	 * Stays null until allocateConnection, a remote factory or a setter supplies one; commit and
	 * rollback refuse to run while it is null.
	 */
	private Connection conn = null;

	/**
	 * Statements and result sets registered here stay open until close() or, for prepared
	 * statements, closeStatementNow.
	 */
	private final ArrayList<Statement> listStatement;
	private final ArrayList<ResultSet> listResultSet;
	/**
	 * Cleared by close(), so a second call returns at once and the counters are not decremented
	 * twice.
	 */
	private boolean open = true;

	/**
	 * Uses JDBC escape syntax, which the driver rewrites into the database's own current-time
	 * function, so the same SQL text can be used whatever the product.
	 */
	public static String FN_NOW = "{fn NOW()}";

	public void setLowlevelConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Both arguments are pasted verbatim as SQL text, so they must already be valid expressions;
	 * ifNull("qty", "0") yields {fn IFNULL(qty,0)}, which the driver turns into the product's
	 * null-coalescing function.
	 */
	public static String ifNull(String condition, String nullValue) {
		return "{fn IFNULL(" + condition + "," + nullValue + ")}";
	}

	public JdbcConnection(DataSource datasource) {
		this.dataSource = datasource;
		this.dbName = null;
		listStatement = new ArrayList<Statement>();
		listResultSet = new ArrayList<ResultSet>();
		// Counted at construction and uncounted only by the first close(), so a wrapper that is
		// never closed stays in getOpenJdbcConnection.
		nbJdbcConnection.incrementAndGet();
	}

	public JdbcConnection(String dbName) {
		this.dbName = dbName;
		this.dataSource = null;
		listStatement = new ArrayList<Statement>();
		listResultSet = new ArrayList<ResultSet>();
		nbJdbcConnection.incrementAndGet();
	}

	public JdbcConnection(String dbName, Logger logger) {
		this(dbName);
	}

	public JdbcConnection(DataSource datasource, Logger logger) {
		this(datasource);
	}

	@Override
	public void close() {
		if (!open) {
			return;
		}

		for (ResultSet r : listResultSet) {
			try {
				r.close();
			} catch (SQLException ignore) {
			}
		}

		for (Statement s : listStatement) {
			try {
				s.close();
			} catch (SQLException ignore) {
			}
		}
		if (conn != null) {
			// autoCommit is false only after setAutoCommit(false), so a transaction that was never
			// committed is discarded here rather than left to the driver on close.
			if (autoCommit == false) {
				try {
					conn.rollback();
				} catch (SQLException ignore) {
				}
			}
			try {
				conn.close();
				// Decremented only when close succeeds, so a failing close leaves the
				// physical-connection count raised.
				nbConnection.decrementAndGet();
			} catch (SQLException ignore) {
			}
		}

		nbJdbcConnection.decrementAndGet();
		open = false;
	}

	/**
	 * Removing the statement first keeps close() from closing it a second time; result sets it
	 * produced stay in listResultSet and are still closed by close(). A null argument does
	 * nothing.
	 */
	public void closeStatementNow(JdbcPreparedStatement statement) {
		try {
			if (statement != null) {
				listStatement.remove(statement.prep);
				statement.prep.close();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Mirrors the value last applied with setAutoCommit; it starts true because allocateConnection
	 * puts every connection it opens into auto-commit mode.
	 */
	private boolean autoCommit = true;

	public void setAutoCommit(boolean set) throws SQLException {
		// Allocating first means that calling setAutoCommit(false) before any statement opens a
		// transaction, and commit and rollback then act on that same connection.
		allocateConnection();
		conn.setAutoCommit(set);
		this.autoCommit = set;
	}

	public void commit() throws SQLException {
		// No connection is opened here: committing before any statement or setAutoCommit call has
		// nothing to commit, so it fails.
		if (conn == null) {
			throw new SQLException("Connection doesn't exist yet");
		}
		conn.commit();
	}

	public void rollback() throws SQLException {
		if (conn == null) {
			throw new SQLException("Connection doesn't exist yet");
		}
		conn.rollback();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		allocateConnection();
		return conn.createArrayOf(typeName, elements);
	}

	/**
	 * Inner, non-static class, so executeQuery can add its result set to the enclosing wrapper's
	 * listResultSet for cleanup in close().
	 */
	public class JdbcPreparedStatement {
		private final PreparedStatement prep;

		private JdbcPreparedStatement(PreparedStatement prep) {
			this.prep = prep;
		}

		public PreparedStatement getUnderlyingPreparedStatement() {
			return prep;
		}

		public ResultSet executeQuery() throws SQLException {
			ResultSet rs = prep.executeQuery();
			listResultSet.add(rs);
			return rs;
		}

		/**
		 * An update returns only a count and creates no result set, so nothing is registered.
		 */
		public int executeUpdate() throws SQLException {
			return prep.executeUpdate();
		}

		public void setInt(int param, int value) throws SQLException {
			prep.setInt(param, value);
		}

		public void setLong(int param, long value) throws SQLException {
			prep.setLong(param, value);
		}

		public void setString(int param, String value) throws SQLException {
			prep.setString(param, value);
		}

		/**
		 * A null Integer is bound as SQL NULL of type INTEGER instead of being unboxed, which
		 * would throw.
		 */
		public void setIntOrNull(int param, Integer value) throws SQLException {
			if (value == null) {
				setNullInt(param);
			} else {
				prep.setInt(param, value);
			}
		}

		public void setStringOrNull(int param, String value) throws SQLException {
			if (value == null) {
				setNullString(param);
			} else {
				prep.setString(param, value);
			}
		}

		public void setDouble(int param, double value) throws SQLException {
			prep.setDouble(param, value);
		}

		public void setNull(int param, int sqlType) throws SQLException {
			prep.setNull(param, sqlType);
		}

		public void setNullString(int param) throws SQLException {
			prep.setNull(param, Types.VARCHAR);
		}

		public void setNullTimestamp(int param) throws SQLException {
			prep.setNull(param, Types.TIMESTAMP);
		}

		public void setNullInt(int param) throws SQLException {
			prep.setNull(param, Types.INTEGER);
		}

		public void setNullTimestampTz(int param) throws SQLException {
			prep.setNull(param, Types.TIMESTAMP);
		}

		public void setTimestamp(int param, Timestamp value) throws SQLException {
			prep.setTimestamp(param, value);
		}

		/**
		 * Keeps the full millisecond value of the Date; a null Date throws NullPointerException
		 * from getTime.
		 */
		public void setTimestamp(int param, Date value) throws SQLException {
			prep.setTimestamp(param, new Timestamp(value.getTime()));
		}

		/**
		 * Builds a java.sql.Date from the same milliseconds; the value must not be null.
		 */
		public void setDate(int param, Date value) throws SQLException {
			prep.setDate(param, new java.sql.Date(value.getTime()));
		}

		/**
		 * The array is created through the connection passed in, which is allocated if needed,
		 * with "int" as the element type name; an empty list gives a zero-length array.
		 */
		public void setIntSet(JdbcConnection conn, int param, List<Integer> set) throws SQLException {
			Integer[] ar = set.toArray(new Integer[set.size()]);
			prep.setArray(param, conn.createArrayOf("int", ar));
		}

		public void setIntSet(JdbcConnection conn, int param, Integer[] ar) throws SQLException {
			prep.setArray(param, conn.createArrayOf("int", ar));
		}

		public void setStringSet(JdbcConnection conn, int param, String[] ar) throws SQLException {
			prep.setArray(param, conn.createArrayOf("text", ar));
		}

		public void setStringSet(JdbcConnection conn, int param, List<String> ar) throws SQLException {
			// Converts the list and reuses the array overload, so both forms bind with element
			// type "text".
			setStringSet(conn, param, StringUtil.arrayListToArray(ar));
		}

		public boolean execute() throws SQLException {
			return prep.execute();
		}

		public void setFetchSize(int nb) throws SQLException {
			prep.setFetchSize(nb);
		}

		public void setMaxRows(int nb) throws SQLException {
			prep.setMaxRows(nb);
		}
	}

	/**
	 * Follows the same registration rule as JdbcPreparedStatement: only executeQuery results are
	 * tracked, while batch and update calls return counts.
	 */
	public class JdbcStatement {
		private final Statement statement;

		private JdbcStatement(Statement statement) {
			this.statement = statement;
		}

		public int executeUpdate(String sql) throws SQLException {
			return statement.executeUpdate(sql);
		}

		public ResultSet executeQuery(String sql) throws SQLException {
			ResultSet rs = statement.executeQuery(sql);
			listResultSet.add(rs);
			return rs;
		}

		public void addBatch(String sql) throws SQLException {
			statement.addBatch(sql);
		}

		public int[] executeBatch() throws SQLException {
			return statement.executeBatch();
		}
	}

	/**
	 * The raw PreparedStatement, not the wrapper, goes into listStatement, and closeStatementNow
	 * removes it by that same object.
	 */
	public JdbcPreparedStatement prepareStatement(String sql) throws SQLException {
		allocateConnection();
		PreparedStatement p = conn.prepareStatement(sql);
		JdbcPreparedStatement dbPreparedStatement = new JdbcPreparedStatement(p);
		listStatement.add(p);
		return dbPreparedStatement;
	}

	public JdbcStatement createStatement() throws SQLException {
		allocateConnection();
		Statement s = conn.createStatement();
		JdbcStatement dbStatement = new JdbcStatement(s);
		listStatement.add(s);
		return dbStatement;
	}

	/**
	 * Opens at most one connection per wrapper; after the first success every later call returns
	 * at once. SQLExceptions are logged and rethrown. Any other exception is logged and rewrapped
	 * as an SQLException carrying only its message, including the failure that follows when
	 * getDynamicConnection returns null.
	 */
	private void allocateConnection() throws SQLException {
		if (conn != null) {
			return;
		}
		try {
			Connection newConn;
			if (dataSource != null) {
				newConn = dataSource.getConnection();
			} else {
				newConn = getDynamicConnection(dbName);
			}
			// A connection obtained in manual-commit mode is switched to auto-commit so that it
			// agrees with the autoCommit field's starting value.
			boolean auto = newConn.getAutoCommit();
			if (auto == false) {
				LoggerConfig.getLogger().info("DB layer: got a non-auto-commit connection - fixing");
				newConn.setAutoCommit(true);
			}
			// Counted only after the connection is fully set up, so a failure above leaves the
			// count unchanged.
			nbConnection.incrementAndGet();
			conn = newConn;
		} catch (SQLException ex) {
			LoggerConfig.getLogger().error("DB layer: SQLexception", ex);
			throw ex;
		} catch (Exception ex) {
			LoggerConfig.getLogger().error("DB layer: Exception", ex);
			throw new SQLException("allocateConnection fail - " + ex.getMessage());
		}
	}

	/**
	 * Callers get the shared connection itself; closing it directly does not update the counters.
	 */
	public Connection getUnderlyingConnection() throws SQLException {
		allocateConnection();
		return conn;
	}

	// ------------------------------------------------------------------------
	// ------------------- investigate product
	// ------------------------------------------------------------------------
	public String getProduct() throws SQLException {
		allocateConnection();
		DatabaseMetaData meta = conn.getMetaData();
		return meta.getDatabaseProductName();
	}

	public boolean isRunningPostgreSql() throws SQLException {
		// Compares the driver-reported product name exactly, case included, against the constants
		// below.
		return getProduct().equals(PRODUCT_NAME_POSTGRESQL);
	}

	public boolean isRunningMsSql() throws SQLException {
		return getProduct().equals(PRODUCT_NAME_MS_SQL);
	}

	public static final String PRODUCT_NAME_POSTGRESQL = "PostgreSQL";
	public static final String PRODUCT_NAME_MS_SQL = "Microsoft SQL Server";
	// ------------------------------------------------------------------------
	// ------------------- investigate product - end
	// ------------------------------------------------------------------------

	public String getDbUrl() throws SQLException {
		// Unlike getProduct, this reads metadata without allocating, so a connection must already
		// exist.
		DatabaseMetaData meta = conn.getMetaData();
		return meta.getURL();
	}

	public String getDbUserName() throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		return meta.getUserName();
	}

	public static int getOpenConnection() {
		return nbConnection.get();
	}

	public static int getOpenJdbcConnection() {
		return nbJdbcConnection.get();
	}

	/**
	 * Connects to PostgreSQL on the local machine without a logger; on a connection failure it
	 * logs and returns null instead of throwing.
	 */
	private static Connection getDynamicConnection(String dbName) {
		try {
			return getDynamicRemoteConnection("127.0.0.1", dbName, null);
		} catch (SQLException ignore) {
			LoggerConfig.getLogger().error("Driver loaded, but cannot connect to db: " + dbName);
			return null;
		}
	}

	/**
	 * Shared by every thread and by every connection made with default credentials; if both fields
	 * are set before the first connection, the file is never read.
	 */
	public static String defaultUser = null;
	public static String defaultPassword = null;

	public static void getDefaultUserAndPassword() {
		// Caching requires both values; if either is null, the file is read again on the next
		// call.
		if (defaultUser != null && defaultPassword != null) {
			// cached, no need to read file again
			return;
		}
		String path = "/home/matrix/conf/matrixdb.xml";
		if (FileUtil.runOnWindows() == true) {
			path = "c:/home/matrix/conf/matrixdb.xml";
		}
		// On any read failure the error is logged and the fields keep their previous values, and
		// the connection attempt that follows still goes ahead with them.
		try {
			XDocument doc = XDocument.loadXmlFile(path);
			defaultUser = doc.getDocumentElement().getAttribute("user");
			defaultPassword = doc.getDocumentElement().getAttribute("pwd");
		} catch (Exception ex) {
			LoggerConfig.getLogger().error("Unable to read the database credentials from {}: {}", path, ex.getMessage());
		}
	}

	/**
	 * The port is fixed at 5432. The driver class is loaded and instantiated by reflection, so a
	 * missing driver becomes an SQLException with its message. The logger may be null, in which
	 * case failures are only thrown. This method does not touch either counter.
	 */
	public static Connection getDynamicRemoteConnection(String ip, String dbName, Logger lg) throws SQLException {
		String DB_CONN_STRING = "jdbc:postgresql://" + ip + ":5432/" + dbName;
		final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

		Connection conn = null;
		try {

			Class.forName(DRIVER_CLASS_NAME).getDeclaredConstructor().newInstance();
			getDefaultUserAndPassword();
			conn = DriverManager.getConnection(DB_CONN_STRING, defaultUser, defaultPassword);
			return conn;
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SecurityException
				| NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
			if (lg != null) {
				lg.error("Check classpath. Cannot load db driver: " + DRIVER_CLASS_NAME);
			}
			throw new SQLException(ex.getMessage());
		} catch (SQLException ex) {
			if (lg != null) {
				lg.error("Driver loaded, but cannot connect to db: " + DB_CONN_STRING);
			}
			throw ex;
		}
	}

	public static JdbcConnection getDynamicRemoteJdbcConnection(String ip, String dbName) throws SQLException {
		// Delegates with PostgreSQL's usual port, 5432.
		return getDynamicRemoteJdbcConnection(ip, dbName, 5432);
	}

	public static JdbcConnection getDynamicRemoteJdbcConnection(String ip, String dbName, int port)
			throws SQLException {
		String DB_CONN_STRING = "jdbc:postgresql://" + ip + ":" + port + "/" + dbName;
		final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

		Connection lowConn = null;
		try {

			Class.forName(DRIVER_CLASS_NAME).getDeclaredConstructor().newInstance();
			getDefaultUserAndPassword();
			lowConn = DriverManager.getConnection(DB_CONN_STRING, defaultUser, defaultPassword);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SecurityException
				| NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
			throw new SQLException(ex.getMessage());
		} catch (SQLException ex) {
			throw ex;
		}

		// The open connection is stored directly, so allocateConnection never opens another; it
		// skips the auto-commit check. It is counted here, as close() uncounts it.
		JdbcConnection conn = new JdbcConnection(dbName);
		conn.conn = lowConn;
		nbConnection.incrementAndGet();
		return conn;
	}

	/**
	 * Works like the port variant but is fixed at 5432 and uses the given user and password, so
	 * the default credentials file is never read.
	 */
	public static JdbcConnection getDynamicRemoteJdbcConnection(String ip, String dbName, String user, String pwd)
			throws SQLException {
		String DB_CONN_STRING = "jdbc:postgresql://" + ip + ":5432/" + dbName;
		final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

		Connection lowConn = null;
		try {
			Class.forName(DRIVER_CLASS_NAME).getDeclaredConstructor().newInstance();
			lowConn = DriverManager.getConnection(DB_CONN_STRING, user, pwd);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SecurityException
				| NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
			throw new SQLException(ex.getMessage());
		} catch (SQLException ex) {
			throw ex;
		}

		JdbcConnection conn = new JdbcConnection(dbName);
		conn.conn = lowConn;
		nbConnection.incrementAndGet();
		return conn;
	}

	/**
	 * Like setLowlevelConnection, this counts nothing; getDynamicRemoteJdbcConnectionMsSql
	 * increments nbConnection itself after calling it.
	 */
	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public static Connection getDynamicRemoteConnectionMsSql(String ip, int port, String user, String pwd,
			String dbName) throws SQLException {
		// SQL Server URLs pass the database as a semicolon-separated property after host and port,
		// not as a path.
		String DB_CONN_STRING = "jdbc:sqlserver://" + ip + ":" + port + ";databaseName=" + dbName;

		String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

		Connection conn = null;
		try {

			Class.forName(DRIVER_CLASS_NAME).getDeclaredConstructor().newInstance();
			conn = DriverManager.getConnection(DB_CONN_STRING, user, pwd);
			return conn;

		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SecurityException
				| NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
			LoggerConfig.getLogger().error("Unable to connect to DB - non SQL issue - " + ex.getMessage());
			throw new SQLException(ex.getMessage());
		} catch (SQLException ex) {
			LoggerConfig.getLogger().error("Unable to connect to DB - SQL issue - " + ex.getMessage());
			throw ex;
		}
	}

	public static JdbcConnection getDynamicRemoteJdbcConnectionMsSql(String ip, int port, String user, String pwd,
			String dbName) throws SQLException {

		// Because conn is set directly, allocateConnection never opens another connection for this
		// wrapper and skips its auto-commit check.
		Connection lowConn = getDynamicRemoteConnectionMsSql(ip, port, user, pwd, dbName);
		JdbcConnection conn = new JdbcConnection(dbName);
		conn.setConn(lowConn);
		nbConnection.incrementAndGet();
		return conn;
	}
	
	/**
	 * Acts on the existing connection without allocating one, so call it only after a connection
	 * has been set.
	 */
	public void setCatalog(String dbName) throws SQLException {
		conn.setCatalog(dbName);
	}

}
