package com.ixronix.database;

import com.ixronix.syncconfig.SyncConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections to the local database named in SyncConfig.
 */
public class MySqlFactory {
	public static Connection getConnection() throws SQLException {
		SyncConfig config = SyncConfig.getInstance();
		String url = "jdbc:mysql://" + config.getDbHost() + ":" + config.getDbPort() + "/" + config.getDbName();
		return DriverManager.getConnection(url, config.getDbUsername(), config.getDbPassword());
	}

	/**
	 * Closes the ResultSet, Statement, PreparedStatement or Connection when not null; an
	 * SQLException is swallowed.
	 */
	public static void safeClose(AutoCloseable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception e) {
			// nothing more to do with a resource that won't close
		}
	}
}
