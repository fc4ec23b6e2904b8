/**
 * Look-ups in the item catalogue ItemManager.itemTypes; a detail id picks its type by
 * id / ItemManager.itemsPerType.
 */
public class ItemHelper {
	/**
	 * Labels follow the order of ItemDetail.attributes, so attrLabel(i) needs i from 0 to 5.
	 */
	private static final String[] attrLabels = {"体力", "内力", "攻击", "防御", "速度", "法术"};

	ItemHelper(GameScreen screen) {
		this.screen = screen;
	}
	GameScreen screen;

	/**
	 * detailId must be a detail of its type. Otherwise findDetail returns null and reading its
	 * field throws NullPointerException.
	 */
	private static ItemDetail detail(int detailId) {
		return ItemManager.itemTypes[detailId / ItemManager.itemsPerType].findDetail(detailId);
	}

	static String attrLabel(int i) {
		return attrLabels[i];
	}

	/** The forge page text: the intro, which the item file keeps free of markup. */
	static String getDescription(int detailId) {
		return detail(detailId).intro;
	}

	static String itemNote(int detailId) {
		return detail(detailId).intro;
	}

	/** The item's own attributes plus those of every stone attached to it, in a new array. */
	int[] fetchAttributes(ItemManager m, int detailId) {
		// A fresh array, so adding stones never changes the item's own attributes.
		int[] result = new int[6];
		int[] own = detail(detailId).attributes;
		for (int i = 0; i < result.length; i++) {
			result[i] = own[i];
		}
		// With m null, only the item's own values count.
		if (m != null) {
			for (int j = 0; j < m.stackedItems.size(); j++) {
				// Each stacked entry is an ItemManager whose effectType is the stone's detail id.
				int[] stone = detail(((ItemManager) m.stackedItems.elementAt(j)).effectType).attributes;
				for (int i = 0; i < result.length; i++) {
					result[i] += stone[i];
				}
			}
		}
		return result;
	}

	StatusEffect fetchMagic(ItemManager m, int detailId) {
		return detail(detailId).magic;
	}

	int getStock(int detailId) {
		return detail(detailId).pieceCount;
	}

	int getValue(int detailId) {
		return detail(detailId).price;
	}
}
