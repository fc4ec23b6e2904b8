import java.util.*;
import javax.microedition.lcdui.*;

public class SpriteCache {
	SpriteCache(GameScreen g) {
	}
	static CacheEntry[] entries;
	static CacheEntry getEntry(int imageId) {
		return null;
	}
	static int[] getStats(int templateIdx) {
		return null;
	}
}
