package net.cynotix;

/**
 * Holds an order's id and amount, and marks each setter with its column; the id setter takes
 * order_id, a name distinct from Customer's id column.
 */
public class Order {
	private Integer id;
	private Integer amount;

	public Integer getId() { return id; }
	@CynoTix(column="order_id")
	public void setId(Integer id) { this.id = id; }

	public Integer getAmount() { return amount; }
	@CynoTix(column="amount")
	public void setAmount(Integer amount) { this.amount = amount; }
}
