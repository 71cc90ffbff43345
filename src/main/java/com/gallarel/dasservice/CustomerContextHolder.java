package com.gallarel.dasservice;

/**
 * The thread's data source key, by which MultipleDataSource routes its connections.
 */
public class CustomerContextHolder {

	/**
	 * Per thread: a key set on one thread is not seen by another, and it stays until that thread
	 * sets it again.
	 */
	private static final ThreadLocal<String> contextHolder = new ThreadLocal<String>();

	public static void setCustomerType(String customerType) {
		contextHolder.set(customerType);
	}

	public static String getCustomerType() {
		return contextHolder.get();
	}
}
