// Stand-in for the Sybase ASE server: H2's TCP server on the port given, serving an in-memory
// database with the tables and columns that the Sybase tests read (ase-schema.sql beside this
// file), loaded with the SQL files named on the command line.
// Start: AseServer -port P -user U -password W [data.sql ...]
import org.h2.tools.Server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class AseServer {

	/**
	 * Creates the database, loads the schema and the data files, and starts serving it.
	 */
	public static Server start(String [] args) throws Exception {
		String port = null, user = null, password = null;
		ArrayList files = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-port")) port = args[++i];
			else if (args[i].equalsIgnoreCase("-user")) user = args[++i];
			else if (args[i].equalsIgnoreCase("-password")) password = args[++i];
			else files.add(args[i]);
		}
		// The first connection creates the database with the login given; the database stays
		// until a SHUTDOWN.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:ase" + port + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer;NON_KEYWORDS=VALUE", user, password);
		Statement stmt = conn.createStatement();
		stmt.execute("RUNSCRIPT FROM 'classpath:/ase-schema.sql'");
		for (int i = 0; i < files.size(); i++) {
			stmt.execute("RUNSCRIPT FROM '" + files.get(i) + "'");
		}
		conn.close();
		return Server.createTcpServer("-tcpPort", port).start();
	}

	/**
	 * db_name(dbid): the name of the database from sysdatabases.
	 */
	public static String dbName(Connection conn, Integer dbid) throws Exception {
		PreparedStatement stmt = conn.prepareStatement("select name from sysdatabases where dbid = ?");
		stmt.setObject(1, dbid);
		ResultSet rs = stmt.executeQuery();
		String name = rs.next() ? rs.getString(1) : null;
		stmt.close();
		return name;
	}

	public static void main(String [] args) throws Exception {
		Server server = start(args);
		System.out.println("ASE stand-in serving on port " + server.getPort());
	}
}
