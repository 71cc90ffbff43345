/*
 * A mutable bean with one getter and setter per field. The form tests pass a list of these to
 * updateColType, which sets each column's type from the type code, length and precision.
 */
package com.gallarel.form.admin.entity.model;

/**
 * One property of a form entity. Type: 1 string, 3 long, 8 bytes, 9 decimal.
 */
public class EntityProperty {

	/**
	 * In the form tests, a property with this set to false leaves its column's type as it was.
	 */
	private boolean isCol;
	private Integer type;
	private Integer length;
	/**
	 * This is the scale for type 9: length 12 with precision 3 gives decimal(12,3) in the form
	 * tests.
	 */
	private Integer precision;
	private String colName;

	public boolean getIsCol() {
		return isCol;
	}

	public void setIsCol(boolean isCol) {
		this.isCol = isCol;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}
}
