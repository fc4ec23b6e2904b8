/**
 * One item category: a type line of /option/itemType.txt with its details, filled by
 * ItemManager.loadItemTypes.
 */
public class ItemType {
	ItemType() {
	}
	ItemDetail[] details;
	boolean droppable;
	boolean equippable;
	int id;
	int imageId;
	String name;
	boolean shopShow;
	boolean usable;
	boolean wearable;
	/**
	 * Linear search by id. Returns null when no detail matches, and callers must allow for that.
	 */
	ItemDetail findDetail(int detailId) {
		for (int i = 0; i < details.length; i++) {
			if (details[i].id == detailId) {
				return details[i];
			}
		}
		return null;
	}
}
