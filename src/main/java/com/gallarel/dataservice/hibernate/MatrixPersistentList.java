package com.gallarel.dataservice.hibernate;

import java.util.List;

import org.eclipse.emf.ecore.InternalEObject;
import org.hibernate.collection.PersistentList;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;

/**
 * A list whose elements live in the owner DataObject's many-valued feature, so that loading the
 * collection fills that feature.
 */
@SuppressWarnings("serial")
public class MatrixPersistentList extends PersistentList {

	/**
	 * The DataObject whose feature receives the loaded elements.
	 */
	private InternalEObject owner;

	private int featureID;

	/**
	 * elementClass is the class of the feature's elements.
	 */
	public MatrixPersistentList(SessionImplementor session, Class elementClass, InternalEObject owner, int featureID) {
		super(session);
		this.owner = owner;
		this.featureID = featureID;
	}

	@Override
	public void beforeInitialize(CollectionPersister persister, int anticipatedSize) {
		// Hibernate adds the loaded elements to this.list after this call, so pointing it at the
		// feature's own list fills the owner in order.
		this.list = (List) owner.eGet(featureID, true, true);
	}
}
