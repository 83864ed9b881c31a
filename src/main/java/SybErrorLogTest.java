/*
 * Polls the server's monErrorLog table on each call to computeMeasures and reports how many new
 * entries fall into three severity bands, plus their sum. It also appends each banded entry's
 * fields to a list for its band. The constructor reads connection and option parameters.
 * computeMeasures may first resolve a character set once, then opens a fresh connection through
 * getConnection, runs the query and closes the result set, statement and connection in finally.
 * The prevTime field carries the server clock from one poll to the next so that each poll only
 * sees newer rows, and freeTest empties the three lists.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class SybErrorLogTest extends GenericTest {

	public String user;
	public String passwd;
	public String s_debug="false";
	private boolean isDebug=false;
	private String driver="com.sybase.jdbc4.jdbc.SybDriver";
	/**
	 * Matches the four values computeMeasures adds: the three band counts followed by their total.
	 */
	private static final int i_measureCount=4;
	/**
	 * Server time (getdate) read on the previous poll; it stays empty until a poll returns at
	 * least one row, and while it is empty no rows are counted.
	 */
	private String prevTime="";
	/**
	 * Value reported for all four measures when a passive-mode poll fails; the constructor changes
	 * it to -5 in passive mode.
	 */
	private double defValue=-1;
	/**
	 * Each entry is one row's fields joined with "~!~"; the lists keep growing across polls until
	 * freeTest replaces them.
	 */
	public ArrayList ddSeverity10To16List = new ArrayList();
	public ArrayList ddSeverity17To18List = new ArrayList();
	public ArrayList ddSeverity19To26List = new ArrayList();
	/**
	 * Stays true until a charset name has been resolved, so a failed lookup is retried on the next
	 * poll.
	 */
	private boolean isFirstTime=true;
	private String defaultCharSet="iso_1";
	private String charSet="";
	private String encryptPassword="false";
	/**
	 * Set only when no usable charset parameter was given, so the server's charset must be looked
	 * up before connecting.
	 */
	private boolean isCharsetProcNeeded = false;

    
	//Constructor
	public SybErrorLogTest(String[] args)
	{
		super(args);
		// set the measureCount as size of the List.
		setMeasureCount(i_measureCount);
		user=getValueForParam ("user");
		passwd=getValueForParam ("password");
		s_debug=getValueForParam ("isdebug");
		try {
			// Boolean parsing yields true only for "true" in any case; a missing parameter gives
			// false.
			isDebug=new Boolean(s_debug).booleanValue();
		}catch(Exception e){
			e.printStackTrace();
			isDebug=false;
		}
		charSet = getValueForParam("charset");
		encryptPassword = getValueForParam("encrypt_password");
		// A blank, "NULL" or "none" charset falls back to iso_1 for now and flags a server lookup
		// on the first poll.
		if(charSet==null || charSet.trim().length()==0 || charSet.equalsIgnoreCase("NULL") || charSet.equalsIgnoreCase("none")){
			isCharsetProcNeeded=true;
			charSet = defaultCharSet ;
		}
		// Normalizes the flag for the driver property: "y" or "yes" (trimmed, any case) become
		// "true", and anything else, including null, becomes "false".
		if(encryptPassword!=null && (encryptPassword.trim().equalsIgnoreCase("y") || encryptPassword.trim().equalsIgnoreCase("yes")))encryptPassword="true";else encryptPassword="false";
		if(isPassive)defValue=-5;
    }

    public void computeMeasures(Hashtable measurementHash) {

    	// Resolve the charset once; if the lookup returns nothing, the poll ends without measures
    	// and is tried again next time.
    	if(isCharsetProcNeeded && isFirstTime){
    		String charSetName = SybDbStats.getCharSetName(targetHost,portNo,user,passwd,charSet,encryptPassword,driver,false);
    		System.out.println(" charSetName :"+charSetName); 
    		if(charSetName==null || charSetName.length()<=0){isFirstTime=true; return;}
    		else charSet=charSetName;
    		isFirstTime=false;
    	}
    	
        // A new connection is opened for each poll; it is null if getConnection failed, and in
        // that case the method returns below.
        SybConnection Conn = getConnection (targetHost,portNo,user,passwd,charSet,encryptPassword);
        SybStatement SQLStmt = null;
        ResultSet errorLogResult = null;

        StringBuffer selectStr = new StringBuffer();
        selectStr.append(" select SPID, KPID, ");
        selectStr.append("  EngineNumber, ErrorNumber ");
        selectStr.append(", Severity, State, Time ");
        selectStr.append(", getdate() as cur_date ");
        selectStr.append(", ErrorMessage from monErrorLog ");

        // only fetch entries logged after the previous poll
        if(prevTime!=null && prevTime.length()>0){selectStr.append(" where Time > '"+prevTime+"' ");}
        
        // On the first poll prevTime is empty, so the query reads the whole log only to learn the
        // current server time.
        String query = selectStr.toString();
        if(isDebug)System.out.println("["+ this.getClass().getName()+"]-Query String ::: "+query);

        if (Conn!=null){
        	try{
	            SQLStmt = (SybStatement) Conn.createStatement ();
        	}catch(Exception e){
        		e.printStackTrace();
        		if(Conn!=null)closeConn(Conn);
        		return;        		
        	}
        }else{
        	return;
        }
        try{

            // curTime keeps the value from the last row read, and that value becomes the next
            // prevTime.
            String spid="", kpid="", engNum="", errNum="", i_severity="", state="", time="", curTime="", errMsg="";
            int  i_severity_int =0;
            double count10To16 = 0;
            double count17To18 = 0;
            double count19To26 = 0;
            
            errorLogResult = SQLStmt.executeQuery (query);
            
            while(errorLogResult.next()) {

            	spid = errorLogResult.getString(1);
            	kpid = errorLogResult.getString(2);
                engNum = errorLogResult.getString(3);
                errNum = errorLogResult.getString(4);
                i_severity_int = errorLogResult.getInt(5);
                state = errorLogResult.getString(6);
                time = errorLogResult.getString(7);
                curTime = errorLogResult.getString(8);
                errMsg = errorLogResult.getString(9);
                // Example: spid 12, kpid 34, engine 0, error 1105, severity 17 and state 2 give
                // "12~!~34~!~0~!~1105~!~17~!~2~!~<time>~!~<message>".
                String tempStr = spid+"~!~"+kpid+"~!~"+engNum+"~!~"+errNum+"~!~"+i_severity_int+"~!~"+state+"~!~"+time+"~!~"+errMsg;
                if(isDebug){
                	System.out.println("["+ this.getClass().getName()+"]- ::: Query Output :::");
                	System.out.println("["+ this.getClass().getName()+"]- spid : "+spid+"-kpid : "+kpid);
                	System.out.println("["+ this.getClass().getName()+"]- engNum : "+engNum+"-errNum : "+errNum);
                	System.out.println("["+ this.getClass().getName()+"]- i_severity : "+i_severity_int+"-state : "+state);
                	System.out.println("["+ this.getClass().getName()+"]- time : "+time+"-curTime : "+curTime+"-errMsg : "+errMsg);
                }

              // Rows from the baseline poll (prevTime empty) are neither counted nor listed.
              // Severities outside 10 to 26 are skipped too: for severities 11, 17, 20 and 5 the
              // counts are 1, 1 and 1, with a total of 3.
              if(prevTime!=null && prevTime.length()>0){
            	if (i_severity_int>=10 && i_severity_int<=16){
            		count10To16 ++ ;
            		ddSeverity10To16List.add(tempStr);

            	}else if (i_severity_int>=17 && i_severity_int<=18) {
            		count17To18++;
            		ddSeverity17To18List.add(tempStr);

            	}else if (i_severity_int>=19 && i_severity_int<=26){
            		count19To26++;
            		ddSeverity19To26List.add(tempStr);
            	}
              }
          }//while loop

          // With no rows, curTime is still empty and prevTime keeps its old value, so the next
          // poll uses the same cut-off.
          if(curTime.length()>0)prevTime=curTime;
          if(isDebug) {
          	System.out.println("["+ this.getClass().getName()+"]-ddSeverity10To16List ===>"+ddSeverity10To16List);
          	System.out.println("["+ this.getClass().getName()+"]-ddSeverity17To18List ===>"+ddSeverity17To18List);
          	System.out.println("["+ this.getClass().getName()+"]-ddSeverity19To26List ===>"+ddSeverity19To26List);
          }
          
          
          ArrayList measureList = new ArrayList ();
          
          // adding the measure values in the seq of properties as desk.comp.
          measureList.add(new Double(count10To16));
          measureList.add(new Double(count17To18));
          measureList.add(new Double(count19To26));
          measureList.add(new Double(count10To16+count17To18+count19To26));

          if(isDebug)System.out.println("["+ this.getClass().getName()+"]-Final MeasureList ===>" + measureList);
          
          // set sample values at the end of the computeMeasures method
          addNewMeasure (measureList);

          }catch(Exception e){
        	logToErrorFile("Error :", "SybErrorLogTest Execute Query ",e.toString());
        	e.printStackTrace();
        	// Only passive mode reports a placeholder sample on failure; otherwise a failed poll
        	// adds no measures.
        	if(isPassive){
    	    	ArrayList measureList = new ArrayList();
    	    	measureList.add(new Double(defValue));
    	    	measureList.add(new Double(defValue));
    	    	measureList.add(new Double(defValue));
    	    	measureList.add(new Double(defValue));
    	    	addNewMeasure (measureList);
    	    }
          }finally{
              // Resources are closed in reverse order of opening, whether the query succeeded or
              // threw.
              if (errorLogResult != null) closeRs(errorLogResult);
              if (SQLStmt != null) closeStmt(SQLStmt);
              if (Conn != null) closeConn(Conn);
          }//finally
    }//computeMeasures

    /**
     * Starts fresh lists; the counts are unaffected because they are rebuilt on each poll.
     */
    public void freeTest(){
    	ddSeverity10To16List = new ArrayList();
    	ddSeverity17To18List = new ArrayList();
    	ddSeverity19To26List = new ArrayList();
    }

    private SybConnection getConnection (String targetHost, String portNo, String user, 
            String passwd, String defaultDatabase, String encrptPass) {
    	SybConnection connection = null;
        try
        {
        	// Loads the driver class by name so that DriverManager can find a driver for the
        	// jdbc:sybase:Tds URL.
        	Class.forName(driver);
        	String dbURL = "jdbc:sybase:Tds:"+targetHost+":"+portNo;
        	
            Properties connectionProps = new Properties();
            connectionProps.put("user", user);
            connectionProps.put("password", passwd);
            // The value passed as defaultDatabase is the character set chosen in computeMeasures,
            // sent as the charset connection property.
            connectionProps.put("charset", defaultDatabase);
            
        	connectionProps.put("IS_CLOSED_TEST", "INTERNAL");   
        	connectionProps.put("REPEAT_READ","false");
        	
        	connectionProps.put("ENCRYPT_PASSWORD",encrptPass);
            
            connection = (SybConnection)DriverManager.getConnection(dbURL, connectionProps);
            connection.setAutoCommit(false);
            
       } catch (Exception exc) {
        	logToErrorFile("Error :", "SybErrorLogTest Exception while Connection ",exc.toString());
            exc.printStackTrace();
            // Any failure while loading, connecting or configuring is logged and returns null, and
            // the caller then skips the poll.
            connection = null;
        }

        return connection;
    }


    /**
     * Close failures, including Errors, are printed and swallowed so the remaining cleanup steps
     * still run.
     */
    private void closeConn(SybConnection Conn){
        if (Conn != null) {
	        try{
	            Conn.close ();
	            Conn = null;
	        }catch(Exception exp){
	        	exp.printStackTrace();
	        }catch(Throwable exp){
	        	exp.printStackTrace();
	        }

        }
    }

    private void closeStmt(SybStatement stmt){
        if (stmt != null) {
	        try{
	            stmt.close();
	            stmt = null;
	        }catch(Exception exp){
	        	exp.printStackTrace();
	        }catch(Throwable exp){
	        	exp.printStackTrace();
	        }
        }
        
    }


    /**
     * Unlike the other close helpers, this one discards failures without printing them.
     */
    private void closeRs(ResultSet rs){
        if (rs != null) {
	        try{
	            rs.close();
	            rs = null;
	        }catch(Exception exp){
	        }
        
        }
    }

	/**
	 * Runs a single poll with the command-line arguments as parameters.
	 */
	public static void main(String[] args) {
		Hashtable valObj = new Hashtable();

		SybErrorLogTest sybErrorLog = new SybErrorLogTest(args);
		sybErrorLog.computeMeasures(valObj);
		
	}

}
