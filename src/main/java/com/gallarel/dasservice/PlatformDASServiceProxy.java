/*
 * Routes persistence, query and SQL calls to one ServiceInterface per data source, chosen by
 * entity, by a named data source or by the thread's MyBatis state. Two static maps hold the
 * routing and are shared by every instance. addConfigureFile and addDSFile fill both maps from
 * mapping paths. instantiate then adds the app.xml mappings and initializes every registered
 * service, so mappings must be added before it runs. Entity calls derive a package key from the
 * class or entity name. In MyBatis mode, calls use the thread's data-source name and fall back to
 * the runtime JNDI name.
 */
package com.gallarel.dasservice;

import com.gallarel.app.api.Page;
import com.gallarel.mybatis.MyBatisThreadContext;
import com.gallarel.web.engine.foundation.config.model.AppProperty;
import com.gallarel.web.engine.foundation.config.model.DataSourceModel;
import com.gallarel.web.engine.util.CommonUtil;

import commonj.sdo.DataObject;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class PlatformDASServiceProxy implements DASService {

	/**
	 * Maps a package key to the service of the data source that maps it. The key is the mapping
	 * path's directory with '/' turned into '.', so "mod/x/Entity.hbm.xml" gives "mod.x".
	 * getService strips the last segment of "mod.x.Entity" to the same "mod.x", so an entity's
	 * package must match its mapping file's directory. A later mapping for the same key replaces
	 * the earlier one.
	 */
	private static Map<String, ServiceInterface> entityServiceMap = new HashMap();

	/**
	 * Maps a data-source name to its service. Every path that adds an entry first looks the name
	 * up and reuses a hit, so each name has at most one service. Every entry put here is a
	 * PlatformHibernateDASService, which the casts in the add methods and in instantiate rely on.
	 */
	private static Map<String, ServiceInterface> dataSourceServiceMap = new HashMap();

	/**
	 * Whether instantiate has added the mappings of the data sources of app.xml.
	 */
	private static boolean dataSourceMappingsAdded = false;

	private Log log = LogFactory.getLog("DASService");

	/**
	 * Loads the given classpath configuration file at once. instantiate must still be called
	 * before the services are used.
	 */
	PlatformDASServiceProxy(String configureFile) {
		addConfigureFile(configureFile);
	}

	/**
	 * The maps are static, so an instance built here sees whatever earlier calls registered.
	 */
	PlatformDASServiceProxy() {
		
	}
	
	/* (non-Javadoc)
	 * @see com.gallarel.dasservice.DASService#addDSFile(java.lang.String, java.lang.String)
	 */
	@Override
	public void addDSFile(String entity, String filePath){
		// The entity is always bound to the runtime JNDI data source, and the key is stored
		// exactly as given rather than derived from filePath. The caller must therefore pass the
		// package key that getService will compute.
		String dataSourceName = AppProperty.getInstance().getBasicProperty().getRunTimeJndi();
		PlatformHibernateDASService hibernateService = null;
		Object existingService = dataSourceServiceMap.get(dataSourceName);
		if (existingService == null) {
			hibernateService = new PlatformHibernateDASService(dataSourceName);
			dataSourceServiceMap.put(dataSourceName, hibernateService);
		} else {
			hibernateService = (PlatformHibernateDASService) existingService;
		}
		hibernateService.addResource(filePath);
		entityServiceMap.put(entity, hibernateService);
	}
	
	/* (non-Javadoc)
	 * @see com.gallarel.dasservice.DASService#addConfigureFile(java.lang.String)
	 */
	@Override
	public void addConfigureFile(String configureFile) throws DASException {
		InputStream fis = null;
		try {
			ClassLoader classLoader = Thread.currentThread()
					.getContextClassLoader();
			// getResourceAsStream returns null for a missing resource, and the stream overload
			// returns on null, so an absent file adds nothing and raises no exception here.
			fis = classLoader.getResourceAsStream(configureFile);

			addConfigureFile(fis);
		} catch (DASException e) {
			log.error(e
					.toString()
					+ ",the config file is:" + configureFile);
			throw e;
		} catch (Exception e) {
			DASException dase = new DASException("can not find the config file:"
					+ configureFile, DASException.CongigureFileNotFound, e);
			log.error(dase.toString());
			throw dase;
		} finally {
			// Errors from close are swallowed so that they cannot hide the outcome of the parse.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
				fis = null;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.gallarel.dasservice.DASService#addConfigureFile(java.io.InputStream)
	 */
	@Override
	public void addConfigureFile(InputStream in) throws DASException {
		if (in == null) {
			return;
		}
		// Only direct children of the root named "dataservice" are handled, and every other
		// element is skipped. A dataservice whose data-source element is missing or empty is also
		// skipped.
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			doc = sax.read(in);
		} catch (DocumentException e) {
			DASException dase = new DASException(
					"the format of configration is incorrect",
					DASException.CongigureFileFormatErr, e);
			throw dase;
		}
		Element root = doc.getRootElement();
		Iterator it = root.elements().iterator();
		while (it.hasNext()) {
			Element service = (Element) it.next();
			String dataSourceName = null;
			PlatformHibernateDASService hibernateService = null;
			if (service.getName().equals("dataservice")) {
				Element datasource = service.element("dabasource");
				if (datasource == null) {
					continue;
				}
				dataSourceName = datasource.getTextTrim();
				// This literal name is replaced by the configured runtime JNDI name, so such
				// mappings join the runtime data source's service.
				if ("matrix_RunTimeDS".equals(dataSourceName)) {
					dataSourceName = AppProperty.getInstance()
							.getBasicProperty().getRunTimeJndi();
				}
				if (dataSourceName == null
						|| dataSourceName.trim().length() <= 0) {
					continue;
				}

				Object existingService = dataSourceServiceMap
						.get(dataSourceName);
				if (existingService == null) {
					hibernateService = new PlatformHibernateDASService(
							dataSourceName);
					dataSourceServiceMap.put(dataSourceName, hibernateService);
				} else {
					hibernateService = (PlatformHibernateDASService) existingService;
				}
				Element maps = service.element("mappings");
				// A dataservice with no mappings element has nothing to map.
				if (maps == null) {
					continue;
				}
				List resources = maps.elements("value");
				Iterator it1 = resources.iterator();
				while (it1.hasNext()) {
					Element resource = (Element) it1.next();
					String entityPath = resource.getTextTrim();
					String resourceFilePath = entityPath;
					String srcPrefix = AppProperty.getInstance()
							.getBasicProperty().getSrcPrefix();
					// The file path gets the srcPrefix unless it starts with "commonservice/" or
					// "foundation/", or the prefix is empty. For example, prefix "src" and
					// "mod/x/E.hbm.xml" give "src/mod/x/E.hbm.xml". The map key is still taken
					// from the unprefixed path, "mod.x".
					if (!CommonUtil.isNullOrEmpty(resourceFilePath)
							&& !resourceFilePath
									.startsWith("commonservice/")
							&& !resourceFilePath
									.startsWith("foundation/")
							&& !CommonUtil.isNullOrEmpty(srcPrefix)) {
						resourceFilePath = srcPrefix + "/" + resourceFilePath;
					}
					log.info("init data service component:" + resourceFilePath);
					hibernateService.addResource(resourceFilePath);
					// A path with no '/' makes lastIndexOf return -1, so substring throws
					// StringIndexOutOfBoundsException. The String overload wraps that exception as
					// CongigureFileNotFound.
					entityServiceMap.put(entityPath.substring(0,
							entityPath.lastIndexOf("/")).replace('/', '.'),
							hibernateService);
				}
			}
		}
		// Makes sure the runtime JNDI data source has a service even when no dataservice names it.
		// getService's parameter key, getSessionFactory(null) and the MyBatis fallbacks all look
		// this entry up.
		String runTimeJndi = AppProperty.getInstance().getBasicProperty()
				.getRunTimeJndi();
		if (runTimeJndi != null && runTimeJndi.trim().length() > 0) {
			Object existingService = dataSourceServiceMap.get(runTimeJndi);
			if (existingService == null) {
				PlatformHibernateDASService hibernateService = new PlatformHibernateDASService(
						runTimeJndi);
				dataSourceServiceMap.put(runTimeJndi, hibernateService);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.gallarel.dasservice.DASService#instantiate()
	 */
	@Override
	public void instantiate() {
		AppProperty mp = AppProperty.getInstance();
		// With no data sources configured, this returns before the initialization loop below, so
		// services added by addConfigureFile are not initialized either.
		if (mp.getDataSources() == null)
			return;
		List<DataSourceModel> dataSources = mp.getDataSources().getChildrens();
		for (DataSourceModel model : dataSources) {
			// The lookup happens before the skip check below, so a skipped data source still gets
			// no service created.
			Object existingService = dataSourceServiceMap.get(model.getName());
			PlatformHibernateDASService hibernateService = null;
			log.info("init data source:" + model.getName());
			List<String> mappings = model.getMappingStr();
			// A data source with no mappings gets no service here. The mappings are added by the
			// first call only: a later call would map their entities twice.
			if (mappings == null || mappings.size() <= 0 || dataSourceMappingsAdded)
				continue;
			if (existingService == null) {
				hibernateService = new PlatformHibernateDASService(
						model.getName());
				dataSourceServiceMap.put(model.getName(), hibernateService);
			} else {
				hibernateService = (PlatformHibernateDASService) existingService;
			}
			// Mapping paths here get no srcPrefix, unlike those read by addConfigureFile. Keys
			// come from their directory in the same way.
			Iterator it1 = mappings.iterator();
			while (it1.hasNext()) {
				String resourceFilePath = (String) it1.next();
				hibernateService.addResource(resourceFilePath);
				entityServiceMap.put(resourceFilePath.substring(0,
						resourceFilePath.lastIndexOf("/")).replace('/', '.'),
						hibernateService);
			}
		}

		// Set even when no data source had mappings, so later calls add none.
		dataSourceMappingsAdded = true;

		// Every service in the map is initialized, including those registered by addConfigureFile
		// and addDSFile. Each call to instantiate initializes them again.
		Iterator it = dataSourceServiceMap.values().iterator();
		while (it.hasNext()) {
			Object service = it.next();
			if (service instanceof PlatformHibernateDASService) {
				((PlatformHibernateDASService) service).intialize();
			}
		}
	}

	/**
	 * A DataObject is keyed by the entity name DASHelper reads from it. Any other object is keyed
	 * by its class name, so "mod.x.Entity" resolves through the key "mod.x".
	 */
	private ServiceInterface getService(Object o) throws DASException {
		if (o == null) {
			DASException dase = new DASException("current entity is null",
					DASException.ObjectNoExist);
			log.error(dase.toString());
			throw dase;
		}
		String key;
		if (o instanceof DataObject)
			key = DASHelper.getEntityName((DataObject) o);
		else
			key = o.getClass().getName();
		return getService(key);
	}

	/**
	 * 根据entity名称获得对应的service
	 * 
	 * @param entityname
	 * @return
	 */
	public ServiceInterface getService(String entityname) throws DASException {
		// A null name, or one whose first '.' is at index 0 or absent, fails with a DASException
		// that carries no error code.
		if (entityname == null || entityname.indexOf(".") <= 0) {
			throw new DASException("invalid entityname");
		}
		String key = entityname.substring(0, entityname.lastIndexOf("."));
		ServiceInterface service = null;
		// 如果是parameter数据源，默认返回数据源关联的第一个实体管理器,这么做是因为parameter是泛型实体，算法无法取返回准
		// 实际只要返回一个有效的service就可以了。不返回所有service 则保证了sql查询的数据源正确性。
		if ("commonservice.parameterservice.parametermgr".equals(key)) {
			String datasourcename = AppProperty.getInstance()
					.getBasicProperty().getRunTimeJndi();
			// Returns null when the runtime JNDI name has no service, which then fails as
			// EntityNoExist below.
			service = dataSourceServiceMap.get(datasourcename);
		} else {
			service = entityServiceMap.get(key);
		}

		if (service == null) {
			DASException dase = new DASException("no entity definition:"
					+ entityname, DASException.EntityNoExist);
			log.error(dase.toString());
			throw dase;
		}
		return service;
	}

	public SessionFactory getSessionFactory(String dsName) {
		String runTimeJndi = AppProperty.getInstance().getBasicProperty()
				.getRunTimeJndi();
		// A null or blank name means the runtime JNDI data source.
		if (dsName == null || dsName.trim().length() == 0) {
			dsName = runTimeJndi;
		}
		ServiceInterface service = null;
		// Only the runtime JNDI name is looked up as a data source. Any other name is looked up in
		// entityServiceMap, so it must be a package key such as "mod.x".
		if (dsName.equals(runTimeJndi)) {
			service = dataSourceServiceMap.get(dsName);
		} else {
			service = entityServiceMap.get(dsName);
		}
		if (service == null) {
			DASException dase = new DASException("invalid datasource name:"
					+ dsName);
			log.error(dase.toString());
			throw dase;
		}
		return service.getSessionFactory();
	}

	/**
	 * Like the other single-object operations, this delegates to the service resolved from the
	 * object's entity key. A null object fails as ObjectNoExist.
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

	public void save(Object o) throws DASException {
		boolean isMybatis = MyBatisThreadContext.isMybatis();
		// The MyBatis flag is read from thread state, so the route depends on the calling thread.
		if (isMybatis) {
			//常规数据通过ORM模式维护
			if (o instanceof DataObject)
				getService(o).save(o);
			else {
				// Unlike the batch and query methods, save has no fallback to the runtime JNDI
				// name. A blank thread name fails as ExecuteUpdateErr.
				String dsName = MyBatisThreadContext.getDSName();
				if (dsName == null || dsName.trim().length() == 0) {
					DASException dase = new DASException(
							"invalid datasource name,please check it",
							DASException.ExecuteUpdateErr);
					throw dase;
				}
				ServiceInterface service = dataSourceServiceMap.get(dsName);
				if (service == null)
					throw new DASException("the data source doesn't exist:" + dsName, DASException.DatasourceNoExist);
				service.save(o);
			}
		} else
			getService(o).save(o);
	}

	public void saveBatch(List o) throws DASException {
		// A null or empty list is a no-op, which also keeps o.get(0) below from failing.
		if (o == null || o.size() == 0) {
			return;
		}
		//常规数据通过ORM模式维护
		boolean isMybatis = MyBatisThreadContext.isMybatis();
		if (!isMybatis) {
			// Outside MyBatis, each element is routed and saved on its own, so a list may mix
			// entity types.
			Iterator iter = o.iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				getService(obj).save(obj);
			}

			return;
		}
		
		// In MyBatis mode, only the first element picks the route, and the whole list goes to that
		// one service.
		Object obj = o.get(0);
		if (obj instanceof DataObject) {
			getService(obj).saveBatch(o);
		} else {
			String dsName = MyBatisThreadContext.getDSName();
			if (dsName == null || dsName.trim().length() == 0) {
				// 如果是ibatis数据类型，但是没有设置datasource，则自动使用默认的数据源
				dsName = AppProperty.getInstance().getBasicProperty()
						.getRunTimeJndi();
			}

			if (dsName == null || dsName.trim().length() == 0) {
				DASException dase = new DASException(
						"invalid datasource name,please check it",
						DASException.ExecuteUpdateErr);
				throw dase;
			}

			ServiceInterface service = dataSourceServiceMap.get(dsName);
			if (service == null)
				throw new DASException("the data source doesn't exist:" + dsName, DASException.DatasourceNoExist);
			service.saveBatch(o);
		}
	}

	public void updateBatch(List o) throws DASException {
		if (o == null || o.size() == 0) {
			return;
		}
		
		boolean isMybatis = MyBatisThreadContext.isMybatis();
		if (!isMybatis) {
			// Outside MyBatis, each element is updated one by one through update rather than
			// updateBatch.
			Iterator iter = o.iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				getService(obj).update(obj);
			}
			return;
		}
		Object obj = o.get(0);
		//常规数据通过ORM模式维护
		if (obj instanceof DataObject) {
			getService(obj).updateBatch(o);
		} else {
			String dsName = MyBatisThreadContext.getDSName();
			if (dsName == null || dsName.trim().length() == 0) {
				// 如果是ibatis数据类型，但是没有设置datasource，则自动使用默认的数据源
				dsName = AppProperty.getInstance().getBasicProperty()
						.getRunTimeJndi();
			}

			if (dsName == null || dsName.trim().length() == 0) {
				DASException dase = new DASException(
						"invalid datasource name,please check it",
						DASException.ExecuteUpdateErr);
				throw dase;
			}

			ServiceInterface service = dataSourceServiceMap.get(dsName);
			if (service == null)
				throw new DASException("the data source doesn't exist:" + dsName, DASException.DatasourceNoExist);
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

	public Object load(Serializable id, String entityname) throws DASException {
		return getService(entityname).load(id, entityname);
	}

	public Object load(Serializable id, String entityname, String[] properties)
			throws DASException {
		return getService(entityname).load(id, entityname, properties);
	}

	public void detach(Object o) {
		getService(o).detach(o);
	}

	public Object queryObject(String hql, Object params) throws DASException {
		// The target service comes from the entity name that DASHelper parses out of the HQL text.
		String entityName = DASHelper.getEntityName(hql);
		return getService(entityName).queryObject(hql, params);
	}

	public List executeQuery(String hql, Object params) throws DASException {
		String entityName = DASHelper.getEntityName(hql);
		return getService(entityName).executeQuery(hql, params);
	}

	/**
	 * The rows that Hibernate reads are locked by the service's executeQueryForUpdate until the
	 * transaction ends, then read by executeQuery; a MyBatis statement takes no lock.
	 */
	public List executeQueryForUpdate(String hql, Object[] params)
			throws DASException {
		String entityName = DASHelper.getEntityName(hql);
		ServiceInterface service = getService(entityName);
		// The locking query is also skipped when the service reports the entity as a query object.
		// The returned rows always come from executeQuery.
		if (!MyBatisThreadContext.isMybatis() && !service.isQueryObject(entityName))
			service.executeQueryForUpdate(hql, params);
		return service.executeQuery(hql, params);
	}

	public List executeQuery(String hql, Object params, int startIndex,
			int maxResults) throws DASException {
		String entityName = DASHelper.getEntityName(hql);
		return getService(entityName).executeQuery(hql, params, startIndex,
				maxResults);
	}

	public Page executeQueryPage(String hql, Object params, int startIndex,
			int maxResults) throws DASException {
		String entityName = DASHelper.getEntityName(hql);
		return getService(entityName).executeQueryPage(hql, params, startIndex,
				maxResults);
	}

	public List querySQLList(String sql, Object[] params, String datasourcename)
			throws DASException {
		// Raw SQL is routed only by the explicit data-source name. A name with no entry, including
		// null, fails as DatasourceNoExist.
		if (dataSourceServiceMap.get(datasourcename) == null) {
			DASException dase = new DASException(
					"the data source doesn't exist:" + datasourcename,
					DASException.DatasourceNoExist);
			log.error(dase.toString());
			throw dase;
		}
		return dataSourceServiceMap.get(datasourcename).querySQLList(sql,
				params);
	}

	public List querySQLPart(String sql, Object[] params, int startIndex,
			int maxResults, String datasourcename) throws DASException {
		if (dataSourceServiceMap.get(datasourcename) == null) {
			DASException dase = new DASException(
					"the data source doesn't exist:" + datasourcename,
					DASException.DatasourceNoExist);
			log.error(dase.toString());
			throw dase;
		}
		return dataSourceServiceMap.get(datasourcename).querySQLPart(sql,
				params, startIndex, maxResults);
	}

	public Object queryValue(String hql, Object params) throws DASException {
		//mybatis模式下的queryValue处理
		boolean isMybatis = MyBatisThreadContext.isMybatis();
		// In MyBatis mode, the HQL text is not parsed, and the thread's data source answers the
		// query.
		if (isMybatis) {
			// The thread's data source name, as in save and the batch methods.
			String dsName = MyBatisThreadContext.getDSName();
			if (dsName == null || dsName.trim().length() == 0) {
				// 如果是ibatis数据类型，但是没有设置datasource，则自动使用默认的数据源
				dsName = AppProperty.getInstance().getBasicProperty()
						.getRunTimeJndi();
			}
			
			if (dataSourceServiceMap.get(dsName) == null) {
				DASException dase = new DASException(
						"the data source doesn't exist:" + dsName,
						DASException.DatasourceNoExist);
				log.error(dase.toString());
				throw dase;
			}
			return dataSourceServiceMap.get(dsName).queryValue(hql,
					params);
		}
		
		String entityName = DASHelper.getEntityName(hql);
		return getService(entityName).queryValue(hql, params);
	}

	public Object querySQLValue(String sql, Object params, String datasourcename)
			throws DASException {
		if (dataSourceServiceMap.get(datasourcename) == null) {
			DASException dase = new DASException(
					"the data source doesn't exist:" + datasourcename,
					DASException.DatasourceNoExist);
			log.error(dase.toString());
			throw dase;
		}
		return dataSourceServiceMap.get(datasourcename).querySQLValue(sql,
				params);
	}

	public void executeSQL(String sql, Object[] params, String datasourcename)
			throws DASException {
		if (dataSourceServiceMap.get(datasourcename) == null) {
			DASException dase = new DASException(
					"the data source doesn't exist:" + datasourcename,
					DASException.DatasourceNoExist);
			log.error(dase.toString());
			throw dase;
		}
		dataSourceServiceMap.get(datasourcename).executeSQL(sql, params);
	}

	public int executeUpdate(String hql, Object params) throws DASException {
		//mybatis模式下的executeUpdate处理
		boolean isMybatis = MyBatisThreadContext.isMybatis();
		if (isMybatis) {
			String dsName = MyBatisThreadContext.getDSName();
			if (dsName == null || dsName.trim().length() == 0) {
				// 如果是ibatis数据类型，但是没有设置datasource，则自动使用默认的数据源
				dsName = AppProperty.getInstance().getBasicProperty()
						.getRunTimeJndi();
			}				
			
			if (dataSourceServiceMap.get(dsName) == null) {
				DASException dase = new DASException(
						"the data source doesn't exist:" + dsName,
						DASException.DatasourceNoExist);
				log.error(dase.toString());
				throw dase;
			}
			return dataSourceServiceMap.get(dsName).executeUpdate(hql,
					params);
		}

		// Outside MyBatis, the trimmed text must start with "update" in any case. The entity is
		// the word that follows it, so "update mod.x.Entity set a=1" routes through the key
		// "mod.x".
		String temp = hql.trim().toLowerCase();
		if (temp.startsWith("update")) {
			temp = getEntityName(hql, "update");
			return getService(temp).executeUpdate(hql, params);
		} else {
			DASException dase = new DASException(
					"the update hql is incorrect:" + hql,
					DASException.UpdateSyntaxProblem);
			log.error(dase.toString());
			throw dase;
		}
	}

	public int executeDelete(String hql, Object params) throws DASException {
		//mybatis模式下的executeDelete处理
		boolean isMybatis = MyBatisThreadContext.isMybatis();
		if (isMybatis) {
			String dsName = MyBatisThreadContext.getDSName();
			if (dsName == null || dsName.trim().length() == 0) {
				// 如果是ibatis数据类型，但是没有设置datasource，则自动使用默认的数据源
				dsName = AppProperty.getInstance().getBasicProperty()
						.getRunTimeJndi();
			}			
			
			if (dataSourceServiceMap.get(dsName) == null) {
				DASException dase = new DASException(
						"the data source doesn't exist:" + dsName,
						DASException.DatasourceNoExist);
				log.error(dase.toString());
				throw dase;
			}
			return dataSourceServiceMap.get(dsName).executeDelete(hql,
					params);
		}
		
		String temp = hql.trim().toLowerCase();
		// Outside MyBatis, the statement must start with "delete" and contain "from ". The entity
		// name comes from DASHelper, not from the private parser below.
		if (temp.startsWith("delete") && temp.indexOf("from ") != -1) {
			temp = DASHelper.getEntityName(hql);
			return getService(temp).executeDelete(hql, params);
		} else {
			DASException dase = new DASException(
					"the update hql is incorrect:" + hql,
					DASException.UpdateSyntaxProblem);
			log.error(dase.toString());
			throw dase;
		}
	}

	public void flush(String entityname) throws DASException {
		// The flush goes to the service of the entity's data source, which other entities on that
		// data source share.
		getService(entityname).flush();
	}

	/**
	 * Finds the first occurrence of the operator in the lowercased text and returns the token up
	 * to the next space. "update mod.x.E set a=1" gives "mod.x.E". A missing operator, or nothing
	 * after it, throws QuerySyntaxProblem.
	 */
	private String getEntityName(String hql, String operator) {
		hql = hql.trim();
		String hql2 = hql.trim().toLowerCase();
		if (hql2.indexOf(operator) == -1) {
			DASException dase = new DASException("the " + operator
					+ " hql is incorrect:" + hql,
					DASException.QuerySyntaxProblem);
			log.error(dase.toString());
			throw dase;
		}
		int startIndex = hql2.indexOf(operator) + operator.length();
		String temp = hql.substring(startIndex).trim();
		if (temp.indexOf(" ") != -1) {
			temp = temp.substring(0, temp.indexOf(" ")).trim();
		}
		if ("".equals(temp)) {
			DASException dase = new DASException("the " + operator
					+ " hql is incorrect:" + hql,
					DASException.QuerySyntaxProblem);
			log.error(dase.toString());
			throw dase;
		}
		return temp;
	}

	public Configuration getConfiguration(String entityName) {
		return getService(entityName).getConfiguration();
	}

	@Override
	public boolean isQueryObject(String entityName) {
		return getService(entityName).isQueryObject(entityName);
	}

	public Session getSession() {
		// Uses the runtime JNDI data source's factory, so its service must be registered and
		// getCurrentSession must be usable in the caller's context.
		return getSessionFactory(null).getCurrentSession();
	}

	@Override
	public void executeBySqlId(String sqlId, Map value) throws DASException {
		// Routes by the thread's data-source name whether or not MyBatis mode is set, and falls
		// back to the runtime JNDI name.
		String dsName = MyBatisThreadContext.getDSName();
		if (dsName == null || dsName.trim().length() == 0) {
			dsName = AppProperty.getInstance().getBasicProperty()
					.getRunTimeJndi();
		}

		if (dataSourceServiceMap.get(dsName) == null) {
			DASException dase = new DASException(
					"the data source doesn't exist:" + dsName,
					DASException.DatasourceNoExist);
			log.error(dase.toString());
			throw dase;
		}
		dataSourceServiceMap.get(dsName).executeBySqlId(sqlId, value);
	}

}
