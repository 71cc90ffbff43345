package com.gallarel.dataservice.hibernate;

import org.hibernate.util.DTDEntityResolver;

/**
 * Resolves Hibernate's mapping and configuration DTDs from the class path, with no network.
 */
@SuppressWarnings("serial")
public class MatrixDTDEntityResolver extends DTDEntityResolver {
}
