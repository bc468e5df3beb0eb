/*
 * Creates and migrates the plugin's database schema, whose revision is a single number stored in
 * plugin_db_version. check reads that number and, when it is below CURRENT_REV, falls through
 * numbered upgrade steps in ascending order, each returning the next revision. If the version
 * cannot be read, check calls createDB once and checks again. createDB builds tables already
 * shaped like revision 7 and records 7, so a fresh database then runs only the steps from 7 on.
 * Most steps put their DDL and version update in one transaction, and on failure they roll back,
 * restore auto-commit and rethrow.
 */
package com.draroto.atlassian;

import com.draroto.jdbc.JdbcConnection;
import com.draroto.lib.LoggerConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbSchema {

    /**
     * This is the revision the last step produces. Adding a step means raising this to the step's
     * target and appending a matching if at the end of the chain in check.
     */
    private static final int CURRENT_REV = 13;

    /**
     * Builds plugin_db_version and a plugin_instance that already has the columns and unique keys
     * that steps up to 7 add. The version row is therefore seeded with 7 rather than CURRENT_REV,
     * and the following check applies steps 7 to 13. Both tables and the row commit together; on
     * failure everything is rolled back, auto-commit is restored and the exception is rethrown.
     */
    private void createDB(JdbcConnection conn) throws SQLException {
        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("CREATE TABLE plugin_db_version ( pdv_version integer)");
            create.executeUpdate("INSERT INTO plugin_db_version (pdv_version) VALUES (7)");

            create.executeUpdate("CREATE TABLE plugin_instance ("
                    + " pi_id serial PRIMARY KEY, "
                    + " pi_client_key text NOT NULL, "
                    + "  pi_shared_secret_enc text NOT NULL, "
                    + "  pi_plugins_version text, "
                    + "  pi_product_type text NOT NULL, "
                    + "  pi_base_url text NOT NULL, "
                    + "  pi_installed_at timestamp DEFAULT CURRENT_TIMESTAMP, "
                    + "  pi_uninstalled_at timestamp default NULL, "
                    + " pi_last_contact timestamp default NULL, "
                    + " pi_customer_message text NULL, "
                    + " pi_message_counter int, "
                    + " pi_admin_user text NULL, "
                    + " UNIQUE (pi_base_url), "
                    + " UNIQUE (pi_client_key)"
                    + ")");
            conn.commit();
            // Auto-commit goes back on so later users of the same connection are not left inside
            // an open transaction.
            conn.setAutoCommit(true);

        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Replaces the pi_installed column with install, uninstall and last-contact timestamps. It
     * returns 2 so that check falls through to the next step.
     */
    private int upgrade1to2(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 2;
        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance "
                    + "ADD COLUMN pi_installed_at timestamp DEFAULT CURRENT_TIMESTAMP, "
                    + " ADD COLUMN pi_uninstalled_at timestamp default NULL, "
                    + "ADD COLUMN pi_last_contact timestamp default NULL, "
                    + "DROP COLUMN pi_installed;");

            // The version update shares the transaction with the schema change, so the stored
            // revision only advances when the DDL commits too.
            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);

            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Adds the encrypted-secret column and fills it row by row from the plaintext
     * pi_shared_secret, using a Security instance's encrypt. The plaintext column stays until step
     * 4 drops it, so this step has to run before that one.
     */
    private int upgrade2to3(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 3;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance "
                    + "ADD COLUMN pi_shared_secret_enc text default NULL");


            Security sec = new Security();

            JdbcConnection.JdbcPreparedStatement set = conn.prepareStatement("UPDATE plugin_instance "
                    + "SET pi_shared_secret_enc=? WHERE pi_id=?");

            // The read gets a statement of its own, since re-executing a JDBC statement closes the
            // result set it returned.
            JdbcConnection.JdbcStatement lookup = conn.createStatement();
            ResultSet rs = lookup.executeQuery("SELECT pi_id, pi_shared_secret FROM plugin_instance");
            while (rs.next()) {
                int piId = rs.getInt(1);
                String sharedSecret = rs.getString(2);
                String encoded = sec.encrypt(sharedSecret);
                set.setString(1, encoded);
                set.setInt(2, piId);
                set.executeUpdate();
            }
            // The version moves to 3 only after every row has been rewritten, inside the same
            // transaction.
            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);

            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO + " . All secrets encoded.");
            return UPGRADE_TO;
        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }

    }

    /**
     * Drops the plaintext secret column, whose values step 3 has already copied into
     * pi_shared_secret_enc.
     */
    private int upgrade3to4(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 4;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance "
                    + "DROP COLUMN pi_shared_secret;");
            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }


    /**
     * Adds the customer-message columns. Here pi_message_counter defaults to 0, while createDB
     * declares it with no default.
     */
    private int upgrade4to5(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 5;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance  "
                    + "ADD COLUMN pi_customer_message text NULL, "
                    + " ADD COLUMN pi_message_counter int DEFAULT 0");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to v" + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            // From this step on, the original exception is also logged before the rollback.
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }


    /**
     * Adds named unique constraints on client key and base URL. If duplicate values already exist,
     * the ALTER fails, the transaction is rolled back and the exception reaches check's caller.
     */
    private int upgrade5to6(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 6;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance  "
                    + "ADD CONSTRAINT pi_unique_client_key UNIQUE (pi_client_key),"
                    + " ADD CONSTRAINT pi_unique_base_url UNIQUE (pi_base_url)");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Adds pi_admin_user only when it is missing. Unlike the other steps, it never turns
     * auto-commit off or commits, so its statements take effect under the connection's current
     * commit mode.
     */
    private int upgrade6to7(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 7;

        try {
            JdbcConnection.JdbcStatement create = conn.createStatement();
            // the column may already exist; add it only when the probe query fails
            boolean foundCol = false;
            try {
                create.executeQuery("SELECT pi_admin_user FROM plugin_instance");
                foundCol = true;
            } catch (SQLException e) {
                foundCol = false;
            }
            if (!foundCol) {
                create.executeUpdate("ALTER TABLE plugin_instance  "
                        + "ADD COLUMN pi_admin_user text NULL");
            }
            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Creates plugin_user with one row per pu_instance_id and pu_username pair. Step 9 replaces
     * its foreign key and step 13 drops the table, so a database that passes through every step
     * ends without it.
     */
    private int upgrade7to8(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 8;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("CREATE TABLE plugin_user (" +
                    " pu_id serial PRIMARY KEY, " +
                    "pu_instance_id integer NOT NULL REFERENCES plugin_user ON DELETE CASCADE, " +
                    "pu_username text NOT NULL, " +
                    "pu_email text, " +
                    "pu_name text, " +
                    "pu_admin int NOT NULL DEFAULT 0, "
                    + "UNIQUE (pu_instance_id, pu_username)"
                    + ")");
            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }


    /**
     * Drops the foreign key named plugin_user_pu_instance_id_fkey and recreates it under that
     * name, pointing at plugin_instance(pi_id) with ON DELETE CASCADE. After this, deleting an
     * instance also deletes its user rows. The DROP needs a constraint with exactly that name to
     * exist.
     */
    private int upgrade8to9(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 9;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_user DROP CONSTRAINT plugin_user_pu_instance_id_fkey");

            create.executeUpdate("ALTER TABLE plugin_user "
                    + "ADD CONSTRAINT plugin_user_pu_instance_id_fkey "
                    + "FOREIGN KEY (pu_instance_id) REFERENCES plugin_instance(pi_id) "
                    + "ON DELETE CASCADE");
            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }


    /**
     * Adds pi_banned as a NOT NULL integer. The default of 0 fills existing rows, which lets the
     * NOT NULL hold.
     */
    private int upgrade9to10(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 10;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance "
                    + "ADD COLUMN pi_banned INTEGER NOT NULL DEFAULT 0");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }


    /**
     * Adds pi_paying, starting at 0, and a nullable pi_sen in one ALTER, so after the commit
     * either both columns exist or neither does.
     */
    private int upgrade10to11(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 11;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance "
                    + "ADD COLUMN pi_paying INTEGER NOT NULL DEFAULT 0, ADD COLUMN pi_sen TEXT DEFAULT NULL");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }


    /**
     * Adds pi_bypass_license with the same NOT NULL DEFAULT 0 pattern as steps 10 and 11.
     */
    private int upgrade11to12(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 12;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("ALTER TABLE plugin_instance "
                    + "ADD COLUMN pi_bypass_license INTEGER NOT NULL DEFAULT 0");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Drops plugin_user, and with it the data and foreign key that steps 8 and 9 set up.
     */
    private int upgrade12to13(JdbcConnection conn) throws SQLException {
        //SVNPLUGIN-140
        final int UPGRADE_TO = 13;

        try {
            conn.setAutoCommit(false);
            JdbcConnection.JdbcStatement create = conn.createStatement();
            create.executeUpdate("DROP TABLE plugin_user");
            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO + " (" + "SVNPLUGIN-140, MXPLUGIN-99)");
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v" + UPGRADE_TO, e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }


    /**
     * Set once check has called createDB and never reset, so one instance creates the schema at
     * most one time. A second unreadable version table then makes check rethrow instead of
     * recursing again.
     */
    public boolean inCreate = false;

    /**
     * Reads the stored revision and brings it to CURRENT_REV by falling through the step chain.
     * For example, a revision of 9 skips the tests for 1 to 8, then runs 9to10, 10to11, 11to12 and
     * 12to13 in turn, because each returns the next number, and ends at 13.
     */
    public void check(JdbcConnection conn) throws SQLException {
        LoggerConfig.getLogger().info("Checking AtlassianPlugin schema");
        // Once the revision is read, a failure is an upgrade step's, not a missing schema
        boolean versionRead = false;
        try {
            JdbcConnection.JdbcPreparedStatement check = conn.prepareStatement("SELECT pdv_version FROM plugin_db_version");
            ResultSet rs = check.executeQuery();
            // An empty version table counts as unreadable. The SQLException thrown here is caught
            // while versionRead is still false, which takes the create path.
            if (!rs.next()) {
                throw new SQLException();
            }
            int dbRev = rs.getInt(1);
            versionRead = true;
            // An already current revision returns before any step, so an up-to-date database sees
            // no writes.
            if (dbRev == CURRENT_REV) {
                LoggerConfig.getLogger().info(" .. schema is OK");
                return;
            }
            // Each test sees the value the previous step returned, so the ifs must stay in
            // ascending order and each step must return exactly its target.
            if (dbRev == 1) {
                dbRev = upgrade1to2(conn);
            }
            if (dbRev == 2) {
                dbRev = upgrade2to3(conn);
            }
            if (dbRev == 3) {
                dbRev = upgrade3to4(conn);
            }
            if (dbRev == 4) {
                dbRev = upgrade4to5(conn);
            }
            if (dbRev == 5) {
                dbRev = upgrade5to6(conn);
            }
            if (dbRev == 6) {
                dbRev = upgrade6to7(conn);
            }
            if (dbRev == 7) {
                dbRev = upgrade7to8(conn);
            }

            if (dbRev == 8) {
                dbRev = upgrade8to9(conn);
            }
            if (dbRev == 9) {
                dbRev = upgrade9to10(conn);
            }
            if (dbRev == 10) {
                dbRev = upgrade10to11(conn);
            }
            if (dbRev == 11) {
                dbRev = upgrade11to12(conn);
            }
            if (dbRev == 12) {  //SVNPLUGIN-140
                dbRev = upgrade12to13(conn);
            }
            // This line is also reached for revisions that no step matches, such as 0 or a value
            // above CURRENT_REV, with dbRev unchanged.
            LoggerConfig.getLogger().info("Plugin schema has been upgraded to {} - current is {}",dbRev, CURRENT_REV);
        } catch (SQLException e) {
            // a failed upgrade reaches the caller
            if (versionRead) {
                throw e;
            }
            // no readable version table: create the schema once, then check again
            if (!inCreate) {
                inCreate = true;
                // createDB seeds revision 7, so the recursive check reads it and runs the
                // remaining steps. If createDB itself throws, the exception propagates out of this
                // catch.
                createDB(conn);
                check(conn);
            } else {
                // a failure after the one creation reaches the caller too
                throw e;
            }

        }



    }


}
