/*
 * Measures CPU and memory use of the processes behind each configured name for one database
 * instance, and reports three values per name: process count, CPU percentage and memory
 * percentage. The constructor parses the options into parallel names and patterns arrays and loads
 * the host figures. executeTest then reads process data either from the glance helper or from the
 * output lines of the egoraprocess_check command. Each process is matched against every pattern
 * and summed into the count, cpu and memory arrays, which are scaled and written to the result
 * sets under one key per name. Detail lines of processes that did not match a name are kept in
 * ddProcessHash under that name, then dropped for names that had a match.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OraProcessTest extends EgTest {
    /**
     * Number of name:pattern entries; sets the length of every per-name array below.
     */
    private int listLength = 0;
    private double[] cpuUtil;
    private double[] memUtil;
    private int[] countProcesses;
    ArrayList list = new ArrayList();
    private String [] names;
    private String [] patterns;
    /**
     * Column indices for the three output values, matching the numOutputFields of 3 set in the
     * constructor.
     */
    private static int countProcessesIndex = 0;
    private static int cpuUtilIndex = 1;
    private static int memUtilIndex = 2;
    private int countProcess = 0;
    private String sidName ;
    private int ramSize = -1;
    /**
     * Static, so the processor count is shared by all instances; the constructor loads it only
     * while it is negative, and executeTest reloads it on each run.
     */
    private static int numProcessors = -1;
    /**
     * Value reported for a name with no matching process in passive mode: -5 when isPassive, else
     * 0.
     */
    int defValue = 0;
    private static int pageSize = EgInstallInfo.pageSize;
    private boolean isGlance = false;
    /**
     * Maps a configured name to an ArrayList of fieldSep-joined detail lines from processes that
     * did not match that name's pattern.
     */
    public Hashtable ddProcessHash = new Hashtable();
    /**
     * Static separator for detail lines, loaded once from EgTesterInfo; syncLock guards that first
     * load.
     */
    private static String fieldSep = "";
    private static String syncLock = new String("x");
    EgUtilities egutil = null;
    public static void main( String args[] ) {
		new OraProcessTest(args).executeTest();
    }
    public OraProcessTest(String args[]){
		super(args);
		numOutputFields = 3;
		// With fewer than eight arguments the constructor returns here, before the per-name arrays
		// are created.
		if ( args.length < 8 ) {
			System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
			return;
		}
		for (int i=0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-host")){
				// parse host name
				i++;
				if ( i < args.length ) {
					targetHost = args[i];
				}else {
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
			}else if (args[i].equalsIgnoreCase("-port")){
				// parse port number
				i++;
				if ( i < args.length ) {
					portNo = args[i];
				}else {
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
			}else if (args[i].equalsIgnoreCase("-sid") || args[i].equalsIgnoreCase ("-info")){
				i++;
				if ( i < args.length ) {
					sidName = args[i];
					sid = sidName;
				}else {
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
			}else if (args[i].equalsIgnoreCase("-process")){
				// Process pattern
				i++;
				if ( i < args.length ) {
					// One -process value can hold several name:pattern entries separated by '#',
					// so "a:x#b:y" adds two entries.
					StringTokenizer st = new StringTokenizer (args[i], "#");
					int numTokens = st.countTokens ();
					for (int j = 0;  j < numTokens; j++) {
						list.add (st.nextToken ());
					}
				}else {
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
			} else if (args[i].equalsIgnoreCase("-useGlance")){ //  run glance tests to get the info
				i++;
				if(i < args.length) {
					String str = args[i];
					if(str != null) {
						str = str.trim();
						// Empty, null or none leaves glance off; only true, yes or y turns it on,
						// and any other value also leaves it off.
						if(str.length() <= 0 || str.equalsIgnoreCase("null") || str.equalsIgnoreCase("none")) {
							// glance stays disabled
						}
						else if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("y"))
						{
							isGlance = true;
						}
					}
				}
			}
		}
		listLength = list.size ();
		names = new String [listLength];
		patterns = new String [listLength];
		countProcesses = new int [listLength];
		cpuUtil = new double [listLength];
		memUtil = new double [listLength];
		StringTokenizer st = null;
		// Each entry must contain a ':' followed by a pattern, or the second nextToken throws
		// NoSuchElementException.
		for (int i = 0; i < listLength; i++) {
			st = new StringTokenizer ( (String)list.get (i),":");
			names [i] = st.nextToken();
			patterns [i] = st.nextToken();
		}
		if (isPassive) {
			defValue = -5;
		}else {
			defValue = 0;
		}
		if (numProcessors < 0) {
			numProcessors = EgInstallInfo.numProcessors();
		}
		if (ramSize < 0) {
			ramSize = EgInstallInfo.findRamSize();
		}
		// Double-checked load: the second check inside the lock stops two constructors from both
		// loading the separator.
		if (fieldSep.length () == 0) {
			synchronized (syncLock) {
			if (fieldSep.length () == 0) {
				EgTesterInfo teInfo = new EgTesterInfo ("agent");
				fieldSep = teInfo.getDDSeparator1 ();
			}
			}
		}
		egutil = EgUtilities.createInstance();
    }
    @Override
    public boolean executeTest(){
		initTest();
		if (isGlance) {
			return getResultsFromGlance ();
		}
		// Counters are zeroed each run because the arrays persist across executeTest calls.
		for (int i = 0; i < listLength; i++) {
			countProcesses[i] = 0;
			cpuUtil[i] = 0.0;
			memUtil [i] = 0.0;
		}
		String command = "egoraprocess_check";
		try {
			numProcessors = EgInstallInfo.numProcessors ();
			ArrayList aListCmdOut = egutil.getExecOutputLines(command);
			System.out.println(entity+":aListCmdOut::"+aListCmdOut);
			// The output is expected as two lists, standard output and standard error; any other
			// shape skips parsing, so every name is reported with a zero count.
			if((aListCmdOut!=null) && (aListCmdOut.size()==2)){
				ArrayList aout = (ArrayList)aListCmdOut.get(0);
				ArrayList aerr = (ArrayList)aListCmdOut.get(1);
				System.out.println(entity+":aout::"+aout);
				System.out.println(entity+":aerr::"+aerr);
			String line = "";
			for(int i = 0; i < aout.size(); i++){
				line = (String)aout.get(i);
				// Skips the header line that starts with USER.
				if( line.startsWith("USER") ){
					continue;
				}
				StringTokenizer stLine = new StringTokenizer(line);
				// The parse below reads at least 8 tokens: user, %cpu, %mem, vsz, rss, start, time
				// and command. Lines with fewer tokens, or with a two-token start and no command,
				// are skipped so nextToken cannot throw.
				if(stLine.countTokens() < 8) {
					continue;
				}
				String username = stLine.nextToken();
				String pcpu = stLine.nextToken();
				String pmem = stLine.nextToken();
				String vsz = stLine.nextToken();
				String rss = stLine.nextToken();
				String start = stLine.nextToken();
				// a start time that is not hh:mm:ss spans two tokens
				if(start.length() != 8) {
					start = start +" "+ stLine.nextToken();
				}
				// Both time and command must remain after start, or the line is skipped.
				if(stLine.countTokens() < 2) {
					continue;
				}
				String time = stLine.nextToken();
				String command1 = stLine.nextToken();
				while(stLine.hasMoreTokens()) {
					command1 = command1 +" "+ stLine.nextToken();
				}

				// for active process
				for (int j = 0; j < listLength; j++) {
					// Parsing is redone for each name; a value that fails to parse is logged and
					// counts as 0.0.
					double pidUtil = 0.0;
					double mem = 0.0;
						try {
							pidUtil = Double.parseDouble (pcpu);
						}
						catch (Exception  e1) {
							errorMsg = "OraProcessTest parsing CPU  pcpu is " + pcpu + " line " + line;
							logToErrorFile ("ERROR", entity, errorMsg);
						}
						try {
							mem = Double.parseDouble (pmem);
						}
						catch (Exception  e1) {
							errorMsg = "OraProcessTest parsing MEMORY  pmem is " + pmem + " line " + line;
							logToErrorFile ("ERROR", entity, errorMsg);
						}
					// A process is added to every name whose pattern it matches, so one process
					// can be counted under several names.
					if ( isMatch (command1, patterns [j], true)) {
						countProcesses [j]++;
						cpuUtil [j] += pidUtil;
						memUtil [j] += mem;

					}else {
						// For a non-matching process a detail line is built, with cpu divided by
						// processors and memory scaled like the totals below; a %cpu of 50 on 4
						// processors gives 12.5.
						double tempcpu = pidUtil/numProcessors;

						mem = mem * pageSize ;
						mem = mem/1024 ;
						mem = mem/ramSize*100;

						String ddcpu = "";
						String ddmem = "";
						// Missing or unknown fields are shown as a dash in the detail line.
						if(pcpu == null || pcpu.length() == 0 || pcpu.equalsIgnoreCase("null") || pcpu.equalsIgnoreCase("unknown") || pcpu.equalsIgnoreCase("?") ) {
							ddcpu ="-";
						}else {
							ddcpu = tempcpu +"";
						}
						if(pmem == null || pmem.length() == 0 || pmem.equalsIgnoreCase("null") || pmem.equalsIgnoreCase("unknown") || pmem.equalsIgnoreCase("?") ) {
							ddmem ="-";
						}else {
							ddmem = mem+"";
						}

						if(vsz == null || vsz.length() == 0 || vsz.equalsIgnoreCase("null") || vsz.equalsIgnoreCase("unknown") || vsz.equalsIgnoreCase("?") ) {
							vsz ="-";
						}
						if(rss == null || rss.length() == 0 || rss.equalsIgnoreCase("null") || rss.equalsIgnoreCase("unknown") || rss.equalsIgnoreCase("?") ) {
							rss ="-";
						}
						if(start == null || start.length() == 0 || start.equalsIgnoreCase("null") || start.equalsIgnoreCase("unknown") || start.equalsIgnoreCase("?") ) {
							start ="-";
						}
						if(time == null || time.length() == 0 || time.equalsIgnoreCase("null") || time.equalsIgnoreCase("unknown") || time.equalsIgnoreCase("?") ) {
							time ="-";
						}
						if(command1 == null || command1.length() == 0 || command1.equalsIgnoreCase("null") || command1.equalsIgnoreCase("unknown") || command1.equalsIgnoreCase("?") ) {
							command1 ="-";
						}
						String instrumentationContent = vsz+fieldSep+rss+fieldSep+start+fieldSep+time+fieldSep+ddcpu+fieldSep+ddmem+fieldSep+command1;
						System.out.println(entity+"ddLine::"+instrumentationContent);
						// store the line in ddProcessHash under the process name
						if (ddProcessHash != null && ddProcessHash.size () > 0) {
							if (ddProcessHash.containsKey (names [j])) {
								ArrayList ddArray = (ArrayList) ddProcessHash.get (names [j]) ;
								ddArray.add (instrumentationContent);
								ddProcessHash.put (names [j], ddArray);
							}else { // Never entered this hashTable
								ArrayList ddArray = new ArrayList ();
								ddArray.add (instrumentationContent);
								ddProcessHash.put (names [j], ddArray);
							}
					}else {
						ArrayList ddArray = new ArrayList () ;
						ddArray.add (instrumentationContent);
						ddProcessHash.put (names [j], ddArray);
					}
				}
			  }

		   }
			}
		   for (int i = 0; i < listLength; i++) {
				// One result key per name combines site, instance and name with the inherited
				// separators.
				String key = siteName + siteAndInfoSeparator + sidName + infoFieldSeparator + names [i];

				// In passive mode a name with no match reports defValue, -5, in all three columns.
				if (isPassive && countProcesses [i] == 0) {
					addValueToResultSet (key, countProcessesIndex, defValue);
					addValueToResultSet (key, cpuUtilIndex, defValue);
					addValueToResultSet (key, memUtilIndex, defValue);
				}else {
					//convert memUtil from number of pages to a percentage of RAM
					memUtil [i] = memUtil [i] * pageSize;
					// converting to Kilobytes
					memUtil [i] = memUtil [i]/1024;
					// With pageSize 4096 and ramSize 1024, a summed memory of 6 becomes
					// 6*4096/1024 = 24, then 24/1024*100 = 2.34375.
					memUtil [i] = memUtil [i]/ramSize*100;

				// if desired process (and therefore pattern) does not exist
				// undesignate value for cpu and mem utilization
				// and add it to the response
					if (countProcesses [i] == 0) {
						// Active mode marks a missing process with -5 for cpu and memory, while
						// the count column reports 0.
						cpuUtil [i] = -5.0;
						memUtil [i] = -5.0;
					} else { // process is running, so drop its stored lines
						String name = names [i];
						if (ddProcessHash != null && ddProcessHash.size () > 0) {
							// A name that matched keeps no detail lines, so only names without a
							// match retain them in ddProcessHash.
							ddProcessHash.remove (name);
						}
					}

					addValueToResultSet (key, countProcessesIndex, countProcesses [i]);
					// Only positive totals are divided, which keeps the -5 marker intact; totals
					// of 10 and 30 percent on 4 processors give 40/4 = 10.
					if (cpuUtil [i] > 0) {
						cpuUtil [i] = cpuUtil [i] / numProcessors;
					}
					addValueToResultSet (key, cpuUtilIndex, cpuUtil [i]);
					double memToSet = memUtil [i];
					// Memory is averaged over the matched processes, so 2.34375 over 2 processes
					// gives 1.171875; cpu stays a total.
					if (countProcesses [i] > 0 && memToSet > 0) {
						memToSet = (memToSet / countProcesses [i]);
					}

					addValueToResultSet (key, memUtilIndex, memToSet);
				}
			}
			updateAllResultSets();
			return true;
		}catch(Exception e){
			errorMsg = "exception while executing  OraProcessTest: " + e;
			logToErrorFile ("ERROR", entity, errorMsg);
			updateAllResultSets ();

			return false;
		}
    }
    private boolean getResultsFromGlance () {
		try {
			for (int j = 0; j < listLength; j++) {
				countProcesses[j] = 0;
				cpuUtil[j] = 0;
				memUtil[j] = 0;
			}
			GetGlance glance = new GetGlance ();

			Long pidObj = null;
			Double cputilObj = null ;
			Double memutilObj = null;
			String appNameObj = null;
			// Each row is read as pid, an unread slot, cpu, memory and application name; a row
			// shorter than five, or with a null in any slot that is read, is skipped.
			ArrayList pidList = glance.glanceResultsWithTotalArgs ();
			// An empty or null glance result publishes the result sets and fails the run.
			if ((pidList == null) ||(pidList.size () == 0)){

				// glance returned nothing
				updateAllResultSets ();
				errorMsg = "failed to execute glance command";
				return false;
			}
			int size1 = pidList.size ();
			for (int i = 0; i < size1; i++) {
				ArrayList resRow = (ArrayList) pidList.get (i);
				if ((resRow != null) && resRow.size () >= 5 ){
					pidObj = (Long) resRow.get (0);
					if (pidObj == null) {continue;}
					cputilObj = (Double) resRow.get (2);
					if (cputilObj == null ) {continue;}
					memutilObj = (Double) resRow.get (3);
					if (memutilObj == null ) {continue;}
					appNameObj = (String) resRow.get (4);
					if (appNameObj == null ) {continue;}
					double cpuVal = cputilObj.doubleValue ();
					double memVal = memutilObj.doubleValue ();
					for (int j = 0; j < listLength; j++) {
						String pattern = patterns[j];
						// As in the command path, one row may add to several names.
						if(isPatternMatch(appNameObj, pattern)) {
							countProcesses[j]++;
							cpuUtil[j] += cpuVal;
							memUtil[j] += memVal;
						}
					}
				}
			}
			// Update resultSets
			for (int i = 0; i < listLength; i++) {
				String key = siteName + siteAndInfoSeparator + sidName + infoFieldSeparator + names[i];
				if (isPassive && countProcesses[i] == 0) {
					addValueToResultSet(key, countProcessesIndex,
										defValue);
					addValueToResultSet(key, cpuUtilIndex,
										defValue);
					addValueToResultSet(key, memUtilIndex,
										defValue);
				} else {

					// Glance memory is scaled by ramSize only, without the page-size step, and cpu
					// is divided by processors even when zero; a name with no match in active mode
					// reports zeros rather than -5.
					memUtil[i] = memUtil[i] / ramSize * 100;
					addValueToResultSet(key, countProcessesIndex,
										countProcesses[i]);
					cpuUtil[i] = cpuUtil[i] / numProcessors;
					addValueToResultSet(key, cpuUtilIndex,cpuUtil[i]);
					double memToSet = memUtil [i];
					if (countProcesses [i] > 0 && memToSet > 0) {
						memToSet = memToSet/countProcesses [i];
					}
					addValueToResultSet(key, memUtilIndex,memToSet);
				}
			}
			updateAllResultSets();
			return true;
		}
		catch (Exception  e) {
			// On failure a running child process, if any, is destroyed before the result sets are
			// published.
			if(process != null) {
				destroy(process);
			}
			errorMsg = "exception while executing the ProcessTest";
			updateAllResultSets ();
			return false;
		}

	}

    public void freeTest(){
		// Replacing the map discards every stored detail line.
		ddProcessHash = new Hashtable ();
    }
}
