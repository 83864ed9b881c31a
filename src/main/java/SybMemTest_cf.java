import java.util.ArrayList;
import java.util.Hashtable;

/********************************************************************
 * 1. take the startup parameters i.e. target host, target port, 
 *    user name, password, real host etc.
 * 2. This Bmc block gives output for memory related configuration.
 * 3. This Bmc block takes the following parameters as input.
 * 4.  1) Target Host 
 * 	   2) Target Port
 * 	   3) User Name
 * 	   4) Encryption Password
 * 	   5) CharSet
 * 	   6) Password
 * 5. This bmc gives output as
 * 	   1) Additional Network Memory
 * 	   2) Allocate max shared memory
 * 	   3) Dynamic allocation on demand
 * 
 * 
 *******************************************************************/
public class SybMemTest_cf extends SybConfigBase
{
	// Flag indicates its a valid version or not.
	private boolean isASE15Point7AndAbove = false;	
	// Flag indicates whether any valid check has been done or not.
	private boolean validCheckDone = false;
	// Keeps track of how many times supported message logged in errorlog.
	// So that redundant message should not be logged time again.
	private int msgLogCounter = 0;
	
	/**
   * Constructor
   */
  public SybMemTest_cf(String args[]){
    super(args);
    setMeasureCount(measureCount);
    // overriding config info flag
    setConfigInfoTestFlag(false);
  }
	
  public void computeMeasures(Hashtable measureHash){
    debugComputeMeasures(measureHash,false);
  }
  
  public void debugComputeMeasures(Hashtable measureHash, boolean isTest){
	  
    String logMsg = "[ComputeMeasures]:";
    String strVal = null;
    
    try{
    	// checking for valid version
		if(!validCheckDone){
			// The version is checked once; a failed lookup returns without marking the check done,
			// so it is retried on the next run.
			String aseEdition = getSybaseVersion(strDbHost,strDbPort,strUserName,strPassword,defaultCharSet,strEncryptPassword);
			System.out.println(entity+ "aseEdition :" + aseEdition);
			if(aseEdition == null || aseEdition.trim().length() <= 0){
				logToErrorFile("Error  :", entity,"Failed to find version for targetHost:"+targetHost+" reportingName :"+ reportingName + " Port :"+ portNo);
				return ;
			}else{
				double aseVer = 0;
				try
				{	aseVer = Double.parseDouble(aseEdition);
				}catch(Exception ex)
				{	aseVer=0;
				}
				// only ASE 15.7 and above is supported
				if(aseVer >= 15.7){
					isASE15Point7AndAbove = true;
				}
				validCheckDone = true;
			}			
			
		}
		if(!isASE15Point7AndAbove){
			// Logs on the first skipped run and then on every fourth, e.g. runs 1, 5, 9, to keep
			// repeats out of the error log.
			if(msgLogCounter > 3 || msgLogCounter == 0){
				logToErrorFile("Info :", " SybMemTest_cf support from Sybase ASE 15.7 onwards ", targetHost + " reportingName :"+ reportingName);
				msgLogCounter = 0;
    		}
    		msgLogCounter++;
    		return ;
		}
		
		// A failed collection marks the config as erroneous and produces no measures.
		if(!computeValues()){ // computeValues returns false and there is an error
    		configError = true;
    		return ;
    	}
    	
    	if(!datacoll.isEmpty()){
    		// If additional param is inserted, we should set it at the last of arraylist.
    		// Start setting it according to output param
			ArrayList measureList = new ArrayList();
			
			
			// Measure order is fixed: network memory in bytes, then the two on/off settings; any
			// new output goes at the end.
			measureList.add(checkNull((String)datacoll.get("additional network memory"),"Bytes"));
			strVal = (String)datacoll.get("allocate max shared memory");
			measureList.add(checkStatus(checkNull(strVal, null), null));
			strVal = (String)datacoll.get("dynamic allocation on demand");
			measureList.add(checkStatus(checkNull(strVal, null), null));
			
			printOut(logMsg+"measureList::"+measureList);
			
			// In test mode the list is printed only, not added as a measure.
			if(!isTest){
    			addNewMeasure(measureList);
    		}
			
		}
    }
    catch(Exception ex){
    	configError = true;
    	ex.printStackTrace();
    }
		
  }
  
  /**
	 * This function is a main function useful in debugging
	 * this test class.
	 */
	public static void main(String s[])
	{
		Hashtable h = new Hashtable();
		SybMemTest_cf comTest = new SybMemTest_cf(s);		
		comTest.computeMeasures(h);	
		}
}
