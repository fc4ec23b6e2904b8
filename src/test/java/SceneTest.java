/*
 * Drives a fresh game through Host's canvas with key presses, ticks and paints, and checks the
 * scene, its events, the in-game menu, saving and loading, the world map and the way back to the
 * title. setUp starts Host and deletes the record stores a run can write, so no test sees an
 * earlier save. It then resets the static save and lockpick state and opens a new game in scene 0.
 * Each test acts and then reads GameScreen's static and instance fields, and pixel checks read
 * single colours from a painted image.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** New game, the scene and its events, the in-game menu, save and load, the world map. */
public class SceneTest
{
	/**
	 * Set by setUp; tests that restart or load reread it from GameScreen.instance, because those
	 * paths build a new screen.
	 */
	GameScreen gs;

	@Before
	public void setUp()
	{
		String p = GameCanvas.storePrefix;
		// The names are built from GameCanvas.storePrefix; one puts the prefix after its name, so
		// both orders appear.
		String[] stores = {p + "Game0", p + "Game1", p + "Game2", p + "save", "score" + p, p + "jqid0", p + "key", p + "battle"};
		Host.start();
		for (int i = 0; i < stores.length; i++)
		{
			try
			{
				// Deleting a store that does not exist throws; the empty catch lets the loop go on
				// to the next name.
				RecordStore.deleteRecordStore(stores[i]);
			}
			catch (Exception e)
			{
			}
		}
		// Static fields outlive a test, so the slot names, the lockpick skill and the chosen slot
		// are reset before each new game.
		GameScreen.saveNames = new String[] {"", "", ""};
		GameScreen.lockpickLearned = false;
		GameScreen.saveIndex = 0;
		// The other tests expect scene 0 with the hero at pixel (80, 144), as the first test
		// checks.
		gs = Host.newGame();
		GameScreen.dialogText = null;
	}

	private static int rgb(Image img, int x, int y)
	{
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so tests compare plain 0xRRGGBB colours.
		return px[0] & 0xFFFFFF;
	}

	/** Holds a key down for n loop steps (the world map repeats it every step). */
	private static void hold(int key, int n)
	{
		// Unlike Host.press, this keeps the key down across n ticks and releases it only after
		// them.
		Host.canvas.keyPressed(key);
		Host.tick(n);
		Host.canvas.keyReleased(key);
	}

	/** Walks the hero to (col, row) of scene 0, then turns him that way. */
	private void stand(int col, int row, int facing)
	{
		// Tiles are 16 pixels, so tile (5, 10) is pixel (80, 160). The facing is set with no move,
		// so moveCount and encounters are untouched.
		gs.heroX = col * 16;
		gs.heroY = row * 16;
		gs.hero.facing = facing;
	}

	@Test
	public void newGameStartsInTheTownWithTheParty()
	{
		// the title's new-game entry: its intro (77), skipped, asks GameCanvas for a new game
		Host.canvas.nextState = 1;
		// State 1 with sub-state 21 brings up the title; 120 ticks and paints let it finish before
		// any key is read.
		Host.canvas.nextSubState = 21;
		for (int i = 0; i < 120; i++)
		{
			Host.tick(1);
			Host.paint();
		}
		Host.press(-5);
		assertEquals(77, GameScreen.state);
		// The second fire skips the intro; the paint and tick let GameCanvas show the new
		// GameScreen.
		Host.press(-5);
		Host.paint();
		Host.tick(1);
		gs = GameScreen.instance;
		assertSame(gs, Host.canvas.getCurrent());
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertEquals(4, gs.units.size());
		for (int t = 0; t < 4; t++)
		{
			// The party is templates 0, 1, 2 and 7 in that order, so t = 3 maps to 7.
			assertEquals(t < 3 ? t : 7, ((BattleUnit) gs.units.elementAt(t)).templateIdx);
		}
		assertTrue(GameScreen.gold > 0);
		// There is one open flag per world-map point; points 0 and 1 start open, and point 2 stays
		// closed until the pay event opens it.
		assertEquals(WorldMap.points.length, GameScreen.flags2.length);
		assertTrue(GameScreen.flags2[0] && GameScreen.flags2[1] && !GameScreen.flags2[2]);
		assertEquals(0, gs.sceneId);
		assertEquals("岳州城", gs.hudText);
		assertEquals(80, gs.heroX);
		assertEquals(144, gs.heroY);
	}

	@Test
	public void sceneFileIsParsed()
	{
		// Header fields are split on '|', then one @row per map line with '#' for a wall and '.'
		// for floor, then @count, then one @event line per event; lines end in CRLF.
		gs.loadScene("@name=林|@w=3|@h=2|@rate=7|@monsters=3,4\r\n@row=#.#\r\n@row=...\r\n@count=2\r\n"
				+ "@event|@kind=chest|@x=1|@y=0|@value=400|@text=箱\r\n@event|@kind=fight|@x=2|@y=1|@value=0|@text=4,4\r\n");
		assertEquals("林", gs.sceneName);
		assertEquals(3, gs.sceneWidth);
		assertEquals(2, gs.sceneHeight);
		assertEquals(7, gs.encounterRate);
		assertArrayEquals(new int[] {3, 4}, gs.sceneMonsters);
		assertEquals(2, gs.sceneEvents.size());
		Item chest = gs.eventAt(1, 0);
		assertEquals(GameScreen.EVENT_CHEST, chest.type);
		assertEquals(400, chest.value);
		assertEquals("箱", chest.text);
		// A fight event's text holds its monster ids.
		assertEquals("4,4", gs.eventAt(2, 1).text);
		assertNull(gs.eventAt(0, 1));
		assertArrayEquals(new int[0], GameScreen.parseIds(""));
		// walls: '#', and everything outside the map
		assertTrue(gs.isWall(0, 0));
		assertFalse(gs.isWall(1, 0));
		// Width 3 means columns 0 to 2 and height 2 means rows 0 to 1, so each of these three
		// tiles lies just past one edge.
		assertTrue(gs.isWall(-1, 1));
		assertTrue(gs.isWall(3, 1));
		assertTrue(gs.isWall(0, 2));
	}

	@Test
	public void heroWalksOneTileAndWallsAndEventsStopHim()
	{
		// One up press moves one tile, y 144 to 128, faces 0 and counts a move; animAction 1 lasts
		// until eight ticks pass.
		Host.press(-1);
		assertEquals(128, gs.heroY);
		assertEquals(0, gs.hero.facing);
		assertEquals(1, gs.moveCount);
		assertEquals(1, gs.hero.animAction);
		Host.tick(8);
		assertEquals(0, gs.hero.animAction);
		// Key 52, the 4 key, moves left: x goes from 80 to 64 and the facing becomes -1.
		Host.press(52);
		assertEquals(64, gs.heroX);
		assertEquals(-1, gs.hero.facing);
		stand(1, 1, 0);
		Host.press(-1);
		assertEquals(16, gs.heroY);
		// Tile (2, 2) holds the talk event, which blocks like the wall above (1, 1): y stays 48.
		stand(2, 3, 0);
		Host.press(-1);
		assertEquals(48, gs.heroY);
		// Only the up and left presses counted; neither blocked press added a move.
		assertEquals(2, gs.moveCount);
		// drawn: the walls, the talk event's mark at (2, 2), the hero on his tile
		stand(5, 9, 2);
		Image img = Host.paint();
		// The map is drawn from (24, 64), so tile (c, r) starts at pixel (24 + 16c, 64 + 16r).
		assertEquals(0x5A4A3A, rgb(img, 24 + 1, 64 + 1));
		assertEquals(0x4080FF, rgb(img, 24 + 2 * 16 + 8, 64 + 2 * 16 + 8));
		assertEquals(0xB4A078, rgb(img, 24 + 5 * 16 + 8, 64 + 9 * 16 + 4));
		// With the scene's resources and the shared tiles released, the centre paints black.
		gs.releaseResources(true);
		GameScreen.releaseTiles();
		assertEquals(0, rgb(Host.paint(), 120, 160));
	}

	@Test
	public void stepsMeetTheFieldsMonstersUnlessNoEncounters()
	{
		// Scene 1 has encounters; the hero enters at (32, 96) facing 1.
		gs.enterScene(1, 32, 96, 1);
		gs.noEncounters = true;
		for (int i = 0; i < 40; i++)
		{
			// Alternating right and left keeps him on two tiles.
			Host.press(i % 2 == 0 ? -4 : -3);
		}
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertEquals(40, gs.moveCount);
		gs.noEncounters = false;
		// A fixed seed makes the encounter roll repeatable; up to 100 more steps are taken until
		// the state leaves the scene.
		GameScreen.random = new java.util.Random(1);
		for (int i = 0; i < 100 && GameScreen.state == GameScreen.SCENE_STATE; i++)
		{
			Host.press(i % 2 == 0 ? -4 : -3);
		}
		assertNotEquals(GameScreen.SCENE_STATE, GameScreen.state);
		int side = gs.enemyUnits[0].templateIdx;
		// The test expects the enemy to come from scene 1's monster list.
		assertTrue(side == 3 || side == 4);
	}

	@Test
	public void talkShopAndFightEvents()
	{
		// Facing up from (2, 3), the hero faces the talk event at (2, 2); the second fire closes
		// its text.
		stand(2, 3, 0);
		Host.press(-5);
		assertTrue(GameScreen.dialogText.indexOf("岳州城") != -1);
		Host.press(-5);
		assertNull(GameScreen.dialogText);
		stand(5, 3, 0);
		Host.press(-5);
		Item shop = gs.eventAt(5, 2);
		assertSame(shop, GameScreen.currentEvent);
		assertNotEquals(GameScreen.SCENE_STATE, GameScreen.state);
		Host.paint();
		// leaving the shop comes back through runEvent: the event ends, the scene is back
		for (int i = 0; i < 3 && GameScreen.state != GameScreen.SCENE_STATE; i++)
		{
			// Back is pressed up to three times and stops once the scene state returns.
			Host.press(-7);
		}
		assertNull(GameScreen.currentEvent);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		gs.enterScene(1, 160, 128, 2);
		// Facing 2 from (10, 7) meets the fixed fight at (10, 8).
		stand(10, 7, 2);
		Host.press(-5);
		assertTrue(gs.fixedBattle);
		assertEquals(5, gs.enemyUnits[0].templateIdx);
		assertNull(gs.eventAt(10, 8));
		// The fought event is recorded as [scene:col,row], so restoreScene keeps it removed.
		assertTrue(gs.deletedEvents.indexOf("[1:10,8]") != -1);
		gs.restoreScene();
		assertNull(gs.eventAt(10, 8));
	}

	@Test
	public void chestNeedsKeyOrLockpickAndOpensOnce()
	{
		// The chest sits at (10, 1), just above the hero.
		stand(10, 2, 0);
		Item chest = gs.eventAt(10, 1);
		Host.press(-5);
		assertTrue(chest.active);
		assertEquals("没有钥匙，无法打开宝箱。", GameScreen.dialogText);
		// Closes the refusal; with the lockpick learned, the next fire opens the chest.
		Host.press(-5);
		GameScreen.lockpickLearned = true;
		Host.press(-5);
		assertFalse(chest.active);
		assertTrue(GameScreen.dialogText.indexOf(ItemManager.getName(400, gs)) != -1);
		// drops2 records the opened chest as scene*col,row.
		assertEquals("0*10,1", gs.drops2.elementAt(0));
		// One press closes the item message and the next tries the chest again.
		Host.press(-5);
		Host.press(-5);
		assertEquals("宝箱是空的。", GameScreen.dialogText);
		assertEquals(1, gs.drops2.size());
		// restoreScene reapplies drops2, so the chest stays opened.
		gs.restoreScene();
		assertFalse(gs.eventAt(10, 1).active);
	}

	@Test
	public void payEventAsksThenOpensTheNextPointOnlyWhenPaid()
	{
		// Facing 1 from (9, 6) meets the pay event at (10, 6), which asks yes or no.
		stand(9, 6, 1);
		Item pay = gs.eventAt(10, 6);
		Host.press(-5);
		assertTrue(GameScreen.dialogAsk);
		Host.press(-7);
		assertNull(GameScreen.dialogText);
		// Yes followed by the answer press ends unpaid: the state, the event and the flag are all
		// unchanged.
		Host.press(-5);
		Host.press(-5);
		assertEquals("未能开通。", GameScreen.dialogText);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertNull(GameScreen.currentEvent);
		assertFalse(GameScreen.flags2[2]);
		assertSame(pay, gs.eventAt(10, 6));
		// With the true argument, the event opens world-map point 2 and deletes itself from scene
		// 0.
		gs.sendEvent(10, 6, pay, true);
		assertTrue(GameScreen.flags2[2]);
		assertNull(gs.eventAt(10, 6));
		assertTrue(gs.deletedEvents.indexOf("[0:10,6]") != -1);
	}

	@Test
	public void travelOnTheWorldMapLockedPointAndConfirmedEntry()
	{
		stand(5, 10, 2);
		// Holding fire for three ticks at (5, 10) facing down reaches the world map, state 72,
		// with no dialog left.
		hold(-5, 3);
		assertEquals(72, GameScreen.state);
		assertNull(GameScreen.dialogText);
		assertNotNull(WorldMap.instance);
		Host.paint();
		// The cursor repeats while the key is held: right then up reaches a locked point.
		hold(-4, 50);
		hold(-1, 50);
		Host.press(-5);
		assertEquals("落雁峰暂时不能进入！", GameScreen.dialogText);
		Host.press(-5);
		// Left then down reaches scene 1's open point, where fire asks to confirm.
		hold(-3, 100);
		hold(-2, 10);
		Host.press(-5);
		assertEquals("是否前往 万苦林 ?", GameScreen.dialogText);
		Host.press(-7);
		assertEquals(72, GameScreen.state);
		// Yes and the following press free the map and enter scene 1 at (16, 48) facing 1.
		Host.press(-5);
		Host.press(-5);
		assertNull(WorldMap.instance);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertEquals(1, gs.sceneId);
		assertEquals(1, gs.bonusLevel);
		assertEquals("万苦林", gs.hudText);
		assertEquals(16, gs.heroX);
		assertEquals(48, gs.heroY);
		assertEquals(1, gs.hero.facing);
	}

	@Test
	public void menuOpensWithZeroAndReachesSettingsHelpAndTheMapView()
	{
		// Key 48, the 0 key, opens the menu over the scene.
		Host.press(48);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		Host.paint();
		Host.press(-7);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		Host.press(48);
		// Entry 2 opens the world map as a view: state 72 without loading the map image.
		Host.press(new int[] {-2, -2, -5});
		assertEquals(72, GameScreen.state);
		assertNull(gs.mapImage);
		Host.paint();
		Host.press(-4);
		// key 0 on the map opens the menu over it; the menu's map entry goes back to that map
		Host.press(48);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		Host.press(-5);
		assertEquals(72, GameScreen.state);
		assertNotNull(WorldMap.instance);
		Host.press(-7);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		assertNotNull(gs.mapImage);
		// The menu keeps its cursor, so four downs from entry 2 reach settings (80) and one more
		// reaches help (78).
		Host.press(new int[] {-2, -2, -2, -2, -5});
		assertEquals(80, GameScreen.state);
		Host.paint();
		Host.press(-7);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		Host.press(new int[] {-2, -5});
		assertEquals(78, GameScreen.state);
		Host.paint();
		Host.press(-7);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		Host.press(-7);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		// Each back pops the screen history, which is empty again once the scene returns.
		assertTrue(GameScreen.history.isEmpty());
	}

	@Test
	public void menuOpensTheCharacterScreenBagForgeAndPaidShopAndTheyComeBack()
	{
		// Downs are counted from the last entry because the menu keeps its cursor, which gives
		// entries 0, 1, 3 and 4.
		int[] moves = {0, 1, 2, 1};
		Host.press(48);
		for (int i = 0; i < moves.length; i++)
		{
			for (int k = 0; k < moves[i]; k++)
			{
				Host.press(-2);
			}
			Host.press(-5);
			assertNotEquals(GameScreen.MENU_STATE, GameScreen.state);
			Host.paint();
			Host.press(-7);
			assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		}
		Host.press(-7);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
	}

	@Test
	public void saveNamesTheSlotAndWritesIt() throws Exception
	{
		// Menu entry 5 opens the slot list.
		Host.press(new int[] {48, -2, -2, -2, -2, -2, -5});
		assertEquals(GameScreen.SAVE_STATE, GameScreen.state);
		Host.paint();
		Host.press(-2);
		Host.press(-5);
		assertEquals(GameScreen.SAVE_STATE, GameScreen.state);
		assertEquals("存档完毕！", GameScreen.dialogText);
		// The slot name is the scene name between # and /&, then the date and the time.
		String name = "#岳州城/&  " + GameScreen.getDateText() + "  " + GameScreen.getTimeText();
		assertEquals(name, GameScreen.saveNames[1]);
		RecordStore rs = RecordStore.openRecordStore(GameCanvas.storePrefix + "save", false);
		// Record 1 holds the slot names as UTF strings, slot 0 first, with an unused slot empty.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals("", in.readUTF());
		assertEquals(name, in.readUTF());
		rs = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game1", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
		Host.press(-5);
		Host.press(-7);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		// an auto save goes to slot 2 whatever slot was chosen
		new SaveManager(gs, Host.canvas).save(false);
		assertEquals(2, GameScreen.saveIndex);
		assertTrue(GameScreen.saveNames[2].startsWith("自动存档:"));
		rs = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game2", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void saveThenLoadGivesBackEverySavedField()
	{
		// Every field gets a value unlike a new game's, so any field the load misses fails its
		// assertion.
		GameScreen.counts2 = new int[] {1, 2, 3, 4};
		GameScreen.flags2[2] = true;
		ShopPanel.jqCount = 3;
		gs.busy = gs.loaded = gs.paused = gs.fastMode = gs.needUpdate = gs.autoSaveOn = gs.autoMode = gs.pauseOnLoad = true;
		GameScreen.frameTick = 77;
		GameScreen.musicOn = GameScreen.flagT = GameScreen.unlockedSkills[3] = true;
		GameScreen.speed = 5;
		GameScreen.gold = 4321;
		GameScreen.reputation = 9;
		ForgeScreen.weaponTier = 2;
		ForgeScreen.medicineProgress = 33;
		gs.difficulty2 = 6;
		gs.enterScene(1, 48, 96, -1);
		gs.bonusLevel = 1;
		gs.spawnWalker(7, 0, 0, 0, 0);
		gs.flags[2] = 11;
		gs.deletedEvents = "[1:10,8]";
		gs.enabledIds = "e";
		gs.markedIds = "m";
		gs.eventText = "t";
		gs.drops2.addElement("1*2,1");
		ChoiceRecord c = new ChoiceRecord(gs, 5);
		c.locked = true;
		gs.choices2.addElement(c);
		GameScreen.bagsByType[1].addElement(new ItemManager(gs, 400, 3));
		((BattleUnit) gs.units.elementAt(1)).level = 4;
		// Unit 2 stays in units and is also put on the dead list.
		gs.deadUnits.addElement(gs.units.elementAt(2));
		GameScreen.saveIndex = 2;
		gs.saveGame();

		GameScreen.saveIndex = 0;
		gs = Host.newGame();
		// weaponTier is set to 1 here, so the loaded 2 is seen.
		ForgeScreen.weaponTier = 1;
		GameScreen.saveIndex = 2;
		// nextState 10 loads slot saveIndex on the next tick.
		Host.canvas.nextState = 10;
		Host.tick(1);
		gs = GameScreen.instance;
		assertSame(gs, Host.canvas.getCurrent());
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertArrayEquals(new int[] {1, 2, 3, 4}, GameScreen.counts2);
		assertTrue(GameScreen.flags2[2]);
		assertEquals(3, ShopPanel.jqCount);
		assertTrue(gs.busy && gs.loaded && gs.paused && gs.fastMode && gs.needUpdate && gs.autoSaveOn && gs.autoMode && gs.pauseOnLoad);
		assertEquals(77, GameScreen.frameTick);
		assertTrue(GameScreen.musicOn && GameScreen.flagT && GameScreen.unlockedSkills[3]);
		assertEquals(5, GameScreen.speed);
		assertEquals(4321, GameScreen.gold);
		assertEquals(9, GameScreen.reputation);
		assertEquals(2, ForgeScreen.weaponTier);
		assertEquals(33, ForgeScreen.medicineProgress);
		assertEquals(6, gs.difficulty2);
		assertEquals(1, gs.bonusLevel);
		assertEquals(1, gs.sceneId);
		assertEquals("万苦林", gs.hudText);
		assertEquals(48, gs.heroX);
		assertEquals(96, gs.heroY);
		assertEquals(-1, gs.hero.facing);
		assertEquals(7, ((Walker) gs.bonuses.elementAt(0)).id);
		assertEquals(11, gs.flags[2]);
		// The deleted event stays gone, and drop 1*2,1 brings chest (2, 1) back as opened.
		assertNull(gs.eventAt(10, 8));
		assertEquals("e", gs.enabledIds);
		assertEquals("m", gs.markedIds);
		assertEquals("t", gs.eventText);
		assertEquals(1, gs.drops2.size());
		assertFalse(gs.eventAt(2, 1).active);
		assertEquals(0, gs.choices.size());
		assertTrue(((ChoiceRecord) gs.choices2.elementAt(0)).locked);
		assertEquals(400, ((ItemManager) GameScreen.bagsByType[1].elementAt(0)).effectType);
		assertEquals(4, gs.units.size());
		assertEquals(4, ((BattleUnit) gs.units.elementAt(1)).level);
		assertEquals(2, ((BattleUnit) gs.deadUnits.elementAt(0)).templateIdx);
	}

	@Test
	public void backToTheTitleThroughTheClosingScroller()
	{
		// Up from the menu's first entry wraps to its last, which asks before leaving.
		Host.press(new int[] {48, -1, -5});
		assertTrue(GameScreen.dialogAsk);
		Host.press(-5);
		assertEquals(82, GameScreen.state);
		assertNotNull(MainScreen.scrollLines);
		// Fourteen paints run the closing scroller; fire ends it, and the tick lets GameCanvas
		// show the title in state 21.
		for (int i = 0; i < 14; i++)
		{
			Host.paint();
		}
		Host.press(-5);
		Host.paint();
		Host.tick(1);
		assertTrue(Host.canvas.getCurrent() instanceof MainScreen);
		assertEquals(21, GameScreen.state);
	}
}
