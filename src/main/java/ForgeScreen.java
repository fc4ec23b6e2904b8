/*
 * Runs the forge screen as a state machine keyed on the static screenType: 1 is the category menu,
 * 2 picks one of three items, 8 is the confirm page showing requirements, 5 is a timed forging
 * animation and 7 is a scrolling help page. handleKey moves between states and does the purchase,
 * update advances only the animation state, and paint draws whichever state is active, plus a
 * message box while messageShown is set. Selecting a category fills items and the detail text, and
 * choosing an item fills infoLines and the cost fields that the confirm page then draws. Forge
 * tiers and their progress counters are static, so they outlive each instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ForgeScreen {
	/**
	 * Single shared instance. It is set to null when the menu is left with back, so the next
	 * getInstance starts with fresh per-visit state while the static tiers stay.
	 */
	private static ForgeScreen instance = null;
	/**
	 * Current page: 1 menu, 2 item choice, 3 gem list, 4 recipe text, 5 forging animation, 7 help
	 * page, 8 confirm page; other values paint nothing and ignore keys.
	 */
	public static int screenType;
	/**
	 * Tier limits which item level can be forged: the confirm check needs weaponTier - 1 >= level,
	 * so tier 1 allows level 0 only and tier 3 allows all three.
	 */
	public static int weaponTier = 1;
	/**
	 * Successful forges still needed before the next tier. It starts at 20, is reset to 25 after
	 * reaching tier 2, and stops counting at tier 3.
	 */
	public static int weaponProgress = 20;
	public static int armorTier = 1;
	public static int armorProgress = 20;
	public static int medicineTier = 1;
	public static int medicineProgress = 20;
	/**
	 * Set only on the first getInstance call that finds it null; later calls keep the first
	 * GameScreen.
	 */
	private static GameScreen game;
	/**
	 * Index into categoryNames for the menu cursor. Later steps also use it to pick the cost, tier
	 * and text branch, with 0 to 2 as weapons, 3 as armor and 4 as medicine.
	 */
	private int categoryIndex;
	private String[] categoryNames = {"刀","剑","爪刺","衣服","药品"};
	/**
	 * Three candidate items for the chosen category, indexed by level. This is filled by
	 * selectCategory and must be set before any page 2 or 8 code runs.
	 */
	private ItemManager[] items;
	/**
	 * Selected item slot 0 to 2. It also acts as the item's level in cost formulas and tier
	 * checks.
	 */
	private int level;
	private String[] detailLines;
	private String[] infoLines;
	/**
	 * Pixel scroll for the auto-scrolling text on pages 2 and 8. Paint advances it every frame,
	 * and key handlers reset it to 0 so new text starts from the bottom.
	 */
	private int scrollOffset;
	private int categoryIndex3;
	private String headerText;
	private String detailText;
	private String[] messageLines;
	private String[] descLines;
	private String[] hintLines;
	private ItemManager selectedItem;
	private int itemId;
	/**
	 * While true, paint overlays messageLines and the next key only dismisses the box.
	 */
	private boolean messageShown = false;
	/**
	 * Tile number for the confirm page's item icon. Paint subtracts 103 from it, giving frames 0
	 * to 8 for weapons, 9 to 11 for medicine and 12 to 14 for armor.
	 */
	private int iconIndex;
	private int iconBase;
	/**
	 * Gold shown on the confirm page. Together with costCount it is set when an item is chosen on
	 * page 2.
	 */
	private int costValue;
	private int costCount;
	private Image iconBarImage = null;   
	private Image numberBoxImage = null; 
	private Image scrollBarImage = null; 
	/**
	 * Set by the forge confirm on page 4 and read once when the animation ends to choose the
	 * result messages.
	 */
	private boolean forgeSucceeded;
	/**
	 * Counts update calls on page 5. The animation ends once it passes 50.
	 */
	private int forgeTimer;
	private ForgeScreen() {}	
	/**
	 * Creates the instance lazily. Callers must pass a non-null GameScreen on first use, because
	 * the other methods dereference the static game without checks.
	 */
	public static ForgeScreen getInstance(GameScreen game1) {
		if (instance == null) {
			instance = new ForgeScreen();
		}
		if (game == null) {
			game = game1;
		}
		return instance;
	}

	// Key codes: -7 back, -6/-5/53 select, -1/50 up, -2/56 down.
	public final void handleKey(int keyCode) {
		// A pending message eats the key, so dismissing a result box never also triggers an action
		// on the page below.
		if (messageShown) {
			messageShown = false;
			return;
		}
		switch (screenType) {
			case 1:
				switch (keyCode) {
					// Back from the menu leaves the sub-screen and drops the instance; the static
					// tiers and progress are kept.
					case -7:
						GameScreen.exitSubScreen();
						instance = null;
						game.clearBuffers();
						return;
					// Down moves the cursor and returns while it is in range. Past the last entry
					// it falls out of the switch to the reset below, so from index 4 it wraps to
					// 0.
					case -2:
					case 56:
						categoryIndex++;
						if (categoryIndex <= categoryNames.length - 1) {
							return;
						}
						break;
					case -6:
					case -5:
					case 53:
						selectCategory(categoryNames[categoryIndex]);
						return;
					// Up wraps from 0 to the last entry, here index 4.
					case -1:
					case 50:
						categoryIndex--;
						if (categoryIndex >= 0) {
							return;
						}
						categoryIndex = categoryNames.length - 1;
						return;
					default:
						return;
				}
				categoryIndex = 0;
				return;
			// Item choice page. Up and down cycle level through 0, 1, 2 with wrap-around and
			// rebuild the description each time.
			case 2:
				switch (keyCode) {
					case -7:
						level = 0;
						screenType = 1;
						System.gc();
						return;
					case -1:
					case 50:
						level--;
						if (level < 0) {
							level = 2;
						}
						scrollOffset = 0;
						// The text is the item's description followed by describeItem's stat
						// lines, wrapped to 160 pixels.
						detailLines = Util.wrapText(ItemHelper.getDescription(items[level].effectType) + describeItem(), 160);
						return;
					case -6:
					case -5:
					case 53:
						// Select builds the confirm page: it works out the tier text for the
						// category, the level name, the wrapped requirement text, and the icon and
						// cost fields, then switches to page 8.
						scrollOffset = 0;
						String tierText = "";
						String upgradeInfo = "";
						// Picks the remaining-uses text by the category's tier. At tier 1 with
						// weaponProgress 20, the text states 20 more uses until tier two. At tier
						// 3 it states the maximum is reached.
						switch (categoryIndex) {
							case 0:
							case 1:
							case 2:
								switch (weaponTier) {
									case 1:
										tierText = "一";
										upgradeInfo = "&使用" + weaponProgress + "次后升到二级";
										break;
									case 2:
										tierText = "二";
										upgradeInfo = "&使用" + weaponProgress + "次后升到三级";
										break;
									default:
										tierText = "三";
										upgradeInfo = "&已达最高锻造等级";
										break;
								}
								break;
							case 3:
								switch (armorTier) {
									case 1:
										tierText = "一";
										upgradeInfo = "&使用" + armorProgress + "次后升到二级";
										break;
									case 2:
										tierText = "二";
										upgradeInfo = "&使用" + armorProgress + "次后升到三级";
										break;
									default:
										tierText = "三";
										upgradeInfo = "&已达最高锻造等级";
										break;
								}
								break;
							case 4:
								switch (medicineTier) {
									case 1:
										tierText = "一";
										upgradeInfo = "&使用" + medicineProgress + "次后升到二级";
										break;
									case 2:
										tierText = "二";
										upgradeInfo = "&使用" + medicineProgress + "次后升到三级";
										break;
									default:
										tierText = "三";
										upgradeInfo = "&已达最高锻造等级";
										break;
								}
								break;
							default:
								break;
						}
						// Level names are one-based: level 0 is shown as 一, 1 as 二 and 2 as 三.
						String levelName;
						switch (level) {
							case 0:
								levelName = "一";
								break;
							case 1:
								levelName = "二";
								break;
							default:
								levelName = "三";
								break;
						}
						switch (categoryIndex) {
							case 0:
							case 1:
							case 2:
								infoLines = Util.wrapText("需要武器锻造等级" + levelName + "级&目前武器锻造等级为" + tierText + "级" + upgradeInfo, 160);
								break;
							case 3:
								infoLines = Util.wrapText("需要缝制铠甲等级" + levelName + "级&目前缝制铠甲等级为" + tierText + "级" + upgradeInfo, 160);
								break;
							case 4:
								infoLines = Util.wrapText("需要炼制药品等级" + levelName + "级&目前炼制药品等级为" + tierText + "级" + upgradeInfo, 160);
								break;
						}
						switch (categoryIndex) {
							case 0:
							case 1:
							case 2:
								// Each weapon category takes three consecutive icons from 103. For
								// example, category 1 at level 2 gives 103 + 2 + 3 = 108, the same
								// item the confirm branch checks as 106 + level.
								iconIndex = 103 + level + categoryIndex * 3;
								iconBase = 100;
								// Material count grows by three per level: 1, 4, 7. costValue is
								// only what the page displays. The gold actually charged is
								// computed separately on confirm, at the same price.
								costCount = 1 + 3 * level;
								costValue = 300 * (level + 1);
								break;
							case 3:
								// Armor and medicine icons use fixed bases of 115 and 112, which
								// match the single-item ids their confirm checks require.
								iconIndex = 115 + level;
								iconBase = 101;
								costCount = 1 + 3 * level;
								costValue = 300 * (level + 1);
								break;
							case 4:
								// Medicine costs 100 gold per level instead of 300, so level 2
								// shows 300 gold and 7 materials.
								iconIndex = 112 + level;
								iconBase = 102;
								costCount = 1 + 3 * level;
								costValue = 100 * (level + 1);
								break;
						}
						screenType = 8;
						return;
					case -2:
					case 56:
						level++;
						// Moving down from level 2 wraps to level 0 and rebuilds the text the same
						// way.
						if (level <= 2) {
							scrollOffset = 0;
							detailLines = Util.wrapText(ItemHelper.getDescription(items[level].effectType) + describeItem(), 160);
							return;
						}
						level = 0;
						scrollOffset = 0;
						detailLines = Util.wrapText(ItemHelper.getDescription(items[level].effectType) + describeItem(), 160);
						return;
					default:
						return;
				}
			case 3:
				// The gem list is never assigned, so it is always null here.
				switch (keyCode) {
					case -7:
						screenType = 2;
						selectedItem = null;
						((Vector) null).removeAllElements();
						return;
					case -2:
					case 56:
						categoryIndex3++;
						if (categoryIndex3 <= ((Vector) null).size() - 1) {
							return;
						}
						categoryIndex3 = 0;
						return;
					case -6:
					case -5:
					case 53:
						detailText = "";
						headerText = "";
						if (categoryIndex3 >= ((Vector) null).size()) {
							categoryIndex3 = 0;
						}
						itemId = ((ItemManager) ((Vector) null).elementAt(categoryIndex3)).effectType;
						headerText = ItemManager.getName(itemId, game) + "(" + 1 + "/" + countOwned(itemId) + ")";
						detailText = ItemManager.getItemName(selectedItem.effectType, game) + "(" + countOwned(selectedItem.effectType) + "/" + ItemManager.getUseCount(selectedItem.effectType, game) / 60 + ")";
						screenType = 4;
						return;
					case -1:
					case 50:
						categoryIndex3--;
						if (categoryIndex3 >= 0) {
							return;
						}
						categoryIndex3 = ((Vector) null).size() - 1;
						return;
					default:
						return;
				}
			case 4:
				switch (keyCode) {
					case -7:
						screenType = 3;
						detailText = null;
						headerText = null;
						descLines = null;
						hintLines = null;
						return;
					case -6:
					case -5:
					case 53:
						if (Util.randomInt(GameScreen.random, 100) >= 80 && game.scrollOffset2 <= 0) {
							startForging();
							forgeSucceeded = false;
						} else {
							selectedItem.stackedItems.addElement((ItemManager) ((Vector) null).elementAt(categoryIndex3));
							startForging();
							forgeSucceeded = true;
						}
						game.updateTask((ItemManager) ((Vector) null).elementAt(categoryIndex3));
						((Vector) null).removeElementAt(categoryIndex3);
						return;
					default:
						return;
				}
			case 7:
				switch (keyCode) {
					// Help page keys: up and down move MainScreen.scrollOffset within 0 and
					// scrollLines.length - 1, and back or select return to the menu.
					case -1:
					case 50:
						if (MainScreen.scrollOffset > 0) {
							MainScreen.scrollOffset--;
							return;
						}
						break;
					case -7:
					case -6:
					case -5:
					case 53:
						screenType = 1;
						break;
					case -2:
					case 56:
						if (MainScreen.scrollOffset < MainScreen.scrollLines.length - 1) {
							MainScreen.scrollOffset++;
							return;
						}
						break;
					default:
						return;
				}
				break;
			// Confirm page: back returns to item choice, and select tries to forge items[level].
			case 8:
				switch (keyCode) {
					case -7:
						scrollOffset = 0;
						screenType = 2;
						return;
					case -6:
					case -5:
					case 53:
						boolean purchased = false;
						switch (categoryIndex) {
							case 0:
								// Checks run in a fixed order: tier, then the single required
								// item, then the materials, then gold. The message names the first
								// check that fails. Nothing is removed unless all four pass,
								// because gold, materials and the item are taken only in the
								// innermost branch.
								if (weaponTier - 1 >= level) {
									if (game.hasEnoughItems(103 + level, 1)) {
										// Material id 100 is needed 1 + 3 * level times: 1, 4 or
										// 7.
										if (game.hasEnoughItems(100, 1 + level * 3)) {
											// Price is 300 * (level + 1), the same amount
											// costValue shows. Level 1 therefore charges 600.
											if (GameScreen.gold > 300 + 300 * level) {
												GameScreen.gold -= 300 + 300 * level;
												game.removeItems(100, 1 + level * 3);
												game.removeItems(103 + level, 1);
												purchased = true;
												game.addItemToBag(items[level]);
												messageLines = Util.wrapText("恭喜获得【" + ItemManager.getDisplayName(items[level], items[level].effectType, game) + "】", GameScreen.canvas.getWidth() - 10);
											} else {
												messageLines = Util.wrapText("银两不足", GameScreen.canvas.getWidth() - 10);
											}
										} else {
											messageLines = Util.wrapText("制作材料不足", GameScreen.canvas.getWidth() - 10);
										}
									} else {
										messageLines = Util.wrapText("缺少锻造书", GameScreen.canvas.getWidth() - 10);
									}
								} else {
									messageLines = Util.wrapText("武器锻造等级不足", GameScreen.canvas.getWidth() - 10);
								}
								break;
							case 1:
								if (weaponTier - 1 >= level) {
									if (game.hasEnoughItems(106 + level, 1)) {
										if (game.hasEnoughItems(100, 1 + level * 3)) {
											if (GameScreen.gold > 300 + 300 * level) {
												GameScreen.gold -= 300 + 300 * level;
												game.removeItems(100, 1 + level * 3);
												game.removeItems(106 + level, 1);
												purchased = true;
												game.addItemToBag(items[level]);
												messageLines = Util.wrapText("恭喜获得【" + ItemManager.getDisplayName(items[level], items[level].effectType, game) + "】", GameScreen.canvas.getWidth() - 10);
											} else {
												messageLines = Util.wrapText("银两不足", GameScreen.canvas.getWidth() - 10);
											}
										} else {
											messageLines = Util.wrapText("制作材料不足", GameScreen.canvas.getWidth() - 10);
										}
									} else {
										messageLines = Util.wrapText("缺少锻造书", GameScreen.canvas.getWidth() - 10);
									}
								} else {
									messageLines = Util.wrapText("武器锻造等级不足", GameScreen.canvas.getWidth() - 10);
								}
								break;
							case 2:
								if (weaponTier - 1 >= level) {
									if (game.hasEnoughItems(109 + level, 1)) {
										if (game.hasEnoughItems(100, 1 + level * 3)) {
											if (GameScreen.gold > 300 + 300 * level) {
												GameScreen.gold -= 300 + 300 * level;
												game.removeItems(100, 1 + level * 3);
												game.removeItems(109 + level, 1);
												purchased = true;
												game.addItemToBag(items[level]);
												messageLines = Util.wrapText("恭喜获得【" + ItemManager.getDisplayName(items[level], items[level].effectType, game) + "】", GameScreen.canvas.getWidth() - 10);
											} else {
												messageLines = Util.wrapText("银两不足", GameScreen.canvas.getWidth() - 10);
											}
										} else {
											messageLines = Util.wrapText("制作材料不足", GameScreen.canvas.getWidth() - 10);
										}
									} else {
										messageLines = Util.wrapText("缺少锻造书", GameScreen.canvas.getWidth() - 10);
									}
								} else {
									messageLines = Util.wrapText("武器锻造等级不足", GameScreen.canvas.getWidth() - 10);
								}
								break;
							case 3:
								if (armorTier - 1 >= level) {
									if (game.hasEnoughItems(115 + level, 1)) {
										if (game.hasEnoughItems(101, 1 + level * 3)) {
											if (GameScreen.gold > 300 + 300 * level) {
												GameScreen.gold -= 300 + 300 * level;
												game.removeItems(101, 1 + level * 3);
												game.removeItems(115 + level, 1);
												purchased = true;
												game.addItemToBag(items[level]);
												messageLines = Util.wrapText("恭喜获得【" + ItemManager.getDisplayName(items[level], items[level].effectType, game) + "】", GameScreen.canvas.getWidth() - 10);
											} else {
												messageLines = Util.wrapText("银两不足", GameScreen.canvas.getWidth() - 10);
											}
										} else {
											messageLines = Util.wrapText("制作材料不足", GameScreen.canvas.getWidth() - 10);
										}
									} else {
										messageLines = Util.wrapText("缺少图册", GameScreen.canvas.getWidth() - 10);
									}
								} else {
									messageLines = Util.wrapText("缝制铠甲等级不足", GameScreen.canvas.getWidth() - 10);
								}
								break;
							case 4:
								if (medicineTier - 1 >= level) {
									if (game.hasEnoughItems(112 + level, 1)) {
										if (game.hasEnoughItems(102, 1 + level * 3)) {
											if (GameScreen.gold > 100 + 100 * level) {
												GameScreen.gold -= 100 + 100 * level;
												game.removeItems(102, 1 + level * 3);
												game.removeItems(112 + level, 1);
												purchased = true;
												game.addItemToBag(items[level]);
												messageLines = Util.wrapText("恭喜获得【" + ItemManager.getDisplayName(items[level], items[level].effectType, game) + "】", GameScreen.canvas.getWidth() - 10);
											} else {
												messageLines = Util.wrapText("银两不足", GameScreen.canvas.getWidth() - 10);
											}
										} else {
											messageLines = Util.wrapText("制作材料不足", GameScreen.canvas.getWidth() - 10);
										}
									} else {
										messageLines = Util.wrapText("缺少秘方", GameScreen.canvas.getWidth() - 10);
									}
								} else {
									messageLines = Util.wrapText("炼制药品等级不足", GameScreen.canvas.getWidth() - 10);
								}
								break;
							default:
								break;
						}
						// The outcome message is shown in every case, and the page stays at 8.
						messageShown = true;
						if (!purchased) {
							screenType = 8;
							return;
						}
						// Only a successful forge advances progress. Weapon categories 0 to 2
						// share one counter, while armor and medicine have their own.
						screenType = 8;
						switch (categoryIndex) {
							case 0:
							case 1:
							case 2:
								// Progress stops decreasing at tier 3, so it stays at 0 there and
								// the switch below takes the default case.
								if (weaponTier < 3) {
									weaponProgress--;
								}
								// Tier 1 to 2 takes 20 forges, then progress restarts at 25. After
								// 25 more, tier 3 is reached and progress remains 0.
								if (weaponProgress == 0) {
									switch (weaponTier) {
										case 1:
											weaponTier++;
											weaponProgress = 25;
											return;
										case 2:
											weaponTier++;
											return;
										default:
											return;
									}
								}
								return;
							case 3:
								if (armorTier < 3) {
									armorProgress--;
								}
								if (armorProgress == 0) {
									switch (armorTier) {
										case 1:
											armorTier++;
											armorProgress = 25;
											return;
										case 2:
											armorTier++;
											return;
										default:
											return;
									}
								}
								break;
							case 4:
								if (medicineTier < 3) {
									medicineProgress--;
								}
								if (medicineProgress == 0) {
									switch (medicineTier) {
										case 1:
											medicineTier++;
											medicineProgress = 25;
											return;
										case 2:
											medicineTier++;
											return;
										default:
											return;
									}
								}
								break;
							default:
								break;
						}
						return;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Loads the confirm-page images and fills items with three ItemManager objects for the named
	 * category. It then resets level and scroll and opens page 2. The help entry instead fills
	 * MainScreen.scrollLines and opens page 7.
	 */
	private void selectCategory(String category) {
		iconBarImage = Util.loadImage(iconBarImage, "/dz/tuce.png");
		numberBoxImage = Util.loadImage(numberBoxImage, "/dz/zi2.png");
		scrollBarImage = Util.loadImage(scrollBarImage, "/dz/tiao.png");
		if (category.equals("刀")) {
			items = new ItemManager[3];
			items[0] = new ItemManager(game, 207, 60);
			items[1] = new ItemManager(game, 208, 60);
			items[2] = new ItemManager(game, 209, 60);
		} else if (category.equals("剑")) {
			items = new ItemManager[3];
			items[0] = new ItemManager(game, 7, 60);
			items[1] = new ItemManager(game, 8, 60);
			items[2] = new ItemManager(game, 9, 60);
		} else if (category.equals("爪刺")) {
			items = new ItemManager[3];
			items[0] = new ItemManager(game, 307, 60);
			items[1] = new ItemManager(game, 308, 60);
			items[2] = new ItemManager(game, 309, 60);
		} else if (category.equals("药品")) {
			items = new ItemManager[3];
			items[0] = new ItemManager(game, 409, 1);
			items[1] = new ItemManager(game, 410, 1);
			items[2] = new ItemManager(game, 411, 1);
		} else if (category.equals("衣服")) {
			items = new ItemManager[3];
			items[0] = new ItemManager(game, 709, 60);
			items[1] = new ItemManager(game, 710, 60);
			items[2] = new ItemManager(game, 711, 60);
		} else if (category.equals("项链")) {
			items = new ItemManager[3];
			items[0] = new ItemManager(game, 207, 60);
			items[1] = new ItemManager(game, 208, 60);
			items[2] = new ItemManager(game, 209, 60);
		} else if (category.equals("头盔")) {
			items = new ItemManager[3];
			items[0] = new ItemManager(game, 207, 60);
			items[1] = new ItemManager(game, 208, 60);
			items[2] = new ItemManager(game, 209, 60);
		} else if (category.equals("锻造详解")) {
			// This branch returns before level, items and detailLines are touched, so those keep
			// whatever values they had.
			String instructions = "#玄铁石/可以用来锻造武器，增加加攻击&#神行石/可以用来锻造靴子，增加加速度&#磐龙石/可以用来锻造衣服，增加加防御&#光芒石/可以用来锻造项链，增加气血上限&#汇灵石/可以用来锻造头盔，增加内力上限";
			MainScreen.scrollLines = Util.wrapText(instructions, GameScreen.canvas.getWidth() - 60);
			screenType = 7;
			return;
		}
		// Every item category starts at level 0 with the text scrolled from the bottom.
		level = 0;
		scrollOffset = 0;
		detailLines = Util.wrapText(ItemHelper.getDescription(items[level].effectType) + describeItem(), 160);
		screenType = 2;
	}

	/**
	 * Builds the stat suffix for items[level]: damage for categories 0 to 2, defense for 3, and
	 * nothing for medicine.
	 */
	private String describeItem() {
		String result = "";
		switch (categoryIndex) {
			case 0:
			case 1:
			case 2:
				result = result + "&基础伤害:" + ItemManager.getAttributes(items[level], items[level].effectType, game)[2];
				// Maximum damage is base damage (attribute 2) plus 50 per level step. At level 1
				// with base 40, it shows 140.
				result = result + "&最大伤害:" + (ItemManager.getAttributes(items[level], items[level].effectType, game)[2] + 50 * (level + 1));
				return result;
			case 3:
				result = result + "&基础防御:" + ItemManager.getAttributes(items[level], items[level].effectType, game)[3];
				// Armor levels 1 and 2 use base defense (attribute 3) plus 50 * (level + 1), while
				// level 0 always shows a fixed 80.
				if (level != 0) {
					return result + "&最大防御:" + (50 * (level + 1) + ItemManager.getAttributes(items[level], items[level].effectType, game)[3]);
				}
				result = result + "&最大防御:80";
				return result;
			case 4:
			default:
				return result;
		}
	}

	/**
	 * Starts the forging animation. update counts forgeTimer from 0 and leaves page 5 after 51
	 * calls.
	 */
	public final void startForging() {
		forgeTimer = 0;
		screenType = 5;
	}

	/**
	 * Counts entries in the record list for the item's type index whose effectType equals type. An
	 * empty list gives 0.
	 */
	private static int countOwned(int type) {
		int typeIndex = ItemManager.getItemTypeIndex(type, game);
		Vector vector = GameScreen.getRecordList(typeIndex);
		int count = 0;
		for (int idx = 0; idx < vector.size(); idx++) {
			ItemManager item = (ItemManager) vector.elementAt(idx);
			if (item.effectType == type) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Only page 5 changes over time. Other pages change only on keys or as paint side effects.
	 */
	public final void update() {
		switch (screenType) {
			case 1:
			case 2:
			case 3:
			case 4:
				return;
			case 5:
				forgeTimer++;
				// When the animation ends, the code reopens the current category first, which
				// resets level to 0 and returns to page 2. It then posts the success or failure
				// messages.
				if (forgeTimer > 50) {
					forgeTimer = 0;
					selectCategory(categoryNames[categoryIndex]);
					if (forgeSucceeded) {
						GameScreen.enterMessage("锻造成功！", null);
						GameScreen.enterMessage("获得 " + ItemManager.getDisplayName(null, selectedItem.effectType, game), null);
					} else {
						GameScreen.enterMessage("锻造失败！", null);
					}
					// Clearing these makes drawRecipeText rewrap its text the next time page 4 is
					// shown.
					selectedItem = null;
					detailText = null;
					headerText = null;
					descLines = null;
					hintLines = null;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws each character of digits as a tile whose frame is the digit plus 1, spaced 11 pixels
	 * apart. Characters must be 0 to 9, because Integer.parseInt rejects anything else, including
	 * a minus sign.
	 */
	private static void drawDigits(Graphics graphics, int x, int y, String digits) {
		int offset = x;
		for (byte idx = 0; idx < digits.length(); ++idx) {
			int digit = Integer.parseInt(digits.substring(idx, idx + 1));
			Util.drawTile(GameScreen.canvas, graphics, GameScreen.cursorImage2, offset + idx * 11, y, 10, 10, digit + 1);
		}
	}

	/**
	 * Draws the active page, then the message box on top if one is pending, and finally the corner
	 * labels.
	 */
	public final void paint(Graphics graphics) {
		Graphics gfx = graphics;
		switch (screenType) {
			case 1:
				// Menu width is the width of the fifth label plus 40, and height is one font line
				// per label plus 15.
				String longestLabel = categoryNames[4];
				int panelWidth = GameCanvas.font.stringWidth(longestLabel) + 40;
				int lineHeight = GameCanvas.font.getHeight();
				int panelHeight = lineHeight * categoryNames.length + 15;
				// Subtraction binds tighter than the shift, so this centers the panel: (width -
				// panelWidth) / 2.
				int panelX = GameScreen.canvas.getWidth() - panelWidth >> 1;
				int panelY = GameScreen.canvas.getHeight() - panelHeight >> 1;
				game.drawMenu(gfx, categoryNames, panelX, panelY, panelWidth, panelHeight, categoryIndex);
				GameScreen.drawCorners(gfx, true, true);
				break;
			case 2:
				drawItemChoice(gfx);
				break;
			case 3:
				drawGemList(gfx);
				break;
			case 4:
				drawRecipeText(gfx);
				break;
			case 5:
				graphics.setColor(0);
				gfx.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
				String text = "锻造中...";
				GameScreen.drawOutlinedText(gfx, text,
						GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(text) >> 1,
						(GameScreen.canvas.getHeight() >> 1) + 20, 0xFFFFFF, 0x696969);
				break;
			case 6:
			default:
				break;
			case 7:
				drawDetailPage(graphics);
				break;
			case 8:
				// Confirm page: a fixed 200 by 230 panel showing the labels, the item icon with
				// count 1, the material icon with costCount, gold with costValue, and then the
				// scrolling requirement text.
				int forgeWidth = 200;
				int forgeHeight = 230;
				int forgeX = GameScreen.canvas.getWidth() - forgeWidth >> 1;
				int forgeY = GameScreen.canvas.getHeight() - forgeHeight >> 1;
				GameScreen.paintPanel(gfx, forgeX, forgeY, forgeWidth, forgeHeight);
				int entrySpacing = GameCanvas.font.getHeight() + 2;
				int detailX = forgeX + 10;
				int detailY = forgeY + 40;
				graphics.setColor(0);
				Util.drawTile(GameScreen.canvas, gfx, numberBoxImage, detailX + 20, detailY, 34, 11, 3);
				Util.drawTile(GameScreen.canvas, gfx, numberBoxImage, detailX + 110, detailY, 34, 11, 4);
				graphics.setColor(214925);
				detailY += entrySpacing;
				// Subtracting 103 turns the icon number into the frame index within iconBarImage.
				int pictureIndex = iconIndex;
				Util.drawTile(GameScreen.canvas, gfx, iconBarImage, detailX + 5, detailY, 59, 12, pictureIndex - 103);
				drawDigits(gfx, detailX + 110, detailY, "1");
				detailY += entrySpacing;
				int pictureBase = iconBase;
				// Because iconBase is 100, 101 or 102, the material frame within numberBoxImage is
				// 0, 1 or 2.
				Util.drawTile(GameScreen.canvas, gfx, numberBoxImage, detailX + 5, detailY, 34, 11, pictureBase - 100);
				drawDigits(gfx, detailX + 110, detailY, costCount + "");
				detailY += entrySpacing;
				Util.drawTile(GameScreen.canvas, gfx, numberBoxImage, detailX + 5, detailY, 34, 11, 6);
				drawDigits(gfx, detailX + 110, detailY, costValue + "");
				detailY += entrySpacing + 5;
				// Text area height is the panel space left below the cost rows, less a 10 pixel
				// margin.
				int textHeight = forgeHeight - detailY + forgeY - 10;
				gfx.setClip(detailX, detailY - 2, forgeWidth - 20, textHeight - 3);
				gfx.setColor(7096131);
				// Lines start textHeight below their place and move up one pixel per frame as
				// scrollOffset grows. The clip hides them outside the area.
				for (byte line = 0; line < infoLines.length; ++line) {
					gfx.drawString(infoLines[line], detailX + 3, detailY + line * GameCanvas.font.getHeight() + textHeight - scrollOffset, 0);
				}
				// The scroll wraps after 2 * textHeight + 5 frames, once the text has passed the
				// top. With a text height of 100, it resets after 205.
				if (scrollOffset < textHeight + textHeight + 5) {
					++scrollOffset;
				} else {
					scrollOffset = 0;
				}
				// The clip is reset to the full canvas so the overlay and corners below are not
				// cut off.
				gfx.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
				break;
		}
		if (messageShown) {
			int boxWidth = GameScreen.canvas.getWidth();
			// The overlay spans the full width and is one font line per message line plus 10
			// pixels tall. Each line is centered horizontally.
			int boxHeight = GameCanvas.font.getHeight() * messageLines.length + 10;
			int boxX = GameScreen.canvas.getWidth() - boxWidth >> 1;
			int boxY = GameScreen.canvas.getHeight() - boxHeight >> 1;
			GameScreen.paintFrame(graphics, boxX, boxY, boxWidth, boxHeight);
			graphics.setColor(7096131);
			for (byte idx = 0; idx < messageLines.length; ++idx) {
				graphics.drawString(messageLines[idx], GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(messageLines[idx]) >> 1, boxY + idx * GameCanvas.font.getHeight() + 5, 0);
			}
		}
		GameScreen.drawCorners(graphics, true, true);
	}

	/**
	 * Draws the help page: a title bar and a framed panel that shows a window of
	 * MainScreen.scrollLines sized to fit, with bobbing arrows when there are lines above or
	 * below.
	 */
	private static void drawDetailPage(Graphics graphics) {
		int savedColor = graphics.getColor();
		int lineHeight = GameCanvas.font.getHeight();
		int titleY = 0;
		int titleHeight = 10 + GameCanvas.font.getHeight();
		GameScreen.drawFrame(graphics, 0, titleY, GameScreen.canvas.getWidth(), titleHeight);
		graphics.setColor(255, 255, 255);
		String title = "锻造详解";
		GameScreen.drawOutlinedText(graphics, title,
				(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(title)) / 2,
				titleY + (titleHeight - lineHeight) / 2, 0xFFFFFF, 0x696969);
		// Division binds before the shift, so the panel is two thirds of the canvas height.
		int panelHeight = GameScreen.canvas.getHeight() / 3 << 1;
		int panelWidth = GameScreen.canvas.getWidth() - 20;
		int panelX = (GameScreen.canvas.getWidth() - panelWidth) / 2;
		// The top is placed at twice one third of the leftover height. For a height of 320, the
		// panel is 212 tall and starts at y 72.
		int panelY = (GameScreen.canvas.getHeight() - panelHeight) / 3 << 1;
		GameScreen.drawFrame(graphics, panelX, panelY - 5, panelWidth, panelHeight + 5);
		int totalLines = MainScreen.scrollLines.length;
		// The window holds (panelHeight - 20) / lineHeight lines. For example, a 212 pixel panel
		// with 18 pixel lines holds 10.
		int visibleLines = (panelHeight - 20) / lineHeight;
		int startLine = 0;
		int endLine = 0;
		if (MainScreen.scrollOffset < visibleLines) {
			startLine = 0;
			endLine = startLine + visibleLines < totalLines ? startLine + visibleLines : totalLines;
		} else {
			endLine = totalLines;
			startLine = MainScreen.scrollOffset - (visibleLines - 1);
			if (startLine + visibleLines < totalLines) {
				endLine = startLine + visibleLines;
			}
		}
		int textY = panelY + 10;
		for (int idx = startLine; idx < endLine; ++idx) {
			graphics.setColor(7096131);
			Util.drawMarkedString(graphics, MainScreen.scrollLines[idx], panelX + 5, textY);
			textY += lineHeight;
		}
		if (startLine > 0) {
			int arrowX = GameScreen.canvas.getWidth() - 14 >> 1;
			// Arrows move 2 pixels every 6 animation ticks.
			int arrowY = panelY - 6 - ((GameScreen.animTick / 6) % 2) * 2;
			Util.drawTile(GameScreen.canvas, graphics, GameScreen.arrowImage, arrowX, arrowY, 14, 8, 0);
		}
		if (endLine < totalLines) {
			int arrowX = GameScreen.canvas.getWidth() - 14 >> 1;
			int arrowY = panelY + panelHeight - ((GameScreen.animTick / 6) % 2) * 2;
			Util.drawTile(GameScreen.canvas, graphics, GameScreen.arrowImage, arrowX, arrowY, 14, 8, 1);
		}
		graphics.setColor(savedColor);
		GameScreen.drawCorners(graphics, true, true);
	}

	private void drawGemList(Graphics graphics) {
		// Gem list layout: a panel 60 pixels smaller than the canvas in each direction, a header
		// one line plus 16 pixels tall, and rows one line plus 10 pixels apart.
		int panelWidth = GameScreen.canvas.getWidth() - 60;
		int panelHeight = GameScreen.canvas.getHeight() - 60;
		int lineHeight = GameCanvas.font.getHeight();
		int itemHeight = lineHeight + 10;
		int headerHeight = lineHeight + 16;
		int panelX = (GameScreen.canvas.getWidth() - panelWidth) / 2;
		int panelY = (GameScreen.canvas.getHeight() - panelHeight) / 2;
		GameScreen.drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);
		// The gem list is never assigned, so it is always null here.
		for (int idx = 0; idx < ((Vector) null).size(); ++idx) {
			graphics.fillRect(panelX + 12, panelY + headerHeight + 5 + idx * itemHeight, panelWidth - 24, lineHeight + 5);
			GameScreen.drawOutlinedText(graphics, ItemManager.getName(((ItemManager) ((Vector) null).elementAt(idx)).effectType, game), panelX + 13, panelY + headerHeight + 5 + idx * itemHeight + ((lineHeight + 5) - lineHeight) / 2, 0xFFFFFF, 0x696969);
			if (idx == categoryIndex3) {
				Util.drawImageRegionAt(graphics, 2, GameScreen.cursorImage, panelX + panelWidth - 12 - GameScreen.cursorImage.getWidth() + (GameScreen.animTick / 6) % 2 * 3, panelY + headerHeight + 5 + idx * itemHeight + ((lineHeight + 5) - GameScreen.cursorImage.getHeight()) / 2, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
			}
		}
		// The header frame is drawn after the rows so that it sits on top of them.
		GameScreen.drawFrame(graphics, panelX, panelY, panelWidth, headerHeight);
		String selectText = "选择宝石";
		GameScreen.drawOutlinedText(graphics, selectText, panelX + (panelWidth - GameCanvas.font.stringWidth(selectText)) / 2, panelY + (headerHeight - lineHeight) / 2, 12637924, 0x696969);
	}

	/**
	 * Draws a filled, outlined rounded box with text centered in it, and restores the caller's
	 * color afterwards.
	 */
	public static void drawLabeledBox(Graphics graphics, int x, int y, int width, int height, String text) {
		int savedColor = graphics.getColor();
		graphics.setColor(15716744);
		graphics.fillRoundRect(x, y, width, height, 5, 5);
		graphics.setColor(12093533);
		graphics.drawRoundRect(x, y, width, height, 5, 5);
		graphics.setColor(7096131);
		graphics.drawString(text, x + (width - GameCanvas.font.stringWidth(text)) / 2, y + (height - GameCanvas.font.getHeight()) / 2, 0);
		graphics.setColor(savedColor);
	}

	/**
	 * Item choice page: three labeled boxes for items[0] to items[2], a bobbing cursor beside the
	 * selected level, and the auto-scrolling detailLines below.
	 */
	private void drawItemChoice(Graphics graphics) {
		int panelWidth = 200;
		int panelHeight = 230;
		int panelX = GameScreen.canvas.getWidth() - panelWidth >> 1;
		int panelY = GameScreen.canvas.getHeight() - panelHeight >> 1;
		GameScreen.paintPanel(graphics, panelX, panelY, panelWidth, panelHeight);
		int entryHeight = GameCanvas.font.getHeight() + 5;
		int boxWidth = 100;
		int entryX = (GameScreen.canvas.getWidth() - boxWidth) / 2;
		int entryY = panelY + 40;
		drawLabeledBox(graphics, entryX, entryY, boxWidth, entryHeight, ItemManager.getDisplayName(items[0], items[0].effectType, game));
		entryY += entryHeight + 5;
		drawLabeledBox(graphics, entryX, entryY, boxWidth, entryHeight, ItemManager.getDisplayName(items[1], items[1].effectType, game));
		entryY += entryHeight + 5;
		drawLabeledBox(graphics, entryX, entryY, boxWidth, entryHeight, ItemManager.getDisplayName(items[2], items[2].effectType, game));
		int cursorX = entryX - 20 + ((GameScreen.animTick / 6) % 2) * 2;
		// The 30-pixel term plus panelY + 10 lines the cursor up with the first box at panelY +
		// 40, and each level moves it down one box pitch of entryHeight + 5.
		int cursorY = panelY + 10 + (GameCanvas.font.getHeight() - GameScreen.cursorImage.getHeight()) / 2 + (entryHeight + 5) * level + 30;
		graphics.drawImage(GameScreen.cursorImage, cursorX, cursorY, 0);
		int detailWidth = 180;
		// Text area height is what remains of the panel under the third box, less 40 pixels.
		int detailHeight = panelHeight - entryY + panelY - 40;
		int detailX = (GameScreen.canvas.getWidth() - detailWidth) / 2;
		int detailY = entryY + entryHeight + 5;
		detailY += 5;
		graphics.setClip(detailX, detailY - 2, detailWidth, detailHeight - 3);
		graphics.setColor(7096131);
		for (byte line = 0; line < detailLines.length; ++line) {
			graphics.drawString(detailLines[line], detailX + 3, detailY + line * GameCanvas.font.getHeight() + detailHeight - scrollOffset, 0);
		}
		// Uses the same wrap rule as the confirm page: scrollOffset returns to 0 after 2 *
		// detailHeight + 5 frames.
		if (scrollOffset < detailHeight + detailHeight + 5) {
			++scrollOffset;
		} else {
			scrollOffset = 0;
		}
		graphics.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
		GameScreen.drawCorners(graphics, true, true);
	}

	/**
	 * Draws the two-section recipe panel, 176 pixels wide or 200 on canvases wider than 200, with
	 * detailText in the first section and headerText in the second.
	 */
	private void drawRecipeText(Graphics graphics) {
		int panelWidth = 176;
		if (GameScreen.canvas.getWidth() > 200) {
			panelWidth = 200;
		}
		int panelHeight = 208;
		int panelX = GameScreen.canvas.getWidth() - panelWidth >> 1;
		int panelY = GameScreen.canvas.getHeight() - panelHeight >> 1;
		int sectionHeight = 32;
		int spacing = 3;
		int iconTop = 8;
		GameScreen.drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);
		GameScreen.drawFrame(graphics, panelX, panelY, panelWidth, sectionHeight);
		int centerX = (panelWidth - 58) / 2;
		Util.drawTile(GameScreen.canvas, graphics, game.bgImage, panelX + centerX, panelY + iconTop, 29, 15, 0);
		Util.drawTile(GameScreen.canvas, graphics, game.bgImage, panelX + centerX + 29, panelY + iconTop, 29, 15, 1);
		// The wrapped lines are cached and only rebuilt after they have been set back to null.
		if (descLines == null) {
			descLines = Util.wrapText(detailText, panelWidth - 30);
		}
		graphics.setColor(0xFFFFFF);
		for (int idx = 0; idx < descLines.length; ++idx) {
			graphics.drawString(descLines[idx], panelX + 14, panelY + sectionHeight + spacing + idx * GameCanvas.font.getHeight(), 0);
		}
		// The second section's frame follows directly after the wrapped description lines, so its
		// position depends on how many lines detailText wrapped to.
		GameScreen.drawFrame(graphics, panelX, panelY + sectionHeight + spacing + descLines.length * GameCanvas.font.getHeight() + spacing, panelWidth, sectionHeight);
		int secondIconY = panelY + sectionHeight + spacing + descLines.length * GameCanvas.font.getHeight() + spacing + iconTop;
		Util.drawTile(GameScreen.canvas, graphics, game.bgImage, panelX + centerX, secondIconY, 29, 15, 0);
		Util.drawTile(GameScreen.canvas, graphics, game.bgImage, panelX + centerX + 29, secondIconY, 29, 15, 2);
		if (hintLines == null) {
			hintLines = Util.wrapText(headerText, panelWidth - 30);
		}
		graphics.setColor(0xFFFFFF);
		for (int idx = 0; idx < hintLines.length; ++idx) {
			graphics.drawString(hintLines[idx], panelX + 14, panelY + sectionHeight * 2 + spacing * 2 + descLines.length * GameCanvas.font.getHeight() + idx * GameCanvas.font.getHeight(), 0);
		}
	}

	/**
	 * Drops only the instance. The static game reference and the forge tiers are kept.
	 */
	public static void clearInstance() {
		instance = null;
	}
}
