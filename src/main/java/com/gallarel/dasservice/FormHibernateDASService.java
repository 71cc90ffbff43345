/*
 * Runs entity and query operations either through the current Hibernate Session or through MyBatis
 * statements on that session's JDBC connection. The MyBatis path is taken when the per-thread
 * MyBatisThreadContext flag is set or, for list, object and page queries, when FormContainer
 * registers the HQL's entity as a query entity. Callers stage the flag, a statement key and a
 * parameter map in that context beforehand. MyBatis rows come back as maps and are copied into new
 * DataObjects of the entity type, while the Hibernate path binds an Object[] to positional
 * parameters. All instances share one static SessionFactory, rebuilt by instantiate once mapping
 * files have been added.
 */
package com.gallarel.dasservice;

import com.gallarel.app.api.AppContext;
import com.gallarel.app.api.Page;
import com.gallarel.app.api.helper.DataObjectHelper;
import com.gallarel.app.api.model.PageVO;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.extention.DBHelper;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.model.FormContainer;
import com.gallarel.mybatis.MyBatisThreadContext;
import com.gallarel.mybatis.MyBatisUtil;
import com.gallarel.web.engine.util.CommonUtil;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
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
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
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
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

/**
 * 数据访问服务类，支持 Hibernate 与 MyBatis 两种访问方式
 */
public class FormHibernateDASService implements ServiceInterface {

	/**
	 * The Spring bean's Configuration, which every instance takes in its constructor.
	 */
	Configuration conf = new Configuration();
	/**
	 * Shared by all instances. The constructor and the getters assign it only while it is still
	 * null; instantiate replaces it with a factory that has the new mappings.
	 */
	private static SessionFactory sf = null;
	/**
	 * Named DASService; most failure branches log through it before wrapping the cause in a
	 * DASException.
	 */
	private Log log = LogFactory.getLog("DASService");

	/**
	 * The "&" prefix makes Spring return the LocalSessionFactoryBean itself rather than the
	 * SessionFactory it produces, which is how the Configuration is reached. The product is
	 * fetched only while the static field is still null, so a factory already built by instantiate
	 * is kept when later instances are created.
	 */
	public FormHibernateDASService() {
		LocalSessionFactoryBean configBean = (LocalSessionFactoryBean) SpringAdapter.getBean("&sessionFactory");
		conf = configBean.getConfiguration();
		if (sf == null) {
			sf = (SessionFactory) SpringAdapter.getBean("sessionFactory");
		}
	}

	/**
	 * Recompiles the factory bean's Configuration and builds a new SessionFactory from it, which
	 * is then handed out, so that mappings added through addEntityFile take effect.
	 */
	public void instantiate() {
		LocalSessionFactoryBean sessionFactoryBean = (LocalSessionFactoryBean) SpringAdapter.getBean("&sessionFactory");
		Configuration configuration = sessionFactoryBean.getConfiguration();
		// buildMappings compiles the mapping documents queued by addInputStream before the factory
		// is built; the new factory replaces the static one, so getSession on every instance uses
		// it from then on.
		configuration.buildMappings();
		sf = configuration.buildSessionFactory();
	}

	@SuppressWarnings("rawtypes")
	public void addConfigureFile(InputStream in) throws DASException {
		if (in == null)
			return;

		SAXReader sax = new SAXReader(); // 创建一个SAXReader对象
		Document doc = null;
		try {

			doc = sax.read(in); // 获取文档的对象
		} catch (DocumentException e) {

			DASException dase = new DASException("the format of configration is incorrect",
					DASException.CongigureFileFormatErr, e);

			throw dase;
		}

		Element root = doc.getRootElement(); // 获取根节点
		Iterator it = root.elements().iterator();
		while (it.hasNext()) {
			Element service = (Element) it.next();
			if (!service.getName().equals("dataservice")) { // 只处理 dataservice 节点
				continue;
			}

			// A dataservice without a dabasource child, or whose text is blank after trimming, is
			// skipped before its mappings are looked at.
			Element datasource = service.element("dabasource");
			if (datasource == null)
				continue;
			String dataSourceName = datasource.getTextTrim();
			if (dataSourceName == null || dataSourceName.trim().length() <= 0)
				continue;

			Element maps = service.element("mappings");

			// A dataservice that has a data source but no "mappings" element has nothing to map.
			if (maps == null)
				continue;
			List resources = maps.elements("value");
			Iterator it1 = resources.iterator();
			while (it1.hasNext()) {
				Element resource = (Element) it1.next();
				String entityPath = resource.getTextTrim();

				String resourceFilePath = entityPath;

				// 非 commonservice/、foundation/ 开头的路径加上源码根目录，foundation/ 开头的路径加上资源根目录
				String srcPrefix = MFormContext.getFormProperties().getRootSrc();
				// Worked example with a source root of /app/src: order/Order.hbm.xml becomes
				// /app/src/order/Order.hbm.xml; foundation/Base.hbm.xml takes the resource root
				// instead; commonservice/X.hbm.xml is kept as written and resolved against the
				// working directory. With an empty source root, only foundation/ paths get a
				// prefix.
				if (!CommonUtil.isNullOrEmpty(resourceFilePath)
						&& (!(resourceFilePath.startsWith("commonservice/") || resourceFilePath.startsWith("foundation/")))
						&& !CommonUtil.isNullOrEmpty(srcPrefix)) {
					resourceFilePath = srcPrefix + "/" + resourceFilePath;
				}
				else if (!CommonUtil.isNullOrEmpty(resourceFilePath) && resourceFilePath.startsWith("foundation/")) {

					srcPrefix = MFormContext.getFormProperties().getResourceRoot();
					resourceFilePath = srcPrefix + "/" + resourceFilePath;
				}

				log.info("init data service component:" + resourceFilePath);
				System.out.println("init data service component:" + resourceFilePath);
				// A listed file that cannot be opened is printed and skipped, so the remaining
				// mapping files of this and later dataservice entries are still added.
				File file = new File(resourceFilePath);
				InputStream fis;
				try {
					fis = new FileInputStream(file);
					this.addEntityFile(fis);
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Opens the named file and parses it through the stream overload. A DASException from parsing
	 * is logged with the path and rethrown unchanged; any other failure, such as a missing file,
	 * is rethrown as CongigureFileNotFound. The stream is closed on every path, and an error while
	 * closing is ignored.
	 */
	public void addConfigureFile(String configureFile) throws DASException {

		InputStream fis = null;
		try {
			File file = new File(configureFile);
			fis = new FileInputStream(file);
			this.addConfigureFile(fis);

		}
		catch (DASException e1) {
			log.error(e1.toString() + ",the config file is:" + configureFile);
			throw e1;
		}
		catch (Exception e) {
			e.printStackTrace();
			DASException dase = new DASException("can not find the config file:" + configureFile,
					DASException.CongigureFileNotFound, e);
			log.error(dase.toString());

			throw dase;
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception e) {

				}
				fis = null;
			}

		}

	}

	/**
	 * Queues one mapping document on the Spring factory bean's Configuration. An existing
	 * SessionFactory does not see it until instantiate builds a new one; a null stream is ignored.
	 */
	void addEntityFile(InputStream in) throws DASException {
		if (in == null)
			return;

		LocalSessionFactoryBean sessionFactoryBean = (LocalSessionFactoryBean) SpringAdapter.getBean("&sessionFactory");
		Configuration configuration = sessionFactoryBean.getConfiguration();
		configuration.addInputStream(in);
	}

	@Override
	public void addResource(String filepath) throws DASException {
		try {
			conf.addResource(filepath);
		}
		catch (Exception e) {

			DASException dase = new DASException("the resource file is incorrect:" + filepath,
					DASException.ResourceFileFormatErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public void delete(Object o) throws DASException {
		try {
			if (o instanceof DataObject) {
				String entityName = DASHelper.getEntityName((DataObject) o);
				getSession().delete(entityName, o);
			}
			else {
				getSession().delete(o); // 删除该对象
			}
		}
		catch (ObjectNotFoundException e2) {

			DASException dase = new DASException("update entity error", DASException.EntityNoExist, e2);
			log.error(dase.toString(), e2);

			throw dase;

		}
		catch (ObjectDeletedException e) {
			DASException dase = new DASException("delete entity error", DASException.DeleteObjectFailure, e);
			log.error(dase.toString(), e);
			throw dase;
		}
		catch (Exception e) {
			DASException dase = new DASException("delete entity error", DASException.DeleteObjectFailure, e);
			log.error(dase.toString(), e);
			throw dase;
		}

	}

	@Override
	public void detach(Object o) {
		getSession().evict(o);
	}

	@Override
	public boolean isQueryObject(String entityName) {
		// 查看是否在对应的服务中找到对应的entity,如果找到则是查询语句转换
		boolean isQueryObj = FormContainer.getInstance().getQueryEntityPros().containsKey(entityName);
		if (isQueryObj)
			return true;
		else
			return false;
	}

	@Override
	public List executeQuery(String hql, Object params) throws DASException {
		Session s = getSession();
		String entityName = DASHelper.getEntityName(hql);
		boolean isMybatis = MyBatisThreadContext.isMybatis();

		// DASHelper reads the entity name out of the HQL, and that name decides the route and, on
		// the MyBatis path, the statement id and the DataObject type of each row.
		if (isMybatis || isQueryObject(entityName)) {
			// Mapped properties are rewritten to column names before the filter is cut out of the
			// text, so the filter reaches the MyBatis statement in column terms.
			hql = convertHql(hql);
			// MyBatis runs on the Hibernate session's own JDBC connection, so its statements run
			// within whatever transaction that connection is in. The connection and database type
			// are placed in the thread context before the SqlSession is opened, and the connection
			// is cleared again in the finally block.
			Connection conn = getSession().connection();
			MyBatisThreadContext.setConnection(conn);

			String dbType = this.getDBType();

			MyBatisThreadContext.setDBType(dbType);
			SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();

			SqlSession sqlSession = sqlSessionFactory.openSession();
			List dataList = null;
			try {
				// Parameters start from the map staged in the thread context, or an empty one. A
				// DataObject adds its non-null properties on top; a Map replaces the staged map
				// entirely and must be a HashMap, since anything else fails the cast and surfaces
				// as ExecuteQueryErr. Other parameter types are ignored.
				Map value = MyBatisThreadContext.getParameterMap();
				if (value == null)
					value = new HashMap();
				if (params != null && (params instanceof DataObject)) {
					this.convertDO2Map((DataObject) params, value);
				}
				else if (params != null && (params instanceof Map)) {
					value = (HashMap) params;
				}

				// The filter is everything after the first occurrence of the entity name. Example:
				// "com.x.Order where STATUS = 1 order by ID" with entity com.x.Order yields "
				// where STATUS = 1 order by ID", passed as the filter entry; an HQL that is only
				// the entity name gives an empty filter.
				int index = hql.indexOf(entityName);
				String filter = hql.substring(index + entityName.length());
				if (filter == null || filter.trim().length() == 0)
					filter = "";

				value.put("filter", filter);
				// Statement id: a staged key k selects "getListE-k"; without one, entity
				// com.x.Order selects "getList-Order", the name after the last dot.
				String key = MyBatisThreadContext.getKey();
				String selectKey = "";
				if (key != null && key.trim().length() > 0) {
					selectKey = "getListE-" + key;
				}
				else {
					String name = entityName.substring(entityName.lastIndexOf(".") + 1);
					selectKey = "getList-" + name;
				}

				List result = sqlSession.selectList(selectKey, value);
				// The staged map and key are cleared only after a successful select; if the select
				// throws, they remain set for the next call on this thread.
				MyBatisThreadContext.setParameterMap(null);
				MyBatisThreadContext.setKey(null);
				dataList = new ArrayList();
				Iterator iter = result.iterator();
				while (iter.hasNext()) {
					// A fresh DataObject is created per row; a null one means the entity name has
					// no data-object type, and the exception is wrapped as ExecuteQueryErr below.
					// Only row keys that exactly match a property name are copied: a row {ID=7,
					// name=a} for a type with just name sets name and drops ID.
					DataObject entity = DataObjectHelper.getDataObjectOfEntity(entityName);
					if (entity == null) {
						DASException dase = new DASException("invalid entityName:" + entityName);
						throw dase;
					}

					HashMap objValue = (HashMap) iter.next();
					if (objValue != null) {
						Iterator iter1 = objValue.keySet().iterator();
						while (iter1.hasNext()) {
							String pName = (String) iter1.next();
							if (entity.getType().getProperty(pName) != null) {
								entity.set(pName, objValue.get(pName));
							}
						}
					}
					dataList.add(entity);

				}
			}
			catch (Exception e) {
				e.printStackTrace();
				DASException dase = new DASException("execute query error", DASException.ExecuteQueryErr, e);
				log.error(dase.toString(), e);
				throw dase;
			}
			finally {
				// Runs on success and failure: the session is closed, and the connection and the
				// MyBatis flag are cleared, so a later call on this thread takes the Hibernate
				// path unless the flag is set again.
				sqlSession.close();
				MyBatisThreadContext.setConnection(null);
				MyBatisThreadContext.setMybatisFlag(false);
			}

			return dataList;
		}
		else {
			try {
				// The Hibernate path accepts only null or an Object[]; the InvalidParameters
				// exception thrown here is caught by the generic handler below and reaches the
				// caller as ExecuteQueryErr with it as the cause. Elements bind to positional
				// parameters from index 0, so the first ? receives params[0].
				if (params != null && !(params instanceof Object[])) {
					DASException dase = new DASException("invalid parameters, not array",
							DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[]) params;
				Query query = s.createQuery(hql);
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query.setParameter(i, paras[i]);
					}
				}
				// Caching is switched on per query, and only when AppContext enables it.
				if (AppContext.isQueryCached()) {
					
					query.setCacheable(true);
				}
				

				return query.list();
			}
			catch (QuerySyntaxException e2) {
				if (log.isDebugEnabled()) {
					e2.printStackTrace();
				}
				log.error("executeQuery error,hql:" + hql + ",params:" + params, e2);

				DASException dase = new DASException("execute query error", DASException.QuerySyntaxProblem, e2);
				throw dase;
			}
			catch (Exception e) {
				e.printStackTrace();
				log.error("executeQuery error,hql:" + hql + ",params:" + params, e);

				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				DASException dase = new DASException("execute query error", DASException.ExecuteQueryErr, e);
				throw dase;
			}
		}

	}

	@Override
	public Object queryObject(String hql, Object params) throws DASException {
		Session s = getSession();
		String entityName = DASHelper.getEntityName(hql);
		boolean isMybatis = MyBatisThreadContext.isMybatis();

		if (isMybatis || isQueryObject(entityName)) {
			hql = convertHql(hql);
			Connection conn = getSession().connection();
			MyBatisThreadContext.setConnection(conn);

			String dbType = this.getDBType();

			MyBatisThreadContext.setDBType(dbType);

			SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();

			SqlSession sqlSession = sqlSessionFactory.openSession();
			try {
				try {
					Map value = MyBatisThreadContext.getParameterMap();
					if (value == null)
						value = new HashMap();

					if (params != null && (params instanceof DataObject)) {
						this.convertDO2Map((DataObject) params, value);
					}
					else if (params != null && (params instanceof Map)) {
						value = (HashMap) params;
					}

					int index = hql.indexOf(entityName);
					String filter = hql.substring(index + entityName.length());
					if (filter == null || filter.trim().length() == 0)
						filter = "";

					value.put("filter", filter);
					String key = MyBatisThreadContext.getKey();
					String selectKey = "";
					if (key != null && key.trim().length() > 0) {
						selectKey = "getListE-" + key;
					}
					else {
						String name = entityName.substring(entityName.lastIndexOf(".") + 1);
						selectKey = "getList-" + name;
					}

					List result = sqlSession.selectList(selectKey, value);
					MyBatisThreadContext.setParameterMap(null);
					MyBatisThreadContext.setKey(null);
					DataObject entity = null;
					// The row map is turned into a DataObject only when at least one row came
					// back; later rows are ignored.
					if (result != null && result.size() > 0) {
						entity = DataObjectHelper.getDataObjectOfEntity(entityName);
						if (entity == null) {
							DASException dase = new DASException("invalid entityName:" + entityName);
							throw dase;
						}

						HashMap objValue = (HashMap) result.get(0);
						if (objValue != null) {
							Iterator iter1 = objValue.keySet().iterator();
							while (iter1.hasNext()) {
								String pName = (String) iter1.next();
								if (entity.getType().getProperty(pName) != null) {
									entity.set(pName, objValue.get(pName));
								}
							}
						}
					}
					else {
						return null;
					}

					return entity;
				}
				catch (Exception e) {
					if (log.isDebugEnabled()) {
						e.printStackTrace();
					}
					DASException dase = new DASException("execute query error", DASException.ExecuteQueryErr, e);
					log.error(dase.toString(), e);
					throw dase;
				}
			}
			finally {
				sqlSession.close();
				MyBatisThreadContext.setConnection(null);
				MyBatisThreadContext.setMybatisFlag(false);
			}
		}
		else {
			try {
				if (params != null && !(params instanceof Object[])) {
					DASException dase = new DASException("invalid parameters, not array",
							DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[]) params;
				Query query = s.createQuery(hql);
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query.setParameter(i, paras[i]);
					}
				}

				if (AppContext.isQueryCached()) {
					query.setCacheable(true);
				}
				// Only the first element is returned; with several matches, the ordering of the
				// HQL decides which one.
				List list = query.list();
				if (list == null || list.size() <= 0)
					return null;
				else
					return list.get(0);

			}
			catch (QuerySyntaxException e2) {
				if (log.isDebugEnabled()) {
					e2.printStackTrace();
				}
				log.error("executeQuery error,hql:" + hql + ",params:" + params, e2);

				DASException dase = new DASException("execute query error", DASException.QuerySyntaxProblem, e2);
				throw dase;
			}
			catch (Exception e) {
				e.printStackTrace();
				log.error("executeQuery error,hql:" + hql + ",params:" + params, e);
				e.printStackTrace();
				DASException dase = new DASException("execute query error", DASException.ExecuteQueryErr, e);
				throw dase;
			}
		}

	}

	@Override
	public void executeQueryForUpdate(String hql, Object[] params) throws DASException {
		Session s = getSession();
		try {
			Query query = s.createQuery(hql);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					query.setParameter(i, params[i]);
				}
			}
			// The lock is taken for every alias of the query.
			query.setLockOptions(new LockOptions(LockMode.UPGRADE));
			query.list();
		}
		catch (Exception e) {
			log.error("executeQuery error,hql:" + hql + ",params:" + params + e.toString());
			e.printStackTrace();
			DASException dase = new DASException("execute query error", DASException.ExecuteQueryErr, e);
			throw dase;
		}
	}

	@Override
	public List executeQuery(String hql, Object params, int startIndex, int maxResults) throws DASException {
		try {
			String entityName = DASHelper.getEntityName(hql);
			boolean isMybatis = MyBatisThreadContext.isMybatis();

			if (isMybatis || isQueryObject(entityName)) {
				hql = convertHql(hql);
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();

				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();

				SqlSession sqlSession = sqlSessionFactory.openSession();
				List dataList = null;
				try {
					Map value = MyBatisThreadContext.getParameterMap();
					if (value == null)
						value = new HashMap();

					if (params != null && (params instanceof DataObject)) {
						this.convertDO2Map((DataObject) params, value);
					}
					else if (params != null && (params instanceof Map)) {
						value = (HashMap) params;
					}

					int index = hql.indexOf(entityName);
					String filter = hql.substring(index + entityName.length());
					if (filter == null || filter.trim().length() == 0)
						filter = "";

					value.put("filter", filter);
					String key = MyBatisThreadContext.getKey();
					String selectKey = "";
					if (key != null && key.trim().length() > 0) {
						selectKey = "getListE-" + key;
					}
					else {
						String name = entityName.substring(entityName.lastIndexOf(".") + 1);
						selectKey = "getList-" + name;
					}
					List result = sqlSession.selectList(selectKey, value, new RowBounds(startIndex, maxResults));
					MyBatisThreadContext.setParameterMap(null);
					MyBatisThreadContext.setKey(null);
					dataList = new ArrayList();
					Iterator iter = result.iterator();
					while (iter.hasNext()) {
						DataObject entity = DataObjectHelper.getDataObjectOfEntity(entityName);
						if (entity == null) {
							DASException dase = new DASException("invalid entityName:" + entityName);
							throw dase;
						}

						HashMap objValue = (HashMap) iter.next();
						if (objValue != null) {
							Iterator iter1 = objValue.keySet().iterator();
							while (iter1.hasNext()) {
								String pName = (String) iter1.next();
								if (entity.getType().getProperty(pName) != null) {
									entity.set(pName, objValue.get(pName));
								}
							}
						}
						dataList.add(entity);

					}
				}
				catch (Exception e) {
					// Failures are rethrown to the outer handlers, which wrap everything except an
					// HQL syntax error as ExecuteQueryErr; a DASException raised inside, such as
					// an unknown entity, is wrapped too.
					e.printStackTrace();
					throw e;
				}
				finally {
					sqlSession.close();
					MyBatisThreadContext.setConnection(null);
					MyBatisThreadContext.setMybatisFlag(false);
				}

				return dataList;
			}
			else {
				if (params != null && !(params instanceof Object[])) {
					DASException dase = new DASException("invalid parameters, not array",
							DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[]) params;
				Query query = getSession().createQuery(hql);
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query.setParameter(i, paras[i]);
					}
				}
				query.setFirstResult(startIndex);
				query.setMaxResults(maxResults);

				if (AppContext.isQueryCached()) {
					query.setCacheable(true);
				}
				return query.list();
			}
		}
		catch (QuerySyntaxException e2) {
			log.error("executeQuery error,hql:" + hql + ",params:" + params + e2.toString());
			DASException dase = new DASException("execute query error", DASException.QuerySyntaxProblem, e2);
			throw dase;
		}
		catch (Exception e) {
			DASException dase = new DASException("execute query error", DASException.ExecuteQueryErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public String getDBType() {
		return MFormContext.getFormProperties().getDbType();
	}

	@Override
	public Page executeQueryPage(String hql, Object params, int startIndex, int maxResults) throws DASException {
		try {
			String entityName = DASHelper.getEntityName(hql);
			boolean isMybatis = MyBatisThreadContext.isMybatis();

			if (isMybatis || isQueryObject(entityName)) {
				hql = convertHql(hql);
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();

				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();

				SqlSession sqlSession = sqlSessionFactory.openSession();

				List dataList = null;
				int count = 0;
				try {
					// Here the staged map must be a HashMap, since it is cast as one; a Map
					// parameter replaces it as in executeQuery.
					HashMap value = (HashMap) MyBatisThreadContext.getParameterMap();
					if (value == null)
						value = new HashMap();

					if (params != null && (params instanceof DataObject)) {
						this.convertDO2Map((DataObject) params, value);
					}
					else if (params != null && (params instanceof Map)) {
						value = (HashMap) params;
					}

					int index = hql.indexOf(entityName);
					String filter = hql.substring(index + entityName.length());
					if (filter == null || filter.trim().length() == 0)
						filter = "";
					filter = filter.trim();

					if (filter == null || filter.trim().length() == 0)
						filter = "";

					String key = MyBatisThreadContext.getKey();
					String selectKey = "";
					if (key != null && key.trim().length() > 0) {
						selectKey = "getListE-" + key;
					}
					else {
						String name = entityName.substring(entityName.lastIndexOf(".") + 1);
						selectKey = "getList-" + name;
						// With a staged key, the list statement receives no filter entry from this
						// call, only what the staged or passed map already holds; without a key,
						// it receives the full filter, order by included. The count statement
						// below always gets a filter.
						value.put("filter", filter);
					}

					List result = sqlSession.selectList(selectKey, value, new RowBounds(startIndex, maxResults));

					// 统计总数时去掉排序部分
					if (filter.toLowerCase().indexOf("order by ") != -1) {
						// Matched case-insensitively on the single-spaced text "order by ".
						// Example: "where STATUS = 1 ORDER BY ID" becomes "where STATUS = 1 " for
						// the count, while "order  by" with two spaces is not cut.
						filter = filter.substring(0, filter.toLowerCase().indexOf("order by "));
					}

					// The count statement id follows the list one: "getCountE-<key>" or
					// "getCount-<simple name>". It may return any number.
					String countKey = "";
					if (key != null && key.trim().length() > 0) {
						countKey = "getCountE-" + key;
					}
					else {
						String name = entityName.substring(entityName.lastIndexOf(".") + 1);
						countKey = "getCount-" + name;
					}
					// The shortened filter overwrites the one the list statement used; the list
					// has already run, so it is not affected.
					value.put("filter", filter);

					// The count statement must return a Number; a null result fails here and is
					// reported as ExecuteQueryPageErr.
					count = ((Number) sqlSession.selectOne(countKey, value)).intValue();

					MyBatisThreadContext.setParameterMap(null);
					MyBatisThreadContext.setKey(null);

					dataList = new ArrayList();
					Iterator iter = result.iterator();
					while (iter.hasNext()) {
						DataObject entity = DataObjectHelper.getDataObjectOfEntity(entityName);
						if (entity == null) {
							DASException dase = new DASException("invalid entityName:" + entityName);
							throw dase;
						}

						HashMap objValue = (HashMap) iter.next();
						if (objValue != null) {
							Iterator iter1 = objValue.keySet().iterator();

							while (iter1.hasNext()) {
								String pName = (String) iter1.next();
								if (entity.getType().getProperty(pName) != null) {
									entity.set(pName, objValue.get(pName));
								}
							}
						}
						dataList.add(entity);

					}
				}
				catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				finally {
					sqlSession.close();
					MyBatisThreadContext.setConnection(null);
					MyBatisThreadContext.setMybatisFlag(false);
				}

				PageVO page = new PageVO(dataList, startIndex, maxResults, new Integer(count + ""));

				return page;
			}
			else {

				if (params != null && !(params instanceof Object[])) {
					DASException dase = new DASException("invalid parameters, not array",
							DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[]) params;
				Query query = getSession().createQuery(hql);
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query.setParameter(i, paras[i]);
					}
				}
				query.setFirstResult(startIndex);
				query.setMaxResults(maxResults);

				if (AppContext.isQueryCached()) {
					query.setCacheable(true);
				}

				List list = query.list();

				// The count HQL is derived from the list HQL. Example: "select o from Order o
				// where o.a = ? order by o.b" is cut at its first "from " to "from Order o where
				// o.a = ? order by o.b"; since the text after " order " starts with by, it is cut
				// again after that space, and prefixing gives "select count(*) from Order o where
				// o.a = ? ". An HQL without "from " makes substring fail and is reported as
				// ExecuteQueryPageErr.
				String hql2 = hql.trim().toLowerCase();
				// The position is found in the trimmed, lowercased text and applied to the trimmed
				// hql; a "from " inside the select list would be found first.
				String hql1 = hql.trim().substring(hql2.indexOf("from "));
				hql2 = hql1.toLowerCase();
				if (hql2.indexOf(" order ") != -1) {
					int indexValue = hql2.indexOf(" order ");
					String temp = hql2.substring(indexValue + (" order ").length()).trim();
					if (temp.startsWith("by")) {
						hql1 = hql1.substring(0, hql2.indexOf(" order ") + 1);
					}
				}
				hql1 = "select count(*) " + hql1;
				Query query1 = getSession().createQuery(hql1);
				// The count binds the same positional parameters as the list query, so every ?
				// must lie before the order by that was cut off.
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query1.setParameter(i, paras[i]);
					}
				}

				Object count = query1.uniqueResult();
				// For count(*), uniqueResult is a number that becomes an Integer through its
				// string form, so 42 becomes "42" and then 42, while a count above
				// Integer.MAX_VALUE fails as ExecuteQueryPageErr.
				PageVO page = new PageVO(list, startIndex, maxResults, new Integer(count + ""));

				return page;
			}
		}
		catch (QuerySyntaxException e2) {
			e2.printStackTrace();
			log.error("executeQuery error,hql:" + hql + ",params:" + params + e2.toString());
			DASException dase = new DASException("execute query error", DASException.QuerySyntaxProblem, e2);
			throw dase;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure other than an HQL syntax error is reported as ExecuteQueryPageErr with
			// the HQL in the message, including failures of the count statement.
			DASException dase = new DASException("execute query by page error,hql is incorrect:" + hql,
					DASException.ExecuteQueryPageErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public List querySQLList(String sql, Object[] params) throws DASException {
		try {
			SQLQuery query = getSession().createSQLQuery(sql);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					query.setParameter(i, params[i]);
				}
			}
			return query.list();
		}
		catch (Exception e) {
			e.printStackTrace();
			DASException dase = new DASException("execute sql error", DASException.ExecuteSQLQueryErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public void executeSQL(String sql, Object[] params) throws DASException {

		try {
			SQLQuery query = getSession().createSQLQuery(sql);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					query.setParameter(i, params[i]);
				}
			}
			query.executeUpdate();
		}
		catch (Exception e) {
			e.printStackTrace();
			DASException dase = new DASException("execute sql error", DASException.ExecuteSQLQueryErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public Object querySQLValue(String sql, Object params) throws DASException {
		try {
			if (params != null && !(params instanceof Object[])) {
				DASException dase = new DASException("invalid parameters, not array", DASException.InvalidParameters);
				throw dase;
			}
			Object[] paras = (Object[]) params;
			SQLQuery query = getSession().createSQLQuery(sql);
			if (params != null) {
				for (int i = 0; i < paras.length; i++) {
					query.setParameter(i, paras[i]);
				}
			}
			List list = query.list();
			if (list == null)
				return null;
			else if (list.size() == 0)

				return null;
			else if (list != null && list.size() > 1) {
				return list;
			}
			else {

				Object obj = list.get(0);
				if (obj == null || !(obj instanceof java.util.List)) {
					return obj;
				}
				else {
					return ((List) obj).get(0);
				}
			}
		}
		catch (Exception e) {
			DASException dase = new DASException("execute sql error", DASException.ExecuteSQLQueryErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public Object queryValue(String hql, Object params) throws DASException {
		SqlSession sqlSession = null;
		try {

			boolean isMybatis = MyBatisThreadContext.isMybatis();
			if (isMybatis) {
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();

				Map value = MyBatisThreadContext.getParameterMap();

				if (value == null)

					value = new HashMap();

				if (params != null && (params instanceof DataObject)) {
					this.convertDO2Map((DataObject) params, value);

				}
				List list = sqlSession.selectList(hql, value);

				MyBatisThreadContext.setMybatisFlag(false);
				if (list == null || list.size() == 0)
					return null;
				else if (list != null && list.size() > 1) {
					return list;
				}
				else {
					return list.get(0);
				}
			}
			else {

				if (params != null && !(params instanceof Object[])) {
					DASException dase = new DASException("invalid parameters, not array",
							DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[]) params;
				Query query = getSession().createQuery(hql);
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query.setParameter(i, paras[i]);
					}
				}
				List list = query.list();
				if (list == null || list.size() == 0)
					return null;
				else if (list != null && list.size() > 1) {
					return list;
				}
				else {
					return list.get(0);
				}
			}

		}
		catch (Exception e) {
			DASException dase = new DASException("execute sql error", DASException.ExecuteSQLQueryErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
		finally {
			// The SqlSession exists only when the MyBatis branch opened one, and it is closed on
			// success and failure alike.
			if (sqlSession != null)
				sqlSession.close();
		}
	}

	@Override
	public List querySQLPart(String sql, Object[] params, int startIndex, int maxResults) throws DASException {
		try {
			SQLQuery query = getSession().createSQLQuery(sql);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					query.setParameter(i, params[i]);
				}
			}
			query.setFirstResult(startIndex);
			query.setMaxResults(maxResults);
			return query.list();
		}
		catch (Exception e) {
			DASException dase = new DASException("execute sql error", DASException.ExecuteSQLQueryErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public int executeUpdate(String hql, Object params) throws DASException {

		SqlSession sqlSession = null;
		try {

			boolean isMybatis = MyBatisThreadContext.isMybatis();

			if (isMybatis) {
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();
				Map value = MyBatisThreadContext.getParameterMap();

				if (value == null)
					value = new HashMap();
				int count = 0;
				// A List parameter runs the statement once per element and sums the counts, e.g.
				// three elements updating 1, 0 and 2 rows return 3. Each element must be a Map or
				// a DataObject, and Map elements must be HashMaps to pass the cast; statements for
				// earlier elements have already run when a bad element stops the loop.
				if (params != null && (params instanceof java.util.List)) {
					List list = (List) params;
					// Each DataObject element gets a new map, so no value of an earlier element is
					// carried over to it.
					value = new HashMap();
					Iterator iter = list.iterator();
					while (iter.hasNext()) {
						Object obj = iter.next();
						if (!(obj instanceof Map) && !(obj instanceof DataObject)) {
							DASException dase = new DASException("invalid parameters,please check it",
									DASException.ExecuteUpdateErr);
							throw dase;
						}

						if (obj instanceof DataObject) {
							value = new HashMap();
							this.convertDO2Map((DataObject) obj, value);
						}
						else if (obj instanceof Map) {
							value = (HashMap) obj;
						}
						int count2 = sqlSession.update(hql, value);
						count = count + count2;
					}

					MyBatisThreadContext.setMybatisFlag(false);
					MyBatisThreadContext.setConnection(null);
					return count;
				}
				else {
					// A single DataObject adds its non-null properties to the staged map; a
					// HashMap replaces it; any other value, null included, leaves the staged or
					// empty map as the parameter.
					if (params != null && (params instanceof DataObject)) {
						this.convertDO2Map((DataObject) params, value);
					}
					else if (params instanceof HashMap) {
						value = (HashMap) params;
					}

					count = sqlSession.update(hql, value);
					MyBatisThreadContext.setMybatisFlag(false);
					MyBatisThreadContext.setConnection(null);

					return count;
				}
			}
			else {

				if (params != null && !(params instanceof Object[])) {
					DASException dase = new DASException("invalid parameters, not array",
							DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[]) params;
				// Bulk HQL runs directly in the database and bypasses entities already loaded in
				// the session, which keep their old state until refreshed.
				Query query = getSession().createQuery(hql);
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query.setParameter(i, paras[i]);
					}
				}
				int result = query.executeUpdate();
				return result;
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			DASException dase = new DASException("execute update errror", DASException.ExecuteUpdateErr, e);
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error(dase.toString(), e);

			throw dase;
		}
		finally {
			if (sqlSession != null)
				sqlSession.close();
		}
	}

	@Override
	public int executeDelete(String hql, Object params) throws DASException {

		SqlSession sqlSession = null;
		try {

			boolean isMybatis = MyBatisThreadContext.isMybatis();

			if (isMybatis) {
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();
				MyBatisThreadContext.setDBType(dbType);

				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();

				Map value = MyBatisThreadContext.getParameterMap();
				if (value == null)
					value = new HashMap();

				if (params != null && (params instanceof DataObject)) {
					this.convertDO2Map((DataObject) params, value);
				}
				else if (params instanceof HashMap) {
					value = (HashMap) params;
				}

				int count = sqlSession.delete(hql, value);

				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);

				return count;
			}
			else {
				if (params != null && !(params instanceof Object[])) {
					DASException dase = new DASException("invalid parameters, not array",
							DASException.InvalidParameters);
					throw dase;
				}
				Object[] paras = (Object[]) params;
				Query query = getSession().createQuery(hql);
				if (params != null) {
					for (int i = 0; i < paras.length; i++) {
						query.setParameter(i, paras[i]);
					}
				}
				int result = query.executeUpdate();
				return result;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			DASException dase = new DASException("execute update errror", DASException.ExecuteUpdateErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
		finally {
			if (sqlSession != null)
				sqlSession.close();
		}
	}

	@Override
	public Object load(Serializable id, String entityname) throws DASException {
		Session s = getSession();

		try {
			Object o = s.get(entityname, id);
			return o;
		}
		catch (Exception e) {

			e.printStackTrace();
			DASException dase = new DASException("load entity errror,id:" + id + ",entityname:" + entityname,
					DASException.LoadObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public Object load(Serializable id, String entityname, String[] properties) throws DASException {
		Session s = getSession();

		try {
			Object o = s.get(entityname, id);
			if (o != null && o instanceof DataObject) {
				DataObject result = (DataObject) o;
				// 初始化指定的延迟加载属性
				for (String property : properties) {
					Hibernate.initialize(result.get(property));
				}
				return o;
			}
			return o;
		}
		catch (Exception e) {
			DASException dase = new DASException("load entity error", DASException.LoadObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void save(Object params) throws DASException {
		SqlSession sqlSession = null;
		try {
			boolean isMybatis = MyBatisThreadContext.isMybatis();
			String key = MyBatisThreadContext.getKey();

			if (isMybatis) {
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession();
				Map value = MyBatisThreadContext.getParameterMap();

				if (value == null)
					value = new HashMap();

				// Each list element is inserted separately, each DataObject from a new empty map, so
				// the thread's parameter map is ignored.
				if (params != null && (params instanceof java.util.List)) {
					List list = (List) params;
					value = new HashMap();
					Iterator iter = list.iterator();
					while (iter.hasNext()) {
						Object obj = iter.next();
						if (!(obj instanceof Map) && !(obj instanceof DataObject)) {
							DASException dase = new DASException("invalid parameters,please check it",
									DASException.ExecuteUpdateErr);
							throw dase;
						}

						if (obj instanceof DataObject) {
							value = new HashMap();
							this.convertDO2Map((DataObject) obj, value);
						}
						else if (obj instanceof HashMap) {
							value = (HashMap) obj;
						}

						sqlSession.insert(key, value);
					}

				}
				else {
					// As in executeUpdate: a DataObject adds to the staged map, a HashMap replaces
					// it, and anything else inserts the staged or empty map.
					if (params != null && (params instanceof DataObject)) {
						this.convertDO2Map((DataObject) params, value);
					}
					else if (params instanceof HashMap) {
						value = (HashMap) params;
					}
					sqlSession.insert(key, value);

				}

				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
			}
			else {
				if (params instanceof DataObject) {
					String entityname = DASHelper.getEntityName((DataObject) params);
					getSession().save(entityname, params);
				}
				else {
					getSession().save(params);

				}
			}

		}
		catch (ConstraintViolationException e2) {
			if (log.isDebugEnabled()) {
				e2.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e2);
			log.error(dase.toString(), e2);
			throw dase;
		}
		catch (TransientObjectException e3) {
			if (log.isDebugEnabled()) {
				e3.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e3);
			log.error(dase.toString(), e3);
			throw dase;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.SaveObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
		finally {
			if (sqlSession != null)
				sqlSession.close();
		}

	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void saveBatch(List params) throws DASException {
		SqlSession sqlSession = null;
		try {
			boolean isMybatis = MyBatisThreadContext.isMybatis();
			String key = MyBatisThreadContext.getKey();

			if (isMybatis) {
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH);

				List list = new ArrayList();
				Iterator iter = params.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (!(obj instanceof Map) && !(obj instanceof DataObject)) {
						DASException dase = new DASException("invalid parameters,please check it",
								DASException.ExecuteUpdateErr);
						throw dase;
					}

					if (obj instanceof DataObject) {
						Map value = new HashMap();
						this.convertDO2Map((DataObject) obj, value);
						list.add(value);
					}
					else {
						list.add(obj);
					}
				}
				// The statement receives the list itself as its parameter object, so its mapping
				// has to iterate over it; the result of selectList is discarded.
				sqlSession.selectList(key, list);

				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
			}
			else {
				Iterator iter = params.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (obj instanceof DataObject) {
						String entityname = DASHelper.getEntityName((DataObject) obj);
						getSession().save(entityname, obj);
					}
					else {
						getSession().save(obj);
					}
				}
			}
		}
		catch (ConstraintViolationException e2) {
			if (log.isDebugEnabled()) {
				e2.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e2);
			log.error(dase.toString(), e2);
			throw dase;
		}
		catch (TransientObjectException e3) {
			if (log.isDebugEnabled()) {
				e3.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e3);
			log.error(dase.toString(), e3);
			throw dase;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.SaveObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
		finally {
			if (sqlSession != null)
				sqlSession.close();
		}
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void updateBatch(List params) throws DASException {
		SqlSession sqlSession = null;
		try {
			boolean isMybatis = MyBatisThreadContext.isMybatis();
			String key = MyBatisThreadContext.getKey();

			if (isMybatis) {
				Connection conn = getSession().connection();
				MyBatisThreadContext.setConnection(conn);

				String dbType = this.getDBType();
				MyBatisThreadContext.setDBType(dbType);
				SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();
				sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH);
				Map value = MyBatisThreadContext.getParameterMap();

				if (value == null)
					value = new HashMap();

				List list = new ArrayList();
				Iterator iter = params.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (!(obj instanceof Map) && !(obj instanceof DataObject)) {
						DASException dase = new DASException("invalid parameters,please check it",
								DASException.ExecuteUpdateErr);
						throw dase;
					}

					if (obj instanceof DataObject) {
						value = new HashMap();
						this.convertDO2Map((DataObject) obj, value);
						list.add(value);
					}
					else {
						list.add(obj);
					}
				}
				sqlSession.selectList(key, list);

				MyBatisThreadContext.setMybatisFlag(false);
				MyBatisThreadContext.setConnection(null);
			}
			else {
				Iterator iter = params.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (obj instanceof DataObject) {
						String entityname = DASHelper.getEntityName((DataObject) obj);
						getSession().update(entityname, obj);
					}
					else {
						getSession().update(obj);
					}
				}
			}
		}
		catch (ConstraintViolationException e2) {
			if (log.isDebugEnabled()) {
				e2.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e2);
			log.error(dase.toString(), e2);
			throw dase;
		}
		catch (TransientObjectException e3) {
			if (log.isDebugEnabled()) {
				e3.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e3);
			log.error(dase.toString(), e3);
			throw dase;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.UpdateObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
		finally {
			if (sqlSession != null)
				sqlSession.close();
		}
	}

	@Override
	public void saveOrUpdate(Object o) throws DASException {
		Session s = getSession();
		try {
			if (o instanceof DataObject) {
				String entityname = DASHelper.getEntityName((DataObject) o);
				s.saveOrUpdate(entityname, o);
			}
			else {
				getSession().saveOrUpdate(o);
			}
		}

		catch (ConstraintViolationException e2) {
			if (log.isDebugEnabled()) {
				e2.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e2);
			log.error(dase.toString(), e2);
			throw dase;
		}
		catch (TransientObjectException e3) {
			if (log.isDebugEnabled()) {
				e3.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e3);
			log.error(dase.toString(), e3);
			throw dase;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			DASException dase = new DASException("save or update entity error", DASException.SaveOrUpdateObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}

	}

	@Override
	public void update(Object o) throws DASException {
		Session s = getSession();
		try {

			if (o instanceof DataObject) {
				String entityname = DASHelper.getEntityName((DataObject) o);
				s.update(entityname, o);
			}
			else {
				getSession().update(o);
			}
		}
		catch (ObjectNotFoundException e2) {

			DASException dase = new DASException("update entity error", DASException.EntityNoExist, e2);
			log.error(dase.toString(), e2);

			throw dase;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			DASException dase = new DASException("update entity error", DASException.UpdateObjectErr, e);

			throw dase;
		}
	}

	@Override
	public void flush() throws DASException {
		getSession().flush();
	}

	@Override
	public void refresh(Object o) throws DASException {
		try {
			getSession().refresh(o);
		}
		catch (Exception e) {
			DASException dase = new DASException("refresh entity error", DASException.RefreshObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public void persist(Object o) throws DASException {
		Session s = getSession();
		try {
			if (o instanceof DataObject) {
				String entityname = DASHelper.getEntityName((DataObject) o);
				s.persist(entityname, o);
			}
			else {
				getSession().persist(o);
			}
		}
		catch (Exception e) {
			DASException dase = new DASException("persist entity error", DASException.SaveObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public Object merge(Object o) throws DASException {
		Session s = getSession();
		try {

			if (o instanceof DataObject) {
				String entityname = DASHelper.getEntityName((DataObject) o);

				return s.merge(entityname, o);
			}
			else {
				return getSession().merge(o);
			}
		}
		catch (Exception e) {
			DASException dase = new DASException("merge entity error", DASException.SaveObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
	}

	@Override
	public Configuration getConfiguration() {
		return conf;
	}

	/**
	 * Turns an HQL on a query entity into text for a MyBatis filter: the " as o " alias is dropped
	 * and each mapped property written as o.property is replaced by its column name. Example with
	 * mapping {status=STATUS}: "com.x.Order as o where o.status=? order by o.status" becomes
	 * "com.x.Order  where STATUS=? order by STATUS", with two spaces where the alias was. Null is
	 * returned as is.
	 */
	private String convertHql(String hql) {
		if (hql == null)
			return hql;
		hql = hql.trim();
		String hql2 = hql.trim().toLowerCase();
		int index = hql2.indexOf(" as o ");
		// 如果是类似于app.commonModules.info.order.dataobject.Order as o where...
		if (index > 0) {
			hql = hql.substring(0, index + 1) + " " + hql.substring(index + 6);
		}
		// 如果是类似于app.commonModules.info.order.dataobject.Order as o
		else if (hql2.endsWith(" as o")) {
			index = hql2.indexOf(" as o");
			hql = hql.substring(0, index + 1);
			return hql;
		}

		Map mapping = getColumMappings(hql);
		// An entity that is not registered as a query entity has no columns to map, so its HQL is
		// taken as written.
		if (mapping == null)
			return hql;
		Iterator iter = mapping.keySet().iterator();
		// The space added here lets a property that ends the hql be replaced as one followed by a
		// space is; it is cut off again at the end.
		hql = hql + " ";
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String colName = (String) mapping.get(key);
			if (hql.indexOf("o." + key + " ") >= 0) {
				hql = hql.replaceAll("o." + key + " ", colName + " ");
			}
			if (hql.indexOf("o." + key + ",") >= 0) {
				hql = hql.replaceAll("o." + key + ",", colName + ",");
			}
			if (hql.indexOf("o." + key + "=") >= 0) {
				hql = hql.replaceAll("o." + key + "=", colName + "=");
			}

			// A property directly before a closing parenthesis, as in count(o.status), is replaced
			// occurrence by occurrence with plain string search rather than a pattern.
			String value = "o." + key + ")";
			int index2 = hql.indexOf(value);
			while (index2 >= 0) {
				hql = hql.substring(0, index2) + colName + ")" + hql.substring(index2 + value.length());
				index2 = hql.indexOf(value);
			}

		}

		hql = hql.substring(0, hql.length() - 1);
		return hql;
	}

	private Map getColumMappings(String hql) {
		// Looks the HQL's entity up in FormContainer's query-entity map and returns its
		// property-to-column map, or null when the entity is not registered.
		String entityName = DASHelper.getEntityName(hql);

		HashMap propMaps = FormContainer.getInstance().getQueryEntityPros();
		Map colNames = (Map) propMaps.get(entityName);
		return colNames;
	}

	@SuppressWarnings("rawtypes")
	private void convertDO2Map(DataObject dataObj, Map map) {
		List pros = dataObj.getType().getProperties();
		Iterator iter = pros.iterator();
		while (iter.hasNext()) {
			Property pro = (Property) iter.next();
			try {
				Object value = dataObj.get(pro.getName());
				if (value != null)
					map.put(pro.getName(), value);
			}
			catch (Exception e) {
			}

		}
	}

	@Override
	public void executeBySqlId(String sqlId, Map value) throws DASException {
		SqlSession sqlSession = null;
		Connection conn = null;

		try {
			conn = DBHelper.getConnection();
			MyBatisThreadContext.setConnection(conn);

			String dbType = this.getDBType();
			MyBatisThreadContext.setDBType(dbType);
			SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();
			sqlSession = sqlSessionFactory.openSession(conn);
			if (value == null)
				value = new HashMap();

			sqlSession.selectList(sqlId, value);

			MyBatisThreadContext.setMybatisFlag(false);
			MyBatisThreadContext.setConnection(null);
		}
		catch (ConstraintViolationException e2) {
			if (log.isDebugEnabled()) {
				e2.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e2);
			log.error(dase.toString(), e2);
			throw dase;
		}
		catch (TransientObjectException e3) {
			if (log.isDebugEnabled()) {
				e3.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.PrimaryKeyConflict, e3);
			log.error(dase.toString(), e3);
			throw dase;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			DASException dase = new DASException("save entity error", DASException.SaveObjectErr, e);
			log.error(dase.toString(), e);
			throw dase;
		}
		finally {
			// The rollback runs on every path, so this session never commits what the statement
			// did unless the connection itself commits it. The session and the connection are
			// closed on every path too.
			if (sqlSession != null) {
				sqlSession.rollback();
				sqlSession.close();
			}
			try {
				if (conn != null)
					conn.close();
			}
			catch (Exception e) {
			}
		}

	}

	/**
	 * Builds the shared factory from this instance's Configuration if none exists, then returns
	 * the session bound to the current context; a new session is opened only when
	 * getCurrentSession returns null. Every Hibernate operation here goes through it, and the
	 * MyBatis paths take their JDBC connection from it.
	 */
	public Session getSession() {
		if (sf == null)
			sf = conf.buildSessionFactory();
		if (sf.getCurrentSession() == null)
			return sf.openSession();
		else
			return sf.getCurrentSession();
	}

	@Override
	public SessionFactory getSessionFactory() {
		if (sf == null) {
			sf = conf.buildSessionFactory();
		}

		return sf;
	}

}
