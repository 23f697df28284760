/*
 * Tests SQLQueryMapper against the named queries of shop.xml, each time on a fresh H2 database
 * seeded by shop.sql. It covers bean lists grouped per parent, single values, updates fed by
 * parameters or bean getters, per-row callbacks and query composition. It also covers debug
 * tracing, the ARCHIVE schema prefix, error reporting, the shared LRU template cache, the fast
 * mapping policy and query file validation.
 */
package net.cynotix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.cynotix.SQLQueryMapper.SQLMapperException;
import net.cynotix.SQLQueryMapper.SQLQueryHandler;

public class SQLQueryMapperTest {

	static final String FILE = "net/cynotix/shop.xml";
	Connection cnx;

	@Before
	public void open() throws Exception {
		// An unnamed in-memory database is private to this connection and vanishes when it closes,
		// so each test starts from the script's data and its updates never leak.
		cnx = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:net/cynotix/shop.sql'");
	}

	@After
	public void close() throws Exception {
		cnx.close();
	}

	/**
	 * A null schema runs against the default tables, and options switch on optional parts of the
	 * query, such as "city" or "big".
	 */
	static SQLQueryHandler query(String schema, String id, String... options) throws SQLMapperException {
		return SQLQueryMapper.getInstance().getSQLQuery(FILE, schema, id, options);
	}

	/**
	 * Each customer needs an address and a non-null orders list here, or this throws a
	 * NullPointerException.
	 */
	static String describe(List<Customer> customers) {
		StringBuilder sb = new StringBuilder();
		for (Customer c : customers) {
			sb.append(c.getId()).append(' ').append(c.getName()).append('@').append(c.getAddress().getCity()).append(' ').append(c.getAddress().getZip());
			for (Order o : c.getOrders())
				sb.append(' ').append(o.getId()).append('=').append(o.getAmount());
			sb.append(';');
		}
		return sb.toString();
	}

	@Test
	public void beanListGroupsChildrenPerParent() throws Exception {
		List<Customer> customers = query(null, "customers").getBeanList(cnx, Customer.class);
		assertEquals("1 Ann@Paris 75001 10=5 11=7;2 Bob@Rome 00118 12=9;", describe(customers));

		// One entry per result row (Ann's two orders and Bob's one give 3), and rows of the same
		// customer share one Customer instance.
		List<Customer> records = query(null, "customers").getSingleBeanList(cnx, Customer.class);
		assertEquals(3, records.size());
		assertSame(records.get(0), records.get(1));
	}

	@Test
	public void simpleResults() throws Exception {
		assertEquals(Arrays.asList("Ann", "Bob"), query(null, "names").getSimpleResultList(cnx, String.class));
		SQLQueryHandler name = query(null, "name");
		name.setParameter("id", 2);
		assertEquals("Bob", name.getSimpleResult(cnx));
		// No row matches id 99, so the simple result is null rather than an error.
		name.setParameter("id", 99);
		assertNull(name.getSimpleResult(cnx));
	}

	@Test
	public void updateTakesParametersAndBeanGetters() throws Exception {
		SQLQueryHandler rename = query(null, "rename");
		rename.setParameter("name", "Eve");
		rename.setParameter("id", 1);
		rename.performUpdateQuery(cnx);
		Customer bob = new Customer();
		bob.setId(2);
		bob.setName("Max");
		// A new handler takes id and name from bob's getters, so customer 2 becomes Max.
		rename = query(null, "rename");
		rename.fillInParametersFromBean(bob);
		rename.performUpdateQuery(cnx);
		assertEquals(Arrays.asList("Eve", "Max"), query(null, "names").getSimpleResultList(cnx, String.class));
	}

	@Test
	public void selectCallsBehaviourForEachRow() throws Exception {
		final List<String> names = new ArrayList<String>();
		SQLQueryHandler handler = query(null, "names");
		// ResultSetFecthedBehaviour is an inner class, so it is created on the handler, and
		// doForEach runs once per row, in row order.
		handler.performSelectQuery(cnx, handler.new ResultSetFecthedBehaviour() {
			public void doForEach(ResultSet result) throws Exception {
				names.add(result.getString(1));
			}
		});
		assertEquals(Arrays.asList("Ann", "Bob"), names);
	}

	@Test
	public void queryIsComposedFromVarSectionIncludeAndInject() throws Exception {
		SQLQueryHandler all = query(null, "search");
		all.setParameter("min", 0);
		// Whitespace is collapsed before comparing, so only the query's words count; with no
		// option and no injection, the city filter and extra text are absent.
		assertEquals("select name from customer where id > 0 order by name desc", all.getSQLWithParameters().replaceAll("\\s+", " ").trim());
		assertEquals(Arrays.asList("Bob", "Ann"), all.getSimpleResultList(cnx, String.class));

		SQLQueryHandler rome = query(null, "search", "city");
		rome.setParameter("min", 0);
		rome.setParameter("city", "Rome");
		rome.setInjection("extra", "and name is not null");
		// The "city" option adds the address subquery, the string parameter is quoted as 'Rome',
		// and the injection is inserted as raw text, leaving only Bob.
		assertEquals("select name from customer where id > 0 and address_id = (select id from address where city = 'Rome') and name is not null order by name desc",
				rome.getSQLWithParameters().replaceAll("\\s+", " ").trim());
		assertEquals(Arrays.asList("Bob"), rome.getSimpleResultList(cnx, String.class));
	}

	@Test
	public void debugQueryIsTracedToStandardOutput() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Standard output is captured and restored in finally, so a failure never leaves it
		// redirected.
		System.setOut(new PrintStream(buffer, true));
		try {
			SQLQueryHandler handler = query(null, "search");
			handler.setParameter("min", 1);
			handler.getSimpleResultList(cnx, String.class);
		}
		finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString(), buffer.toString().contains("Processing query 'search'"));
		assertTrue(buffer.toString(), buffer.toString().contains("where id > 1"));
	}

	@Test
	public void schemaPrefixesTablesButNotDual() throws Exception {
		// Under ARCHIVE only Bob is found, with orders 12 and 13. The add and rename then change
		// ARCHIVE's rows, while the default schema still lists Ann and Bob.
		assertEquals("2 Bob@Rome 00118 12=9 13=3;", describe(query("ARCHIVE", "customers").getBeanList(cnx, Customer.class)));

		SQLQueryHandler add = query("ARCHIVE", "add");
		add.setParameter("id", 3);
		add.setParameter("name", "Cid");
		add.performUpdateQuery(cnx);
		SQLQueryHandler rename = query("ARCHIVE", "rename");
		rename.setParameter("name", "Zoe");
		rename.setParameter("id", 3);
		rename.performUpdateQuery(cnx);
		assertEquals(Arrays.asList("Bob", "Zoe"), query("ARCHIVE", "names").getSimpleResultList(cnx, String.class));
		assertEquals(Arrays.asList("Ann", "Bob"), query(null, "names").getSimpleResultList(cnx, String.class));

		// By the test's name, the "one" query reads from dual, which keeps no ARCHIVE prefix.
		assertEquals(1, (int) query("ARCHIVE", "one").<Integer>getSimpleResult(cnx));
	}

	@Test
	public void failuresEndInSQLMapperException() throws Exception {
		try {
			query(null, "missing");
			fail();
		}
		catch (SQLMapperException e) {
			assertTrue(e.getMessage().contains("missing"));
		}
		SQLQueryHandler broken = query(null, "broken");
		broken.setParameter("id", 7);
		try {
			broken.getSimpleResult(cnx);
			fail();
		}
		catch (SQLMapperException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("where id = 7"));
		}
		// A value holding $ and a backslash must show up verbatim and quoted in the failure
		// message.
		broken.setParameter("id", "a$1\\");
		try {
			broken.getSimpleResult(cnx);
			fail();
		}
		catch (SQLMapperException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("where id = 'a$1\\'"));
		}
		try {
			// Address has no getter for the rename query's parameters, so the cause is
			// NoSuchMethodException.
			query(null, "rename").fillInParametersFromBean(new Address());
			fail();
		}
		catch (SQLMapperException e) {
			assertTrue(e.getCause() instanceof NoSuchMethodException);
		}
	}

	@Test
	public void lruCacheIsBoundedAndCleared() throws Exception {
		// The mapper is a shared singleton, so its cache is emptied first and restored to 50 in
		// finally for the other tests. With size 1, a repeat lookup of names returns the same
		// template, loading "one" evicts it, and clearCache drops it too.
		SQLQueryMapper mapper = SQLQueryMapper.getInstance();
		mapper.clearCache();
		mapper.setCacheSize(1);
		try {
			Object names = query(null, "names").template;
			assertSame(names, query(null, "names").template);
			query(null, "one");
			assertNotSame(names, query(null, "names").template);

			names = query(null, "names").template;
			mapper.clearCache();
			assertNotSame(names, query(null, "names").template);
		}
		finally {
			mapper.setCacheSize(50);
		}
	}

	@Test
	public void fastPolicyWiresLikeReflection() throws Exception {
		List<Customer> fast = query(null, "customersFast").getBeanList(cnx, Customer.class);
		assertEquals(describe(query(null, "customers").getBeanList(cnx, Customer.class)), describe(fast));

		assertEquals("2 Bob@Rome 00118 12=9 13=3;", describe(query("ARCHIVE", "customersFast").getBeanList(cnx, Customer.class)));
		SQLQueryHandler big = query(null, "customersFast", "big");
		big.setParameter("min", 6);
		// With min 6, Ann's order of amount 5 drops while amounts 7 and 9 stay, and bigOrdersFast
		// with min 8 lists order 12 under both customers.
		assertEquals("1 Ann@Paris 75001 11=7;2 Bob@Rome 00118 12=9;", describe(big.getBeanList(cnx, Customer.class)));
		SQLQueryHandler shared = query(null, "bigOrdersFast");
		shared.setParameter("min", 8);
		assertEquals("1 Ann@Paris 75001 12=9;2 Bob@Rome 00118 12=9;", describe(shared.getBeanList(cnx, Customer.class)));
	}

	@Test
	public void queryFilesAreValidated() throws Exception {
		final List<String> warnings = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}
			public void flush() {}
			public void close() {}
		};
		Logger logger = Logger.getLogger(SQLQueryMapper.class.getName());
		logger.addHandler(handler);
		try {
			// A file that fails validation is only logged as a warning by the constructor, and
			// shop.xml logs none. The handler is removed in finally, since the logger is global.
			new SQLQueryMapper(FILE);
			assertEquals(Arrays.asList(), warnings);
			new SQLQueryMapper("net/cynotix/unknown-element.xml");
			new SQLQueryMapper("net/cynotix/no-policy.xml");
			assertEquals(Arrays.asList("failed to validate query file net/cynotix/unknown-element.xml", "failed to validate query file net/cynotix/no-policy.xml"), warnings);
		}
		finally {
			logger.removeHandler(handler);
		}
	}
}
