/*
 * Holds a customer's id and name, plus a nested Address and a list of Orders. The id and name
 * setters are marked with the column each takes, and the address and orders setters are marked
 * with a link to the bean class they hold.
 */
package net.cynotix;

import java.util.List;

public class Customer {
	private Integer id;
	private String name;
	private Address address;
	private List<Order> orders;

	public Integer getId() { return id; }
	@CynoTix(column="id")
	public void setId(Integer id) { this.id = id; }

	public String getName() { return name; }
	@CynoTix(column="name")
	public void setName(String name) { this.name = name; }

	public Address getAddress() { return address; }
	@CynoTix(link=Address.class)
	public void setAddress(Address address) { this.address = address; }

	public List<Order> getOrders() { return orders; }
	@CynoTix(link=Order.class)
	public void setOrders(List<Order> orders) { this.orders = orders; }
}
