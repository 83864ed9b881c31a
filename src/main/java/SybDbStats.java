import com.sybase.jdbcx.SybConnection;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Server-wide lookups that the Sybase tests share.
 */
public class SybDbStats {

	/**
	 * Connects as the Sybase tests do, through the driver class named.
	 */
	static SybConnection getConnection(String host, String port, String user, String password, String charSet, String encryptPassword, String driver) throws Exception {
		// Loading the class by name lets DriverManager find the driver below.
		Class.forName(driver);
		Properties props = new Properties();
		// Properties rejects null values, so a null user, password, charset or encryptPassword
		// throws here and no connection is made.
		props.put("user", user);
		props.put("password", password);
		props.put("charset", charSet);
		props.put("IS_CLOSED_TEST", "INTERNAL");
		props.put("REPEAT_READ", "false");
		props.put("ENCRYPT_PASSWORD", encryptPassword);
		// For host dbhost and port 5000 the URL is "jdbc:sybase:Tds:dbhost:5000".
		SybConnection conn = (SybConnection) DriverManager.getConnection("jdbc:sybase:Tds:" + host + ":" + port, props);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * The name of the server's default character set (the syscharsets row of the "default
	 * character set id" configuration); null when it cannot be read.
	 */
	public static String getCharSetName(String host, String port, String user, String password, String charSet, String encryptPassword, String driver, boolean isDebug) {
		// Picks the syscharsets name whose id equals the run value of "default character set id".
		// With run value 190 and a row (190, 'utf8'), the result is "utf8".
		String query = "select c.name from syscharsets c, sysconfigures f, syscurconfigs v where f.name = 'default character set id' and v.config = f.config and c.id = v.value";
		if (isDebug) System.out.println("[SybDbStats]-Query String ::: " + query);
		SybConnection conn = null;
		String name = null;
		try {
			conn = getConnection(host, port, user, password, charSet, encryptPassword, driver);
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			// Only the first row is read. No row leaves null.
			if (rs.next()) {
				name = rs.getString(1);
				name = name == null ? null : name.trim();
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			// Any failure, a refused login included, is printed and gives null. The connection is
			// still closed below.
			System.err.println("Error : SybDbStats getCharSetName " + e.toString());
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}
		return name;
	}
}
