/*
 * Maps an exception to an AppException that carries a fixed numeric code and the original
 * exception as its cause. The code comes from the first type that matches in a chain of instanceof
 * tests.
 */
package com.gallarel.dasservice;

import com.gallarel.app.api.AppException;

import org.hibernate.HibernateException;
import org.hibernate.LazyInitializationException;
import org.hibernate.MappingException;
import org.hibernate.ObjectDeletedException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.QueryException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.TransientObjectException;
import org.hibernate.cache.CacheException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.hql.ast.QuerySyntaxException;

/**
 * 
 * <p>类名称：ExceptionHandler</p>
 * <p>类描述：将Hibernate相关异常转换成应用级异常</p>
 */
public class ExceptionHandler {

	public static AppException convertException(Exception e) {

		// Order matters here. QuerySyntaxException is tested before its superclass QueryException.
		// HibernateException, the base of the other Hibernate types here, comes last, so it gets
		// only what the specific tests miss.
		if (e instanceof MappingException) {// hibernate
			// 映射异常,可能是中间件应用或其它初始化异常
			return new AppException(301, e);
		} else if (e instanceof ObjectNotFoundException) {
			// commitObject()的时候抛出，意味着当前applogi想要处理的数据在logi数据库中并不是持久对象
			// load()时抛出
			return new AppException(303, e);
		} else if (e instanceof ObjectDeletedException) {
			// 已删除的对象在commitObject()或者update时抛出
			return new AppException(304, e);
		} else if (e instanceof StaleObjectStateException) {
			// 对已持久化但已经发生过修改导致过期或重复提交的对象进行修改时抛出，例如Oracle数据库中的对象UT校验字段更新时
			return new AppException(305, e);
		} else if (e instanceof TransientObjectException) {
			// 对processing中的非持久对象进行操作时抛出，例如对新的或已经根据主键删除的对象，调用replicate时抛出
			return new AppException(306, e);
		} else if (e instanceof QuerySyntaxException) {
			return new AppException(307, e);
		} else if (e instanceof QueryException) {
			return new AppException(308, e);
		} else if (e instanceof LazyInitializationException) {
			return new AppException(309, e);
		} else if (e instanceof CacheException) {
			return new AppException(310, e);
		} else if (e instanceof JDBCConnectionException) {
			return new AppException(311, e);
		} else if (e instanceof HibernateException) {// 可能是中间件内部异常
			return new AppException(302, e);
		}
		// Anything outside Hibernate's hierarchy, such as an SQLException, gets 312. These codes
		// are literals and do not follow DASException's constants, where 303 means something else.
		return new AppException(312, e);
	}

}
