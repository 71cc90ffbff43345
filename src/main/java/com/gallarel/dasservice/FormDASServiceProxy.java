/*
 * Routes every DASService call to a new FormHibernateDASService after choosing which data source
 * it should hit. The choice is made as a side effect: getService(String) looks up the entity's
 * data source in the form properties, and getServiceByDS takes a name directly; both store it in
 * CustomerContextHolder, which MultipleDataSource reads as its routing key. So the selection must
 * happen before the service call, and it stays in force for later calls until changed. When
 * MyBatisThreadContext reports MyBatis mode, non-DataObject writes and HQL updates and deletes go
 * by its data source name instead of an entity lookup, often falling back to the form's default
 * name.
 */
package com.gallarel.dasservice;

import com.gallarel.app.api.Page;
import com.gallarel.form.api.MFormContext;
import com.gallarel.mybatis.MyBatisThreadContext;

import commonj.sdo.DataObject;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class FormDASServiceProxy implements DASService {

	/**
	 * Used only to record HQL syntax errors just before they are thrown.
	 */
	private Log log = LogFactory.getLog("DASService");

	public FormDASServiceProxy() {
	}

	/**
	 * Configuration calls go to a fresh service without setting any data source key.
	 */
	public void addConfigureFile(String configureFile) throws DASException {
		new FormHibernateDASService()
				.addConfigureFile(configureFile);
	}

	public void addConfigureFile(InputStream in) throws DASException {
		new FormHibernateDASService().addConfigureFile(in);

	}

	public void addEntityFile(InputStream in) throws DASException {
		new FormHibernateDASService().addEntityFile(in);
	}

	/**
	 * The entity argument is not used; the path is resolved through the context class loader and
	 * the stream goes to addEntityFile.
	 */
	public void addDSFile(String entity, String filePath) {
		addEntityFile(Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath));
	}

	public void executeBySqlId(String sqlId, Map value) throws DASException {
		new FormHibernateDASService().executeBySqlId(sqlId, value);
	}

	/**
	 * Routing comes from the object itself, through getService(Object).
	 */
	public void delete(Object o) throws DASException {
		getService(o).delete(o);
		
	}

	public Object merge(Object o) throws DASException {
		return getService(o).merge(o);
	}

	public void persist(Object o) throws DASException {
		getService(o).persist(o);
	}

	/**
	 * In MyBatis mode, SDO DataObjects still go through the entity route, while plain objects need
	 * the thread's data source name, and a blank name fails before any write.
	 */
	public void save(Object o) throws DASException {
		boolean isMybatis=MyBatisThreadContext.isMybatis();

		if (isMybatis){
			if (o instanceof DataObject) {
				getService(o).save(o);
			} else {
				String dsName=MyBatisThreadContext.getDSName();
				if (dsName==null || dsName.trim().length()==0) {
					DASException dase = new DASException(
							"invalid datasource name,please check it",
							DASException.ExecuteUpdateErr);

					throw dase;
				}		
				ServiceInterface service=getServiceByDS(dsName);
				service.save(o);
			}			
		} else {
			getService(o).save(o);
			}
	}

	/**
	 * A null or empty list returns without choosing a data source; outside MyBatis each element is
	 * saved singly and routed by its own type.
	 */
	public void saveBatch(List o) throws DASException {
		if (o == null || o.size() == 0)
			return;

		boolean isMybatis=MyBatisThreadContext.isMybatis();
		if (!isMybatis){
			for (Iterator iter = o.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				getService(obj).save(obj);			
			}		
			return;
		}

		// Only the first element is inspected, so every element in a mixed list follows the route
		// that its type picks.
		Object obj = o.get(0);
		if (obj instanceof DataObject) {
			getService(obj).saveBatch(o);
		} else {
			String dsName=MyBatisThreadContext.getDSName();
			if (dsName==null || dsName.trim().length()==0){
				// A blank thread name falls back to the form's default data source.
				dsName=MFormContext.getFormProperties().getDSName();	
			}
			
			if (dsName==null || dsName.trim().length()==0) {
				DASException dase = new DASException(
						"invalid datasource name,please check it",
						DASException.ExecuteUpdateErr);

				throw dase;
			}		
			ServiceInterface service=getServiceByDS(dsName);
			service.saveBatch(o);
		}		

	}

	/**
	 * A null or empty list is a no-op; outside MyBatis each element is updated singly.
	 */
	public void updateBatch(List o) throws DASException {
		if (o == null || o.size() == 0)
			return;

		boolean isMybatis=MyBatisThreadContext.isMybatis();
		if (!isMybatis){
			for (Iterator iter = o.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				getService(obj).update(obj);			
			}		
			return;
		}

		Object obj = o.get(0);
		if (obj instanceof DataObject) {
			getService(obj).updateBatch(o);
		} else {
			// Unlike saveBatch, this route reads only the form's default data source, not
			// MyBatisThreadContext.
			String dsName=MFormContext.getFormProperties().getDSName();
			if (dsName==null || dsName.trim().length()==0) {
				DASException dase = new DASException(
						"invalid datasource name,please check it",
						DASException.ExecuteUpdateErr);

				throw dase;
			}		
			ServiceInterface service=getServiceByDS(dsName);
			
			
			service.updateBatch(o);
		}		

	}
	
	
	public void saveOrUpdate(Object o) throws DASException {
		getService(o).saveOrUpdate(o);
		
	}

	public void update(Object o) throws DASException {
		getService(o).update(o);
		
	}

	public void refresh(Object o) throws DASException {
		getService(o).refresh(o);
		
	}

	/**
	 * The entity is looked up twice, so the routing key is set again before the detach.
	 */
	public Object load(Serializable id, String entityname)
			throws DASException {
		Object obj=getService(entityname).load(id, entityname);
		if (obj!=null)
			getService(entityname).detach(obj);
		return obj;
	}

	public Object load(Serializable id, String entityname,
			String[] properties) throws DASException {
		// This overload returns the loaded object without detaching it.
		return getService(entityname).load(id, entityname, properties);
	}
	
	public void detach(Object o) {
		getService(o).detach(o);		
	}

	public Object queryObject(String hql, Object params) throws DASException {
		// The entity name parsed from the HQL decides the data source.
		String entityName=DASHelper.getEntityName(hql);	
		
		return getService(entityName).queryObject(hql, params);
	}

	
	public List executeQuery(String hql, Object params)
			throws DASException {

		String entityName=DASHelper.getEntityName(hql);	
		
		return getService(entityName).executeQuery(hql, params);
	}
	
	/**
	 * The rows that Hibernate reads are locked by the service's executeQueryForUpdate until the
	 * transaction ends, then read by executeQuery; a MyBatis statement takes no lock.
	 */
	public List executeQueryForUpdate(String hql, Object[] params) throws DASException {
		String entityName=DASHelper.getEntityName(hql);	
		ServiceInterface service=getService(entityName);
		// The locking pass is skipped for query objects and in MyBatis mode, leaving only the
		// plain read.
		if (!MyBatisThreadContext.isMybatis() && !service.isQueryObject(entityName))
			service.executeQueryForUpdate(hql, params);
		return service.executeQuery(hql, params);
	}

	public List executeQuery(String hql, Object params, int startIndex,
			int maxResults) throws DASException {
		
		String entityName=DASHelper.getEntityName(hql);	

		return getService(entityName).executeQuery(hql, params, startIndex, maxResults);
	}

	public Page executeQueryPage(String hql, Object params, int startIndex,
			int maxResults) throws DASException {
		
		String entityName=DASHelper.getEntityName(hql);	

		return getService(entityName).executeQueryPage(hql, params, startIndex, maxResults);
	}

	public List querySQLList(String sql, Object[] params) throws DASException {

		// Takes the MyBatisThreadContext name in either mode, with no blank check or fallback.
		String dsName=MyBatisThreadContext.getDSName();
		return getServiceByDS(dsName).querySQLList(sql, params);
	}
	
	public List querySQLPart(String sql, Object[] params, int startIndex,
			int maxResults) throws DASException {

		String dsName=MyBatisThreadContext.getDSName();

		return getServiceByDS(dsName).querySQLPart(sql, params, startIndex, maxResults);
		
	}
	
	public Object queryValue(String hql, Object params) throws DASException {

		boolean isMybatis=MyBatisThreadContext.isMybatis();

		// In MyBatis mode the statement runs against the MyBatisThreadContext data source, or the
		// form default when that name is blank; otherwise the entity in the HQL picks it.
		if (isMybatis){
			String dsName=MyBatisThreadContext.getDSName();
			if (dsName==null || dsName.trim().length()==0) {
				dsName=MFormContext.getFormProperties().getDSName();
			}
			return getServiceByDS(dsName).queryValue(hql, params);
		
		} else {
			String entityName=DASHelper.getEntityName(hql);	

			return getService(entityName).queryValue(hql, params);
		}
		
	}
	
	public Object querySQLValue(String sql, Object params) throws DASException {
		String dsName=MyBatisThreadContext.getDSName();
		return getServiceByDS(dsName).querySQLValue(sql, params);
	}
	
	public void executeSQL(String sql, Object[] params) throws DASException {
		String dsName=MyBatisThreadContext.getDSName();
		getServiceByDS(dsName).executeSQL(sql, params);
	}
	
	public int executeUpdate(String hql, Object params) throws DASException {

		boolean isMybatis=MyBatisThreadContext.isMybatis();

		if (isMybatis){
			String dsName=MyBatisThreadContext.getDSName();

			if (dsName==null || dsName.trim().length()==0) {
				dsName=MFormContext.getFormProperties().getDSName();
			}
			return getServiceByDS(dsName).executeUpdate(hql, params);
		}
		
		// The HQL is lowercased only for the keyword test; the original text is passed to
		// getEntityName and the service.
		String temp=hql.trim().toLowerCase();
		// For example "update Order set a=1" passes this test and getEntityName returns "Order" to
		// route it; any text not starting with update is rejected.
		if (temp.startsWith("update")){
			temp=getEntityName(hql, "update");	
		} else {
			DASException dase = new DASException(
					"the update hql is incorrect:"+hql ,DASException.UpdateSyntaxProblem);
		
			log.error(dase.toString()); 
			throw dase;
		}
		
		return getService(temp).executeUpdate(hql, params);
	}

	public int executeDelete(String hql, Object params)  throws DASException {

		boolean isMybatis=MyBatisThreadContext.isMybatis();

		// Same MyBatis route and fallback as executeUpdate.
		if (isMybatis){
			String dsName=MyBatisThreadContext.getDSName();

			if (dsName==null || dsName.trim().length()==0) {
				dsName=MFormContext.getFormProperties().getDSName();
			}
			return getServiceByDS(dsName).executeDelete(hql, params);
		}

		String temp=hql.trim().toLowerCase();
		if (temp.startsWith("delete")){
			// The text must also contain "from ": "delete from Order where id=?" passes, while
			// "delete Order where id=?" is thrown out here.
			if (temp.indexOf("from ")==-1){
				DASException dase = new DASException(
						"the update hql is incorrect:"+hql ,DASException.UpdateSyntaxProblem);
			
				log.error(dase.toString()); 
				throw dase;
			}
			
			temp=DASHelper.getEntityName(hql);				
		} else {
			DASException dase = new DASException(
					"the update hql is incorrect:"+hql ,DASException.UpdateSyntaxProblem);
		
			log.error(dase.toString()); 
			throw dase;
		}
		
		return getService(temp).executeDelete(hql, params);
	}

	
	
	public void flush(String entityname) throws DASException {
		getService(entityname).flush();
	}

	
	/**
	 * DataObjects resolve by their entity name, and other objects by their class name; either name
	 * then picks the data source through getService(String).
	 */
	private ServiceInterface getService(Object o) throws DASException {
		if (o instanceof DataObject)
			return getService(DASHelper.getEntityName((DataObject) o));
		return getService(o == null ? null : o.getClass().getName());
	}
	
	// Returns the word following the operator keyword, i.e. the entity name.
	private String getEntityName(String hql, String operator) {
		
		String hql2=hql.trim().toLowerCase();
		if (hql2.indexOf(operator)==-1){
			DASException dase = new DASException(
					"the "+operator+" hql is incorrect:"+hql ,DASException.QuerySyntaxProblem);
			log.error(dase.toString()); 
			throw dase;
		}
		
		int startIndex=hql2.indexOf(operator)+operator.length();	
		String temp=hql.trim().substring(startIndex).trim();		
		if (temp.indexOf(" ")!=-1){
			temp=temp.substring(0,temp.indexOf(" ")).trim();
		}
		
		// Text that ends right after the keyword leaves nothing to route by, so it is rejected.
		if ("".equals(temp)){
			DASException dase = new DASException(
					"the "+operator+" hql is incorrect:"+hql ,DASException.QuerySyntaxProblem);
			log.error(dase.toString()); 
			throw dase;
		}

		return temp;
	}
	
	
	public void executeSQL(String sql, Object[] params, String datasourcename)
			throws DASException {
		// The caller names the data source, so no entity lookup or fallback is applied.
		getServiceByDS(datasourcename).executeSQL(sql, params);
		
	}

	public Configuration getConfiguration(String entityName) {
		// The entity's data source is selected before its configuration is read.
		return getService(entityName).getConfiguration();
	}

	public SessionFactory getSessionFactory(String dsName) {
		return getServiceByDS(dsName).getSessionFactory();
	}

	public void instantiate() {
		new FormHibernateDASService().instantiate();
	}

	public boolean isQueryObject(String entityName) {
		return getService(entityName).isQueryObject(entityName);
	}

	public List querySQLList(String sql, Object[] params, String datasourcename)
			throws DASException {

		return getServiceByDS(datasourcename).querySQLList(sql, params);
		
	}

	public List querySQLPart(String sql, Object[] params, int startIndex,
			int maxResults, String datasourcename) throws DASException {

		return getServiceByDS(datasourcename).querySQLPart(sql, params, startIndex, maxResults);
		
	}

	public Object querySQLValue(String sql, Object params, String dsName)
			throws DASException {
		
		// The fallback and the first key setting only apply when external data sources exist;
		// getServiceByDS then sets the key again with the final name, blank or not.
		if (MFormContext.getFormProperties().hasExtDataSources()){
			if (dsName==null || dsName.trim().length()==0) {
				dsName=MFormContext.getFormProperties().getDSName();
			}
			
			CustomerContextHolder.setCustomerType(dsName);
		}
		
		return getServiceByDS(dsName).querySQLValue(sql, params);
	}

	/**
	 * The key is set only when the form has external data sources; a blank entity mapping then
	 * falls back to the form's default name. Without them the key is left as the last caller set
	 * it. Every call returns a new service instance.
	 */
	public ServiceInterface getService(String entityname)
			throws DASException {
		// Select the entity's data source before handing out the service
		String dsName=MFormContext.getFormProperties().getDSNameByEntity(entityname);
		if (MFormContext.getFormProperties().hasExtDataSources()){
			if (dsName==null || dsName.trim().length()==0) {
				dsName=MFormContext.getFormProperties().getDSName();
			}
			
			CustomerContextHolder.setCustomerType(dsName);
		}
			
		
		return new FormHibernateDASService();
		
	}
	
	/**
	 * Sets the routing key unconditionally, even to a null or blank name, which replaces whatever
	 * was selected before.
	 */
	private ServiceInterface getServiceByDS(String dsName)
			throws DASException {
		
		CustomerContextHolder.setCustomerType(dsName);
		return new FormHibernateDASService();
		
	}

	public Session getSession() {
		// No data source is selected here; the session follows whatever key is already set.
		return new FormHibernateDASService().getSession();
	}

}
