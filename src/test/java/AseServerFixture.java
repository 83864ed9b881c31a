/*
 * Base for the Sybase job tests. startServer seeds a server with SQL through AseServer.start on a
 * free port, and exec changes the data through H2's TCP driver. stopServer shuts the server down
 * after each test. args builds the connection arguments, and run performs one computeMeasures
 * pass.
 */
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import org.h2.tools.Server;
import org.junit.After;

/**
 * Starts the ASE stand-in, as its main does, on a free port with data the test writes.
 */
public abstract class AseServerFixture {

	/**
	 * The join in SybDbStats.getCharSetName goes from the name 'default character set id' to
	 * config 131, then to run value 190, then to charset 190, so the lookup finds "utf8".
	 */
	static final String CONFIG = "insert into sysconfigures values (131, 'default character set id');"
			+ "insert into syscurconfigs values (131, 190);"
			+ "insert into syscharsets values (1, 'iso_1'), (190, 'utf8');";

	private Server server;
	String port;

	void startServer(String data) throws Exception {
		File file = File.createTempFile("ase", ".sql");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(data);
		writer.close();
		// Binding port 0 obtains a free port; the socket is closed so that the server can take
		// that port.
		ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		server = AseServer.start(new String [] { "-port", port, "-user", "sa", "-password", "secret", file.getPath() });
	}

	/**
	 * Changes the data while the server runs.
	 */
	void exec(String sql) throws Exception {
		// Each port has its own in-memory database. NON_KEYWORDS=VALUE lets the column named value
		// in syscurconfigs parse.
		Connection conn = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/mem:ase" + port + ";NON_KEYWORDS=VALUE", "sa", "secret");
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		conn.close();
	}

	@After
	public void stopServer() throws Exception {
		// Closes the in-memory database before the TCP listener stops.
		exec("shutdown");
		server.stop();
	}

	String [] args(String... extra) {
		// The password sits at index 7, which refusedLoginRecordsNothing overwrites.
		String [] base = { "-host", "localhost", "-port", port, "-user", "sa", "-password", "secret" };
		String [] all = new String [base.length + extra.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(extra, 0, all, base.length, extra.length);
		return all;
	}

	/**
	 * One run, as the test's main makes it.
	 */
	static Hashtable run(GenericTest test) {
		// An empty previous-hash, as on a first poll.
		test.computeMeasures(new Hashtable());
		return test.measureTable;
	}

	static ArrayList list(Object... values) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < values.length; i++) list.add(values[i]);
		return list;
	}
}
