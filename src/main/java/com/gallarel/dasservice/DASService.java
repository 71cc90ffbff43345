package com.gallarel.dasservice;

import com.gallarel.app.api.Page;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * 
 * <p>类名称：DASService</p>
 * <p>类描述：DAS框架对外的访问接口。可以提供保存、加载、查询等操作。</p>
 */
public interface DASService {
	
	/**
	 * 添加配置文件
	 * 
	 * @param fileName
	 *            完整的类路径名
	 */
	public void addConfigureFile(String fileName) throws DASException;

	/**
	 * 添加配置文件
	 * 
	 * @param fs 配置文件的输入流
	 */
	public void addConfigureFile(InputStream fs) throws DASException;
	
	//根据已注册的DAS自定义配置文件建立数据库映射关系（如：platform.dasconf）
	public void instantiate();

	/**
	 * Adds one mapping file on the class path for the entity; it is in force after instantiate().
	 */
	public void addDSFile(String entity, String filePath);
	
	/**
	 * 删除对象
	 * 
	 * @param obj
	 *            要删除的对象（持久对象）
	 */
	public void delete(Object obj) throws DASException;

	/**
	 * Returns the object that results from the merge; callers should keep using that returned
	 * object rather than the argument.
	 */
	public Object merge(Object object) throws DASException;
	
	void persist(Object object) throws DASException;
	/**
	 * 保存对象的数据，持久化时，不做检查，需要天剑事务，然后提交事务完成持久化
	 * @param obj 需要的持久化的对象
	 */
	public void save(Object obj) throws DASException;
	
	/**
	 * 保存对象的数据，持久化时，不做检查，需要天剑事务，然后提交事务完成批量持久化
	 * @param obj 需要的持久化的对象列表
	 */
	@SuppressWarnings("unchecked")
	public void saveBatch(List obj) throws DASException;	
	
	/**
	 * 批量更新
	 * 
	 * @param objects
	 *            更新的对象的list线性表
	 */
	@SuppressWarnings("unchecked")
	public void updateBatch(List objects) throws DASException;
	
	/**
	 * 更新或更改(保存)持久对象的数据，无论该对象是否存在于数据库中都进行更新或保存操作
	 * 
	 * @param object
	 *            要更新的对象（持久对象）
	 */
	public void saveOrUpdate(Object object) throws DASException;

	/**
	 * 更新持久对象的数据，如果保存到DAS内部的数据从数据库中没有找到，抛出异常
	 * 
	 * @param object
	 *            需要更新的对象（持久对象）
	 */
	public void update(Object object) throws DASException;
	/**
	 * 刷新对象的数据，根据对象内更新的内容更新数据库中的数据。注意：对象必须为持久对象
	 * @param enty
	 * @throws DASException
	 */
	public void refresh(Object enty) throws DASException ;

	/**
	 * 加载对象
	 * 
	 * @param id
	 *            对象的标识
	 * @param entityName
	 *            对象名称
	 * @return 返回相应的持久对象
	 */
	public Object load(Serializable id, String entityName) throws DASException;

	/**
	 * subEntityFields names the related fields to be loaded along with the entity.
	 */
	public Object load(Serializable id, String entityName, String[] subEntityFields)
	throws DASException;
	
	/**
	 * 从现有的session缓存对象中，清除对象(如果有缓存对象的话)。
	 * 
	 * @param obj
	 */
	public void detach(Object obj);
	
	/**
	 * 根据查询语句查询相应对象
	 * 
	 * @param hql
	 *            查询语句
	 * @param paramValue
	 *            查询参数值
	 * @return 返回所需查询的对象
	 */
	public Object queryObject(String hql, Object paramValue) throws DASException;

	/**
	 * 执行查询
	 * 
	 * @param hql
	 *            查询语句
	 * @param paramValue
	 *            查询参数值
	 * @return 返回响应查询语句的所有对象
	 */
	@SuppressWarnings("unchecked")
	public List executeQuery(String hql, Object paramValue)
			throws DASException;

	/**
	 * paramValues are bound in order, one value for each placeholder in the statement.
	 */
	@SuppressWarnings("unchecked")
	public List executeQueryForUpdate(String hql, Object[] paramValues)
			throws DASException ;
	
	
	/**
	 * 执行查询
	 * 
	 * @param hql
	 *            查询语句
	 * @param paramValue
	 *            查询参数值
	 * @param firstResult
	 *            查找的起始位置
	 * @param maxResults
	 *            返回对象的最大数目
	 * @return 返回所有查询的对象
	 */
	@SuppressWarnings("unchecked")
	public List executeQuery(String hql, Object paramValue, int firstResult,
			int maxResults) throws DASException;

	/**
	 * 通过hql对对象进行查询，并且转化成具有分页功能的结果集。所有查询结果对象的集合，都通过Page对象封装起来，可以方便的进行分页。
	 * 
	 * @param hql
	 *            查询语句
	 * @param paramValue
	 *            查询参数
	 * @param pageIndex
	 *            请求的页码
	 * @param pageSize
	 *            每页显示的数据数目
	 * @return
	 */
	public Page executeQueryPage(String hql, Object paramValue, int pageIndex,
			int pageSize) throws DASException;
	
	
	/**
	 * 查询方法，用SQL语句查询
	 * 
	 * @param sql
	 *            查询语句
	 * @param paramValues
	 *            查询参数
	 * @param dsFile
	 *            数据源文件名称
	 * @return 查询结果
	 */
	@SuppressWarnings("unchecked")
	public List querySQLList(final String sql, Object[] paramValues,
			String dsFile) throws DASException;

	/**
	 * 查询方法，用SQL语句查询结果集中的指定部分
	 * 
	 * @param sql
	 *            查询语句
	 * @param paramValues
	 *            查询参数数组
	 * @param firstResult
	 *            结果集中的开始位置
	 * @param maxResults
	 *            从开始位置向后数的结果个数
	 * @param dsFile
	 *            数据源文件名称
	 * @return 查询结果
	 */
	@SuppressWarnings("unchecked")
	public List querySQLPart(String sql, Object[] paramValues, int firstResult,
			int maxResults, String dsFile) throws DASException;
		
	/**
	 * Gives one value rather than a list, as querySQLValue does for SQL.
	 */
	public Object queryValue(String hql, Object paramValue)
	throws DASException;
	
	/**
	 * 查询单个数值方法，用SQL语句查询，是查询一个结果而非list
	 * 
	 * @param sql
	 *            查询语句
	 * @param paramValues
	 *            查询参数数组
	 * @param dsFile
	 *            数据源文件名称
	 * @return 查询结果
	 */
	public Object querySQLValue(String sql, Object paramValues, String dsFile)
			throws DASException;

	/**
	 * 执行sql语句
	 * 
	 * @param sql 执行的sql语句
	 * @param paramValues 参数值
	 * @param dsFile 数据源文件名
	 * @throws DASException
	 */
	@SuppressWarnings("unchecked")
	public void executeSQL(String sql, Object[] paramValues,
			String dsFile) throws DASException;
    
	/**
	 * 批量更新
	 * 
	 * @param hql
	 *            hql语句
	 * @param paramValue
	 *            参数值
	 */
	@SuppressWarnings("unchecked")	
	
	public int executeUpdate(String hql, Object paramValue) throws DASException;

	/**
	 * 删除对象
	 * 
	 * @param hql
	 *            hql语句
	 * @param paramValue
	 *            参数值
	 */
	@SuppressWarnings("unchecked")
	public int executeDelete(String hql, Object paramValue) throws DASException;

	/**
	 * Acts only on the session of the named data source.
	 */
	public void flush(String dataSourceName) throws DASException;

	//	 得到hibernate的Configuration对象
	public Configuration getConfiguration(String entityName);

	/**
	 * Reports whether the HQL is a query that returns objects.
	 */
	public boolean isQueryObject(String hql);
	
	/**
	 * Looks the service up by the configuration name with which it was registered.
	 */
	public ServiceInterface getService(String configureName) throws DASException;

	/**
	 * Returns the factory that is registered for that data source name.
	 */
	public SessionFactory getSessionFactory(String dataSourceName);
	
	/**
	 * Returns a Hibernate session handed out by the implementation.
	 */
	public Session getSession();

	/**
	 * Runs the MyBatis statement sqlId with the values.
	 */
	public void executeBySqlId(String sqlId, Map value) throws DASException;
}
