/*
 * Reports two configuration values of the deadlock pipe, whether it is on and its maximum message
 * count, for servers at version 15.7 or above. The server version is fetched once and the outcome
 * is cached in isASE15Point7AndAbove. For lower versions no measure is added, and an info message
 * is logged periodically. The values are read from datacoll after computeValues returns true.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class SybDeadlockTest_cf  extends SybConfigBase {
	
	private boolean isASE15Point7AndAbove = false;
	private boolean validCheckDone        = false;
	/**
	 * Counts calls skipped on older servers, so that the info message is spaced out.
	 */
	private int  msgLogCounter            = 0;
	
	public SybDeadlockTest_cf(String [] args) {
		super(args);
		setMeasureCount(measureCount);
		setConfigInfoTestFlag(false);
	}

	public void computeMeasures(Hashtable prevHash) {
		debugComputeMeasures(prevHash,false);
	}
	/**
	 * Does the work of computeMeasures(); in debug mode the measures are
	 * printed but not added.
	 */
	public void debugComputeMeasures(Hashtable prevHash, boolean debugMode) {
		String logSignature = "[ComputeMeasures]:";
		
		try {
			
		if(!validCheckDone){
			// An empty version leaves validCheckDone false, so the lookup is tried again on the
			// next call.
			String aseEdition = getSybaseVersion(strDbHost, strDbPort, strUserName, strPassword, defaultCharSet, strEncryptPassword) ;
			System.out.println(entity + "aseEdition :"+aseEdition);
			if(aseEdition == null || aseEdition.trim().length() <= 0) {
				logToErrorFile("Error  :",entity ,"Failed to find version for targetHost:"+targetHost +" reportingName :"+reportingName +" Port :"+portNo);
				return ;
			}
			double version = 0.0 ;
			
			try{
			    // A version that does not parse becomes 0.0 and counts as below 15.7, while "15.7"
			    // or "16.0" passes.
			    version = Double.parseDouble(aseEdition);
			}catch(Exception e) {version = 0.0 ;}
		
			if(version >= 15.7){
				isASE15Point7AndAbove = true;
			}
			
			validCheckDone = true ;
		}
		
		if(isASE15Point7AndAbove) {
			if(computeValues()){
				String key = null;
				if (!datacoll.isEmpty()) {
					ArrayList measures = new ArrayList();
					key = "deadlock pipe active";
					String deadlockPipeActive = (String)datacoll.get(key);
					deadlockPipeActive = (String)checkNull(deadlockPipeActive,null);
					deadlockPipeActive = (String)checkStatus(deadlockPipeActive,null);
					
					// Anything other than exactly "ON", null included, is reported as "NO".
					if("ON".equals(deadlockPipeActive))
						measures.add("YES");
					else
						measures.add("NO");
					
					key = "deadlock pipe max messages";
					String deadlockPipeMaxMessages = (String)datacoll.get(key);
					deadlockPipeMaxMessages = (String)checkNull(deadlockPipeMaxMessages, null);
					
					measures.add(deadlockPipeMaxMessages);
					printOut(logSignature+"measureList::"+measures);
					if (!debugMode)			
						addNewMeasure(measures);
				}
			} else{
				// Marks the collection as failed, as the catch below also does for any exception.
				configError = true ;
				return ;
			}
		}
		else{
			// Logs on the first call and then on every fourth: the counter runs 1, 2, 3, 4, and at
			// 4 it logs and starts again at 1.
			if(msgLogCounter > 3 || msgLogCounter == 0) {
				logToErrorFile("Info :"," SybDeadlockTest_cf support from Sybase ASE 15.7 onwards ", targetHost + " reportingName :"+ reportingName);
				msgLogCounter = 0;
			}
			msgLogCounter ++;
			return;
		}
		
		} catch (Exception e) {
			configError = true ;
			e.printStackTrace();
		}
	}	
	
	public static void main(String[] args) {
		Hashtable ht = new Hashtable();					
		SybDeadlockTest_cf sdtcf = new SybDeadlockTest_cf(args);
		sdtcf.computeMeasures(ht);
	}
}
