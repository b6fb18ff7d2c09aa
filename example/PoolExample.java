import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import talrinia.JWCConfig;

/**
 * Loads JWCConfig, which reads root.xml and builds the pool, then runs one query through it.
 * Run with: mvn -q compile exec:exec
 */
public class PoolExample
{
	public static void main(String[] args) throws Exception
	{
		System.out.println("serverName: " + JWCConfig.serverName);
		System.out.println("dbConnectionURL: " + JWCConfig.dbConnectionURL);
		System.out.println("screen: " + JWCConfig.screenWidth + "x" + JWCConfig.screenHeight);

		Connection conn = JWCConfig.dbconn.getConnection();
		try
		{
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select current_user, current_database(), version()");
			while(rs.next())
			{
				System.out.println("user: " + rs.getString(1) + ", database: " + rs.getString(2));
				System.out.println(rs.getString(3));
			}
			rs.close();
			st.close();
		}
		finally
		{
			JWCConfig.dbconn.freeConnection(conn);
			JWCConfig.dbconn.closeAll();
		}
	}
}
