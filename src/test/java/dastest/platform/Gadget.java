package dastest.platform;

public class Gadget {

	private Long id;
	private String name;
	private Integer price;

	public Gadget() {
	}

	public Gadget(String name, Integer price) {
		this.name = name;
		this.price = price;
	}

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
