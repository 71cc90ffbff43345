/*
 * Creates SDO data objects for types defined in XSD files on the class path, and registers those
 * types with the default helper context the first time one is asked for. The list, page and
 * object-array getters go through a private overload fixed to one internal namespace, which calls
 * the public generateDataObject. The class also derives dotted entity names from data objects or
 * HQL text, and tests service names by prefix or exact match.
 */
package com.gallarel.dasservice;

import commonj.sdo.DataObject;
import commonj.sdo.Type;
import commonj.sdo.impl.HelperProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 
 * <p>类名称：DASHelper</p>
 * <p>类描述：DAS框架的辅助类</p>
 */
public class DASHelper {
	private static String uri = "http://shareliberaries/internalobject";
	
	/**
	 * @return 返回一个结果集数据对象
	 */
	public static DataObject getList() {
		return generateDataObject("List", "List.xsd");
	}
	
	/**
	 * 
	 * @param filename
	 *            定义属性的xsd文件的名称
	 * @param localname
	 *            名称
	 * @return 返回一个业务实体的数据对象
	 */
	@SuppressWarnings("unchecked")
	public static DataObject generateDataObject(String uri, String filename,
			String localname) {

		Type type = HelperProvider.getDefaultContext().getTypeHelper().getType(uri, localname);

		String filepath = uri.substring("http://".length()) + "/";
		// Loading happens only for a type the context does not know yet; later calls for it go
		// straight to creating the object.
		if(type == null){
	        InputStream ins = Thread.currentThread().getContextClassLoader()
									.getResourceAsStream(filepath + filename);
			if (ins == null)
				throw new DASException(filepath + filename +"文件不存在",DASException.FileNoExist);
			try {
				DASHelper.defineType(ins);
			} finally {
				// A failure while closing the stream is ignored, so it cannot hide the result or
				// error of defining the types.
				try {
					ins.close();
				} catch (IOException e) {
				}
			}
	        type = HelperProvider.getDefaultContext().getTypeHelper().getType(uri, localname);			
		}
        DataObject data = HelperProvider.getDefaultContext().getDataFactory().create(uri,
				localname);
		return data;
	}

	/**
	 * Synchronized on the class, so concurrent first requests define their types one at a time.
	 */
	@SuppressWarnings("unchecked")
	public synchronized static List defineType(InputStream ins){
        //定义xsd文件中所有的type
        List types = HelperProvider.getDefaultContext().getXSDHelper().define(ins,null);
        return types;
	}
	private static DataObject generateDataObject(String localname,String fileName) {
		return generateDataObject(uri, fileName, localname);
	}

	/**
	 * 
	 * @return 返回一个分页器信息
	 */
	public static DataObject getPage() {
		return generateDataObject("Page", "Page.xsd");
	}
	/**
	 * 
	 * @return 返回一个对象类型的数组
	 */
	public static DataObject getObjectArray() {
		return generateDataObject("ObjectArray","ObjectArray.xsd");
	}
	/**
	 * 根据数据对象得到对应业务实体的名称
	 * @param dataobj 数据对象
	 * @return 返回业务实体的名称
	 * @throws DASException
	 */
	public static String getEntityName(DataObject dataobj) throws DASException{
		if(dataobj==null)
			throw new DASException("invalid DataObject, current value is null!");
		String uri = dataobj.getType().getURI();
		String entityname = uri.substring("http://".length()).replace('/','.');
		entityname += "." + dataobj.getType().getName();
		return entityname;
	}
	
	/**
	 * 判断是否presisence(原commonservice)的服务
	 */
	public static boolean isCommonService(String value){
		if((value != null)&&(value.startsWith("commonservice") || value.startsWith("foundation"))){
			return true;
		}
		return false;
	}
	
	public static boolean isEqualsCommonService(String value){
		if((value != null)&&(value.equals("commonservice") || value.equals("foundation"))){
			return true;
		}
		return false;
	}
	
	public static String getEntityName(String hql) {
		 hql = hql.trim();
		 String hql2 = hql.trim().toLowerCase();
		 if((hql2.indexOf("from ")==-1)&&(hql2.indexOf("update ")==-1)){
			 DASException dase = new DASException("the query hql is incorrect:"+hql,DASException.QuerySyntaxProblem);
			 throw dase;
		 }
		 // The first word after "from " is taken whenever that text occurs, so "from A o where
		 // x=1" gives "A". Only without it is the word after "update " used, as "update B set x=1"
		 // gives "B".
		 int fromIndex = hql2.indexOf("from ");
		 int startIndex = fromIndex + 5;
         String temp = "";
         if(fromIndex >= 0){
     		temp = hql.substring(startIndex).trim();
            if(temp.indexOf(" ")!=-1)
        		temp = temp.substring(0,temp.indexOf(" ")).trim();
         }else{
        	startIndex = hql2.indexOf("update ") + 7;
     		temp = hql.substring(startIndex).trim();
            if(temp.indexOf(" ")!=-1)
        		temp = temp.substring(0,temp.indexOf(" ")).trim();
         }
		 if("".equals(temp)){
			 DASException dase = new DASException("the query hql is incorrect:"+hql,DASException.QuerySyntaxProblem);
			 throw dase;
		 }
         return temp;
	}
}
