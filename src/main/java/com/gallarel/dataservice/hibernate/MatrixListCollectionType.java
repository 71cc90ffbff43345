/*
 * Hibernate custom list collection type that builds indexed PersistentList instances in the same
 * way as the bag type. instantiate maps the owner's entity name to an SDO namespace, type name and
 * classpath XSD, and defines the types from that XSD when the type is not yet registered. It then
 * builds a root DataObject and passes the collection property's feature ID and element wrapper
 * class to MatrixPersistentList. wrap, replaceElements and the lookup methods all work on
 * java.util.List values.
 */
package com.gallarel.dataservice.hibernate;

import com.gallarel.dasservice.DASHelper;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;
import commonj.sdo.impl.HelperProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.hibernate.HibernateException;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.collection.PersistentList;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.usertype.UserCollectionType;

public class MatrixListCollectionType implements UserCollectionType {

	public boolean contains(Object collection, Object entity) {
		List list = (List) collection;
		return list.contains(entity);
	}

	public Iterator getElementsIterator(Object collection) {
		return ((List) collection).iterator();
	}

	public Object indexOf(Object collection, Object entity) {
		return ((List) collection).indexOf(entity);
	}

	/**
	 *
	 * 实例化一个PersistentList
	 */
	public PersistentCollection instantiate(SessionImplementor session,CollectionPersister persister) throws HibernateException {

		String rootName    = persister.getOwnerEntityPersister().getEntityName();//list master entity name
		String realFullPath = rootName.replaceAll("\\.", "/");

		String namespaceURI = "http://"+realFullPath.substring(0, realFullPath.lastIndexOf("/"));
		String xsdPath = realFullPath+".xsd";
		String typeName = realFullPath.substring(realFullPath.lastIndexOf("/")+1);

		Type rootType = HelperProvider.getDefaultContext().getTypeHelper().getType(namespaceURI, typeName);

		// The type is looked up before any XSD is read, so the schema is loaded only while the
		// default helper context does not know this type. getResourceAsStream yields null when the
		// XSD is not on the classpath.
		if(rootType == null){//no type defined
			//define types from the xsd on the classpath
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(xsdPath);
			DASHelper.defineType(is);
		}

		// A new root DataObject is created on every call, so each new persistent list gets its own
		// owner object. The property name comes from the collection's node name in the mapping.
		DataObject rootDo = HelperProvider.getDefaultContext().getDataFactory().create(namespaceURI, typeName);
		Property property = rootDo.getType().getProperty(persister.getNodeName());
		EClassifier eClass = ((EStructuralFeature) property).getEType();
		Class clazz = EcoreUtil.wrapperClassFor(eClass.getInstanceClass());

		PersistentCollection result = new MatrixPersistentList(session, clazz, (InternalEObject) rootDo, ((EStructuralFeature) property).getFeatureID());

		return result;
	}

	/**
	 *
	 * 实例化一个ArrayList
	 */
	public Object instantiate(int anticipatedSize) {
		// anticipatedSize is ignored, so the list always starts with ArrayList's default capacity.
		return new ArrayList();
	}

	/**
	 *
	 * 将original中的数据复制到target的list中
	 */
	public Object replaceElements(Object original, Object target, CollectionPersister persister, Object owner, Map copyCache, SessionImplementor session) throws HibernateException {
		List ol=(List) original;
		List tl=(List) target;

		tl.clear();
		tl.addAll(ol);
		return tl;
	}

	/**
	 * 用传入的list构造hibernate的PersistentList
	 */
	public PersistentCollection wrap(SessionImplementor session, Object collection) {

		// As in the bag type, a DataObject argument is unwrapped through its "list" property.
		if(collection instanceof DataObject)
			collection = ((DataObject)collection).getList("list");
		return new PersistentList(session, (List)collection);
	}

}
