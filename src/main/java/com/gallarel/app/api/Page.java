package com.gallarel.app.api;

import java.util.List;

/**
 * One page of a query: its rows, the index of its first row, the page size and the total count.
 */
public interface Page {

	public List getList();

	public int getStartIndex();

	public int getPageSize();

	/**
	 * Boxed, so an implementation can leave it null.
	 */
	public Integer getTotal();
}
