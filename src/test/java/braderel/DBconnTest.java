package braderel;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;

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

		pool.freeAllConnections();
		assertEquals(0, pool.getUsedConnection());
		assertEquals(2, pool.getFreeConnection());

		pool.closeAll();
		assertFalse(pool.isValid());
		assertEquals(0, pool.getFreeConnection());
		assertTrue(c.isClosed());
		assertNull(pool.getConnection());
	}

	@Test
	public void poolStaysInvalidWhenItCannotConnect()
	{
		pool = new DBconn("no.such.Driver", URL, "backend", "backend", 1, 2);
		assertFalse(pool.isValid());
		assertNull(pool.getConnection());

		pool = new DBconn(DRIVER, URL, "backend", "wrong", 1, 2);
		assertFalse(pool.isValid());
	}
}
