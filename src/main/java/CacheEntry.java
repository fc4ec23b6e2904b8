/**
 * One SpriteCache entry: the sprite of one image id.
 */
public class CacheEntry {
	Animation animation;
	/**
	 * The lookup key of the entry; animation holds the sprite loaded for it.
	 */
	String key;
}
