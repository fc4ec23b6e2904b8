/*
 * Drives the forge screen with real key presses on the shared game loop and checks crafting costs,
 * the order of failure checks, and tier progress. Each test starts a new game with gold and the
 * dialog text cleared. open, costPage and craft walk the menus, and craft always ends back in the
 * menu so that crafts can be chained. Private ForgeScreen fields are read by reflection. Tier and
 * progress fields are static, so tests set them directly to reach later levels.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The forge: ForgeScreen as the in-game menu opens it, crafting, tiers. */
public class ForgeTest
{
	/**
	 * Key codes fed to the canvas: DOWN moves a list cursor, FIRE selects and BACK leaves one
	 * level.
	 */
	private static final int BACK = -7, DOWN = -2, FIRE = -5;
	private GameScreen game;

	@Before
	public void setUp()
	{
		// The game state is static and outlives each test, so gold and the dialog text are reset
		// after the new game.
		game = Host.newGame();
		GameScreen.dialogText = null;
		GameScreen.gold = 0;
	}

	/** The in-game menu's forge entry (key 0 opens the menu from the scene; 锻造 is its 4th line). */
	private void open()
	{
		// When already in the menu, the cursor is expected to rest on the forge entry, as it does
		// after craft's BACKs, so only FIRE is pressed.
		if (GameScreen.state != GameScreen.MENU_STATE)
		{
			Host.press(new int[] {48, DOWN, DOWN, DOWN});
		}
		Host.press(FIRE);
	}

	private static Object field(String name) throws Exception
	{
		// Reads a private field of the instance getInstance returns, so call it while the forge is
		// the current screen.
		Field f = ForgeScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(ForgeScreen.getInstance(null));
	}

	private static int intField(String name) throws Exception
	{
		return ((Integer) field(name)).intValue();
	}

	private static String text(String name) throws Exception
	{
		// Joins the wrapped lines with no separator, so assertions compare the whole text wherever
		// it wrapped.
		String[] lines = (String[]) field(name);
		String s = "";
		for (int i = 0; i < lines.length; i++)
		{
			s += lines[i];
		}
		return s;
	}

	/** Opens the forge and goes to the cost page of category cat, item level. */
	private void costPage(int cat, int level)
	{
		open();
		// The cat DOWN presses pick the category and FIRE enters it; the level DOWN presses and
		// FIRE open the cost page. For example, costPage(3, 0) presses DOWN three times, then FIRE
		// twice.
		for (int i = 0; i < cat; i++)
		{
			Host.press(DOWN);
		}
		Host.press(FIRE);
		for (int i = 0; i < level; i++)
		{
			Host.press(DOWN);
		}
		Host.press(FIRE);
	}

	/** Crafts on the cost page; returns the result text and leaves the forge to the menu. */
	private String craft(int cat, int level) throws Exception
	{
		costPage(cat, level);
		// FIRE on the cost page attempts the craft, and the paint fills messageLines before it is
		// read.
		Host.press(FIRE);
		Host.paint();
		String result = text("messageLines");
		// Four BACKs return to the menu, which the assert confirms, so the next open() needs only
		// FIRE.
		Host.press(new int[] {BACK, BACK, BACK, BACK});
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		return result;
	}

	private void give(int id, int qty)
	{
		for (int i = 0; i < qty; i++)
		{
			game.addItemToBag(game.createItem(id));
		}
	}

	private int count(int id)
	{
		int n = 0;
		// Asks hasEnoughItems for one more each step and stops at 100, so any larger count reads
		// as 100.
		while (n < 100 && game.hasEnoughItems(id, n + 1))
		{
			n++;
		}
		return n;
	}

	@Test
	public void openFromMenuAndLeaveWithBack()
	{
		open();
		assertEquals(GameScreen.FORGE_STATE, GameScreen.state);
		assertEquals(1, ForgeScreen.screenType);
		ForgeScreen first = ForgeScreen.getInstance(game);
		Host.paint();
		Host.press(DOWN);
		Host.press(BACK);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
		// Leaving the forge discards its instance, so the next getInstance gives a new object.
		assertNotSame(first, ForgeScreen.getInstance(game));
		Host.press(FIRE);
		assertEquals(GameScreen.FORGE_STATE, GameScreen.state);
		Host.press(new int[] {BACK, BACK});
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
		assertTrue(GameScreen.history.isEmpty());
	}

	@Test
	public void itemChoiceScrollsItsDescriptionAndTheCostPageShowsBookMaterialsGold() throws Exception
	{
		open();
		Host.press(new int[] {DOWN, FIRE});
		assertEquals(2, ForgeScreen.screenType);
		Host.paint();
		Host.press(DOWN);
		assertEquals("用玄铁锻造的重剑基础伤害:120最大伤害:220", text("detailLines"));
		int offset = intField("scrollOffset");
		Host.paint();
		Host.paint();
		// Each paint advances the description scroll by one.
		assertEquals(offset + 2, intField("scrollOffset"));
		Host.press(FIRE);
		assertEquals(8, ForgeScreen.screenType);
		// screenType 8 is the cost page; these fields hold what it shows for the second weapon,
		// such as 4 materials and 600 gold.
		assertEquals(107, intField("iconIndex"));
		assertEquals(100, intField("iconBase"));
		assertEquals(4, intField("costCount"));
		assertEquals(600, intField("costValue"));
		assertEquals("需要武器锻造等级二级目前武器锻造等级为一级使用20次后升到二级", text("infoLines"));
		Host.paint();
		Host.press(BACK);
		assertEquals(2, ForgeScreen.screenType);
		Host.press(new int[] {BACK, DOWN, DOWN, FIRE});
		assertEquals("缝制的一级铠甲基础防御:40最大防御:80", text("detailLines"));
	}

	@Test
	public void craftingPaysAndPutsTheProductInTheBag() throws Exception
	{
		give(103, 1);
		give(100, 1);
		GameScreen.gold = 301;
		// Starting from 301 gold with one 103 and one 100, the craft leaves 1 gold, so the first
		// weapon costs 300.
		assertEquals("恭喜获得【寒铁刀】", craft(0, 0));
		assertEquals(1, count(207));
		assertEquals(0, count(103));
		assertEquals(0, count(100));
		assertEquals(1, GameScreen.gold);
	}

	@Test
	public void tiersSurviveSaveAndLoad() throws Exception
	{
		// Stores left by earlier runs are deleted before and after, so the load reads only this
		// save.
		dropSaves();
		ForgeScreen.armorProgress = 1;
		give(115, 1);
		give(101, 1);
		GameScreen.gold = 1000;
		// With armorProgress at 1, this single success raises the armor tier to 2.
		craft(3, 0);
		assertEquals(2, ForgeScreen.armorTier);
		GameScreen.saveIndex = 2;
		game.saveGame();
		game = Host.newGame();
		assertEquals(1, ForgeScreen.armorTier);
		// The new game reset the tier to 1; setting nextState to 10 and ticking once loads the
		// save, restoring tier 2 with progress 25 and the untouched weapon values.
		Host.canvas.nextState = 10;
		Host.tick(1);
		assertEquals(2, ForgeScreen.armorTier);
		assertEquals(25, ForgeScreen.armorProgress);
		assertEquals(1, ForgeScreen.weaponTier);
		assertEquals(20, ForgeScreen.weaponProgress);
		dropSaves();
	}

	private static void dropSaves()
	{
		String[] stores = {GameCanvas.storePrefix + "Game2", GameCanvas.storePrefix + "save"};
		for (int i = 0; i < stores.length; i++)
		{
			try
			{
				// Deleting a store that does not exist throws, which is ignored.
				RecordStore.deleteRecordStore(stores[i]);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Test
	public void checksRunInOrderAndAFailureTakesNothing() throws Exception
	{
		String[][] texts = {{"武器锻造等级不足", "缺少锻造书"}, {"武器锻造等级不足", "缺少锻造书"},
				{"武器锻造等级不足", "缺少锻造书"}, {"缝制铠甲等级不足", "缺少图册"}, {"炼制药品等级不足", "缺少秘方"}};
		int[] books = {103, 106, 109, 115, 112};
		for (int c = 0; c < 5; c++)
		{
			// Categories 0 to 2 use material 100, category 3 uses 101 and category 4 uses 102.
			// Giving book+1 rather than book makes the level 1 craft fail on tier and the level 0
			// craft fail on the missing book.
			int book = books[c], material = 100 + Math.max(c - 2, 0);
			give(book + 1, 1);
			give(material, 4);
			GameScreen.gold = 5000;
			// The checks run in the order tier, book, materials, gold, and each failed craft
			// leaves items and gold unchanged.
			assertEquals(texts[c][0], craft(c, 1));
			assertEquals(1, count(book + 1));
			assertEquals(4, count(material));
			assertEquals(5000, GameScreen.gold);
			assertEquals(texts[c][1], craft(c, 0));
			give(book, 1);
			removeAll(material);
			assertEquals("制作材料不足", craft(c, 0));
			give(material, 1);
			// 50 gold is below the price, so only the gold check fails, and the book and material
			// stay.
			GameScreen.gold = 50;
			assertEquals("银两不足", craft(c, 0));
			assertEquals(1, count(book));
			assertEquals(1, count(material));
			assertEquals(50, GameScreen.gold);
			removeAll(book);
			removeAll(book + 1);
			removeAll(material);
		}
	}

	private void removeAll(int id)
	{
		game.removeItems(id, count(id));
	}

	@Test
	public void successTakesWhatTheCostPageShowsAndEachCraftAddsItsOwnProduct() throws Exception
	{
		// Tier 3 in all three lines lets level 2 pass the tier check in every category.
		ForgeScreen.weaponTier = ForgeScreen.armorTier = ForgeScreen.medicineTier = 3;
		int[] products = {209, 9, 309, 711, 411};
		for (int c = 0; c < 5; c++)
		{
			for (int n = 1; n <= 2; n++)
			{
				costPage(c, 2);
				// Reads the cost page's book, material, quantity and price, then backs out and
				// gives exactly those plus 1 gold, so a success must leave no book, no material
				// and 1 gold.
				int book = intField("iconIndex"), material = intField("iconBase");
				int qty = intField("costCount"), price = intField("costValue");
				Host.press(new int[] {BACK, BACK, BACK});
				give(book, 1);
				give(material, qty);
				GameScreen.gold = price + 1;
				String result = craft(c, 2);
				assertTrue(c + result, result.startsWith("恭喜获得【"));
				assertEquals(0, count(book));
				assertEquals(0, count(material));
				assertEquals(1, GameScreen.gold);
				assertEquals(n, count(products[c]));
			}
		}
		// The two crafted 209s are separate entries in their bag group, not the same object twice.
		Vector blades = GameScreen.getRecordList(2);
		assertEquals(2, blades.size());
		assertNotSame(blades.elementAt(0), blades.elementAt(1));
	}

	@Test
	public void eachSuccessCountsDownItsTierAndTheTierRisesAtZero() throws Exception
	{
		give(103, 1);
		give(106, 1);
		give(100, 2);
		GameScreen.gold = 10000;
		craft(0, 0);
		craft(1, 0);
		// Categories 0 and 1 both count down weapon progress from 20 to 18, while the other two
		// lines stay at 20.
		assertEquals(18, ForgeScreen.weaponProgress);
		assertEquals(20, ForgeScreen.armorProgress);
		assertEquals(20, ForgeScreen.medicineProgress);
		// Each row is tier and progress before one craft, then tier and progress after. Tier 1 at
		// 1 rises to tier 2 with 25, tier 2 at 1 rises to tier 3 with 0, and at tier 3 a progress
		// of 0 stays.
		int[][] steps = {{1, 1, 2, 25}, {2, 1, 3, 0}, {3, 0, 3, 0}};
		for (int i = 0; i < steps.length; i++)
		{
			ForgeScreen.weaponTier = steps[i][0];
			ForgeScreen.weaponProgress = steps[i][1];
			give(109, 1);
			give(100, 1);
			craft(2, 0);
			assertEquals(steps[i][2], ForgeScreen.weaponTier);
			assertEquals(steps[i][3], ForgeScreen.weaponProgress);
		}
		ForgeScreen.medicineProgress = 1;
		give(112, 1);
		give(102, 1);
		craft(4, 0);
		// Medicine follows the same rule, going from progress 1 to tier 2 with 25, and leaves the
		// weapon tier alone.
		assertEquals(2, ForgeScreen.medicineTier);
		assertEquals(25, ForgeScreen.medicineProgress);
		assertEquals(3, ForgeScreen.weaponTier);
	}
}
