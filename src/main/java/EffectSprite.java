/**
 * One effect sprite of a skill cast (Battle.slots).
 */
public class EffectSprite {
	EffectSprite() {
	}
	/**
	 * A sprite draws once delay is 0 or below and only while it is not finished (Battle.draw).
	 */
	int delay;
	boolean finished;
	int frame;
	boolean myOwn;
	BattleUnit unit;
	int x;
	int y;
}
