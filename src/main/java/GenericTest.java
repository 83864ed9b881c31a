import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the tests that report measures through computeMeasures. The arguments are
 * "-name value" pairs; each run's rows of measures go into measureTable, keyed by info (a
 * database, a device), or by entity for the target itself.
 */
public abstract class GenericTest {

	protected String [] args;
	protected String targetHost;
	protected String portNo;
	protected String entity;
	protected boolean isPassive = false;
	protected boolean isDynamicInfoTest = false;
	protected int measureCount = 0;
	public Hashtable measureTable = new Hashtable();

	public GenericTest(String [] args) {
		this.args = args;
		targetHost = getValueForParam("host");
		portNo = getValueForParam("port");
		// A missing host or port shows as "null" here.
		entity = targetHost + ":" + portNo;
		String passive = getValueForParam("ispassive");
		// Only true, yes or y, trimmed and in any case, turn passive mode on. Absent means off.
		isPassive = passive != null && (passive.trim().equalsIgnoreCase("true") || passive.trim().equalsIgnoreCase("yes") || passive.trim().equalsIgnoreCase("y"));
	}

	public abstract void computeMeasures(Hashtable prevHash);

	/**
	 * The value given for -name (any case), or null when it was not given.
	 */
	public String getValueForParam(String name) {
		// The first occurrence wins. A name in last place, with no value after it, counts as not
		// given.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equalsIgnoreCase("-" + name)) {
				return args[i + 1];
			}
		}
		return null;
	}

	public void setMeasureCount(int count) {
		measureCount = count;
	}

	public void addNewMeasure(ArrayList values) {
		addNewMeasure(entity, values);
	}

	public void addNewMeasure(String info, ArrayList values) {
		// One row per info: a second row for the same info replaces the first.
		measureTable.put(info, values);
	}

	public void logToErrorFile(String level, String where, String message) {
		System.err.println(level + " " + where + " " + message);
	}
}
