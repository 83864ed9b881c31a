/*
 * Configuration tests that extend this class take their connection settings from the "-name value"
 * arguments. The constructor normalises the charset and the encrypt flag. Every query method opens
 * its own connection through getConnection, which hands the fixed driver class to SybDbStats and
 * returns null on failure. Each method closes the result set, the statement and the connection in
 * that order in a finally block. computeValues replaces datacoll with name-to-run-value text,
 * which checkNull and checkStatus turn into display strings.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Base of the Sybase configuration tests (*_cf): reads the connection arguments, and fills
 * datacoll with the server's configuration, parameter name to run value.
 */
public abstract class SybConfigBase extends GenericTest {

	protected String strDbHost;
	protected String strDbPort;
	protected String strUserName;
	protected String strPassword;
	protected String strCharSet;
	protected String strEncryptPassword;
	/**
	 * Charset of the connection used by computeValues: iso_1 unless a usable charset was given.
	 */
	protected String defaultCharSet = "iso_1";
	protected boolean isCharsetProcNeeded = false;
	protected String reportingName;
	protected boolean configError = false;
	protected String logMessage = "";
	protected Hashtable datacoll = new Hashtable();
	protected boolean isConfigInfoTest = true;
	/**
	 * Driver class name passed to every connection this class opens.
	 */
	private String driver = "com.sybase.jdbc4.jdbc.SybDriver";

	public SybConfigBase(String [] args) {
		super(args);
		// Starts as "host:port" and is the "where" part of every putErrorMessageToLogfile line.
		reportingName = entity;
		strDbHost = targetHost;
		strDbPort = portNo;
		strUserName = getValueForParam("user");
		strPassword = getValueForParam("password");
		strCharSet = getValueForParam("charset");
		strEncryptPassword = getValueForParam("encrypt_password");
		// A blank, "NULL" or "none" charset means the server's charset is looked up, over an
		// iso_1 connection.
		if (strCharSet == null || strCharSet.trim().length() == 0 || strCharSet.equalsIgnoreCase("NULL") || strCharSet.equalsIgnoreCase("none")) {
			isCharsetProcNeeded = true;
			strCharSet = defaultCharSet;
		} else {
			// A given charset also becomes the connection charset for computeValues.
			defaultCharSet = strCharSet;
		}
		// Only "y" or "yes", in any case and trimmed, turn encryption on. Any other value, or
		// none, gives "false". The result is the text that goes into the driver's ENCRYPT_PASSWORD
		// property.
		if (strEncryptPassword != null && (strEncryptPassword.trim().equalsIgnoreCase("y") || strEncryptPassword.trim().equalsIgnoreCase("yes")))
			strEncryptPassword = "true";
		else
			strEncryptPassword = "false";
	}

	public void setConfigInfoTestFlag(boolean flag) {
		isConfigInfoTest = flag;
	}

	/**
	 * Callers must check for null, which means the connect failed and was already logged.
	 */
	protected SybConnection getConnection(String host, String port, String user, String password, String charSet, String encryptPassword) {
		try {
			return SybDbStats.getConnection(host, port, user, password, charSet, encryptPassword, driver);
		} catch (Exception e) {
			logToErrorFile("Error :", "Exception while Connection ", e.toString());
			e.printStackTrace();
			return null;
		}
	}

	protected void closeConn(SybConnection conn) {
		try {
			if (conn != null) conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void closeStmt(SybStatement stmt) {
		try {
			if (stmt != null) stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void closeRs(ResultSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (Exception e) {
		}
	}

	public String getCharSetName(String host, String port, String user, String password, String charSet, String encryptPassword) {
		// Passes isDebug false, so the lookup query is not printed; the lookup opens and closes a
		// connection of its own.
		return SybDbStats.getCharSetName(host, port, user, password, charSet, encryptPassword, driver, false);
	}

	/**
	 * The server's version as major.minor ("16.0", "15.7"), from @@version; null when it cannot
	 * be read.
	 */
	public String getSybaseVersion(String host, String port, String user, String password, String charSet, String encryptPassword) {
		String version = null;
		SybConnection conn = getConnection(host, port, user, password, charSet, encryptPassword);
		if (conn == null) {
			return null;
		}
		SybStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = (SybStatement) conn.createStatement();
			rs = stmt.executeQuery("select @@version");
			if (rs.next()) {
				// "Adaptive Server Enterprise/16.0 SP03 PL02/EBF .../..." gives "16.0"
				String full = rs.getString(1);
				// Takes the text after the first '/', cuts it at the first space or '/', and keeps
				// the first two dot-separated numbers, so "15.7.0" gives "15.7". Text without a
				// dot makes numbers[1] throw, which is logged and leaves null.
				String [] numbers = full.substring(full.indexOf("/") + 1).trim().split("[ /]")[0].split("\\.");
				version = numbers[0] + "." + numbers[1];
			}
		} catch (Exception e) {
			logToErrorFile("Error :", "Exception while reading the version ", e.toString());
		} finally {
			closeRs(rs);
			closeStmt(stmt);
			closeConn(conn);
		}
		return version;
	}

	/**
	 * Fills datacoll from the server's configuration: the names in sysconfigures, their run
	 * values in syscurconfigs. False when that fails.
	 */
	public boolean computeValues() {
		// Connects with defaultCharSet, which is iso_1 when the server's own charset still has to
		// be looked up.
		SybConnection conn = getConnection(strDbHost, strDbPort, strUserName, strPassword, defaultCharSet, strEncryptPassword);
		if (conn == null) {
			return false;
		}
		SybStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = (SybStatement) conn.createStatement();
			rs = stmt.executeQuery("select c.name, v.value from sysconfigures c, syscurconfigs v where c.config = v.config");
			// A new map is made only once the query has returned, so a query that fails keeps the
			// earlier values. A SQL NULL run value is stored as the text "null" because a
			// Hashtable cannot hold null values; checkNull later shows it as "-".
			datacoll = new Hashtable();
			while (rs.next()) {
				String value = rs.getString(2);
				datacoll.put(rs.getString(1).trim(), value == null ? "null" : value);
			}
			// The finally block still closes everything after this return.
			return true;
		} catch (Exception e) {
			putErrorMessageToLogfile("SybConfigBase computeValues " + e.toString());
			return false;
		} finally {
			closeRs(rs);
			closeStmt(stmt);
			closeConn(conn);
		}
	}

	/**
	 * "-" for null, empty or "null"; else the value trimmed, followed by the unit when one is
	 * given.
	 */
	public String checkNull(String value, String unit) {
		if (value == null || value.trim().length() == 0 || value.trim().equalsIgnoreCase("null")) {
			return "-";
		}
		// For example, (" 30 ", "Seconds") gives "30 Seconds", and (" 30 ", null) gives "30".
		return unit == null ? value.trim() : value.trim() + " " + unit;
	}

	public String checkStatus(String value, String unit) {
		// Only the exact texts "1" and "0" are mapped. Any other value, such as "500", falls
		// through to checkNull.
		if ("1".equals(value)) return "ON";
		if ("0".equals(value)) return "OFF";
		return checkNull(value, unit);
	}

	public void printOut(String line) {
		System.out.println(line);
	}

	public void putErrorMessageToLogfile(String message) {
		logToErrorFile("Error :", reportingName, message);
	}
}
