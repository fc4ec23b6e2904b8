/** One piece of .ani section 7: cells[action][frame]; rect is the index into the rects, x/y an extra offset. */
public class Cell {
	Cell() {
	}
	/**
	 * Animation looks this up in its loader's rects, and x/y are added to that rect's dstX/dstY.
	 */
	short rect;
	short x;
	short y;
}
