/*
 * Stand-in for commonj.sdo.impl.HelperProvider2, which the served SDO API does not have: it hands
 * on to the served HelperProvider's default context (Tuscany SDO).
 */
package commonj.sdo.impl;

import commonj.sdo.helper.HelperContext;

public class HelperProvider2 {

	public static HelperContext getDefaultContext() {
		return HelperProvider.getDefaultContext();
	}
}
