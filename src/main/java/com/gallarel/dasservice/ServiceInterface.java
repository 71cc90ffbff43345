/*
 * Declares the operations the proxy forwards to one service per data source. The proxy calls
 * addResource for each mapping path before the concrete service is initialized.
 * executeQueryForUpdate returns nothing: the proxy calls it for locking and then reads the rows
 * with executeQuery. isQueryObject lets the proxy skip that locking step. The SQL methods run
 * against the service's own data source, while the HQL methods are reached through the entity's
 * package key.
 */
package com.gallarel.dasservice;

import com.gallarel.app.api.Page;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public interface ServiceInterface {
	public void addResource(String filepath);

	public void delete(Object o) throws DASException;

	public void persist(Object o) throws DASException;

	public Object merge(Object o) throws DASException;

	public void save(Object o) throws DASException;

	public void saveBatch(List objects) throws DASException;

	public void updateBatch(List objects) throws DASException;

	public void saveOrUpdate(Object o) throws DASException;

	public void update(Object o) throws DASException;

	public void refresh(Object o) throws DASException;

	public Object load(Serializable id, String entityName)
			throws DASException;

	public Object load(Serializable id,
			String entityName, String[] properties)
			throws DASException;

	public void detach(Object o);

	public List executeQuery(String hql, Object params)
			throws DASException;

	/**
	 * Returns no rows, so a caller must follow it with executeQuery to read the locked data.
	 */
	public void executeQueryForUpdate(String hql, Object[] params)
	throws DASException;

	public List executeQuery(String hql, Object params,
			int startIndex, int maxResults) throws DASException;

	public Page executeQueryPage(String hql,
			Object params, int startIndex, int maxResults)
			throws DASException;

	public List querySQLList(String sql,
			Object[] params) throws DASException;

	public List querySQLPart(String sql,
			Object[] params, int startIndex, int maxResults)
			throws DASException;

	public Object querySQLValue(String sql,
			Object params) throws DASException;
	
	public Object queryValue(String hql, Object value) throws DASException;

	public void executeSQL(String sql,
			Object[] params) throws DASException;

	public int executeDelete(String hql, Object params)
			throws DASException;

	public int executeUpdate(String hql, Object params)
			throws DASException;

	public void flush() throws DASException;

	public Object queryObject(String hql, Object params)
			throws DASException;

	public Configuration getConfiguration();

	public SessionFactory getSessionFactory();

	/**
	 * When this is true, the proxy does not call executeQueryForUpdate.
	 */
	public boolean isQueryObject(String entityName);

	public String getDBType();
	
	public void executeBySqlId(String sqlId, Map value) throws DASException;
}
