/*
 * Drives whole battles through GameScreen with Host ticks and key presses, then checks the rules
 * beneath them: damage rolls, statuses, passives, rewards, level-ups and the monster and skill
 * files. setUp builds a new game and seeds GameScreen.random with 5 so rolls repeat from run to
 * run. tearDown clears the static dialog text and the difficulty and bonus levels, which would
 * otherwise carry into the next test. battle starts a fight and ticks until battlePhase 1, the
 * player's turn. play ticks through orders and the enemy half, closing dialogs, until the turn
 * comes back or state leaves 16, the battle state. Several tests set unit fields directly or call
 * methods by reflection to force an outcome.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battles as GameScreen joins BattleController: the battle jobs, then the rules they rest on. */
public class BattleTest {
	private GameScreen gs;

	@Before
	public void setUp() {
		gs = Host.newGame();
		// A fixed seed makes the hit, crit and status rolls in each test the same on every run.
		GameScreen.random = new Random(5);
	}

	@After
	public void tearDown() {
		GameScreen.dialogText = null;
		GameScreen.difficultyLevel = 0;
		GameScreen.bonusLevel2 = 0;
	}

	/** Starts a battle as the scene does and waits for the player's turn. */
	private void battle(int[] monsters, boolean fixed) {
		gs.startBattle(monsters, fixed);
		// The 500-tick bound makes a stuck slide-in fail the assert below instead of hanging the
		// test.
		for (int i = 0; i < 500 && gs.battlePhase != 1; i++) {
			Host.tick(1);
		}
		assertEquals(1, gs.battlePhase);
	}

	/** Plays the orders and the enemy half until the player's turn or the end of the battle. */
	private void play() {
		// Ends on whichever comes first: the battle leaving state 16 (win, loss or flight), the
		// player's turn with orders pending again, or 4000 ticks.
		for (int i = 0; i < 4000 && GameScreen.state == 16 && !(gs.battlePhase == 1 && gs.hasPending); i++) {
			Host.tick(1);
			// Battle dialogs hold play until closed. Pressing -7 only while still in state 16
			// leaves the closing victory or defeat dialog for the test to read.
			if (GameScreen.dialogText != null && GameScreen.state == 16) {
				Host.press(-7);
			}
		}
	}

	/** Every ally that can still order attacks the first enemy. */
	private void attackAll() {
		// Each -5 triple opens the wheel, picks the first command and confirms the first target;
		// up to three allies order, and the loop stops once the turn passes or the battle ends.
		for (int k = 0; k < 3 && gs.battlePhase == 1 && GameScreen.state == 16; k++) {
			Host.press(new int[] {-5, -5, -5});
		}
	}

	/** Opens the wheel on the ally under the cursor and goes to command n. */
	private void command(int n) {
		// -5 opens the wheel and each -2 steps to the next command, so command(2) lands on the
		// third command.
		Host.press(-5);
		for (int i = 0; i < n; i++) {
			Host.press(-2);
		}
	}

	private BattleUnit hero(int i) {
		// gs.units lists all heroes, including the one in reserve (index 3 in a new game).
		return (BattleUnit) gs.units.elementAt(i);
	}

	@Test
	public void battleStartBuildsTheFieldAndSlidesIn() {
		// In a fixed battle the first three monsters take the field, and the fourth (template 6)
		// waits in enemyReserve.
		gs.startBattle(new int[] {3, 4, 3, 6}, true);
		assertEquals(16, GameScreen.state);
		assertTrue(gs.fixedBattle && gs.running && gs.hasPending);
		assertSame(hero(0), gs.allyUnits[0]);
		assertEquals(1, gs.enemyReserve.size());
		assertEquals(6, ((BattleUnit) gs.enemyReserve.elementAt(0)).templateIdx);
		assertTrue(gs.enemyUnits[1].level >= 1 && gs.enemyUnits[1].level <= 2);
		// Slide offsets start positive and must reach 0 before the player's turn begins.
		assertTrue(gs.enemySlideX[0] > 0 && gs.allySlideX[2] > 0 && gs.background != null);
		BattleController panel = gs.getPanel();
		Host.paint();
		for (int i = 0; i < 500 && gs.battlePhase != 1; i++) {
			Host.tick(1);
		}
		assertEquals(0, gs.enemySlideX[2] + gs.allySlideX[0]);
		assertEquals(gs.delay, gs.headerPos);
		assertEquals(0, gs.menuIndex);
		// Opens and closes a message, then escapes, so a second battle can start from the scene
		// and show the panel is kept.
		GameScreen.enterMessage("x", null);
		Host.press(-7);
		gs.escapeBattle();
		gs.startBattle(new int[] {3}, false);
		assertSame(panel, gs.getPanel());
		assertFalse(gs.fixedBattle);
		assertEquals(0, gs.enemyReserve.size());
	}

	@Test
	public void attackHitsTheTarget() {
		battle(new int[] {6}, false);
		BattleUnit enemy = gs.enemyUnits[0];
		// -5 opens the wheel on attack, the next -5 enters target choice (state 88), and the third
		// confirms. Hero 0 is then marked as acted and the cursor moves to ally 1.
		Host.press(-5);
		assertTrue(gs.wheelOpen);
		assertEquals("攻击", gs.itemNames[gs.pendingAction]);
		Host.press(-5);
		assertEquals(88, GameScreen.state);
		Host.paint();
		Host.press(-5);
		assertEquals(16, GameScreen.state);
		assertTrue(hero(0).acted);
		assertEquals(1, gs.menuIndex);
		attackAll();
		int hp = enemy.hp;
		play();
		assertTrue(enemy.hp < hp);
		assertTrue(gs.battleLines.toString().indexOf("进行攻击") != -1 || gs.battleLines.toString().indexOf("爆击") != -1);
	}

	@Test
	public void skillsCastHealAndAura() {
		BattleUnit h2 = hero(2);
		// Repeats advanceTurn until hero 2 reaches level 3, where it owns three skills.
		while (h2.level < 3) {
			BattleUnit.advanceTurn(h2, true);
		}
		battle(new int[] {6}, false);
		assertEquals(3, GameScreen.countOwned(h2));
		// 赵灵儿's second skill is the passive 破茧化仙
		Host.press(-2);
		command(1);
		Host.press(-5);
		assertEquals(19, GameScreen.state);
		Host.paint();
		assertTrue(MainScreen.scrollLines.length > 0);
		Host.press(new int[] {-2, -5});
		assertEquals("破茧化仙是被动技能，无法直接使用！", GameScreen.dialogText);
		Host.press(-7);
		// With no mana the cast is refused with a dialog and the skill list (state 19) stays open;
		// restoring 50 mana lets the same cast through.
		hero(1).mana = 0;
		Host.press(new int[] {-1, -5, -5});
		assertEquals("内力不够!", GameScreen.dialogText);
		Host.press(-7);
		assertEquals(19, GameScreen.state);
		hero(1).mana = 50;
		Host.press(new int[] {-5, -5});
		assertEquals(16, GameScreen.state);
		assertEquals(0, gs.menuIndex);
		Host.press(new int[] {-5, -5, -5});
		// 林月如: 回春术 on herself, then 战意 on the whole side
		h2.hp = 40;
		int mana = h2.mana;
		command(1);
		Host.press(new int[] {-5, -5, -1, -5});
		assertEquals(16, GameScreen.state);
		play();
		// 赵灵儿's 寒冰诀 froze and hurt the enemy: the damage is her credit, not a debt (林月如 is credited her heal)
		assertEquals(4, gs.enemyUnits[0].statusEffect.type);
		// drops holds {ally index, amount} pairs. Summing the amounts credited to allies 0 and 1
		// must match the enemy's total lost hp, so the freeze damage counts as a credit.
		int[] credit = new int[4];
		for (int i = 0; i < gs.drops.size(); i++) {
			int[] d = (int[]) gs.drops.elementAt(i);
			credit[d[0]] = d[1];
		}
		assertTrue(credit[1] > 0);
		assertEquals(gs.enemyUnits[0].maxHp - gs.enemyUnits[0].hp, credit[0] + credit[1]);
		assertTrue(h2.hp > 40);
		// The skill costs come off once each: 5 mana for hero 2 and 6 for hero 1.
		assertEquals(mana - 5, h2.mana);
		assertEquals(50 - 6, hero(1).mana);
		int atk = hero(0).attackPower;
		Host.press(new int[] {-5, -5, -5, -5, -5, -5});
		command(1);
		Host.press(new int[] {-5, -2, -2, -5});
		play();
		assertEquals(15, hero(0).auraEffect.type);
		assertTrue(hero(0).attackPower > atk);
	}

	@Test
	public void equippedWeaponsAuraFiresOnAttack() {
		// The sword is equipped before the battle, yet its aura is still off at the start and only
		// fires on an attack.
		ItemManager sword = gs.createItem(1);
		gs.addItemToBag(sword);
		gs.equipItem(hero(0), sword);
		int atk = hero(0).attackPower;
		battle(new int[] {6}, false);
		assertNull(hero(0).auraEffect);
		attackAll();
		play();
		assertEquals(15, hero(0).auraEffect.type);
		// The raise is 20% computed in tenths with integer division: an attack of 50 gives 50/10 =
		// 5, 5*20 = 100, 100/10 = 10, so 60.
		assertEquals(atk + atk / 10 * 20 / 10, hero(0).attackPower);
	}

	@Test
	public void potionInBattleHealsAndSpendsTheTurn() {
		// Two potions (item 400) go into the bag, so one is left after the first use.
		gs.addItemToBag(gs.createItem(400));
		gs.addItemToBag(gs.createItem(400));
		battle(new int[] {3}, false);
		hero(0).hp = 50;
		command(2);
		Host.press(-5);
		assertEquals(74, GameScreen.state);
		assertTrue(gs.bagInBattle);
		Host.paint();
		Host.press(new int[] {-5, -5, -5, -5});
		assertEquals(16, GameScreen.state);
		// The potion heals maxHp/10*3: with maxHp 120 that is 12*3 = 36, so hp goes from 50 to 86.
		assertEquals(50 + hero(0).maxHp / 10 * 3, hero(0).hp);
		assertTrue(hero(0).acted);
		assertEquals(1, gs.menuIndex);
		assertEquals(1, ((ItemManager) GameScreen.getRecordList(4).elementAt(0)).effectValue);
		Host.press(-7);
		command(2);
		// discarding the last potion is not using it: the turn stays
		Host.press(new int[] {-5, -5, -5, -2, -5, -5});
		assertEquals("已经丢弃", GameScreen.dialogText);
		Host.press(-5);
		assertEquals(74, GameScreen.state);
		assertFalse(hero(1).acted);
		Host.press(-7);
		assertEquals(16, GameScreen.state);
		// Leaving the bag without using an item clears the selection and reopens the wheel on the
		// same ally.
		assertNull(gs.selection);
		assertTrue(gs.wheelOpen);
	}

	@Test
	public void shopAndFinisher() {
		battle(new int[] {3, 6}, false);
		// The fourth command opens the shop (state 84), and -7 returns to the battle; the command
		// two steps further is refused with a dialog.
		command(3);
		Host.press(-5);
		assertEquals(84, GameScreen.state);
		Host.press(-7);
		assertEquals(16, GameScreen.state);
		Host.press(new int[] {-2, -2, -5});
		assertEquals("暂时不能使用", GameScreen.dialogText);
		Host.press(-7);
		// flagT together with low hero hp makes the next confirm start the finisher (state 103).
		// It has one drop entry per enemy, then ends the battle in a win with the hero fully
		// healed.
		GameScreen.flagT = true;
		hero(0).hp = 10;
		Host.press(-5);
		assertEquals(103, GameScreen.state);
		assertEquals(2, gs.drops.size());
		Host.paint();
		for (int i = 0; i < 100 && GameScreen.state == 103; i++) {
			Host.tick(1);
		}
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertEquals(hero(0).maxHp, hero(0).hp);
		assertTrue(GameScreen.dialogText.startsWith("战斗胜利！"));
	}

	@Test
	public void fleeEscapesButNotFromAFixedBattle() {
		// A fixed battle refuses flight with a log line but still uses the turn; play runs until
		// the turn returns.
		battle(new int[] {3}, true);
		command(4);
		Host.press(-5);
		assertEquals("是否确定逃跑？", GameScreen.dialogText);
		Host.press(-5);
		assertEquals(16, GameScreen.state);
		assertTrue(gs.battleLines.contains("固定战斗中不能逃脱！"));
		play();
		gs.escapeBattle();
		battle(new int[] {3}, false);
		// Reseeded with 1 so the flight roll succeeds. Flight then clears the right unit, enemy
		// slots, reserve and background.
		GameScreen.random = new Random(1);
		command(4);
		Host.press(new int[] {-5, -5});
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertNull(gs.rightUnit);
		assertEquals(0, gs.enemyReserve.size());
		assertNull(gs.enemyUnits[0]);
		assertNull(gs.background);
	}

	@Test
	public void rosterSwapsAReserveIn() {
		// the new game's fourth hero starts in reserve
		BattleUnit reserve = hero(3);
		battle(new int[] {3}, false);
		assertTrue(gs.canAct(reserve));
		// one order first, then the swap: the turn must come back for the others
		Host.press(new int[] {-5, -5, -5, -7});
		assertEquals(GameScreen.ROSTER_STATE, GameScreen.state);
		assertSame(hero(1), gs.currentNode);
		Host.paint();
		// -1 then -5 opens the ally submenu (state 18), whose first entry swaps allies.
		Host.press(new int[] {-1, -5});
		assertEquals(18, GameScreen.state);
		assertEquals("更换出战", gs.subItems[0]);
		Host.paint();
		Host.press(new int[] {-2, -5});
		assertEquals(GameScreen.CHARACTER_STATE, GameScreen.state);
		Host.press(new int[] {-7, -1});
		assertEquals(18, GameScreen.state);
		Host.press(-5);
		play();
		assertEquals(16, GameScreen.state);
		// The reserve now holds slot 1 and counts as having acted, while hero 1, swapped out, can
		// still order.
		assertSame(reserve, gs.allyUnits[1]);
		assertEquals(1, gs.battlePhase);
		assertEquals(1, gs.eventList.size());
		assertFalse(gs.canAct(reserve));
		assertTrue(gs.canAct(hero(1)));
		// an ally who falls is replaced by the reserve
		gs.escapeBattle();
		battle(new int[] {6}, false);
		assertTrue(gs.canAct(reserve));
		// 100000 hp and 1000 attack keep the enemy up while it fells an ally, so the reserve must
		// step in and its joining line must appear in the log.
		gs.enemyUnits[0].hp = 100000;
		gs.enemyUnits[0].attackPower = 1000;
		attackAll();
		play();
		assertFalse(gs.canAct(reserve));
		assertTrue(gs.battleLines.toString().indexOf(gs.getTypeName(reserve) + " 加入战斗") != -1);
	}

	@Test
	public void statusesTickAndEnd() {
		battle(new int[] {6}, false);
		BattleUnit h = hero(0);
		// Two turns of poison on a hero with 5 hp: one round leaves it at 1 hp rather than dead,
		// with one turn left.
		StatusEffect poison = new StatusEffect();
		poison.type = 3;
		poison.percent = 10;
		poison.turns = 2;
		h.statusEffect = poison;
		h.hp = 5;
		StatusEffect regen = new StatusEffect();
		regen.type = 6;
		regen.percent = 10;
		regen.turns = 1;
		hero(1).statusEffect = regen;
		// One turn of regeneration fills hero 1's last missing point and then ends.
		hero(1).hp = hero(1).maxHp - 1;
		StatusEffect freeze = new StatusEffect();
		freeze.type = 4;
		freeze.turns = 1;
		gs.enemyUnits[0].statusEffect = freeze;
		// One frozen turn with 0 attack keeps the enemy from changing hero hp during the round.
		gs.enemyUnits[0].attackPower = 0;
		attackAll();
		play();
		assertEquals(1, h.hp);
		assertEquals(1, poison.turns);
		assertEquals(hero(1).maxHp, hero(1).hp);
		assertNull(hero(1).statusEffect);
		assertNull(gs.enemyUnits[0].statusEffect);
		assertTrue(gs.battleLines.toString().indexOf("中毒中，受到伤害") != -1);
		attackAll();
		play();
		// The second round uses the last poison turn, so the status is gone.
		assertNull(h.statusEffect);
	}

	@Test
	public void enemyTurnAttacksOrCasts() {
		battle(new int[] {4}, false);
		// 蛇妖 knows 毒雾 and 催眠术; with a high crit rate it casts four times in five
		assertEquals(2, gs.enemyUnits[0].buffCount);
		// A crit rate of 1000 and 10000 hp keep the snake alive and casting over all three rounds.
		gs.enemyUnits[0].critRate = 1000;
		gs.enemyUnits[0].hp = 10000;
		int hp = hero(0).hp + hero(1).hp + hero(2).hp;
		boolean status = false;
		for (int r = 0; r < 3; r++) {
			attackAll();
			// Ticks by hand instead of calling play, so statuses are sampled on every tick before
			// they can wear off, with dialogs cleared by nulling the text.
			for (int i = 0; i < 4000 && !(gs.battlePhase == 1 && gs.hasPending); i++) {
				Host.tick(1);
				GameScreen.dialogText = null;
				for (int h = 0; h < 3; h++) {
					status |= hero(h).statusEffect != null;
				}
			}
		}
		assertTrue(status);
		assertTrue(hero(0).hp + hero(1).hp + hero(2).hp < hp);
	}

	@Test
	public void enemyAttacksGetPastThePassiveDodgeThreeTimesInTen() {
		battle(new int[] {6}, false);
		// 幻体术 on every hero cuts 70% of hits to 1; 石怪 knows no skill, so it attacks each round
		gs.enemyUnits[0].maxHp = gs.enemyUnits[0].hp = 100000;
		for (int h = 0; h < 3; h++) {
			// Gives every hero skill 50 as a passive.
			BattleUnit.addBuff(hero(h), 50, 0);
		}
		int cut = 0;
		int full = 0;
		for (int r = 0; r < 20; r++) {
			int hp = 0;
			for (int h = 0; h < 3; h++) {
				hero(h).hp = hero(h).maxHp;
				hp += hero(h).hp;
			}
			attackAll();
			play();
			// A round that costs exactly 1 hp counts as cut, more counts as full, and a round with
			// no loss counts as neither.
			int lost = hp - hero(0).hp - hero(1).hp - hero(2).hp;
			cut += lost == 1 ? 1 : 0;
			full += lost > 1 ? 1 : 0;
		}
		assertTrue(full > 0 && cut > full);
	}

	@Test
	public void immunityFromPassives() {
		battle(new int[] {3}, false);
		assertTrue(BattleUnit.hasBuff(hero(1), 51));
		assertFalse(BattleUnit.checkImmunity(hero(1), 4));
		assertTrue(gs.battleLines.toString().indexOf("免役冰冻") != -1);
		assertTrue(BattleUnit.checkImmunity(hero(0), 4));
		assertTrue(BattleUnit.checkImmunity(hero(1), 3));
	}

	@Test
	public void equipmentResistsAStatusWithOneRoll() {
		battle(new int[] {4}, false);
		// 锁子甲 resists poison 30%: 蛇妖's landed 毒雾 is rolled against once, not on each lingering tick
		BattleUnit[] party = {hero(0), hero(1), hero(2)};
		for (int h = 0; h < 3; h++) {
			// Item 702 is equipped on all three heroes before each cast.
			ItemManager mail = gs.createItem(702);
			gs.addItemToBag(mail);
			gs.equipItem(party[h], mail);
		}
		BattleUnit snake = gs.enemyUnits[0];
		int poisoned = 0;
		for (int n = 0; n < 10; n++) {
			StatusEffect[] poison = new StatusEffect[3];
			for (int h = 0; h < 3; h++) {
				party[h].statusEffect = null;
				poison[h] = new StatusEffect();
				poison[h].type = 3;
				poison[h].turns = 3;
				poison[h].enabled = true;
			}
			// as the enemy turn plays it: phase 2, the caster on the right, the targets in items
			gs.battlePhase = 2;
			gs.items = party;
			gs.currentNode = party[0];
			gs.rightUnit = snake;
			BattleUnit.setupBattle(snake, 3, poison, 1, party);
			// The snake stays in state 6 while the cast plays out; ticking until it leaves applies
			// the statuses.
			for (int i = 0; i < 1000 && snake.state == 6; i++) {
				Host.tick(1);
				GameScreen.dialogText = null;
			}
			gs.battlePhase = 1;
			for (int h = 0; h < 3; h++) {
				poisoned += party[h].statusEffect != null ? 1 : 0;
			}
		}
		// Ten casts on three heroes make 30 chances. With a 30% resist about 21 land, and the open
		// bounds reject both none resisted and all resisted.
		assertTrue(poisoned > 10 && poisoned < 30);
	}

	@Test
	public void victorySettlesRewards() {
		// Difficulty 1 and bonus level 2 scale the rewards checked below: gold rises by total/2*3
		// and exp by credit*2, so a total of 40 gives 60 gold.
		GameScreen.difficultyLevel = 1;
		GameScreen.bonusLevel2 = 2;
		battle(new int[] {6}, false);
		long gold = GameScreen.gold;
		int exp = hero(1).exp;
		gs.drops.addElement(new int[] {1, 20});
		// Makes drop 401 certain for this battle, then resets template 6 to {400, 50} afterwards
		// so later tests are unaffected.
		BattleUnit.monsterTemplates[6].drops = new int[][] {{401, 100}};
		// Hero 2 is down and must gain no exp from the win.
		hero(2).alive = false;
		gs.enemyUnits[0].hp = 1;
		attackAll();
		play();
		BattleUnit.monsterTemplates[6].drops = new int[][] {{400, 50}};
		assertEquals(1, gs.aliveCount);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		int total = 0;
		int credit = 0;
		for (int i = 0; i < gs.drops.size(); i++) {
			int[] d = (int[]) gs.drops.elementAt(i);
			total += d[1];
			credit += d[0] == 1 ? d[1] : 0;
		}
		assertEquals(gold + total / 2 * 3, GameScreen.gold);
		assertEquals(exp + credit * 2, hero(1).exp);
		assertEquals(0, hero(2).exp);
		assertEquals(401, ((ItemManager) GameScreen.getRecordList(4).elementAt(0)).effectType);
		assertTrue(GameScreen.dialogText.indexOf("赵灵儿 经验+" + credit * 2) != -1);
		assertTrue(GameScreen.dialogText.indexOf("获得续命丹") != -1);
	}

	@Test
	public void levelUpsLearnSkillsAndStopAtTheCap() {
		BattleUnit h = hero(0);
		battle(new int[] {3}, false);
		// Calls settleBattle directly with 300 exp credited to hero 0, skipping the fight; that
		// lifts it to level 2 and teaches skill 1.
		gs.drops.addElement(new int[] {0, 300});
		gs.aliveCount = 1;
		gs.settleBattle();
		assertEquals(2, h.level);
		assertTrue(BattleUnit.hasBuff(h, 1));
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		// at the cap the EXP is kept and the pay box asks to lift it
		while (h.level < GameScreen.LEVEL_CAP) {
			BattleUnit.advanceTurn(h, true);
		}
		battle(new int[] {3}, false);
		gs.drops.addElement(new int[] {0, 100000});
		gs.aliveCount = 1;
		gs.settleBattle();
		assertEquals(GameScreen.LEVEL_CAP, h.level);
		assertEquals(100000, h.exp);
		assertEquals(GameScreen.PAY_STATE, GameScreen.state);
		assertSame(h, ShopPanel.targetHero);
		ShopPanel.targetHero = null;
		h.exp = 0;
		// a skill with all 25 rows taken opens the skill-slot offer
		BattleUnit h1 = hero(1);
		// Fills all 25 skill rows with ids 100 to 124, so the skill learned on level-up finds no
		// free row.
		h1.buffCount = 25;
		for (int i = 0; i < 25; i++) {
			h1.buffTable[i][0] = 100 + i;
		}
		battle(new int[] {3}, false);
		gs.drops.addElement(new int[] {1, 300});
		gs.aliveCount = 1;
		gs.settleBattle();
		assertEquals(GameScreen.PAY_STATE, GameScreen.state);
		assertTrue(ShopPanel.skillsFull);
		ShopPanel.skillsFull = false;
	}

	@Test
	public void defeatCostsGoldAndTheGameGoesOn() {
		GameScreen.gold = 1000;
		battle(new int[] {6, 6, 6}, false);
		for (int i = 0; i < 3; i++) {
			gs.enemyUnits[i].attackPower = 1000;
		}
		for (int r = 0; r < 5 && GameScreen.state == 16; r++) {
			attackAll();
			play();
		}
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertEquals(500, GameScreen.gold);
		assertTrue(GameScreen.dialogText.startsWith("战斗失败"));
		assertTrue(hero(0).alive && hero(2).hp == hero(2).maxHp);
		assertFalse(gs.running);
	}

	@Test
	public void attackRollsWithASeededRandom() throws Exception {
		// Calls rollAttack by reflection. In the first call, damage is 40 - 10 = 30, doubled to 60
		// on a crit.
		Method roll = BattleController.class.getDeclaredMethod("rollAttack", new Class[] {int.class, int.class, int.class, int.class});
		roll.setAccessible(true);
		// no dodge (attacker accuracy higher), crit chance 80 - 50 = 30%: the roll comes from the seed
		Random r = new Random(3);
		GameScreen.random = new Random(3);
		int[] hit = (int[]) roll.invoke(null, new Object[] {Integer.valueOf(40), Integer.valueOf(80), Integer.valueOf(10), Integer.valueOf(50)});
		boolean crit = (r.nextInt() & 0x7fffffff) % 100 <= 30;
		assertEquals(crit ? 60 : 30, hit[0]);
		assertEquals(crit ? 1 : 0, hit[1]);
		// attack below evasion: 0..8
		hit = (int[]) roll.invoke(null, new Object[] {Integer.valueOf(5), Integer.valueOf(80), Integer.valueOf(10), Integer.valueOf(50)});
		assertTrue(hit[0] >= 0 && hit[0] <= 16);
		// the target's accuracy lead of 30 gives a dodge on a roll <= 30
		int dodges = 0;
		for (int i = 0; i < 200; i++) {
			hit = (int[]) roll.invoke(null, new Object[] {Integer.valueOf(40), Integer.valueOf(10), Integer.valueOf(0), Integer.valueOf(90)});
			// A dodge is counted as any hit under 15 without a crit.
			if (hit[0] < 15 && hit[1] == 0) {
				dodges++;
			}
		}
		assertTrue(dodges > 30 && dodges < 95);
		// damageCredit never exceeds the target's remaining hp: 20 against 7 hp gives 7, while 5
		// against 7 gives 5.
		assertEquals(7, GameScreen.damageCredit(hero(0), 20, makeUnit(7)));
		assertEquals(5, GameScreen.damageCredit(hero(0), 5, makeUnit(7)));
	}

	private BattleUnit makeUnit(int hp) {
		BattleUnit u = new BattleUnit(gs, 3);
		u.hp = hp;
		return u;
	}

	@Test
	public void levelUpGrowth() {
		BattleUnit h = hero(2);
		int hp = h.maxHp;
		int atk = h.attackPower;
		int points = h.turnCounter;
		// Exp at expToNext + 7 gives one level, keeping the leftover 7. Growth for this hero is 15
		// hp, 3 attack and 3 points.
		h.exp = h.expToNext + 7;
		BattleUnit.advanceTurn(h, true);
		assertEquals(hp + 15, h.maxHp);
		assertEquals(atk + 3, h.attackPower);
		assertEquals(points + 3, h.turnCounter);
		assertEquals(7, h.exp);
		assertEquals(GameScreen.expForLevel(h, 2), h.expToNext);
		// levelUp raises hero 0 from 1 to 2 and hero 2 from 2 to 3.
		gs.levelUp();
		assertEquals(2, hero(0).level);
		assertEquals(3, h.level);
	}

	@Test
	public void monsterAndSkillFiles() {
		MonsterTemplate t = BattleUnit.monsterTemplates[0];
		assertEquals("李逍遥", t.name);
		assertArrayEquals(new int[] {120, 40, 25, 60, 10, 20}, t.baseStats);
		assertNull(t.drops);
		assertEquals(8, BattleUnit.monsterTemplates.length);
		assertEquals(401, BattleUnit.getDrops(4)[0][0]);
		assertEquals(20, BattleUnit.getDrops(4)[1][1]);
		assertEquals(3, BattleUnit.monsterTemplates[1].useWid);
		assertEquals("/magic/s2.txt", ScriptParser.scriptPath(2));
		assertNotNull(GameScreen.canvas.readText(ScriptParser.scriptPath(6)));
		// Fields are '|'-separated '@' tags. @intro comes last and keeps its own '|', @learn
		// "0&2,4&1" gives learn[0][1][0] = 4, and an empty @learn gives an empty array.
		Battle.loadSkills("@count=2\r\n@skill|@id=9|@name=甲|@cost=1|@power=2|@kind=3|@type=1|@turns=4|@value=5|@chance=6|@learn=0&2,4&1|@intro=说明|有竖线\r\n"
				+ "@skill|@id=50|@name=乙|@cost=0|@power=0|@kind=0|@type=0|@turns=0|@value=0|@chance=0|@learn=|@intro=被动\r\n");
		assertEquals("甲", Battle.skillName(9, gs));
		assertEquals(1 + 2 + 3 + 1 + 4 + 5 + 6, Battle.skillCost(9, gs) + Battle.skillPower(9, gs) + Battle.skillKind(9, gs)
				+ Battle.skillType(9, gs) + Battle.skillTurns(9, gs) + Battle.skillValue(9, gs) + Battle.skillChance(9, gs));
		assertEquals("说明|有竖线", Battle.getSkillDesc(9, gs));
		assertEquals(4, Battle.learn[0][1][0]);
		assertEquals(0, Battle.learn[1].length);
		// Id 3 is not in the loaded table, so its name reads as "".
		assertEquals("", Battle.skillName(3, gs));
		// Clearing Battle.ids makes the next lookup reload the skill file from resources, which
		// holds 9 ids.
		Battle.ids = null;
		assertEquals("烈火掌", Battle.skillName(0, gs));
		assertEquals(9, Battle.ids.length);
	}
}
