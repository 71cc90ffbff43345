package com.gallarel.dasservice;

import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.connection.ConnectionProvider;

/**
 * Hands Hibernate the connections of the Spring context's routing dataSource, for the factory
 * that Spring builds and for every one rebuilt later from its Configuration.
 */
public class RoutingConnectionProvider implements ConnectionProvider {

	/**
	 * Hibernate's properties are ignored; connections come only from the Spring context.
	 */
	public void configure(Properties props) {
	}

	/**
	 * Each call asks the dataSource anew, so a connection follows the thread's key at the time it
	 * is taken.
	 */
	public Connection getConnection() throws SQLException {
		return DBHelper.getConnection();
	}

	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	public void close() {
	}

	/**
	 * False: Hibernate holds one connection per session rather than releasing it after each
	 * statement.
	 */
	public boolean supportsAggressiveRelease() {
		return false;
	}
}
