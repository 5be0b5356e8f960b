package com.ixronix;

import com.ixronix.database.MySqlFactory;
import com.ixronix.syncconfig.SyncConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * A database of the test's own, made with schema.sql on the MariaDB that .ci/run starts, as the
 * README's user sync.
 */
public class TestDb {
	public static final String USER = "sync", PASSWORD = "syncpw";

	/** Drops and makes the database, loads schema.sql, and points SyncConfig at it. */
	public static void create(String name) throws Exception {
		mysql("", "DROP DATABASE IF EXISTS " + name + "; CREATE DATABASE " + name + ";");
		mysql(name, null);
		SyncConfig config = SyncConfig.getInstance();
		config.setDbHost("localhost");
		config.setDbPort("3306");
		config.setDbName(name);
		config.setDbUsername(USER);
		config.setDbPassword(PASSWORD);
	}

	/** Runs sql, or schema.sql when sql is null, through the mysql client. */
	private static void mysql(String db, String sql) throws Exception {
		ProcessBuilder pb = sql == null ? new ProcessBuilder("mysql", "-u" + USER, "-p" + PASSWORD, db).redirectInput(new File("schema.sql"))
				: new ProcessBuilder("mysql", "-u" + USER, "-p" + PASSWORD, "-e", sql);
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException("mysql failed: " + out);
	}

	/** Runs an update, or a query whose rows come back one a line, columns joined by |. */
	public static String sql(String sql) throws Exception {
		try (Connection conn = MySqlFactory.getConnection(); Statement stmt = conn.createStatement()) {
			if (!stmt.execute(sql))
				return "";
			ResultSet rs = stmt.getResultSet();
			ResultSetMetaData meta = rs.getMetaData();
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				for (int col = 1; col <= meta.getColumnCount(); col++)
					rows.append(col > 1 ? "|" : "").append(rs.getString(col));
				rows.append('\n');
			}
			return rows.toString();
		}
	}
}
