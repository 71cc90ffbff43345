/*
 * Plugs a custom bag collection type into Hibernate whose live collections are tied to an SDO
 * DataObject for the owning entity. When Hibernate needs an empty persistent collection,
 * instantiate turns the owner's entity name into an SDO type. It defines that type from a
 * classpath XSD on first use, creates a root DataObject and hands it to MatrixPersistentBag
 * together with the collection property's feature ID and element class. wrap instead puts an
 * existing List, or a DataObject's "list" property, into a plain PersistentBag, and the other
 * methods treat the collection as a java.util.List.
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
import org.hibernate.collection.PersistentBag;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.usertype.UserCollectionType;

public class MatrixBagCollectionType implements UserCollectionType {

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
	 * 实例化一个PersistentBag
	 */
	public PersistentCollection instantiate(SessionImplementor session,CollectionPersister persister) throws HibernateException {

		String rootName = persister.getOwnerEntityPersister().getEntityName();//list master entity name
		String realFullPath = rootName.replaceAll("\\.", "/");
		String namespaceURI = "http://"+realFullPath.substring(0, realFullPath.lastIndexOf("/"));
		String xsdPath = realFullPath+".xsd";
		String typeName = realFullPath.substring(realFullPath.lastIndexOf("/")+1);

		Type rootType = HelperProvider.getDefaultContext().getTypeHelper().getType(namespaceURI, typeName);

		if(rootType == null){//no type defined
			//define types from the xsd on the classpath
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(xsdPath);
			DASHelper.defineType(is);
		}

		DataObject rootDo = HelperProvider.getDefaultContext().getDataFactory().create(namespaceURI, typeName);
		// The collection's node name must match a property of the root type, and the casts require
		// the SDO implementation's properties to be EMF structural features. wrapperClassFor turns
		// a primitive element class such as int into Integer.
		Property property = rootDo.getType().getProperty(persister.getNodeName());
		EClassifier eClass = ((EStructuralFeature) property).getEType();
		Class clazz = EcoreUtil.wrapperClassFor(eClass.getInstanceClass());

		PersistentCollection result = new MatrixPersistentBag(session, clazz, (InternalEObject) rootDo, ((EStructuralFeature) property).getFeatureID());

		return result;
	}

	/**
	 *
	 * 实例化一个ArrayList
	 */
	public Object instantiate(int anticipatedSize) {
		return new ArrayList();
	}

	/**
	 *
	 * 将original中的数据复制到target的list中
	 */
	public Object replaceElements(Object original, Object target, CollectionPersister persister, Object owner, Map copyCache, SessionImplementor session) throws HibernateException {
		List ol=(List) original;
		List tl=(List) target;

		// Clearing first makes target equal to original. If both arguments are the same list,
		// clear empties it before addAll, so the result is empty.
		tl.clear();
		tl.addAll(ol);
		return tl;
	}

	/**
	 * 用DataObject构造hibernate的PersistentBag中需要使用的list数组
	 */
	public PersistentCollection wrap(SessionImplementor session, Object collection) {

		List list  =null;

		if(collection instanceof DataObject )
		{
			 DataObject dataObject = (DataObject)collection;

			 list = dataObject.getList("list");

		}
		else
			list= (List)collection;//当你返回listType的时候,参数是有可能是list的

		return new PersistentBag(session, list);
	}

}
