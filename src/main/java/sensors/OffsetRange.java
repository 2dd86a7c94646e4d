/*
 * Holds a single immutable offset value.
 */
package sensors;

public final class OffsetRange {
	public final int offset;

	public OffsetRange(int j, int i, int offset, int limit, int j0, boolean b) {
		this.offset = offset;
	}
}
