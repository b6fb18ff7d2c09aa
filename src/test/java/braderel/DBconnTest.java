/*
 * Tests DBconn against a local PostgreSQL database, each test opening the pool through open and
 * reading its counts and connections back. They cover the cap on borrowed connections and which
 * returned connections stay open. They also cover emptying and closing the pool, staying invalid
 * when construction cannot connect, and many DBconn instances sharing the static pool across
 * threads. The last test uses a proxy driver to show that an expired connection whose close throws
 * is still dropped.
 */
package braderel;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

/**
 * The pool's state is static, so each test opens it with all its sizes and closes it after.
 */
public class DBconnTest
{
	private static final String DRIVER = "org.postgresql.Driver";
	private static final String URL = "jdbc:postgresql://localhost:5432/backend";

	private DBconn pool;

	@After
	public void closePool()
	{
		if(pool != null)
			pool.closeAll();
	}

	/**
	 * Asserts validity up front, so a database that cannot be reached fails here rather than as a
	 * confusing count later; storing the pool in the field lets closePool close it.
	 */
	private DBconn open(int initConn, int maxConn)
	{
		pool = new DBconn(DRIVER, URL, "backend", "backend", initConn, maxConn);
		assertTrue(pool.isValid());
		return pool;
	}

	@Test
	public void getConnectionReturnsNullAtMaxConnection()
	{
		open(1, 2);
		assertNotNull(pool.getConnection());
		assertNotNull(pool.getConnection());
		// With maxConn 2 the third borrow returns null at once instead of blocking or throwing,
		// and the used count stays at the cap.
		assertNull(pool.getConnection());
		assertEquals(2, pool.getUsedConnection());
	}

	@Test
	public void freeConnectionKeepsUpToOptAndClosesBeyond() throws SQLException
	{
		open(1, 4).setOptConnection(1);
		Connection[] c = { pool.getConnection(), pool.getConnection(), pool.getConnection(), pool.getConnection() };

		pool.freeConnection(c[0]);	// free below opt: kept
		pool.freeConnection(c[1]);	// used above opt: kept
		pool.freeConnection(c[2]);	// neither: closed
		pool.freeConnection(c[3]);
		// Only c[0] and c[1] survive under an opt count of 1, so two free connections remain.
		assertEquals(2, pool.getFreeConnection());
		assertFalse(c[0].isClosed() || c[1].isClosed());
		assertTrue(c[2].isClosed() && c[3].isClosed());

		// A free connection closed behind the pool's back is dropped for the next one.
		c[0].close();
		assertSame(c[1], pool.getConnection());
	}

	@Test
	public void freeAllThenCloseAllLeavesPoolInvalid() throws SQLException
	{
		open(1, 3).setOptConnection(3);
		Connection c = pool.getConnection();
		pool.getConnection();

		// With opt 3 both borrowed connections are kept open on return, so used drops to 0 and
		// free rises to 2.
		pool.freeAllConnections();
		assertEquals(0, pool.getUsedConnection());
		assertEquals(2, pool.getFreeConnection());

		pool.closeAll();
		assertFalse(pool.isValid());
		assertEquals(0, pool.getFreeConnection());
		// closeAll also closes connections already moved to the free list, and afterwards the pool
		// refuses to lend.
		assertTrue(c.isClosed());
		assertNull(pool.getConnection());
	}

	@Test
	public void poolStaysInvalidWhenItCannotConnect()
	{
		// A driver class that cannot be loaded does not throw from the constructor; the pool just
		// reports invalid and lends nothing.
		pool = new DBconn("no.such.Driver", URL, "backend", "backend", 1, 2);
		assertFalse(pool.isValid());
		assertNull(pool.getConnection());

		pool = new DBconn(DRIVER, URL, "backend", "wrong", 1, 2);
		assertFalse(pool.isValid());
	}

	@Test
	public void instancesShareOnePoolSafely() throws InterruptedException
	{
		open(2, 4).setOptConnection(4);
		Set<Connection> held = ConcurrentHashMap.newKeySet();
		AtomicBoolean twice = new AtomicBoolean();
		Thread[] threads = new Thread[8];
		for(int t = 0; t < threads.length; t++)
		{
			threads[t] = new Thread(() ->
			{
				// The no-argument constructor opens nothing itself, so these instances borrow from
				// the pool that open(2, 4) already built.
				DBconn own = new DBconn();
				for(int n = 0; n < 20000; n++)
				{
					Connection c = own.getConnection();
					if(c == null) continue;
					// A failed add means another thread holds the same connection right now;
					// removing it before freeing keeps a later lawful re-borrow from being
					// counted.
					if(!held.add(c)) twice.set(true);
					held.remove(c);
					own.freeConnection(c);
				}
			});
			threads[t].start();
		}
		for(Thread t : threads)
			t.join();
		assertFalse("one connection handed to two borrowers", twice.get());
		// Every borrow was freed, so any leftover used count would show lost bookkeeping under
		// contention.
		assertEquals(0, pool.getUsedConnection());
	}

	/**
	 * A driver for jdbc:failclose: whose connections throw when closed, as a broken connection may.
	 */
	private static Object failClose(Class<?> type)
	{
		// One dynamic proxy serves as both Driver and Connection: connect returning null tells
		// DriverManager the URL is not this driver's, identity equals and hashCode let proxies sit
		// in collections, and boolean methods must return FALSE because null cannot be unboxed to
		// a primitive.
		return Proxy.newProxyInstance(DBconnTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) ->
		{
			switch(m.getName())
			{
			case "connect": return ((String) a[0]).startsWith("jdbc:failclose:") ? failClose(Connection.class) : null;
			case "close": throw new SQLException("close failed");
			case "equals": return p == a[0];
			case "hashCode": return System.identityHashCode(p);
			default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@Test(timeout = 10000)
	public void expiredConnectionIsDroppedEvenWhenCloseFails() throws Exception
	{
		DriverManager.registerDriver((Driver) failClose(Driver.class));
		pool = new DBconn(DRIVER, "jdbc:failclose:", "backend", "backend", 1, 2);
		Connection c = pool.getConnection();
		// usedTimeout is a static Vector of checkout times, read with a null instance; index 0
		// belongs to the one borrowed connection.
		Field checkout = DBconn.class.getDeclaredField("usedTimeout");
		checkout.setAccessible(true);
		((Vector) checkout.get(null)).set(0, Long.valueOf(0));	// checked out long past the timeout

		// The next borrow must reclaim the expired connection even though its close throws,
		// leaving one used connection, not two.
		assertNotSame(c, pool.getConnection());
		assertEquals(1, pool.getUsedConnection());
	}
}
