/*
 * Wraps one configured data source behind a data-access service that runs either through Hibernate
 * or through MyBatis. The constructor copies the data source's run properties into a Hibernate
 * Configuration, and intialize, or the first session request, builds the SessionFactory from it.
 * Query methods send a call to MyBatis when the thread's MyBatis flag is set or the mapped table
 * name starts with "_mb_". They hand the Hibernate session's JDBC connection, the dialect and a
 * parameter map to MyBatisThreadContext, run a statement chosen by the thread key or the entity
 * name, and copy the result rows into DataObjects. Otherwise HQL or native SQL runs on the session
 * with positional parameters. Failures are logged and rethrown as DASException with a category
 * code.
 */
package com.gallarel.dasservice;

import com.gallarel.app.api.AppContext;
import com.gallarel.app.api.Page;
import com.gallarel.app.api.helper.DataObjectHelper;
import com.gallarel.app.api.model.PageVO;
import com.gallarel.dataservice.hibernate.MatrixDTDEntityResolver;
import com.gallarel.dataservice.hibernate.MatrixInterceptor;
import com.gallarel.mybatis.MyBatisThreadContext;
import com.gallarel.mybatis.MyBatisUtil;
import com.gallarel.web.engine.foundation.config.model.AppProperty;
import com.gallarel.web.engine.foundation.config.model.DataSourceModel;
import com.gallarel.web.engine.foundation.config.model.PropertyModel;

import commonj.sdo.DataObject;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.ObjectDeletedException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.TransientObjectException;
import org.hibernate.cfg.Configuration;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.hql.ast.QuerySyntaxException;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.springframework.util.SystemPropertyUtils;
import org.xml.sax.EntityResolver;

public class PlatformHibernateDASService implements ServiceInterface 
{
	/**
	 * Filled by the constructor and by addResource. Its class mappings decide per query whether
	 * the MyBatis path is taken, so the mapping of an entity must be added before that entity is
	 * queried.
	 */
	Configuration conf = new Configuration();
	
	/**
	 * Set by intialize, or built lazily by getSession and getSessionFactory while still null;
	 * every operation on this instance shares it.
	 */
	SessionFactory sf = null;

	private Log log = LogFactory.getLog("DASService");
	
	/**
	 * Must equal the name of a configured DataSourceModel. It is also the key under which
	 * intialize registers the factory, and what getDBType looks up.
	 */
	private String dataSourceName = null;
	
	/**
	 * One resolver instance is shared by every instance of this class and set on each
	 * configuration.
	 */
	private static final EntityResolver DEFAULT_DTD_RESOLVER = new MatrixDTDEntityResolver();
	
	/**
	 * Finds the data source by name, copies its run properties into conf and installs the
	 * interceptor and DTD resolver. DASException is unchecked here, since the constructor declares
	 * nothing, so the "doesn't exist" exception thrown inside the try is caught below. Every
	 * failure, an unknown name included, therefore leaves as a DatasourceNoExist DASException with
	 * the second message.
	 */
	PlatformHibernateDASService(String dataSourceName)
	{
		try
		{
			this.dataSourceName = dataSourceName;
			AppProperty appProperty = AppProperty.getInstance();
			List<DataSourceModel> dataSources = appProperty.getDataSources().getChildrens();
			boolean notFound =true;
			for(DataSourceModel model:dataSources)
			{
				if(dataSourceName.equals(model.getName()))
				{
					List<PropertyModel> propertys = model.getRunPropertyChildrens();
					
					// Set when a non-blank hibernate.connection.datasource property exists; it
					// decides which group of connection properties is dropped below.
					boolean isJndi = false;
					for(PropertyModel pro:propertys)
					{
						if("hibernate.connection.datasource".equals(pro.getName()))
						{
							if(pro.getValue()!=null&&pro.getValue().trim().length()>0)
							{
								isJndi = true;
							}
						}
					}
					
					List<PropertyModel> validPros = new ArrayList<PropertyModel>();
					// With a datasource the direct-connection settings (url, driver, username,
					// password) are dropped so Hibernate connects through the datasource; without
					// one only the datasource entry is dropped. Example: {datasource=" ", url=u,
					// username=n} gives isJndi false and keeps url and username.
					if(isJndi)
					{
						for(PropertyModel pro:propertys)
						{
							if("hibernate.connection.url".equals(pro.getName())||
									"hibernate.connection.driver_class".equals(pro.getName())||
									"hibernate.connection.password".equals(pro.getName())||
									"hibernate.connection.username".equals(pro.getName()))
							{
								continue;
							}
							validPros.add(pro);
						}
					}
					else
					{
						for(PropertyModel pro:propertys)
						{
							if("hibernate.connection.datasource".equals(pro.getName()))
							{
								continue;
							}
							validPros.add(pro);
						}
					}
					
					// Non-blank values get ${...} placeholders resolved against system properties
					// by Spring's SystemPropertyUtils; blank or null values are passed to
					// setProperty as they are.
					for(PropertyModel pro:validPros)
					{
						String value = pro.getValue();
						if(value!=null&&value.trim().length()>0)
						{
							value = SystemPropertyUtils.resolvePlaceholders(value);
						}
						this.conf.setProperty(pro.getName(), value);
					}
					// The break means only the first data source with a matching name is used.
					notFound = false;
					break;
				}
			}
			if(notFound)
			{
				DASException dase =new DASException("datasource doesn't exist:"+dataSourceName,DASException.DatasourceNoExist);
				throw dase;
			}
			conf.setInterceptor(new MatrixInterceptor());
			conf.setEntityResolver( DEFAULT_DTD_RESOLVER );
		}
		catch (Exception e)
		{
			log.error("init configuration error", e);
			DASException dase =new DASException("data source dosen't exist:"+dataSourceName,DASException.DatasourceNoExist);
			throw dase;
		}
	}
	
	/**
	 * Builds the factory, registers it under the data source name and makes it the default factory
	 * when the name equals the runtime JNDI property. A factory already built lazily by getSession
	 * is replaced by this one.
	 */
	void intialize()
	{
		sf = conf.buildSessionFactory();
		DASSessionFactoryRegister.putSessionFactory(dataSourceName, sf);
		String value = AppProperty.getInstance().getBasicProperty().getRunTimeJndi();
		if(value != null && value.trim().length() > 0) 
		{
			value = SystemPropertyUtils.resolvePlaceholders(value);
		}
		// The placeholder-resolved property is compared, so "${x}" matches when system property x
		// holds this name; a null value compares false.
		if(dataSourceName.equals(value))
		{
			DASSessionFactoryRegister.setDefaultSessionFactory(sf);
		}
	}

	/**
	 * Builds the factory on first use when intialize has not run; a factory built here is not
	 * registered in DASSessionFactoryRegister. Returns the current session when the factory
	 * reports one, which depends on the current-session settings in the properties, and otherwise
	 * opens a new session.
	 */
	private Session getSession() 
	{
		if (sf == null)
		{
			sf = conf.buildSessionFactory();
		}
		if (sf.getCurrentSession()==null)
		{
			return sf.openSession();
		}
		else
		{
			return sf.getCurrentSession();
		}
	}

	public SessionFactory getSessionFactory()
	{
		if (sf == null)
		{
			sf = conf.buildSessionFactory();
		}
		return sf;
	}

	/**
	 * DataObjects are deleted by the entity name DASHelper reads from them, so Hibernate resolves
	 * the mapping by that name instead of by the Java class. ObjectNotFoundException maps to
	 * EntityNoExist; every other exception maps to DeleteObjectFailure.
	 */
	public void delete(Object o) throws DASException 
	{
		try 
		{
			if(o instanceof DataObject)
			{
				String entityName = DASHelper.getEntityName((DataObject)o);
				getSession().delete(entityName,o);
			}
			else
			{
				getSession().delete(o);
			}
		}catch (ObjectNotFoundException notFound)
		{
			DASException dase =new DASException("update entity error",DASException.EntityNoExist,notFound);
			log.error(dase.toString(),notFound);
			throw dase;
		}
		catch(ObjectDeletedException e)
		{
			DASException dase =new DASException("delete entity error",DASException.DeleteObjectFailure,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("delete entity error",DASException.DeleteObjectFailure,e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	/**
	 * Removes the object from the session cache, so changes made to it afterwards are not flushed
	 * by this session.
	 */
	public void detach(Object o) 
	{
		getSession().evict(o);
	}
	/**
	 * True for entities whose mapped table name starts with "_mb_", the same test the query
	 * methods use to choose MyBatis. An entity without a mapping makes getClassMapping return null
	 * and the call fails with NullPointerException.
	 */
	public boolean isQueryObject(String entityName)
	{
		String tableName =conf.getClassMapping(entityName).getTable().getName();
		if(tableName.startsWith("_mb_"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Routes by the entity named in the hql. On the MyBatis path the hql is rewritten to column
	 * names, the text after the entity name becomes the "filter" parameter, and each row map
	 * becomes a new DataObject of the entity. Only keys that match a property are copied. On the
	 * Hibernate path params must be null or an Object[] bound to positions from 0.
	 */
	public List executeQuery(String hql, Object params) throws DASException 
	{
		Session session = getSession();
		String entityName = DASHelper.getEntityName(hql);
		String tableName =conf.getClassMapping(entityName).getTable().getName();
		boolean isMybatis = MyBatisThreadContext.isMybatis(); 
		if(isMybatis||tableName.startsWith("_mb_"))
		{
			// Example: "from com.x.Order as o where o.code=?" with code mapped to column CODE
			// becomes "from com.x.Order  where CODE=?", so filter is "  where CODE=?" and the
			// statement id is "getList-Order".
			hql = convertHql(hql);
			Connection conn = getSession().connection();
			MyBatisThreadContext.setConnection(conn);
			String dbType = getDBType();
			MyBatisThreadContext.setDBType(dbType);
			SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
			SqlSession sqlSession = sqlSessionFactory.openSession();
			List dataList =null;
			try
			{
				// A parameter map put on the thread by the caller is used as the base; DataObject
				// params are merged into it. A Map param replaces it and must be a HashMap, since
				// any other Map fails the cast and is reported as ExecuteQueryErr.
				Map value = MyBatisThreadContext.getParameterMap();
				if(value==null)
				{
					value = new HashMap();
				}
				if(params!=null&&params instanceof DataObject)
				{
					convertDO2Map((DataObject)params,value);
				}
				else if(params!=null&&params instanceof Map)
				{
					value=(HashMap)params;
				}
				//解析hql语句，查询出来的是colProperty
				int index = hql.indexOf(entityName);
				String filter = hql.substring(index+entityName.length());
				if(filter ==null||filter.trim().length()==0)
				{
					filter = "";
				}
				value.put("filter", filter);
				String key = MyBatisThreadContext.getKey();
				String selectKey="";
				if(key!=null&&key.trim().length()>0)
				{
					// A non-blank thread key names the statement directly, e.g. key "orders"
					// selects "getListE-orders"; otherwise the simple entity name after the last
					// dot is used.
					selectKey ="getListE-"+key;
				}
				else
				{
					String name =entityName.substring(entityName.lastIndexOf(".")+1);
					selectKey ="getList-"+name ;
				}
				List result = sqlSession.selectList(selectKey,value);
				// The parameter map and key are cleared only on this path after a successful
				// select; the finally block resets just the connection and the flag.
				MyBatisThreadContext.setParameterMap(null);
				MyBatisThreadContext.setKey(null);
				dataList = new ArrayList();
				Iterator resultIter = result.iterator();
				while(resultIter.hasNext())
				{
					// A new DataObject is created for every row, and a row that is null is still
					// added as an empty entity.
					DataObject entity = DataObjectHelper.getDataObjectOfEntity(entityName);
			       	 if (entity==null)
		        	 {
		        		 DASException dase = new DASException("invalid entityName:"+entityName);
		        		 throw dase;
		        	 }
		        	 HashMap objValue = (HashMap)resultIter.next();
		        	 if(objValue!=null)
		        	 {
		        		 Iterator keyIter = objValue.keySet().iterator();
		        		 while(keyIter.hasNext())
		        		 {
		        			 String pName =(String)keyIter.next();
			        		 if (entity.getType().getProperty(pName)!=null)
			        		 {
			        			 entity.set(pName, objValue.get(pName));
			        		 }
		        		 }
		        	 }
					dataList.add(entity);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				DASException dase =new DASException("execute query error",DASException.ExecuteQueryErr,e);
				log.error(dase.toString(), e);
				throw dase;
			}
			finally
			{
				if(sqlSession!=null)sqlSession.close();
				// Clears the connection and MyBatis flag so the next call on this thread goes back
				// to Hibernate, after a failure too.
				MyBatisThreadContext.setConnection(null);
				MyBatisThreadContext.setMybatisFlag(false);
			}
			return dataList;
		}
		else
		{
			try 
			{
				// The DASException thrown here is caught by the generic catch below and leaves
				// wrapped with code ExecuteQueryErr instead of InvalidParameters.
				if(params!=null&&!(params instanceof Object[]))
				{
					DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[])params;
				Query query = session.createQuery(hql);
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						query.setParameter(i, paras[i]);
					}
				}
				
				// Caching is only switched on per query when AppContext reports it; results are
				// otherwise read fresh each time.
				if(AppContext.isQueryCached()) 
				{
					query.setCacheable(true);
				}
				return query.list();
			}catch (QuerySyntaxException syntaxError)
			{
				log.error("executeQuery error,hql:"+hql+",params:"+params, syntaxError);
				DASException dase =new DASException("execute query error",DASException.QuerySyntaxProblem,syntaxError);
				throw dase;
			}
			catch (Exception e) 
			{
				log.error("executeQuery error,hql:"+hql+",params:"+params, e);
				DASException dase =new DASException("execute query error",DASException.ExecuteQueryErr,e);
				throw dase;
			}
		}
	}

	/**
	 * Same routing as executeQuery. On the MyBatis path, however, the thread key itself is the
	 * statement id, with no prefix and no filter parameter, and only the first row is turned into
	 * a DataObject. Both paths return null when no row comes back.
	 */
	public Object queryObject(String hql, Object params) throws DASException
	{
		Session session = getSession();
		String entityName = DASHelper.getEntityName(hql);
		String tableName =conf.getClassMapping(entityName).getTable().getName();
		boolean isMybatis = MyBatisThreadContext.isMybatis(); 
		if(isMybatis||tableName.startsWith("_mb_"))
		{
			hql = convertHql(hql);
			Connection conn = getSession().connection();
			MyBatisThreadContext.setConnection(conn);
			String dbType = getDBType();
			MyBatisThreadContext.setDBType(dbType);
			SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
			SqlSession sqlSession = sqlSessionFactory.openSession();
			try
			{
				Map value = MyBatisThreadContext.getParameterMap();
				if(value==null)
				{
					value = new HashMap();
				}
				if(params!=null&&params instanceof DataObject)
				{
					convertDO2Map((DataObject)params,value);
				}
				else if(params instanceof HashMap)
				{
					value=(HashMap)params;
				}
				String key = MyBatisThreadContext.getKey();
				List result = sqlSession.selectList(key,value);
				MyBatisThreadContext.setParameterMap(null);
				MyBatisThreadContext.setKey(null);
				DataObject entity =null;
				if(result!=null&&result.size()>0)
				{
					entity = DataObjectHelper.getDataObjectOfEntity(entityName);
			       	 if (entity==null)
		        	 {
		        		 DASException dase = new DASException("invalid entityName:"+entityName);
		        		 throw dase;
		        	 }
		        	 HashMap objValue = (HashMap)result.get(0);
		        	 if(objValue!=null)
		        	 {
		        		 Iterator keyIter = objValue.keySet().iterator();
		        		 while(keyIter.hasNext())
		        		 {
		        			 String pName =(String)keyIter.next();
			        		 if (entity.getType().getProperty(pName)!=null)
			        		 {
			        			 entity.set(pName, objValue.get(pName));
			        		 }
		        		 }
		        		 return entity;
		        	 }
				}
				return entity;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				DASException dase =new DASException("execute query error",DASException.ExecuteQueryErr,e);
				log.error(dase.toString(), e);
				throw dase;
			}
			finally
			{
				if(sqlSession!=null)sqlSession.close();
				MyBatisThreadContext.setConnection(null);
				MyBatisThreadContext.setMybatisFlag(false);
			}
		}
		else
		{
			try 
			{
				if(params!=null&&!(params instanceof Object[]))
				{
					DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[])params;
				Query query = session.createQuery(hql);
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						query.setParameter(i, paras[i]);
					}
				}
				
				if(AppContext.isQueryCached()) 
				{
					query.setCacheable(true);
				}
				// Every matching row is fetched and all but the first are discarded, so callers
				// should narrow the hql to one row.
				List list=query.list();
				if(list==null||list.size()<=0)
				{
					return null;
				}
				return list.get(0);
			}catch (QuerySyntaxException syntaxError)
			{
				log.error("executeQuery error,hql:"+hql+",params:"+params, syntaxError);
				DASException dase =new DASException("execute query error",DASException.QuerySyntaxProblem,syntaxError);
				throw dase;
			}
			catch (Exception e) 
			{
				log.error("executeQuery error,hql:"+hql+",params:"+params, e);
				DASException dase =new DASException("execute query error",DASException.ExecuteQueryErr,e);
				throw dase;
			}
		}
	}
	/**
	 * Binds params to positions from 0 and runs the query only to take the row locks. A failure is
	 * logged without the stack trace in the log and rethrown as ExecuteQueryErr.
	 */
	public void executeQueryForUpdate(String hql, Object[]params)
			throws DASException 
	{
		Session session = getSession();
		
		try 
		{
			Query query = session.createQuery(hql);
			if(params != null) 
			{
				for (int i=0;i < params.length; i++) 
				{
					query.setParameter(i, params[i]);
				}
			}
			// Locks the rows returned for every alias of the query with UPGRADE, which is a
			// pessimistic, typically SELECT ... FOR UPDATE, lock held until the transaction ends.
			// The rows themselves are discarded.
			query.setLockOptions(new LockOptions(LockMode.UPGRADE));
			query.list();
		}catch (Exception e) 
		{
			log.error("executeQuery error,hql:"+hql+",params:"+params+ e.toString());
			e.printStackTrace();
			DASException dase =new DASException("execute query error",DASException.ExecuteQueryErr,e);
			throw dase;
		}
	}

	/**
	 * Paged form of executeQuery. MyBatis receives RowBounds(startIndex, maxResults) as offset and
	 * limit, while Hibernate uses setFirstResult and setMaxResults. Exceptions from the MyBatis
	 * block are rethrown raw and wrapped by the outer catches, where QuerySyntaxException keeps
	 * its own code.
	 */
	public List executeQuery(String hql, Object params, int startIndex, int maxResults)throws DASException 
	{
		try 
		{
			String entityName = DASHelper.getEntityName(hql);
			String tableName =conf.getClassMapping(entityName).getTable().getName();
			boolean isMybatis = MyBatisThreadContext.isMybatis(); 
			if(isMybatis||tableName.startsWith("_mb_"))
			{
				hql = convertHql(hql);
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				SqlSession sqlSession = sqlSessionFactory.openSession();
				List dataList =null;
				try
				{
					Map value = MyBatisThreadContext.getParameterMap();
					if(value==null)
					{
						value = new HashMap();
					}
					if(params!=null&&params instanceof DataObject)
					{
						convertDO2Map((DataObject)params,value);
					}
					else if(params!=null&&params instanceof Map)
					{
						value=(HashMap)params;
					}
					//解析hql语句，查询出来的是colProperty
					int index = hql.indexOf(entityName);
					String filter = hql.substring(index+entityName.length());
					if(filter ==null||filter.trim().length()==0)
					{
						filter = "";
					}
					value.put("filter", filter);
					String key = MyBatisThreadContext.getKey();
					String selectKey="";
					if(key!=null&&key.trim().length()>0)
					{
						selectKey ="getListE-"+key;
					}
					else
					{
						String name =entityName.substring(entityName.lastIndexOf(".")+1);
						selectKey ="getList-"+name ;
					}
					List result = sqlSession.selectList(selectKey,value,new RowBounds(startIndex,maxResults));
					MyBatisThreadContext.setParameterMap(null);
					MyBatisThreadContext.setKey(null);
					dataList = new ArrayList();
					Iterator resultIter = result.iterator();
					while(resultIter.hasNext())
					{
						DataObject entity = DataObjectHelper.getDataObjectOfEntity(entityName);
				       	 if (entity==null)
			        	 {
			        		 DASException dase = new DASException("invalid entityName:"+entityName);
			        		 throw dase;
			        	 }
			        	 HashMap objValue = (HashMap)resultIter.next();
			        	 if(objValue!=null)
			        	 {
			        		 Iterator keyIter = objValue.keySet().iterator();
			        		 while(keyIter.hasNext())
			        		 {
			        			 String pName =(String)keyIter.next();
				        		 if (entity.getType().getProperty(pName)!=null)
				        		 {
				        			 entity.set(pName, objValue.get(pName));
				        		 }
			        		 }
			        	 }
						dataList.add(entity);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					throw e;
				}
				finally
				{
					if(sqlSession!=null)sqlSession.close();
					MyBatisThreadContext.setConnection(null);
					MyBatisThreadContext.setMybatisFlag(false);
				}
				return dataList;
			}
			else
			{
				if(params!=null&&!(params instanceof Object[]))
				{
					DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[])params;
				Query query = getSession().createQuery(hql);
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						query.setParameter(i, paras[i]);
					}
				}
				query.setFirstResult(startIndex);
				query.setMaxResults(maxResults);
				
				if(AppContext.isQueryCached()) 
				{
					query.setCacheable(true);
				}
				return query.list();
			}
		}catch (QuerySyntaxException syntaxError)
		{
			log.error("executeQuery error,hql:"+hql+",params:"+params+syntaxError.toString());
			DASException dase =new DASException("execute query error",DASException.QuerySyntaxProblem,syntaxError);
			throw dase;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute query error",DASException.ExecuteQueryErr,e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}
	/**
	 * Re-reads the configuration on each call and returns the raw hibernate.dialect value, which
	 * MyBatisThreadContext receives as the database type. Returns null when the data source or a
	 * non-blank dialect property is missing.
	 */
	public String getDBType()
	{
		AppProperty appProperty = AppProperty.getInstance();
		List<DataSourceModel> dataSources = appProperty.getDataSources().getChildrens();
		for(DataSourceModel model:dataSources)
		{
			if(dataSourceName.equals(model.getName()))
			{
				List<PropertyModel> propertys = model.getRunPropertyChildrens();
				for(PropertyModel pro:propertys)
				{
					if("hibernate.dialect".equals(pro.getName()))
					{
						if(pro.getValue()!=null&&pro.getValue().trim().length()>0)
						{
							return pro.getValue();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns one page plus the total count. An entity without a Hibernate mapping is forced onto
	 * the MyBatis path, so tableName is never read while null. MyBatis counts with
	 * "getCountE-<key>" or "getCount-<simple name>"; Hibernate runs a derived "select count(*)"
	 * query with the same parameters.
	 */
	public Page executeQueryPage(String hql, Object params, int startIndex,int maxResults) throws DASException 
	{
		try 
		{
			String entityName = DASHelper.getEntityName(hql);
			String tableName =null;
			boolean isMybatis = MyBatisThreadContext.isMybatis(); 
			if(conf.getClassMapping(entityName)!=null)
			{
				tableName =conf.getClassMapping(entityName).getTable().getName();
			}
			else
			{
				isMybatis = true;
			}
			if(isMybatis||tableName.startsWith("_mb_"))
			{
				hql = convertHql(hql);
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				SqlSession sqlSession = sqlSessionFactory.openSession();
				List dataList =null;
				int count = 0;
				try
				{
					HashMap value = (HashMap)MyBatisThreadContext.getParameterMap();
					if(value==null)
					{
						value = new HashMap();
					}
					if(params!=null&&params instanceof DataObject)
					{
						convertDO2Map((DataObject)params,value);
					}
					else if(params!=null&&params instanceof Map)
					{
						value=(HashMap)params;
					}
					//解析hql语句，查询出来的是colProperty
					int index = hql.indexOf(entityName);
					String filter = hql.substring(index+entityName.length());
					if(filter ==null||filter.trim().length()==0)
					{
						filter = "";
					}
					String key = MyBatisThreadContext.getKey();
					String selectKey="";
					// With a thread key the same filter, including any order by, is passed to both
					// the list and the count statements.
					if(key!=null&&key.trim().length()>0)
					{
						selectKey ="getListE-"+key;
						if(filter!=null)
						{
							value.put("filter", filter);
						}
					}
					else
					{
						String name =entityName.substring(entityName.lastIndexOf(".")+1);
						selectKey ="getList-"+name ;
						value.put("filter", filter);
					}
					List result = sqlSession.selectList(selectKey,value,new RowBounds(startIndex,maxResults));
					String countKey ="";
					if(key!=null&&key.trim().length()>0)
					{
						countKey ="getCountE-"+key;
					}
					else
					{
						String name =entityName.substring(entityName.lastIndexOf(".")+1);
						countKey ="getCount-"+name ;
						// Only the default count strips ordering, and it matches " order by " in
						// lower case with single spaces. Example: filter " where CODE=? order by
						// NAME" becomes " where CODE=?" for "getCount-Order".
						if(filter.indexOf(" order by ")!=-1)
						{
							filter =filter.substring(0,filter.indexOf(" order by "));
							if(filter ==null||filter.trim().length()==0)
							{
								filter = "";
							}
							value.put("filter", filter);
						}
					}
					// The count statement may return any number.
					count =((Number)sqlSession.selectOne(countKey,value)).intValue();
					MyBatisThreadContext.setParameterMap(null);
					MyBatisThreadContext.setKey(null);
					dataList = new ArrayList();
					Iterator resultIter = result.iterator();
					while(resultIter.hasNext())
					{
						DataObject entity = DataObjectHelper.getDataObjectOfEntity(entityName);
				       	 if (entity==null)
			        	 {
			        		 DASException dase = new DASException("invalid entityName:"+entityName);
			        		 throw dase;
			        	 }
			        	 HashMap objValue = (HashMap)resultIter.next();
			        	 if(objValue!=null)
			        	 {
			        		 Iterator keyIter = objValue.keySet().iterator();
			        		 while(keyIter.hasNext())
			        		 {
			        			 String pName =(String)keyIter.next();
				        		 if (entity.getType().getProperty(pName)!=null)
				        		 {
				        			 entity.set(pName, objValue.get(pName));
				        		 }
			        		 }
			        	 }
						dataList.add(entity);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					throw e;
				}
				finally
				{
					if(sqlSession!=null)sqlSession.close();
					MyBatisThreadContext.setConnection(null);
					MyBatisThreadContext.setMybatisFlag(false);
				}
				
				// The count is boxed through its string form into the page total.
				Page page=new PageVO(dataList,startIndex,maxResults,new Integer(count+""));
				return page;
			}
			else
			{
				if(params!=null&&!(params instanceof Object[]))
				{
					DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[])params;
				Query query = getSession().createQuery(hql);
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						query.setParameter(i, paras[i]);
					}
				}
				query.setFirstResult(startIndex);
				query.setMaxResults(maxResults);
				
				if(AppContext.isQueryCached()) 
				{						
					query.setCacheable(true);					
				}
				List pageList=query.list();

				//得到符合表格数据条件的记录总数
				String lowerHql =hql.trim().toLowerCase();
				// Everything from the first "from " of the trimmed hql onward is kept and reused for
				// the count. This assumes no "from " inside the select list.
				String fromClause=hql.trim().substring(lowerHql.indexOf("from "));

				//先去掉order by 的东西
				lowerHql =fromClause.toLowerCase();
				// Example: "select o from Order o where o.a=? order by o.b" gives the from clause
				// "from Order o where o.a=? order by o.b". The ORDER part is cut after its leading
				// space, and the count hql becomes "select count(*) from Order o where o.a=? ".
				if(lowerHql.indexOf(" order ")!=-1)
				{
					int index = lowerHql.indexOf(" order ");
					String temp =lowerHql.substring(index+" order ".length()).trim();
					// The word after " order " must be "by" before anything is cut, so an alias or
					// property named "order" followed by something else is kept.
					if(temp.startsWith("by"))
					{
						fromClause =fromClause.substring(0,lowerHql.indexOf(" order ")+1);
					}
				}
				
				fromClause ="select count(*) "+fromClause;
				
				Query countQuery = getSession().createQuery(fromClause);
				// The count query gets the same positional parameters, which is correct only while
				// the removed order by part held no placeholders.
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						countQuery.setParameter(i, paras[i]);
					}
				}
				Object count = countQuery.uniqueResult();
				// uniqueResult's number, typically a Long, becomes an Integer through its string
				// form.
				Page page=new PageVO(pageList,startIndex,maxResults,new Integer(count+""));
				return page;
			}
		}catch (QuerySyntaxException syntaxError)
		{
			log.error("executeQuery error,hql:"+hql+",params:"+params+syntaxError.toString());
			DASException dase =new DASException("execute query error",DASException.QuerySyntaxProblem,syntaxError);
			throw dase;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			DASException dase =new DASException("execute query by page error,hql is incorrect:"+hql,DASException.ExecuteQueryPageErr,e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	/**
	 * Runs native SQL with positional parameters from 0 and returns Hibernate's raw rows, single
	 * values or Object[] per row, without mapping them to entities.
	 */
	public List querySQLList(String sql, Object[] params) throws DASException 
	{
		try 
		{
			SQLQuery query = getSession().createSQLQuery(sql);
			if(params != null) 
			{
				for (int i=0;i < params.length; i++) 
				{
					query.setParameter(i, params[i]);
				}
			}
			return query.list();
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute sql error",DASException.ExecuteSQLQueryErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}

	/**
	 * Runs native DML; the affected-row count is discarded and failures map to ExecuteSQLQueryErr.
	 */
	public void executeSQL(String sql, Object[] params) throws DASException
	{
		try 
		{
			SQLQuery query = getSession().createSQLQuery(sql);
			if(params != null) 
			{
				for (int i=0;i < params.length; i++) 
				{
					query.setParameter(i, params[i]);
				}
			}
			query.executeUpdate();
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute sql error",DASException.ExecuteSQLQueryErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}	

	/**
	 * Returns null for no rows, the single element for one row and the whole list for more.
	 * Example: "select id from t" over three rows gives a List of three ids, over one row just
	 * that id, so callers must check the type.
	 */
	public Object querySQLValue(String sql, Object params) throws DASException 
	{
		try 
		{
			if(params!=null&&!(params instanceof Object[]))
			{
				DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
				throw dase;
			}
			Object[] paras = (Object[])params;
			SQLQuery query = getSession().createSQLQuery(sql);
			if(params != null) 
			{
				for (int i=0;i < paras.length; i++) 
				{
					query.setParameter(i, paras[i]);
				}
			}
			List list=query.list();
			if(list==null||list.size()==0)
			{
				return null;
			}
			else if(list!=null&&list.size()>1)
			{
				return list;
			}
			return list.get(0);
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute sql error",DASException.ExecuteSQLQueryErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}	

	/**
	 * On the MyBatis path hql is a statement id, DataObject params are merged into the thread map,
	 * and Map params are not used. The flag is reset after the select while the thread connection
	 * stays set. Both paths use the same none, one or many return rule as querySQLValue.
	 */
	public Object queryValue(String hql, Object params) throws DASException 
	{
		SqlSession sqlSession = null;
		try 
		{
			boolean isMybatis = MyBatisThreadContext.isMybatis(); 
			if(isMybatis)
			{
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();
				Map value = MyBatisThreadContext.getParameterMap();
				if(value==null)
				{
					value = new HashMap();
				}
				if(params!=null&&params instanceof DataObject)
				{
					convertDO2Map((DataObject)params,value);
				}
				List list = sqlSession.selectList(hql,value);
				MyBatisThreadContext.setMybatisFlag(false);
				if(list==null||list.size()==0)
				{
					return null;
				}
				else if(list!=null&&list.size()>1)
				{
					return list;
				}
				return list.get(0);
			}
			else
			{
				if(params!=null&&!(params instanceof Object[]))
				{
					DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[])params;
				Query query = getSession().createQuery(hql);
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						query.setParameter(i, paras[i]);
					}
				}
				List list=query.list();
				if(list==null||list.size()==0)
				{
					return null;
				}
				else if(list!=null&&list.size()>1)
				{
					return list;
				}
				return  list.get(0);
			}
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute sql error",DASException.ExecuteSQLQueryErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		finally
		{
			if(sqlSession!=null)sqlSession.close();
		}
	}	
	/**
	 * Native SQL with offset and limit applied by Hibernate; for startIndex 0 and maxResults 50
	 * the first 50 rows are returned.
	 */
	public List querySQLPart(String sql, Object[] params, int startIndex,int maxResults) throws DASException 
	{
		try 
		{
			SQLQuery query = getSession().createSQLQuery(sql);
			if(params != null) 
			{
				for (int i=0;i < params.length; i++) 
				{
					query.setParameter(i, params[i]);
				}
			}
			query.setFirstResult(startIndex);
			query.setMaxResults(maxResults);
			return query.list();
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute sql error",DASException.ExecuteSQLQueryErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}
	/**
	 * On the MyBatis path hql is the update statement id, and the result is the affected-row count
	 * MyBatis reports. On the Hibernate path it is bulk HQL run with executeUpdate, which bypasses
	 * the session cache. The thread parameter map and key are not cleared here.
	 */
	public int executeUpdate(String hql, Object params) throws DASException
	{
		SqlSession sqlSession = null;
		try 
		{
			boolean isMybatis = MyBatisThreadContext.isMybatis(); 
			if(isMybatis)
			{
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();
				Map value = MyBatisThreadContext.getParameterMap();
				if(value==null)
				{
					value = new HashMap();
				}
				int count =0;				
				// Each element of a List runs the statement separately and the affected counts are
				// added together. Each DataObject element gets a new map, so no value of an earlier
				// element carries over to it.
				if(params!=null&&params instanceof List)
				{
					List list = (List)params;
					value = new HashMap();
					Iterator iter = list.iterator();
					while(iter.hasNext())
					{
						Object obj = iter.next();
						// Map elements are cast to HashMap, so another Map type fails here and
						// leaves as an ExecuteUpdateErr wrapping the ClassCastException.
						if(obj instanceof Map||obj instanceof DataObject)
						{
							if(obj instanceof DataObject)
							{
								value = new HashMap();
								convertDO2Map((DataObject)obj,value);
							}
							else if(obj instanceof Map)
							{
								value=(HashMap)obj;
							}
							int batchCount = sqlSession.update(hql,value);
							count =count+batchCount;
							continue;
						}
						else
						{
							// Any other element type stops the loop. Statements already run for
							// earlier elements are not undone here.
							DASException dase =new DASException("invalid parameters,please check it",DASException.ExecuteUpdateErr);
							throw dase;
						}
					}
					MyBatisThreadContext.setMybatisFlag(false);
					MyBatisThreadContext.setConnection(null);
					return count;
				}
				else if(params!=null&&params instanceof DataObject)
				{
					convertDO2Map((DataObject)params,value);
				}
				else if(params instanceof HashMap)
				{
					value = (HashMap)params;
				}
				count = sqlSession.update(hql,value);
				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
				return count;
			}
			else
			{
				if(params!=null&&!(params instanceof Object[]))
				{
					DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[])params;
				Query query = getSession().createQuery(hql);
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						query.setParameter(i, paras[i]);
					}
				}
				int result = query.executeUpdate();
				return result;
			}
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute update errror",DASException.ExecuteUpdateErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		finally
		{
			if(sqlSession!=null)sqlSession.close();
		}
	}	
	/**
	 * Mirrors executeUpdate for a single delete. On the MyBatis path hql is a delete statement id
	 * and DataObject or HashMap params are handled as in the single-object update. The Hibernate
	 * path runs bulk HQL and returns the affected-row count.
	 */
	public int executeDelete(String hql, Object params) throws DASException
	{
		SqlSession sqlSession = null;
		try 
		{
			boolean isMybatis = MyBatisThreadContext.isMybatis(); 
			if(isMybatis)
			{
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();
				Map value = MyBatisThreadContext.getParameterMap();
				if(value==null)
				{
					value = new HashMap();
				}
				if(params!=null&&params instanceof DataObject)
				{
					convertDO2Map((DataObject)params,value);
				}
				else if(params instanceof HashMap)
				{
					value=(HashMap)params;
				}
				int count = sqlSession.delete(hql,value);
				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
				return count;
			}
			else
			{
				if(params!=null&&!(params instanceof Object[]))
				{
					DASException dase =new DASException("invalid parameters, not array",DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[])params;
				Query query = getSession().createQuery(hql);
				if(params != null) 
				{
					for (int i=0;i < paras.length; i++) 
					{
						query.setParameter(i, paras[i]);
					}
				}
				int result = query.executeUpdate();
				return result;
			}
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("execute update errror",DASException.ExecuteUpdateErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		finally
		{
			if(sqlSession!=null)sqlSession.close();
		}
	}	
	
	/**
	 * Uses Session.get, so a missing row gives null instead of an uninitialized proxy.
	 */
	public Object load(Serializable id, String entityname) throws DASException 
	{
		Session session = getSession();
		try 
		{
			Object o = session.get(entityname, id);
			return o;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("load entity errror",DASException.LoadObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}
	
	/**
	 * Loads as load does, then forces each named lazy property of a DataObject result to be
	 * initialized while the session is open. Other result types are returned without initializing
	 * anything.
	 */
	public Object load(Serializable id, String entityname, String[] properties) 
		throws DASException 
	{
		Session session = getSession();
		
		try
		{
			Object o = session.get(entityname, id);
			
			if (o != null && o instanceof DataObject) 
			{
				DataObject result = (DataObject)o;
				for (String property : properties) 
				{
					Hibernate.initialize(result.get(property));
				}
			}
			return o;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("load entity error",DASException.LoadObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}
	
	/**
	 * On the MyBatis path the thread key is the insert statement id, and a List param inserts each
	 * element separately. On the Hibernate path the object is saved in the session.
	 * ConstraintViolationException and TransientObjectException map to PrimaryKeyConflict,
	 * everything else to SaveObjectErr.
	 */
	public void save(Object params) throws DASException 
	{
		SqlSession sqlSession = null;
		try
		{
			boolean isMybatis = MyBatisThreadContext.isMybatis();
			String key=MyBatisThreadContext.getKey();
			if(isMybatis)
			{
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();
				Map value = MyBatisThreadContext.getParameterMap();
				if(value==null)
				{
					value = new HashMap();
				}
				// Each list element is inserted with the thread key as the statement id, each
				// DataObject from a new map. The Map check above accepts any Map, but only a HashMap
				// is used; other Map types re-insert the previous value.
				if(params!=null&&params instanceof List)
				{
					List list = (List)params;
					value = new HashMap();
					Iterator iter = list.iterator();
					while(iter.hasNext())
					{
						Object obj = iter.next();
						if(obj instanceof Map||obj instanceof DataObject)
						{
							if(obj instanceof DataObject)
							{
								value = new HashMap();
								convertDO2Map((DataObject)obj,value);
							}
							else if(obj instanceof HashMap)
							{
								value = (HashMap)obj;
							}
						}
						else
						{
							DASException dase =new DASException("invalid parameters,please check it",DASException.ExecuteUpdateErr);
							throw dase;
						}
						sqlSession.insert(key,value);
					}
				}
				else
				{
					// A single DataObject is merged into the thread parameter map and a HashMap
					// replaces it, as in executeUpdate.
					if(params!=null&&params instanceof DataObject)
					{
						convertDO2Map((DataObject)params,value);
					}
					else if(params instanceof HashMap)
					{
						value=(HashMap)params;
					}
					sqlSession.insert(key,value);
				}
				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
			}
			else
			{
				getSession().save(params);
			}
		}
		catch (ConstraintViolationException violation)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,violation);
			log.error(dase.toString(),violation);
			throw dase;
		}
		catch(TransientObjectException transientError)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,transientError);
			log.error(dase.toString(),transientError);
			throw dase;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("save entity error",DASException.SaveObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		finally
		{
			if(sqlSession!=null)sqlSession.close();
		}
	}
	/**
	 * On the MyBatis path each element becomes a map and the whole list is passed once, as one
	 * parameter, to the statement named by the thread key. That statement must iterate the list
	 * itself, and it runs on a BATCH executor. On the Hibernate path each element is saved in
	 * turn.
	 */
	public void saveBatch(List params) throws DASException 
	{
		SqlSession sqlSession = null;
		try
		{
			boolean isMybatis = MyBatisThreadContext.isMybatis();
			String key=MyBatisThreadContext.getKey();
			if(isMybatis)
			{
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH);
				List list = new ArrayList();
				Iterator iter = params.iterator();
				while(iter.hasNext())
				{
					Object obj = iter.next();
					if(obj instanceof Map||obj instanceof DataObject)
					{
						if(obj instanceof DataObject)
						{
							Map value = new HashMap();
							convertDO2Map((DataObject)obj,value);
							list.add(value);
						}
						else
						{
							list.add(obj);
						}
					}
					else
					{
						DASException dase =new DASException("invalid parameters,please check it",DASException.ExecuteUpdateErr);
						throw dase;
					}
				}
				// selectList is used to run the statement; its result is discarded.
				sqlSession.selectList(key,list);
				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
			}
			else
			{
				Iterator iter = params.iterator();
				while(iter.hasNext())
				{
					Object obj = iter.next();
					getSession().save(obj);
				}
			}
		}
		catch (ConstraintViolationException violation)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,violation);
			log.error(dase.toString(),violation);
			throw dase;
		}
		catch(TransientObjectException transientError)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,transientError);
			log.error(dase.toString(),transientError);
			throw dase;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("save entity error",DASException.SaveObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		finally
		{
			if(sqlSession!=null)sqlSession.close();
		}
	}
	/**
	 * Same shape as saveBatch: on the MyBatis path the converted list is passed once to the
	 * thread-key statement on a BATCH executor. On the Hibernate path each element is reattached
	 * with update. Failures other than the two conflict types map to UpdateObjectErr.
	 */
	public void updateBatch(List params) throws DASException 
	{
		SqlSession sqlSession = null;
		try
		{
			boolean isMybatis = MyBatisThreadContext.isMybatis();
			String key=MyBatisThreadContext.getKey();
			if(isMybatis)
			{
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);
				String dbType = getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory  = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH);
				Map value = MyBatisThreadContext.getParameterMap();
				if(value==null)
				{
					value = new HashMap();
				}
				List list = new ArrayList();
				Iterator iter = params.iterator();
				while(iter.hasNext())
				{
					Object obj = iter.next();
					if(obj instanceof Map||obj instanceof DataObject)
					{
						if(obj instanceof DataObject)
						{
							value = new HashMap();
							convertDO2Map((DataObject)obj,value);
							list.add(value);
						}
						else
						{
							list.add(obj);
						}						
					}
					else
					{
						DASException dase =new DASException("invalid parameters,please check it",DASException.ExecuteUpdateErr);
						throw dase;
					}
				}
				sqlSession.selectList(key,list);
				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
			}
			else
			{
				Iterator iter = params.iterator();
				while(iter.hasNext())
				{
					Object obj = iter.next();
					getSession().update(obj);
				}
			}
		}
		catch (ConstraintViolationException violation)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,violation);
			log.error(dase.toString(),violation);
			throw dase;
		}
		catch(TransientObjectException transientError)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,transientError);
			log.error(dase.toString(),transientError);
			throw dase;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("save entity error",DASException.UpdateObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		finally
		{
			if(sqlSession!=null)sqlSession.close();
		}
	}
	
	/**
	 * DataObjects are passed with the entity name from DASHelper so Hibernate resolves their
	 * mapping by name; other objects go by class.
	 */
	public void saveOrUpdate(Object o)throws DASException 
	{
		Session session = getSession();
		try	
		{
			if(o instanceof DataObject)
			{
				String entityname = DASHelper.getEntityName((DataObject)o);
				session.saveOrUpdate(entityname, o);
			}
			else
			{
				getSession().saveOrUpdate(o);
			}
		}
		catch (ConstraintViolationException violation)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,violation);
			log.error(dase.toString(),violation);
			throw dase;
		}
		catch(TransientObjectException transientError)
		{
			DASException dase =new DASException("save entity error",DASException.PrimaryKeyConflict,transientError);
			log.error(dase.toString(),transientError);
			throw dase;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("save or update entity error",DASException.SaveOrUpdateObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}
	
	/**
	 * Reattaches a detached object by entity name or by class. ObjectNotFoundException maps to
	 * EntityNoExist.
	 */
	public void update(Object o) throws DASException
	{
		Session session = getSession();
		try	
		{
			if (o instanceof DataObject) 
			{				
				String entityname = DASHelper.getEntityName((DataObject)o);
				session.update(entityname, o);
			} 
			else 
			{
				getSession().update(o);
			}
		}
		catch (ObjectNotFoundException notFound) 
		{
			DASException dase =new DASException("update entity error",DASException.EntityNoExist,notFound);
			log.error(dase.toString(),notFound);
			throw dase;
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("update entity error",DASException.UpdateObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}
	
	/**
	 * Adds a mapping resource to conf. The routing checks see the new mapping at once, but a
	 * SessionFactory already built does not, so resources are added before intialize.
	 */
	public void addResource(String filepath) throws DASException 
	{
		try 
		{
			conf.addResource(filepath);
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("the resource file is incorrect:"+filepath,DASException.ResourceFileFormatErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}

	/**
	 * Writes pending session changes to the database; exceptions pass through unwrapped.
	 */
	public void flush()throws DASException 
	{
		getSession().flush();
	}

	/**
	 * Reloads the object's state from the database, overwriting unsaved changes in it.
	 */
	public void refresh(Object o)throws DASException
	{
		try 
		{
			getSession().refresh(o);
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("refresh entity error",DASException.RefreshObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}

	/**
	 * Makes the object persistent by entity name or by class. Failures map to SaveObjectErr.
	 */
	public void persist(Object o) throws DASException 
	{
		Session session = getSession();
		try 
		{
			if (o instanceof DataObject) 
			{
				String entityname = DASHelper.getEntityName((DataObject)o);
				session.persist(entityname, o);
			}
			else 
			{
				getSession().persist(o);
			}
		}
		catch (Exception e)
		{
			DASException dase =new DASException("persist entity error",DASException.SaveObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}

	/**
	 * Copies the object's state onto the session's managed instance and returns that instance;
	 * callers continue with the returned object, not the argument.
	 */
	public Object merge(Object o) throws DASException  
	{
		Session session = getSession();
		try 
		{
			if (o instanceof DataObject) 
			{
				String entityname = DASHelper.getEntityName((DataObject)o);
				return session.merge(entityname, o);
			}
			else 
			{
				return getSession().merge(o);
			}
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("merge entity error",DASException.SaveObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
	}

	public Configuration getConfiguration() 
	{
		return this.conf;
	}
	/**
	 * Prepares hql for MyBatis by removing the " as o" alias and replacing "o.<property>" with the
	 * mapped column name. The alias is found case-insensitively; other aliases are not recognised.
	 * Example: "from com.x.Order as o" ends with the alias and returns "from com.x.Order " without
	 * any column replacement.
	 */
	private String convertHql(String hql)
	{
		if(hql==null)
		{
			return hql;
		}
		//判断是否存在as o
		hql=hql.trim();
		String hql2 =hql.trim().toLowerCase();
		// The index is found in the lower-cased copy and used to cut the trimmed text.
		int index = hql2.indexOf(" as o ");
		// The cut keeps the space before " as o " and adds another, so "from A as o where o.x=?"
		// becomes "from A  where o.x=?".
		if(index>0)
		{
			hql=hql.substring(0,index+1)+" "+hql.substring(index+6);
		}
		else
		{
			if(hql2.endsWith(" as o"))
			{
				index = hql2.indexOf(" as o");
				hql=hql.substring(0,index+1);
				return hql;
			}
		}
		//解析hql语句，查询出来的是colProperty
		Map mapping = getColumMappings(hql);
		Iterator iter = mapping.keySet().iterator();
		// The space added here lets a property that ends the hql be replaced as one followed by a
		// space is; it is cut off again at the end.
		hql=hql+" ";
		while(iter.hasNext())
		{
			String key =(String)iter.next();
			String colName =(String)mapping.get(key);
			// A property is only replaced when it is followed by a space, comma, "=" or ")". This
			// keeps "o.name" from matching inside "o.nameCode"; one followed by any other
			// character is left unchanged.
			if(hql.indexOf("o."+key+" ")>=0)
			{
				hql=hql.replaceAll("o."+key+" ",colName+" ");
			}
			if(hql.indexOf("o."+key+",")>=0)
			{
				hql=hql.replaceAll("o."+key+",",colName+",");
			}
			if(hql.indexOf("o."+key+"=")>=0)
			{
				hql=hql.replaceAll("o."+key+"=",colName+"=");
			}
			//查找o.key)
			String value ="o."+key+")";
			int start = hql.indexOf(value);
			while(start>=0)
			{
				hql=hql.substring(0,start)+colName+")"+hql.substring(start+value.length());
				start= hql.indexOf(value);
			}
		}
		// Removes the space appended before the loop.
		hql=hql.substring(0,hql.length()-1);
		return hql;
	}
	    
    
    /**
     * Maps each property name of the entity to its first column, then adds the identifier columns
     * under the identifier name. The configuration comes from DASAgent's service for the entity,
     * which need not be this instance's conf. With a multi-column identifier the last column wins,
     * e.g. id over A and B maps to B.
     */
    private Map getColumMappings(String hql)
    {
    	String entityName = DASHelper.getEntityName(hql);
    	DASService dass = DASAgent.getDASService();
		Configuration conf = dass.getConfiguration(entityName);
		PersistentClass pCls =conf.getClassMapping(entityName);
		//得到该实体的所有配置的属性
		Iterator pIte = pCls.getPropertyIterator();
		HashMap colNames = new HashMap();
		while (pIte.hasNext())
		{  
			Property property =(Property)pIte.next();
			String pName = property.getName();  
			Iterator colIter = property.getColumnIterator();
			// Properties without a column, such as formula-mapped ones, get no entry and so are
			// not rewritten by convertHql.
			if (colIter.hasNext()) 
			{
		        Column col = (Column)colIter.next();
		        colNames.put(pName,col.getName());
			}
		}
		Property identifierProperty =pCls.getIdentifierProperty();
		Iterator kIte = identifierProperty.getColumnIterator();
		while (kIte.hasNext()) 
		{
	        Column col = (Column)kIte.next();
	        colNames.put(identifierProperty.getName(),col.getName());
		}
		return colNames;
    }
    
    /**
     * Adds every non-null property of the DataObject to the map under its property name. Null
     * values are skipped, so entries already in the map remain. A property whose get throws is
     * skipped and the rest are still copied.
     */
    private void convertDO2Map(DataObject dataObj,Map map)
	{
    	List pros = dataObj.getType().getProperties();
		Iterator iter = pros.iterator();
		while(iter.hasNext())
		{
			commonj.sdo.Property pro = (commonj.sdo.Property)iter.next();
			Object value;
			try 
			{
				value = dataObj.get(pro.getName());
				if(value!=null)
				{
					map.put(pro.getName(), value);
				}
			} 
			catch (Exception e) 
			{
				continue;
			}	
		}
	}
	/**
	 * Runs the MyBatis statement on this session's connection, so it is part of the caller's
	 * transaction.
	 */
	public void executeBySqlId(String sqlId, Map value) throws DASException 
	{
		SqlSession sqlSession = null;
		try
		{
			MyBatisThreadContext.setConnection(getSession().connection());
			MyBatisThreadContext.setDBType(getDBType());
			sqlSession = MyBatisUtil.getSqlSessionFactory().openSession();
			// A null map is replaced by an empty HashMap; the statement runs through selectList
			// and its result is discarded.
			sqlSession.selectList(sqlId, value == null ? new HashMap() : value);
			// The flag and connection are reset only after a successful run; on failure they stay
			// set and only the session is closed.
			MyBatisThreadContext.setMybatisFlag(false);
			MyBatisThreadContext.setConnection(null);
		}
		catch (Exception e) 
		{
			DASException dase =new DASException("save entity error",DASException.SaveObjectErr,e);
			log.error(dase.toString(),e);
			throw dase;
		}
		finally
		{
			if(sqlSession!=null)sqlSession.close();
		}
	}
}
