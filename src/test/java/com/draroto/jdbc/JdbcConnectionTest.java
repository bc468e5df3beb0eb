/*
 * Exercises JdbcConnection against a live PostgreSQL database, each test starting from an empty
 * jdbc_test table that is dropped and recreated beforehand. One test opens connections three ways:
 * by database name, by host and credentials, and from a PostgreSQL data source. It checks that the
 * two static open-connection counters rise and then return to their starting values. Another binds
 * integer and string collections to ANY(?) parameters. The last checks commit, rollback, and that
 * closing the wrapper also closes a statement and result set left open.
 */
package com.draroto.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.xml.XDocument;

import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * On the PostgreSQL database addon_test, whose credentials are in /home/matrix/conf/matrixdb.xml.
 */
class JdbcConnectionTest {

    static final String DB = "addon_test";

    /**
     * Dropping before creating lets each test start empty even when an earlier run left rows or
     * failed midway. The connection is closed by try-with-resources before the test body runs.
     */
    @BeforeEach
    void table() throws Exception {
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            conn.createStatement().executeUpdate("DROP TABLE IF EXISTS jdbc_test");
            conn.createStatement().executeUpdate("CREATE TABLE jdbc_test (id int, name text)");
        }
    }

    /**
     * next() must move onto the single row that count(*) returns before getInt can read column 1.
     */
    static int count(JdbcConnection conn) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM jdbc_test");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void connectionsByNameAddressAndDataSource() throws Exception {
        XDocument credentials = XDocument.loadXmlFile("/home/matrix/conf/matrixdb.xml");
        String user = credentials.getDocumentElement().getAttribute("user");
        String pwd = credentials.getDocumentElement().getAttribute("pwd");
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/" + DB);
        dataSource.setUser(user);
        dataSource.setPassword(pwd);

        // Counts are checked relative to these readings, so the checks hold whatever the counters
        // held before this test.
        int connections = JdbcConnection.getOpenConnection();
        int jdbcConnections = JdbcConnection.getOpenJdbcConnection();
        JdbcConnection byName = new JdbcConnection(DB);
        JdbcConnection byAddress = JdbcConnection.getDynamicRemoteJdbcConnection("127.0.0.1", DB, user, pwd);
        JdbcConnection fromDataSource = new JdbcConnection(dataSource);
        // Only one of the three connections counts straight after construction. The other two are
        // added during the loop, which gives +3 at the check after it.
        assertEquals(connections + 1, JdbcConnection.getOpenConnection());
        for (JdbcConnection conn : new JdbcConnection[] {byName, byAddress, fromDataSource}) {
            // Asked first, so byName and fromDataSource open their connection here.
            assertTrue(conn.isRunningPostgreSql());
            assertEquals(0, count(conn));
            assertEquals(user, conn.getDbUserName());
        }
        assertEquals(connections + 3, JdbcConnection.getOpenConnection());
        assertEquals(jdbcConnections + 3, JdbcConnection.getOpenJdbcConnection());
        byName.close();
        byAddress.close();
        fromDataSource.close();
        // Closing byName a second time must not count again: a second decrement would leave the
        // checks below at the baseline minus one.
        byName.close();
        assertEquals(connections, JdbcConnection.getOpenConnection());
        assertEquals(jdbcConnections, JdbcConnection.getOpenJdbcConnection());
    }

    @Test
    void arraysAsParameters() throws Exception {
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            JdbcConnection.JdbcPreparedStatement insert = conn.prepareStatement("INSERT INTO jdbc_test VALUES (?, ?)");
            for (int i = 1; i <= 4; i++) {
                insert.setInt(1, i);
                insert.setString(2, "n" + i);
                insert.executeUpdate();
            }
            JdbcConnection.JdbcPreparedStatement select = conn.prepareStatement(
                "SELECT string_agg(name, ',' ORDER BY id) FROM jdbc_test WHERE id = ANY(?) OR name = ANY(?)");
            // Ids 1 and 3, or name n4, select rows 1, 3 and 4, which string_agg joins in id order
            // as n1,n3,n4.
            select.setIntSet(conn, 1, List.of(1, 3));
            select.setStringSet(conn, 2, List.of("n4"));
            ResultSet rs = select.executeQuery();
            rs.next();
            assertEquals("n1,n3,n4", rs.getString(1));
            // The same prepared statement is rebound, this time from arrays. The empty string
            // array matches no name, so only id 2 remains.
            select.setIntSet(conn, 1, new Integer[] {2});
            select.setStringSet(conn, 2, new String[] {});
            rs = select.executeQuery();
            rs.next();
            assertEquals("n2", rs.getString(1));
        }
    }

    @Test
    void transactionsAndClose() throws Exception {
        ResultSet openResult;
        java.sql.Statement openStatement;
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            // With auto-commit off, rows persist only through commit. Row 1 is committed, row 2
            // rolled back and row 3 left pending, so this session counts 2.
            conn.setAutoCommit(false);
            conn.createStatement().executeUpdate("INSERT INTO jdbc_test VALUES (1, 'kept')");
            conn.commit();
            conn.createStatement().executeUpdate("INSERT INTO jdbc_test VALUES (2, 'rolled back')");
            conn.rollback();
            conn.createStatement().executeUpdate("INSERT INTO jdbc_test VALUES (3, 'left open')");
            openResult = conn.createStatement().executeQuery("SELECT name FROM jdbc_test");
            openStatement = openResult.getStatement();
            assertEquals(2, count(conn));
        }
        // Closing the connection closed the statement and the result set that were still open
        // inside the block.
        assertTrue(openResult.isClosed());
        assertTrue(openStatement.isClosed());
        // A new session sees only the committed row, so the pending row 3 was discarded at close
        // rather than committed.
        try (JdbcConnection conn = new JdbcConnection(DB)) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT string_agg(name, ',') FROM jdbc_test");
            rs.next();
            assertEquals("kept", rs.getString(1));
            // This result set stays open because its connection is still open.
            assertFalse(rs.isClosed());
        }
    }
}
