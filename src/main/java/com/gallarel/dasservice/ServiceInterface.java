package com.gallarel.dasservice;

import com.gallarel.app.api.Page;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Contract for one data source's service. Mapping resources are added before its initialization,
 * and all calls are made through the proxy.
 */
public abstract interface ServiceInterface {
	public abstract void addResource(String paramString);

	public abstract void delete(Object paramObject) throws DASException;

	public abstract void persist(Object paramObject) throws DASException;

	public abstract Object merge(Object paramObject) throws DASException;

	public abstract void save(Object paramObject) throws DASException;

	public abstract void saveBatch(List paramObject) throws DASException;

	public abstract void updateBatch(List paramObject) throws DASException;

	public abstract void saveOrUpdate(Object paramObject) throws DASException;

	public abstract void update(Object paramObject) throws DASException;

	public abstract void refresh(Object paramObject) throws DASException;

	public abstract Object load(Serializable paramString1, String paramString2)
			throws DASException;

	public abstract Object load(Serializable paramString1,
			String paramString2, String[] paramArrayOfString)
			throws DASException;

	public abstract void detach(Object paramObject);

	public abstract List executeQuery(String paramString, Object paramObject)
			throws DASException;

	/**
	 * This returns nothing, while the proxy's executeQueryForUpdate returns the result of
	 * executeQuery.
	 */
	public abstract void executeQueryForUpdate(String hql, Object[] params)
	throws DASException;

	public abstract List executeQuery(String paramString, Object paramObject,
			int paramInt1, int paramInt2) throws DASException;

	public abstract Page executeQueryPage(String paramString,
			Object paramObject, int paramInt1, int paramInt2)
			throws DASException;

	public abstract List querySQLList(String paramString,
			Object[] paramArrayOfObject) throws DASException;

	public abstract List querySQLPart(String paramString,
			Object[] paramArrayOfObject, int paramInt1, int paramInt2)
			throws DASException;

	/**
	 * Takes a single parameter object, whereas querySQLList and querySQLPart take an array.
	 */
	public abstract Object querySQLValue(String paramString,
			Object paramArrayOfObject) throws DASException;
	
	public abstract Object queryValue(String hql, Object value) throws DASException;

	public abstract void executeSQL(String paramString,
			Object[] paramArrayOfObject) throws DASException;

	public abstract int executeDelete(String paramString, Object paramObject)
			throws DASException;

	public abstract int executeUpdate(String paramString, Object paramObject)
			throws DASException;

	public abstract void flush() throws DASException;

	public abstract Object queryObject(String paramString, Object paramObject)
			throws DASException;

	public abstract Configuration getConfiguration();

	public abstract SessionFactory getSessionFactory();

	public abstract boolean isQueryObject(String paramString);

	public abstract String getDBType();
	
	public abstract void executeBySqlId(String sqlId, Map value) throws DASException;
}
