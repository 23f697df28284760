package net.cynotix;

import java.sql.Types;
import java.util.List;

import javax.persistence.Query;

import org.h2.tools.SimpleResultSet;

/**
 * A ResultSet over the rows of a JPA query, with one column per name of the query's columns.
 * A row that is an Object[] spreads over the columns, a single object is column 1.
 */
public class EJBResultSet extends SimpleResultSet {

	public EJBResultSet(Query query, List<String> columns) {
		List<?> rows = query.getResultList();
		for (String column : columns)
			addColumn(column, Types.JAVA_OBJECT, 0, 0);
		// values that the select list gives no name to still get a column
		int width = rows.isEmpty() ? 0 : rows.get(0) instanceof Object[] ? ((Object[]) rows.get(0)).length : 1;
		for (int i = columns.size(); i < width; i++)
			addColumn("column" + (i + 1), Types.JAVA_OBJECT, 0, 0);
		for (Object row : rows)
			addRow(row instanceof Object[] ? (Object[]) row : new Object[] {row});
	}
}
