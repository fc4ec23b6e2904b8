/**
 * A queued battle order (GameScreen.eventList, battleLog).
 */
public class BattleOrder {
	/**
	 * Fields start at their defaults, so kind 0 means an attack.
	 */
	BattleOrder() {
	}
	BattleUnit actor;
	boolean isGroup;
	/** 0 attack, 1 skill. */
	int kind;
	boolean onRight;
	int skillIndex;
	int targetIndex;
}
