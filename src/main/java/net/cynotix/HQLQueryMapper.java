/*
 * Runs HQL queries through a Hibernate Session, using templates loaded by the parent mapper and
 * binding named parameters written as ":name". getHQLQuery keeps one mapper per file in the shared
 * instances map and wraps the template for the given id in an HQLQueryHandler. Each handler method
 * builds the query text with performInjection, binds parameterValues to the template's parameter
 * names, runs the query, and calls close() in a finally block whether it succeeds or fails. Other
 * exceptions are rethrown as the template's ERROR_SQL exception, carrying the SQL with its
 * parameters.
 */
package net.cynotix;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 
 * Query mapper for HQL queries. Parameters in an HQL Query are written as
 * :parameter
 * 
 */
public class HQLQueryMapper extends SQLQueryMapper {
	public class HQLQueryHandler extends GenericQueryHandler {

		protected HQLQueryHandler(SQLQueryTemplate template) {
			super(template);
		}

		/**
		 * The parameters are fetched and set accordingly on the query.
		 * 
		 * @param query
		 *            The query that is going to be prepared.
		 * @param pValues
		 *            Parameters and their values to be set on the query.
		 * @throws SQLException
		 *             On incorrect operation to the query.
		 */
		protected void fillInPreparedStatement(Query query,
				HashMap<String, Object> pValues) throws SQLException {
			for (String paramId : template.getParameters()) {
				// A template parameter missing from pValues is bound as null, since HashMap.get
				// returns null for absent keys.
				query.setParameter(paramId, pValues.get(paramId));
			}
		}

		public <T> List<T> getBeanList(Session session, Class beanTypeClazz)
				throws SQLMapperException {
			List<T> list = new ArrayList<T>();
			// The wiring behaviour fills the list row by row from inside performSelectQuery's
			// fetch loop.
			performSelectQuery(session, new BeanListWiringBehavior<T>(
					beanTypeClazz, list));
			return list;
		}

		public <T> List<T> getSingleBeanList(Session session,
				Class beanTypeClazz) throws SQLMapperException {
			List<T> list = new ArrayList<T>();
			performSelectQuery(session, new SingleBeanListWiringBehavior<T>(
					beanTypeClazz, list));
			return list;
		}

		public <T> List<T> getSimpleResultList(Session session,
				Class simpleTypeClazz) throws SQLMapperException {
			try {
				dumpQuery();
				Query query = session.createQuery(performInjection(injectPointValues));
				fillInPreparedStatement(query, parameterValues);
				HQLResultSet rs = new HQLResultSet(query, template.getColumns());
				List<T> list = new ArrayList<T>();
				// Only the first column of each row is kept, with an unchecked cast to T.
				while (rs.next())
					list.add((T) rs.getObject(1));
				return list;
			} catch (Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			} finally {
				close();
			}
		}

		public <T> T getSimpleResult(Session session) throws SQLMapperException {
			try {
				dumpQuery();
				Query query = session.createQuery(performInjection(injectPointValues));
				fillInPreparedStatement(query, parameterValues);
				HQLResultSet rs = new HQLResultSet(query, template.getColumns());
				// An empty result yields null, and any rows after the first are ignored.
				if (!rs.next())
					return null;
				return (T) rs.getObject(1);
			} catch (Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			} finally {
				close();
			}
		}

		public void performSelectQuery(Session session, QueryBehavior behaviour)
				throws SQLMapperException {
			try {
				dumpQuery();
				Query query = session.createQuery(performInjection(injectPointValues));
				fillInPreparedStatement(query, parameterValues);
				HQLResultSet rs = new HQLResultSet(query, template.getColumns());
				// Both arrays are replaced before any row is fetched and sized to the template's
				// column count, so three columns give arrays of length three.
				values = new Object[template.getColumns().size()];
				getContext().lastValues = new String[values.length];
				while (rs.next())
					behaviour.fetch(rs);
			} catch (SQLMapperException sqlme) {
				// Passed through unchanged so that a mapper error raised while fetching is not
				// wrapped a second time as ERROR_SQL.
				throw sqlme;
			} catch (Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			} finally {
				close();
			}
		}

		public void performUpdateQuery(Session session) throws SQLMapperException {
			try {
				dumpQuery();
				Query query = session.createQuery(performInjection(injectPointValues));
				fillInPreparedStatement(query, parameterValues);
				query.executeUpdate();
			} catch (Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			} finally {
				close();
			}
		}
	}

	public HQLQueryMapper(String file) throws SQLMapperException {
		super(file);
	}

	// singleton instance of the class
	private static HQLQueryMapper instance;

	public static HQLQueryMapper getInstance() {
		if (instance == null)
			instance = new HQLQueryMapper();
		return instance;
	}

	public HQLQueryMapper() {
	}

	public HQLQueryHandler getHQLQuery(String file, String id, String... params)
			throws SQLMapperException {
		if (!instances.containsKey(file)) {
			synchronized (instances) {
				// This second check, made under the lock, stops two threads that both missed the
				// first check from each building a mapper for the same file.
				if (!instances.containsKey(file))
					instances.put(file, new HQLQueryMapper(file));
			}
		}
		return new HQLQueryHandler(instances.get(file).getQuery(null, id,
				params));
	}

	@Override
	protected String getParamBindingString(String paramId) {
		// For example, "userId" becomes ":userId", the HQL named-parameter form that
		// fillInPreparedStatement binds by name.
		return ":" + paramId;
	}

}
