package com.gallarel.mybatis;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.managed.ManagedTransactionFactory;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * One SqlSessionFactory, built from mybatis-config.xml on the class path. Its sessions run on the
 * connection that MyBatisThreadContext holds (or the one given to openSession), and never commit,
 * roll back or close it: the caller's Hibernate transaction owns the connection.
 */
public class MyBatisUtil {

	private static SqlSessionFactory sqlSessionFactory;

	/**
	 * Synchronized so that concurrent first calls build one factory.
	 */
	public static synchronized SqlSessionFactory getSqlSessionFactory() {
		if (sqlSessionFactory == null) {
			try {
				// A missing file gives a null stream; the build or the close then throws, and the
				// catch names the file.
				InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("mybatis-config.xml");
				sqlSessionFactory = new SqlSessionFactoryBuilder().build(in);
				in.close();
			}
			catch (Exception e) {
				throw new IllegalStateException("can not read mybatis-config.xml", e);
			}
			Configuration configuration = sqlSessionFactory.getConfiguration();
			ManagedTransactionFactory transactionFactory = new ManagedTransactionFactory();
			Properties properties = new Properties();
			// With closeConnection false, closing a session leaves the connection open for the
			// Hibernate transaction that owns it.
			properties.setProperty("closeConnection", "false");
			transactionFactory.setProperties(properties);
			// Replaces any environment declared in mybatis-config.xml, so its dataSource and
			// transaction settings are not used.
			configuration.setEnvironment(new Environment("hibernate", transactionFactory, new AbstractDataSource() {
				public Connection getConnection() {
					// Asked for on each connection request, so a session uses the connection of
					// the thread that opens it.
					return MyBatisThreadContext.getConnection();
				}

				public Connection getConnection(String username, String password) {
					return getConnection();
				}
			}));
			// MyBatis rejects a mapper added twice, and the file may already list this one.
			if (!configuration.hasMapper(DataMapper.class))
				configuration.addMapper(DataMapper.class);
		}
		return sqlSessionFactory;
	}
}
