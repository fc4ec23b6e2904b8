/**
 * One item kind: a detail line of /option/itemType.txt, filled by ItemManager.loadItemTypes.
 * attributes are hp, mana, attack, accuracy (defence), evasion (speed), magic.
 */
public class ItemDetail {
	ItemDetail() {
	}
	/**
	 * Always six values; ItemHelper.fetchAttributes reads indices 0 to 5 with no length check.
	 */
	int[] attributes;
	int blue;
	int green;
	int id;
	int imageId;
	String intro;
	StatusEffect magic;
	String name;
	int pieceCount;
	int price;
	int red;
	boolean shown;
	boolean stone;
	int useCount;
}
