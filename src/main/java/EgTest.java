/*
 * Runs subclass tests through executeTest, which fill resultSets: each key maps to an array of
 * numOutputFields doubles, created at its first addValueToResultSet and then written slot by slot.
 * updateAllResultSets prints one line per key. The constructor reads -host, -port and -ispassive
 * from flag/value pairs, and isMatch gives wildcard matching of text.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Base of the tests that run through executeTest: each run fills result sets, one per key, of
 * numOutputFields values, and updateAllResultSets hands them on.
 */
public abstract class EgTest {

	protected String targetHost;
	protected String portNo;
	protected String entity;
	protected String siteName;
	protected String sid;
	protected String errorMsg = "";
	protected boolean isPassive = false;
	/**
	 * Length of every result array; it must be set before the first addValueToResultSet, because
	 * each array is sized when it is created.
	 */
	protected int numOutputFields = 0;
	protected String siteAndInfoSeparator = "/";
	protected String infoFieldSeparator = ":";
	protected Process process = null;
	public Hashtable resultSets = new Hashtable();

	public EgTest(String [] args) {
		// Stops one short of the end so that each flag has a value; a flag in the last position,
		// with no value after it, is ignored.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equalsIgnoreCase("-host")) {
				targetHost = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-port")) {
				portNo = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-ispassive")) {
				String passive = args[i + 1].trim();
				isPassive = passive.equalsIgnoreCase("true") || passive.equalsIgnoreCase("yes") || passive.equalsIgnoreCase("y");
			}
		}
		// When -host or -port is absent, the text "null" appears in its place, as in "null:1521".
		entity = targetHost + ":" + portNo;
		siteName = entity;
	}

	public abstract boolean executeTest();

	public void initTest() {
		resultSets = new Hashtable();
	}

	public void addValueToResultSet(String key, int index, double value) {
		double [] values = (double []) resultSets.get(key);
		if (values == null) {
			// Slots that are never written stay 0.0; an index outside 0..numOutputFields-1 throws.
			values = new double [numOutputFields];
			resultSets.put(key, values);
		}
		values[index] = value;
	}

	/**
	 * One line per key, with its values, on standard output.
	 */
	public void updateAllResultSets() {
		// Keys come in Hashtable order, not in the order they were added.
		Enumeration e = resultSets.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			StringBuffer line = new StringBuffer(key);
			double [] values = (double []) resultSets.get(key);
			for (int i = 0; i < values.length; i++) {
				line.append(" ").append(values[i]);
			}
			System.out.println(line);
		}
	}

	/**
	 * The whole text against a pattern in which '*' stands for any run of characters.
	 */
	public boolean isMatch(String text, String pattern, boolean ignoreCase) {
		// A limit of -1 keeps trailing empty parts, so "abc*" gives ["abc", ""] and the regex
		// \Qabc\E.*; each part is quoted, so every other regex character matches literally.
		String [] parts = pattern.split("\\*", -1);
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		// DOTALL lets '*' span line breaks. matches() needs the whole text to fit, so "*sleep
		// 3001" matches "/bin/sleep 3001" but not "sleep 30012".
		int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(text).matches();
	}

	public boolean isPatternMatch(String text, String pattern) {
		return isMatch(text, pattern, false);
	}

	public void destroy(Process p) {
		p.destroy();
	}

	public void logToErrorFile(String level, String where, String message) {
		System.err.println(level + " " + where + " " + message);
	}
}
