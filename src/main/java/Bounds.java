/** One entry of .ani section 11. */
public class Bounds {
	/**
	 * All four edges are 0 until the .ani reader sets them.
	 */
	Bounds() {
	}
	short bottom;
	short left;
	short right;
	short top;
}
