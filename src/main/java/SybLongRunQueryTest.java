/*
 * Finds statements that have been running on an ASE server for longer than a threshold, and
 * reports a query count and an average elapsed time for each open database. The constructor reads
 * the parameters, normalizes the threshold, charset and password-encryption flag, and builds one
 * monitoring query. computeMeasures can look up the server charset once through SybDbStats, opens
 * a connection, and lists the open databases. It then runs the query, sums the elapsed seconds per
 * database and keeps a few diagnostic rows in ddHash. Finally it calls addNewMeasure once per open
 * database. The private close helpers release the result sets, statements and connections in
 * finally blocks.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class SybLongRunQueryTest extends GenericTest
{   
	private String user;
	private String passwd;
	// elapsed time threshold in seconds
	private String elapTime = "";
	// Count of rows required for data diagnostics
	private String ddrowcount = "";	
	// keeps the data diagnostics 
	public Hashtable ddHash = new Hashtable();
	private String s_debug = "false"; 
	private String driver="com.sybase.jdbc4.jdbc.SybDriver";
	/**
	 * Two measures per database, matching the two-element lists (query count, average elapsed
	 * seconds) passed to addNewMeasure.
	 */
	private static final int i_measureCount = 2;
	//keeps the query to be fired
	private String query = "";
	private boolean isFirstTime = true;
	/**
	 * Used when no usable charset parameter is given; isCharsetProcNeeded then asks
	 * computeMeasures to fetch the server's real charset before connecting.
	 */
	private String defaultCharSet = "iso_1";	
	private String charSet = "";
	private String encryptPassword = "false";
	// by default charset proc execution is turned off,
	// will be turned ON if needed
	private boolean isCharsetProcNeeded = false;
	
	public SybLongRunQueryTest(String args[])
	{
		// The base constructor parses args and must run before getValueForParam and
		// setMeasureCount are used.
		super(args);
		//has to be called always
		setMeasureCount(i_measureCount);
		isDynamicInfoTest = true;
		//get all the parameters
		user = getValueForParam("user");
		passwd = getValueForParam("password");
		elapTime = getValueForParam("elapsed_time");
		ddrowcount = getValueForParam("dd_row_count");
		charSet = getValueForParam("charset");
		encryptPassword = getValueForParam("encrypt_password");
		//in case the values are empty or have
		//not been supplied
		// consider ets as 5 seconds
		if(elapTime==null || elapTime.length()==0){
			elapTime = "5";
		}
		// elapsed time goes into the query text, so it has to be a number
		try{
			// The parsed number is thrown away; only validity matters. For example "abc" becomes
			// "5", while "10" is kept as the text "10" and spliced into the query as it was given.
			Double.parseDouble(elapTime.trim());
		}catch(NumberFormatException ex){
			elapTime = "5";
		}
		// The empty branch keeps a supplied charset such as "utf8" as it is; a blank value, "NULL"
		// or "none" (any case) falls back to iso_1 and turns on the lookup.
		if(charSet != null  && charSet.trim().length() > 0 && !charSet.equalsIgnoreCase("NULL") && !charSet.equalsIgnoreCase("none")){			
		}else{
			charSet = defaultCharSet;
			isCharsetProcNeeded = true;
		}		
		// Only "y" or "yes" in any case gives "true"; null, "no" and even "true" give "false".
		if(encryptPassword == null || !(encryptPassword.trim().equalsIgnoreCase("y") || encryptPassword.trim().equalsIgnoreCase("yes"))){
			encryptPassword = "false";			
		}else{
			encryptPassword = "true";
		}
		StringBuffer buffer = new StringBuffer();
		// The derived table aliased as a exposes the computed ElapsedTime column, so the outer
		// WHERE can filter on it, which the inner WHERE cannot.
		buffer.append(" select * from (");
		buffer.append("select x.SPID,x.KPID,x.DBID,db_name(x.DBID) ");
		buffer.append("  db_name,y.Login UserName,y.Application Application,y.ClientHost HostName, ");
		buffer.append(" y.ClientIP ClientIP,y.ClientOSPID ClientOSPID,x.BatchID, ");
		// The time since StartTime, in milliseconds, is divided by 1000.00 to give seconds, e.g.
		// 7500 becomes 7.5, so it compares with the threshold in the same unit.
		buffer.append(" x.ProcedureID,x.StartTime,ElapsedTime = datediff(ms, x.StartTime, getdate()) / 1000.00,z.SQLText  ");
		buffer.append(" from monProcessStatement x,monProcessLookup y,monSysSQLText z ");
		// SPID and KPID together identify a process; the BatchID match below ties the SQL text to
		// the batch being timed.
		buffer.append("  where x.SPID = y.SPID and x.KPID = y.KPID and x.SPID = z.SPID ");
		buffer.append(" and x.KPID = z.KPID and x.BatchID=z.BatchID)    a");
		// With the default threshold this reads "Where a.ElapsedTime > 5". Sorting longest first
		// means the capped diagnostic list for each database keeps the slowest statements.
		buffer.append(" Where a.ElapsedTime > "+ elapTime+" order by a.ElapsedTime desc ");
		//build the query string.
		query = buffer.toString();
	}
	
	// for all ASE's
	public void computeMeasures(Hashtable measureHash)
	{
		// find the charset value for once from the proc
		if(isCharsetProcNeeded && isFirstTime){						
			// If the lookup returns null or empty, isFirstTime stays true and the run ends with no
			// measures, so the next call tries the lookup again.
			String dbCharSet = SybDbStats.getCharSetName(targetHost,portNo,user,passwd,charSet,encryptPassword,driver, false);
				System.out.println(" charSetName :"+ dbCharSet);
				if(dbCharSet != null && dbCharSet.length() > 0){
					charSet = dbCharSet;
					isFirstTime = false;
				}else{
					isFirstTime = true;
					return;
				}								
		}
		// create database connection	
		SybConnection conn = getConnection(targetHost,
				portNo,
				user,passwd,charSet,encryptPassword);
		// ddHash is reset before the connection check, so a failed connection leaves it empty
		// rather than holding the previous run's rows.
		ddHash = new Hashtable();
		ResultSet rs = null;
		if(conn == null){
			return;
		}		
		// A missing or non-integer dd_row_count gives 5, for example "abc" becomes 5 and "3" stays
		// 3. Even with 0, the first row of a database is still stored, because the cap is only
		// checked for later rows.
		int DdRowCount = 0;
		if(ddrowcount != null && ddrowcount.length() > 0){
			try{
				DdRowCount = Integer.parseInt(ddrowcount);
			}catch(Exception ex){
				DdRowCount = 5 ;
			}
		}else{
			DdRowCount = 5;
		}
		System.out.println("["+this.getClass().getName()+"]-Query String ::: " + query);
		SybStatement stmt = null;		
		
		try
		{	stmt = (SybStatement)conn.createStatement();			
		}catch(Exception ex)
		{	
			ex.printStackTrace();
			closeConn(conn);
			return;
		}
				
		try{			
			Hashtable DbWiseQueryCount = new Hashtable();
			String spID = "";
			String kpID = "";
			String dbID = "";
			String dbName = "";
			String userName = "";
			String application = "";
			String hostName = "";
			String clientIP = "";
			String clientOSPID = "";
			String batchID = "";
			String procedureID = "";
			String startTime = "";
			double elapsedTime = 0;
			String sqlQueryStr = "";
			double tempCount = 0;
			String dddata = "";
			// The open-database list drives the final loop, so databases with no slow statements
			// still get a measure.
			String SELECT1 = "select DBName from monOpenDatabases"; 
			ArrayList dbNameArl = new ArrayList();
			rs = stmt.executeQuery(SELECT1);			
			while(rs.next())
			{
				dbName = rs.getString(1);
				dbNameArl.add(dbName);
			}
			System.out.println("["+this.getClass().getName()+"]- databaseList : "+dbNameArl);
			if(rs != null)
				closeRs(rs);
			rs = null;
			dbName ="";			
			// The same statement is reused for the main query once the first result set has been
			// closed.
			rs = stmt.executeQuery(query); 
			while(rs.next()){				
				spID = rs.getString(1);
      			kpID = rs.getString(2);
      			dbID = rs.getString(3);
      			dbName = rs.getString(4);
      			userName = rs.getString(5);
      			application = rs.getString(6);
      			hostName = rs.getString(7);
      			clientIP = rs.getString(8);
      			clientOSPID = rs.getString(9);
      			batchID = rs.getString(10);
      			procedureID = rs.getString(11);
      			startTime = rs.getString(12);
      			// Column 13 is the ElapsedTime value computed in the query, already in seconds.
      			elapsedTime = rs.getDouble(13);
      			sqlQueryStr = rs.getString(14);
      			System.out.println("["+this.getClass().getName()+"]- ::: Query Output :::");
      			System.out.println("["+this.getClass().getName()+"]- spID : "+spID+"-kpID : "+ kpID );
      			System.out.println("["+this.getClass().getName()+"]- dbID : "+ dbID +"-dbName : "+ dbName );
      			System.out.println("["+this.getClass().getName()+"]- userName : "+ userName +"-application : "+ application );
      			System.out.println("["+this.getClass().getName()+"]- hostName : "+ hostName +"-clientIP : "+ clientIP );
      			System.out.println("["+this.getClass().getName()+"]- clientOsPID : "+ clientOSPID +"-batchID : "+ batchID );
      			System.out.println("["+this.getClass().getName()+"]- procedureID : "+ procedureID +"-startTime : "+ startTime );
      			System.out.println("["+this.getClass().getName()+"]- elapsedTime : "+ elapsedTime );
      			System.out.println("["+this.getClass().getName()+"]- sqlQueryStr : "+ sqlQueryStr );          				
      			// Newline-separated lines are trimmed and joined with single spaces; null or empty
      			// text becomes "-".
      			sqlQueryStr = getCompleteText(sqlQueryStr);
      			System.out.println("["+this.getClass().getName()+"]- After sqlQueryStr : "+ sqlQueryStr );				
				if(sqlQueryStr == null){
					sqlQueryStr = "-";
				}
      			// One diagnostic record in the fixed column order, with fields separated by "~!~".
      			dddata = spID+"~!~"+kpID+"~!~"+dbID+"~!~"+dbName+"~!~"
					+userName+"~!~"+application+"~!~"+hostName+"~!~"
					+clientIP+"~!~"+clientOSPID+"~!~"+batchID+"~!~"
					+procedureID+"~!~"+startTime+"~!~"
					+elapsedTime+"~!~"+sqlQueryStr;
					
			
				// Each database's value is a list of two Doubles: [sum of elapsed seconds, query
				// count].
				if(DbWiseQueryCount.containsKey(dbName)){
					ArrayList dbwiseList = (ArrayList)DbWiseQueryCount.get(dbName);
					if(dbwiseList != null){
						double temp = elapsedTime + ((Double)dbwiseList.get(0)).doubleValue();
						double qrCount = ((Double)dbwiseList.get(1)).doubleValue() + 1;
						tempCount = tempCount + 1;
						ArrayList list = new ArrayList();
						list.add(new Double(temp));
						list.add(new Double(qrCount));
						DbWiseQueryCount.put(dbName,list);
						//set diagnostics information
						if(dddata != null && dddata.length() > 0){
							ArrayList arl = (ArrayList)ddHash.get(dbName);
							if(arl != null){
								// Rows after the first are added only while the list holds fewer
								// than DdRowCount entries.
								if(arl.size() < DdRowCount){
									arl.add(dddata);
									ddHash.put(dbName,arl);
								}
							}
						}
					}
				}else{
					// The first slow statement for a database starts both its [elapsed, 1.0]
					// totals and a new diagnostics list.
					ArrayList list = new ArrayList();
					double qrCount = 1.0;
					tempCount = tempCount + qrCount;
					list.add(new Double(elapsedTime));
					list.add(new Double(qrCount));
					DbWiseQueryCount.put(dbName,list);
					//set diagnostics information
					if(dddata != null && dddata.length() > 0){
						ArrayList arl =  new ArrayList();
						arl.add(dddata);
						ddHash.put(dbName,arl);
					}
				}				
			}
			System.out.println("SybLongRunQueryTest Measure table :"+DbWiseQueryCount);
			System.out.println(entity+" :DD Hash::"+ddHash);
			// Example: a database with rows of 7.5 and 12.5 seconds has a sum of 20.0 and a count
			// of 2.0, and is reported as [2.0, 10.0].
			for(int dbCount=0;dbCount < dbNameArl.size();dbCount++){
				String dbNameKey = (String)dbNameArl.get(dbCount);
				if(DbWiseQueryCount.containsKey(dbNameKey)){
					ArrayList dbwiseList = (ArrayList)DbWiseQueryCount.get(dbNameKey);
					double temp = ((Double)dbwiseList.get(0)).doubleValue();
					double qrCount = ((Double)dbwiseList.get(1)).doubleValue();
					// -5 stands for "no average" whenever no count is available.
					double avgE = -5;
					if(qrCount > 0){
						avgE = temp / qrCount;
					}
					ArrayList list = new ArrayList();
					list.add(new Double(qrCount));
					list.add(new Double(avgE));
					System.out.println("["+this.getClass().getName()+"]-Final MeasureList==>"+dbNameKey+"-->"+ list);
					addNewMeasure(dbNameKey,list);
				}else{
					ArrayList list = new ArrayList();
					list.add(new Double(0.0));
					// A database with no statement above the threshold reports a count of 0.0 and
					// the -5.0 no-average marker.
					list.add(new Double(-5.0));
					addNewMeasure(dbNameKey,list);
				}
			}						
		}catch(Exception ex){
			// An exception here stops the loop, so databases not yet reached get no measure in
			// this run; the finally block still closes everything.
			logToErrorFile("Error :","Exception execute query ", ex.toString());
			ex.printStackTrace();
		}finally{
				//release resources
				if(rs != null){
					closeRs(rs);
				}
				if(stmt != null){
					closeStmt(stmt);
				}
				if(conn != null){
					closeConn(conn);
				}			
		}
	} 
	
	private String getCompleteText(String sqlCString){
		String rtrStr = "";		
		if(sqlCString != null && sqlCString.length() > 0){
			StringBuffer buffer = new StringBuffer();										
			StringTokenizer stringTokenizer = new StringTokenizer(sqlCString,"\n");
			while(stringTokenizer.hasMoreTokens())
			{
				String tokenizedStr = stringTokenizer.nextToken();
				buffer.append(tokenizedStr.trim());
				if(stringTokenizer.hasMoreTokens()){
					buffer.append(" ");
				}
			}
			rtrStr = buffer.toString();
		}else{
			rtrStr = "-";
		}
		return rtrStr;
	}
	
	// will be called to clean up.
	public void freeTest(){
		ddHash = new Hashtable();
	}
	
	/**
	 * Concatenates column 1 of every row that strQuery returns. If there are no rows, it reruns
	 * the query with monSysSQLText replaced by monProcessSQLText. Null or empty values become "-",
	 * and so does an empty result. It returns null only when no statement can be created, which
	 * includes a null connection, since calling createStatement on it throws.
	 */
	private String getDDQueryOut(String strQuery)
	{
		SybConnection conn = getConnection(targetHost,portNo,user,passwd,charSet,encryptPassword);		
		ResultSet rs = null;
		ResultSet rsDD = null;
		boolean isSQLTxtAvl = false;
		SybStatement stmtDD = null;
		try{
			stmtDD = (SybStatement)conn.createStatement();
		}catch(Exception ex){
			closeConn(conn);
			ex.printStackTrace();
			return null;			
		}
		String rtrStr = "";
		StringBuffer bufferDD = new StringBuffer();
		try{
			rs = stmtDD.executeQuery(strQuery);
			while(rs.next()){
				isSQLTxtAvl = true;
				String querytxt = rs.getString(1);
					if(querytxt != null && querytxt.length() > 0){
						bufferDD.append(querytxt);
					}else{
						bufferDD.append("-");
					}				
			}
			if(!isSQLTxtAvl ){
				// query with monProcessSQLText to get query text.
				rsDD = stmtDD.executeQuery(findAndReplaceString(strQuery,"monSysSQLText","monProcessSQLText"));
				while(rsDD.next()){
					String querytxt = rsDD.getString(1);
						if(querytxt != null && querytxt.length() > 0){
							bufferDD.append(querytxt);
						}else{
							bufferDD.append("-");
						}				
				}
			}
		}catch(Exception ex){
			logToErrorFile("Error :","Exception execute dd query ", ex.toString());
			ex.printStackTrace();			
		}finally{
			//release resources
			if(rs != null){
				closeRs(rs);
			}
			if(rsDD != null){
				closeRs(rsDD);
			}
			if(stmtDD != null){
				closeStmt(stmtDD);
			}
			if(conn != null){
				closeConn(conn);
			}			
		}	
		if(bufferDD != null){
			rtrStr = bufferDD.toString();
		}
		if(rtrStr ==null || rtrStr.length() == 0){
			rtrStr = "-";
		}
		return rtrStr;
	}
	
			
	
	/**
	 * This function is used to get the database connection
	 * can call this function as many times as you want..
	 */
	private SybConnection getConnection(String hostName, String port,
			String user, String pwd,String TPSCharSet, String encryptPwd){
		SybConnection conn = null;
		try{
			// Loads the jConnect driver class so that DriverManager can resolve the
			// jdbc:sybase:Tds URL.
			Class.forName(driver);
			// create connection string
			String strURL = "jdbc:sybase:Tds:"+hostName+":"+port;
			Properties prop = new Properties();
			prop.put("user",user);
			prop.put("password",pwd);
			prop.put("charset",TPSCharSet);
			prop.put("IS_CLOSED_TEST","INTERNAL");
			prop.put("REPEAT_READ","false");
			prop.put("ENCRYPT_PASSWORD",encryptPwd);
			conn = (SybConnection)DriverManager.getConnection(strURL,prop);
			conn.setAutoCommit(false);
		}catch(Exception ex){
			logToErrorFile("Error :","Exception while Connection ", ex.toString());
			ex.printStackTrace();
			// Callers treat null as a failed connection and skip the work.
			return null;
		}
		return conn;
	}

	private void closeRs(ResultSet rs)
	{
		if(rs != null)
		{
			try
			{	rs.close();
				rs = null;
			}catch(Exception e){}
		}
	}
	private void closeStmt(SybStatement stmt)
	{
		if(stmt != null)
		{
			try
			{	stmt.close();
				stmt = null;
			}catch(Exception e){e.printStackTrace();}
			catch(Throwable th){th.printStackTrace();}
		}
	}
	
	private void closeConn(SybConnection conn)
	{
		if(conn != null)
		{
			try
			{	conn.close();
				conn = null;
			}catch(Exception e){e.printStackTrace();}
			catch(Throwable th){th.printStackTrace();}
		}
	}

	/*
	 * Method to find and replace String 
	 */
	private String findAndReplaceString(String resultText, String findTerm,
			String replaceTerm) {
				StringBuffer buffer = new StringBuffer();
				// Replaces every occurrence from left to right, for example "a X b X" with X→Y
				// gives "a Y b Y". The unmatched tail is appended after the loop.
				while (resultText.indexOf(findTerm) > -1) {
					buffer.append(resultText.substring(0, resultText
							.indexOf(findTerm))
							+ replaceTerm);
					resultText = resultText.substring(resultText.indexOf(findTerm) + findTerm.length(),
							resultText.length());
		}
		
		if (resultText.length() > 0) {
			buffer.append(resultText);
		}
		return buffer.toString();
	}
	/**
	 * This function is a main function useful in debugging
	 * this test class.
	 */
	public static void main(String s[])
	{
		// Runs one collection pass with command-line parameters, for debugging outside the
		// scheduler.
		SybLongRunQueryTest comTest = new SybLongRunQueryTest(s);		
		Hashtable h = new Hashtable(
				);		
		comTest.computeMeasures(h);
	}
}
