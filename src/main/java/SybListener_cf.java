/*
 * Reports a listener's network type, host and port from syslisteners as three measures. When no
 * charset was configured, debugComputeMeasures first resolves one. It then opens a connection,
 * reads a single row, splits its address into host and port, and closes everything in finally.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

public class SybListener_cf extends SybConfigBase {

	private boolean isFirstTime = true;
	private String versionQuery = "";

	//Constructor
	public SybListener_cf(String[] args) 
	{
		super(args);

		// set the measureCount as size of the List.
		setMeasureCount(measureCount);
		setConfigInfoTestFlag(false);// setting the config test flag to false.
		versionQuery = "select top 1 * from syslisteners";
	}

	public void computeMeasures(Hashtable measurementHash) {
		debugComputeMeasures(measurementHash,false);
	}

	/**
	 *  <p>
	 *  This is the base method which compute the measure.
	 *  </p>
	 */    
	public void debugComputeMeasures(Hashtable measurementHash,  boolean isDebug) 
	{
		String methodName = "[computeMeasures] : ";

		// A failed charset lookup ends the poll with no measures; isFirstTime stays true, so the
		// lookup is retried next time.
		if(isCharsetProcNeeded && this.isFirstTime){
			String charSetName = this.getCharSetName(this.strDbHost, this.strDbPort,this.strUserName,this.strPassword,this.strCharSet,this.strEncryptPassword);
			if(charSetName==null || charSetName.length()<=0){isFirstTime=true; return;}
			else defaultCharSet=charSetName;
			isFirstTime=false;
		}	

		SybConnection con = null;
		SybStatement stmt = null;
		ResultSet rs = null;

		try{
			con = getConnection(strDbHost, strDbPort, strUserName, strPassword, defaultCharSet, strEncryptPassword);
			if(con==null){
				logToErrorFile("Error  :", entity,"Connection is null targetHost:" + targetHost +" reportingName :" + reportingName +" Port :" + portNo );
				return ;
			}

			try{stmt = (SybStatement)con.createStatement(); }catch(Exception e){e.printStackTrace();closeConn(con);return;}

			rs = stmt.executeQuery(versionQuery);

			String net_type="", address_info="", spare1="", spare2="";
			
			// The query returns at most one row; with none, both fields stay empty and all three
			// measures become "-".
			while(rs.next()) {
				net_type = rs.getString("net_type");
				address_info = rs.getString("address_info");
			}
			
			// address_info holds host and port separated by a space
			net_type = net_type==null || net_type.trim().length() == 0 ? "-" : net_type.trim();
			// address_info is split at its first space: "dbhost 5000" gives host "dbhost" and port
			// "5000". A null, blank or space-free value gives "-" for both.
			String tmpHost = address_info == null || address_info.trim().length() <= 0 || address_info.indexOf(" ") <= -1 ? "-" : 
				address_info.substring(0, address_info.indexOf(" ")).trim();
			String tmpPort = address_info == null || address_info.trim().length() <= 0 || address_info.indexOf(" ") <= -1 ? "-" : 
				address_info.substring(address_info.indexOf(" ")).trim();
			
			
			ArrayList measureList = new ArrayList();
			measureList.add(net_type);
			measureList.add(tmpHost);
			measureList.add(tmpPort);
			
			this.printOut(methodName + "measureList::" + measureList);
			// Debug mode prints the list without recording it.
			if(!isDebug)this.addNewMeasure (measureList);
			
		} catch (Exception exc) {
			configError = true;
			exc.printStackTrace();
		} finally {
			closeRs(rs);
			closeStmt(stmt);
			closeConn(con);
		}
	}

	public static void main(String[] args) {
		Hashtable values = new Hashtable();
		SybListener_cf l = new SybListener_cf(args);
		l.computeMeasures(values);
	}
}
