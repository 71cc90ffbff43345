/*
 * Keeps Hibernate session factories in static state: one default factory plus a map keyed by data
 * source name. They are filled only through the package-private setters and read through the
 * public getters. The getters log and throw SessionFactoryNotFound when nothing is registered.
 */
package com.gallarel.dasservice;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;

/**
 * 
 * <p>类名称：DASSessionFactoryRegister</p>
 * <p>类描述：DAS数据库会话工厂注册器。用来注册会话工厂，并且通过特定的名称获得相应的会话工厂</p>
 */
public class DASSessionFactoryRegister {
	//记录所有的数据库会话工厂
	private static Map map = new HashMap();
	
	//默认的数据库会话工厂
	private static SessionFactory sf = null;
	/**
	 * 得到默认的数据库会话工厂
	 * @return 数据库会话工厂 
	 */
	public static SessionFactory getDefaultSessionFactory(){
		// The returned service is discarded; the call only makes sure the agent's service has been
		// created before the lookup.
		DASAgent.getDASService();
		if(DASSessionFactoryRegister.sf == null){
			Log log = LogFactory.getLog("DASService");
			DASException dase = new DASException("can not found the default sessionfactory",DASException.SessionFactoryNotFound);	
			log.error(dase.toString());
			throw dase;
		}
		return DASSessionFactoryRegister.sf;
	}
	
	/**
	 * 得到数据库会话工厂
	 * @param DataSourceName 会话工厂名称
	 * @return 数据库会话工厂
	 */
	public static SessionFactory getSessionFactory(String DataSourceName){
		DASAgent.getDASService();
		// A name registered with a null factory counts as missing, the same as an unknown name.
		if(DASSessionFactoryRegister.map.get(DataSourceName) == null){
			Log log = LogFactory.getLog("DASService");
			DASException dase = new DASException("can not found the sessionfactory:"+DataSourceName,DASException.SessionFactoryNotFound);	
			log.error(dase.toString());
			throw dase;
		}
		return (SessionFactory)DASSessionFactoryRegister.map.get(DataSourceName);
	}
	
	/**
	 * 注册默认的数据库会话工厂
	 * @param newSessionFactory 新的数据库会话工厂
	 */
	static void setDefaultSessionFactory(SessionFactory newSessionFactory){
		DASSessionFactoryRegister.sf = newSessionFactory;
	}
	
	/**
	 * 注册数据库会话工厂
	 * @param DataSourceName 会话工厂名称
	 * @param newSessionFactory 数据库会话对象
	 */
	static void putSessionFactory(String DataSourceName,SessionFactory newSessionFactory){
		// Registering the same name again replaces the earlier factory.
		DASSessionFactoryRegister.map.put(DataSourceName,newSessionFactory);
	}
}
