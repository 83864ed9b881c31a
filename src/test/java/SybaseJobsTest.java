/*
 * Polls the monitoring tests more than once against a seeded server and changes the data with exec
 * between runs. The tests check counts and deltas since the last poll, detail lists, passive-mode
 * -5 values, the lookup of the server's charset, and that a refused login records nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

public class SybaseJobsTest extends AseServerFixture {

	@Test
	public void deadLocksSinceTheLastPoll() throws Exception {
		// Two deadlocks, the newest resolved at 10:04; both predate the first poll.
		startServer(CONFIG + "insert into monDeadLock (DeadlockID, ResolveTime) values (1, '2026-01-01 10:04:00'), (0, '2026-01-01 10:00:00');");
		SybDeadLockTest test = new SybDeadLockTest(args("-charset", "iso_1"));
		// the first poll only sets the starting point, at the newest of the rows
		assertEquals(list(0.0), run(test).get(test.entity));
		assertEquals(0, test.ddList.size());
		// Two rows newer than 10:04 give a count of 2 and two detail lines, split on "~!~", with
		// the second line starting at deadlock 3.
		exec("insert into monDeadLock (DeadlockID, ResolveTime, ObjectName) values (2, '2026-01-01 10:05:00', 'orders'), (3, '2026-01-01 10:06:00', 'items')");
		assertEquals(list(2.0), run(test).get(test.entity));
		assertEquals(2, test.ddList.size());
		assertTrue(((String) test.ddList.get(1)).startsWith("3~!~null~!~2026-01-01 10:06:00~!~null~!~items~!~"));
		// With no newer rows, the third poll counts 0.
		assertEquals(list(0.0), run(test).get(test.entity));
	}

	@Test
	public void deviceIoDeltasSinceTheLastPoll() throws Exception {
		startServer(CONFIG + "insert into monDeviceIO values ('master', '/dev/m', 100, 10, 50, 200, 10, 1000), ('data1', '/dev/d', 500, 20, 300, 400, 40, 3000);");
		SybDeviceIOTest test = new SybDeviceIOTest(args());
		// the first poll only takes the baseline
		assertTrue(run(test).isEmpty());
		exec("update monDeviceIO set Reads = Reads + 30, APFReads = APFReads + 3, Writes = Writes + 7, DevSemaphoreRequests = DevSemaphoreRequests + 100, DevSemaphoreWaits = DevSemaphoreWaits + 5, IOTime = IOTime + 40;"
				+ "insert into monDeviceIO values ('new', '/dev/n', 1, 1, 1, 1, 1, 1)");
		Hashtable measures = run(test);
		// The first six values are the deltas. 95 is (100 requests - 5 waits) / 100 * 100, the
		// percent of requests that did not wait.
		assertEquals(list(30.0, 3.0, 7.0, 100.0, 5.0, 40.0, 95.0), measures.get("master"));
		assertEquals(list(30.0, 3.0, 7.0, 100.0, 5.0, 40.0, 95.0), measures.get("data1"));
		// a device seen once has no baseline yet
		assertNull(measures.get("new"));
	}

	@Test
	public void deviceIoCounterThatWentDownCountsAsIs() throws Exception {
		startServer(CONFIG + "insert into monDeviceIO values ('master', '/dev/m', 500, 10, 50, 200, 10, 1000);");
		SybDeviceIOTest test = new SybDeviceIOTest(args("-charset", "iso_1"));
		run(test);
		// Reads drops from 500 to 40 and is expected to be reported as 40. The waits stay at 10,
		// giving a delta of 0.
		exec("update monDeviceIO set Reads = 40, DevSemaphoreWaits = 10");
		// no new requests: the share that did not wait is -5
		assertEquals(list(40.0, 0.0, 0.0, 0.0, 0.0, 0.0, -5.0), run(test).get("master"));
	}

	@Test
	public void errorLogEntriesSinceTheLastPollBySeverity() throws Exception {
		// Two entries at a fixed past time, which the first poll does not count.
		startServer(CONFIG + "insert into monErrorLog (Severity, Time) values (12, '2026-01-01 10:00:00'), (20, '2026-01-01 10:00:00');");
		SybErrorLogTest test = new SybErrorLogTest(args("-charset", "iso_1"));
		assertEquals(list(0.0, 0.0, 0.0, 0.0), run(test).get(test.entity));
		// Rows dated 5 s ahead of now count. The 'old' row at a past time does not.
		exec("insert into monErrorLog (Severity, Time, ErrorMessage) values (10, dateadd(second, 5, getdate()), 'a'), (16, dateadd(second, 5, getdate()), 'b'),"
				+ " (17, dateadd(second, 5, getdate()), 'c'), (26, dateadd(second, 5, getdate()), 'd'), (9, dateadd(second, 5, getdate()), 'e'),"
				+ " (18, '2026-01-01 10:00:00', 'old')");
		// Severities 10 and 16 give 2, 17 gives 1 and 26 gives 1. Severity 9 is in no range, and
		// the fourth value, 4, equals 2 + 1 + 1.
		assertEquals(list(2.0, 1.0, 1.0, 4.0), run(test).get(test.entity));
		assertEquals(2, test.ddSeverity10To16List.size());
		// The 19-26 detail line ends with message "d", the severity 26 row.
		assertTrue(((String) test.ddSeverity19To26List.get(0)).endsWith("~!~d"));
	}

	@Test
	public void longRunningStatementsPerOpenDatabase() throws Exception {
		startServer(CONFIG + "insert into sysdatabases values (1, 'master'), (4, 'sales');"
				+ "insert into monOpenDatabases values (1, 'master'), (4, 'sales');"
				// the first statement has run 12 s, nearly all of it on CPU
				+ "insert into monProcessStatement (SPID, KPID, DBID, BatchID, StartTime, WaitTime) values (20, 200, 4, 1, dateadd(second, -12, getdate()), 100),"
				+ " (21, 201, 4, 2, dateadd(second, -6, getdate()), 6000), (22, 202, 1, 3, dateadd(second, -2, getdate()), 2000);"
				+ "insert into monProcessLookup (SPID, KPID, Login) values (20, 200, 'sa'), (21, 201, 'bob'), (22, 202, 'sa');"
				+ "insert into monSysSQLText values (20, 200, 1, 'select 1'), (21, 201, 2, 'update t\n   set x = 1'), (22, 202, 3, 'select 2');");
		// With -elapsed_time 5, statements 20 (12 s) and 21 (6 s) in sales qualify, and statement
		// 22 (2 s) in master does not.
		SybLongRunQueryTest test = new SybLongRunQueryTest(args("-charset", "iso_1", "-elapsed_time", "5"));
		Hashtable measures = run(test);
		assertEquals(2.0, ((ArrayList) measures.get("sales")).get(0));
		// 9 is the average of 12 s and 6 s, with 1 s of tolerance for timing.
		assertEquals(9.0, (Double) ((ArrayList) measures.get("sales")).get(1), 1.0);
		// a database with no long statement: a count of 0 and no average
		assertEquals(list(0.0, -5.0), measures.get("master"));
		String [] slower = ((String) ((ArrayList) test.ddHash.get("sales")).get(1)).split("~!~");
		// The line break and indentation of the SQL text are expected as single spaces, with field
		// 12 holding about 6 s elapsed.
		assertEquals("update t set x = 1", slower[13]);
		assertEquals(6.0, Double.parseDouble(slower[12]), 1.0);
	}

	@Test
	public void statementStatisticsPerDatabase() throws Exception {
		startServer(CONFIG + "insert into sysdatabases values (1, 'master'), (4, 'sales');"
				+ "insert into monSysStatement values (4, 1, 0, 40, 100, 10, 5, 30), (4, 2, 0, 20, 300, 0, 7, 10), (4, 2, 0, 15, 0, 0, 0, 0), (1, 3, 0, 6, 50, 2, 0, 0);");
		// -dd_row_count 2 limits the kept detail rows to two.
		SybStmtStatsTest test = new SybStmtStatsTest(args("-charset", "iso_1", "-dd_row_count", "2"));
		Hashtable measures = run(test);
		assertEquals(list(37.5, 40.0, 200.0, 300.0, 10.0, 10.0, 6.0, 7.0, 20.0, 30.0), measures.get("sales"));
		assertEquals(list(6.0, 6.0, 50.0, 50.0, 2.0, 2.0, 0.0, 0.0, 0.0, 0.0), measures.get("master"));
		// the first run already keeps the two largest rows of all databases
		assertEquals(2, ((ArrayList) test.ddCpuHash.get("sales")).size());
		assertNull(test.ddCpuHash.get("master"));
		// a row count that is no number keeps its default, and the run its measures
		assertEquals(list(6.0, 6.0, 50.0, 50.0, 2.0, 2.0, 0.0, 0.0, 0.0, 0.0), run(new SybStmtStatsTest(args("-charset", "iso_1", "-dd_row_count", "many"))).get("master"));
	}

	@Test
	public void characterSetLookedUpWhenNoneGiven() throws Exception {
		// No CONFIG rows, so the charset lookup finds no default charset.
		startServer("insert into monErrorLog (Severity, Time) values (12, '2026-01-01 10:00:00');");
		SybErrorLogTest test = new SybErrorLogTest(args("-charset", "none"));
		// no default character set on the server: the run is skipped
		assertTrue(run(test).isEmpty());
		// With CONFIG added, the same test object finds "utf8" and runs.
		exec(CONFIG);
		assertEquals(list(0.0, 0.0, 0.0, 0.0), run(test).get(test.entity));
	}

	@Test
	public void refusedLoginRecordsNothing() throws Exception {
		startServer(CONFIG + "insert into monDeviceIO values ('master', '/dev/m', 1, 1, 1, 1, 1, 1);");
		String [] args = args("-charset", "iso_1", "-isdebug", "true");
		// Index 7 is the password from args, so the login is refused. Both runs are expected to
		// store nothing.
		args[7] = "wrong";
		SybDeviceIOTest test = new SybDeviceIOTest(args);
		run(test);
		assertTrue(run(test).isEmpty());
	}

	@Test
	public void passiveModeReportsDefaultValues() throws Exception {
		// Dropping monErrorLog makes the error-log query fail.
		startServer(CONFIG + "insert into monDeadLock (DeadlockID, ResolveTime) values (1, '2026-01-01 10:00:00'); drop table monErrorLog;");
		SybDeadLockTest deadLocks = new SybDeadLockTest(args("-charset", "iso_1", "-ispassive", "y"));
		assertEquals(list(-5.0), run(deadLocks).get(deadLocks.entity));
		// a failed query reports -5 in passive mode, and nothing otherwise
		SybErrorLogTest errorLog = new SybErrorLogTest(args("-charset", "iso_1", "-ispassive", "yes"));
		assertEquals(list(-5.0, -5.0, -5.0, -5.0), run(errorLog).get(errorLog.entity));
		assertTrue(run(new SybErrorLogTest(args("-charset", "iso_1"))).isEmpty());
	}
}
