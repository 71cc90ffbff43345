package dastest;

/**
 * The properties of the test entities; each entity is a class of its own.
 */
public class Item {

	/**
	 * Null until a save assigns it; the tests read getId right after save.
	 */
	private Long id;
	private String name;
	private Integer price;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}
}
