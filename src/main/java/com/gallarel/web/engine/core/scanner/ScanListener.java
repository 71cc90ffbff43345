package com.gallarel.web.engine.core.scanner;

/**
 * Told by the platform's class-path scanner of each file it finds, and once more when the scan
 * is over.
 */
public interface ScanListener {

	public void eachScan(String path);

	/**
	 * The place for work that needs every file the scan found.
	 */
	public void postScan();
}
