/**
 * Settings of one skill effect, read from its effect script by BattleUnit.setupBattle.
 */
public class EffectConfig {
	EffectConfig(GameScreen g) {
		// mode starts empty rather than null, so it can be compared without a null check.
		mode = "";
	}
	Animation anim;
	int count;
	int frame;
	String mode;
	boolean myOwn;
}
