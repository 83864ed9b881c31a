/*
 * Runs each configuration test once against a server seeded with sysconfigures names and
 * syscurconfigs run values, and compares the single row stored under test.entity.
 * serverBelow15Point7ReportsNothing changes the @@version text to check that servers below 15.7
 * report nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SybaseConfigJobsTest extends AseServerFixture {

	/**
	 * Each config id pairs a name with a run value; id 18 has no run value.
	 */
	static final String SETTINGS = "insert into sysconfigures values (1, 'deadlock pipe active'), (2, 'deadlock pipe max messages'),"
			+ " (3, 'cis bulk insert array size'), (4, 'cis connect timeout'), (5, 'cis cursor rows'), (6, 'cis idle connection timeout'),"
			+ " (7, 'cis packet size'), (8, 'cis rpc handling'), (9, 'deadlock checking period'), (10, 'deadlock retries'),"
			+ " (11, 'additional network memory'), (12, 'allocate max shared memory'), (13, 'dynamic allocation on demand'),"
			+ " (14, 'performance monitoring option'), (15, 'max SQL text monitored'), (16, 'statement statistics active'),"
			+ " (17, 'statement pipe active'), (18, 'statement pipe max messages');"
			+ "insert into syscurconfigs values (1, 1), (2, 500), (3, 50), (4, 30), (5, 10), (6, 0), (7, 512), (8, 1), (9, 500), (10, 5),"
			+ " (11, 4096), (12, 1), (13, 0), (14, 0), (15, 2048), (16, 1), (17, 0), (18, null);";

	@Test
	public void license() throws Exception {
		startServer(CONFIG + "insert into monLicense values ('L1', 'M1', 'ASE_CORE', 'core', 'SAP', 'SR', '16.0', 'PE', 'EE', '2026-01-01', ' 2027-01-01 ', null);");
		SybLicense_cf test = new SybLicense_cf(args());
		// ' 2027-01-01 ' is expected trimmed and the null last column as "-", as checkNull
		// produces.
		assertEquals(list("L1", "M1", "ASE_CORE", "core", "SAP", "SR", "16.0", "PE", "EE", "2026-01-01", "2027-01-01", "-"), run(test).get(test.entity));
	}

	@Test
	public void listener() throws Exception {
		startServer(CONFIG + "insert into syslisteners values ('tcp', 'dbhost 5000');");
		SybListener_cf test = new SybListener_cf(args());
		// The address "dbhost 5000" is expected split into host and port.
		assertEquals(list("tcp", "dbhost", "5000"), run(test).get(test.entity));
	}

	@Test
	public void integratedServer() throws Exception {
		startServer(SETTINGS);
		SybIntServTest_cf test = new SybIntServTest_cf(args("-charset", "utf8"));
		// For example, 'cis connect timeout' with run value 30 is expected as "30 Seconds", and
		// 'cis rpc handling' with run value 1 as "ENABLED".
		assertEquals(list("50", "30 Seconds", "10", "0 Seconds", "512", "ENABLED"), run(test).get(test.entity));
	}

	@Test
	public void lockManager() throws Exception {
		startServer(SETTINGS);
		SybLocMangrTest_cf test = new SybLocMangrTest_cf(args());
		assertEquals(list("500 Milliseconds", "5"), run(test).get(test.entity));
	}

	@Test
	public void deadlockPipe() throws Exception {
		startServer(SETTINGS);
		SybDeadlockTest_cf test = new SybDeadlockTest_cf(args());
		// 'deadlock pipe active' with run value 1 is expected as "YES".
		assertEquals(list("YES", "500"), run(test).get(test.entity));
	}

	@Test
	public void memory() throws Exception {
		startServer(SETTINGS);
		SybMemTest_cf test = new SybMemTest_cf(args());
		// Run value 4096 is expected with its unit, and the flags 1 and 0 as ON and OFF.
		assertEquals(list("4096 Bytes", "ON", "OFF"), run(test).get(test.entity));
	}

	@Test
	public void monitoring() throws Exception {
		startServer(SETTINGS);
		SybMntngTest_cf test = new SybMntngTest_cf(args());
		// a setting with no run value reports "-"
		assertEquals(list("OFF", "2048", "ON", "NO", "-"), run(test).get(test.entity));
	}

	@Test
	public void serverBelow15Point7ReportsNothing() throws Exception {
		// getSybaseVersion reads this text as "15.5", and both tests are then expected to store
		// nothing.
		startServer(SETTINGS + "update ase_server set version = 'Adaptive Server Enterprise/15.5/EBF 17218 SMP/P/x86_64/Linux';");
		SybMemTest_cf memory = new SybMemTest_cf(args());
		assertTrue(run(memory).isEmpty());
		assertTrue(run(new SybLicense_cf(args("-charset", "iso_1"))).isEmpty());
		// Changed while the server runs; "15.7.0" reads as "15.7", and a new test object reports
		// again.
		exec("update ase_server set version = 'Adaptive Server Enterprise/15.7.0/EBF 19495 SMP/P/x86_64/Linux'");
		SybDeadlockTest_cf deadlockPipe = new SybDeadlockTest_cf(args());
		assertEquals(list("YES", "500"), run(deadlockPipe).get(deadlockPipe.entity));
	}
}
