/** One image entry of .ani section 2. */
public class ImageCache {
	ImageCache() {
	}
	byte kind;
	String path;
}
