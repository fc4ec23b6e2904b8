/**
 * Finds the effect script of a skill for BattleUnit.setupBattle.
 */
public class ScriptParser {
	/** Resource path of the effect script of stage (a skill id). */
	static String scriptPath(int stage) {
		// Stage 2 gives /magic/s2.txt. Nothing checks that the resource exists.
		return "/magic/s" + stage + ".txt";
	}
}
