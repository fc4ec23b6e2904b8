/**
 * One record of /option/monster.txt (BattleUnit.loadTemplates).
 */
public class MonsterTemplate {
	MonsterTemplate() {
	}
	/** hp, mana, attack, accuracy, evasion, magic. */
	int[] baseStats;
	/** {itemId, chance in %} rows, or null. */
	int[][] drops;
	int imageId;
	/**
	 * Drops can be null, as record 0 shows, so readers must check.
	 */
	String name;
	int useWid;
}
