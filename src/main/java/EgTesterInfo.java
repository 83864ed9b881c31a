/**
 * Settings of the tester of one component ("agent").
 */
public class EgTesterInfo {

	public EgTesterInfo(String component) {
	}

	/**
	 * The field separator of detail lines.
	 */
	public String getDDSeparator1() {
		// Tests split detail lines on this same "~!~". The component name has no effect.
		return "~!~";
	}
}
