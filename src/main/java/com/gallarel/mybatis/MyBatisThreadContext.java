/*
 * Per-thread holder for the connection, parameter map, key, database type, data source name and
 * MyBatis flag, so code on one thread can share these without passing arguments. Each value lives
 * in its own static ThreadLocal and is visible only to the thread that set it. It stays until that
 * thread sets it again, because nothing here removes it.
 */
package com.gallarel.mybatis;

import java.sql.Connection;
import java.util.Map;

public class MyBatisThreadContext {

	private static final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();
	private static final ThreadLocal<Map> parameterMap = new ThreadLocal<Map>();
	private static final ThreadLocal<String> key = new ThreadLocal<String>();
	private static final ThreadLocal<String> dbType = new ThreadLocal<String>();
	private static final ThreadLocal<Boolean> isMybatis = new ThreadLocal<Boolean>();
	private static final ThreadLocal<String> dsName = new ThreadLocal<String>();

	public static Connection getConnection() {
		return connection.get();
	}

	public static void setConnection(Connection value) {
		MyBatisThreadContext.connection.set(value);
	}


	public static Map getParameterMap() {
		return parameterMap.get();
	}

	public static void setParameterMap(Map value) {
		MyBatisThreadContext.parameterMap.set(value);
	}


	public static boolean isMybatis() {

		// A thread that never called setMybatisFlag gets null here, which is reported as false.
		Boolean b = isMybatis.get();

		if(b==null)
			return false;

		return b;
	}

	public static void setMybatisFlag(boolean b) {
		MyBatisThreadContext.isMybatis.set(b);
	}


	public static String getKey() {
		return MyBatisThreadContext.key.get();
	}

	public static void setKey(String value) {
		MyBatisThreadContext.key.set(value);
	}


	public static String getDSName() {
		return MyBatisThreadContext.dsName.get();
	}

	public static void setDSName(String value) {
		MyBatisThreadContext.dsName.set(value);
	}


	public static String getDBType() {
		return MyBatisThreadContext.dbType.get();
	}

	public static void setDBType(String value) {
		MyBatisThreadContext.dbType.set(value);
	}




}
