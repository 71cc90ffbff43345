/*
 * Lets Hibernate get entity names for SDO DataObjects from DASHelper; for any other object,
 * returning null leaves the name to Hibernate.
 */
package com.gallarel.dataservice.hibernate;

import com.gallarel.dasservice.DASHelper;

import commonj.sdo.DataObject;

import org.hibernate.EmptyInterceptor;

public class MatrixInterceptor extends EmptyInterceptor {

	@Override
	public String getEntityName(Object object) {
		if(object instanceof DataObject)
			return DASHelper.getEntityName((DataObject)object);
		return null;
	}

}
