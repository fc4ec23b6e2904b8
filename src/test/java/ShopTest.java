import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The paid shop as GameScreen joins ShopPanel, with the SMS billing stand-in unpaid unless a test says. */
public class ShopTest {
	/**
	 * Counter stores take the prefix as a suffix; settings take it in front.
	 */
	private static final String[] STORES = {"totalSMS", "nowSend", "presentLing"};
	private static final String[] SETTINGS = {"jqid0", "lu", "jyfb", "jqfb"};
	private GameScreen gs;

	@Before
	public void setUp() throws Exception {
		gs = Host.newGame();
		// selectedIndex is private and static. It is reset so each test starts on the first shop
		// entry.
		java.lang.reflect.Field index = ShopPanel.class.getDeclaredField("selectedIndex");
		index.setAccessible(true);
		index.setInt(null, 0);
		reset();
		GameScreen.state = GameScreen.SCENE_STATE;
	}

	@After
	public void tearDown() {
		reset();
	}

	/** The stand-in unpaid, the shop's counters, settings and stores as on a fresh phone. */
	private static void reset() {
		clearStores();
		// Billing answers unpaid unless a test sets this.
		NetLoader.answerPaid = false;
		ShopPanel.totalUnits = 0;
		ShopPanel.sentCount = 0;
		ShopPanel.jqCount = 0;
		ShopPanel.pack1Claimed = ShopPanel.pack2Claimed = ShopPanel.pack3Claimed = false;
		GameScreen.history.removeAllElements();
		GameScreen.dialogText = null;
		GameScreen.gold = 1000;
		GameScreen.bonusLevel2 = GameScreen.difficultyLevel = 0;
		GameScreen.lockpickLearned = false;
	}

	private static void clearStores() {
		for (int i = 0; i < STORES.length + SETTINGS.length; i++) {
			try {
				RecordStore.deleteRecordStore(i < STORES.length ? STORES[i] + GameCanvas.storePrefix : GameCanvas.storePrefix + SETTINGS[i - STORES.length]);
			} catch (Exception e) {
			}
		}
	}

	private static void press(int k) {
		Host.press(k);
	}

	private static void at(int state) {
		assertEquals(state, GameScreen.state);
		Host.paint();
	}

	/** Job 2: the in-game menu's entry and battle's direct way into panel 84; back goes through goBack(). */
	@Test
	public void shopMenuOpensThePanelsAndBackReturns() {
		// Opened from the menu state, so leaving the shop menu goes back to the menu.
		GameScreen.state = GameScreen.MENU_STATE;
		gs.openShopMenu();
		at(GameScreen.SHOP_MENU_STATE);
		press(-5);
		at(84);
		press(-7);
		at(GameScreen.SHOP_MENU_STATE);
		press(-2);
		press(-5);
		at(113);
		press(-5);
		at(114);
		press(-7);
		at(113);
		// Two backs: the gift list, then the shop menu, then the in-game menu.
		press(-7);
		press(-7);
		at(GameScreen.MENU_STATE);
		GameScreen.state = GameScreen.SCENE_STATE;
		// Opened from the scene, panel 84 is shown directly, and back goes to the scene.
		ShopPanel.returnToMenu();
		at(84);
		press(-7);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertTrue(GameScreen.history.isEmpty());
	}

	/** Jobs 1 and 3: each of the six features asks the billing, which answers unpaid: nothing changes, nothing shows. */
	@Test
	public void unpaidFeaturesChangeNothing() {
		gs.openShopMenu();
		press(-5);
		// Each of the six entries is tried unpaid. No dialog appears and the panel stays.
		for (int i = 0; i < 6; i++) {
			press(-5);
			assertNull(GameScreen.dialogText);
			assertEquals(84, GameScreen.state);
			press(-2);
		}
		assertEquals(1000, GameScreen.gold);
		assertFalse(GameScreen.lockpickLearned);
		assertEquals(0, GameScreen.bonusLevel2);
		assertEquals(0, GameScreen.difficultyLevel);
		assertEquals(0, ShopPanel.totalUnits);
	}

	/** Job 3, paid through the test's own switch: gold +4000 with its message; double EXP kept in its setting. */
	@Test
	public void paidFeaturesAreGrantedAndShown() {
		NetLoader.answerPaid = true;
		gs.openShopMenu();
		press(-5);
		press(-5);
		// 1000 + 4000 = 5000.
		assertEquals(5000, GameScreen.gold);
		assertEquals("增加4000金币！自动保存完毕", GameScreen.dialogText);
		press(-5);
		// Up from the first entry reaches the double-EXP entry.
		press(-1);
		press(-5);
		assertEquals(1, GameScreen.difficultyLevel);
		assertEquals("已经开启经验翻1倍！自动保存完毕", GameScreen.dialogText);
		// Zeroed so only the saved setting can give 1 back.
		GameScreen.difficultyLevel = 0;
		ShopPanel.loadSettings();
		assertEquals(1, GameScreen.difficultyLevel);
	}

	/** Job 4 and the pay box's no: back to the state it was opened from, the flags cleared; an unpaid yes is a no. */
	@Test
	public void payBoxNoAndUnpaidYesRestoreTheState() {
		ShopPanel.showSkillsFull();
		at(GameScreen.PAY_STATE);
		// GameScreen.selectedIndex holds the state the pay box returns to.
		assertEquals(GameScreen.SCENE_STATE, GameScreen.selectedIndex);
		press(-7);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertFalse(ShopPanel.skillsFull);
		assertFalse(ShopPanel.messageShown);
		ShopPanel.showLevelCap((BattleUnit) gs.units.elementAt(0));
		// Yes with billing unpaid acts as no: nothing is granted and no count is added.
		press(-5);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertNull(ShopPanel.targetHero);
		assertFalse(gs.busy);
		assertFalse(GameScreen.battleActive);
		assertEquals(0, ShopPanel.totalUnits);
	}

	/** The pay box's paid yes runs the ShopPanel method of its flag: level cap removed and kept, skill slots opened. */
	@Test
	public void payBoxPaidYesGrantsTheFeatureOfItsFlag() {
		NetLoader.answerPaid = true;
		ShopPanel.showLevelCap((BattleUnit) gs.units.elementAt(0));
		press(-5);
		assertTrue(gs.busy);
		// The cap removal is kept as "1" in the "lu" setting. Each paid feature adds one unit.
		assertEquals("1", Util.loadString(GameCanvas.storePrefix + "lu"));
		assertEquals("等级上限已经解除！", GameScreen.dialogText);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertNull(ShopPanel.targetHero);
		assertEquals(1, ShopPanel.totalUnits);
		press(-5);
		ShopPanel.showSkillsFull();
		press(-5);
		for (int i = 0; i < GameScreen.unlockedSkills.length; i++) {
			assertTrue(GameScreen.unlockedSkills[i]);
		}
		assertEquals(2000, GameScreen.gold);
		assertFalse(GameScreen.battleActive);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
	}

	/** Job 5: an activation is charged once per trigger: unpaid the way stays closed; paid the next point opens and a replay is free. */
	@Test
	public void plotActivationOpensTheNextPointOnlyWhenPaid() {
		// Copied before the unpaid try, so any change to the points shows up.
		boolean[] open = (boolean[]) GameScreen.flags2.clone();
		ShopPanel.activateByPayment(gs, 2);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertArrayEquals(open, GameScreen.flags2);
		assertNull(Util.loadString(GameCanvas.storePrefix + "jqid0"));
		NetLoader.answerPaid = true;
		ShopPanel.activateByPayment(gs, 2);
		assertEquals("true", Util.loadString(GameCanvas.storePrefix + "jqid0"));
		// p is the first closed point.
		int p = 0;
		while (open[p]) {
			p++;
		}
		assertTrue(GameScreen.flags2[p]);
		NetLoader.answerPaid = false;
		// The paid trigger stored "true" in jqid0, so the next activation opens p + 1 without
		// asking billing.
		ShopPanel.activateByPayment(gs, 2);
		assertTrue(GameScreen.flags2[p + 1]);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
	}

	/** Job 6: bought from other screens, unpaid: gold and training points stay, a defeat costs its gold. */
	@Test
	public void purchasesFromOtherScreensFallBackUnpaid() {
		ShopPanel.buyCoins();
		ShopPanel.buyTrainingPoints(gs);
		assertEquals(1000, GameScreen.gold);
		assertNull(GameScreen.dialogText);
		// Unpaid, the revive falls back to costing gold.
		ShopPanel.reviveFallen(gs, null);
		assertTrue(GameScreen.gold < 1000);
	}

	/** Job 7: the packs claim once, and only when the total spend reaches 6/12/18 yuan. */
	@Test
	public void giftPacksNeedTheirSpendAndClaimOnce() {
		gs.openShopMenu();
		// Down and select open the gift list (113). Up and select open the pack panel (114).
		press(-2);
		press(-5);
		press(-1);
		press(-5);
		at(114);
		press(-5);
		assertEquals("您的消费总额不足#6/元！", GameScreen.dialogText);
		press(-5);
		// One unit counts as 2 yuan: 3 units reach the 6 yuan pack and 6 units the 12 yuan pack.
		ShopPanel.totalUnits = 3;
		press(-5);
		assertEquals("成功领取！", GameScreen.dialogText);
		assertTrue(ShopPanel.pack1Claimed);
		// Pack 1 holds five of item 408.
		assertTrue(gs.hasEnoughItems(408, 5));
		press(-5);
		Host.paint();
		press(-5);
		assertEquals("#6元大礼包/已经领取：）", GameScreen.dialogText);
		press(-5);
		press(-7);
		press(-2);
		press(-5);
		press(-5);
		assertEquals("您的消费总额不足#12/元！", GameScreen.dialogText);
		press(-5);
		ShopPanel.totalUnits = 6;
		press(-5);
		assertTrue(ShopPanel.pack2Claimed);
		assertFalse(ShopPanel.pack3Claimed);
	}

	/** Job 8: the counters' stores exist after the start's read-back, so SaveManager's writes land and read back. */
	@Test
	public void shopCountersSurviveARestart() {
		// This first read creates the stores, so the writes that follow have somewhere to land.
		GameScreen.loadShopCounters();
		ShopPanel.totalUnits = 7;
		ShopPanel.sentCount = 1;
		ShopPanel.pack2Claimed = true;
		SaveManager.saveTotalSms();
		SaveManager.saveNowSend();
		SaveManager.savePresentLing();
		ShopPanel.totalUnits = ShopPanel.sentCount = 0;
		ShopPanel.pack2Claimed = false;
		GameScreen.loadShopCounters();
		assertEquals(7, ShopPanel.totalUnits);
		assertEquals(1, ShopPanel.sentCount);
		assertTrue(ShopPanel.pack2Claimed);
		assertFalse(ShopPanel.pack1Claimed);
	}
}
