/*
 * Reports a fixed set of component integration configuration values, but only for servers at
 * version 15.7 or above. debugComputeMeasures checks the server version once. It then calls the
 * inherited computeValues to fill datacoll and reads six named parameters from it in a fixed
 * order. computeMeasures calls it with debug off so that the list is recorded.
 */
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * Sybase config class to get the Integrated server configuration
 * info data, for Sybase Database Version 15.7 and above.
 */

public class SybIntServTest_cf extends SybConfigBase {
	
    private boolean isASE15Point7AndAbove=false;
    private boolean validCheckDone=false;
    private int msgLogCounter=0;

	public SybIntServTest_cf(String[] args) {
		super(args);
		setMeasureCount(measureCount);
		setConfigInfoTestFlag(false);// setting the config test flag to false.
	}

	@Override
	public void computeMeasures(Hashtable measurementHash) {
		debugComputeMeasures(measurementHash,false);
	}
	
	public void debugComputeMeasures(Hashtable measurementHash, boolean isDebug) {
		String methodName = "[computeMeasures] : ";
		
		try{				
			// The version is looked up once; an empty answer returns early without setting
			// validCheckDone, so the lookup repeats on the next poll.
			if(!validCheckDone){
			String ver = getSybaseVersion(strDbHost, strDbPort, strUserName, strPassword, defaultCharSet, strEncryptPassword);
			System.out.println(entity+"aseEdition :"+ver);
			if(ver==null || ver.trim().length()<=0){
				logToErrorFile("Error  :", entity,"Failed to find version" +
						" for targetHost:" + targetHost +" reportingName :" + reportingName +" Port :" + portNo );
				return ;
			}
			double version=0.0;
			
			try { 
				// A version string that does not parse leaves 0.0, which is treated as
				// unsupported.
				version = Double.parseDouble(ver); 
				
			} catch(Exception exp) {}
			if(version>=15.7)isASE15Point7AndAbove=true;
			validCheckDone=true;
			}
			
			if(!isASE15Point7AndAbove){
				// log the unsupported-version message only every few polls
				if(msgLogCounter>3 || msgLogCounter==0){
				logToErrorFile("Info :", " SybIntServTest_cf support from Sybase ASE 15.7 onwards ",targetHost+" reportingName :" + reportingName);
				msgLogCounter=0;
			}
			msgLogCounter++;
				return ;
			}
			
			if(!computeValues()) {
				configError = true;
				return ;
			}
			if(!datacoll.isEmpty()) {
				ArrayList measureList = new ArrayList();
				
				measureList.add ( checkNull ( (String) datacoll.get("cis bulk insert array size"), null) );
				measureList.add( checkNull( (String) datacoll.get("cis connect timeout"), "Seconds"));
				measureList.add( checkNull( (String) datacoll.get("cis cursor rows"), null));
				measureList.add( checkNull( (String) datacoll.get("cis idle connection timeout"), "Seconds") );
				measureList.add( checkNull( (String) datacoll.get("cis packet size"), null) );
				
				String cisrpc = checkNull( (String) datacoll.get("cis rpc handling"), null);
				// Any status other than "ON", including a missing value, is reported as DISABLED.
				if ("ON".equals( checkStatus(cisrpc, null) )) measureList.add("ENABLED");
				else measureList.add("DISABLED");
				
				this.printOut(methodName + "measureList::" + measureList);
				// In debug mode the list is only printed, not recorded.
				if(!isDebug)this.addNewMeasure (measureList);
			}
			
		} catch (Exception exc) {
			logMessage = methodName + "Error ";
			putErrorMessageToLogfile (logMessage);
			logMessage = "";
		}
	}

	public static void main(String args[]) {
		Hashtable values = new Hashtable ();
		SybIntServTest_cf intSer = new SybIntServTest_cf (args);
		intSer.computeMeasures(values);
	}

}
