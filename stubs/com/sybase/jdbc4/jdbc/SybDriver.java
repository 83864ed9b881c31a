// Stand-in for the Sybase JDBC driver (jConnect), which no registry here serves. It takes
// jdbc:sybase:Tds:HOST:PORT and connects to the ASE stand-in (AseServer) at HOST:PORT with the
// user and password given, and rewrites the two T-SQL forms that H2 does not take.
package com.sybase.jdbc4.jdbc;

import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SybDriver implements Driver {

	private static final String PREFIX = "jdbc:sybase:Tds:";
	// a select-list item "Name = expr"
	private static final Pattern NAMED_ITEM = Pattern.compile("(?i)(,|\\bselect\\b)\\s*(\\w+)\\s*=(?!=)");

	static {
		try {
			DriverManager.registerDriver(new SybDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String [] hostPort = url.substring(PREFIX.length()).split(":");
		Connection conn = DriverManager.getConnection("jdbc:h2:tcp://" + hostPort[0] + ":" + hostPort[1] + "/mem:ase" + hostPort[1]
				+ ";MODE=MSSQLServer;NON_KEYWORDS=VALUE", info.getProperty("user"), info.getProperty("password"));
		return (Connection) wrap(conn, SybConnection.class);
	}

	/**
	 * The connection or statement as SybConnection or SybStatement; statements it creates are
	 * wrapped too, and the SQL they execute is rewritten.
	 */
	private static Object wrap(Object target, Class type) {
		return Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class [] { type }, (proxy, method, args) -> {
			if (method.getName().startsWith("execute") && args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = rewrite((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				return method.getName().equals("createStatement") ? wrap(result, SybStatement.class) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * "@@version" becomes the version the server holds, and "Name = expr" in a select list
	 * becomes "expr AS Name".
	 */
	private static String rewrite(String sql) {
		sql = sql.replaceAll("(?i)@@version", "(select version from ase_server)");
		StringBuffer out = new StringBuffer();
		Matcher m = NAMED_ITEM.matcher(sql);
		int pos = 0;
		while (m.find(pos)) {
			// the expression runs to the next comma, closing bracket or FROM outside brackets
			int end = m.end();
			int depth = 0;
			while (end < sql.length()) {
				char c = sql.charAt(end);
				if (c == ')' && depth == 0 || depth == 0 && (c == ',' || sql.regionMatches(true, end, " from ", 0, 6))) {
					break;
				}
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
				end++;
			}
			out.append(sql, pos, m.start()).append(m.group(1)).append(' ').append(sql, m.end(), end).append(" AS ").append(m.group(2));
			pos = end;
		}
		return out.append(sql.substring(pos)).toString();
	}

	/**
	 * Gives no properties, unlike jConnect, which describes the connection properties it accepts.
	 */
	public DriverPropertyInfo [] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo [0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getLogger(SybDriver.class.getName());
	}
}
