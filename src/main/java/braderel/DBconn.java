/*
 * Keeps one process-wide pool of JDBC connections in static state, so every DBconn instance and
 * the static methods share the same lists and settings. A constructor records credentials and
 * limits, then fills the free list through initConnections. getConnection first reclaims checkouts
 * older than the timeout, then reuses an open free connection, and opens a new one only when none
 * is left. freeConnection moves a returned connection back to the free list or closes it. closeAll
 * empties both lists and marks the pool invalid, so the next use must initialize again.
 */
package braderel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DBconn
{
	/**
	 * Holds checked-out connections in checkout order; entry i pairs with entry i of usedTimeout,
	 * so both lists are added to and removed from together.
	 */
	private final static Vector usedConnections  = new Vector(); // 被使用的连接
	private final static Vector freeConnections  = new Vector(); // 空闲的连接
	/**
	 * Checkout times in epoch milliseconds, boxed as Long; entries are appended as connections are
	 * handed out, so the oldest sits first, which checkUsedTimeout relies on.
	 */
	private final static Vector usedTimeout = new Vector();	// 被使用连接的取用时间
	
	private static int maxConnection = 10;	// 最多连接数
	private static int optConnection = 10;	// 最优连接数
	private static int initConnection = 5;	// 初始化时建立的连接数
	private static int timeout = 5;			// 超时分钟
	
	/**
	 * Set once initialization leaves at least one free connection; while it is true, constructors
	 * and initConnections return at once without changing settings.
	 */
	private static boolean bValid = false;	// 是否有效

	private static String dbDriver = null;	// JDBC驱动
	private static String connStr = null;	// 建立JDBC连接的URL
	private static String user = null;		// 连接库的用户名
	private static String password = null;	// 连接库的用户密码

	/*
	 * 获得超时分钟
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/*
	 * 设置超时分钟
	 */
	public void setTimeout(int _timeout)
	{
		if(_timeout > 0)
			timeout = _timeout;
	}
	
	/*
	 * 获得最多连接数
	 */
	public int getMaxConnection()
	{
		return maxConnection;
	}

	/*
	 * 设置最多连接数
	 */
	public void setMaxConnection(int _maxConnection)
	{
		if(_maxConnection > 0)
			maxConnection = _maxConnection;
	}
	
	/*
	 * 获得最优连接数
	 */
	public int getOptConnection()
	{
		return optConnection;
	}

	/*
	 * 设置最优连接数
	 */
	public void setOptConnection(int _optConnection)
	{
		// Checked against the current maxConnection, so the maximum must be raised before the
		// optimum.
		if(_optConnection > 0 
			 && _optConnection <= maxConnection)
			optConnection = _optConnection;
	}

	/*
	 * 获得初始化连接数
	 */
	public int getInitConnection()
	{
		return initConnection;
	}
	
	/*
	 * 获得被使用连接数
	 */
	public int getUsedConnection()
	{
		return usedConnections.size();
	}
	
	/*
	 * 获得空闲连接数
	 */
	public int getFreeConnection()
	{
		return freeConnections.size();
	}
	
	/*
	 * 获取对象的状态
	 */
	public boolean isValid()
	{
		return bValid;
	}
	
	public DBconn()
	{
		// Reuses the driver and URL stored by the last initialization; after closeAll the URL is
		// null and initialization fails.
		this(dbDriver, connStr, null, null, 0, 0);
	}
	
	public DBconn(String _dbDriver, String _connStr)
	{
		this(_dbDriver, _connStr, null, null, 0, 0);
	}
	
	public DBconn(String _dbDriver, String _connStr, String _user, String _password)
	{
		this(_dbDriver, _connStr, _user, _password, 0, 0);
	}
	
	public DBconn(String _dbDriver, String _connStr, String _user, String _password, int _initConn)
	{
		this(_dbDriver, _connStr, _user, _password, _initConn, 0);
	}

	public DBconn(String _dbDriver, String _connStr, String _user, String _password, int _initConn, int _maxConn)
	{
		// Once the pool is valid, later constructors do nothing and their arguments are ignored
		// until closeAll clears bValid.
		if(bValid) return ;

		// A null or blank value leaves any earlier user or password in place instead of clearing
		// it.
		if(_user != null && !_user.trim().equals(""))
			user = _user;
		
		if(_password != null && !_password.trim().equals(""))
			password = _password;

		if(_maxConn > 0)
			maxConnection = _maxConn;
		// Accepted only in 1..maxConnection, judged after maxConnection may have been replaced
		// above; otherwise the previous initConnection stays.
		if(_initConn > 0 && _initConn <= maxConnection)
			initConnection = _initConn;

		initConnections(_dbDriver, _connStr);
	}

	/*
	 * 获得数据库连接
	 */
	public static synchronized Connection getConnection()
	{
		// Initializes lazily with the stored driver and URL; a null return means no pool could be
		// set up.
		if ((!bValid) && (!initConnections(dbDriver, connStr)))
		{
			return null;
		}

		Connection conn = null;

		// Reclaiming expired checkouts first frees slots that count against the maxConnection cap
		// below.
		checkUsedTimeout();

		// Returns null instead of waiting when the cap is reached, so callers must check for null.
		if(usedConnections.size() >= maxConnection)
		{
			return null;
		}
		
		/*
		 * 当前有空闲连接，则直接拿一个连接来使用
		 */
		while (freeConnections.size() > 0)
		{
			conn = (Connection) freeConnections.firstElement();
			// Removed before it is tested, so a closed or failing connection leaves the pool
			// instead of being offered again.
			freeConnections.removeElementAt(0);
			
			try 
			{
				/*
				 * 有效连接，返回
				 */
				if(conn.isClosed())
				{
					conn = null;
					continue;
				}
				else
				{
					// Resets auto-commit so the previous borrower's transaction mode does not
					// carry over.
					conn.setAutoCommit(true);
					break;
				}
			}
			catch (SQLException sqle)
			{
				try
				{
					conn.close();
				}
				catch (Exception e) { }
				
				conn = null;
				outputInfo("DBconn: There is an illegal db connection in free connections.\r\n" + sqle.getMessage());
			}
		}
		
		/*
		 * 当前无空闲连接，则新建一个连接
		 */
		if (conn == null) 
		{
			// May be null if the database refuses, in which case nothing is recorded as used.
			conn = newConnection();
		}
		
		if(conn != null)
		{
			usedConnections.addElement(conn);
			usedTimeout.addElement(new Long(System.currentTimeMillis()));
		}

		return conn;
	}
	
	/*
	 * 释放数据库连接
	 */
	public static synchronized void freeConnection(Connection conn)
	{
		if (conn == null) return ;
		
		/*
		 * 从被使用连接列表中删除
		 */
		int i = usedConnections.indexOf(conn);
		if (i >= 0)
		{
			usedConnections.removeElementAt(i);
			// Removed at the same index to keep the two lists paired.
			usedTimeout.removeElementAt(i);
		}
		
		/*
		 * 如果空闲连接数已经达到最优连接数
		 * 则释放此链接，否则放回空闲连接
		 */
		if((usedConnections.size() > optConnection)
			|| (freeConnections.size() < optConnection))
		{
			// Reached while the free list is below optConnection or usage is above it; with
			// optConnection 10, 3 used and 4 free keeps the connection, while 3 used and 10 free
			// closes it. The indexOf check stops one object being listed twice.
			if (freeConnections.indexOf(conn) < 0)
			{
				freeConnections.addElement(conn);
			}
		}
		else
		{
			try 
			{
				conn.close();
				conn = null;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static synchronized void freeAllConnections() 
	{
		// 释放被使用的连接
		Connection con = null;
		// Each pass frees the first used connection, which freeConnection removes from the list,
		// so the loop ends.
		while(usedConnections.size() > 0)
		{
			con = (Connection) usedConnections.firstElement();
			freeConnection(con);
		}
	}
	
	public static synchronized void closeAll()
	{
		freeAllConnections();
		
		// 释放空闲的连接 
		closeConnections(freeConnections);
		
		usedConnections.ensureCapacity(0);
		freeConnections.ensureCapacity(0);
		usedTimeout.ensureCapacity(0);
		
		// Clearing the flag and URL makes getConnection return null and lets the next constructor
		// initialize afresh.
		bValid = false;
		
		connStr = null;
		
	}


	private static synchronized boolean initConnections(String _dbDriver, String _connStr)
	{
		if(bValid) return true;

		// A null or empty URL returns false before any stored setting changes.
		if((_connStr == null) || (_connStr.equals(""))) return false;
		
		dbDriver = _dbDriver;
		connStr = _connStr;
		
		try
		{
			Connection c = null;
			// Counting starts from the connections already free, so only the shortfall up to
			// initConnection is opened.
			int i = freeConnections.size();

			// If the driver class cannot be loaded, bValid stays false, although the driver and
			// URL are already stored.
			Class.forName(dbDriver);
		
			for (; i < initConnection; i++)
			{
				if ((c = newConnection()) != null)
				{
					freeConnections.addElement(c);
				}
				else
				{
					break;
				}
			}
			
			// With initConnection 5, a failure on the first open leaves i at 0 and the pool
			// invalid, while a failure on the third still validates it with two connections.
			if(i > 0) 
				bValid = true;
		}
		catch (ClassNotFoundException cnfe)
		{
			outputInfo("DBconn: Load db driver failure.\r\n" + cnfe.getMessage());
		}
			
		return bValid;
	}

	private static void checkUsedTimeout()
	{
		/*
		 * 释放超时连接
		 */
		Connection c = null;
		long start, end;
		end = System.currentTimeMillis();
		while(usedConnections.size() > 0)
		{
			start = ((Long) usedTimeout.firstElement()).longValue();
			// Compares whole minutes by integer division: with timeout 5, a checkout 4 min 59 s
			// old gives 4 and ends the scan, while one 5 minutes old is closed and dropped.
			if(((end - start) / (1000 * 60)) < timeout)
				break;
			
			c = (Connection) usedConnections.firstElement();
			try
			{ 
				outputInfo("<alert!!!>connection timeout!");
				c.close();
			}
			catch(SQLException e)
			{
				outputInfo("connection timeout error:" + e.getMessage());
			}
			
			usedConnections.removeElementAt(0);
			usedTimeout.removeElementAt(0);
		}
	}

	private static Connection newConnection()
	{
		Connection c = null;

		try 
		{
			// A null user selects the URL-only overload of DriverManager.getConnection.
			if(user != null)
				c = DriverManager.getConnection(connStr, user, password);
			else
				c = DriverManager.getConnection(connStr);
		} 
		catch (SQLException e)
		{
			if (c == null)
			{
				outputInfo("DBconn: Create new db connection failure.\r\n" + e.getMessage());
			}
		}
		
		return c;
	}
	
	private static void closeConnections(Vector connections)
	{
		Connection c = null;
		while (connections.size() > 0)
		{
			try
			{
				c = (Connection) connections.firstElement();
				c.close();
			}
			catch (SQLException sqle)
			{
				outputInfo("DBconn: Close db connection failure.\r\n" + sqle.getMessage());
			}
			
			// Removed even when close fails, so the loop always empties the list.
			connections.removeElementAt(0);
		}
	}

	private static void outputInfo(String s)
	{
		System.err.println("[" + formatCurrTime() + "]: " + s);
	}

	private static String formatCurrTime()
	{
		SimpleDateFormat timestampFormat;
		// Builds a fresh formatter on each call because SimpleDateFormat holds mutable state and
		// is not meant for concurrent use.
		timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

		Calendar c = Calendar.getInstance();
		Date currTime = c.getTime();
		
		return timestampFormat.format(currTime);
	}
}
