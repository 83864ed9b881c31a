/*
 * Reports per-device I/O activity from the monDeviceIO table as deltas between consecutive calls.
 * Each call opens a connection and reads every row. It merges consecutive rows with the same
 * logical name into one eight-element list keyed by that name, then stores the resulting table in
 * prevHash. From the second successful call on, each device present in both the current and
 * previous tables gets seven measures: the growth in reads, APF reads, writes, I/O requests, I/O
 * waits and I/O time, plus the share of requests that did not wait. A device seen for the first
 * time only sets its baseline.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class SybDeviceIOTest extends GenericTest {
	
	
	private String user;
	private String passwd;
	private String s_debug     = "false";
	private boolean isDebug    = false;
	private String driver      = "com.sybase.jdbc4.jdbc.SybDriver";
	/**
	 * Seven measures per device, matching the list built near the end of computeMeasures.
	 */
	private static final int i_measureCount   = 7;
	/**
	 * Baseline from the previous successful call: logical name mapped to [reads, APF reads,
	 * writes, requests, waits, I/O time, physical name, summed no-wait percent].
	 */
	private Hashtable prevHash = new Hashtable();
	private String query = "";
	private boolean isFirstTime  = true;
	private String defaultCharSet = "iso_1";
	private String charSet        = "";
	private String encryptPassword = "false";
	private boolean isCharsetProcNeeded = false;
	
			
	public SybDeviceIOTest(String [] args) {
		super(args);
		setMeasureCount(i_measureCount);

		isDynamicInfoTest = true ;
		
		user = getValueForParam("user");
		passwd = getValueForParam("password");
		s_debug = getValueForParam("isdebug");
		charSet = getValueForParam("charset");
		encryptPassword = getValueForParam("encrypt_password");
		
		try {
			isDebug = (new Boolean(s_debug)).booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
			isDebug = false;
		}
		
		if((charSet == null || charSet.trim().length() == 0) || charSet.equalsIgnoreCase("NULL") || 
				charSet.equalsIgnoreCase("none")){
			isCharsetProcNeeded = true ;
			charSet = defaultCharSet ;
		}
		if (encryptPassword != null && (encryptPassword.trim().equalsIgnoreCase("y") || encryptPassword.trim().equalsIgnoreCase("yes")))
			encryptPassword = "true" ;
		else  
			encryptPassword = "false" ;
		
		// Built once here: the six numeric columns come first, then LogicalName and PhysicalName,
		// matching the indexes read in computeMeasures. There is no ORDER BY, so grouping follows
		// the order in which the rows arrive.
		StringBuffer query1 = new StringBuffer();
		
		query1.append(" select Reads num_of_reads, APFReads num_of_apfreads, ");
		query1.append("  Writes num_of_writes, DevSemaphoreRequests num_io_request, ");
		query1.append("  DevSemaphoreWaits num_io_waits, IOTime tot_io_time_mls, ");
		query1.append("  LogicalName, PhysicalName ");
		query1.append(" from monDeviceIO ");
		
		query = query1.toString();
		
	}
	
	
	/**
	 * The argument is not read; the previous values come from the prevHash field.
	 */
	public void computeMeasures(Hashtable h) {
		
		  // Until a server charset is found, each call returns before connecting and adds nothing.
		  if(isCharsetProcNeeded && isFirstTime){
			  String charset_name = SybDbStats.getCharSetName(targetHost, portNo, user, passwd, charSet, encryptPassword, driver, false) ;
			  System.out.println(" charSetName :"+charset_name);
			  if(charset_name == null || (charset_name.length() <= 0)){
				  isFirstTime = true ;
				  return ;
			  }
			  else {
				  charSet = charset_name ;
				  isFirstTime = false ;
			  }
		  }	
		SybConnection conn = null;
		SybStatement stmt = null;
		ResultSet rs = null;
		
		conn = getConnection(targetHost, portNo, user, passwd, charSet, encryptPassword);
		if(conn == null) {
		  return;
		}
		
		try
		{
			stmt = (SybStatement) conn.createStatement();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if (conn != null)
			{
				closeConn(conn);
				conn = null;
			}
			return;
		}
		
		Hashtable curHash = new Hashtable();
		
		// Accumulators for the device group being merged; the num2_ variables hold the current
		// row.
		double num_of_reads = 0.0;double num_of_apfreads = 0.0, num_of_writes = 0.0;
	    double num_io_request = 0.0, num_io_waits = 0.0, tot_io_time_mls= 0.0;
	   
	    String phyName = "";
	  
		ArrayList tempList = null;
		
		double num2_of_reads = 0.0;double num2_of_apfreads = 0.0, num2_of_writes = 0.0;
	    double num2_io_request = 0.0, num2_io_waits = 0.0, tot2_io_time_mls= 0.0;
	   
	    String tempLogicalName = "";
	    
	    // isFirst stays true only when no row comes back, and that also skips the final flush.
	    boolean isFirst = true;
	    String prevLogicalName = "";
	    double percentVal = 0.0;
	    
	    try 
	    {	    	
	    	rs = stmt.executeQuery(query);
	    	while(rs.next()) {
	    		
	    		num2_of_reads = rs.getDouble(1);
	    		num2_of_apfreads = rs.getDouble(2);
	    		num2_of_writes = rs.getDouble(3);
		    	num2_io_request = rs.getDouble(4);
		    	num2_io_waits = rs.getDouble(5);
		    	tot2_io_time_mls = rs.getDouble(6);
		    	tempLogicalName = rs.getString(7);
		    	
		    	double percent = 0.0;
		    	// Per-row no-wait share: 200 requests with 50 waits give 75; with no requests it
		    	// stays 0.
		    	if(num2_io_request > 0.0) {
		    		percent = ((num2_io_request - num2_io_waits)/num2_io_request)*100;
		    	}
		    	
		    	if(isFirst) {
		    	  num_of_reads = num2_of_reads;
		    	  num_of_apfreads = num2_of_apfreads;
		    	  num_of_writes = num2_of_writes;
		    	  num_io_request = num2_io_request;
		    	  num_io_waits = num2_io_waits;
		    	  tot_io_time_mls = tot2_io_time_mls;
		    	  percentVal = percent;
		    	  isFirst = false;
		    	  prevLogicalName = tempLogicalName;
		    	}
		    	else {
		    	  // Rows merge only while consecutive rows share a logical name, compared ignoring
		    	  // case. A name that returns after another name starts a fresh group, and its put
		    	  // replaces the earlier entry.
		    	  if(prevLogicalName.equalsIgnoreCase(tempLogicalName)) {
		    	  	num_of_reads += num2_of_reads;
			    	num_of_apfreads += num2_of_apfreads;
		    		num_of_writes += num2_of_writes;
		    		num_io_request += num2_io_request;
		    		num_io_waits += num2_io_waits;
		    		tot_io_time_mls += tot2_io_time_mls ;
		    		// This is a sum of the rows' percentages, not an average: two rows at 75 and
		    		// 90 store 165.
		    		percentVal += percent;
		    	  }
		    	  else {
		    	  	
		    	  	// A new name closes the previous group: its totals go into curHash under
		    	  	// prevLogicalName, then the accumulators restart from this row.
		    	  	tempList = new ArrayList();
		    	  	tempList.add(new Double(num_of_reads));
		    	  	tempList.add(new Double(num_of_apfreads));
		    	  	tempList.add(new Double(num_of_writes));
		    	  	tempList.add(new Double(num_io_request));
		    	  	tempList.add(new Double(num_io_waits));
		    	  	tempList.add(new Double(tot_io_time_mls));
				  	// phyName is still the finished device's physical name; the new row's is read
				  	// after the flush.
				  	tempList.add(phyName);
				  	tempList.add(new Double(percentVal));
		    	  	
		    	  	curHash.put(prevLogicalName,tempList);
		    	  	
		    	  	num_of_reads = num2_of_reads;
		    	  	num_of_apfreads = num2_of_apfreads;
		    	  	num_of_writes = num2_of_writes;
		    	  	num_io_request = num2_io_request;
		    	  	num_io_waits = num2_io_waits;
		    	  	tot_io_time_mls = tot2_io_time_mls ;
		    	  	percentVal = percent;
		    	  	
		    	  }
		    	}
		    	
		    	phyName = rs.getString(8);
	    		prevLogicalName = tempLogicalName;    
				
	    	}
	    	
	    	// Flushes the last group, which the loop never closes itself.
	    	if(!isFirst) {
	    		tempList = new ArrayList();
		    	tempList.add(new Double(num_of_reads));
		    	tempList.add(new Double(num_of_apfreads));
		    	tempList.add(new Double(num_of_writes));
		    	tempList.add(new Double(num_io_request));
		    	tempList.add(new Double(num_io_waits));
		    	tempList.add(new Double(tot_io_time_mls));
		    	tempList.add(phyName);
				tempList.add(new Double(percentVal));
		    	  	
		    	curHash.put(prevLogicalName,tempList);
	    	  		    	  	
	    	}
	    
		if(isDebug) {
			System.out.println("["+this.getClass().getName()+"]-curHash : "+curHash);
			System.out.println("["+this.getClass().getName()+"]-prevHash: "+prevHash);
		}
		
		// With no baseline, as on the first successful call, nothing is reported and this call's
		// values only become the baseline.
		if(prevHash != null && prevHash.size() > 0) {
			
			String logicalNameNew = "";
			
			ArrayList prevList = null;
			ArrayList curList = null;
			double readsVal = 0.0;
		    double apfReadsVal = 0.0;
		    double writesVal = 0.0;
		    double numIoRequestVal = 0.0;
		    double numIoWaitsVal = 0.0;
		    double totIoTimeVal = 0.0;
		    String phyNameNew = "";
		    double perVal = 0.0;
			
		    double readsVal_1 = 0.0, apfReadsVal_1 = 0.0, writesVal_1 = 0.0;
		    double numIoRequestVal_1 = 0.0, numIoWaitsVal_1 = 0.0, totIoTimeVal_1 = 0.0;
		    double perVal_1 = 0.0;
		    
			ArrayList measureList = null;
			double diff = 0.0;
			double noWaitPercent = 0.0;
			
			Enumeration e = curHash.keys();
			while(e.hasMoreElements()) {
				logicalNameNew = (String)e.nextElement();
				
				curList =(ArrayList)curHash.get(logicalNameNew);
				
				prevList = (ArrayList)prevHash.get(logicalNameNew);
				// A device missing from the baseline is skipped this time and measured from the
				// next call on.
				if(prevList == null) {
					continue;
				}
				
				readsVal = ((Double)curList.get(0)).doubleValue();
				readsVal_1 = ((Double)prevList.get(0)).doubleValue();
				
				apfReadsVal = ((Double)curList.get(1)).doubleValue();
				apfReadsVal_1 = ((Double)prevList.get(1)).doubleValue();
				
				writesVal = ((Double)curList.get(2)).doubleValue();
				writesVal_1 = ((Double)prevList.get(2)).doubleValue();
				
				numIoRequestVal = ((Double)curList.get(3)).doubleValue();
				numIoRequestVal_1 = ((Double)prevList.get(3)).doubleValue();
				
				numIoWaitsVal = ((Double)curList.get(4)).doubleValue();
				numIoWaitsVal_1 = ((Double)prevList.get(4)).doubleValue();
				
				totIoTimeVal = ((Double)curList.get(5)).doubleValue();
				totIoTimeVal_1 = ((Double)prevList.get(5)).doubleValue();
				
				phyNameNew = (String)curList.get(6);
				
				perVal = ((Double)curList.get(7)).doubleValue();
				perVal_1 = ((Double)prevList.get(7)).doubleValue();
				
				diff = 0;
				noWaitPercent = 0;
								
				/******* Delta against the previous run; a lower value counts as is *******/			
				
				if(readsVal >= readsVal_1){
				  diff = readsVal - readsVal_1;
				} else {
				  diff = readsVal;
				}
				readsVal = diff;
				
				if(apfReadsVal >= apfReadsVal_1){
				  diff = apfReadsVal - apfReadsVal_1;	
				}
				else {
				  diff = apfReadsVal;
				}
				apfReadsVal = diff;
				
				if(writesVal >= writesVal_1) {
				  diff = writesVal - writesVal_1;	
				}
				else {
				  diff = writesVal;
				}
				writesVal = diff;
				
				if(numIoRequestVal >= numIoRequestVal_1) {
				  diff = numIoRequestVal - numIoRequestVal_1;		
				}
				else {
				  diff = numIoRequestVal;
				}
				numIoRequestVal = diff;
				
				if(numIoWaitsVal >= numIoWaitsVal_1) {
				  diff = numIoWaitsVal - numIoWaitsVal_1;
				}
				else{
				  diff = numIoWaitsVal;
				}
				numIoWaitsVal = diff;
				
				if(totIoTimeVal >= totIoTimeVal_1) {
				  diff = totIoTimeVal - totIoTimeVal_1;	
				}
				else {
				  diff = totIoTimeVal;
				}
				totIoTimeVal = diff;
				
				// Uses the deltas: 400 new requests with 40 new waits give 90. With no new
				// requests the value is -5.0 rather than a percentage.
				if(numIoRequestVal > 0.0) {
				  noWaitPercent = ((numIoRequestVal-numIoWaitsVal)/numIoRequestVal)*100;	
				}
				else {
				  noWaitPercent = -5.0;
				}				
				
				measureList = new ArrayList();
				measureList.add(new Double(readsVal));
				measureList.add(new Double(apfReadsVal));
				measureList.add(new Double(writesVal));
				measureList.add(new Double(numIoRequestVal));
				measureList.add(new Double(numIoWaitsVal));
				measureList.add(new Double(totIoTimeVal));				
				measureList.add(new Double(noWaitPercent));		
							
				if(isDebug)System.out.println("["+this.getClass().getName()+"]-Final MeasureList:"+logicalNameNew+"-->"+measureList);
				// Reported under the logical name; the physical name and the stored percent are
				// not among the seven measures.
				addNewMeasure(logicalNameNew,measureList);	
				
			}                        
						
		}
		
		// Reached only when the whole read succeeded, so after an exception the older baseline is
		// kept. curHash is built new on each call, so this copy is not touched by later calls.
		prevHash = (Hashtable)curHash.clone();
		
	    }
	    catch(Exception e)
	    {
	    	logToErrorFile("Error :"," SybDeviceIOTest execute query ",e.toString());
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	if(rs != null) {
	    	  closeRs(rs);	
	    	  rs = null;
	    	}
	    	if(stmt != null) {
	    	  closeStmt(stmt);
	    	  stmt = null;
	    	}
	    	if(conn != null) {
	    	  closeConn(conn);
	    	  conn = null;
	    	}
	    }
		
	}

	/**
	 * Loads the driver, builds the Tds URL from host and port, sets the login, charset and
	 * encryption properties and turns autocommit off. Any failure is logged and returns null,
	 * which makes computeMeasures return without measuring.
	 */
	private SybConnection getConnection(String targetHost, String portNo, String user, String password, String charSet, String encryptPassword) {
		SybConnection conn = null;
		
		try
		{
			Class.forName(driver);
			String url = "jdbc:sybase:Tds:"+targetHost+":"+portNo;
			Properties props = new Properties();
			props.put("user", user);
			props.put("password", password);
			props.put("charset", charSet);
			props.put("IS_CLOSED_TEST", "INTERNAL");
			props.put("REPEAT_READ", "false");
			props.put("ENCRYPT_PASSWORD", encryptPassword);
			
			conn = (SybConnection) DriverManager.getConnection(url,props);
			conn.setAutoCommit(false);
		}
		catch (Exception e)
		{	
			logToErrorFile("Error :", "Exception while Connection ",e.toString());
			e.printStackTrace();
			return null;
		}
		return conn;
	}
	
		
	/**
	 * Close helpers used by the finally block in result set, statement, connection order; each
	 * catches its own errors, and closeRs drops them without printing.
	 */
	private void closeRs(ResultSet rs)
	{
		if (rs != null)
		{
			try
			{
				rs.close();
				rs = null;
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	private void closeStmt(SybStatement stmt)
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
				stmt = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	private void closeConn(SybConnection conn)
	{
		if (conn != null)
		{
			try
			{
				conn.close();
				conn =null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * A single call only builds the baseline, so this run adds no device measures.
	 */
	public static void main(String[] args) {
		SybDeviceIOTest obj = new SybDeviceIOTest(args);
		Hashtable h = new Hashtable();
		obj.computeMeasures(h);
	}
}
