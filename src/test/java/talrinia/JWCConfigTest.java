/*
 * Tests JWCConfig's static settings: root.xml values are loaded when the class is first used, and
 * reset(path) reloads from a test resource. restoreDefault reloads root.xml after every test so
 * the next test sees the default settings and a working pool.
 */
package talrinia;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

public class JWCConfigTest
{
	@After
	public void restoreDefault()
	{
		new JWCConfig().reset();
	}

	private String resource(String name) throws Exception
	{
		// reset takes a file path, so the classpath resource is resolved to a path on disk.
		return new File(getClass().getResource("/" + name).toURI()).getPath();
	}

	@Test
	public void loadsRootXmlAndHandsOutConnections() throws Exception
	{
		assertEquals("backend", JWCConfig.serverName);
		assertEquals(1024, JWCConfig.screenWidth);
		// The stored URL carries the configured parameters after the question mark.
		assertEquals("jdbc:postgresql://localhost:5432/backend?ApplicationName=backend", JWCConfig.dbConnectionURL);
		assertTrue(JWCConfig.dbconn.isValid());
		assertEquals(5, JWCConfig.dbconn.getOptConnection());

		Connection conn = JWCConfig.dbconn.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("select current_user");
		assertTrue(rs.next());
		assertEquals("backend", rs.getString(1));
		JWCConfig.dbconn.freeConnection(conn);
	}

	@Test
	public void resetJoinsParamsAndFallsBackForMissingSettings() throws Exception
	{
		new JWCConfig().reset(resource("params.xml"));
		// Several parameters are joined with &, and the width falls back to 800 when the file does
		// not set it.
		assertEquals("jdbc:postgresql://localhost:5432/backend?a=1&b=2", JWCConfig.dbConnectionURL);
		assertEquals(800, JWCConfig.screenWidth);
	}

	@Test
	public void configWithoutDbLeavesPoolInvalidUntilReset() throws Exception
	{
		new JWCConfig().reset(resource("nodb.xml"));
		// A file with no database settings leaves the pool invalid until a later reset restores
		// it.
		assertFalse(JWCConfig.dbconn.isValid());
		assertNull(JWCConfig.dbconn.getConnection());

		new JWCConfig().reset();
		assertTrue(JWCConfig.dbconn.isValid());
		assertEquals("backend", JWCConfig.serverName);
	}
}
