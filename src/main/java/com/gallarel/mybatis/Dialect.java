/*
 * Subclasses supply the paging rewrite for their database; offset and limit are plain ints with no
 * range checks here.
 */
package com.gallarel.mybatis;

/**
 *
 * Dialect类, 用其getLimitString获取各种数据库的分页SQL
 * 其中Dialect.Type可添加更多的数据库
 *
 */
public abstract class Dialect {

	public static enum Type {  //Database type
		MYSQL, ORACLE, DB2, HSQL
	}

	public abstract String getLimitString(String sql,int offset,int limit);

}
