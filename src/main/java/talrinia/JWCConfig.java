/*
 * Loads application settings and the database pool from an XML file into static fields when the
 * class is initialized. The static initializer looks for root.xml beside WEB-INF or at the
 * class-path root, then constructs one instance, whose constructor runs initConfig. initConfig
 * parses the file, fills the public fields and builds a DBconn, setting access to 1 only when the
 * pool is valid. While access is 1, later constructors do nothing; reset closes the pool and
 * clears access so another file can be applied.
 */
package talrinia;

import java.io.File;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import braderel.DBconn;
import braderel.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JWCConfig 
{
	
	public static String serverName = "";
	public static boolean autoSendSms = false;
	
	public static String systemHome="";
	public static String baseDir = "";
	public static String infoDir = "";
	public static String infoRealPath = "";

	public static String homePageName = "";
	public static String constructPage = "";
	
	public static String termMonitor = "";
	
	public static DBconn dbconn = null;
	
	public static int screenWidth = 800;
	public static int screenHeight = 600;
	
	public static String dbDriverName = "";
	public static String dbConnectionURL = "";
	
	private static String dbUser = null;
	private static String dbPassword = null;
	private static String demoCopy = null;
	
	private static int maxConnection;
	private static int optConnection;
	private static int timeout = 5;

	private static int access = 0;
	private static String defaultConfig = "root.xml";
	
	/*
	 * Look for the default config file under WEB-INF or the class path root
	 */ 
	static 
	{
		// Resource path of this class file, "/talrinia/JWCConfig.class", used to find where the
		// classes were loaded from.
		String name = '/' + JWCConfig.class.getName().replace('.', '/') + ".class";
		String url = JWCConfig.class.getResource(name).getPath();
		
		if(url.indexOf("/WEB-INF/") > 0)
		{
			// Adding 8 keeps "/WEB-INF" without its trailing slash, so
			// "/app/WEB-INF/classes/talrinia/JWCConfig.class" becomes "/app/WEB-INF". A path that
			// starts with "/WEB-INF/" does not match, because indexOf must be above 0.
			url = url.substring(0, url.indexOf("/WEB-INF/") + 8);
		}
		else
		{
			// Outside a web application the path is cut at the class resource, leaving the
			// class-path root.
			url = url.substring(0, url.indexOf(name));
		}

		try 
		{
			// Decodes escapes such as %20 so the path matches the file system.
			url = URLDecoder.decode(url, System.getProperty("file.encoding"));
		} 
		catch (Exception e) 
		{
		}

		// A class loaded from a jar yields a path that keeps its file: scheme, which is removed
		// here.
		if(url.startsWith("file:"))
			url = url.substring(5);
		
		File config = new File(url, defaultConfig);
		
		if(config.isFile() && config.canRead())
		{
			// Otherwise defaultConfig stays the bare name, resolved against the working directory.
			defaultConfig = config.getAbsolutePath();
		}
		
		// Loads settings as soon as the class is initialized.
		new JWCConfig();
	}
	
	public JWCConfig()
	{
		initConfig(defaultConfig);
	}

	public JWCConfig(String configFilePath)
	{
		if(configFilePath == null || configFilePath.equals(""))
			configFilePath = defaultConfig;		
		initConfig(configFilePath);
	}	
	
	public void reset()
	{
		reset(defaultConfig);
	}
	
	public void reset(String configFilePath)
	{
		if(configFilePath == null || configFilePath.equals(""))
			configFilePath = defaultConfig;		

		// Closing first clears DBconn's validity flag; without that, the new DBconn constructor
		// returns early and the old URL and credentials stay.
		if(dbconn != null && dbconn.isValid())
			dbconn.closeAll();
		access = 0;
		initConfig(configFilePath);
	}
	
	
	private static synchronized void initConfig(String configFilePath)
	{
		// Once loading has succeeded, later calls ignore their path argument.
		if(access == 1)
			return ;

		try
		{	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With external entities disabled, the parser does not fetch outside files referenced
			// by the document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(configFilePath));

			Element root = doc.getDocumentElement();
			
			serverName = getXMLNodeValue(root, "serverName", 0);			
			// Only the exact lowercase text "true" turns this on.
			autoSendSms = "true".equals(getXMLNodeValue(root, "autoSendSms", 0));
			systemHome = getXMLNodeValue(root, "systemHome", 0);
			baseDir = getXMLNodeValue(root, "baseDir", 0);
			infoDir = getXMLNodeValue(root, "infoDir", 0);
			infoRealPath = getXMLNodeValue(root, "infoRealPath", 0);

			homePageName = getXMLNodeValue(root, "homePageName", 0);
			constructPage = getXMLNodeValue(root, "constructPage", 0);
			
			termMonitor = getXMLNodeValue(root, "termMonitor", 0);
			
			screenWidth = Tools.stringToInt(getXMLNodeValue(root, "screenWidth", 0), 800);
			screenHeight = Tools.stringToInt(getXMLNodeValue(root, "screenHeight", 0), 600);
			
			// A missing db element gives null here; the connectionParam lookup then throws, and
			// the outer catch leaves access at 0.
			Element elementDb = (Element)root.getElementsByTagName("db").item(0);

			dbDriverName = getXMLNodeValue(elementDb, "driverName", 0);

			String param = "";
			String url = "";
			int num = elementDb.getElementsByTagName("connectionParam").getLength();
			for(int i = 0; i < num; i++)
			{
				param = getXMLNodeValue(elementDb, "connectionParam", i);
				if(!param.equals(""))
					url += "&" + param;
			}
			// Joins non-empty params into a query string, so "a=1" and "b=2" append "?a=1&b=2" to
			// connectionURL.
			if(url.length() > 0)
				url = "?" + url.substring(1, url.length());

			dbConnectionURL = getXMLNodeValue(elementDb, "connectionURL", 0) + url;

			demoCopy = getXMLNodeValue(elementDb, "demoCopy", 0);
			// A demoCopy of "1" replaces the configured user and password with fixed values.
			if(demoCopy.equals("1"))
			{
				dbUser = "Admin";
				dbPassword = "<DEMO_DB_PASSWORD>";
			}	
			else
			{
				dbUser = getXMLNodeValue(elementDb, "user", 0);
				dbPassword = getXMLNodeValue(elementDb, "password", 0);
			}
			maxConnection = Tools.stringToInt(getXMLNodeValue(elementDb, "maxConnection", 0), 10);
			optConnection = Tools.stringToInt(getXMLNodeValue(elementDb, "optConnection", 0), 10);

			timeout = Tools.stringToInt(getXMLNodeValue(root, "timeout", 0), 5);

			// The stored password is hex ciphertext decrypted with Tools.des; if that yields null,
			// DBconn keeps the password it already held.
			dbconn = new DBconn(dbDriverName, dbConnectionURL, dbUser, Tools.des("<DES_KEY>", dbPassword, false));

			if(dbconn.isValid())
			{
				// The maximum is set before the optimum because setOptConnection rejects values
				// above the current maximum.
				dbconn.setMaxConnection(maxConnection);
				dbconn.setOptConnection(optConnection);
				// A timeout of 0 or less keeps DBconn's value and copies it back into this field.
				if(timeout > 0)
					dbconn.setTimeout(timeout);
				else
					timeout = dbconn.getTimeout();

				// Set only when the pool is valid, so a failed attempt lets the next constructor
				// try again.
				access = 1;
				System.out.println("create " + optConnection + " database connections!");
				System.out.println("Initialize database connection pool complete!");
			}
		}
		catch(Exception e)
		{
			access = 0;
			System.err.println("Exception at JWCConfig: " + e.getMessage());
		}
	}
	
	private static String getXMLNodeValue(Element node, String tag, int index)
	{
		String ret = "";
		try
		{
			// getElementsByTagName searches all descendants, so a matching tag anywhere under node
			// counts; a missing tag, an empty element or a null node gives "".
			ret = node.getElementsByTagName(tag).item(index).getFirstChild().getNodeValue().trim();
		}
		catch(Exception e)
		{
		}
		return ret;
	}
}
