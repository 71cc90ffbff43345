/*
 * Distinct entity class; its id, name and price all come from Item.
 */
package dastest.form;

import dastest.Item;

public class Widget extends Item {
}
