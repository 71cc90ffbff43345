/*
 * Hands out two process-wide DASService instances, one backed by the platform proxy and one by the
 * form proxy, each created on its first request and reused on every later one.
 */
package com.gallarel.dasservice;

/**
 * 
 * <p>类名称：DASAgent</p>
 * <p>类描述：通过DASAgent获得DASService。<br>
 * DASService是DAS访问的一个统一接口。比如，添加DAS配置文件、提供保存、查询等操作
 * </p>
 */
public class DASAgent {
	private static DASService dass;
	
	/**
	 * 获得DASService接口，提供保存、加载、查询等操作
	 * @return DASService 对象
	 */
	public static DASService getDASService() {
		if(dass == null)
			dass = new PlatformDASServiceProxy();
		return dass;
	}

	private static DASService formDass;
	public static DASService getFormDASService() {
		if(formDass == null)
			formDass = new FormDASServiceProxy();
		return formDass;
	}
	

}
