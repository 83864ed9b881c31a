/*
 * Collects per-database statement statistics from a Sybase server's monSysStatement table once per
 * measurement cycle and hands ten numbers per database to addNewMeasure. The constructor reads
 * parameters and builds five queries that share one grouped subquery and differ only in which
 * total they filter and sort by. computeMeasures opens a connection and runs the five queries
 * through getCpuTime, getLogicalRead, getPhyRead, getPageModified and getLongWaited, then closes
 * everything and merges the five per-database maps. Each of those helpers also stores the top rows
 * of its sorted result as delimited strings in a public dump map, and those maps keep entries
 * across cycles until freeTest replaces them. When no charset is configured, the first cycle must
 * first resolve one through SybDbStats before any query runs.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Collects per-database statement statistics (CPU time, logical reads, physical reads,
 * pages modified and wait time) from monSysStatement on a Sybase server.
 */
public class SybStmtStatsTest extends GenericTest {
	private String user;
	private String passwd;
	/**
	 * Raw text of the dd_row_count parameter; only its parsed form, d_ddrowcount, is used after
	 * the constructor.
	 */
	private String ddrowcount;
	private String s_debug = "false";
	private boolean isDebug = false;
	/**
	 * Driver class name, loaded in getConnection and also passed to the charset lookup.
	 */
	private String driver = "com.sybase.jdbc4.jdbc.SybDriver";
	/**
	 * Ten measures: an average and a first value for each of the five statistics, matching the ten
	 * entries computeMeasures builds per database.
	 */
	private static final int i_measureCount = 10;

	/**
	 * Number of leading rows of each sorted result that get a dump string, counted across all
	 * databases of that result; zero or a negative number means no dump rows.
	 */
	int d_ddrowcount;
	// Hashtable for storing metric details of data dump
	public Hashtable ddCpuHash = new Hashtable();
	public Hashtable ddLogicalReadHash = new Hashtable();
	public Hashtable ddPhyReadHash = new Hashtable();
	public Hashtable ddPageModifyHash = new Hashtable();
	public Hashtable ddLongWaitedHash = new Hashtable();

	// SQL queries
	private String s_cpuQuery = "";
	private String s_logicalReadQuery = "";
	private String s_phyReadQuery = "";
	private String s_pageModifyQuery = "";
	private String s_longWaitedQuery = "";
	/**
	 * Stays true until a charset name has been resolved; it is read only when isCharsetProcNeeded
	 * is set.
	 */
	private boolean isFirstTime = true;

	// charset handling
	private String defaultCharSet = "iso_1";
	/**
	 * Replaced by iso_1 in the constructor when blank, "NULL" or "none", and later by the name the
	 * server lookup returns.
	 */
	private String charSet = "";
	/**
	 * Normalised in the constructor to the text "true" or "false" and passed as-is as the
	 * ENCRYPT_PASSWORD connection property.
	 */
	private String encryptPassword = "false";
	private boolean isCharsetProcNeeded = false;

	/**
	 * Constructor
	 * @param args
	 */
	public SybStmtStatsTest(String args[]) {
		super(args);
		setMeasureCount(i_measureCount);
		isDynamicInfoTest = true;
		user = getValueForParam("user");
		passwd = getValueForParam("password");
		ddrowcount = getValueForParam("dd_row_count");
		s_debug = getValueForParam("isdebug");
		charSet = getValueForParam("charset");
		encryptPassword = getValueForParam("encrypt_password");
		try {
			// Boolean(String) gives true only for "true" in any case; any other text, null
			// included, gives false without throwing.
			isDebug = new Boolean(s_debug).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
			isDebug = false;
		}
		// A blank, "NULL" or "none" charset, in any case, falls back to iso_1 and marks that the
		// real charset must be looked up on the first computeMeasures call.
		if (charSet == null || charSet.trim().length() == 0 || charSet.equalsIgnoreCase("NULL")
				|| charSet.equalsIgnoreCase("none")) {
			charSet = defaultCharSet;
			isCharsetProcNeeded = true; // going to query charset
		}
		// Only "y" or "yes", trimmed and in any case, enables encryption; every other value,
		// "true" included, ends up as "false".
		if (encryptPassword != null
				&& (encryptPassword.trim().equalsIgnoreCase("y") || encryptPassword.trim().equalsIgnoreCase("yes"))) {
			encryptPassword = "true";
		} else {
			encryptPassword = "false";
		}
		// An empty or missing dd_row_count means 5, and so does a non-numeric one.
		if (ddrowcount == null || ddrowcount.length() == 0)
			ddrowcount = "5";
		// A numeric value is used as given, so "0" or a negative number turns the dump rows off.
		try {
			d_ddrowcount = Integer.parseInt(ddrowcount);
		} catch (Exception ex) {
			d_ddrowcount = 5;
		}

		// Shared inner query: sums each statistic per DBID, database name, BatchID and
		// ProcedureID, so one result row stands for one batch or procedure in one database, and
		// its nine columns come in the order the helpers read them, 1 to 9.
		StringBuffer cstrbuffer = new StringBuffer();
		cstrbuffer.append(" select * from  ");
		cstrbuffer.append(" (select DBID, db_name(DBID) db_name, BatchID,ProcedureID, ");
		cstrbuffer.append("  TotCpuTime =sum(CpuTime), TotLogicalReads =sum(LogicalReads), ");
		cstrbuffer.append("  TotPhysicalReads =sum(PhysicalReads), ");
		cstrbuffer.append("  TotPagesModified =sum(PagesModified), TotWaitTime = sum(WaitTime)  ");
		cstrbuffer.append(" from monSysStatement ");
		cstrbuffer.append("  group by DBID, db_name(DBID),BatchID,ProcedureID) a ");

		// Top CPU-consuming statements
		StringBuffer cpuTimeRstrBuffer = new StringBuffer(cstrbuffer.toString());
		// Each query keeps only groups whose own total is positive and sorts by it descending, so
		// the first row a helper sees for a database holds that database's largest value.
		cpuTimeRstrBuffer.append(" where a.TotCpuTime > 0 order by TotCpuTime desc");

		// Top logical reads
		StringBuffer logicalReadRstrBuffer = new StringBuffer(cstrbuffer.toString());
		logicalReadRstrBuffer.append(" where a.TotLogicalReads > 0 order by TotLogicalReads desc ");

		// Top physical reads
		StringBuffer phyReadRstrBuffer = new StringBuffer(cstrbuffer.toString());
		phyReadRstrBuffer.append(" where a.TotPhysicalReads > 0 order by TotPhysicalReads desc ");

		// Top pages modified, built the same way as the others.
		StringBuffer pageModifyRstrBuffer = new StringBuffer(cstrbuffer.toString());
		pageModifyRstrBuffer.append(" where a.TotPagesModified > 0 order by TotPagesModified desc ");

		// Top wait time
		StringBuffer longWaitedRstrBuffer = new StringBuffer(cstrbuffer.toString());
		longWaitedRstrBuffer.append(" where a.TotWaitTime > 0 order by TotWaitTime desc ");

		// Only these five strings outlive the constructor, and nothing changes them afterwards.
		s_cpuQuery = cpuTimeRstrBuffer.toString();
		s_logicalReadQuery = logicalReadRstrBuffer.toString();
		s_phyReadQuery = phyReadRstrBuffer.toString();
		s_pageModifyQuery = pageModifyRstrBuffer.toString();
		s_longWaitedQuery = longWaitedRstrBuffer.toString();
	}

	/**
	 * Resets the data dump tables.
	 */
	public void freeTest() {
		// Swaps in new empty maps rather than clearing the old ones, so a caller still holding an
		// old map keeps its contents.
		ddCpuHash = new Hashtable();
		ddLogicalReadHash = new Hashtable();
		ddPhyReadHash = new Hashtable();
		ddPageModifyHash = new Hashtable();
		ddLongWaitedHash = new Hashtable();
	}

	/**
	 * Distinct database names from the five result maps, rebuilt at the start of each merge by
	 * getKeys; its order sets the order of the addNewMeasure calls.
	 */
	ArrayList allInfoList = new ArrayList();

	/**
	 * Runs the statement queries and adds the per-database averages and first values as measures.
	 * 
	 * @param resultHash
	 */
	public void computeMeasures(Hashtable resultHash) {

		// The charset lookup runs only on the first cycle and only when no usable charset was
		// configured; a null or empty answer ends the cycle with no measures and leaves
		// isFirstTime true, so the next call tries again.
		if (isCharsetProcNeeded) {
			if (isFirstTime) {
				String charSetName = SybDbStats.getCharSetName(targetHost, portNo, user, passwd, charSet,
						encryptPassword, driver, false);
				System.out.println(" charSetName :" + charSetName);
				if (charSetName == null || charSetName.length() <= 0) {
					isFirstTime = true;
					return;
				} else {
					charSet = charSetName;
					isFirstTime = false;
				}
			}
		}
		// A null connection means getConnection has already logged the failure, and the cycle ends
		// with no measures added.
		SybConnection databaseConnection = getConnection(targetHost, portNo, user, passwd, charSet, encryptPassword);
		SybStatement dbStatement = null;
		if (databaseConnection == null) {
			return;
		}
		// If the statement cannot be created, the connection is closed here because the normal
		// close further down is never reached.
		try {
			dbStatement = (SybStatement) databaseConnection.createStatement();
		} catch (Exception e) {
			e.printStackTrace();
			if (databaseConnection != null) {
				closeConn(databaseConnection);
			}
			return;
		}
		Hashtable cpuhash = null;
		Hashtable logicalReadhash = null;
		Hashtable phyReadhash = null;
		Hashtable pageModifyhash = null;
		Hashtable longWaitedhash = null;
		if (isDebug) {
			System.out.println("[" + this.getClass().getName() + "]-cpuQuery String           :: " + s_cpuQuery);
			System.out.println("[" + this.getClass().getName() + "]-logicalReadQuery  String  :: " + s_logicalReadQuery);
			System.out.println("[" + this.getClass().getName() + "]-phyReadQuery  String      :: " + s_phyReadQuery);
			System.out.println("[" + this.getClass().getName() + "]-pageModifyQuery  String   :: " + s_pageModifyQuery);
			System.out.println("[" + this.getClass().getName() + "]-longWaitedQuery  String   :: " + s_longWaitedQuery);
		}
		// The five queries run one after another on the same statement, and each helper closes its
		// own result set before the next one runs; each returns a map, possibly empty or partial
		// after an error, but never null.
		cpuhash = getCpuTime(dbStatement, s_cpuQuery);
		logicalReadhash = getLogicalRead(dbStatement, s_logicalReadQuery);
		phyReadhash = getPhyRead(dbStatement, s_phyReadQuery);
		pageModifyhash = getPageModified(dbStatement, s_pageModifyQuery);
		longWaitedhash = getLongWaited(dbStatement, s_longWaitedQuery);
		// The statement and connection are closed before the merge, which works only on the
		// in-memory maps.
		if (dbStatement != null) {
			closeStmt(dbStatement);
		}
		if (databaseConnection != null) {
			closeConn(databaseConnection);
		}
		if (isDebug) {
			System.out.println("[" + this.getClass().getName() + "]-cpuhash output        ==>" + cpuhash);
			System.out.println("[" + this.getClass().getName() + "]-logicalReadHash output ==>" + logicalReadhash);
			System.out.println("[" + this.getClass().getName() + "]-phyReadHash output    ==>" + phyReadhash);
			System.out.println("[" + this.getClass().getName() + "]-pageModifyHash output ==>" + pageModifyhash);
			System.out.println("[" + this.getClass().getName() + "]-longWaitedHash output ==>" + longWaitedhash);
		}
		// Rebuilt each cycle so that databases from an earlier cycle drop out; the union starts
		// with the CPU map's keys, followed by the names that are new in each later map.
		allInfoList = new ArrayList();
		getKeys(cpuhash);
		getKeys(logicalReadhash);
		getKeys(phyReadhash);
		getKeys(pageModifyhash);
		getKeys(longWaitedhash);
		try {

			// Each database gets ten values in fixed pairs of average then first value, in this
			// order: CPU, logical reads, physical reads, pages modified, wait time. A statistic
			// with no entry for that database, because it had no positive total or its query
			// failed, contributes 0 and 0.
			for (int i = 0; i < allInfoList.size(); i++) {
				ArrayList measureAvgList = new ArrayList();
				String dbname = (String) allInfoList.get(i);
				ArrayList listCpuValue = (ArrayList) cpuhash.get(dbname);
				ArrayList listLogicalReadValue = (ArrayList) logicalReadhash.get(dbname);
				ArrayList listPhyReadValue = (ArrayList) phyReadhash.get(dbname);
				ArrayList listPageModifyValue = (ArrayList) pageModifyhash.get(dbname);
				ArrayList listLongWaitedValue = (ArrayList) longWaitedhash.get(dbname);
				double total = 0;
				double cpuFirstAvg = 0;
				double it = 0;
				double avg = 0;
				// Each entry is [total, first value, row count]. For CPU rows 50, 30 and 10 in one
				// database, the total is 90, the first value 50 and the count 3, giving an average
				// of 30 and a first value of 50.
				if (listCpuValue != null) {
					total=((Double) listCpuValue.get(0)).doubleValue();
					cpuFirstAvg = ((Double) listCpuValue.get(1)).doubleValue();
					it = ((Double) listCpuValue.get(2)).doubleValue();
					if (it != 0) {
						avg = total / it;
					}
				}
				measureAvgList.add(new Double(avg));
				measureAvgList.add(new Double(cpuFirstAvg));
				
				
				double logicalReadTotal = 0;
				double logicalReadFirstAvg = 0;
				double logicalReadIt = 0;
				double logicalReadAvg = 0;
				// Same [total, first, count] layout and the same zero default as the CPU block.
				if (listLogicalReadValue != null) {
					logicalReadTotal=((Double) listLogicalReadValue.get(0)).doubleValue();
					logicalReadFirstAvg = ((Double) listLogicalReadValue.get(1)).doubleValue();
					logicalReadIt = ((Double) listLogicalReadValue.get(2)).doubleValue();
					if (logicalReadIt != 0){
						logicalReadAvg = logicalReadTotal / logicalReadIt;
					}
				}
				measureAvgList.add(new Double(logicalReadAvg));
				measureAvgList.add(new Double(logicalReadFirstAvg));
				
				double phyReadTotal = 0;
				double phyReadFirstAvg = 0;
				double phyReadIt = 0;
				double phyReadAvg = 0;
				if (listPhyReadValue != null) {
					phyReadTotal=((Double) listPhyReadValue.get(0)).doubleValue();
					phyReadFirstAvg = ((Double) listPhyReadValue.get(1)).doubleValue();
					phyReadIt = ((Double) listPhyReadValue.get(2)).doubleValue();
					if (phyReadIt != 0) {
						phyReadAvg = phyReadTotal / phyReadIt;
					}
				}
				measureAvgList.add(new Double(phyReadAvg));
				measureAvgList.add(new Double(phyReadFirstAvg));


				double pageModifyTotal = 0;
				double pageModifyFirstAvg = 0;
				double pageModifyIt = 0;
				double pageModifyAvg = 0;
				if (listPageModifyValue != null) {
					pageModifyTotal=((Double) listPageModifyValue.get(0)).doubleValue();
					pageModifyFirstAvg =((Double) listPageModifyValue.get(1)).doubleValue();
					pageModifyIt = ((Double) listPageModifyValue.get(2)).doubleValue();
					if (pageModifyIt != 0) {
						pageModifyAvg = pageModifyTotal / pageModifyIt;
					}
				}
				measureAvgList.add(new Double(pageModifyAvg));
				measureAvgList.add(new Double(pageModifyFirstAvg));

				double longWaitedTotal = 0;
				double longWaitedFirstAvg = 0;
				double longWaitedIt = 0;
				double longWaitedAvg = 0;
				if (listLongWaitedValue != null) {
					longWaitedTotal=((Double) listLongWaitedValue.get(0)).doubleValue();
					longWaitedFirstAvg =((Double) listLongWaitedValue.get(1)).doubleValue();
					longWaitedIt = ((Double) listLongWaitedValue.get(2)).doubleValue();
					if (longWaitedIt != 0 ) {
						longWaitedAvg =longWaitedTotal / longWaitedIt;
					}
				}
				measureAvgList.add(new Double(longWaitedAvg));
				measureAvgList.add(new Double(longWaitedFirstAvg));				
				
				if (isDebug) {
					System.out.println("[" + this.getClass().getName() + "]-Final MeasureList ==>" + dbname + "-->"
							+ measureAvgList);
				}
				// The list always has exactly ten entries, matching the measure count set in the
				// constructor.
				addNewMeasure(dbname, measureAvgList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends each key of the map that is not yet in allInfoList, which keeps names unique across
	 * the five maps; key order within one map follows Hashtable enumeration and is unspecified.
	 */
	private void getKeys(Hashtable hash) {
		Enumeration enumer = hash.keys();
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			if (!allInfoList.contains(key)) {
				allInfoList.add(key);
			}
		}
	}

	/**
	 * Sums CPU time per database name and records the first rows for the data dump.
	 * 
	 * @param dbStatement
	 * @param query
	 * @return Hashtable of database name to [total, first value, row count]
	 */
	
	/*
	 * 1 DBID
	 * 2 DBName
	 * 3 BatchID
	 * 4 ProcedureID
	 * 5 CpuTime =cpuTime
	 * 6 LogicalReads =logicalReads
	 * 7 PhysicalReads =phyReads 
	 * 8 PagesModified =pagesModified 
	 * 9 WaitTime
	 */
	private Hashtable getCpuTime(SybStatement dbStatement, String query) {
		ResultSet resultSet = null;
		int ii = 0;
		// Created before the try, so the method returns an empty map rather than null when the
		// query fails.
		Hashtable cpuhash = new Hashtable();
		try {
			double cpuTime = 0.0;
			double logicalReads = 0.0;
			double lockWaitTime =0.0;
			String rowdata = "";
			// Rows arrive sorted by CPU total descending, so the dump rows are the top CPU
			// consumers across all databases.
			resultSet = dbStatement.executeQuery(query);
			while (resultSet.next()) {
				String dbId = resultSet.getString(1);
				String dbName = resultSet.getString(2);
				String batchId = resultSet.getString(3);
				String procedureId = resultSet.getString(4);
				cpuTime = resultSet.getDouble(5);
				logicalReads= resultSet.getDouble(6);
				double phyReads = resultSet.getDouble(7);
				double pagesModified = resultSet.getDouble(8);
				lockWaitTime = resultSet.getDouble(9);

				rowdata = "";
				// The row counter is post-incremented and compared with <, so the first
				// d_ddrowcount rows of the sorted result get a dump string; with the default "5"
				// that is five rows. The count runs across all databases, not per database.
				if (ii++ < d_ddrowcount) {
					// Doubles print in Java's form, so a CPU total of 120 appears as 120.0 in the
					// dump string.
					rowdata = dbId + "~!~" + dbName + "~!~" + batchId + "~!~" + procedureId + "~!~" + cpuTime + "~!~" + logicalReads
							+ "~!~" + phyReads + "~!~" + pagesModified + "~!~" + lockWaitTime;
				}
				// A null database name makes Hashtable throw NullPointerException, which the catch
				// below turns into an early return of the map built so far.
				if (cpuhash.containsKey(dbName)) {
					ArrayList list = (ArrayList) cpuhash.get(dbName);
					
					// A repeat database gets a new list with the running total increased and the
					// count bumped by one, while the first value stays as first recorded.
					double total = ((Double) list.get(0)).doubleValue();
					double it = ((Double) list.get(1)).doubleValue();
					double frequency = ((Double) list.get(2)).doubleValue();
					double d_total = total + cpuTime;
					double d_freq = frequency+1;
					ArrayList resultList = new ArrayList();
					resultList.add(new Double(d_total));// total
					resultList.add(new Double(it));// first value
					resultList.add(new Double(d_freq));// freq
					cpuhash.put(dbName, resultList);

					// Within one call the dumped rows are the first rows overall, and the counter
					// only grows, so a database's earlier row was dumped too and its dump list
					// already exists here.
					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = (ArrayList) ddCpuHash.get(dbName);
						currentValue.add(rowdata);
						ddCpuHash.put(dbName, currentValue);
					}
				} else {
					// First row for this database: the total and the first value are both this
					// row's CPU, with a count of 1. A dumped row starts a fresh dump list,
					// replacing any list left for this database from an earlier cycle.
					double frequency = 1;
					ArrayList resultList1 = new ArrayList();
					resultList1.add(new Double(cpuTime));
					resultList1.add(new Double(cpuTime));
					resultList1.add(new Double(frequency));
					cpuhash.put(dbName, resultList1);
					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = new ArrayList();
						currentValue.add(rowdata);
						ddCpuHash.put(dbName, currentValue);
					}
				}
			}
		} catch (Exception e) {
			// On a query or read error the partial map is still returned, so the later queries and
			// the merge go ahead with whatever was gathered.
			logToErrorFile("Error :", "SybStmtStatsTest execute Query ", e.toString());
			e.printStackTrace();
		} finally {
			// Closed in finally, so the shared statement can run the next query whether or not
			// this one failed.
			if (resultSet != null) {
				closeRs(resultSet);
			}
		}
		return cpuhash;
	}


	/**
	 * Same walk as getCpuTime but over the logical-read query, summing column 6 per database and
	 * filling ddLogicalReadHash. It returns database name to [total, first value, row count].
	 */
	private Hashtable getLogicalRead(SybStatement dbStatement, String query) {
		ResultSet resultSet = null;
		// A local counter, so each helper picks its own top rows independently of the other
		// queries.
		int ii = 0;
		Hashtable logicalReadhash = new Hashtable();
		try {
			double cpuTime = 0.0;
			double logicalReads = 0.0;
			double lockWaitTime =0.0;
			String rowdata = "";
			resultSet = dbStatement.executeQuery(query);
			while (resultSet.next()) {
				String dbId = resultSet.getString(1);
				String dbName = resultSet.getString(2);
				String batchId = resultSet.getString(3);
				String procedureId = resultSet.getString(4);
				cpuTime = resultSet.getDouble(5);
				logicalReads= resultSet.getDouble(6);
				double phyReads = resultSet.getDouble(7);
				double pagesModified = resultSet.getDouble(8);
				lockWaitTime = resultSet.getDouble(9);

				rowdata = "";
				if (ii++ < d_ddrowcount) {
					rowdata = dbId + "~!~" + dbName + "~!~" + batchId + "~!~" + procedureId + "~!~" + cpuTime + "~!~" + logicalReads
							+ "~!~" + phyReads + "~!~" + pagesModified + "~!~" + lockWaitTime;
				}
				if (logicalReadhash.containsKey(dbName)) {
					ArrayList list = (ArrayList) logicalReadhash.get(dbName);
					
					double total = ((Double) list.get(0)).doubleValue();
					double it = ((Double) list.get(1)).doubleValue();
					double frequency = ((Double) list.get(2)).doubleValue();
					// Only the logical reads, column 6, add to the total; the other columns feed
					// the dump string only.
					double d_total = total + logicalReads;
					double d_freq = frequency+1;
					ArrayList resultList = new ArrayList();
					resultList.add(new Double(d_total));// total
					resultList.add(new Double(it));// first value
					resultList.add(new Double(d_freq));// freq
					logicalReadhash.put(dbName, resultList);

					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = (ArrayList) ddLogicalReadHash.get(dbName);
						currentValue.add(rowdata);
						ddLogicalReadHash.put(dbName, currentValue);
					}
				} else {
					double frequency = 1;
					ArrayList resultList1 = new ArrayList();
					resultList1.add(new Double(logicalReads));
					resultList1.add(new Double(logicalReads));
					resultList1.add(new Double(frequency));
					logicalReadhash.put(dbName, resultList1);
					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = new ArrayList();
						currentValue.add(rowdata);
						ddLogicalReadHash.put(dbName, currentValue);
					}
				}
			}
		} catch (Exception e) {
			logToErrorFile("Error :", "SybStmtStatsTest execute query ", e.toString());
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				closeRs(resultSet);
			}
		}
		return logicalReadhash;
	}
	
	
	/**
	 * Same pattern for physical reads: sums column 7 per database into [total, first value, row
	 * count] and fills ddPhyReadHash.
	 */
	private Hashtable getPhyRead(SybStatement dbStatement, String query) {
		ResultSet resultSet = null;
		int ii = 0;
		Hashtable phyreadhash = new Hashtable();
		try {
			double cpuTime = 0.0;
			double logicalReads = 0.0;
			double lockWaitTime =0.0;
			String rowdata = "";
			resultSet = dbStatement.executeQuery(query);
			while (resultSet.next()) {
				String dbId = resultSet.getString(1);
				String dbName = resultSet.getString(2);
				String batchId = resultSet.getString(3);
				String procedureId = resultSet.getString(4);
				cpuTime = resultSet.getDouble(5);
				logicalReads= resultSet.getDouble(6);
				double phyReads = resultSet.getDouble(7);
				double pagesModified = resultSet.getDouble(8);
				lockWaitTime = resultSet.getDouble(9);

				rowdata = "";
				if (ii++ < d_ddrowcount) {
					rowdata = dbId + "~!~" + dbName + "~!~" + batchId + "~!~" + procedureId + "~!~" + cpuTime + "~!~" + logicalReads
							+ "~!~" + phyReads + "~!~" + pagesModified + "~!~" + lockWaitTime;
				}
				if (phyreadhash.containsKey(dbName)) {
					ArrayList list = (ArrayList) phyreadhash.get(dbName);
					
					double total = ((Double) list.get(0)).doubleValue();
					double it = ((Double) list.get(1)).doubleValue();
					double frequency = ((Double) list.get(2)).doubleValue();
					// Physical reads, column 7, are the value accumulated here.
					double d_total = total + phyReads;
					double d_freq = frequency+1;
					ArrayList resultList = new ArrayList();
					resultList.add(new Double(d_total));// total
					resultList.add(new Double(it));// first value
					resultList.add(new Double(d_freq));// freq
					phyreadhash.put(dbName, resultList);

					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = (ArrayList) ddPhyReadHash.get(dbName);
						currentValue.add(rowdata);
						ddPhyReadHash.put(dbName, currentValue);
					}
				} else {
					double frequency = 1;
					ArrayList resultList1 = new ArrayList();
					resultList1.add(new Double(phyReads));
					resultList1.add(new Double(phyReads));
					resultList1.add(new Double(frequency));
					phyreadhash.put(dbName, resultList1);
					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = new ArrayList();
						currentValue.add(rowdata);
						ddPhyReadHash.put(dbName, currentValue);
					}
				}
			}
		} catch (Exception e) {
			logToErrorFile("Error :", "SybStmtStatsTest execute Query ", e.toString());
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				closeRs(resultSet);
			}
		}
		return phyreadhash;
	}	
	
	
	/**
	 * Same pattern for pages modified: sums column 8 per database into [total, first value, row
	 * count] and fills ddPageModifyHash.
	 */
	private Hashtable getPageModified(SybStatement dbStatement, String query) {
		ResultSet resultSet = null;

		int ii = 0;
		Hashtable pageModifyhash = new Hashtable();
		try {
			double cpuTime = 0.0;
			double logicalReads = 0.0;
			double lockWaitTime =0.0;
			String rowdata = "";
			resultSet = dbStatement.executeQuery(query);
			while (resultSet.next()) {
				String dbId = resultSet.getString(1);
				String dbName = resultSet.getString(2);
				String batchId = resultSet.getString(3);
				String procedureId = resultSet.getString(4);
				cpuTime = resultSet.getDouble(5);
				logicalReads= resultSet.getDouble(6);
				double phyReads = resultSet.getDouble(7);
				double pagesModified = resultSet.getDouble(8);
				lockWaitTime = resultSet.getDouble(9);

				rowdata = "";
				if (ii++ < d_ddrowcount) {
					rowdata = dbId + "~!~" + dbName + "~!~" + batchId + "~!~" + procedureId + "~!~" + cpuTime + "~!~" + logicalReads
							+ "~!~" + phyReads + "~!~" + pagesModified + "~!~" + lockWaitTime;
				}
				if (pageModifyhash.containsKey(dbName)) {
					ArrayList list = (ArrayList) pageModifyhash.get(dbName);
					
					double total = ((Double) list.get(0)).doubleValue();
					double it = ((Double) list.get(1)).doubleValue();
					double frequency = ((Double) list.get(2)).doubleValue();
					// Pages modified, column 8, are the value accumulated here.
					double d_total = total + pagesModified;
					double d_freq = frequency+1;
					ArrayList resultList = new ArrayList();
					resultList.add(new Double(d_total));// total
					resultList.add(new Double(it));// first value
					resultList.add(new Double(d_freq));// freq
					pageModifyhash.put(dbName, resultList);

					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = (ArrayList) ddPageModifyHash.get(dbName);
						currentValue.add(rowdata);
						ddPageModifyHash.put(dbName, currentValue);
					}
				} else {
					double frequency = 1;
					ArrayList resultList1 = new ArrayList();
					resultList1.add(new Double(pagesModified));
					resultList1.add(new Double(pagesModified));
					resultList1.add(new Double(frequency));
					pageModifyhash.put(dbName, resultList1);
					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = new ArrayList();
						currentValue.add(rowdata);
						ddPageModifyHash.put(dbName, currentValue);
					}
				}
			}
		} catch (Exception e) {
			logToErrorFile("Error :", "SybStmtStatsTest execute Query ", e.toString());
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				closeRs(resultSet);
			}
		}
		return pageModifyhash;
	}

	
	/**
	 * Same pattern for wait time: sums column 9, read into lockWaitTime, per database into [total,
	 * first value, row count] and fills ddLongWaitedHash.
	 */
	private Hashtable getLongWaited(SybStatement dbStatement, String query) {
		ResultSet resultSet = null;
		Hashtable longWaitedhash = new Hashtable();
		int ii = 0;
		try {
			double cpuTime = 0.0;
			double logicalReads = 0.0;
			double lockWaitTime =0.0;
			String rowdata = "";
			resultSet = dbStatement.executeQuery(query);
			while (resultSet.next()) {
				String dbId = resultSet.getString(1);
				String dbName = resultSet.getString(2);
				String batchId = resultSet.getString(3);
				String procedureId = resultSet.getString(4);
				cpuTime = resultSet.getDouble(5);
				logicalReads= resultSet.getDouble(6);
				double phyReads = resultSet.getDouble(7);
				double pagesModified = resultSet.getDouble(8);
				lockWaitTime = resultSet.getDouble(9);

				rowdata = "";
				if (ii++ < d_ddrowcount) {
					rowdata = dbId + "~!~" + dbName + "~!~" + batchId + "~!~" + procedureId + "~!~" + cpuTime + "~!~" + logicalReads
							+ "~!~" + phyReads + "~!~" + pagesModified + "~!~" + lockWaitTime;
				}
				if (longWaitedhash.containsKey(dbName)) {
					ArrayList list = (ArrayList) longWaitedhash.get(dbName);
					
					double total = ((Double) list.get(0)).doubleValue();
					double it = ((Double) list.get(1)).doubleValue();
					double frequency = ((Double) list.get(2)).doubleValue();
					// The wait time from column 9 is what accumulates, despite the variable's
					// name.
					double d_total = total + lockWaitTime;
					double d_freq = frequency+1;
					ArrayList resultList = new ArrayList();
					resultList.add(new Double(d_total));// total
					resultList.add(new Double(it));// first value
					resultList.add(new Double(d_freq));// freq
					longWaitedhash.put(dbName, resultList);

					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = (ArrayList) ddLongWaitedHash.get(dbName);
						currentValue.add(rowdata);
						ddLongWaitedHash.put(dbName, currentValue);
					}
				} else {
					double frequency = 1;
					ArrayList resultList1 = new ArrayList();
					resultList1.add(new Double(lockWaitTime));
					resultList1.add(new Double(lockWaitTime));
					resultList1.add(new Double(frequency));
					longWaitedhash.put(dbName, resultList1);
					if (rowdata != null && rowdata.length() > 0) {
						ArrayList currentValue = new ArrayList();
						currentValue.add(rowdata);
						ddLongWaitedHash.put(dbName, currentValue);
					}
				}
			}
		} catch (Exception e) {
			logToErrorFile("Error :", "SybStmtStatsTest execute Query ", e.toString());
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				closeRs(resultSet);
			}
		}
		return longWaitedhash;
	}	
	
	
	
	
	/** Opens a connection to the Sybase server, or returns null on failure.
	 * @return
	 */
	private SybConnection getConnection(String targetHost, String portNo, String userName, String password,
			String charset, String encryptFlag) {

		SybConnection databaseConnection = null;
		try {
			// Loading the driver class by name lets DriverManager find a driver for the
			// jdbc:sybase URL.
			Class.forName(driver);

			Properties connProperties = new Properties();
			// The URL has the form jdbc:sybase:Tds:host:port, with host and port concatenated
			// exactly as given.
			String connectionUrl = "jdbc:sybase:Tds" + ":" + targetHost + ":" + portNo;
			connProperties.put("user", userName);
			connProperties.put("password", password);
			// The charset is the configured one, iso_1, or the name resolved on the first cycle,
			// whichever computeMeasures holds at the time.
			connProperties.put("charset", charset);
			connProperties.put("IS_CLOSED_TEST", "INTERNAL");
			connProperties.put("REPEAT_READ", "false");

			connProperties.put("ENCRYPT_PASSWORD", encryptFlag);
			databaseConnection = (SybConnection) DriverManager.getConnection(connectionUrl, connProperties);
			// Autocommit is off; the helpers only run selects, and computeMeasures closes the
			// connection without committing.
			databaseConnection.setAutoCommit(false);

		} catch (Exception e) {
			logToErrorFile("Error :", "Exception while Connection ", e.toString());
			e.printStackTrace();
			// Any failure while loading the driver, connecting or setting autocommit is logged,
			// and null is returned; callers must check for null.
			return null;

		}
		return databaseConnection;
	}

	/**
	 * To Close the resultset
	 * 
	 * @param resultSet
	 */
	private void closeRs(ResultSet resultSet) {
		if (null != resultSet) {
			try {
				// Close errors are ignored silently here, whereas closeStmt and closeConn print
				// them.
				resultSet.close();
				resultSet = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * To Close the dbStatement
	 * 
	 * @param dbStatement
	 */
	private void closeStmt(SybStatement dbStatement) {
		// Also catches Throwable, so even an Error raised while closing is printed instead of
		// propagating into computeMeasures.
		if (null != dbStatement) {
			try {
				dbStatement.close();
				dbStatement = null;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * To Close the connection
	 * 
	 * @param databaseConnection
	 */
	private void closeConn(SybConnection databaseConnection) {
		// Same pattern as closeStmt; a failed close is printed and the cycle carries on.
		if (null != databaseConnection) {
			try {
				databaseConnection.close();
				databaseConnection = null;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs one measurement cycle with the given arguments.
	 */
	public static void main(String argv[]) {
		// Builds the test from command-line arguments and runs one cycle; results go through
		// addNewMeasure rather than through the hashtable passed in.
		Hashtable resultHash = new Hashtable();
		SybStmtStatsTest test = new SybStmtStatsTest(argv);
		test.computeMeasures(resultHash);
	}
}
