/*
 * Spring routing data source keyed by the name that FormDASServiceProxy stores in
 * CustomerContextHolder.
 */
package com.gallarel.dasservice;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class MultipleDataSource extends AbstractRoutingDataSource{
	protected Object determineCurrentLookupKey() {

		return CustomerContextHolder.getCustomerType();

	}
}
