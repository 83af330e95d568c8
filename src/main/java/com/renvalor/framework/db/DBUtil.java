/*
 * Opens H2 connections and makes sure the schema script runs once per URL in each JVM run. Each
 * call does a lock-free check, then a synchronized recheck before running schema.sql.
 */
package com.renvalor.framework.db;

import com.renvalor.ycrash.storage.LocalDiskHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connections to the embedded H2 database. Its JDBC URL is the system property yc.db.url, by
 * default the file database db/incidents under the storage root (the system property
 * yc.storage.root, by default yc-storage in the user's home). The tables of schema.sql are
 * created on the first connection to each URL.
 */
public class DBUtil {

	public static final String DB_URL = "yc.db.url";

	/**
	 * URLs whose schema script already ran in this process. It is a concurrent set because
	 * getConnection reads it without holding the lock.
	 */
	private static final Set<String> s_schemaCreated = ConcurrentHashMap.newKeySet();

	/**
	 * The caller closes the connection.
	 */
	public static Connection getConnection() throws SQLException {
		// The URL is read on every call, so changing yc.db.url later switches databases, and the
		// new URL gets its own schema run.
		String url = System.getProperty(DB_URL, "jdbc:h2:file:" + LocalDiskHandler.root() + File.separator + "db" + File.separator + "incidents");
		Connection connection = DriverManager.getConnection(url);
		if (!s_schemaCreated.contains(url)) {
			try {
				createSchema(connection, url);
			} catch (SQLException e) {
				// Closed before rethrowing, because the caller never receives this connection and
				// could not close it.
				connection.close();
				throw e;
			}
		}
		return connection;
	}

	private static synchronized void createSchema(Connection connection, String url) throws SQLException {
		// Rechecked under the lock because two threads may both miss the set in getConnection, and
		// only the first should run the script.
		if (s_schemaCreated.contains(url)) {
			return;
		}
		try (Statement statement = connection.createStatement()) {
			statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
		// Added only after the script succeeds, so a failed run is retried on the next connection.
		s_schemaCreated.add(url);
	}
}
