/*
 * Holds a single no-argument getUser method whose body is empty.
 */
package com.gallarel.mybatis;

public class TestMapper {

	public void getUser(){

	}
}
