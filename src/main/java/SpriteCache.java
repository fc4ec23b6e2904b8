/**
 * Unit sprites by image id, for BattleUnit.getSprite and releaseSprite(s).
 */
public class SpriteCache {
	static CacheEntry[] entries = new CacheEntry[0];

	/** The entry of imageId, made on first use; its key is /unit/<imageId>.ani. */
	static CacheEntry getEntry(int imageId) {
		// Grows to exactly imageId + 1: id 7 on an empty cache gives 8 slots. A negative id
		// throws.
		if (imageId >= entries.length) {
			CacheEntry[] grown = new CacheEntry[imageId + 1];
			System.arraycopy(entries, 0, grown, 0, entries.length);
			entries = grown;
		}
		// An entry is made once and kept for the program's life; only its key is set here.
		if (entries[imageId] == null) {
			entries[imageId] = new CacheEntry();
			entries[imageId].key = "/unit/" + imageId + ".ani";
		}
		return entries[imageId];
	}

	static int[] getStats(int templateIdx) {
		return BattleUnit.monsterTemplates[templateIdx].baseStats;
	}
}
