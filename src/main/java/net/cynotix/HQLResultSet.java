package net.cynotix;

import java.util.List;

import org.hibernate.Query;

/**
 * A ResultSet over the rows of a Hibernate query: a Hibernate query is a JPA query.
 */
public class HQLResultSet extends EJBResultSet {

	public HQLResultSet(Query query, List<String> columns) {
		super(query, columns);
	}
}
