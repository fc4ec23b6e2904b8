/*
 * Runs the shop and bag screens as one state machine: handleKey routes each key code by state, and
 * drawMenu paints the matching screen, with both sharing the cursors, the category id array and
 * the cached description lines. The load methods fill itemIds with category ids, reset the four
 * cursors and set the state. Buy screens list catalogue ids per category from ItemManager, while
 * the sell, bag and enhancement screens list the player's own records from GameScreen.
 * Gold-changing actions run in two passes: while GameScreen.battleActive is false a press only
 * posts a question, and when it is true the flag is cleared and the change is made. Enhancement
 * snapshots the bag cursors and popup so that backing out of the target list restores them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryMenu {
	private GameScreen game;
	private GameCanvas canvas;
	/**
	 * Cursor of the main shop menu (0 to 4) and of the action popup in states 6 and 9; every load
	 * method resets it to 0.
	 */
	private int subIndex = 0;

	/**
	 * Category ids shown in the icon bar; null until a load method fills it, and itemIndex indexes
	 * it.
	 */
	int[] itemIds = null;

	int itemIndex;

	// 0 main menu, 1/2/11 buy lists, 4 sell list, 5 bag, 6 item actions, 8 enhancement target list, 9 enhancement actions
	int state;
	// 0 category bar focused, 1 item list focused
	int subMode;
	/**
	 * Position in the focused category's list, either a held record or a shop detail id; it wraps
	 * at both ends when moved.
	 */
	int subItemIndex;

	/**
	 * Choices of the open popup, rebuilt from the selected item each time the popup opens;
	 * subIndex indexes it.
	 */
	private String[] actionLabels = null;
	ItemManager selectedItem = null;
	/**
	 * Description of the focused entry cut to the box width; null tells the draw methods to
	 * rebuild it and reset lineOffset, so every cursor move that changes the entry sets it to
	 * null.
	 */
	String[] wrappedLines = null;
	/**
	 * First description line shown; left and right keys step it and wrap over wrappedLines.
	 */
	private int lineOffset = 0;

	/**
	 * Snapshot taken by loadEnhanceList and written back when the target list is left with -7,
	 * returning to the popup the stone was chosen from.
	 */
	private int savedState;
	private int savedSubItemIndex;
	private int savedItemIndex;
	/**
	 * The stone picked in the bag; it is added to the target and consumed by the start-enhance
	 * action.
	 */
	private ItemManager materialItem;
	private int savedSubMode;
	private String[] savedActionLabels;

	/**
	 * Starts on the main shop menu with the first entry highlighted.
	 */
	public InventoryMenu(GameScreen game, GameCanvas canvas, int v) {
		this.game = game;
		this.canvas = canvas;
		state = 0;
		subIndex = 0;
	}

	/**
	 * Closes the action popup and returns to the list it opened from: the enhancement target list
	 * when the popup was state 9, the bag otherwise.
	 */
	final void clearSelection() {
		actionLabels = null;
		selectedItem = null;
		if (state == 9) {
			state = 8;
		} else {
			state = 5;
		}
	}

	/**
	 * Builds the general buy list from every item type flagged shopShow, in type order, and opens
	 * it as state 11, whose prices carry the 20% markup.
	 */
	final void loadBuyList() {
		subIndex = 0;
		itemIndex = 0;
		subMode = 0;
		subItemIndex = 0;
		// The Vector gathers the matching ids first so the int array can be sized exactly to their
		// count.
		Vector vector = new Vector();
		for (int i = 0; i < ItemManager.itemTypes.length; i++) {
			if (ItemManager.itemTypes[i].shopShow) {
				vector.addElement(new StringBuffer().append(ItemManager.itemTypes[i].id).toString());
			}
		}
		int size;
		itemIds = new int[size = vector.size()];

		for (int i = 0; i < size; i++) {
			itemIds[i] = Integer.parseInt((String) vector.elementAt(i));
		}

		wrappedLines = null;
		state = 11;
	}

	/**
	 * Opens the bag (state 5) with focus on the category bar.
	 */
	final void loadCategories() {
		subIndex = 0;
		itemIndex = 0;
		subMode = 0;
		subItemIndex = 0;
		// While bagInBattle is set the bar holds the single category 4; otherwise the first ten
		// slots get a fixed display order of categories.
		if (game.bagInBattle) {
			itemIds = new int[1];
			itemIds[0] = 4;
		} else {
			itemIds = new int[ItemManager.itemTypes.length];
			itemIds[0] = 4;
			itemIds[1] = 9;
			itemIds[2] = 2;
			itemIds[3] = 0;
			itemIds[4] = 3;
			itemIds[5] = 5;
			itemIds[6] = 7;
			itemIds[7] = 6;
			itemIds[8] = 8;
			itemIds[9] = 1;
		}
		// In battle the cursor starts on the category whose type name is 道具; if none matches it
		// stays at 0.
		if (game.bagInBattle) {
			for (int i = 0; i < itemIds.length; i++) {
				String name;
				if ((name = ItemManager.getTypeName(itemIds[i])).equals("道具")) {
					itemIndex = i;
					break;
				}
			}
		}
		wrappedLines = null;
		state = 5;
	}

	/**
	 * Sell list (state 4): every equippable item type becomes a category, and drawBuySell lists
	 * the player's records of each.
	 */
	private void loadSellList() {
		subIndex = 0;
		itemIndex = 0;
		subMode = 0;
		subItemIndex = 0;
		Vector vector = new Vector();
		for (int i = 0; i < ItemManager.itemTypes.length; i++) {
			if (ItemManager.itemTypes[i].equippable) {
				vector.addElement(new StringBuffer().append(ItemManager.itemTypes[i].id).toString());
			}
		}
		int size;
		itemIds = new int[size = vector.size()];
		for (int i = 0; i < size; i++)
			itemIds[i] = Integer.parseInt((String) vector.elementAt(i));
		wrappedLines = null;
		state = 4;
	}

	/**
	 * Enters the enhancement target list (state 8) from the action popup; cursors, labels and the
	 * selected stone are saved first, because the reset below and the later target choice
	 * overwrite them.
	 */
	private void loadEnhanceList() {
		savedState = state;
		materialItem = selectedItem;
		savedSubItemIndex = subItemIndex;
		savedSubMode = subMode;
		savedItemIndex = itemIndex;
		savedActionLabels = actionLabels;
		subIndex = 0;
		itemIndex = 0;
		subMode = 0;
		subItemIndex = 0;
		Vector vector = new Vector();
		for (int i = 0; i < ItemManager.itemTypes.length; i++) {
			// Only types that are both equippable and shown in the shop can be enhancement
			// targets.
			if (ItemManager.itemTypes[i].equippable && ItemManager.itemTypes[i].shopShow) {
				vector.addElement(new StringBuffer().append(ItemManager.itemTypes[i].id).toString());
			}
		}

		int size;
		itemIds = new int[size = vector.size()];

		for (int i = 0; i < size; i++) {
			itemIds[i] = Integer.parseInt((String) vector.elementAt(i));
		}

		wrappedLines = null;
		state = 8;
	}

	/**
	 * Item buy list (state 2) holding the types at indices 1 and 4, in that order, at plain
	 * prices.
	 */
	final void loadPotionList() {
		subIndex = 0;
		itemIndex = 0;
		subMode = 0;
		subItemIndex = 0;
		Vector vector = new Vector();
		for (int i = 0; i < ItemManager.itemTypes.length; i++) {
			if (i == 4 || i == 1) {
				vector.addElement(new StringBuffer().append(ItemManager.itemTypes[i].id).toString());
			}
		}

		int size;
		itemIds = new int[size = vector.size()];

		for (int i = 0; i < size; i++) {
			itemIds[i] = Integer.parseInt((String) vector.elementAt(i));
		}

		wrappedLines = null;
		state = 2;
	}

	/**
	 * Draws the gold strip in the top-left corner: a frame, the bar image and the current gold
	 * amount.
	 */
	static void drawFrame(Graphics g) {
		GameScreen.paintFrame(g, 0, 0, 85, 17);
		g.drawImage(GameScreen.barImage, 3, 3, 0);
		GameScreen.drawGoldNumber(g, GameScreen.gold, 10, 3);
	}

	/**
	 * Main shop menu keys: the fire keys pick the entry under subIndex, up and down move it with
	 * wrap-around over five entries, and -7 leaves through closeMenu. Entry order matches
	 * drawMenu: buy equipment, buy items, sell, exit, heal.
	 */
	private void handleMainKey(int key) {
		switch (key) {
		case -7:
			closeMenu();
			return;
		case -6:
		case -5:
		case 53:
			switch (subIndex) {
			// Buy-equipment list, built from the same filter as loadEnhanceList (equippable and
			// shopShow) but shown as state 1 at unmarked prices.
			case 0: {
				subIndex = 0;
				itemIndex = 0;
				subMode = 0;
				subItemIndex = 0;
				Vector vector = new Vector();
				for (int i = 0; i < ItemManager.itemTypes.length; ++i) {
					if (ItemManager.itemTypes[i].equippable && ItemManager.itemTypes[i].shopShow) {
						vector.addElement(new StringBuffer().append(ItemManager.itemTypes[i].id).toString());
					}
				}

				int size;
				itemIds = new int[size = vector.size()];

				for (int i = 0; i < size; ++i) {
					itemIds[i] = Integer.parseInt((String) vector.elementAt(i));
				}

				wrappedLines = null;
				state = 1;
				return;
			}
			case 1:
				loadPotionList();
				return;
			case 2:
				loadSellList();
				return;
			case 3:
				closeMenu();
				return;
			case 4: {
				// Healing costs 300 gold; the first press asks, and the charge runs once
				// battleActive has been set.
				if (!GameScreen.battleActive) {
					GameScreen.enterMessage("队伍生命全部恢复，收费300金币，是否确定");
					return;
				}
				GameScreen.battleActive = false;
				long remaining;
				// With less than 300 gold the coin shop opens and nothing is healed; 500 gold
				// leaves 200 after the charge.
				if ((remaining = GameScreen.gold - 300L) < 0L) {
					ShopPanel.buyCoins();
					GameScreen.confirmed = true;
					return;
				}

				GameScreen.gold = remaining;
				game.restoreUnitStats();
				GameScreen.enterMessage("队伍已经恢复到最佳状态", null);
				GameScreen.confirmed = true;
				return;
			}
			default:
				return;
			}
		// Down wraps from entry 4 back to 0 and up from 0 to 4, matching the five entries drawn.
		case -2:
		case 56:
			++subIndex;
			if (subIndex >= 5) {
				subIndex = 0;
				return;
			}
			break;
		case -1:
		case 50:
			--subIndex;
			if (subIndex < 0) {
				subIndex = 4;
				return;
			}
			break;
		}
	}

	/**
	 * Keys for the buy lists (states 1, 2 and 11): on the bar left and right switch categories and
	 * fire opens the detail list; inside it up and down pick an id, left and right scroll its
	 * description, fire buys and -7 returns to the bar.
	 */
	private void handleBuySellKey(int key) {
		int[] detailIds;
		switch (key) {
		case -7:
			// Backing out of the bar returns to the shop menu, or calls GameScreen.openMainMenu
			// when bagFromMenu is set.
			if (subMode == 0) {
				if (state == 8) {
					loadCategories();
					state = savedState;
					subItemIndex = savedSubItemIndex;
					itemIndex = savedItemIndex;
					subMode = savedSubMode;
					selectedItem = materialItem;
					return;
				}

				if (!GameScreen.bagFromMenu) {
					state = 0;
				} else {
					GameScreen.openMainMenu();
				}

				subIndex = 0;
				return;
			}

			if (subMode == 1) {
				subMode = 0;
				subItemIndex = 0;
				wrappedLines = null;
				return;
			}
			break;
		case -6:
		case -5:
		case 53:
			if (subMode == 0) {
				// A category with no visible detail ids cannot be entered, so subItemIndex has an
				// id to point at once inside.
				if ((detailIds = ItemManager.getVisibleDetailIds(itemIds[itemIndex])) == null || detailIds.length <= 0) {
					return;
				}

				subMode = 1;
				subItemIndex = 0;
				return;
			}

			if (subMode == 1) {
				if ((detailIds = ItemManager.getVisibleDetailIds(itemIds[itemIndex])) == null) {
					return;
				}

				int id;
				// The price comes from the item value; a value of 250 becomes 300 with the
				// state-11 markup of price / 5, and integer division drops fractions.
				int price = ItemManager.getValue(id = detailIds[subItemIndex], game);
				// the general buy list charges a 20% markup
				if (state == 11) {
					price += price / 5;
				}

				// The first press asks with the name and price; the purchase happens on a later
				// press once battleActive is true.
				if (!GameScreen.battleActive) {
					GameScreen.enterMessage((new StringBuffer("是否确定购买 ")).append(ItemManager.getDisplayName(null, id, game))
							.append(" ? 价格 ").append(price).append(" 金币!").toString());
					return;
				}
				GameScreen.battleActive = false;
				// Not enough gold opens the coin shop and leaves the bag unchanged.
				if (GameScreen.gold - (long) price < 0L) {
					ShopPanel.buyCoins();
					return;
				}

				GameScreen.gold -= (long) price;
				// A new item instance is created for the id and put in the bag; the list stays
				// open for more purchases.
				ItemManager bought = game.createItem(id);
				game.addItemToBag(bought);
				GameScreen.enterMessage("购买成功！已经放入行囊", null);
				return;
			}
			break;
		case -4:
		case 54:
			if (subMode == 0) {
				// Right moves to the next category, wrapping to the first; in the detail list it
				// scrolls the description by one line instead.
				++itemIndex;
				if (itemIndex >= itemIds.length) {
					itemIndex = 0;
					return;
				}
			} else if (subMode == 1) {
				// wrappedLines is built by the draw pass after the detail list opens; scrolling
				// past the last line wraps to the first.
				++lineOffset;
				if (lineOffset >= wrappedLines.length) {
					lineOffset = 0;
					return;
				}
			}
			break;
		case -3:
		case 52:
			if (subMode == 0) {
				--itemIndex;
				if (itemIndex < 0) {
					itemIndex = itemIds.length - 1;
					return;
				}
			} else if (subMode == 1) {
				--lineOffset;
				if (lineOffset < 0) {
					lineOffset = wrappedLines.length - 1;
					return;
				}
			}
			break;
		case -2:
		case 56:
			if (subMode == 1) {
				// Changing the picked item clears the cached description so the next draw wraps
				// the new one.
				wrappedLines = null;
				if ((detailIds = ItemManager.getVisibleDetailIds(itemIds[itemIndex])) == null) {
					return;
				}

				++subItemIndex;
				if (subItemIndex >= detailIds.length) {
					subItemIndex = 0;
					return;
				}
			}
			break;
		case -1:
		case 50:
			if (subMode == 1) {
				wrappedLines = null;
				if ((detailIds = ItemManager.getVisibleDetailIds(itemIds[itemIndex])) == null) {
					return;
				}

				--subItemIndex;
				if (subItemIndex < 0) {
					subItemIndex = detailIds.length - 1;
					return;
				}
			}
			break;
		}
	}

	/**
	 * Takes one unit of an item out of the bag and returns how many records its type list still
	 * holds.
	 */
	private int consumeItem(ItemManager item) {
		int typeIndex;
		// The list is the bag record list for the item's type index, so the returned size counts
		// records of that type, not units.
		Vector vector = GameScreen.getRecordList(typeIndex = ItemManager.getItemTypeIndex(item.effectType, game));
		// stackable items lose one unit; others are removed at once
		if (ItemManager.isUsable(item.effectType, game) || ItemManager.getTypeName(typeIndex).indexOf("任务道具") != -1 || ItemManager.getTypeName(typeIndex).indexOf("材料") != -1) {
			// A stack at effectValue 3 drops to 2 and stays; at 1 it reaches 0 and the record is
			// removed below.
			--item.effectValue;
			if (item.effectValue > 0) {
				return vector.size();
			}
		}
		vector.removeElement(item);
		return vector.size();
	}

	/**
	 * Routes a key code to the handler for the current state; the sell (4), bag (5), popup (6, 9)
	 * and target (8) keys are handled inline here.
	 */
	final void handleKey(int key) {
		Vector list;
		int category;
		int size;
		switch (state) {
		case 0:
			handleMainKey(key);
			return;
		case 1:
		case 11:
			handleBuySellKey(key);
			return;
		case 2:
			handleBuySellKey(key);
			return;
		case 4:
			switch (key) {
			case -7:
				if (subMode == 0) {
					state = 0;
					subIndex = 0;
					return;
				}

				if (subMode == 1) {
					subMode = 0;
					subItemIndex = 0;
					wrappedLines = null;
				} else if (subMode == 2) {
					subMode = 1;
					return;
				}
				break;
			case -6:
			case -5:
			case 53:
				if (subMode == 0) {
					// The sell list only opens for a category the player holds records of.
					if ((list = GameScreen.getRecordList(category = itemIds[itemIndex])) == null || list.size() <= 0) {
						return;
					}

					subMode = 1;
					subItemIndex = 0;
					return;
				}
				if (subMode == 1) {
					ItemManager item = (ItemManager) (list = GameScreen.getRecordList(category = itemIds[itemIndex])).elementAt(subItemIndex);
					int id = item.effectType;
					int count = item.effectValue;
					// Worked case: value 400, 20 uses and 10 left give 400 / 2 / 20 * 10 = 100
					// gold; a value of 30 over 20 uses yields 0 per use, so the floor of 10
					// applies.
					int value = ItemManager.getValue(id, game);
					int useCount = ItemManager.getUseCount(id, game);
					int price;
					// selling yields half the value, scaled by the remaining uses, at least 10
					if ((price = value / 2 / useCount * count) < 10) {
						price = 10;
					}

					// Asks first; the sale runs once battleActive is true.
					if (!GameScreen.battleActive) {
						GameScreen.enterMessage("是否确定出售 "
								+ ItemManager.getDisplayName(item, item.effectType, game) + " " + price + "?");
						return;
					}
					GameScreen.battleActive = false;
					GameScreen.gold += (long) price;
					// The record leaves the bag and the cursor steps back one row; when the sold
					// row was the first, focus returns to the category bar.
					list.removeElement(item);
					--subItemIndex;
					if (subItemIndex < 0) {
						subMode = 0;
						subItemIndex = 0;
					}
					GameScreen.enterMessage("金币增加 " + price + " !", null);
					wrappedLines = null;
					break;
				}
				break;
			case -4:
			case 54:
				if (subMode == 0) {
					++itemIndex;
					if (itemIndex >= itemIds.length) {
						itemIndex = 0;
						return;
					}
				} else if (subMode == 1) {
					++lineOffset;
					if (lineOffset >= wrappedLines.length) {
						lineOffset = 0;
						return;
					}
				}
				break;
			case -3:
			case 52:
				if (subMode == 0) {
					--itemIndex;
					if (itemIndex < 0) {
						itemIndex = itemIds.length - 1;
						return;
					}
				} else if (subMode == 1) {
					--lineOffset;
					if (lineOffset < 0) {
						lineOffset = wrappedLines.length - 1;
						return;
					}
				}
				break;
			case -2:
			case 56:
				if (subMode == 1) {
					wrappedLines = null;
					if ((list = GameScreen.getRecordList(itemIds[itemIndex])) == null || (size = list
							.size()) <= 0) {
						return;
					}

					++subItemIndex;
					if (subItemIndex >= size) {
						subItemIndex = 0;
						return;
					}
				}
				break;
			case -1:
			case 50:
				if (subMode == 1) {
					wrappedLines = null;
					if ((list = GameScreen.getRecordList(itemIds[itemIndex])) == null || (size = list
							.size()) <= 0) {
						return;
					}

					--subItemIndex;
					if (subItemIndex < 0) {
						subItemIndex = size - 1;
						return;
					}
				}
				break;
			}
			break;
		case 5:
			switch (key) {
			case -7:
				if (subMode == 0) {
					// Backing out of the bar closes the shop through closeMenu when bagFromMenu is
					// set, otherwise returns to the shop menu.
					if (GameScreen.bagFromMenu) {
						closeMenu();
					} else {
						state = 0;
					}

					subIndex = 0;
				} else if (subMode == 1) {
					subMode = 0;
					subItemIndex = 0;
					wrappedLines = null;
				} else if (subMode == 2) {
					subMode = 1;
					return;
				}
				break;
			case -6:
			case -5:
			case 53:
				if (subMode == 0) {
					if ((list = GameScreen.getRecordList(category = itemIds[itemIndex])) != null && list.size() > 0) {
						subMode = 1;
						subItemIndex = 0;
						return;
					}
				} else if (subMode == 1) {
					ItemManager item = (ItemManager) (list = GameScreen.getRecordList(category = itemIds[itemIndex])).elementAt(subItemIndex);
					// When game.background is set, item 406 is refused with a message and no popup
					// opens.
					if (game.background != null && item.effectType == 406) {
						GameScreen.enterMessage("战斗中无法使用复活药", null);
						return;
					}
					actionLabels = null;
					selectedItem = item;
					// The popup offers only fitting actions: equip needs uses left and an
					// equippable type, repair any equippable type, enhance a stone with uses left,
					// use a usable item with uses left outside ids 100 to 200, drop a droppable
					// type. A stone never gets the use entry, and cancel is always added.
					Vector labels = new Vector();
					if (item.effectValue > 0
							&& ItemManager.isEquippable(item.effectType, game)) {
						labels.addElement("给予装备");
					}

					if (ItemManager.isEquippable(item.effectType, game)) {
						labels.addElement("修理装备");
					}

					if (item.effectValue > 0
							&& ItemManager.isStone(item.effectType, game)) {
						labels.addElement("强化装备");
					} else if (item.effectValue > 0 && ItemManager
							.isUsable(item.effectType, game)) {
						if (item.effectType < 100 || item.effectType > 200) {
							labels.addElement("给予使用");
						}
					}

					if (ItemManager.itemTypes[ItemManager.getItemTypeIndex(item.effectType, game)]
							.droppable) {
						labels.addElement("丢弃");
					}

					labels.addElement("取消");
					actionLabels = new String[labels.size()];
					labels.copyInto(actionLabels);
					labels.removeAllElements();
					// subIndex now points into actionLabels; state 6 draws the popup over the bag.
					subIndex = 0;
					state = 6;
					wrappedLines = null;
				}
				break;
			case -4:
			case 54:
				if (subMode == 0) {
					// Categories only change while game.background is null; otherwise left and
					// right do nothing on the bar.
					if (game.background == null) {
						++itemIndex;
						if (itemIndex >= itemIds.length) {
							itemIndex = 0;
						}

						ItemManager.collectGarbage();
						return;
					}
				} else if (subMode == 1) {
					++lineOffset;
					if (lineOffset >= wrappedLines.length) {
						lineOffset = 0;
						return;
					}
				}
				break;
			case -3:
			case 52:
				if (subMode == 0) {
					if (game.background == null) {
						--itemIndex;
						if (itemIndex < 0) {
							itemIndex = itemIds.length - 1;
						}

						ItemManager.collectGarbage();
						return;
					}
				} else if (subMode == 1) {
					--lineOffset;
					if (lineOffset < 0) {
						lineOffset = wrappedLines.length - 1;
						return;
					}
				}
				break;
			case -2:
			case 56:
				if (subMode == 1) {
					wrappedLines = null;
					if ((list = GameScreen.getRecordList(itemIds[itemIndex])) == null || (size = list
							.size()) <= 0) {
						return;
					}

					++subItemIndex;
					if (subItemIndex >= size) {
						subItemIndex = 0;
						return;
					}
				}
				break;
			case -1:
			case 50:
				if (subMode == 1) {
					wrappedLines = null;
					if ((list = GameScreen.getRecordList(itemIds[itemIndex])) == null || (size = list
							.size()) <= 0) {
						return;
					}

					--subItemIndex;
					if (subItemIndex < 0) {
						subItemIndex = size - 1;
						return;
					}
				}
				break;
			}
			break;
		// The bag popup (6) and the enhancement popup (9) share this handler; each action is
		// chosen by comparing label text, so these strings must match those added when the popup
		// was built.
		case 6:
		case 9:
			switch (key) {
			case -7:
				clearSelection();
				return;
			case -6:
			case -5:
			case 53:
				String label;
				// Start enhance: materialItem is the stone saved by loadEnhanceList and
				// selectedItem the target equipment.
				if ((label = actionLabels[subIndex]).equals("开始强化")) {
					if (!GameScreen.battleActive) {
						GameScreen.enterMessage(
								"是否确定用 " + ItemManager.getDisplayName(materialItem, materialItem.effectType,
										game) + " 对 "
										+ ItemManager.getDisplayName(selectedItem,
												selectedItem.effectType, game)
										+ " 进行强化?");
						return;
					}
					GameScreen.battleActive = false;
					// A target is refused once its getStackCount reaches the getStock value for
					// its type.
					if (selectedItem
							.getStackCount() >= ItemManager.getStock(selectedItem.effectType, game)) {
						GameScreen.enterMessage("此装备已经达到强化次数上限，无法继续强化！", null);
						return;
					}

					// The stone joins the target's stackedItems before one unit of it is consumed,
					// then the bag reopens at the category saved before the target list.
					selectedItem.stackedItems.addElement(materialItem);
					consumeItem(materialItem);
					loadCategories();
					itemIndex = savedItemIndex;
					subMode = 0;
					materialItem = null;
					GameScreen.enterMessage("已经强化完成！", null);
					return;
				} else {
					if (label.equals("丢弃")) {
						if (!GameScreen.battleActive) {
							GameScreen.enterMessage("是否确定丢弃 " + ItemManager.getDisplayName(
									selectedItem, selectedItem.effectType, game) + " ?");
							return;
						}
						GameScreen.battleActive = false;
						int remaining;
						// consumeItem returns the records left in the category; at 0 the list
						// closes back to the bar, otherwise the cursor steps up one row, staying
						// at 0 for the first row.
						if ((remaining = consumeItem(selectedItem)) <= 0) {
							clearSelection();
							subMode = 0;
							subItemIndex = 0;
							wrappedLines = null;
						} else {
							subItemIndex--;
							if (subItemIndex < 0) {
								subItemIndex = 0;
							}

							clearSelection();
						}

						// With the popup closed the bag list shows again, so the description of
						// the row now under the cursor is rewrapped at canvas width minus 50.
						if ((list = GameScreen.getRecordList(category = itemIds[itemIndex]))
								.size() > 0) {
							ItemManager shown = (ItemManager) list.elementAt(subItemIndex);
							wrappedLines = Util.wrapText(ItemManager.getDescription(shown, shown.effectType, game),
									canvas.getWidth() - 50);
						} else {
							wrappedLines = null;
						}

						GameScreen.enterMessage("已经丢弃", null);
						return;
					}

					if (label.equals("修理装备")) {
						// Nine tenths of the use count or more needs no repair.
						if (selectedItem.effectValue * 10 >= ItemManager.getUseCount(selectedItem.effectType,
								game) * 9) {
							GameScreen.enterMessage(String
									.valueOf(ItemManager.getName(selectedItem.effectType, game))
									+ " 无需修理！", null);
							return;
						}

						// Worked case: value 1000 with 50 uses costs 1000 / 50 / 2 = 10 per use;
						// with 20 uses left the 30 missing cost 300, and a bill under 100 is
						// raised to 100.
						int value = ItemManager.getValue(selectedItem.effectType, game);
						int useCount = ItemManager.getUseCount(selectedItem.effectType, game);
						int cost = value / useCount / 2;
						// cost per missing use, at least 100
						if ((cost *= useCount - selectedItem.effectValue) < 100) {
							cost = 100;
						}

						// Asks with the cost first; gold is taken on a later press once
						// battleActive is true, and a short balance opens the coin shop instead.
						if (!GameScreen.battleActive) {
							GameScreen.enterMessage("完全修理此装备需要" + cost + "金币，是否确定？");
							return;
						}
						GameScreen.battleActive = false;
						if (GameScreen.gold - (long) cost < 0L) {
							ShopPanel.buyCoins();
							return;
						}

						GameScreen.gold -= (long) cost;
						// Repair refills the uses to the type's full use count.
						selectedItem.effectValue = ItemManager.getUseCount(selectedItem.effectType,
								game);
						GameScreen.enterMessage("已经完全修复！", null);
						clearSelection();
						return;
					}

					if (label.equals("取消")) {
						clearSelection();
						return;
					}

					if (label.equals("给予装备")) {
						// Equipping and using hand over to GameScreen to pick a party member; this
						// menu's state is left as it is.
						game.chooseMemberToEquip();
						return;
					}

					if (label.equals("强化装备")) {
						// The stone picked here becomes materialItem and the target list opens in
						// state 8.
						loadEnhanceList();
						GameScreen.enterMessage("选择您要强化的装备!", null);
						return;
					}

					if (label.equals("给予使用")) {
						// The key item is refused with a message that it only works on chests.
						if (selectedItem.effectType == GameScreen.KEY_ITEM) {
							GameScreen.enterMessage("钥匙只能在开启宝箱时使用", null);
							return;
						}

						game.chooseMemberToUse();
					}
				}
				break;
			case -2:
			case 56:
				++subIndex;
				if (subIndex >= actionLabels.length) {
					subIndex = 0;
					return;
				}
				break;
			case -1:
			case 50:
				--subIndex;
				if (subIndex < 0) {
					subIndex = actionLabels.length - 1;
					return;
				}
				break;
			}
			break;
		// Enhancement target list: the bar and list behave as in the bag, fire on an item opens
		// the state-9 popup, and -7 on the bar restores the popup saved by loadEnhanceList.
		case 8:
			switch (key) {
			case -7:
				if (subMode == 0) {
					if (state == 8) {
						// loadCategories runs first to rebuild the bag's category array, then the
						// saved cursors, stone and labels overwrite its reset values, landing back
						// in the popup the stone came from.
						loadCategories();
						state = savedState;
						subItemIndex = savedSubItemIndex;
						itemIndex = savedItemIndex;
						subMode = savedSubMode;
						selectedItem = materialItem;
						actionLabels = savedActionLabels;
						return;
					}
				} else if (subMode == 1) {
					subMode = 0;
					subItemIndex = 0;
					wrappedLines = null;
					return;
				}
				return;
			case -6:
			case -5:
			case 53:
				if (subMode == 0) {
					if ((list = GameScreen.getRecordList(category = itemIds[itemIndex])) != null && list.size() > 0) {
						subMode = 1;
						subItemIndex = 0;
					}
				} else if (subMode == 1) {
					ItemManager item = (ItemManager) (list = GameScreen.getRecordList(category = itemIds[itemIndex])).elementAt(subItemIndex);
					actionLabels = null;
					selectedItem = item;
					// Only equippable targets get the start entry; cancel is always offered.
					Vector labels = new Vector();
					if (ItemManager.isEquippable(item.effectType, game)) {
						labels.addElement("开始强化");
					}

					labels.addElement("取消");
					actionLabels = new String[labels.size()];
					labels.copyInto(actionLabels);
					labels.removeAllElements();
					subIndex = 0;
					state = 9;
					wrappedLines = null;
				}
				break;
			case -4:
			case 54:
				if (subMode == 0) {
					++itemIndex;
					if (itemIndex >= itemIds.length) {
						itemIndex = 0;
						return;
					}
				} else if (subMode == 1) {
					++lineOffset;
					if (lineOffset >= wrappedLines.length) {
						lineOffset = 0;
						return;
					}
				}
				break;
			case -3:
			case 52:
				if (subMode == 0) {
					--itemIndex;
					if (itemIndex < 0) {
						itemIndex = itemIds.length - 1;
						return;
					}
				} else if (subMode == 1) {
					--lineOffset;
					if (lineOffset < 0) {
						lineOffset = wrappedLines.length - 1;
						return;
					}
				}
				break;
			case -2:
			case 56:
				if (subMode == 1) {
					wrappedLines = null;
					if ((list = GameScreen.getRecordList(itemIds[itemIndex])) == null || (size = list
							.size()) <= 0) {
						return;
					}

					++subItemIndex;
					if (subItemIndex >= size) {
						subItemIndex = 0;
						return;
					}
				}
				break;
			case -1:
			case 50:
				if (subMode == 1) {
					wrappedLines = null;
					if ((list = GameScreen.getRecordList(itemIds[itemIndex])) == null || (size = list
							.size()) <= 0) {
						return;
					}

					--subItemIndex;
					if (subItemIndex < 0) {
						subItemIndex = size - 1;
						return;
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Leaves the shop: with no running event the main menu opens, otherwise the current event
	 * resumes and quests advance; the selection is cleared either way.
	 */
	private void closeMenu() {
		if (GameScreen.currentEvent == null) {
			GameScreen.openMainMenu();
		} else {
			GameScreen.runEvent(GameScreen.currentEvent);
			game.advanceQuests();
		}

		ItemManager.collectGarbage();
		game.selection = null;
	}

	/**
	 * Draws the bag, the sell list and the backdrop of the popups: the gold strip, the category
	 * icon bar, a description box and the player's records in the focused category.
	 */
	private void drawBuySell(Graphics g) {
		int color = g.getColor();
		GameScreen.drawScene(g);
		int frameHeight = canvas.getHeight() - 20;
		int frameWidth = canvas.getWidth() - 10;
		drawFrame(g);
		GameScreen.paintFrame(g, 5, 18, frameWidth, frameHeight);
		ForgeScreen.drawLabeledBox(g, 10, 23, frameWidth - 10, 32, "");
		drawCategoryBar(g, 15, frameWidth - 20, 28);
		// The description box is 45 pixels tall, or 60 on screens at least 320 pixels high.
		int boxHeight = 45;
		if (canvas.getHeight() >= 320) {
			boxHeight = 60;
		}

		ForgeScreen.drawLabeledBox(g, 10, canvas.getHeight() - 5 - boxHeight, frameWidth - 10, boxHeight, "");
		g.setColor(7096131);
		if (subMode != 0) {
			// The description is wrapped lazily at the first draw after a cursor change, and
			// scrolling restarts at its first line.
			if (wrappedLines == null) {
				ItemManager item = (ItemManager) GameScreen.getRecordList(itemIds[itemIndex]).elementAt(subItemIndex);
				wrappedLines = Util.wrapText(ItemManager.getDescription(item, item.effectType, game),
						frameWidth - 40);
				lineOffset = 0;
			}

			int lineHeight = GameCanvas.font.getHeight() + 2;
			// Worked case: a 14-pixel font gives 16-pixel lines, so a 45-pixel box shows (45 - 3)
			// / 16 = 2 lines and the 10 spare pixels are split above and below.
			int visibleLines = (boxHeight - 3) / lineHeight;
			int spare = boxHeight - 3 - visibleLines * lineHeight;
			int boxTop = canvas.getHeight() - 5 - boxHeight;
			// Arrows at the sides of the box show that lineOffset can move back or forward.
			if (lineOffset > 0) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, 5 + (GameScreen.animTick / 4 % 2 << 1),
						canvas.getHeight() - boxHeight + (boxHeight - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 0);
			}

			if (lineOffset < wrappedLines.length - 1) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage,
						frameWidth + 5 - 8 - (GameScreen.animTick / 4 % 2 << 1),
						boxTop + (boxHeight - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 1);
			}

			g.setColor(7096131);

			for (int line = 0; line < visibleLines; ++line) {
				if (lineOffset + line < wrappedLines.length) {
					Util.drawMarkedString(g, wrappedLines[lineOffset + line], 25,
							boxTop + 3 + line * lineHeight + spare / 2);
				}
			}
		} else {
			// With the bar focused the box shows the category name instead, prefixed 卖 on the sell
			// screen.
			String title = ItemManager.getTypeName(itemIds[itemIndex]);
			if (state == 4) {
				title = (new StringBuffer("卖 ")).append(title).toString();
			}

			g.drawString(title, canvas.getWidth() - GameCanvas.font.stringWidth(title) >> 1,
					canvas.getHeight() - GameCanvas.font.getHeight()
							- (boxHeight - GameCanvas.font.getHeight() >> 1), 0);
		}

		int listBottom = canvas.getHeight() - boxHeight - 50;
		// Rows are placed from y 58 down; the height passed stops the window above the description
		// box.
		drawItemList(g, GameScreen.getRecordList(itemIds[itemIndex]), 20, 55, canvas.getWidth() - 20, listBottom - 10,
				subItemIndex, subMode == 1, 16);
		GameScreen.drawCorners(g, true, true);
		g.setColor(color);
	}

	/**
	 * Draws the buy lists (1, 2, 11) and the enhancement target list (8) with the same layout as
	 * drawBuySell.
	 */
	private void drawTradeScreen(Graphics g) {
		int color = g.getColor();
		GameScreen.drawScene(g);
		int frameHeight = canvas.getHeight() - 20;
		int frameWidth = canvas.getWidth() - 10;
		drawFrame(g);
		// the frame grows over five frames before its content is drawn
		GameScreen.paintFrame(g, (canvas.getWidth() - 10 - frameWidth * GameScreen.difficulty / 5) / 2 + 5,
				18 + (canvas.getHeight() - 18 - frameHeight * GameScreen.difficulty / 5) / 2,
				frameWidth * GameScreen.difficulty / 5, frameHeight * GameScreen.difficulty / 5);
		// GameScreen.difficulty serves as the step counter and stops at 5; once there, every later
		// draw shows the full frame at once.
		if (GameScreen.difficulty < 5) {
			++GameScreen.difficulty;
		}

		if (GameScreen.difficulty >= 5) {
			ForgeScreen.drawLabeledBox(g, 10, 23, frameWidth - 10, 32, "");
			drawCategoryBar(g, 15, frameWidth - 20, 28);
			int boxHeight = 45;
			if (canvas.getHeight() >= 320) {
				boxHeight = 60;
			}

			ForgeScreen.drawLabeledBox(g, 10, canvas.getHeight() - 5 - boxHeight, frameWidth - 10, boxHeight, "");
			g.setColor(7096131);
			if (subMode != 0) {
				if (wrappedLines == null) {
					int[] detailIds = ItemManager.getVisibleDetailIds(itemIds[itemIndex]);
					String description;
					// The target list describes the held record; buy lists describe the catalogue
					// id, passing no item instance.
					if (state == 8) {
						ItemManager item = (ItemManager) GameScreen.getRecordList(itemIds[itemIndex]).elementAt(subItemIndex);
						description = ItemManager.getDescription(item, item.effectType, game);
					} else {
						description = ItemManager.getDescription(null, detailIds[subItemIndex], game);
					}

					wrappedLines = Util.wrapText(description, frameWidth - 40);
					lineOffset = 0;
				}

				int lineHeight = GameCanvas.font.getHeight() + 2;
				if (lineOffset > 0) {
					Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, 5 + (GameScreen.animTick / 4 % 2 << 1),
							canvas.getHeight() - boxHeight + (boxHeight - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 0);
				}

				if (lineOffset < wrappedLines.length - 1) {
					Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage,
							frameWidth + 5 - 8 - (GameScreen.animTick / 4 % 2 << 1),
							canvas.getHeight() - boxHeight + (boxHeight - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 1);
				}

				int visibleLines = (boxHeight - 3) / lineHeight;
				int spare = boxHeight - 3 - visibleLines * lineHeight;
				int boxTop = canvas.getHeight() - 5 - boxHeight;
				g.setColor(7096131);

				for (int line = 0; line < visibleLines; ++line) {
					if (lineOffset + line < wrappedLines.length) {
						Util.drawMarkedString(g, wrappedLines[lineOffset + line], 20,
								boxTop + 3 + line * lineHeight + spare / 2);
					}
				}
			} else {
				String prefix;
				if (state == 8) {
					prefix = "强化 ";
				} else {
					prefix = "买 ";
				}

				String title = (new StringBuffer(String.valueOf(prefix))).append(ItemManager.getTypeName(itemIds[itemIndex])).toString();
				g.drawString(title, canvas.getWidth() - GameCanvas.font.stringWidth(title) >> 1,
						canvas.getHeight() - GameCanvas.font.getHeight()
								- (boxHeight - GameCanvas.font.getHeight() >> 1), 0);
			}

			int listBottom = canvas.getHeight() - boxHeight - 50;
			// Target candidates are held records with counts, while buy entries are ids with
			// prices.
			if (state == 8) {
				drawItemList(g, GameScreen.getRecordList(itemIds[itemIndex]), 20, 55, canvas.getWidth() - 20,
						listBottom - 10, subItemIndex, subMode == 1, 16);
			} else {
				drawPriceList(g, ItemManager.getVisibleDetailIds(itemIds[itemIndex]), 20, 55, canvas.getWidth() - 20,
						listBottom - 10, subItemIndex, subMode == 1, 0, 16);
			}
		}

		GameScreen.drawCorners(g, true, true);
		g.setColor(color);
	}

	/**
	 * Paints the screen for the current state; states 6 and 9 draw the bag screen first and the
	 * popup over it.
	 */
	final void drawMenu(Graphics g) {
		switch (state) {
		case 0: {
			GameScreen.drawScene(g);
			drawFrame(g);
			// The menu is twice as wide as a four-character label and one font line per entry tall
			// plus 10 pixels, centred on the canvas.
			int menuWidth = GameCanvas.font.stringWidth("修理装备") << 1;
			int fontHeight = GameCanvas.font.getHeight();
			String[] entries;
			(entries = new String[5])[0] = "购买装备";
			entries[1] = "购买道具";
			entries[2] = "卖出物品";
			entries[3] = "退出商店";
			entries[4] = "生命恢复";
			int menuHeight = entries.length * fontHeight + 10;
			int left = GameScreen.canvas.getWidth() - menuWidth >> 1;
			int top = GameScreen.canvas.getHeight() - menuHeight >> 1;
			int selected = subIndex;
			GameScreen.paintFrame(g, left, top, menuWidth, menuHeight);
			int color = g.getColor();
			g.setColor(7096131);
			int lineHeight = GameCanvas.font.getHeight();

			for (int i = 0; i < entries.length; ++i) {
				g.drawString(entries[i], left + 30, top + 5 + i * lineHeight, 0);
			}

			// The cursor beside the entry at subIndex shifts by 2 pixels every 6 animation ticks.
			g.drawImage(GameScreen.cursorImage, left + 5 + (GameScreen.animTick / 6 % 2 << 1), top + 5 + selected * lineHeight,
					0);
			g.setColor(color);
			GameScreen.drawCorners(g, true, true);
			return;
		}
		case 1:
		case 8:
		case 11:
			drawTradeScreen(g);
			return;
		case 2:
			drawTradeScreen(g);
			return;
		case 4:
		case 5:
			drawBuySell(g);
			break;
		case 6:
		case 9: {
			drawBuySell(g);
			// sample text that fixes the popup width
			String sample = "一二三四";
			int fontHeight = GameCanvas.font.getHeight();
			int popupWidth = GameCanvas.font.stringWidth(sample) + 40;
			// Popup height grows by one font line per label, plus 10 pixels, and the popup is
			// centred.
			int popupHeight = actionLabels.length * fontHeight + 10;
			int left = canvas.getWidth() - popupWidth >> 1;
			int top = canvas.getHeight() - popupHeight >> 1;
			game.drawMenu(g, actionLabels, left, top, popupWidth, popupHeight, subIndex);
			return;
		}
		default:
		}
	}

	/**
	 * Draws a scrolling window of held records: each row shows the coloured display name and the
	 * remaining uses, or 坏 when none are left.
	 */
	private void drawItemList(Graphics g, Vector items, int x, int y, int width, int height, int selected,
			boolean focused, int rowHeight) {
		int color = g.getColor();
		g.setColor(255, 255, 255);
		if (items.size() > 0) {
			int fontHeight = GameCanvas.font.getHeight();
			// Rows are at least 16 pixels tall. With 5 visible rows and the cursor on row 7, rows
			// 3 to 7 show, keeping the cursor on the bottom row; a cursor below row 5 keeps the
			// window at 0.
			int visibleRows = height / (fontHeight > 16 ? fontHeight : 16);
			int count = items.size();
			int first;
			int last;
			if (selected < visibleRows) {
				first = 0;
				last = first + visibleRows < count ? first + visibleRows : count;
			} else {
				first = selected - (visibleRows - 1);
				last = first + visibleRows < count ? first + visibleRows : count;
			}

			int rowY = 58;

			for (int i = first; i < last; ++i) {
				ItemManager item = (ItemManager) items.elementAt(i);
				if (selected == i && focused) {
					g.drawImage(GameScreen.cursorImage,
							20 + (focused ? GameScreen.animTick / 6 % 2 * 3 : 0) - 4,
							rowY + (16 - GameScreen.cursorImage.getHeight()) / 2, 0);
				}

				String name = ItemManager.getDisplayName(item, item.effectType, game);
				int[] rgb = ItemManager.getColorRgb(item.effectType, game);
				g.setColor(rgb[0], rgb[1], rgb[2]);
				int textColor = g.getColor();
				// The name is drawn with an outline first and then plainly on top in the item's
				// colour.
				GameScreen.drawOutlinedText(g, name, 38, rowY + (16 - fontHeight) / 2, textColor, 6908265);
				g.drawString(name, 38, rowY + (16 - fontHeight) / 2, 0);
				if (item.effectValue > 0) {
					GameScreen.drawGoldNumber(g, item.effectValue,
							width + 20 - 33 - 10,
							rowY + (16 - fontHeight) / 2 + (fontHeight - 9 >> 1));
				} else {
					g.drawString("坏", width + 20 - 33 - 10, rowY, 0);
				}

				rowY += fontHeight > 16 ? fontHeight : 16;
			}

			// Up and down arrows mark rows hidden above or below the window.
			if (first > 0) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, canvas.getWidth() - 14 >> 1,
						49 - (GameScreen.animTick / 6 % 2 << 1), 14, 8, 0);
			}

			if (last < count) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, canvas.getWidth() - 14 >> 1,
						height + 55 - (GameScreen.animTick / 6 % 2 << 1), 14, 8, 1);
			}
		} else {
			String empty = "无物品";
			GameScreen.drawOutlinedText(g, empty, canvas.getWidth() - GameCanvas.font.stringWidth(empty) >> 1, 75,
					16777215, 6908265);
		}

		g.setColor(color);
	}

	/**
	 * Draws the category icons in 24-pixel slots, scrolling so itemIndex stays visible the same
	 * way the list windows do.
	 */
	private void drawCategoryBar(Graphics g, int x, int width, int y) {
		// Worked case: a 210-pixel bar holds 8 slots, and the 18 spare pixels put 9 pixels before
		// the first slot.
		int visibleCount = width / 24;
		int spare = width % 24;
		int count = itemIds.length;
		int first;
		int last;
		if (itemIndex < visibleCount) {
			first = 0;
			last = first + visibleCount < count ? first + visibleCount : count;
		} else {
			first = itemIndex - (visibleCount - 1);
			last = first + visibleCount < count ? first + visibleCount : count;
		}

		int slot = 0;

		for (int i = first; i < last; ++i) {
			int frame = ItemManager.getTypeImageId(itemIds[i], game);
			// the selected category bobs while the bar has focus
			Util.drawTile(GameScreen.canvas, g, game.itemIcons, 15 + slot * 24 + spare / 2 + 4,
					31 - (subMode == 0 ? itemIndex == i ? (GameScreen.animTick / 4 % 2 << 1) + 1 : 0 : 0), 22, 22, frame);
			++slot;
		}

		// Side arrows appear only while the bar has focus.
		if (subMode == 0) {
			Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, 0 + (GameScreen.animTick / 6 % 2 << 1), 31, 8,
					14, 0);
			Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage,
					canvas.getWidth() - 8 - (GameScreen.animTick / 6 % 2 << 1), 31, 8, 14, 1);
		}
	}

	/**
	 * Draws a window of catalogue ids with their prices, windowed as in drawItemList.
	 */
	private void drawPriceList(Graphics g, int[] ids, int x, int y, int width, int height, int selected, boolean focused,
			int indent, int rowHeight) {
		int color = g.getColor();
		g.setColor(255, 255, 255);
		if (ids.length > 0) {
			int fontHeight = GameCanvas.font.getHeight();
			int visibleRows = height / (fontHeight > 16 ? fontHeight : 16);
			int count = ids.length;
			int first;
			int last;
			if (selected < visibleRows) {
				first = 0;
				last = first + visibleRows < count ? first + visibleRows : count;
			} else {
				first = selected - (visibleRows - 1);
				last = first + visibleRows < count ? first + visibleRows : count;
			}

			int rowY = 58;

			for (int i = first; i < last; ++i) {
				int id = ids[i];
				if (selected == i && focused) {
					g.drawImage(GameScreen.cursorImage, 20 + (focused ? GameScreen.animTick / 6 % 2 * 3 : 0) - 4,
							rowY + (16 - GameScreen.cursorImage.getHeight()) / 2, 0);
				}

				String name = ItemManager.getDisplayName(null, id, game);
				int[] rgb = ItemManager.getColorRgb(id, game);
				g.setColor(rgb[0], rgb[1], rgb[2]);
				int textColor = g.getColor();
				GameScreen.drawOutlinedText(g, name, 38, rowY + (16 - fontHeight) / 2, textColor, 6908265);
				g.drawString(name, 38, rowY + (16 - fontHeight) / 2, 0);
				int price = ItemManager.getValue(id, game);
				g.drawImage(GameScreen.barImage, width + 20 - 73, rowY + (16 - fontHeight) / 2 + (fontHeight - 9 >> 1), 0);
				// Same markup as in handleBuySellKey, so the shown price is the one charged.
				if (state == 11) {
					price += price / 5;
				}

				GameScreen.drawGoldNumber(g, price, width + 20 - 63, rowY + (16 - fontHeight) / 2 + (fontHeight - 9 >> 1));
				rowY += fontHeight > 16 ? fontHeight : 16;
			}

			if (first > 0) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, canvas.getWidth() - 14 >> 1,
						49 - (GameScreen.animTick / 6 % 2 << 1), 14, 8, 0);
			}

			if (last < count) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, canvas.getWidth() - 14 >> 1,
						height + 55 - (GameScreen.animTick / 6 % 2 << 1), 14, 8, 1);
			}
		} else {
			// An empty id list shows 无物品 in white, centred in the given width.
			g.setColor(16777215);
			String empty = "无物品";
			g.drawString(empty, 20 + (width - GameCanvas.font.stringWidth(empty) >> 1), 75, 0);
		}

		g.setColor(color);
	}
}
