/*
 * Checks the item catalogue read at start, item descriptions, the NPC shop, the bag and character
 * screens, potion effects, bag storage rules, and saving items. Every test starts a new game with
 * the first unit as hero and 5000 gold. Screens are driven by key presses through Host, each
 * followed by a paint. message reads the open box and closes it, while yes confirms an open
 * question. Items are placed with give and counted with bagCount, both working on bag group
 * id/100.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The item catalogue, the NPC shop, the bag, the character screen and the bag rules. */
public class ItemsTest
{
	private GameScreen gs;
	private BattleUnit hero;

	@Before
	public void setUp()
	{
		gs = Host.newGame();
		// The first unit is the hero whose stats the equip, potion and training checks read.
		hero = (BattleUnit) gs.units.elementAt(0);
		GameScreen.gold = 5000;
		GameScreen.dialogText = null;
	}

	/** Opens entry i of the in-game menu (key 0 in the scene). */
	private void menu(int i)
	{
		key(48);
		for (int k = 0; k < i; k++)
		{
			key(-2);
		}
		key(-5);
	}

	private void keys(int[] k)
	{
		// A paint follows every press so that painted state is current before the next check.
		Host.press(k);
		Host.paint();
	}

	private void key(int k)
	{
		keys(new int[] {k});
	}

	/** Answers the open yes/no box with yes. */
	private void yes()
	{
		// Fails unless a yes/no question is open, then presses the key that confirms it.
		assertTrue(GameScreen.dialogAsk);
		key(-6);
	}

	/** The text of the open box, which the next key then closes. */
	private String message()
	{
		// The text must be read before the closing key clears it.
		String s = GameScreen.dialogText;
		assertNotNull(s);
		key(-7);
		return s;
	}

	private ItemManager give(int id, int n)
	{
		// The bag stores a copy, so this returns the last entry of the id/100 group rather than
		// the object built here; changes to the returned entry reach the bag.
		ItemManager item = new ItemManager(gs, id, n);
		gs.addItemToBag(item);
		Vector bag = GameScreen.getRecordList(id / 100);
		return (ItemManager) bag.lastElement();
	}

	private int bagCount(int id)
	{
		int n = 0;
		Vector bag = GameScreen.getRecordList(id / 100);
		for (int i = 0; i < bag.size(); i++)
		{
			ItemManager m = (ItemManager) bag.elementAt(i);
			// Sums effectValue over matching entries. For stacked items that is the quantity; for
			// equipment it is the second constructor value, so one give(0, 100) counts as 100.
			if (m.effectType == id)
			{
				n += m.effectValue;
			}
		}
		return n;
	}

	@Test
	public void catalogueLoadedAtStartFromTheItemFile()
	{
		// There are ten types, each at the index equal to its id, and every detail id lies in its
		// type's hundred, for example 502 in type 5.
		assertEquals(10, ItemManager.itemTypes.length);
		int equippableNotWorn = 0;
		for (int t = 0; t < 10; t++)
		{
			assertEquals(t, ItemManager.itemTypes[t].id);
			assertNotNull(GameScreen.getRecordList(t));
			ItemDetail[] d = ItemManager.itemTypes[t].details;
			for (int i = 0; i < d.length; i++)
			{
				assertEquals(t, d[i].id / 100);
				assertTrue(d[i].useCount >= 1);
				assertTrue(ItemHelper.itemNote(d[i].id).length() > 0);
			}
			if (ItemManager.itemTypes[t].equippable && !ItemManager.itemTypes[t].wearable)
			{
				equippableNotWorn++;
			}
		}
		// Exactly four types are equippable but not wearable.
		assertEquals(4, equippableNotWorn);
		assertEquals("道具", ItemManager.getTypeName(4));
		for (int id = 400; id <= 408; id++)
		{
			assertTrue(ItemManager.isUsable(id, gs));
		}
		// each hero's weapon slot is a wearable type
		for (int i = 0; i < 3; i++)
		{
			assertTrue(ItemManager.itemTypes[BattleUnit.monsterTemplates[i].useWid].wearable);
		}
		// the ids the forge and the gift packs make or need
		int[] ids = {7, 8, 9, 10, 207, 208, 209, 211, 307, 308, 309, 311, 409, 410, 411, 709, 710, 711};
		for (int i = 0; i < ids.length; i++)
		{
			assertNotNull(ItemManager.getName(ids[i], gs));
			assertEquals(-1, ItemHelper.getDescription(ids[i]).indexOf('&'));
		}
		for (int id = 100; id <= 117; id++)
		{
			assertNotNull(ItemManager.getName(id, gs));
		}
	}

	@Test
	public void parserReadsFlagsAttributesMagicAndIntroToTheLineEnd()
	{
		// 紫金冠: @att=0,20,0,0,20,0,0 (the 4th value dropped), @magic=11&30 (missing values 0)
		ItemDetail d = ItemManager.itemTypes[5].findDetail(502);
		assertArrayEquals(new int[] {0, 20, 0, 20, 0, 0}, d.attributes);
		assertEquals(11, d.magic.type);
		assertEquals(30, d.magic.chance);
		assertEquals(0, d.magic.percent);
		assertEquals(0, d.magic.turns);
		assertEquals("镶有紫金的头冠", d.intro);
		// Stock, value and colour come from the same parsed entry for 502.
		assertEquals(3, ItemManager.getStock(502, gs));
		assertEquals(1200, ItemManager.getValue(502, gs));
		assertArrayEquals(new int[] {80, 160, 255}, ItemManager.getColorRgb(502, gs));
		assertNull(ItemManager.itemTypes[0].findDetail(0).magic);
		assertFalse(ItemManager.itemTypes[0].findDetail(7).shown);
		assertTrue(ItemManager.isStone(100, gs));
		assertFalse(ItemManager.itemTypes[9].shopShow);
		assertFalse(ItemManager.itemTypes[9].droppable);
		assertEquals(5, ItemManager.getTypeImageId(5, gs));
		assertArrayEquals(new int[] {5, 6, 7, 8}, ItemManager.getEquippableIds());
	}

	@Test
	public void descriptionsOfEquipmentStonesAndPotions()
	{
		StatusEffect magic = ItemManager.getMagic(null, 502, gs);
		// The magic description comes first, then the attributes, then the intro, with '&' between
		// the parts.
		assertEquals(StatusEffect.describe(magic) + "&#内力/$+20/ #防御/$+20/&&镶有紫金的头冠",
				ItemManager.getDescription(null, 502, gs));
		assertEquals("强化后能增加装备如下属性：&#攻击/$+10/ &锻造刀剑爪刺的材料，也可强化装备",
				ItemManager.getDescription(null, 100, gs));
		assertEquals("恢复30%体力", ItemManager.getDescription(null, 400, gs));
		// an attached stone adds its attributes and a "+N" to the name
		ItemManager sword = gs.createItem(0);
		sword.stackedItems.addElement(gs.createItem(100));
		// One stone on the sword shows its added attack in the description and a +1 in the name;
		// the name with no item has no suffix.
		assertEquals("#攻击/$+30/ &普通的铁剑", ItemManager.getDescription(sword, 0, gs));
		assertEquals("铁剑+1", ItemManager.getDisplayName(sword, 0, gs));
		assertEquals("铁剑", ItemManager.getDisplayName(null, 0, gs));
	}

	@Test
	public void lootPickFromAnEmptyValueBandTakesAnyDetailOfTheTier()
	{
		// 剑 is worth 300 to 5000, bands of 940: nothing lies in band 3 (3120 to 4060)
		int id = ItemManager.pickRandomValue(0, 3, new java.util.Random(1), gs);
		assertEquals(0, id / 100);
	}

	@Test
	public void npcShopBuysEquipmentAndPotionsSellsHealsAndLeaves()
	{
		// The event at (5, 2) opens the shop as the inventory screen, not from the menu.
		GameScreen.runEvent(gs.eventAt(5, 2));
		assertEquals(GameScreen.INVENTORY_STATE, GameScreen.state);
		assertFalse(GameScreen.bagFromMenu);
		// 购买装备: 剑, 铁剑 for 300
		keys(new int[] {-5, -5, -5});
		assertEquals("是否确定购买 铁剑 ? 价格 300 金币!", GameScreen.dialogText);
		yes();
		assertEquals("购买成功！已经放入行囊", message());
		// One purchase takes gold from 5000 to 4700, and the new bag entry counts 100.
		assertEquals(4700, GameScreen.gold);
		assertEquals(100, bagCount(0));
		keys(new int[] {-7, -7});
		assertEquals(0, gs.selection.state);
		// 购买道具: the second category is 道具; two 金创药 make one entry of 2
		keys(new int[] {-2, -5, -4, -5, -5});
		yes();
		message();
		key(-5);
		yes();
		message();
		// Two potions cost 100 in all and stack into one entry of 2.
		assertEquals(4600, GameScreen.gold);
		assertEquals(1, GameScreen.getRecordList(4).size());
		assertEquals(2, bagCount(400));
		keys(new int[] {-7, -7});
		// 卖出物品: half the value by wear, 300/2/100*100
		keys(new int[] {-2, -2, -5, -5, -5});
		// The offered price is 300/2 = 150, then 150/100 = 1, times 100 = 100.
		assertEquals("是否确定出售 铁剑 100?", GameScreen.dialogText);
		yes();
		assertEquals("金币增加 100 !", message());
		assertEquals(4700, GameScreen.gold);
		assertEquals(0, GameScreen.getRecordList(0).size());
		key(-7);
		// 生命恢复 for 300
		hero.hp = 1;
		hero.alive = false;
		keys(new int[] {-1, -5});
		yes();
		assertEquals("队伍已经恢复到最佳状态", message());
		assertEquals(4400, GameScreen.gold);
		assertEquals(hero.maxHp, hero.hp);
		assertTrue(hero.alive);
		// too little gold: the unpaid coin purchase, nothing bought
		GameScreen.gold = 100;
		keys(new int[] {-2, -5, -5, -5});
		// With 100 gold, the 300 purchase is confirmed but nothing follows: no message, no gold
		// change and no item.
		yes();
		assertNull(GameScreen.dialogText);
		assertEquals(100, GameScreen.gold);
		assertEquals(0, GameScreen.getRecordList(0).size());
		keys(new int[] {-7, -7});
		// 退出商店 ends the event: back to the scene
		keys(new int[] {-2, -2, -2, -5});
		// Leaving ends the event and drops the selection.
		assertNull(gs.selection);
		assertNull(GameScreen.currentEvent);
		assertEquals(GameScreen.SCENE_STATE, GameScreen.state);
	}

	/** Opens the bag on the category at index cat (order 4,9,2,0,3,5,7,6,8,1) and the popup on row 0. */
	private void bagPopup(int cat)
	{
		menu(1);
		for (int i = 0; i < cat; i++)
		{
			key(-4);
		}
		// Two FIREs open the category and then the popup on its first row, selection state 6.
		keys(new int[] {-5, -5});
		assertEquals(6, gs.selection.state);
	}

	@Test
	public void bagUsesPotionsOnAChosenMemberAndDiscards()
	{
		give(400, 2);
		hero.hp = 1;
		bagPopup(0);
		assertEquals(GameScreen.INVENTORY_STATE, GameScreen.state);
		key(-5);
		assertEquals(GameScreen.MEMBER_STATE, GameScreen.state);
		// The second FIRE uses the potion on the member under the cursor, which is the hero.
		key(-5);
		assertTrue(GameScreen.dialogText.endsWith("体力恢复了30%"));
		message();
		// Healing is 3 tenths of maxHp with the division done first; for example, maxHp 250 gives
		// 1 + 25*3 = 76.
		assertEquals(1 + hero.maxHp / 10 * 3, hero.hp);
		assertEquals(1, bagCount(400));
		assertEquals(GameScreen.INVENTORY_STATE, GameScreen.state);
		// Afterwards the bag list shows again with selection state 5.
		assertEquals(5, gs.selection.state);
		// 丢弃 the last one
		keys(new int[] {-5, -2, -5});
		assertEquals("是否确定丢弃 金创药 ?", GameScreen.dialogText);
		yes();
		assertEquals("已经丢弃", message());
		assertEquals(0, GameScreen.getRecordList(4).size());
		// subMode returns to 0 once the group is empty.
		assertEquals(0, gs.selection.subMode);
		// the key only opens chests; the revive potion is refused in battle
		give(407, 1);
		keys(new int[] {-5, -5, -5});
		assertEquals("钥匙只能在开启宝箱时使用", message());
		key(-7);
		GameScreen.getRecordList(4).removeAllElements();
		give(406, 1);
		// A non-null background makes the bag refuse the revive potion as in battle, and it is
		// cleared again afterwards.
		gs.background = GameScreen.arrowImage;
		key(-5);
		assertEquals("战斗中无法使用复活药", message());
		gs.background = null;
		// back leaves the bag for the menu
		keys(new int[] {-7, -7});
		assertNull(gs.selection);
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
	}

	@Test
	public void bagEquipsRepairsAndRefusesAnotherWeaponType()
	{
		// Item 200 is of a type the hero cannot equip, as the first attempt shows.
		give(200, 100);
		ItemManager sword = give(2, 20);
		int attack = hero.attackPower;
		bagPopup(2);
		keys(new int[] {-5, -5});
		assertEquals("李逍遥不能装备柴刀", message());
		assertEquals(1, GameScreen.getRecordList(2).size());
		// back to the bag, on to 剑
		keys(new int[] {-7, -7, -7, -4, -5, -5});
		// 修理装备: 1500/100/2 * (100-20)
		keys(new int[] {-2, -5});
		// The repair price is 1500/100 = 15, then /2 = 7 by integer division, times the missing 80
		// wear = 560, so gold falls from 5000 to 4440.
		assertEquals("完全修理此装备需要560金币，是否确定？", GameScreen.dialogText);
		yes();
		assertEquals("已经完全修复！", message());
		assertEquals(100, sword.effectValue);
		assertEquals(4440, GameScreen.gold);
		keys(new int[] {-5, -2, -5});
		assertEquals("龙泉剑 无需修理！", message());
		// Equipping adds 60 attack and empties the sword group, because the sword moves out of the
		// bag.
		keys(new int[] {-1, -5, -5});
		assertEquals("已经装备完毕", message());
		assertSame(sword, hero.equippedItem);
		assertEquals(attack + 60, hero.attackPower);
		assertEquals(0, GameScreen.getRecordList(0).size());
	}

	@Test
	public void bagEnhancesEquipmentWithAStoneUpToItsLimit()
	{
		ItemManager sword = give(0, 100);
		give(100, 2);
		// Category index 9 is the stone group, and using a stone first asks for the target
		// equipment.
		bagPopup(9);
		key(-5);
		assertEquals("选择您要强化的装备!", message());
		// States 8 and 9 are the equipment choice and the confirmation step of enhancing.
		assertEquals(8, gs.selection.state);
		keys(new int[] {-5, -5});
		assertEquals(9, gs.selection.state);
		key(-5);
		assertEquals("是否确定用 玄铁石 对 铁剑 进行强化?", GameScreen.dialogText);
		yes();
		assertEquals("已经强化完成！", message());
		assertEquals("铁剑+1", ItemManager.getDisplayName(sword, 0, gs));
		// One of the two stones is used up.
		assertEquals(1, bagCount(100));
		assertEquals(5, gs.selection.state);
		// 铁剑 holds at most 3 stones
		sword.stackedItems.addElement(gs.createItem(101));
		sword.stackedItems.addElement(gs.createItem(102));
		keys(new int[] {-5, -5, -5, -5, -5, -5, -5});
		yes();
		assertEquals("此装备已经达到强化次数上限，无法继续强化！", message());
		assertEquals(3, sword.getStackCount());
		assertEquals(1, bagCount(100));
	}

	@Test
	public void characterScreenSwitchesHeroesEquipsUnequipsAndTrains()
	{
		ItemManager armour = give(701, 100);
		give(702, 100);
		menu(0);
		assertEquals(GameScreen.CHARACTER_STATE, GameScreen.state);
		key(-4);
		key(-3);
		// Three loop steps run with no key before the panel is navigated.
		Host.tick(3);
		// panel mode, skills tab, equipment tab, slot 3 (衣服)
		keys(new int[] {-5, -4, -4, -5, -4, -4, -4, -5, -5, -5});
		int maxHp = hero.maxHp;
		int accuracy = hero.accuracy;
		assertTrue(GameScreen.dialogText.indexOf("装备 皮甲 ?") > 0);
		yes();
		assertEquals("已经装备完毕", message());
		assertSame(armour, hero.items[2]);
		// The armour adds 20 maxHp and 15 accuracy, and one armour stays in the bag.
		assertEquals(maxHp + 20, hero.maxHp);
		assertEquals(accuracy + 15, hero.accuracy);
		assertEquals(1, GameScreen.getRecordList(7).size());
		// back on the bag list, not on the closed item menu: fire opens the menu again
		key(-5);
		// One FIRE on the bag list only reopens the item menu, with no question yet.
		assertNull(GameScreen.dialogText);
		// 卸下装备
		keys(new int[] {-7, -7, -5, -2, -5});
		yes();
		assertEquals("已经卸下放回行囊", message());
		assertNull(hero.items[2]);
		assertEquals(maxHp, hero.maxHp);
		assertEquals(2, GameScreen.getRecordList(7).size());
		// inner power: '#' trains the first row for 10, then 15 points
		keys(new int[] {-7, -7, -4});
		// 30 points pay 10 and then 15, leaving 5, which is too few for a third training; the
		// first training raises maxHp by a fifth.
		hero.turnCounter = 30;
		key(35);
		message();
		assertEquals(1, hero.growthCounts[0]);
		assertEquals(20, hero.turnCounter);
		assertEquals(maxHp + maxHp / 5, hero.maxHp);
		key(35);
		message();
		assertEquals(5, hero.turnCounter);
		// too few points: the unpaid training points purchase, nothing changes
		key(35);
		assertNull(GameScreen.dialogText);
		assertEquals(2, hero.growthCounts[0]);
		keys(new int[] {-7, -7});
		assertEquals(GameScreen.MENU_STATE, GameScreen.state);
	}

	/** The description popup after a wait on the equipment tab. */
	private void assertPopup(ItemManager item)
	{
		// The popup appears only after enough paints, so 32 run before its lines are compared with
		// the description wrapped to the screen width less 50.
		for (int i = 0; i < 32; i++)
		{
			Host.paint();
		}
		String desc = ItemManager.getDescription(item, item.effectType, gs);
		assertArrayEquals(Util.wrapText(desc, Host.canvas.getWidth() - 50), MainScreen.scrollLines);
	}

	@Test
	public void equipmentPopupDescribesTheSlotOrBagRowUnderTheCursor()
	{
		ItemManager sword = give(0, 100);
		gs.equipItem(hero, sword);
		ItemManager cloth = give(700, 100);
		gs.equipItem(hero, cloth);
		give(701, 100);
		ItemManager mail = give(702, 100);
		menu(0);
		keys(new int[] {-5, -4, -4, -5});
		assertPopup(sword);
		keys(new int[] {-4, -4, -4});
		assertPopup(cloth);
		// 更换装备 lists the bag of 衣服; the second row
		keys(new int[] {-5, -5});
		key(-4);
		assertPopup(mail);
	}

	@Test
	public void trainingCostsRiseToTheLimit()
	{
		menu(0);
		keys(new int[] {-5, -3});
		// 175 points pay exactly for five trainings of the first row, after which it is full.
		hero.turnCounter = 175;
		for (int i = 0; i < 5; i++)
		{
			key(35);
			message();
		}
		assertEquals(0, hero.turnCounter);
		assertEquals(5, hero.growthCounts[0]);
		key(35);
		assertEquals("该项内功已升满!", message());
	}

	@Test
	public void potionEffects()
	{
		int[] ids = {400, 401, 402, 403, 404, 405};
		// Ids 400 to 402 restore hp and 403 to 405 restore mana, by 3, 5 and 8 tenths, while the
		// other stat stays at 1; for example, maxHp 200 with 8 tenths gives 1 + 20*8 = 161.
		int[] tenths = {3, 5, 8, 3, 5, 8};
		for (int i = 0; i < ids.length; i++)
		{
			hero.hp = 1;
			hero.mana = 1;
			ItemManager.applyEffect(gs.createItem(ids[i]), gs, hero);
			assertEquals(i < 3 ? 1 + hero.maxHp / 10 * tenths[i] : 1, hero.hp);
			assertEquals(i < 3 ? 1 : 1 + hero.manaMax / 10 * tenths[i], hero.mana);
		}
		hero.alive = false;
		// 406 revives to full hp, and 408 fills both hp and mana.
		ItemManager.applyEffect(gs.createItem(406), gs, hero);
		assertTrue(hero.alive);
		assertEquals(hero.maxHp, hero.hp);
		hero.hp = 1;
		hero.mana = 1;
		ItemManager.applyEffect(gs.createItem(408), gs, hero);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(hero.manaMax, hero.mana);
	}

	@Test
	public void bagStoresCopiesStacksCountsAndRemoves()
	{
		ItemManager made = gs.createItem(709);
		assertEquals(100, made.effectValue);
		// Adding the same object twice stores two separate copies, neither of which is the object
		// itself.
		gs.addItemToBag(made);
		gs.addItemToBag(made);
		Vector armour = GameScreen.getRecordList(7);
		assertEquals(2, armour.size());
		assertNotSame(made, armour.elementAt(0));
		assertNotSame(armour.elementAt(0), armour.elementAt(1));
		assertTrue(gs.hasEnoughItems(709, 2));
		assertFalse(gs.hasEnoughItems(709, 3));
		gs.removeItems(709, 1);
		assertEquals(1, armour.size());
		// stones stack in one entry and count by their value
		give(100, 3);
		give(100, 2);
		assertEquals(1, GameScreen.getRecordList(1).size());
		assertTrue(gs.hasEnoughItems(100, 5));
		assertFalse(gs.hasEnoughItems(100, 6));
		gs.removeItems(100, 4);
		assertEquals(1, bagCount(100));
		gs.removeItems(100, 1);
		assertEquals(0, GameScreen.getRecordList(1).size());
		assertFalse(gs.hasItemEffect(made));
	}

	@Test
	public void equipSwapsTheOldItemBackAndRecalculates()
	{
		int attack = hero.attackPower;
		ItemManager first = give(0, 100);
		ItemManager second = give(1, 100);
		gs.equipItem(hero, first);
		// Attack rises by 20 over the base with the first sword and by 40 with the second.
		assertEquals(attack + 20, hero.attackPower);
		gs.equipItem(hero, second);
		assertSame(second, hero.equippedItem);
		assertEquals(attack + 40, hero.attackPower);
		Vector swords = GameScreen.getRecordList(0);
		assertEquals(1, swords.size());
		// Equipping the second sword returns the first, as the same object, to its group.
		assertSame(first, swords.elementAt(0));
	}

	@Test
	public void enhancedItemsAndStacksSurviveSaveAndLoad()
	{
		ItemManager sword = give(1, 70);
		sword.stackedItems.addElement(gs.createItem(100));
		gs.equipItem(hero, sword);
		ItemManager armour = give(701, 40);
		armour.stackedItems.addElement(gs.createItem(101));
		give(400, 3);
		int attack = hero.attackPower;
		// Slot 2 is written; after the new game it is set again before the load step run by
		// nextState 10.
		GameScreen.saveIndex = 2;
		gs.saveGame();
		Host.newGame();
		GameScreen.saveIndex = 2;
		Host.canvas.nextState = 10;
		Host.tick(1);
		// The hero is read again from the instance present after loading.
		hero = (BattleUnit) GameScreen.instance.units.elementAt(0);
		assertEquals("青锋剑+1", ItemManager.getDisplayName(hero.equippedItem, 1, gs));
		assertEquals(70, hero.equippedItem.effectValue);
		// Attack after loading equals the value before saving, so the equipped sword and its stone
		// are counted again.
		assertEquals(attack, hero.attackPower);
		ItemManager loaded = (ItemManager) GameScreen.getRecordList(7).elementAt(0);
		assertEquals("皮甲+1", ItemManager.getDisplayName(loaded, 701, gs));
		assertEquals(40, loaded.effectValue);
		assertEquals(3, bagCount(400));
	}
}
