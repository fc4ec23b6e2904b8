import java.util.*;
import javax.microedition.lcdui.*;

public class Battle {
	Battle(GameScreen game, int skillId, int level) {
	}
	AiConfig config;
	int direction;
	GameScreen game;
	int phase;
	Participant[] slots;
	int stage;
	int tick;
	BattleUnit[] units;
	int waves;
	static String getSkillDesc(int id, GameScreen g) {
		return null;
	}
	static int skillChance(int id, GameScreen g) {
		return 0;
	}
	static int skillCost(int id, GameScreen g) {
		return 0;
	}
	static int skillKind(int id, GameScreen g) {
		return 0;
	}
	static String skillName(int id, GameScreen g) {
		return null;
	}
	static int skillPower(int id, GameScreen g) {
		return 0;
	}
	static int skillTurns(int id, GameScreen g) {
		return 0;
	}
	static int skillType(int id, GameScreen g) {
		return 0;
	}
	static int skillValue(int id, GameScreen g) {
		return 0;
	}
	void dispose() {
	}
	void draw(Graphics g) {
	}
}
