/*
 * Runs the same customer, rename and count queries through the JPA and Hibernate front ends. Both
 * use an H2 in-memory database seeded from shop.sql, with a Hibernate SessionFactory built over
 * three row entities. Each test loads Customer beans and checks them with
 * SQLQueryMapperTest.describe. It then renames customer 1 to Eve inside a transaction and counts
 * the rows named Eve. Each test opens its own named database, so one test's rename never reaches
 * the other.
 */
package net.cynotix;

import static org.junit.Assert.*;

import java.sql.DriverManager;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

import net.cynotix.EJBQueryMapper.EJBQueryHandler;
import net.cynotix.HQLQueryMapper.HQLQueryHandler;

public class FrontEndsTest {

	/**
	 * Format of describe: "id name@city zip", then one "orderId=amount" per order, then ';'. Here
	 * Ann (1) has orders 10 and 11, and Bob (2) has order 12.
	 */
	static final String CUSTOMERS = "1 Ann@Paris 75001 10=5 11=7;2 Bob@Rome 00118 12=9;";

	@Entity(name="CustomerRow") @Table(name="customer")
	public static class CustomerRow {
		@Id Integer id;
		String name;
		@Column(name="address_id") Integer addressId;
	}

	@Entity(name="AddressRow") @Table(name="address")
	public static class AddressRow {
		@Id Integer id;
		String city;
		String zip;
	}

	@Entity(name="OrderRow") @Table(name="orders")
	public static class OrderRow {
		@Id Integer id;
		@Column(name="customer_id") Integer customerId;
		Integer amount;
	}

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the seeding connection
	 * closes, so the factory's own connections still see the rows RUNSCRIPT created.
	 */
	static SessionFactory open(String db) throws Exception {
		String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
		DriverManager.getConnection(url + ";INIT=RUNSCRIPT FROM 'classpath:net/cynotix/shop.sql'").close();
		return new Configuration().addAnnotatedClass(CustomerRow.class).addAnnotatedClass(AddressRow.class)
				.addAnnotatedClass(OrderRow.class).setProperty("hibernate.connection.url", url).buildSessionFactory();
	}

	@Test
	public void jpaQueriesRunOnAnEntityManager() throws Exception {
		String file = "net/cynotix/ejb.xml";
		EJBQueryMapper mapper = EJBQueryMapper.getInstance();
		SessionFactory factory = open("ejb");
		// The Hibernate SessionFactory serves as the JPA EntityManagerFactory here.
		EntityManager manager = factory.createEntityManager();
		try {
			assertEquals(CUSTOMERS, SQLQueryMapperTest.describe(mapper.getEJBQuery(file, "customers").getBeanList(manager, Customer.class)));
			// The JPA update is run inside a transaction and committed before the count, so the
			// count sees the new name.
			manager.getTransaction().begin();
			EJBQueryHandler rename = mapper.getEJBQuery(file, "rename");
			rename.setParameter("name", "Eve");
			rename.setParameter("id", 1);
			rename.performUpdateQuery(manager);
			manager.getTransaction().commit();
			EJBQueryHandler count = mapper.getEJBQuery(file, "count");
			count.setParameter("name", "Eve");
			// The <Long> witness fixes the result type, matching the Long that a JPQL count
			// yields, and the cast picks assertEquals(long, long).
			assertEquals(1L, (long) count.<Long>getSimpleResult(manager));
		}
		finally {
			// The manager is closed before its factory.
			manager.close();
			factory.close();
		}
	}

	@Test
	public void hqlQueriesRunOnASession() throws Exception {
		String file = "net/cynotix/hql.xml";
		HQLQueryMapper mapper = HQLQueryMapper.getInstance();
		SessionFactory factory = open("hql");
		Session session = factory.openSession();
		try {
			assertEquals(CUSTOMERS, SQLQueryMapperTest.describe(mapper.getHQLQuery(file, "customers").getBeanList(session, Customer.class)));
			// As with JPA, the HQL update runs in a session transaction that is committed before
			// counting.
			session.beginTransaction();
			HQLQueryHandler rename = mapper.getHQLQuery(file, "rename");
			rename.setParameter("name", "Eve");
			rename.setParameter("id", 1);
			rename.performUpdateQuery(session);
			session.getTransaction().commit();
			HQLQueryHandler count = mapper.getHQLQuery(file, "count");
			count.setParameter("name", "Eve");
			assertEquals(1L, (long) count.<Long>getSimpleResult(session));
		}
		finally {
			session.close();
			factory.close();
		}
	}
}
