/*
 * A value holder for Page: the constructor stores the rows, first-row index, page size and total
 * as given, and each getter returns its field unchanged.
 */
package com.gallarel.app.api.model;

import com.gallarel.app.api.Page;

import java.util.List;

public class PageVO implements Page {

	private List list;
	private int startIndex;
	private int pageSize;
	/**
	 * Boxed, unlike the two ints, so a page may carry a null total.
	 */
	private Integer total;

	public PageVO(List list, int startIndex, int pageSize, Integer total) {
		this.list = list;
		this.startIndex = startIndex;
		this.pageSize = pageSize;
		this.total = total;
	}

	public List getList() {
		return list;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public Integer getTotal() {
		return total;
	}
}
