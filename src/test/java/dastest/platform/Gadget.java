/*
 * Platform entity built on Item; the second constructor sets name and price.
 */
package dastest.platform;

import dastest.Item;

public class Gadget extends Item {

	public Gadget() {
	}

	public Gadget(String name, Integer price) {
		setName(name);
		setPrice(price);
	}
}
