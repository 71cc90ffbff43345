package com.gallarel.engine.proxy;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The beans of the Spring context in applicationContext.xml on the class path, read once.
 */
public class SpringAdapter {

	private static ClassPathXmlApplicationContext context;

	/**
	 * Synchronized so that concurrent first calls build only one context.
	 */
	public static synchronized Object getBean(String name) {
		if (context == null) {
			// Kept before the refresh, so that a bean built during the refresh can look up another.
			context = new ClassPathXmlApplicationContext(new String[] { "applicationContext.xml" }, false);
			context.refresh();
		}
		// Spring throws when no bean has this name.
		return context.getBean(name);
	}
}
