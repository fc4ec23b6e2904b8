/**
 * A status, aura or effect record, and an item's @magic (type, chance, percent, turns).
 * type: 0 damage, 1 heal, 2 sleep, 3 poison, 4 freeze, 5 burn, 6 regeneration, 7-10 cure 2-5,
 * 11-14 resist 2-5, 15-25 auras (25 drains mana).
 */
public class StatusEffect {
	private static final String[] STATUS = {"睡眠", "中毒", "冰冻", "燃烧", "恢复"};
	private static final String[] AURA = {"攻击提升", "防御提升", "灵力提升", "攻击下降", "防御下降", "灵力下降",
			"速度提升", "速度下降", "暴击提升", "暴击下降", "内力流失"};
	/** Icons of sleep, poison, freeze, burn, regeneration, raised and lowered stats. */
	private static Animation[] icons = new Animation[7];

	StatusEffect() {
	}
	int chance;
	boolean enabled;
	int percent;
	int turns;
	int type;
	int value;

	/** The phrase after a unit name, or the first line of an item description. */
	static String describe(StatusEffect e) {
		if (e.type == 0) {
			// Damage is stored negative, so negating it shows a positive amount.
			return "受到伤害" + (-e.value);
		}
		if (e.type == 1) {
			return "恢复体力" + e.value;
		}
		if (e.type >= 2 && e.type <= 6) {
			// STATUS is indexed by type minus 2: type 2 is index 0 and type 6 is index 4. Cures
			// and resists reach only indices 0 to 3.
			return "进入" + STATUS[e.type - 2] + "状态，持续" + e.turns + "回合";
		}
		if (e.type >= 7 && e.type <= 10) {
			return "解除" + STATUS[e.type - 7] + "状态";
		}
		if (e.type >= 11 && e.type <= 14) {
			return e.chance + "%几率抵抗" + STATUS[e.type - 11];
		}
		if (e.type >= 15 && e.type <= 25) {
			// Type 25 reads AURA[10], the last entry.
			return AURA[e.type - 15] + e.percent + "%，持续" + e.turns + "回合";
		}
		// Other types give an empty phrase rather than throwing.
		return "";
	}

	/** The status icon: action 0 of /state/<n>.ani. */
	static Animation iconFor(int type) {
		int i;
		if (type >= 2 && type <= 6) {
			i = type - 2;
		} else if (type == 15 || type == 16 || type == 17 || type == 21 || type == 23) {
			// Types 15, 16, 17, 21 and 23 share icon 5; every other type from 18 to 25 gets icon
			// 6.
			i = 5;
		} else if (type >= 18 && type <= 25) {
			i = 6;
		} else {
			return null;
		}
		// Each icon is loaded once, on first use, then reused.
		if (icons[i] == null) {
			icons[i] = new Animation("/state/" + i + ".ani");
		}
		return icons[i];
	}
}
