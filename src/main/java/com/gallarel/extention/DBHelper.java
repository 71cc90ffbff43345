package com.gallarel.extention;

import com.gallarel.engine.proxy.SpringAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DBHelper {

	/**
	 * A new connection from the Spring context's dataSource, routed by the thread's data source
	 * key; the caller closes it.
	 */
	public static Connection getConnection() throws SQLException {
		// The bean is looked up on every call, so the first call also builds the Spring context.
		return ((DataSource) SpringAdapter.getBean("dataSource")).getConnection();
	}
}
