/*
 * Counts newly resolved deadlocks on the server each time computeMeasures runs, by querying the
 * monDeadLock table over a new JDBC connection per call. The resolve time of the newest row read
 * is kept in prevTime between calls, so each later query asks only for rows resolved after it; the
 * first call's rows only set that mark. Each new deadlock is also joined into one "~!~"-separated
 * string and appended to ddList, which grows across calls until freeTest replaces it. The single
 * measure is the count of new rows, or defValue when isPassive is set.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class SybDeadLockTest extends GenericTest {
	
	private String user;
	private String passwd;
	private String s_debug     = "false"; 
	private boolean isDebug    = false; 
	private String driver      = "com.sybase.jdbc4.jdbc.SybDriver";
	private static final int i_measureCount   = 1;
	/**
	 * Public and kept across calls: each entry holds the fourteen fields of one deadlock row in
	 * query column order, joined by "~!~".
	 */
	public ArrayList ddList = new ArrayList();
	/**
	 * Empty until a call has read at least one row; while it is empty, the query has no time
	 * filter and rows are not counted. It is compared as a string against ResolveTime inside the
	 * SQL text.
	 */
	private String prevTime = "";
	private String curTime = ""; 
	/**
	 * Reported instead of a count when isPassive is set, and also after a failed query in that
	 * mode.
	 */
	private double defValue = -5;
	private boolean isFirstTime = true;
	private String defaultCharSet       = "iso_1";
	private String charSet              = "";
	private String encryptPassword      = "false";
	/**
	 * Set when no usable charset was given; together with isFirstTime it makes computeMeasures
	 * look up the server's charset once, retrying on each call until the lookup returns a
	 * non-empty name.
	 */
	private boolean isCharsetProcNeeded = false;
	
	public SybDeadLockTest(String [] args) {
		super(args);
		setMeasureCount(i_measureCount);
		user = getValueForParam("user");
		passwd = getValueForParam("password");
		s_debug = getValueForParam("isdebug");
		
		try
		{
			// new Boolean(String) is true only for "true" in any case, so a null or other value
			// gives false without throwing.
			isDebug = (new Boolean(s_debug)).booleanValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			isDebug = false;
		}
		charSet = getValueForParam("charset");
		encryptPassword = getValueForParam("encrypt_password");
		// A blank, "NULL" or "none" charset falls back to iso_1 and marks the server's own charset
		// for lookup on the first measurement.
		if((charSet == null || charSet.trim().length() == 0) || charSet.equalsIgnoreCase("NULL") || 
				charSet.equalsIgnoreCase("none")){
			isCharsetProcNeeded = true ;
			charSet = defaultCharSet ;
		}
		// Only "y" or "yes", trimmed and in any case, turn on password encryption; null or
		// anything else becomes "false", the string form the driver property takes.
		if (encryptPassword != null && (encryptPassword.trim().equalsIgnoreCase("y") || encryptPassword.trim().equalsIgnoreCase("yes")))
			encryptPassword = "true" ;
		else  
			encryptPassword = "false" ;		
		
		if(isPassive){
			defValue = -5 ;
		}		
	}
	
	public void computeMeasures(Hashtable prevHash) {
		
		 // While the lookup yields nothing, the call returns before connecting and adds no
		 // measure, so the test stays silent until a charset is known.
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
		StringBuffer valueBuf = new StringBuffer();
		valueBuf.append(" Select DeadlockID,VictimKPID, ResolveTime, ObjectDBID, ObjectName, ");
		valueBuf.append(" RowNumber, HeldSPID, HeldKPID, HeldUserName, HeldCommand, " );
		valueBuf.append(" HeldLockType, WaitSPID, WaitKPID, WaitUserName, " );
		valueBuf.append(" WaitTime WaitTimeMillSec, WaitLockType ");
		valueBuf.append(" From monDeadLock  ");
		// Without a mark the whole table is read, but those rows are only used to find the newest
		// resolve time.
		if(prevTime!=null && prevTime.length() > 0) {
			valueBuf.append("  where ResolveTime > '"+prevTime+"'" );	
		}
		// Rows are ordered by ResolveTime on every run, the first too, so that the last row read
		// holds the newest time, which later becomes prevTime.
		valueBuf.append(" order by ResolveTime " );
		String sqlStmt = valueBuf.toString();
		boolean isrow = false;
		if(isDebug) System.out.println("["+this.getClass().getName()+"]-Query String ::: "+sqlStmt);
		
		if(conn == null) {
			System.out.println("Connection is null ");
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
		try
		{	
			String deadlockID       = "";
			String victimKPID       = "";	
			String resolveTime      = "";
			String objectDbid       = "";
			String objectName       = "";
			String rowNumber        = "";
			String heldSPID         = "";
			String heldKPID         = "";
			String heldUserName     = "";
			String heldCommand      = "";
			String heldLockType     = "";
			String waitSPID         = "";
			String waitKPID         = "";
			String waitUserName     = "";
			
			int count = 0;
			rs = stmt.executeQuery(sqlStmt);
			while (rs.next())
 			{
				isrow = true;
			    
			    deadlockID       = rs.getString(1);
			    victimKPID       = rs.getString(2);
				resolveTime      = rs.getString(3);
				objectDbid       = rs.getString(4);
				objectName       = rs.getString(5);
				rowNumber        = rs.getString(6);
				heldSPID         = rs.getString(7);
				heldKPID         = rs.getString(8);
				heldUserName     = rs.getString(9);
				heldCommand      = rs.getString(10);
				heldLockType     = rs.getString(11);
				waitSPID         = rs.getString(12);
				waitKPID         = rs.getString(13);
				waitUserName     = rs.getString(14);			    
			    
			    // Overwritten on each row; with the ascending order, the value left after the loop
			    // is the newest resolve time, and if no row comes back it keeps the previous
			    // call's value.
			    curTime = resolveTime;
			   		 
			    if(isDebug){
			    	System.out.println("["+this.getClass().getName()+"]- prevTime : "+prevTime);
			    	System.out.println("["+this.getClass().getName()+"]- ::: Query Output :::");
			   	    System.out.println("["+this.getClass().getName()+"]- deadlockID : "+deadlockID+"-victimKPID : "+victimKPID);
			   	    System.out.println("["+this.getClass().getName()+"]- resolveTime : "+resolveTime+"-objectDBID : "+objectDbid);
			   	    System.out.println("["+this.getClass().getName()+"]- objectName : "+objectName+"-rowNumber : "+rowNumber);
			   	    System.out.println("["+this.getClass().getName()+"]- heldSPID : "+heldSPID+"-heldKPID : "+heldKPID);			   	    
			   	    System.out.println("["+this.getClass().getName()+"]- heldUserName : "+heldUserName+"-heldCommand : "+heldCommand);
			   	    System.out.println("["+this.getClass().getName()+"]- heldLockType : "+heldLockType+"-waitSPID : "+waitSPID);
			   	    System.out.println("["+this.getClass().getName()+"]- waitKPID : "+waitKPID+"-waitUserName : "+waitUserName);
			    }
			     
			    // Rows from the first run are neither counted nor stored, because they are history
			    // from before monitoring began.
			    if(prevTime!=null && prevTime.length() > 0) {
				    count++;
				    StringBuffer ddebf = new StringBuffer();
			
					ddebf.append(deadlockID).append("~!~").append(victimKPID).append("~!~").append(resolveTime).append("~!~").append(objectDbid);
					ddebf.append("~!~").append(objectName).append("~!~").append(rowNumber).append("~!~").append(heldSPID).append("~!~").append(heldKPID);
					ddebf.append("~!~").append(heldUserName).append("~!~").append(heldCommand).append("~!~").append(heldLockType).append("~!~").append(waitSPID);
					ddebf.append("~!~").append(waitKPID).append("~!~").append(waitUserName);
					
					ddList.add(ddebf.toString());
					
				    if(isDebug) System.out.println("["+this.getClass().getName()+"]-DD List  : "+ddList);
							      	
			    }
 			}
			
			// On the first call with rows, isrow is true but count is 0, so 0 is reported; a later
			// call with no new rows also reports 0.
			ArrayList measureList = new ArrayList();
			if(isPassive){
			measureList.add(new Double(defValue));
			}
			else {
			if(isrow){
			Double data = new Double(count);
			measureList.add(data);
			if(isDebug) System.out.println("["+this.getClass().getName()+"]-Final MeasureList : "+measureList);
			}
			else {
				measureList.add(new Double(0));
			}
			}
		addNewMeasure(measureList);
		System.out.println(entity +" measureList :"+measureList);
		
		// The mark advances only after a successful read. If the first call found an empty table,
		// curTime is still empty, so the next call again reads without a filter and counts
		// nothing.
		prevTime = curTime ;
		
		}
		catch(Exception e) 
		{
			// prevTime is not advanced on this path, so the next call asks again from the same
			// mark.
			logToErrorFile("Error :"," SybDeadLockTest execute query ", e.toString());
			e.printStackTrace();
			if(isPassive){
					ArrayList measureList = new ArrayList();
					measureList.add(new Double(defValue));
					addNewMeasure(measureList);
			}
		}
		finally 
		{
			if (rs != null)
			{
				closeRs(rs);
				rs = null;
			}
			if (stmt != null)
			{
				closeStmt(stmt);
				stmt = null;
			}
			if (conn != null)
			{
				closeConn(conn);
				conn = null;
			}
		}
	}
	
	/**
	 * Replaces the list rather than clearing it, so anyone still holding the old list keeps its
	 * entries.
	 */
	public void freeTest() {
		ddList = new ArrayList();
	}
	
	/**
	 * Loads the driver class, connects to jdbc:sybase:Tds:host:port with the given login, charset
	 * and encryption setting, and turns autocommit off. Any failure is logged and gives null,
	 * which computeMeasures treats as a reason to skip this run.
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
	 * Close helpers called from the finally block in result set, statement, connection order; each
	 * catches its own errors so that one failed close does not stop the next.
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
	 * Runs two measurements five seconds apart: the first sets the time mark, and the second
	 * reports deadlocks resolved after it.
	 */
	public static void main(String[] args) {
		SybDeadLockTest  sdlt = new SybDeadLockTest(args);
		sdlt.computeMeasures(new Hashtable());
		try {
			Thread.sleep(5000);
		} catch(Exception e){}
		sdlt.computeMeasures(new Hashtable());
	}
}
