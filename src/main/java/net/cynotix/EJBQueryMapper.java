/*
 * Runs mapped query templates through a JPA EntityManager rather than JDBC statements. getEJBQuery
 * loads and caches one mapper per template file, then wraps the requested template in a new
 * EJBQueryHandler. Each handler method takes the same path: build the query text from injected
 * values, bind named parameters, read rows through EJBResultSet, and call close in a finally
 * block. Exceptions are rethrown as the template's ERROR_SQL exception, carrying the SQL with its
 * parameters.
 */
package net.cynotix;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class EJBQueryMapper extends SQLQueryMapper
{
    private static EJBQueryMapper instance = null;

    /**
     * Creates the shared instance on the first call, and later calls return that same object.
     */
    public static EJBQueryMapper getInstance()
    {
        if (instance == null) instance = new EJBQueryMapper();
        return instance;
    }

    /**
     * Loads the templates from the given file through the superclass constructor.
     */
    public EJBQueryMapper(String file) throws SQLMapperException
    {
        super(file);
    }

    public EJBQueryMapper() {}

    public class EJBQueryHandler extends GenericQueryHandler
    {
        protected EJBQueryHandler(SQLQueryTemplate template)
        {
            super(template);
        }

        /**
         * Binds each template parameter by name. A parameter missing from pValues is bound as
         * null, because HashMap.get returns null for an absent key.
         */
        protected void fillInPreparedStatement(Query query, HashMap<String, Object> pValues) throws SQLException
        {
            for (String paramId: template.getParameters())
            {
                query.setParameter(paramId, pValues.get(paramId));
            }
        }

        /**
         * The behaviour fills this fresh list while performSelectQuery walks the rows, so the list
         * stays empty when no row matches.
         */
        public <T> List<T> getBeanList(EntityManager manager, Class beanTypeClazz)
                throws SQLMapperException
        {
            List<T> list = new ArrayList<T>();
            performSelectQuery(manager, new BeanListWiringBehavior<T>(beanTypeClazz, list));
            return list;
        }

        public <T> List<T> getSingleBeanList(EntityManager manager, Class beanTypeClazz)
                throws SQLMapperException
        {
            List<T> list = new ArrayList<T>();
            performSelectQuery(manager, new SingleBeanListWiringBehavior<T>(beanTypeClazz, list));
            return list;
        }

        /**
         * Collects the first column of every row. Any exception here, including
         * SQLMapperException, is wrapped as ERROR_SQL.
         */
        public <T> List<T> getSimpleResultList(EntityManager manager, Class simpleTypeClazz) throws SQLMapperException {
            try {
                dumpQuery();
                Query query = manager.createQuery(performInjection(injectPointValues));
                fillInPreparedStatement(query, parameterValues);
                EJBResultSet rs = new EJBResultSet(query, template.getColumns());
                List list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
                return list;
            } catch (Exception e) {
                throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
            }
            finally
            {
                close();
            }
        }

        public <T> T getSimpleResult(EntityManager manager) throws SQLMapperException
        {
            try
            {
                dumpQuery();
                Query query = manager.createQuery(performInjection(injectPointValues));
                fillInPreparedStatement(query, parameterValues);
                EJBResultSet rs = new EJBResultSet(query, template.getColumns());
                // Reads only the first column of the first row. An empty result returns null.
                return (T)(rs.next() ? rs.getObject(1) : null);
            }
            catch (Exception e)
            {
                throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
            }
            finally
            {
                close();
            }
        }

        public void performSelectQuery(EntityManager manager, QueryBehavior behaviour) throws SQLMapperException
        {
            try
            {
                dumpQuery();
                Query query = manager.createQuery(performInjection(injectPointValues));
                fillInPreparedStatement(query, parameterValues);
                EJBResultSet rs = new EJBResultSet(query, template.getColumns());
                // Sizes the row buffer and the context's lastValues to the template's column count
                // before any fetch, so three columns give two arrays of length three.
                values = new Object[template.getColumns().size()];
                getContext().lastValues = new String[values.length];
                while (rs.next()) behaviour.fetch(rs);
            }
            catch(SQLMapperException sqlme)
            {
                // Rethrows SQLMapperException unchanged so the generic catch below does not wrap
                // it a second time.
                throw sqlme;
            }
            catch (Exception e)
            {
                throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
            }
            finally
            {
                close();
            }
        }

        public void performUpdateQuery(EntityManager manager) throws SQLMapperException
        {
            try
            {
                dumpQuery();
                Query query = manager.createQuery(performInjection(injectPointValues));
                fillInPreparedStatement(query, parameterValues);
                // The affected-row count returned by executeUpdate is discarded.
                query.executeUpdate();
            }
            catch (Exception e)
            {
                throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
            }
            finally
            {
                close();
            }
        }

    }

    public EJBQueryHandler getEJBQuery(String file, String id, String...params) throws SQLMapperException
    {
        // The outer check skips locking once the file is cached. The inner check stops two threads
        // that both missed from each creating a mapper for the same file.
        if (!instances.containsKey(file)) {
            synchronized (instances) {
                if (!instances.containsKey(file)) {
                    instances.put(file, new EJBQueryMapper(file));
                }
            }
        }
        // Each call builds a new handler, while the mapper for each file is shared.
        return new EJBQueryHandler(instances.get(file).getQuery(null, id, params));
    }

    // Named parameter syntax used by JPA queries
    @Override
    protected String getParamBindingString (String paramId)
    {
        // For example, userId becomes :userId, which matches the name that fillInPreparedStatement
        // binds.
        return ":"+paramId;
    }
}
