/*
 * Example entity with an id, name and age. toString gives name and age as in "Ada (36)", the form
 * in which PersonExample prints rows.
 */
package example.person;

public class Person {

	private Long id;
	private String name;
	private Integer age;

	public Person() {
	}

	public Person(String name, Integer age) {
		this.name = name;
		this.age = age;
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

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String toString() {
		return name + " (" + age + ")";
	}
}
