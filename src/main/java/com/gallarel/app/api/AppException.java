package com.gallarel.app.api;

/**
 * An application-level error: the code tells the caller what kind of failure the cause was.
 */
@SuppressWarnings("serial")
public class AppException extends RuntimeException {

	/**
	 * Fixed at construction, since there is no setter.
	 */
	private int code;

	public AppException(int code, Exception cause) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
