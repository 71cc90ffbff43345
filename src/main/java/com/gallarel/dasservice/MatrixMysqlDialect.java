/*
 * Extends the MySQL 5 dialect to map LONGVARCHAR columns up to 65535 to text.
 */
package com.gallarel.dasservice;

import java.sql.Types;

import org.hibernate.dialect.MySQL5Dialect;

public class MatrixMysqlDialect extends MySQL5Dialect {
	public MatrixMysqlDialect() {
		super();
		registerHibernateType(Types.LONGVARCHAR, 65535, "text");
	}
}
