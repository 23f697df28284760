/*
 * Loads named SQL queries from an XML resource with a SAX parser and turns each one into a
 * template. A template holds SQL text with "?" placeholders, the ordered parameter ids, named
 * inject points (character offsets where text may be spliced in) and the column names parsed from
 * the select list. Templates are cached per file and per schema/id/options key, then wrapped in
 * handlers that bind parameters, splice injections, run the statement on a JDBC connection and
 * close it. Bean wiring maps result columns to setters annotated with CynoTix, either by
 * reflection or through a class generated with Javassist, and folds consecutive rows into one bean
 * while its wired column values stay the same. Scratch state (a string builder, the cache-key
 * builder and the previous row's string values) lives in a per-thread Context that handlers,
 * wiring and error reporting share.
 */
package net.cynotix;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class allows to :<br/>
 * - decorelate SQL queries from you java code<br/>
 * - group all queries of a cynotix xml file into one single object<br/>
 * - build entities objects from a resultset using annotation based conversion<br/>
 * <br/>
 * To initialize the mapper, just call the SQLQueryMapper.getInstance() method.<br/>
 * An info message is logged as soon as the mapper is ready to use.<br/>
 * To retrieve an object, call the method :<br/>
 * <br/>
 * public {@link SQLQueryHandler} getSQLQuery(String file, String schema, String id, String ... params) <br/>
 * throws {@link SQLMapperException}<br/>
 * <br/>
 * Then use the SQLQueryHandler the way you want to build you objects or run your queries.<br>
 * if you want to run a query over a result set, then you will have two possibilities :<br/>
 * <br/>
 * 	- use an annotated bean<br/>
 * 	- Use an inner WiringBehavior (callback object))<br/>
 * <br/>
 * A query file is made of a &lt;queries&gt; element holding &lt;query&gt; elements, each with an id and a policy,
 * whose SQL may contain &lt;var&gt;, &lt;include&gt;, &lt;section&gt; and &lt;inject&gt; elements.<br/>
 * @see WiringPolicies
 *
 */
public class SQLQueryMapper {

	
	// use a lru cache for adhoc queries resolutions
	
	private static int LRU_CACHE_SIZE = 50;
	
	/**
	 * Writes a static field, so it affects every mapper. The size is only checked when an
	 * lru-policy query is stored, and each insertion evicts at most one key. Lowering the size
	 * therefore does not shrink a full list at once; the list stays at its current length while
	 * entries rotate.
	 */
	public void setCacheSize(int numberOfQuery) {
		LRU_CACHE_SIZE = numberOfQuery;
	}
	
	/**
	 * Works on every per-file mapper, not only this one. Under that mapper's queryMap lock it
	 * removes just the keys recorded in its lru list, so fast-policy templates stay cached. The
	 * list is emptied only after the loop finishes.
	 */
	public void clearCache() {
		for (SQLQueryMapper mapper : instances.values())
		synchronized (mapper.queryMap) {
			for(String key : mapper.lru)
			mapper.queryMap.remove(key); mapper.lru.clear();
		}
	}
	
	protected static Log log = LogFactory.getLog(SQLQueryMapper.class);
	
	private static SQLQueryMapper instance;
	
	/**
	 * Synchronized re-check of the unsynchronized null test in getInstance, so concurrent first
	 * callers create only one default mapper. This mapper has no file; it serves as the entry
	 * point, creates Context objects and is the lock used when wiring policies are built.
	 */
	private synchronized static void initInstance() {
		if (instance==null) {
			instance = new SQLQueryMapper();
			log.info("CynoTix Initialized");
			
		}
	}
	
	public static SQLQueryMapper getInstance() {
		if (instance == null)
			initInstance();
		return instance;
	}
	
	/**
	 * One mapper per query resource path, each with its own template cache and lru list. Entries
	 * are created by getSQLQuery and are never removed here.
	 */
	protected static ConcurrentHashMap<String, SQLQueryMapper> instances = new ConcurrentHashMap<String, SQLQueryMapper>(); 

	/**
	 * Empty argument arrays for reflective getter calls. ID, PARAMS and POLICY are the XML
	 * attribute names read by the parser.
	 */
	private static Class<?>[] NOPARAM = new Class[0];
	private static Object[] NOARGS = new Object[0];
	private static String ID = "id";
	private static String PARAMS = "params";
	private static String POLICY = "policy";

    /**
     * A named position in a template's SQL where getInjectedSQL splices caller text. idx is a
     * character offset that is shifted whenever text is inserted or removed before it: schema
     * prefixes, include pre-injections, and whitespace collapsing in shrinkSQL.
     */
    public class InjectPoint {
       private String name;
       
       
       private Integer idx;
       
       private InjectPoint(String name,  Integer idx) {
                  this.name = name;
                  this.idx = idx;
       }
       
       
       /**
        * Offset followed directly by name, e.g. idx 12 and name "where" give "12where".
        */
       public String toString() {
                  return idx + name;
       }
    }
	
	
	public class SQLMapperException extends Exception {

		private static final long serialVersionUID = 1L;

		public SQLMapperException(String msg, Throwable originalException) {
			super (msg, originalException);
		}
		
		public SQLMapperException(String msg) {
			super (msg);
		}
		
	}
	/**
	 * Constants match lowercased element names, because ParserBehaviour looks tags up with
	 * valueOf; any other element name makes parsing fail.
	 */
	private enum Tags {queries , query, var, include, section, inject}
	/**
	 * Templates keyed "schema.id.option…" as built in getQuery. Only fast and lru queries are
	 * stored here; debug and reload queries are parsed again on every request.
	 */
	private ConcurrentHashMap<String, SQLQueryTemplate> queryMap = new ConcurrentHashMap<String, SQLQueryTemplate>();
	/**
	 * Keys of lru-policy templates in the order they were stored. A cache hit does not move a key,
	 * so eviction always removes the earliest stored one. The list is guarded by synchronizing on
	 * queryMap.
	 */
	private List<String> lru = new ArrayList<String>();
	
	/**
	 * Values of the XML policy attribute, matched exactly by name. reload traces each executed
	 * query to the log and debug prints it to standard output. fast selects generated-class
	 * wiring, and every other value selects reflection wiring.
	 */
	private enum WiringPolicies {debug, reload, lru, fast}
	protected enum Errors {ERROR_UNKNOWN, ERROR_INIT_WIRING, ERROR_DO_WIRING, ERROR_SET_WIRING,ERROR_SQL, ERROR_INIT_QUERY, ERROR_INIT_QUERIES}
	/**
	 * A comma-separated table entry starting with DUAL, in any case, is left without the schema
	 * prefix.
	 */
	private static final Pattern CHECK_TABLE_PATTERN = Pattern.compile("^\\s*DUAL\\s*($|\\s)",Pattern.CASE_INSENSITIVE + Pattern.MULTILINE);
	/**
	 * Marker inserted around whitespace collapsing so inject point offsets can be found again
	 * afterwards; it is removed before the SQL is stored.
	 */
	private static String INJECT_JOKER = "<CynoTix-InjectPoint/>";
	private static Pattern INJECT_JOKER_PATTERN = Pattern.compile(INJECT_JOKER);
	/**
	 * Matches "from " plus the table list up to where, union, a join keyword, a closing
	 * parenthesis, a semicolon or the end of a line (MULTILINE). The terminating word belongs to
	 * the match, and buildSQLWithSchema keeps it.
	 */
	private static Pattern SQL_FROM_PATTERN = Pattern.compile("from\\s((?!where|union|left|right|full|outer|join|inner|\\)|$|;).)+(where|union|left|right|full|outer|join|inner|\\)|$|;)", Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
	/**
	 * Into and update patterns capture the target table before values, "(" or set, so inserts and
	 * updates get the schema prefix too.
	 */
	private static Pattern SQL_INTO_PATTERN = Pattern.compile("into\\s((?!values|\\().)+(values|\\()", Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
	private static Pattern SQL_UPDATE_PATTERN = Pattern.compile("update\\s((?!set).)+(set)", Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
	/**
	 * Sequence references such as SEQ.NEXTVAL; they are processed with an empty keyword, so the
	 * whole match becomes the prefixed name.
	 */
	private static Pattern SQL_SEQUENCE_PATTERN =  Pattern.compile("([A-Z0-9_]+\\.(NEXTVAL|CURRVAL))", Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
	private static Pattern SQL_JOIN_PATTERN = Pattern.compile("join\\s((?!on|where|union|left|right|full|outer|join|inner).)+(on|where|union|left|right|full|outer|join|inner)", Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
	
	/**
	 * Group 2 is the select list between "select [distinct]" and the first "from". There is no
	 * DOTALL flag, which is why columns are parsed only after shrink has joined the lines.
	 */
	private static Pattern SQL_SELECT_PATTERN =  Pattern.compile("select\\s*(distinct){0,1}\\s*(((?!from).)+)from.*", Pattern.CASE_INSENSITIVE);
	/**
	 * Column, stat and alias patterns reduce each select item to its output name: an alias after
	 * "as", or the last identifier segment. For example, "select distinct t.id, t.name as label
	 * from t" yields the columns id and label.
	 */
	private static Pattern SQL_COLUMN_PATTERN =  Pattern.compile("(^|,)(((?!as).)+\\sas\\s*[^\\s,]+|[^,]+)", Pattern.CASE_INSENSITIVE);
	private static Pattern SQL_STAT_PATTERN =  Pattern.compile("([a-z\\._0-9]+\\s*(,|$)|\\sas\\s+[^\\s,]+)", Pattern.CASE_INSENSITIVE);
	private static Pattern SQL_ALIAS_PATTERN =  Pattern.compile("([a-z0-9_]+)\\s*,?\\s*$", Pattern.CASE_INSENSITIVE); 
	
	/**
	 * Tracers chosen by GenericQueryHandler: debug queries go to standard output and reload
	 * queries to the log.
	 */
	private static final Tracer console = new Tracer(){

		public void trace(String data) {
			System.out.println(data);
			
		}
		
	};
	
	private static final Tracer logger = new Tracer() {

		public void trace(String data) {
			log.info(data);
			
		}
		
	};
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Contract between the parsed query and the handlers: SQL with placeholders, parameter ids in
	 * placeholder order, inject points in ascending offset order, and lowercase column names in
	 * select order.
	 */
	public interface SQLQueryTemplate {
		
		
		
		
		public List<String> getParameters();
		
		public List<InjectPoint> getInjectPoints();
		
		public String getSQL();
		
		public void setSQL(String queryString);
		
		public WiringPolicies getWiringPolicy();
		
		public String getID();
		List<String> getColumns();
		
		public <Z> SQLQuery.WiringPolicy<Z> getWiringPolicyClass(Class<Z> clazz) throws SQLMapperException;
		
		SQLMapperException getException(Errors type, Throwable e, String ... infos); 
		
	}
	
	/**
	 * In generated code the four arguments appear as $1 behavior, $2 result set, $3 bean of the
	 * previous row and $4 the previous row's column strings, which the method overwrites for the
	 * next row.
	 */
	public interface SQLBeanAccess {
		
		/**
		 * When using the fast wiring policy, an implementation of this interface is generated at runtime
		 * from the bean annotations and the query columns.
		 * It is used for rapid bean wiring.
		 */
		public Object buildFromResultSet(GenericQueryHandler.BeanWiringBehavior behavior, ResultSet rs, Object originBean, String[] lastValues ) throws Exception;
		
		
	}

	/**
	 * Called by performSelectQuery once per row, after rs.next() has returned true.
	 */
	public interface QueryBehavior {		
		public void fetch(ResultSet rs) throws Exception;
	}
	
	public interface Tracer {
		public void trace(String data);
	}
	
	/**
	 * Each thread gets its own Context. Because Context is an inner class, it is created through
	 * the default mapper, which forces that mapper to initialize.
	 */
	private static ThreadLocal<Context> context =
         new ThreadLocal<Context>() {
             @Override protected synchronized Context initialValue() {
                        return SQLQueryMapper.getInstance().new Context();
              }
         };
	 
	/**
	 * The mapper for a file is created at most once through double-checked locking on the map; its
	 * constructor only validates the file. Parsing happens lazily in getQuery. A new handler is
	 * returned on every call, so parameter values, injections and the statement are never shared
	 * between callers.
	 */
	public SQLQueryHandler getSQLQuery(String file, String schema, String id, String ... params) throws SQLMapperException {
		if (!instances.containsKey(file)) {
			synchronized (instances) {
				if (!instances.containsKey(file)) {
					instances.put(file, new SQLQueryMapper(file));
				}
			}
		}
		return new SQLQueryHandler(instances.get(file).getQuery(schema, id, params));
	}
	
	/**
	 * The file is validated against the bundled cynotix.xsd schema. Any failure, including a
	 * missing file or schema, is only logged as a warning, so a bad file surfaces later when a
	 * query is parsed.
	 */
	protected SQLQueryMapper(String file) throws SQLMapperException {
		// validation failures are only logged
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			URL url = getClass().getClassLoader().getResource("net/cynotix/cynotix.xsd");
			InputStream fileIS = getClass().getClassLoader().getResourceAsStream(file);
			Schema schema = factory.newSchema(url);
			Validator validator = schema.newValidator();
			Source source = new StreamSource(fileIS);
			validator.validate(source);
		}
		catch(Exception e) {
			log.warn("failed to validate query file "+file, e);
		}
		this.file = file;
	}
	
	protected SQLQueryMapper() {
	}
	 
	protected static Context getContext() {
		return context.get();
	}
	 
	 /**
	  * Per-thread scratch state. strBuilder is reused by performInjection and
	  * getWiringPolicyClass, and Info reads it to show whatever was last built there on this
	  * thread. lastValues holds the string form of the previous row's columns for group-change
	  * detection.
	  */
	 class Context {
		 private StringBuilder queryKey = new StringBuilder();
		 private StringBuilder strBuilder = new StringBuilder();

		String[] lastValues;
		 
		 /**
		  * Empties the builder in place so its capacity is reused.
		  */
		 private void clearStrBuilder() {
			 strBuilder.delete(0, strBuilder.length());
		 }
		 
	 }
	
	/**
	 * Trim every line of the query and recompute the inject point positions 
	 */
    protected static String shrinkSQL(String queryStr, List<InjectPoint> ips) {
		// Inserts a marker at each inject point. Every earlier insertion shifts later offsets by
		// one marker length, so the list must be in ascending order. For example, with points at 5
		// and 10 and marker length L, the markers go in at 5 and 10+L. After trimming, the markers
		// are found in order and the lengths of the markers before each one are subtracted:
		// markers found at 3 and 8+L give new offsets 3 and 8.
		StringBuilder sb = new StringBuilder(queryStr);
		// first inject a joker in adequate positions
		int c = 0;
		for (InjectPoint ip : ips)
			sb.insert(ip.idx + c++ * INJECT_JOKER.length(), INJECT_JOKER);
		
		trimQuery(sb);
		
		// locate the jokers now
		Matcher m = INJECT_JOKER_PATTERN.matcher(sb.toString());
		
		c = 0;
		for (InjectPoint ip : ips) {
			// Trimming only drops whitespace around line breaks, so one marker is found for each
			// point, in the same order.
			m.find();
            ip.idx = m.start()-c++ * INJECT_JOKER.length();
		}
		return sb.toString().replaceAll(INJECT_JOKER, "");
	}
    
	/**
	 * Splits on newlines, trims each line and joins the lines with single spaces, adding a
	 * trailing space. Empty lines disappear because StringTokenizer skips empty tokens. Example:
	 * "select a\n  from t\n" becomes "select a from t ".
	 */
	private static void trimQuery(StringBuilder sb) {
		StringTokenizer st = new StringTokenizer(sb.toString(), "\n");
		sb.delete(0, sb.length());
		while (st.hasMoreElements()) {
			sb.append(((String)st.nextElement()).trim()).append(" ");
		}
		
		
	}

	/**
	 * Every execute method follows the same order: trace, prepare the injected SQL, bind
	 * parameters in template order, run, then close in finally. Other exceptions are wrapped as
	 * ERROR_SQL, with the SQL rendered with its parameter values.
	 */
	public class SQLQueryHandler extends GenericQueryHandler {

		

		
		/**
		 * A bean is added only when a new group starts, so consecutive rows with the same wired
		 * column values produce one bean whose linked lists collect the rows.
		 */
		public <T>List<T> getBeanList(Connection cnx, Class beanTypeClazz) throws SQLMapperException {
			List<T> list = new ArrayList<T>();
			performSelectQuery(cnx, this.new BeanListWiringBehavior(beanTypeClazz, list));
			return list;
			
		}
		
		/**
		 * Adds the current bean once per row. Rows that continue a group add the same bean object
		 * again, so the list length equals the row count.
		 */
		public <T>List<T> getSingleBeanList(Connection cnx, Class beanTypeClazz) throws SQLMapperException {
			List<T> list = new ArrayList<T>();
			performSelectQuery(cnx, this.new SingleBeanListWiringBehavior(beanTypeClazz, list));
			return list;
			
		}
		
		
		/**
		 * Takes column 1 of each row and casts it unchecked to T, with no conversion. The result
		 * set is a local; it is released when close() closes the statement, as JDBC closes a
		 * statement's result set with it.
		 */
		public <T>List<T> getSimpleResultList(Connection cnx, Class simpleTypeClazz) throws SQLMapperException {
			try {
				dumpQuery();
				ps = cnx.prepareStatement(performInjection(injectPointValues));
				fillInPreparedStatement(ps, parameterValues);				
				ResultSet rs = ps.executeQuery();
				List<T> list = new ArrayList<T>();
				while(rs.next()) {
					list.add((T)rs.getObject(1));					
				}
				return list;
			}
			catch(Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			}
			finally {
				close();
			}
		}
		
		/**
		 * Returns null when there are no rows; otherwise returns only column 1 of the first row,
		 * cast unchecked.
		 */
		public <T>T getSimpleResult(Connection cnx) throws SQLMapperException {
			try {
				dumpQuery();
				ps = cnx.prepareStatement(performInjection(injectPointValues));
				fillInPreparedStatement(ps, parameterValues);				
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					return null;
				return (T)rs.getObject(1);
			}
			catch(Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			}
			finally {
				close();
			}
		}
		

		protected SQLQueryHandler(SQLQueryTemplate template) {
			super(template);
		}
		
		/**
		 * Runs the statement with executeUpdate; the update count is not returned.
		 */
		public void performUpdateQuery(Connection cnx) throws SQLMapperException {
			try {
				dumpQuery();
				ps = cnx.prepareStatement(performInjection(injectPointValues));
				
				fillInPreparedStatement(ps, parameterValues);				
				ps.executeUpdate();
			}
			catch(Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			}
			finally {
				close();
			}
			
		}

		/**
		 * values is sized from the parsed select list, so wiring reads exactly that many columns,
		 * reusing the array for every row. lastValues is reset to an all-null array, so the first
		 * row never equals the previous one and always starts a group. SQLMapperException from a
		 * callback is rethrown unwrapped.
		 */
		public void performSelectQuery(Connection cnx, QueryBehavior behaviour) throws SQLMapperException {
			
			try {
				dumpQuery();
				ps = cnx.prepareStatement(performInjection(injectPointValues));
				fillInPreparedStatement(ps, parameterValues);				
				ResultSet rs = ps.executeQuery();

				values = new Object[template.getColumns().size()];
				getContext().lastValues = new String[values.length];
				while (rs.next()) {
					behaviour.fetch(rs);

				}

			}
			catch(SQLMapperException sqlme) {
				throw sqlme;
			}
			catch(Exception e) {
				throw template.getException(Errors.ERROR_SQL, e, getSQLWithParameters());
			}
			finally {
				close();
			}		
			
		}
		
		/**
		 * Binds with 1-based indexes in placeholder order. A parameter id used twice is bound
		 * twice with the same value, and an id never set is looked up as null and passed to
		 * setObject as null. tunePreparedStatement runs after binding.
		 */
		protected void fillInPreparedStatement(PreparedStatement ps, HashMap<String, Object> pValues) throws SQLException {

			int j = 1;
			for (String paramId : template.getParameters()) {
				ps.setObject(j++, pValues.get(paramId));
			}
			
			tunePreparedStatement(ps);
		}
	}
	
		/**
		 * Per-handler state: the template, the open statement, the row buffer, and parameter and
		 * injection values keyed by id. Only reload and debug queries get a tracer; otherwise
		 * dumpQuery does nothing.
		 */
		public class GenericQueryHandler {
			public List<InjectPoint> getInjectPoints() {
				return template.getInjectPoints();
			}
			protected SQLQueryTemplate template;
			protected PreparedStatement ps = null;
			protected ResultSet rs = null;
			Object[] values = null;
			protected HashMap<String, Object> parameterValues = new HashMap<String, Object>(0);
			protected HashMap<String, String> injectPointValues = new HashMap<String, String>(0);
			private Tracer tracer;
			protected GenericQueryHandler(SQLQueryTemplate template) {
				if (template.getWiringPolicy()==WiringPolicies.reload)
					tracer = logger;
				else if (template.getWiringPolicy() == WiringPolicies.debug)
					tracer = console;
				this.template = template;
			}
			
			
			
			
			/**
			 * Adapter that forwards each row to doForEach, for callers that read the result set
			 * themselves.
			 */
			public abstract class ResultSetFecthedBehaviour implements QueryBehavior {
				public void fetch(ResultSet rs) throws Exception {
					doForEach(rs);			
				}
				
				public abstract void doForEach(ResultSet result) throws Exception;
			}
			
			/**
			 * Looks up the wiring policy cached on the template for the bean class. objBean is the
			 * bean of the current group; it is passed back into wire on the next row so a row that
			 * continues the group adds to it instead of creating a new bean.
			 */
			public abstract class BeanWiringBehavior<T> implements QueryBehavior {
				protected Class<T> clazz;				
				protected T objBean;				
				SQLQuery.WiringPolicy<T> wp;
				protected ResultSet rs;
				
				public BeanWiringBehavior(Class<T> clazz) throws SQLMapperException {
					this.clazz = clazz;				
					wp = template.getWiringPolicyClass(clazz);
				}
				
				public void fetch(ResultSet rs) throws Exception {
					this.rs = rs;
					
					objBean = wp.wire(this, rs, values);
				}
				/**
				 * Requires the bean class to have an accessible no-argument constructor.
				 */
				protected T getNewBean() throws Exception {
					return clazz.newInstance();
				}
				
				public abstract void doForEachRupture(T result);
				public abstract void doForEachSubRupture(Object subBean);
				public abstract void doForEachRecord(T result);

			}

			
			/**
			 * Collects beans through the rupture callback only; record and sub-rupture callbacks
			 * do nothing.
			 */
			public class BeanListWiringBehavior<T> extends BeanWiringBehavior<T> {
						
				protected List<T> list;
				public BeanListWiringBehavior(Class<T> clazz, List<T> list) throws SQLMapperException {
					super(clazz);
					this.list = list;
				}				
				
				@Override
				public void doForEachRecord(T bean) {
				}

				@Override
				public void doForEachRupture(T bean) {
					list.add(bean);
					
				}

				@Override
				public void doForEachSubRupture(Object subBean) {
					
				}
				
				
			}
			/**
			 * Collects through the record callback instead of the rupture callback, so every row
			 * contributes an entry.
			 */
			public class SingleBeanListWiringBehavior<T> extends BeanListWiringBehavior<T> {
				public SingleBeanListWiringBehavior(Class<T> clazz, List<T> list) throws SQLMapperException {
					super(clazz, list);
				}				
				@Override
				public void doForEachRupture(T bean) {
				}
				@Override
				public void doForEachRecord(T bean) {
									list.add(bean);
				}

			}
			

			protected void dumpQuery() {
				if (tracer!=null)
					tracer.trace("Processing query '"+template.getID()+"' : \n"+getSQLWithParameters());
				
			}
			
			/**
			 * Substitutes each "?" left to right with its parameter value, for tracing and error
			 * messages only. A null is shown as "!", String and Date values are quoted and other
			 * values use toString. Example: "where id=? and n=?" with id 3 and n "bob" becomes
			 * "where id=3 and n='bob'". Afterwards, blank lines are collapsed.
			 */
			public String getSQLWithParameters() {
				String query = getInjectedSQL();
				
				List<String> params = template.getParameters();
				if (params != null) {
					for (String param : params) {
						Object paramValue = parameterValues.get(param);
						String paramPattern = Pattern.quote(getParamBindingString(param));
						if (paramValue == null)
							query = query.replaceFirst(paramPattern, "!");						
						else if ((paramValue instanceof String ) || (paramValue instanceof Date))
							query = query.replaceFirst(paramPattern, Matcher.quoteReplacement("'"+paramValue.toString()+"'"));
						else
							query = query.replaceFirst(paramPattern, Matcher.quoteReplacement(paramValue.toString()));
					}	
				}
				query = query.replaceAll("\n[\\s\\t]*\n", "\n");
				return query;				
			}
			
			/**
			 * Exceptions while closing are swallowed so that a close failure never hides the
			 * original exception raised in the calling method.
			 */
			public void close() {
				try {
					if (ps!=null)
						ps.close();
				} catch (Exception e) {}
				try {
					if (rs!=null)
						rs.close();
				} catch (Exception e) {}		
			}
			
			/**
			 * A later call with the same id overwrites the earlier value. Values are read only
			 * when a query is executed or rendered.
			 */
			public void setParameter(String paramId, Object value) throws SQLMapperException {
				parameterValues.put(paramId, value);
			}
			
			public void setInjection(String injectPointId, String value) throws SQLMapperException  {
				injectPointValues.put(injectPointId, value);
			}
					
			public String getSQL() {
				return template.getSQL();
			}
			
			public String getInjectedSQL() {
				return performInjection(injectPointValues);
			}
			
			/**
			 * Builds a getter name from each parameter id by capitalizing its first letter, e.g.
			 * "userId" becomes getUserId(). The getter must be public and take no arguments; any
			 * failure is reported as ERROR_SET_WIRING.
			 */
			@Deprecated
			public void fillInParametersFromBean(Object bean) throws SQLMapperException {
				try { 
					for (String paramId : template.getParameters()) {				
						parameterValues.put(paramId, bean.getClass().getMethod("get"+paramId.substring(0, 1).toUpperCase()+paramId.substring(1, paramId.length()), NOPARAM).invoke(bean, NOARGS));
					}
				}
				catch(Exception e) {
					throw template.getException(Errors.ERROR_SET_WIRING, e, bean.getClass().getName());
				}
			}

			/**
			 * Copies the template SQL between consecutive inject points and appends each point's
			 * value, or nothing when no value is set; points must be in ascending order. Example:
			 * "select * from t order by a" with a point at 16 and value "where x=1 " gives "select
			 * * from t where x=1 order by a". The thread's shared builder is cleared first, and
			 * the returned string is a copy.
			 */
			protected String performInjection(HashMap<String, String> ipValues) {
				
				SQLQueryMapper.getContext().clearStrBuilder();
				StringBuilder sb = getContext().strBuilder;
				
				int idx = 0;
				for (InjectPoint ip : template.getInjectPoints()) {
					sb.append(template.getSQL().substring(idx, ip.idx));
					String value = ipValues.get(ip.name);
					if (value!=null)
						sb.append(value);					
					idx = ip.idx;
				}
				sb.append(template.getSQL().substring(idx, template.getSQL().length()));
				
				return sb.toString();
				
			}

	
	

	
	}
	
	/**
	 * Built for an include element: it only collects template text, parameters and inject points.
	 * Schema prefixing, shrinking and column parsing are left to the including query, which copies
	 * this raw template into its own.
	 */
	private class SQLIncludedQuery extends SQLQuery {

		public void shrink() {
			// No shrink  !!!
		}
		
	
		public SQLIncludedQuery(String file, String schema, String id,  String ... params) throws  SQLMapperException {
			super();
			createTemplate(file, schema, id, params);
		}

	}
	/**
	 * Acts both as the SAX handler that assembles the query and as the finished template. Parsing
	 * state (template, found, ignore, the parser behaviours) is only needed during construction,
	 * and the constructor clears most of it afterwards.
	 */
	private class SQLQuery extends DefaultHandler implements SQLQueryTemplate {
		
		private ParserBehaviour startTargParser;
		private ParserBehaviour endTagParser;
		
		String schema = null;
		
		WiringPolicies wiring = null;
		
		private List<InjectPoint> injectPoints = new ArrayList<InjectPoint>(0);
		
		private StringBuilder template = null;
		private String id;
		private String libId;
		private boolean found = false;
		/**
		 * Depth of open section elements being skipped; text and tags are ignored while it is
		 * above zero.
		 */
		private int ignore = 0;
		private String sql;
		
		/**
		 * Section ids enabled by the caller's params; any section whose id is not listed is
		 * skipped.
		 */
		private List<String> options = null;
		
		private List<String> parameters = new ArrayList<String>(0);
		private List<String> columnNames = new ArrayList<String>(5);

		/**
		 * Created when the matching query element is found; holds one wiring policy per bean class
		 * and key.
		 */
		ConcurrentHashMap<String, WiringPolicy> wiringCache = null;
		
		/**
		 * Builds the context header for error messages. The SQL line shows the thread's shared
		 * builder, i.e. the text last built there on this thread.
		 */
		private class Info {
			String[] infos;
			StringBuilder ctx = new StringBuilder();
			Info(String[] infos) {
				ctx.append("\nQuery     :").append(id);
				ctx.append("\nSQL       :").append(getContext().strBuilder);				 
				ctx.append("\nparam     :").append(parameters);
				ctx.append("\ncolumns   :").append(columnNames);
				this.infos = infos;
			}
			/**
			 * Returns "'?'" when fewer infos were passed than the message needs.
			 */
			String get(int i) {
				if (i<infos.length)
				 return infos[i];
				return "'?'"; 
			}
		}
		
				
		/**
		 * Prints the stack trace, then chooses the message by type. ERROR_SQL omits the context
		 * header and shows the rendered SQL passed as the first info. Any type without its own
		 * case falls through to "Unexpected error".
		 */
		public SQLMapperException getException(Errors type, Throwable e, String ... infos) {
			
			Info info = new Info(infos);

			e.printStackTrace();
			switch(type) {
			case ERROR_INIT_WIRING :
				return new SQLMapperException(info.ctx+"\nUnable to init wiring policy for bean "+info.get(0), e);
			case ERROR_DO_WIRING :
				return new SQLMapperException(info.ctx+"\nUnable to wire bean "+info.get(0), e);
			case ERROR_SET_WIRING :
				return new SQLMapperException(info.ctx+"\nWiring is not activated on this query, please add a wiring policy to xml", e);
			case ERROR_SQL :
				return new SQLMapperException("\nUnable to perform query :\n "+info.get(0), e);
		
			case ERROR_INIT_QUERY :
				return new SQLMapperException(info.ctx+"Unable to create query object from xml definition (check SQL syntax)", e);
			
			case 	ERROR_INIT_QUERIES :
				return new SQLMapperException(info.ctx+"Unable to parse queries xml definition", e);

					
				
		}
			return new SQLMapperException(info.ctx+"Unexpected error : "+info.get(0), e);
		}
		
		
		private final Class[] NOARGType = new Class[0];
		private final Object[] NOARG = new Object[0];
		/**
		 * Wires a setter that takes a list. A null list is created and set on the bean; otherwise
		 * the last element is treated as the current sub-bean. When sub-wiring returns a different
		 * object (a new group), it is appended. The returned value is the previous last element,
		 * and wireLinks ignores it.
		 */
		private class ListWireringLink extends WireringLink {

			public ListWireringLink(Method setter, CynoTix info) throws Exception {
				super(setter, info);
			}

			@Override
			public <T> Object doIt(GenericQueryHandler.BeanWiringBehavior behavior, String[] strValues, T bean, Object[] values) throws Exception {
				@SuppressWarnings("unchecked")
				List<Object> targetList = (List<Object>)getter.invoke(bean, NOARG);
				Object target = null;
				if (targetList == null) {
					targetList = new ArrayList<Object>();
					setter.invoke(bean, targetList);				
				}
				else if (!targetList.isEmpty()) {
					target = targetList.get(targetList.size()-1);
				}				
				Object res = subWirerer.doWiring(behavior, true, strValues, target, values);
			
				if (res != target)
					targetList.add(res);
				
				return target;

			}

			
		}
		/**
		 * Wires one linked sub-bean. The getter is derived from the setter name, and the setter is
		 * called only when sub-wiring produced a new object.
		 */
		private class WireringLink {
			
			
			
			Method getter;
			Method setter;
			Class<? extends Object> subClazz;
			ReflectionWiring subWirerer;
		
			/**
			 * link() names the sub-bean class; a reflection wiring for it is built immediately, so
			 * nested annotations are scanned once here.
			 */
			public WireringLink(Method setter, CynoTix info) throws Exception {
	
				subClazz = info.link();			
				this.getter = transformSetter2Getter(setter);				
				this.setter = setter;				
				this.subWirerer = new ReflectionWiring(subClazz);
				
			}


			public <T> Object doIt(GenericQueryHandler.BeanWiringBehavior behavior, String[] strValues, T bean, Object[] values) throws Exception {
				Object target = getter.invoke(bean, NOARG);
				
				Object res = subWirerer.doWiring(behavior, false, strValues, target, values);
				
				if (target != res)
					setter.invoke(bean, res);
			
				
				return target;
				
			}

	
		
		}


		/**
		 * init scans the public methods of the class for the CynoTix annotation, bracketed by
		 * before() and after(). Subclasses create their collections in before and finish, for
		 * example by generating code, in after. Subclass constructors call init, so their own
		 * fields are set first.
		 */
		public abstract class WiringPolicy<Z> {
			Class<Z> clazz;
			
			protected WiringPolicy(Class<Z> clazz) throws Exception {
				this.clazz = clazz;
			}
			
			protected void init() throws Exception {
				before();
				for (Method method : clazz.getMethods()) {
					
					CynoTix data = method.getAnnotation(CynoTix.class);
					if (data!=null) {
						initSetter(data, method);						
					}
				}				
				after();
				
			}
			
			/**
			 * Each annotated column name is lowercased and looked up among the parsed select
			 * columns. Names that are not selected are skipped, and each match registers the
			 * setter once. When a link class is given, a setter whose first parameter is exactly
			 * that class becomes a single link; any other parameter type is treated as a list
			 * link.
			 */
			protected void initSetter(CynoTix data, Method method) throws Exception {
				
				for(String colName : data.column()) {
					int idx = columnNames.indexOf(colName.toLowerCase());
					if (idx!=-1) {
						doColumnField(data, method, idx);
					}				
			    }
									
				Class<? extends Object> clazz = data.link();
				if (clazz!=Object.class) {
					Class<? extends Object> rClazz = method.getParameterTypes()[0];
					if (rClazz.getName().equals(clazz.getName()))
						doLinkField(method, data);
					else
						doLinkList(method, data);					
				}
			}

			abstract  protected void doColumnField(CynoTix data, Method method, int idx) throws Exception;
			abstract  protected void doLinkField(Method method, CynoTix data) throws Exception;
			abstract  protected void doLinkList(Method method, CynoTix data) throws Exception ;
			abstract  protected void before() throws Exception;
			abstract  protected void after() throws Exception;
			abstract  protected Z wire(SQLQueryMapper.GenericQueryHandler.BeanWiringBehavior<Z> behavior, ResultSet rs, Object ... values) throws SQLMapperException;

		}
		
		
		
		/**
		 * The cache key is the class name, libId, id and the options list, e.g. "a.B.lib.q1[]". It
		 * is built in the thread's shared builder and then copied. Creation is locked on the
		 * default mapper so a policy is built only once. fast gets generated-class wiring and any
		 * other policy gets reflection. A null policy makes the switch throw, which is reported as
		 * ERROR_SET_WIRING.
		 */
		public <Z> WiringPolicy<Z> getWiringPolicyClass(Class<Z> clazz) throws SQLMapperException  {
			try {
				
				SQLQueryMapper.getContext().clearStrBuilder();
				StringBuilder sb = SQLQueryMapper.getContext().strBuilder;
				
				sb.append(clazz.getName()).append(".").append(libId).append(".").append(id).append(String.valueOf(options));
				
				String key = sb.toString();
				
				
				if (!wiringCache.containsKey(key)) {
					synchronized (SQLQueryMapper.instance) {					
						if (!wiringCache.containsKey(key)) {
							switch(wiring) {
							case fast :
								wiringCache.put(key, this.new TransformationWiring(clazz));
								break;
							default :
								
								wiringCache.put(key, this.new ReflectionWiring(clazz));
								break;
							}
						}  
					}
				}
				return wiringCache.get(key);
			}
			catch(Exception e) {
				
				if (wiring == null)
					throw getException(Errors.ERROR_SET_WIRING, e);				
				else 
					throw getException(Errors.ERROR_INIT_WIRING, e, clazz.getName());
			}
			
		}

		
		/**
		 * Replaces the first three characters of the setter name, e.g. setName becomes getName;
		 * the getter must be public and take no arguments.
		 */
		private Method transformSetter2Getter(Method setter) throws NoSuchMethodException {

			String getterName = "get"+setter.getName().substring(3, setter.getName().length());
			
			return setter.getDeclaringClass().getMethod(getterName, NOARGType);

		}
		/**
		 * setterMap maps a 0-based column index to its setter, fieldMap holds single links and
		 * linkMap holds list links.
		 */
		private class ReflectionWiring extends WiringPolicy {

			HashMap<Integer, Method> setterMap;
			List<WireringLink> linkMap;
			List<WireringLink> fieldMap;
			protected <Z> ReflectionWiring(Class<Z> clazz) throws Exception {
				super(clazz);
				init();
			}

			/**
			 * Sub-bean wiring: a new bean is created when there is no current one or its columns
			 * changed since the last row. In the one-to-many case the new bean is also reported
			 * through doForEachSubRupture. Links are wired on every row, so nested lists keep
			 * growing while this bean continues.
			 */
			private Object doWiring(GenericQueryHandler.BeanWiringBehavior beahavior, boolean one2Many, String[] strValues, Object bean, Object ... values) throws Exception {
				boolean rupture = isRupture(strValues, bean);
				
				if (rupture) {
		     		bean = clazz.newInstance();
					for(Integer i : setterMap.keySet()) {
						setterMap.get(i).invoke(bean, values[i]);						
					}					
					
				if (one2Many)
					beahavior.doForEachSubRupture(bean);
				}
				
				wireLinks(beahavior, strValues, bean, values);

				
				return bean;
				

			}

			private void wireLinks(GenericQueryHandler.BeanWiringBehavior behavior, String[] strValues, Object bean,
					Object ... values) throws Exception {
				for (WireringLink field : fieldMap)	{
					field.doIt(behavior, strValues, bean, values);	
			}
				
			for (WireringLink link : linkMap)	 {
					link.doIt(behavior, strValues, bean, values);	
				}
			}

			private boolean isRupture(String[] strValues, Object bean) {
				boolean rupture = false;
				
				String[] lastValues = getContext().lastValues;
				
				if (bean!=null)
					rupture = isRuptureCase(strValues, lastValues) ;
				else
					rupture = true;
				return rupture;
			}

			/**
			 * Compares this row's column strings with the previous row's, only for columns set on
			 * this bean and its single-linked sub-beans; list links are not considered. Example:
			 * with wiring on column 0 only, rows (1,a),(1,b),(2,c) start groups at the first and
			 * third rows.
			 */
			private boolean isRuptureCase(String[] strValues,
					String[] lastValues) {
				for(Integer i : setterMap.keySet()) {
					
					if (!strValues[i].equals(lastValues[i]))
							return true;
					
					
				}
				
				for (WireringLink field : fieldMap)	 {
					if (field.subWirerer.isRuptureCase(strValues, lastValues))
						return true;
				}
				return false;
			}

			/**
			 * Reads columns by 1-based index into the shared buffer and makes a string per column,
			 * with SQL NULL rendered as "NULL", so a NULL and the text NULL compare equal. On a
			 * new group it creates and fills a bean and fires the rupture callback; otherwise it
			 * reuses the current bean. Links and the record callback run for every row.
			 */
			protected Object wire(GenericQueryHandler.BeanWiringBehavior behavior, ResultSet rs, Object ... values) throws SQLMapperException {
				try {
					
					String[] strValues = new String[values.length];
					for (int i = 0; i < values.length; i++) {					
						values[i] =  rs.getObject(i+1);

						
						if (values[i] != null)
							strValues[i] = values[i].toString();
						else
							strValues[i] = "NULL";

					}

					boolean rupture = isRupture(strValues, behavior.objBean) ;
					
					Object ret = null;
					if (rupture) {
						ret = clazz.newInstance();
						for(Integer i : setterMap.keySet()) {
							try{
							setterMap.get(i).invoke(ret, values[i]);
							}
							catch(Exception e) {
								// The message names the setter and the value that could not be
								// applied.
								throw new Exception("Unable to set value : "+setterMap.get(i)+" --> "+values[i]);
							}
						}
						
						behavior.doForEachRupture(ret);
						
					}
					else {
						ret = behavior.objBean;
					}
										
					wireLinks(behavior, strValues, ret, values);
					
					behavior.doForEachRecord(ret);
					// Stored after wiring so the next row is compared against this one; cloned so
					// that later changes to strValues do not affect it.
					getContext().lastValues = strValues.clone();
						
					return ret;
				}
				catch(Exception e) {					
					throw getException(Errors.ERROR_DO_WIRING, e, clazz.getName());
				}
			}

			/**
			 * Fresh collections for every init, so one instance never mixes registrations from two
			 * scans.
			 */
			@Override
			protected void before() {
				linkMap = new ArrayList<WireringLink>();
				fieldMap = new ArrayList<WireringLink>();
				setterMap = new HashMap<Integer, Method>();
			}

			@Override
			protected void after() {
				
				
				
			}

			@Override
			protected void doColumnField(CynoTix data, Method method, int idx) throws Exception {				
				setterMap.put(idx, method);

			}

			@Override
			protected void doLinkField(Method method, CynoTix data) throws Exception {
				fieldMap.add(new WireringLink(method, data));
			}
			
			protected void doLinkList(Method method, CynoTix data) throws Exception {
				linkMap.add(new ListWireringLink(method , data));
			}
			
		}


		/**
		 * Generates code for a list-linked sub-bean. The path of bean ids is set before init so
		 * before() keeps it instead of resetting it to the top bean. after() does not compile a
		 * class; its mainSB is merged into the parent's code.
		 */
		private class TransformationSubWiring<Z> extends TransformationWiring {
			protected TransformationSubWiring(Class clazz, List<String> beanIds) throws Exception {
				super(clazz);
				this.beanId = beanIds;
				init();				
			}
			@Override
			protected void after() throws Exception {

				// Prepending in reverse builds, for path bean/setItems: "bean_setItems_= new
				// Item();" then "bean.getItems().add(bean_setItems_);", then the column setters
				// and the sub-rupture callback. The else branch reuses the last element of the
				// parent's list.
				tmpSB.append("$1.doForEachSubRupture(");
				tmpSB.append(getBeanId());
				tmpSB.append(");\n");

				tmpSB.insert(0, ");\n");
				tmpSB.insert(0, getBeanId());
				tmpSB.insert(0, "().add(");				
				tmpSB.insert(0, getGetterForBean());
				tmpSB.insert(0, "();\n");
			
				tmpSB.insert(0, clazz.getName());
				tmpSB.insert(0, "= new ");
				tmpSB.insert(0, getBeanId());
				
			    doIfRupture(tmpSB, "else ", getBeanId(), " = ", getGetterForBean(), "().get(", getGetterForBean(), "().size()-1);\n");
			}

					
			
			
				
		}
		
		/**
		 * Generates Java source for SQLBeanAccess.buildFromResultSet and compiles it with
		 * Javassist, so each row is wired with direct getter and setter calls. beanIdsmap maps a
		 * bean variable name to the 0-based columns that decide its group change. colType maps
		 * 1-based JDBC column numbers to setter parameter types and drives the local declarations.
		 */
		private class TransformationWiring<Z> extends WiringPolicy {
		

			HashMap<String, List<Integer>> beanIdsmap;
			HashMap<Integer, Class> colType;

			SQLBeanAccess transfo;
			List<String> beanId;
			StringBuilder mainSB;
			StringBuilder secondarySB;
			StringBuilder tmpSB;
			
			/**
			 * Suffix for the ResultSet getter: Integer becomes "Int", int becomes "Int" by
			 * capitalization, and long becomes "Long", giving getInt or getLong.
			 */
			protected String getAccessorString(Class type) {
				String simpleName = type.getSimpleName();
				if (simpleName.equals("Integer"))
					return "Int";
				return simpleName.substring(0, 1).toUpperCase()+simpleName.substring(1, simpleName.length());            				
			}
			
			/**
			 * Lowercases the first letter of the simple name, with Integer mapped to "int", e.g.
			 * Long gives "long".
			 */
			protected String getPrimitive(Class type) {
				String simpleName = type.getSimpleName();
				if (simpleName.equals("Integer"))
					return "int";
				return simpleName.substring(0, 1).toLowerCase()+simpleName.substring(1, simpleName.length());            				
			}
			
			/**
			 * Concatenates the path without its last element, then adds a getter made from the
			 * last setter name. Example: ["bean","setItems"] gives "bean.getItems".
			 */
			protected String getGetterForBean(){
				StringBuilder sb = new StringBuilder();
				int i = 0;
				for(i = 0;i<beanId.size()-1;i++)
					sb.append(beanId.get(i));
				
				return sb.append(".get").append(beanId.get(i).substring(3,4).toUpperCase()).append(beanId.get(i).substring(4, beanId.get(i).length())).toString(); 
			}
			
			/**
			 * Same naming as getGetterForBean but produces a setter call with a fresh list, e.g.
			 * "bean.setItems(new java.util.ArrayList());".
			 */
			protected String createNewBeanList(List<String> id){
				StringBuilder sb = new StringBuilder();
				int i = 0;
				for(i = 0;i<id.size()-1;i++)
					sb.append(id.get(i));
				
				return sb.append(".set").append(id.get(i).substring(3,4).toUpperCase()).append(id.get(i).substring(4, id.get(i).length())).append("(new java.util.ArrayList());\n").toString(); 
			}
			
			/**
			 * The top bean is named "bean". Deeper beans join the path with underscores, e.g.
			 * ["bean","setAddress"] gives "bean_setAddress_", which matches the variables declared
			 * in the generated code.
			 */
			protected String getBeanId() {
				if (beanId.size()==1)
					return "bean";
				StringBuilder sb = new StringBuilder();
				for(String bid : beanId) {
					sb.append(bid).append("_");
				}
				return sb.toString();
			}
			
			/**
			 * Registers the 0-based index for the rupture test under the current bean variable,
			 * and the type under index+1 to match JDBC column numbering in the generated getX(n)
			 * calls.
			 */
			private void registerCol(int id, Class classType) {
					String beanId = getBeanId();
					if (!beanIdsmap.containsKey(beanId)) {
						beanIdsmap.put(beanId, new ArrayList<Integer>());
					}
					beanIdsmap.get(beanId).add(id);	
				colType.put(id+1,classType);
			}
			
			protected TransformationWiring(Class clazz) throws Exception {
				super(clazz);
				init();
			}
			
			/**
			 * The values buffer is not read here; the generated code reads columns itself and
			 * updates the thread's lastValues array in place.
			 */
			@Override
			public Object wire(GenericQueryHandler.BeanWiringBehavior behavior, ResultSet rs, Object... values) throws SQLMapperException {

				try {
					return transfo.buildFromResultSet(behavior, rs, behavior.objBean, getContext().lastValues);
				}
				catch(Exception e) {
					throw getException(Errors.ERROR_DO_WIRING, e, clazz.getName());
				}
				
			}

			/**
			 * A top-level instance starts with the path ["bean"]; a sub-wiring arrives with its
			 * path already set. mainSB begins with the bean variable declaration, e.g. "com.x.User
			 * bean;".
			 */
			@Override
			protected void before() throws Exception {
				colType = new HashMap<Integer, Class>();
				beanIdsmap = new HashMap<String, List<Integer>>();
				
				if (beanId == null) {
					beanId = new ArrayList<String>();
					beanId.add("bean");

				}

				secondarySB = new StringBuilder();
				tmpSB = new StringBuilder();
				mainSB = new StringBuilder();

				
				mainSB.append(clazz.getName()).append(" ").append(getBeanId()).append(";\n");
				
			}

			@Override
			protected void after() throws Exception {
				// Uses the default Javassist pool plus this class's class path, and extra entries
				// from the sqlindcp system property split by the platform path separator.
				ClassPool pool = ClassPool.getDefault();
				
				pool.insertClassPath(new ClassClassPath(this.getClass()));
				String cp = System.getProperty("sqlindcp");
				
				if (cp!=null) {
					StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
					while(st.hasMoreElements()) {
						String sqcp = (String)st.nextElement();
						log.info("registering cynotix classpath : "+sqcp);
						pool.insertClassPath(sqcp);
					}
					
				}
				
				
				// The generated name starts with the bean class name, so the class lives in the
				// bean's package, as loading it next to the bean class requires.
				CtClass transfoClazz = pool.makeClass(clazz.getName()+"RSWirererOn_"+libId+"_"+id+"_"+schema+"_"+String.join("_", options));
				transfoClazz.addInterface(pool.get(SQLBeanAccess.class.getName()));				
				CtMethod meth = new CtMethod(pool.get(Object.class.getName()), "buildFromResultSet",
			 		 new CtClass[] {pool.get(GenericQueryHandler.BeanWiringBehavior.class.getName()), pool.get(ResultSet.class.getName()), pool.get(Object.class.getName()), pool.get(String[].class.getName())}, transfoClazz);
				meth.setExceptionTypes(new CtClass[] {pool.get(Exception.class.getName())});
				
				// Body order: column locals, the top-level rupture block, sub-bean blocks, then
				// per-record work. For a User with setId on column 1 this gives
				// "if(!(resultStr1.equals($4[0]))){ bean = new User(); bean.setId(result1);
				// $1.doForEachRupture(bean); } else bean = (User)$3;". A fresh all-null $4 makes
				// the first row always take the new-bean branch.
				StringBuilder methodBody = new StringBuilder("{\n");
				
				
				fillInInitVariablesStatement(methodBody);
				
					tmpSB.insert(0, "();\n");
					tmpSB.insert(0, clazz.getName());
					tmpSB.insert(0, "bean = new ");
					
				tmpSB.append("$1.doForEachRupture(");
				tmpSB.append(getBeanId());
				tmpSB.append(");\n");
				
				doIfRupture(tmpSB, "else bean = (", clazz.getName(), ")$3;\n");
				
				mainSB.append(secondarySB);
				methodBody.append(mainSB);
				
				
				doAtEnd(methodBody);
			
												
				methodBody.append("\nreturn bean;\n}");
				
				meth.setBody(methodBody.toString());

				transfoClazz.addMethod(meth);
				
			
				
				// Loads the class next to the bean class and creates one instance, reused for
				// every row of this policy.
				transfo = (SQLBeanAccess)pool.toClass(transfoClazz, clazz).newInstance();
				
			}

			/**
			 * Fires the record callback, then copies every column string into $4 at its 0-based
			 * index, e.g. "$4[2]=resultStr3;", ready for the next row's comparison.
			 */
			protected void doAtEnd(StringBuilder methodBody) {
				methodBody.append("$1.doForEachRecord(bean);\n");
				for(Integer id : colType.keySet()) {
					methodBody.append("$4[").append(id-1).append("]=resultStr").append(id).append(";\n");
				}
			}

			/**
			 * Declares resultN and resultStrN once for every column in colType, including columns
			 * merged from list-linked sub-beans, so every block can reference them.
			 */
			private void fillInInitVariablesStatement(StringBuilder methodBody) {
				for(Integer colid : colType.keySet()) {
					Class type  = colType.get(colid);
					if (type.isPrimitive())
							doPrimitive(methodBody, colid, type);
						else if (type!=String.class) 
							doObject(methodBody, colid, type);
						else 
							doString(methodBody, colid, type);							
						
				}
			}

			/**
			 * Example for a String on column 2: "java.lang.String result2= $2.getString(2);". A
			 * null result gets the string "NULL", matching the reflection wiring.
			 */
			protected void doString(StringBuilder methodBody, Integer colid, Class type) {
				methodBody.append(type.getName()).append(" result").append(colid)
					.append("= $2.get")
					.append(getAccessorString(type))
					.append("(").append(colid).append(");\n");
				
				doObjectStrVar(methodBody, colid);
			}

			
			
			/**
			 * Only wrapper classes declare a static TYPE field, so the lookup splits wrappers from
			 * other objects; anything else falls back to doString. Example: Integer on column 4
			 * gives "new Integer( $2.getInt(4))", and getInt returns 0 for SQL NULL per JDBC.
			 */
			protected void doObject(StringBuilder methodBody, Integer colid, Class type) {
				try {
					
					// only wrapper types declare a TYPE field
					type.getDeclaredField("TYPE");
					
					methodBody.append(type.getName());
					methodBody.append(" result").append(colid).append("= new ").append(type.getSimpleName())
						.append("( $2.get").append(getAccessorString(type))
						.append("(").append(colid).append("));\n");
							
					methodBody.append("String resultStr").append(colid).append("=String.valueOf(result").append(colid)
					.append(");\n");
					
				}
				catch(Exception e) {
					doString(methodBody, colid, type);
				}
		
					
			}

			


			/**
			 * Example: "int result1= $2.getInt(1); String resultStr1=String.valueOf(result1);".
			 */
			protected void doPrimitive(StringBuilder methodBody, Integer colid, Class type) {
				methodBody.append(type.getName());
				methodBody.append(" result").append(colid).append("= $2.get").append(getAccessorString(type)).append("(").append(colid).append(");\n");
				methodBody.append("String resultStr").append(colid).append("=String.valueOf(result").append(colid).append(");\n");
			}

			private void doObjectStrVar(StringBuilder methodBody, Integer colid) {
				methodBody.append("String resultStr").append(colid).append(";\n");
				methodBody.append("if (result").append(colid).append(" != null)\n");
				methodBody.append("resultStr").append(colid).append("=result").append(colid).append(".toString();\n");
				methodBody.append("else ").append("resultStr").append(colid).append("= \"NULL\";\n");
			}

			/**
			 * The new-bean branch runs when any column registered in beanIdsmap differs from the
			 * previous row. For sub-beans it also runs when the parent's list is empty, so a new
			 * parent always gets its first element. The else clauses follow the closing brace.
			 */
			protected void doIfRupture(StringBuilder content, String ... elseClause) {
				
				mainSB.append("if(!(");
				boolean first = true;
				for (String bId : beanIdsmap.keySet()) {
					for (Integer colId : beanIdsmap.get(bId)) {	
						if (!first)
								mainSB.append("&&");
						mainSB.append("resultStr").append(colId+1).append(".equals(");
						mainSB.append("$4[").append(colId);
						mainSB.append("])");
						first = false;
					}
				}
				
				mainSB.append(")");
				if (beanId.size() > 1)
					mainSB.append("||").append(getGetterForBean()).append("().isEmpty()");
				mainSB.append("){\n");
				mainSB.append(content);
				mainSB.append("}\n");
				
				for (String str : elseClause)
					mainSB.append(str);
			}

			
			/**
			 * Appends the setter call on the current bean variable, e.g. "bean.setName(result2);",
			 * and registers the column.
			 */
			@Override
			protected void doColumnField(CynoTix data, Method setter, int idx) throws Exception {
				Class classType = setter.getParameterTypes()[0];
				tmpSB.append(getBeanId());
					tmpSB.append(".").append(setter.getName()).append("(result").append(idx+1).append(");\n");
					
				registerCol(idx, classType);
				
			}

			/**
			 * Pushes the setter onto the path so nested setters target the sub-bean variable, then
			 * pops it and assigns the sub-bean to its parent. The code lands inside the parent's
			 * new-bean block, so a single-linked sub-bean is rebuilt only with its parent, and its
			 * columns take part in the parent's group test.
			 */
			@Override
			protected void doLinkField(Method setter, CynoTix data) throws Exception {

				Class<? extends Object> subClazz = data.link();				
				beanId.add(setter.getName());
				
				tmpSB.append(subClazz.getName()).append(" ").append(getBeanId()).append("=new ")
				.append(subClazz.getName()).append("();");
				
				for(Method method : subClazz.getMethods()){
					CynoTix subData = method.getAnnotation(CynoTix.class);
					if (subData!=null) {
						initSetter(subData, method);
					}
				}
				
				String subBeanId = getBeanId();
				beanId.remove(beanId.size()-1);
				
				tmpSB.append(getBeanId()).append(".").append(setter.getName()).append("(").append(subBeanId).append(");\n");
				
			}
			
			
			
			
			/**
			 * The empty list is created inside the parent's new-bean block. The sub-bean's code
			 * goes into secondarySB, after the parent block, and its column types are merged so
			 * their locals are declared.
			 */
			@Override
			protected void doLinkList(Method setter, CynoTix data) throws Exception {
				Class<? extends Object> subClazz = data.link();
				
				List<String> beanIds = new ArrayList<String>(beanId);
				beanIds.add(setter.getName());
				tmpSB.append(createNewBeanList(beanIds));
				TransformationSubWiring subTransfo = new TransformationSubWiring<Z>(subClazz, beanIds);
								
				secondarySB.append(subTransfo.mainSB);
				colType.putAll(subTransfo.colType);
						
			}
					
			
		}		
		
		public SQLQuery() {

		
		}
		
		/**
		 * Order matters: the template is parsed, then schema prefixes are added for from, join,
		 * update, into and sequences (each pass reads the previous result), then whitespace is
		 * collapsed so the select pattern can match the whole query, then column names are
		 * extracted. Any exception, including a query that is not found, is wrapped as
		 * ERROR_INIT_QUERY.
		 */
		private SQLQuery(String file, String schema, String id,  String ... params) throws  SQLMapperException {
			
			try {
			createTemplate(file, schema, id, params);

			
			if (schema!=null) {
				buildSQLWithSchema(template.toString(), SQL_FROM_PATTERN, "from ");
				buildSQLWithSchema(sql, SQL_JOIN_PATTERN, "join "); 
				buildSQLWithSchema(sql, SQL_UPDATE_PATTERN, "update ");
				buildSQLWithSchema(sql, SQL_INTO_PATTERN, "into ");			
				buildSQLWithSchema(sql, SQL_SEQUENCE_PATTERN, "");
			}
			else {
				sql = template.toString();
			}
			shrink();
			if (sql!=null){
				Matcher m = SQL_SELECT_PATTERN.matcher(sql);
				String str = null;
				if (m.find()) {				
					str = m.group(2);
				}
				if (str!=null) {
					m = SQL_COLUMN_PATTERN.matcher(str);
					while(m.find()) {
						Matcher statMatcher = SQL_STAT_PATTERN.matcher(m.group(2));
						while(statMatcher.find()) {
							Matcher aliasMatcher = SQL_ALIAS_PATTERN.matcher(statMatcher.group(1));
							if (aliasMatcher.find()) {
								columnNames.add(aliasMatcher.group(1).toLowerCase());
							}
						}
					}
				}
					
			}
			
			// Parse-only state is released. Included queries do not pass through this constructor,
			// so their template remains available to the query that includes them.
			template = null;
			schema = null;
			id = null;
			startTargParser = null;
			endTagParser = null;
			
			}
			catch(Exception e) {				
				throw getException(Errors.ERROR_INIT_QUERY, e);
			}
			
			
		
		}

		/**
		 * Parses the whole resource with this object as handler; callers' params become enabled
		 * section ids. A StopEvent thrown at the end of the matching query stops parsing and marks
		 * success. Reaching the end of the document without it means the id was not found.
		 */
		protected void createTemplate(String file, String schema, String id,
				 String... options) throws SQLMapperException {
			this.id = id;
			boolean queryFound = false;
			this.options = new ArrayList<String>(1);
			this.schema = schema;			
			this.template = new StringBuilder(); 
			for (String option : options) {
				this.options.add(option);
			}
			  SAXParserFactory spf = SAXParserFactory.newInstance();
			
			  SAXParser sp;
			try {
				sp = spf.newSAXParser();
			sp .parse(getClass().getClassLoader().getResourceAsStream(file), this); 
			}
			catch(StopEvent se) {
				queryFound = true;				
			}
			catch(Exception e) {
				throw getException(Errors.ERROR_INIT_QUERIES, e);
			}
			
			if (!queryFound)
				throw new SQLMapperException("Query '"+id+"' not found in file "+file);
		}
		
		public void shrink() {
			sql = shrinkSQL(sql, injectPoints);
		}
		
		/**
		 * Splits the text after each keyword match on commas, trims each table and prefixes it
		 * with the schema unless it starts with DUAL. The terminating word stays in the last
		 * piece. Example with schema s: "from a, b where x" becomes "from s.a,s.b where x". Inject
		 * points after each table are shifted by the length change.
		 */
		private void buildSQLWithSchema(String template, Pattern pattern, String keyWord) {

			Matcher matcher = pattern.matcher(template);
			StringBuilder query = new StringBuilder();

			int idx = 0;
			while (matcher.find()) {
				String from = matcher.group(0).substring(keyWord.length(),matcher.group(0).length());
				query.append(template.substring(idx, matcher.start())).append(keyWord);
				String[] tables = from.split(",");
				int last = query.length();
				for (int j=0; j<tables.length; j++) {

					Matcher mcheck = CHECK_TABLE_PATTERN.matcher(tables[j]);
					if (!mcheck.find()) {	
						query.append(schema).append(".");
					}
					query.append(tables[j].trim());
					
					int offset = query.length()-last-tables[j].length();
					if (j < tables.length-1) 
						query.append(",");
						
					updateInjectPoints(injectPoints, last, offset);
					last = query.length();
			}
				idx = matcher.end();
						
		}
			query.append(template.substring(idx, template.length()));
			sql = query.toString();
		}
		
		public String getSQL() {
			return sql;
		}

		public List<String> getParameters() {
			return parameters;
		}
		
		public List<InjectPoint> getInjectPoints() {
			return injectPoints;
		}

		
		public String getID() {
			return id;
		}


		public WiringPolicies getWiringPolicy() {			
			return wiring;
		}


		/**
		 * Lowercase names in select order; a name's index is its 0-based result column.
		 */
		public List<String> getColumns() {
			return columnNames;
		}


		public void setSQL(String queryString) {
			this.sql = queryString;
			
		}
		
		/**
		 * Used only to abort SAX parsing once the requested query is complete.
		 */
		private class StopEvent extends SAXException {
			
			private static final long serialVersionUID = 1L;

			public StopEvent() {
				super("query found");
			}
		}


		@Override
		public void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			
			// Created once and reused for every start tag of this parse.
			if (startTargParser==null) {
				startTargParser = new ParserBehaviour() {

					// The id match ignores case. The policy attribute is mapped by exact enum
					// name, so an absent or unknown policy makes valueOf throw, which reaches the
					// caller as ERROR_INIT_QUERIES.
					void doQuery() {							
							
								String currentId = attributes.getValue(ID);
								if (id.equalsIgnoreCase(currentId)) {
									found = true;
									String wiringpolicy = attributes.getValue(POLICY);
									wiringCache = new ConcurrentHashMap(1);
									wiring = WiringPolicies.valueOf(wiringpolicy);
								}								
					}
						
					
					// Appends a placeholder and records the id, so the parameter list order equals
					// the placeholder order; a repeated id is recorded each time.
					void doVar() {
						
							
								String paramId = attributes.getValue(ID);
								
								parameters.add(paramId);
								template.append(getParamBindingString(paramId));
								
						
					}
					
					// Skips a section not listed in options, and any section nested inside a
					// skipped one, by raising ignore; the matching end tag lowers it. Example:
					// with options [a], in <section b><section a> both sections are skipped.
					void doSection() {
						
						String id = attributes.getValue(ID);
						
						if (!options.contains(id) || ignore > 0) {
							ignore++;
						}
							
					}
					
					// Items in the params attribute such as "limit=10" become values inserted at
					// the included query's inject point named limit. Other items, e.g. "extra",
					// enable sections. The caller's options are always passed on. Later inject
					// points are shifted by each inserted value before they get the parent's
					// offset, and all points, pre-filled or not, stay injectable.
					void doInclude() throws SAXException {
						
							
								String currentId = attributes.getValue(ID);
								String param = attributes.getValue(PARAMS);
								
								String[] params = {};
								
								List<String> allOptions = new ArrayList<String>(options);
								HashMap<String, String> preInjections = new HashMap<String, String>();
								
								if (param!=null) {
									params = param.split(",");							
									for (String xmlparam : params) {
										int injectIdx = xmlparam.indexOf("=");
										if (injectIdx != -1) {
											String injectId = xmlparam.substring(0, injectIdx);
											String injectVal = xmlparam.substring(injectIdx+1, xmlparam.length());
											preInjections.put(injectId, injectVal);
											
										}
										else
											allOptions.add(xmlparam);
								   }
							}
							
								try {
							
								params = allOptions.toArray(params);
								
								SQLQuery q = new SQLIncludedQuery(file, schema, currentId, params);
								parameters.addAll(q.parameters);
								
								for (InjectPoint ip : q.getInjectPoints()) {
								
									String value = preInjections.get(ip.name);
									if (value!=null) {
										q.template.insert(ip.idx, value);
										updateInjectPoints(q.injectPoints, ip.idx, value.length());
									}
									
									ip.idx = ip.idx+template.length();									
									injectPoints.add(ip);
								}
								template.append(q.template);
								
								
								}
								catch(SQLMapperException e) {
									throw new SAXException("Unable to include query "+currentId+" in query "+id, e);
								}
								
								
					}
					
					// The point is placed at the current end of the template, i.e. where the
					// element appears in the SQL text.
					void doInject() throws SAXException {
						
								String currentId = attributes.getValue(ID);
								injectPoints.add(new InjectPoint(currentId, template.length()));
					}
					

					@Override
					void doQueries() throws SAXException {
						
						
						// The root element's id, used in wiring cache keys and generated class
						// names.
						libId = attributes.getValue(ID);
						
					}
					
				};
			}
			
			startTargParser.parseTag(qName, found, ignore);
			
		}
	
		/**
		 * Text is kept only inside the matched query and outside skipped sections.
		 */
		public void characters(char[] ch, int start, int length)
		throws SAXException {
				if (found && ignore==0)
				template.append(new String(ch, start, length));
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (endTagParser==null) {
				endTagParser = new ParserBehaviour() {

					// Ends parsing as soon as the matched query closes; later queries in the file
					// are never read.
					void doQuery() throws SAXException {
						if (found)
				        	throw new StopEvent();
						
					}
					
					void doSection() {
						
						if (ignore > 0) {
							ignore--;
						}
							
					}
					
				};
			}
				
		       endTagParser.parseTag(qName, found, ignore);
		       
		    
			
		}

	}
	
		/**
		 * The key joins schema, id and options with dots, e.g. schema null, id "q" and options [a]
		 * give "null.q.a". On a miss the query is parsed; fast and lru results are stored if still
		 * absent, and an lru store first evicts the oldest key when the list is full. If two
		 * threads parse the same query, both return the stored one. Other policies return the
		 * fresh parse without caching.
		 */
		protected SQLQueryTemplate getQuery(String schema, String id,  String ... params)  throws  SQLMapperException {
					Context ctx = getContext();
					
					ctx.queryKey.delete(0, ctx.queryKey.length());				
					
					ctx.queryKey.append(schema).append(".").append(id);
					for (String str : params) {
						ctx.queryKey.append(".").append(str);
					}
					
					String key = ctx.queryKey.toString();
					
					SQLQueryTemplate qt = queryMap.get(key);
					if (qt==null) {
						SQLQuery q = new SQLQuery(file, schema, id, params);
						
						switch(q.getWiringPolicy()){
						case fast :
						
							synchronized (queryMap) {
								if (!queryMap.containsKey(key))
									queryMap.put(key, q);
							}
							break;
						case lru :
							synchronized (queryMap) {
							
							if (!queryMap.containsKey(key)) {
								if (lru.size() >= LRU_CACHE_SIZE) {
									queryMap.remove(lru.get(0));
									lru.remove(0);
								}					

								    lru.add(key);     
									queryMap.put(key, q);
						    }
							break;
							}
							
						default : 
							return q;
					
						}
					
					}
					return queryMap.get(key);			
		}
	
	
	
	/**
	 * Resource path of the query file; null for the default mapper.
	 */
	private String file;

	/**
	 * Dispatches element names case-insensitively; an unknown name becomes a SAXException. The
	 * root element is always handled. Other tags are ignored until the query has been found,
	 * except query itself, and while a section is being skipped only section tags pass.
	 */
	private abstract class ParserBehaviour {

		void parseTag(String name, boolean found, int ignore) throws SAXException {
		
			Tags tag = null;
			if (name!=null) {
			
				try{
					tag = Tags.valueOf(name.toLowerCase());
				       if (tag == Tags.queries) {
				    	   doQueries();
				    	   return;
				       }
				}
				catch(Exception e) {
					throw new SAXException("Unknown tag '"+name+"'");
				}
				   
				   if (tag!=Tags.query && !found)
					   return;
				   
				   if (tag!=Tags.section && ignore > 0) {
					    	 return;
					     }
						  
				   
				
				switch(tag) {				   
				   
				   case query :
					   doQuery();
					   break;
				   
				   case var :
					   doVar();
					   break;
					   
				   case section :
					   doSection();
					   break;
					  
				   case include :
					   doInclude();
					   break;
					   
				   case inject :
					   doInject();
					   break;
					   					  			
				default :
					doOther();
				}
				   
			   }
		}
		
		 abstract void doQuery() throws SAXException ;
		
		 void doSection() throws SAXException {};
		
		 void doVar()  throws SAXException {};
		
		 void doInclude()  throws SAXException {};
		
		 void doInject() throws SAXException {};
		
		 void doOther() throws SAXException {};
		
		 void doQueries() throws SAXException {}
		
		

		}
	
     /**
      * Walks from the end and shifts each point lying after idx by offset, stopping at the first
      * point at or before idx; this relies on the list being in ascending order. Example: points
      * 5, 20, 30 with idx 10 and offset 3 become 5, 23, 33.
      */
     private static void updateInjectPoints(	List<InjectPoint> ipList, int idx, int offset) {
		
		for (int j = ipList.size()-1; j>= 0; j--) {
			InjectPoint ip = ipList.get(j);
			if (ip.idx<=idx)
				break;
			ip.idx = ip.idx + offset;
		}
	}

	/**
	 * Used both when the template is built and when parameters are rendered for display, so an
	 * override changes the two consistently.
	 */
	protected String getParamBindingString(String paramId) {		
		return "?";
	}
	
	/**
	 * Hook called after parameters are bound and before execution; it does nothing here.
	 */
	protected void tunePreparedStatement(PreparedStatement ps) throws SQLException {    	
    	
    	
	}
}
