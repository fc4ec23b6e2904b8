import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One skill cast in progress (BattleUnit.battle), and the skill table of /option/skill.txt.
 */
public class Battle {
	/** Skill table, one entry per record of /option/skill.txt, in file order. */
	static int[] ids;
	static String[] names;
	static String[] intros;
	/** Per skill: cost, power, kind, type, turns, value, chance. */
	static int[][] values;
	/** Per skill: {template, level} rows of @learn, or an empty array. */
	static int[][][] learn;

	EffectConfig config;
	int direction;
	GameScreen game;
	int phase;
	EffectSprite[] slots;
	int stage;
	int tick;
	BattleUnit[] units;
	int waves;

	Battle(GameScreen game, int skillId, int level) {
		this.game = game;
		// Each skill has its own effect script, /magic/s<id>.txt.
		this.stage = skillId;
		this.waves = 1;
	}

	/**
	 * Reads the skill table: @count=N, then N lines
	 * @skill|@id=|@name=|@cost=|@power=|@kind=|@type=|@turns=|@value=|@chance=|@learn=t&l,...|@intro=text
	 */
	static void loadSkills(String s) {
		// pos starts at the CRLF ending the @count line, and each record is searched from there.
		int pos = s.indexOf("\r\n", s.indexOf("@count"));
		// The count is the text between '=' and that CRLF: "@count=12" gives 12.
		int count = Integer.parseInt(s.substring(s.indexOf("=", s.indexOf("@count")) + 1, pos));
		String[] keys = {"@cost", "@power", "@kind", "@type", "@turns", "@value", "@chance"};
		ids = new int[count];
		names = new String[count];
		intros = new String[count];
		values = new int[count][keys.length];
		learn = new int[count][][];
		for (int i = 0; i < count; i++) {
			// Every record needs every key, because field searches forward from pos and would read
			// a later record's value.
			pos = s.indexOf("@skill", pos);
			ids[i] = Integer.parseInt(GameScreen.field(s, "@id=", pos));
			names[i] = GameScreen.field(s, "@name=", pos);
			for (int k = 0; k < keys.length; k++) {
				values[i][k] = Integer.parseInt(GameScreen.field(s, keys[k] + "=", pos));
			}
			String text = GameScreen.field(s, "@learn=", pos);
			Vector rows = new Vector();
			int start = 0;
			// An empty @learn gives no rows; "3&5,4&8" gives {3, 5} and {4, 8}.
			while (text.length() > 0) {
				int comma = text.indexOf(",", start);
				String entry = text.substring(start, comma == -1 ? text.length() : comma);
				int amp = entry.indexOf("&");
				// Each entry must contain '&', or the substring and parse throw.
				rows.addElement(new int[] {Integer.parseInt(entry.substring(0, amp)), Integer.parseInt(entry.substring(amp + 1))});
				if (comma == -1) {
					break;
				}
				start = comma + 1;
			}
			learn[i] = new int[rows.size()][];
			rows.copyInto(learn[i]);
			// @intro is read up to the CRLF rather than through field, so it may contain '|'; pos
			// then moves past it for the next record.
			int at = s.indexOf("=", s.indexOf("@intro", pos));
			pos = s.indexOf("\r\n", at);
			intros[i] = s.substring(at + 1, pos);
		}
	}

	/** Row of skill id in the table (loaded on first use), -1 if absent. */
	static int indexOf(int id) {
		// The table loads on the first lookup and is reused by every later call.
		if (ids == null) {
			loadSkills(GameScreen.canvas.readText("/option/skill.txt"));
		}
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * k indexes values: 0 cost, 1 power, 2 kind, 3 type, 4 turns, 5 value, 6 chance.
	 */
	private static int value(int id, int k) {
		int i = indexOf(id);
		// An unknown skill id reads 0 for every value.
		return i < 0 ? 0 : values[i][k];
	}

	static String getSkillDesc(int id, GameScreen g) {
		int i = indexOf(id);
		// An unknown id gets a fixed placeholder text instead of null.
		return i < 0 ? "无" : intros[i];
	}

	static int skillChance(int id, GameScreen g) {
		return value(id, 6);
	}

	static int skillCost(int id, GameScreen g) {
		return value(id, 0);
	}

	static int skillKind(int id, GameScreen g) {
		return value(id, 2);
	}

	static String skillName(int id, GameScreen g) {
		int i = indexOf(id);
		return i < 0 ? "" : names[i];
	}

	static int skillPower(int id, GameScreen g) {
		return value(id, 1);
	}

	static int skillTurns(int id, GameScreen g) {
		return value(id, 4);
	}

	static int skillType(int id, GameScreen g) {
		return value(id, 3);
	}

	static int skillValue(int id, GameScreen g) {
		return value(id, 5);
	}

	/**
	 * A second call does nothing more, because config.anim is null after the first and release
	 * ignores null.
	 */
	void dispose() {
		if (config != null) {
			Animation.release(config.anim);
			config.anim = null;
		}
		slots = null;
		units = null;
	}

	void draw(Graphics g) {
		// Effect sprites draw only in phase 1.
		if (slots == null || phase != 1) {
			return;
		}
		for (int i = 0; i < slots.length; i++) {
			EffectSprite p = slots[i];
			// A sprite still waiting out its delay, or already finished, is skipped.
			if (!p.finished && p.delay <= 0) {
				// Action 0 of the effect animation; direction -1 draws it mirrored.
				Animation.draw(config.anim, g, p.x, p.y, 0, p.frame, direction == -1);
			}
		}
	}
}
