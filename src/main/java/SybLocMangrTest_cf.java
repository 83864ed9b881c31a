/*
 * Reports two deadlock-related configuration values for servers at version 15.7 or above.
 * debugComputeMeasures checks the version once and caches the result. It then calls the inherited
 * computeValues to fill datacoll and reads the deadlock checking period and the deadlock retries
 * from it, in that order.
 */
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class contains a measure which checks for configuration of LockMgr Test.
 */

public class SybLocMangrTest_cf extends SybConfigBase {

	private boolean isASE15Point7AndAbove=false;
    private boolean validCheckDone=false;
    private int msgLogCounter=0;

    /**
     * Constructor
     */
    public SybLocMangrTest_cf(String[] args) {
        super(args);

        setMeasureCount(measureCount);
        setConfigInfoTestFlag(false);// setting the config test flag to false.
    }

    /**
     * Populates the measure values
     * @param measurementHash This is the measure Hashtable
     */
    public void computeMeasures(Hashtable measurementHash) {
    	debugComputeMeasures(measurementHash,false);
    }
    
    public void debugComputeMeasures(Hashtable measurementHash, boolean isDebug) {
    	String methodName = "[ComputeMeasures]:";
    	try{
    		// An empty version ends the poll before validCheckDone is set, so the check repeats; a
    		// version that does not parse counts as 0.0 and so as unsupported.
    		if(!validCheckDone){
				String ver = this.getSybaseVersion(strDbHost, strDbPort, strUserName, strPassword, defaultCharSet, strEncryptPassword);
				System.out.println(entity+"aseEdition :"+ver);
				if(ver==null || ver.trim().length()<=0){
					logToErrorFile("Error  :", entity,"Failed to find version" +
							" for targetHost:" + targetHost +" reportingName :" + reportingName +" Port :" + portNo );
					return ;
				}
				double version=0.0;
				
				try { version = Double.parseDouble(ver); } catch(Exception exp) {}
				if(version>=15.7)isASE15Point7AndAbove=true;
				validCheckDone=true;
			}
			
			if(!isASE15Point7AndAbove){
				// log the unsupported-version message only every few polls
				if(msgLogCounter>3 || msgLogCounter==0){
				logToErrorFile("Info :", " SybLocMangrTest_cf support from Sybase ASE 15.7 onwards ",targetHost+" reportingName :" + reportingName);
				msgLogCounter=0;
			}
			msgLogCounter++;
				return ;
			}
    		
        	// If computeValues returns false, a configuration error is marked and no measures are
        	// added.
        	if(!computeValues()) {
				configError = true;
				return ;
			}
        	if(!datacoll.isEmpty()) {
        		ArrayList measureList = new ArrayList();
        		
        		
        		measureList.add ( checkNull ( (String) datacoll.get("deadlock checking period"), "Milliseconds") );
        		measureList.add ( checkNull ( (String) datacoll.get("deadlock retries"), null));				
        		this.printOut(methodName + "measureList::" + measureList);
        		// With isDebug true the list is only printed, not recorded.
        		if(!isDebug)this.addNewMeasure (measureList);
			}
        	
        	
        }  catch (Exception exc){
        	configError = true;
        	exc.printStackTrace();
        }
    }

    public static void main(String[] args) {
		Hashtable values = new Hashtable();
		SybLocMangrTest_cf lockMang = new SybLocMangrTest_cf(args);
		lockMang.computeMeasures(values);
		
	}

}
