import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Reads the processes from HP GlancePlus, in adviser mode, for one sample.
 */
public class GetGlance {

	/**
	 * The command line is printed last, so the split limit of 5 below keeps any '|' inside it as
	 * part of that field.
	 */
	private static final String SYNTAX = "PROCESS LOOP { PRINT PROC_PROC_ID, \"|\", PROC_PROC_NAME, \"|\", PROC_CPU_TOTAL_UTIL, \"|\", PROC_MEM_RES, \"|\", PROC_PROC_CMD }\n";

	/**
	 * One row per process: [Long pid, String name, Double CPU %, Double resident memory in KB,
	 * String command line with all its arguments]; null when glance cannot run.
	 */
	public ArrayList glanceResultsWithTotalArgs() {
		ArrayList out = null;
		try {
			File syntaxFile = File.createTempFile("eg_glance", ".syntax");
			FileWriter writer = new FileWriter(syntaxFile);
			writer.write(SYNTAX);
			writer.close();
			out = EgUtilities.createInstance().getExecOutputLines("glance -adviser_only -syntax " + syntaxFile.getPath() + " -j 1 -iterations 1");
			syntaxFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// out is null when the syntax file cannot be written or glance cannot start. Only standard
		// output, out.get(0), is parsed.
		if (out == null) {
			return null;
		}
		ArrayList rows = new ArrayList();
		ArrayList lines = (ArrayList) out.get(0);
		for (int i = 0; i < lines.size(); i++) {
			String [] fields = ((String) lines.get(i)).split("\\|", 5);
			// Headers, blank lines, and lines with fewer than five fields or non-numeric values
			// throw and are skipped.
			try {
				ArrayList row = new ArrayList();
				row.add(Long.valueOf(fields[0].trim()));
				row.add(fields[1].trim());
				row.add(Double.valueOf(fields[2].trim()));
				row.add(Double.valueOf(fields[3].trim()));
				row.add(fields[4].trim());
				rows.add(row);
			} catch (Exception e) {
				// not a process line
			}
		}
		return rows;
	}
}
