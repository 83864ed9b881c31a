/*
 * Starts two real processes for each test and checks OraProcessTest's result arrays for each
 * configured name. Index 0 is expected to be 1 for one matched process and 0 for none. Index 1 is
 * CPU divided by the processor count, and index 2 is memory as a percent of RAM. Expected values
 * come from ps, read by the helper ps; the helper measure runs the test once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OraProcessJobTest {

	/**
	 * Entries of the form name:pattern, separated by '#'. "none" matches no running process.
	 */
	private static final String PROCESSES = "first:*sleep 3001#second:*ora_busy_2#none:*no_such_process";
	private Process sleeper;
	private Process busy;

	@Before
	public void startProcesses() throws Exception {
		sleeper = new ProcessBuilder("sleep", "3001").start();
		// The text "ora_busy_2" becomes $0 of the shell, so it ends the command line that ps
		// shows, while the loop keeps one CPU busy.
		busy = new ProcessBuilder("sh", "-c", "while :; do :; done", "ora_busy_2").start();
		// Gives both processes time to start, and the loop time to gather CPU.
		Thread.sleep(500);
	}

	@After
	public void stopProcesses() {
		sleeper.destroy();
		busy.destroy();
	}

	private static double ps(Process process, String field) throws Exception {
		// "field=" suppresses the header line. sz is in pages, rss in KB and pcpu in percent.
		Process ps = new ProcessBuilder("ps", "-o", field + "=", "-p", String.valueOf(process.pid())).start();
		String line = new BufferedReader(new InputStreamReader(ps.getInputStream())).readLine();
		return Double.parseDouble(line.trim());
	}

	private static double [] measure(OraProcessTest test, String key) {
		assertTrue(test.executeTest());
		return (double []) test.resultSets.get(key);
	}

	@Test
	public void processesFromEgoraprocessCheck() throws Exception {
		OraProcessTest test = new OraProcessTest(new String [] { "-host", "localhost", "-port", "1521", "-sid", "ORCL", "-process", PROCESSES });
		// Pages are converted to KB and then to percent of RAM. With 4096-byte pages and 8,000,000
		// KB of RAM, one page is 4 / 8,000,000 * 100 = 0.00005 %.
		double pagesToShare = EgInstallInfo.pageSize / 1024.0 / EgInstallInfo.findRamSize() * 100;
		double [] first = measure(test, "localhost:1521/ORCL:first");
		assertEquals(1.0, first[0], 0);
		assertEquals(ps(sleeper, "sz") * pagesToShare, first[2], 1e-9);
		double [] second = (double []) test.resultSets.get("localhost:1521/ORCL:second");
		assertEquals(1.0, second[0], 0);
		// A wide tolerance, because the loop's CPU share changes between the two readings.
		assertEquals(ps(busy, "pcpu") / EgInstallInfo.numProcessors(), second[1], 10);
		assertEquals(ps(busy, "sz") * pagesToShare, second[2], 1e-9);
		assertEquals(0.0, ((double []) test.resultSets.get("localhost:1521/ORCL:none"))[0], 0);
		// Outside passive mode, a name with no match is expected to show a count of 0 and -5 for
		// memory.
		assertEquals(-5.0, ((double []) test.resultSets.get("localhost:1521/ORCL:none"))[2], 0);
		// only the name that matched nothing keeps the other processes' lines
		assertFalse(test.ddProcessHash.containsKey("first"));
		assertTrue(test.ddProcessHash.containsKey("none"));
		String sleeperLine = null;
		// Detail lines are split on "~!~", the separator from EgTesterInfo, and field 5 holds the
		// memory share.
		for (Object line : (java.util.ArrayList) test.ddProcessHash.get("none")) {
			if (((String) line).endsWith("~!~sleep 3001")) sleeperLine = (String) line;
		}
		// the sleeper's own memory share; its CPU is 0
		assertEquals(ps(sleeper, "sz") * pagesToShare, Double.parseDouble(sleeperLine.split("~!~")[5]), 1e-9);
	}

	@Test
	public void processesFromGlance() throws Exception {
		OraProcessTest test = new OraProcessTest(new String [] { "-host", "localhost", "-port", "1521", "-sid", "ORCL", "-process", PROCESSES, "-useGlance", "y" });
		// Glance reports resident KB, so the share is KB * 100 / RAM KB.
		double kbToShare = 100.0 / EgInstallInfo.findRamSize();
		double [] first = measure(test, "localhost:1521/ORCL:first");
		assertEquals(1.0, first[0], 0);
		assertEquals(ps(sleeper, "rss") * kbToShare, first[2], 1e-9);
		double [] second = (double []) test.resultSets.get("localhost:1521/ORCL:second");
		assertEquals(ps(busy, "pcpu") / EgInstallInfo.numProcessors(), second[1], 10);
		assertEquals(ps(busy, "rss") * kbToShare, second[2], 1e-9);
		assertEquals(0.0, ((double []) test.resultSets.get("localhost:1521/ORCL:none"))[0], 0);
	}

	@Test
	public void passiveModeReportsMinusFiveForNoMatch() throws Exception {
		OraProcessTest test = new OraProcessTest(new String [] { "-host", "localhost", "-port", "1521", "-sid", "ORCL", "-process", PROCESSES, "-ispassive", "y" });
		double [] none = measure(test, "localhost:1521/ORCL:none");
		// In passive mode, all three values of an unmatched name are expected to be -5.
		assertEquals(-5.0, none[0], 0);
		assertEquals(-5.0, none[1], 0);
		assertEquals(-5.0, none[2], 0);
	}

	@Test
	public void fewerArgumentsPrintUsage() {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard error is captured to read the usage text and restored in finally, so later
		// output goes back to the console.
		System.setErr(new PrintStream(captured));
		try {
			OraProcessTest.main(new String [] { "-host", "localhost", "-port", "1521" });
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().startsWith("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern>"));
	}
}
