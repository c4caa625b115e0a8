/*
 * Timing record for one page visit.
 */
package unnamed;

public class PageTimingRecord {
	public String pageCode;
	public String pageName;
	public int clickCount;
	public long startTime;
	public long endTime;

	/**
	 * For example "Home#p1#3#1000#4000#3000", where the last field is endTime minus startTime.
	 */
	@Override
	public String toString() {
		return pageName + "#" + pageCode + "#" + clickCount + "#" + startTime + "#" + endTime + "#" + (endTime - startTime);
	}
}
