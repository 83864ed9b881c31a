/*
 * Reports the license details stored in the monLicense table as twelve text measures, for servers
 * at version 15.7 or above. When no charset was configured, debugComputeMeasures first resolves
 * one. It then checks the server version once, opens a connection and reads the table, and closes
 * the result set, statement and connection in finally. Both the charset and version results are
 * cached in fields, so later polls go straight to the query.
 */
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybStatement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

public class SybLicense_cf extends SybConfigBase {

	private boolean isFirstTime = true;
	/**
	 * This class's own charset field, replaced by the server's charset name once that has been
	 * resolved; the version lookup and the connection both use it.
	 */
	private String defaultCharSet = "iso_1";
	private String licenseQuery = "";
	private boolean isASE15Point7AndAbove=false;
	private boolean validCheckDone=false;
	private int msgLogCounter=0;

	//Constructor
	public SybLicense_cf(String[] args) 
	{
		super(args);

		// set the measureCount as size of the List.
		setMeasureCount(measureCount);
		setConfigInfoTestFlag(false);// setting the config test flag to false.
		licenseQuery = "select * from monLicense";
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

		// If the charset must be looked up and the lookup returns nothing, the poll ends without
		// measures and the lookup is retried next time.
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
			if(!validCheckDone){
				String ver = this.getSybaseVersion(strDbHost, strDbPort, strUserName, strPassword, defaultCharSet, strEncryptPassword);
				System.out.println(entity+"aseEdition :"+ver);
				// An empty version returns before validCheckDone is set, so the version is fetched
				// again on the next poll.
				if(ver==null || ver.trim().length()<=0){
					logToErrorFile("Error  :", entity,"Failed to find version" +
							" targetHost:" + targetHost +" reportingName :" + reportingName +" Port :" + portNo );
					return ;
				}
				double version=0.0;
				
				// A version that does not parse stays 0.0 and is treated as below 15.7.
				try { version = Double.parseDouble(ver); } catch(Exception exp) {}
				if(version>=15.7)isASE15Point7AndAbove=true;
				validCheckDone=true;
			}
			
			if(!isASE15Point7AndAbove){
				// log the unsupported-version message only every few polls
				if(msgLogCounter>3 || msgLogCounter==0){
				logToErrorFile("Info :", " SybLicense_cf support from Sybase ASE 15.7 onwards ",targetHost+" reportingName :" + reportingName);
				msgLogCounter=0;
			}
			msgLogCounter++;
				closeConn(con);
				return ;
			}
			
			// A connection is opened only after the version check passes; the returns inside this
			// try still run the finally block.
			con = getConnection(strDbHost, strDbPort, strUserName, strPassword, defaultCharSet, strEncryptPassword);
			if(con==null){
				logToErrorFile("Error  :", entity,"Connection is null targetHost:" + targetHost +" reportingName :" + reportingName +" Port :" + portNo );
				return ;
			}

			try{stmt = (SybStatement)con.createStatement(); }catch(Exception e){e.printStackTrace();closeConn(con);return;}

			ArrayList measureList = new ArrayList();
			
			rs = stmt.executeQuery(licenseQuery);
			
			String logicalID="", memberID="", keyName="", keyDescription="", publisher="", licenseType = "";
			String version="", attributes="", attributeValues="", enableDate="", endDate="", additionalInfo="";
			
			
			// Columns are read by position 1 to 12, and only the last row's values survive the
			// loop; with no rows every variable stays an empty string.
			while(rs.next()) {
				logicalID = rs.getString(1);
				memberID = rs.getString(2);
				keyName = rs.getString(3);
				keyDescription = rs.getString(4);
				publisher = rs.getString(5);
				licenseType = rs.getString(6);
				version = rs.getString(7);
				attributes = rs.getString(8);
				attributeValues = rs.getString(9);
				enableDate = rs.getString(10);
				endDate = rs.getString(11);
				additionalInfo = rs.getString(12);
			}
			
			// Each value passes through checkNull, and the measures are then added in the query's
			// column order.
			logicalID =  checkNull(logicalID, null); 
			memberID =  checkNull(memberID, null);
			keyName =  checkNull(keyName, null);
			keyDescription = checkNull (keyDescription, null);
			publisher = checkNull (publisher, null);
			licenseType = checkNull (licenseType, null);
			version = checkNull (version, null);
			attributes = checkNull (attributes, null);
			attributeValues = checkNull (attributeValues, null);
			enableDate = checkNull (enableDate, null);
			endDate = checkNull (endDate, null);
			additionalInfo = checkNull (additionalInfo, null);
			
			measureList.add(logicalID);
			measureList.add(memberID);
			measureList.add(keyName);
			measureList.add(keyDescription);
			measureList.add(publisher);
			measureList.add(licenseType);
			measureList.add(version);
			measureList.add(attributes);
			measureList.add(attributeValues);
			measureList.add(enableDate);
			measureList.add(endDate);
			measureList.add(additionalInfo);
			
			
			this.printOut(methodName + "measureList::" + measureList);
			if(!isDebug)this.addNewMeasure (measureList);
			
		} catch (Exception exc) {
			// Any failure while querying or reading marks a configuration error and adds no
			// measures.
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
		SybLicense_cf l = new SybLicense_cf(args);
		l.computeMeasures(values);
		
	}

}
