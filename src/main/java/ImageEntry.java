/** One image entry of .ani section 2. */
public class ImageEntry {
	/**
	 * Package-private constructor: only classes in this package can make entries.
	 */
	ImageEntry() {
	}
	byte kind;
	String path;
}
