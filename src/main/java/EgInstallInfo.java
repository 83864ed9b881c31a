import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Facts about the host the agent is installed on.
 */
public class EgInstallInfo {

	// the memory page size in bytes
	public static int pageSize = readPageSize();

	/**
	 * Falls back to 4096 when getconf cannot start (null output), prints nothing, or prints no
	 * integer. Every such failure lands in the catch.
	 */
	private static int readPageSize() {
		ArrayList out = EgUtilities.createInstance().getExecOutputLines("getconf PAGESIZE");
		try {
			return Integer.parseInt(((String) ((ArrayList) out.get(0)).get(0)).trim());
		} catch (Exception e) {
			return 4096;
		}
	}

	public static int numProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Total RAM in KB, from /proc/meminfo; -1 when it cannot be read.
	 */
	public static int findRamSize() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					reader.close();
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					// From "MemTotal:  16318480 kB" the second token, 16318480, is returned. A
					// value above Integer.MAX_VALUE fails to parse and gives -1.
					return Integer.parseInt(st.nextToken());
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
}
