package com.gallarel.dasservice;

import com.gallarel.form.model.FormContainer;
import com.gallarel.mybatis.MyBatisThreadContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

public class EntityInfoHelper {
	
	//去掉别名" as o"，并把hql中的"o.属性名"替换为对应的列名
	public static String convertHql(String hql){
		if(hql == null)return hql;
		hql = hql.trim();
		String hql2 = hql.trim().toLowerCase();
		// Searches the lowercased copy, which has the same length as the trimmed statement, so the
		// index is used on the statement.
		int index = hql2.indexOf(" as o ");
		if(index > 0 ){
			// Removes " as o " and keeps the single spaces around it, so "from X as o where"
			// becomes "from X  where".
			hql  = hql.substring(0,index+1)+" "+hql.substring(index+6);
		}else if(hql2.endsWith(" as o")){
			index = hql2.indexOf(" as o");
			hql = hql.substring(0,index+1);
			return hql;
		}
		String entityName = DASHelper.getEntityName(hql);
		Map mapping = null;
		boolean isMybatis = MyBatisThreadContext.isMybatis();
		boolean isQeuryEntity =  FormContainer.getInstance().getQueryEntityPros().containsKey(entityName);
		// MyBatis statements and registered query entities take their mapping from the form
		// container; all others take it from Hibernate metadata.
		if(isMybatis || isQeuryEntity){
			mapping = FormContainer.getInstance().getQueryEntityProsByName(entityName);
		}else{
			mapping = getColumMappings(hql,entityName); 
		}
		
		// A property is replaced only where a space, a comma, "=" or ")" follows it; the space added
		// here lets one that ends the statement be replaced too. The dot is a regex wildcard here.
		hql = hql + " ";
		for (Iterator iter = mapping.keySet().iterator(); iter.hasNext();) {
			String key =  (String)iter.next();
			String colName= (String)mapping.get(key);
			hql = hql.replaceAll("o."+key+" ",colName+" ");
			hql = hql.replaceAll("o."+key+",",colName+",");
			hql = hql.replaceAll("o."+key+"=",colName+"=");
			hql = hql.replaceAll("o."+key+"\\)",colName+")");
		}
		hql = hql.substring(0, hql.length() - 1);
		return hql;
	}
	
	private static Map getColumMappings(String hql,String entityName) {
		DASService das = DASAgent.getDASService();
		Configuration conf =  das.getConfiguration(entityName);
		PersistentClass pCls = conf.getClassMapping(entityName);
		Iterator pIte = pCls.getPropertyIterator();
		HashMap colNames = new HashMap();
		while(pIte.hasNext()){
			Property property = (Property)pIte.next();
			String pName = property.getName();
			Iterator colIter = property.getColumnIterator();
			// Only the first column of each property is mapped, so a property spread over several
			// columns maps to just the first one.
			if(colIter.hasNext()){
				Column col = (Column)colIter.next();
				colNames.put(pName, col.getName());
			}
		}
		Property identifierProperty = pCls.getIdentifierProperty();
		Iterator kIte = identifierProperty.getColumnIterator();
		// For a composite identifier every column is written under the same name, so the last
		// column is the one kept.
		while(kIte.hasNext()){
			Column col = (Column)kIte.next();
			colNames.put(identifierProperty.getName(), col.getName());
		}
		return colNames;
	}
}
