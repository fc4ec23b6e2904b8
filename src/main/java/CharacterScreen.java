/*
 * Shows and edits one party member's details: a status page, a skill list, an equipment page and
 * an inner-power training page, plus overlays 8, 9 and 10 that show wrapped description text over
 * a page. paint() and handleKey() both switch on tabIndex, so a key handler changes the page
 * simply by setting tabIndex, and the next paint draws it. The equipment page adds a second level,
 * subState, that walks from tab choice to slot choice, bag list and action menu. Description text
 * is wrapped lazily into static caches (descLines here, MainScreen.scrollLines on the equipment
 * page). Handlers set the cache to null whenever the subject changes, and paint rebuilds it.
 * Equip, unequip and discard actions run in two passes keyed on GameScreen.battleActive: first a
 * question through enterMessage, then the change once the flag is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
* 角色详情
*/
public final class CharacterScreen
{
	/**
	 * Owner screen that supplies the party list (units), images, menus and equip/close operations
	 * used throughout.
	 */
	private GameScreen game;
	/**
	 * Party member being shown; paint, updateAnimation and every handler dereference it, so it
	 * must be set before this screen is drawn.
	 */
	BattleUnit hero = null;
	/**
	 * 0 while browsing heroes on the status page, 1 while switching tabs; left/right keys on tab 0
	 * act on heroIndex or tabIndex depending on it.
	 */
	private int detailMode = 0;
	/**
	 * Besides 0-3 it also holds the overlay states 8 (skill text), 9 (item menu) and 10
	 * (inner-power text), which paint and handleKey treat as extra pages.
	 */
	int tabIndex = 0; //标签页 : 0=状态 1=技能 2=装备 3=内功
	Animation figure = null; //角色动画
	
	/**
	 * Only cleared, in reset().
	 */
	private ItemManager selectedItem = null; //选中的物品
	/**
	 * Labels of the open action menu; options[0] is compared against fixed labels to tell which
	 * menu is open and where to draw it.
	 */
	private String[] options = null; //选项
	/**
	 * Index into game.units of the shown hero; also positions the selector overlay at 63 px per
	 * slot.
	 */
	private int heroIndex = 0;
	/**
	 * Meaning depends on the page: skill row on tab 1, equipment slot 0-4 on tab 2 (0 =
	 * equippedItem, 1-4 = items[0..3]), training row on tab 3 and overlay 10.
	 */
	private int cursor = 0; //光标
	/**
	 * Highlighted row of the overlay-9 menu, wrapped over options.length.
	 */
	private int optionCursor = 0; //选项光标
	
	/**
	 * Static, so the cache is shared by every instance; null means the next overlay paint must
	 * wrap the text again and reset scrollOffset.
	 */
	static String[] descLines = null; //描述文本行
	/**
	 * Index of the first visible line of descLines; the scroll keys wrap it over
	 * 0..descLines.length-1.
	 */
	static int scrollOffset = 0; //滚动偏移
	
	/**
	 * Counts equipment-page paints since the last key; tooltips appear once it passes 30.
	 */
	private int frameCount;
	/**
	 * True while detailMode is 1; switches the figure to action 1 and highlights tab 0.
	 */
	private boolean inPanelMode;
	
	/**
	 * Equipment page step: 0 choose tab, 1 choose slot, 2 choose bag item, 3 action menu open.
	 */
	private int subState = 0;
	/**
	 * Row in the bag list for the current slot's item type; reset to 0 whenever the list is
	 * entered or changes size.
	 */
	private int itemIndex;
	/**
	 * Highlighted entry of the subState-3 menu.
	 */
	private int optionIndex;

	public CharacterScreen(GameScreen gameScreen)
	{
		this.game = gameScreen;
	}
	
	/**
	 * Advances hero.animFrame from the global GameScreen.animTick instead of a local counter, so
	 * the frame is derived, not stepped. In panel mode it uses action 1 and one frame per 2 ticks;
	 * otherwise action 0 and one frame per 4 ticks. Example: animTick 10 with 4 frames gives 5 % 4
	 * = 1 in panel mode and 2 % 4 = 2 otherwise. figure must be loaded first.
	 */
	final void updateAnimation()
	{
		if (this.inPanelMode) {
			this.hero.animFrame = (GameScreen.animTick / 2) % Animation.getFrameCount(this.figure, 1);
			return;
		}
		this.hero.animFrame = (GameScreen.animTick / 4) % Animation.getFrameCount(this.figure, 0);
	}
	
	/**
	 * Draws the hero selector and the four tab headers shared by all pages; x and y are the
	 * frame's inner corner and y is advanced locally for each row.
	 */
	private void drawSlots(Graphics g, int x, int y, int w)
	{
		// Empty labeled box is the bar behind the tab headers.
		ForgeScreen.drawLabeledBox(g, x + 5, y + 32, 180, 20, "");
		// draw the hero cursor
		g.drawImage(this.game.overlay, x + 5 + this.heroIndex * 63, y + 14, 0);
		
		// Row of three hero portraits, 63 px apart to match the overlay cursor above.
		y += 15;
		Util.drawTile(GameScreen.canvas, g, this.game.background2,   x + 7,       y, 49, 16, 0);
		// Portrait frame 3 stands in for a missing party member: the second slot needs at least 2
		// units and the third at least 3, else frame 3 is drawn.
		Util.drawTile(GameScreen.canvas, g, this.game.background2,   x + 7 + 63,  y, 49, 16, (this.game.units.size() - 1 > 0) ? 1 : 3);
		Util.drawTile(GameScreen.canvas, g, this.game.background2,   x + 7 + 126, y, 49, 16, (this.game.units.size() - 1 >= 2) ? 2 : 3);
		
		// Tab headers are 47 px apart; frames 0-3 are plain and 4-7 highlighted, so a header's
		// highlight frame is its plain frame + 4.
		y += 20;
		// tab headers, frames 4-7 are the highlighted ones
		if (this.tabIndex == 0 && this.inPanelMode) Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7,       y, 32, 15, 4);
		else                                   Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7,       y, 32, 15, 0);
		
		// Unlike tab 0, tabs 1-3 are highlighted whenever active, because those pages are only
		// reachable from panel mode.
		if (this.tabIndex == 1)                Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7 + 47,  y, 32, 15, 5);
		else Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7 + 47,  y, 32, 15, 1);
		
		if (this.tabIndex == 2)                Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7 + 94,  y, 32, 15, 6);
		else Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7 + 94,  y, 32, 15, 2);
		
		if (this.tabIndex == 3)                Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7 + 141, y, 32, 15, 7);
		else 								   Util.drawTile(GameScreen.canvas, g, this.game.tabImages, x + 7 + 141, y, 32, 15, 3);
	}

	/**
	 * Drops the hero and, when no battle units remain, the loaded sprites. The figure and shared
	 * unit sprites are freed only if game.enemyUnits is null or every entry is null; otherwise
	 * they are kept. hero is cleared in every case, so the screen must be given a new hero before
	 * the next paint.
	 */
	final void release()
	{
		boolean flag = true;
		// A single non-null enemy entry is enough to keep the sprites.
		if (this.game.enemyUnits != null) for (byte b = 0; b < this.game.enemyUnits.length; b++) if (this.game.enemyUnits[b] != null) flag = false;
		if (flag)
		{
			Animation.release(this.figure);
			this.figure = null;
			BattleUnit.releaseSprites();
		}
		this.hero = null;
		// Item garbage collection runs before the VM hint so dropped item objects can be reclaimed
		// in the same pass.
		ItemManager.collectGarbage();
		System.gc();
	}

	/**
	 * Draws a 6 px high bar whose filled width is barWidth * current / max, clamped to full when
	 * current exceeds max. Example: barWidth 60, current 30, max 120 gives 60*30/120 = 15 px. max
	 * must be non-zero unless current is above it. type 0 uses red fill with sword end caps, any
	 * other type uses blue with the other cap image. The caller's color is restored.
	 */
	static void drawProgressBar(Graphics g, int x, int y, int max, int current, int barWidth, int type)
	{
		// Leaves 3 px on the left for the end cap drawn at x - 3.
		x += 3;
		int color = g.getColor();
		g.setColor(0x000000);
		g.fillRect(x, y, barWidth, 6);
		
		if (type == 0)
		{
			g.setColor(0xD80000);
			// Overfull values are clamped here so the bar never runs past barWidth.
			if (current > max) g.fillRect(x, y, barWidth, 6);
			else                    g.fillRect(x, y, barWidth * current / max, 6);
			// Darker lines on top and bottom edges give the bar its border.
			g.setColor(0x880000);
			g.drawLine(x, y, x + barWidth, y);
			g.drawLine(x, y + 5, x + barWidth, y + 5);
		}
		else {
			g.setColor(0x00A1FF);
			if (current > max) g.fillRect(x, y, barWidth, 6);
			else                    g.fillRect(x, y, barWidth * current / max, 6);
			g.setColor(0x005C91);
			g.drawLine(x, y, x + barWidth, y);
			g.drawLine(x, y + 5, x + barWidth, y + 5);
		}
		
		// end caps on both sides of the bar
		if (type == 0) {
			// Both caps use the same image, drawn with transform 2 on the left and 0 on the right
			// so they mirror each other.
			Util.drawImageRegion(g, GameScreen.iconSword, 0, 0, GameScreen.iconSword.getWidth(), GameScreen.iconSword.getHeight(), 2, x - 3, y, 0);
			Util.drawImageRegion(g, GameScreen.iconSword, 0, 0, GameScreen.iconSword.getWidth(), GameScreen.iconSword.getHeight(), 0, x + barWidth, y, 0);
		} 
		else {
			Util.drawImageRegion(g, GameScreen.cachedImage, 0, 0, GameScreen.cachedImage.getWidth(), GameScreen.cachedImage.getHeight(), 2, x - 3, y, 0);
			Util.drawImageRegion(g, GameScreen.cachedImage, 0, 0, GameScreen.cachedImage.getWidth(), GameScreen.cachedImage.getHeight(), 0, x + barWidth, y, 0);
		}
		
		g.setColor(color);
	}
	
	/**
	 * Draws "icon current / max" and returns its total width so callers can place more content
	 * after it. The width is 30 for the icon column, plus the width of current's digits, 12 for
	 * the separator, plus the width of max's digits. Example: if each number takes 18 px, it
	 * returns 30 + 18 + 12 + 18 = 78. flag picks frame 0 (used for HP) or frame 1 (used for mana).
	 */
	static int drawStatRow(Graphics g, int x, int y, int max, int current, boolean flag)
	{
		Util.drawTile(GameScreen.canvas, g, GameScreen.barImage2, x, y, 29, 13, flag ? 0 : 1);
		// drawGoldNumber returns the drawn width, which is how the separator lands right after the
		// number.
		int cursorX = 30 + GameScreen.drawGoldNumber(g, current, x + 30, y + 2);
		Util.drawTile(GameScreen.canvas, g, GameScreen.cursorImage2, x + cursorX, y + 1, 9, 10, 0);
		cursorX += 12;
		int num2 = GameScreen.drawGoldNumber(g, max, x + cursorX, y + 2);
		return cursorX + num2;
	}
	
	/**
	 * Draws tab 1: a scrolling list of the hero's skills, one line each with name and cost,
	 * centered horizontally. The list shows listH / fontH rows and slides only when the cursor
	 * moves past the last visible row.
	 */
	private void drawSkills(Graphics g)
	{
		int color = g.getColor();
		// Centers the 200x230 panel shared by all pages; the same formula appears in each page
		// painter.
		int frameX = (GameScreen.canvas.getWidth() - 200) >> 1;
		int frameY = (GameScreen.canvas.getHeight() - 230) >> 1;
		GameScreen.drawFrame(g, frameX, frameY, 200, 230);
		
		frameY += 25;
		// Height of the selector and tab rows drawn by drawSlots, used to push the list below
		// them.
		int titleH = 9 + GameCanvas.font.getHeight() + 19;
		this.drawSlots(g, frameX + 5, frameY, 190);
		g.setColor(0xFFFFFF);
		// Number of usable skill rows; rows are read from hero.buffTable[i][0], so this bounds
		// both the window and the cursor.
		int validSlots = GameScreen.countValidSlots(this.hero);
		// Example: with a 16 px font, titleH = 44, listH = 186 and 186 / 16 = 11 visible rows.
		int listH = 230 - titleH;
		int startX = GameScreen.canvas.getWidth();
		int fontH  = GameCanvas.font.getHeight();
		int listY = frameY + titleH;
		
		if (validSlots > 0)
		{
			int startIdx = 0;
			int endIdx = 0;
			// While the cursor is inside the first page the window starts at 0; otherwise it ends
			// on the cursor. Example with 11 visible rows and 20 skills: cursor 12 gives endIdx 13
			// and startIdx 2.
			if (this.cursor < listH / fontH)
			{
				startIdx = 0;
				endIdx   = startIdx + listH / fontH;
				if (endIdx >= validSlots) endIdx = validSlots;
			} 
			else {
				// A later branch recomputes endIdx from startIdx, so both branches keep the window
				// exactly listH / fontH rows long unless the list is shorter.
				endIdx   = this.cursor + 1;
				startIdx = endIdx - listH / fontH;
				if (endIdx < validSlots)   endIdx = startIdx + listH / fontH;
				else 						endIdx = validSlots;
			}
			
			int curY = listY + 18;
			for (int i = startIdx; i < endIdx; i++)
			{
				int skillId = this.hero.buffTable[i][0];
				if (this.cursor == i)
				{
					// Cursor arrow shifts 0 or 3 px every 6 ticks and is centered vertically on
					// the text line.
					g.drawImage(GameScreen.cursorImage, frameX + ((GameScreen.animTick / 6) % 2) * 3, curY + (fontH - GameScreen.cursorImage.getHeight()) / 2, 0);
				}
				String skillText = new StringBuffer().append(Battle.skillName(skillId, game)).append(" 消耗 ").append(Battle.skillCost(this.hero.buffTable[i][0], game)).toString();
				// Precedence makes this (startX - textWidth) >> 1, i.e. the text is centered on
				// the canvas.
				GameScreen.drawOutlinedText(g, skillText, startX - GameCanvas.font.stringWidth(skillText) >> 1, curY, 0xFFFFFF, 0x696969);
				curY += fontH;
			}
			// draw the up arrow on top of the list
			if (startIdx > 0) Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, startX - 14 >> 1, listY - 6 - (((GameScreen.animTick / 6) % 2) << 1), 14, 8, 0);
			
			// draw the down arrow on bottom of the list
			if (endIdx < validSlots) Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, startX - 14 >> 1, listY + listH - (((GameScreen.animTick / 6) % 2) << 1), 14, 8, 1);
		}
		else {
			// Shown when countValidSlots reports no skills; the cursor keys on tab 1 also do
			// nothing then.
			String noSkillText = "无技能";
			g.setColor(0x6C4743);
			g.drawString(noSkillText, startX - GameCanvas.font.stringWidth(noSkillText) >> 1, listY + 20, 0);
		}
		
		// Side arrows bob 0-3 px every 3 ticks to hint that left/right switch tabs; the same pair
		// is drawn on every page that allows tab switching.
		GameScreen.drawCorners(g, true, true);
		Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, 10 + (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
		Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, GameScreen.canvas.getWidth() - 18 - (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
		
		g.setColor(color);
	}
	
	/**
	 * Draws tab 3: the hero's training points at the bottom, four row images, one marker per
	 * growth level on each row, a cursor and a blinking hint. Markers use fixed offsets for levels
	 * 1 to 5, so a count above 5 adds no further markers.
	 */
	private void drawInnerPower(Graphics g)
	{
		int lastColor = g.getColor();
		int frameX = (GameScreen.canvas.getWidth() - 200) >> 1;
		int frameY = (GameScreen.canvas.getHeight() - 230) >> 1;
		GameScreen.drawFrame(g, frameX, frameY, 200, 230);
		frameY += 25;
		
		// 当前内功经验
		GameScreen.drawTintedRect(g, 0, GameScreen.canvas.getHeight() - GameCanvas.font.getHeight() - 6, GameScreen.canvas.getWidth(), GameCanvas.font.getHeight() + 6, 0x88000000);
		// turnCounter is the balance shown here and the points spent by the # key handler.
		String trainingPointsText = new StringBuffer().append("当前内功经验").append(this.hero.turnCounter).toString();
		g.setColor(0xFFFFFF);
		g.drawString(trainingPointsText, GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(trainingPointsText) >> 1, GameScreen.canvas.getHeight() - GameCanvas.font.getHeight() - 3, 0);
		
		// Same header height as drawSkills, so the content starts below the selector and tabs.
		int slotsHeight = 9 + GameCanvas.font.getHeight() + 19;
		drawSlots(g, frameX + 5, frameY, 190);
		g.setColor(0xFFFFFF);
		int listHeight = 230 - slotsHeight;
		// Extra 15 px leaves room for the up arrow above the content.
		int contentY = frameY + slotsHeight + 15;
		
		// background image centered in the frame
		g.drawImage(this.game.frameImage1, frameX + (200 - this.game.frameImage1.getWidth()) / 2, contentY + (140 - this.game.frameImage1.getHeight()) / 2, 0);
		
		// Rows are 35 px apart and read growthCounts[0..3].
		for (byte statIdx = 0; statIdx < 4; statIdx = (byte)(statIdx + 1))
		{
			g.drawImage(this.game.frameImage2, frameX + (200 - this.game.frameImage2.getWidth()) / 2, contentY + 3 + statIdx * 35, 0);
			// one marker per reached level
			for (byte dotIdx = 0; dotIdx < this.hero.growthCounts[statIdx]; dotIdx++)
			{
				// Each case places the marker for one level; e.g. level 3 (dotIdx 2) lands 39 px
				// right and 13 px down from the row image.
				switch (dotIdx)
				{
				case 0:
					g.drawImage(this.game.frameImage3, frameX + (200 - this.game.frameImage2.getWidth()) / 2 + 3, contentY + 3 + statIdx * 35 + 11, 0);
					break;
				case 1:
					g.drawImage(this.game.frameImage3, frameX + (200 - this.game.frameImage2.getWidth()) / 2 + 22, contentY + 3 + statIdx * 35 + 9, 0);
					break;
				case 2:
					g.drawImage(this.game.frameImage3, frameX + (200 - this.game.frameImage2.getWidth()) / 2 + 39, contentY + 3 + statIdx * 35 + 13, 0);
					break;
				case 3:
					g.drawImage(this.game.frameImage3, frameX + (200 - this.game.frameImage2.getWidth()) / 2 + 56, contentY + 3 + statIdx * 35 + 9, 0);
					break;
				case 4:
					g.drawImage(this.game.frameImage3, frameX + (200 - this.game.frameImage2.getWidth()) / 2 + 75, contentY + 3 + statIdx * 35 + 11, 0);
					break;
				}
			}
		}
		
		int startIdx = 0;
		int endIdx = 0;
		// Window logic as in drawSkills, but with 30 px rows and a fixed five-entry list. Example:
		// listHeight 186 gives 186 / 30 = 6, which is clamped to 5, so every row fits and no
		// arrows appear.
		if (cursor < listHeight / 30)
		{
			startIdx = 0;
			endIdx   = startIdx + listHeight / 30;
			if (endIdx >= 5) endIdx = 5;
		} 
		else {
			endIdx   = cursor + 1;
			startIdx = endIdx - listHeight / 30;
			if (endIdx < 5) endIdx = startIdx + listHeight / 30;
			else             endIdx = 5;
		}
		
		// Only the cursor is drawn here; the rows are stepped by image height + 5 so the cursor
		// matches the row images above.
		int curY = contentY + 3;
		for (int i = startIdx; i < endIdx; i++)
		{
			if (this.cursor == i)
			{
				g.drawImage(GameScreen.cursorImage, frameX + ((GameScreen.animTick / 6) % 2) * 3, curY + (30 - GameScreen.cursorImage.getHeight()) / 2, 0);
			}
			curY += this.game.frameImage2.getHeight() + 5;
		}
		
		//draw the up arrow on top of the list
		if (startIdx > 0) Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, GameScreen.canvas.getWidth() - 14 >> 1, contentY - 6 - (((GameScreen.animTick / 6) % 2) << 1), 14, 8, 0);
		
		//draw the down arrow on bottom of the list
		if (endIdx < 5) Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, GameScreen.canvas.getWidth() - 14 >> 1, contentY + listHeight - (((GameScreen.animTick / 6) % 2) << 1), 14, 8, 1);
		// The hint is visible in 2 of every 3 six-tick periods, which makes it blink.
		if ((GameScreen.animTick / 6) % 3 > 0)
		{
			String hint = "请按#键升级内功";
			GameScreen.drawOutlinedText(g, hint, GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(hint) >> 1, 0, 0xFFFFFF, 0);
		}
		
		GameScreen.drawCorners(g, true, true);
		Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, 10 + (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
		Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, GameScreen.canvas.getWidth() - 18 - (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
		
		g.setColor(lastColor);
	}

	/**
	 * Draws tab 2: the hero figure behind five equipment slots, a stat column with the change the
	 * highlighted bag item would make, the bag list for the selected slot's item type, and delayed
	 * tooltips or the action menu. Which parts appear depends on subState and cursor, and the bag
	 * is always chosen from the slot under the cursor.
	 */
	private void drawEquipment(Graphics g)
	{
		int screenW = GameScreen.canvas.getWidth();
		int screenH = GameScreen.canvas.getHeight();
		int lastColor = g.getColor();
		// Counts paints since the last key; handleKey sets it back to 0 on this tab.
		this.frameCount++;
		
		// 绘制背景框和标签选择器
		int frameX = (screenW - 200) >> 1;
		int frameY = (screenH - 230) >> 1;
		GameScreen.drawFrame(g, frameX, frameY, 200, 230);
		frameY += 25;
		
		// Same header height as the other pages.
		int tabBarH = 9 + GameCanvas.font.getHeight() + 19;
		drawSlots(g, frameX + 5, frameY, 190);
		int fontH = GameCanvas.font.getHeight();
		// Top of the slot area; the slot table, stat column and bag list are all placed relative
		// to it.
		int slotsY = frameY + tabBarH + 1;
		
		// x of the stats column
		int rightX = screenW / 2 - 20;
		
		// The slot table that follows is built from the shifted frameX. Index 0 (equippedItem) is
		// top left, 1 top right, 2 bottom left, 3 bottom right and 4 centred, so it matches the
		// slot order the cursor uses.
		frameY += 15;
		frameX += 7;
		
		// 装备槽位: [0] 对应 equippedItem, [1]-[4] 对应 items[0]-[3]
		int[][] equipSlots = {
			{frameX + 3,  slotsY + 15},
			{rightX - 16, slotsY + 15},
			{frameX + 3,  slotsY + 80 - 16 + 15},
			{rightX - 16, slotsY + 80 - 16 + 15},
			{frameX + (rightX - frameX) / 2 - 8, slotsY + 40 - 8 + 15}
		};
		
		//draw hero figure behind equipment slots
		Animation.draw(this.figure, g, frameX + 5 + 35, frameY + 10 + 105, this.hero.animAction, this.hero.animFrame, false);
		
		g.setColor(0xFFFFFF);
		// draw rectangle around the selected slot
		g.drawRect(equipSlots[this.cursor][0] - 1, equipSlots[this.cursor][1] - 1, 24 + 1, 24 + 1);
		// The arrow marks the slot only during slot choice; the white rectangle is always shown.
		if (this.subState == 1)
		{
			g.drawImage(GameScreen.cursorImage, equipSlots[this.cursor][0] - 15, equipSlots[this.cursor][1] + 2, 0);
		}
		
		// draw first slot
		if (this.hero.equippedItem != null && this.cursor == 0)
		{
			// Each slot draws the empty frame icons[8], then the item's 22x22 icon inset by 1 px
			// when the slot is filled. Selected and unselected slots draw the same thing, so only
			// the rectangle above shows the selection.
			g.drawImage(GameScreen.icons[8], equipSlots[0][0], equipSlots[0][1], 0);
			Util.drawTile(GameScreen.canvas, g, this.game.itemIcons, equipSlots[0][0] + 1, equipSlots[0][1] + 1, 22, 22, ItemManager.getImageId(this.hero.equippedItem.effectType, game));
		} 
		else if (this.hero.equippedItem != null) {
			g.drawImage(GameScreen.icons[8], equipSlots[0][0], equipSlots[0][1], 0);
			Util.drawTile(GameScreen.canvas, g, this.game.itemIcons, equipSlots[0][0] + 1, equipSlots[0][1] + 1, 22, 22, ItemManager.getImageId(this.hero.equippedItem.effectType, game));
		} 
		else {
			g.drawImage(GameScreen.icons[8], equipSlots[0][0], equipSlots[0][1], 0);
		}
		
		// draw slots 1-4 (items[0-3])
		for (byte slotIdx = 0; slotIdx < 4; slotIdx = (byte)(slotIdx + 1))
		{
			// Loop index slotIdx maps to table row slotIdx + 1 and to hero.items[slotIdx].
			if (slotIdx == this.cursor - 1 && this.hero.items[slotIdx] != null)
			{
				g.drawImage(GameScreen.icons[8], equipSlots[slotIdx + 1][0], equipSlots[slotIdx + 1][1], 0);
				Util.drawTile(GameScreen.canvas, g, this.game.itemIcons, equipSlots[slotIdx + 1][0] + 1, equipSlots[slotIdx + 1][1] + 1, 22, 22, ItemManager.getImageId(this.hero.items[slotIdx].effectType, game));
			} 
			else if (this.hero.items[slotIdx] != null) {
				g.drawImage(GameScreen.icons[8], equipSlots[slotIdx + 1][0], equipSlots[slotIdx + 1][1], 0);
				Util.drawTile(GameScreen.canvas, g, this.game.itemIcons, equipSlots[slotIdx + 1][0] + 1, equipSlots[slotIdx + 1][1] + 1, 22, 22, ItemManager.getImageId(this.hero.items[slotIdx].effectType, game));
			} 
			else {
				g.drawImage(GameScreen.icons[8], equipSlots[slotIdx + 1][0], equipSlots[slotIdx + 1][1], 0);
			}
		}
		
		//draw right column stats
		int[][] statPairs = { {10, this.hero.maxHp}, {4, this.hero.manaMax}, {8, this.hero.attackPower}, {2, this.hero.accuracy}, {6, this.hero.evasion}, {7, this.hero.magicPower} };
		int[] statDiffs = new int[6];
		// Only while browsing the bag does the column show differences: candidate stats minus the
		// stats of what is now in the slot, with zeros for an empty slot. Example: candidate
		// attack 12 over equipped 8 gives +4 on that row.
		if (this.subState == 2)
		{
			int bagIndex;
			if (this.cursor == 0) {
				// Slot 0's item type comes from the hero's template; slots 1-4 use hero.itemIds.
				// The same choice is repeated wherever a bag is needed.
				bagIndex = BattleUnit.monsterTemplates[this.hero.templateIdx].useWid;
			} 
			else {
				bagIndex = this.hero.itemIds[this.cursor - 1];
			}
			
			ItemManager candidate = (ItemManager)GameScreen.bagsByType[bagIndex].elementAt(this.itemIndex);
			int[] candidateStats = ItemManager.getAttributes(candidate, candidate.effectType, game);
			
			ItemManager equipped = null;
			if (this.cursor == 0) {
				equipped = this.hero.equippedItem;
			} 
			else {
				equipped = this.hero.items[this.cursor - 1];
			}
			int[] equippedStats = new int[6];
			if (equipped != null) {
				equippedStats = ItemManager.getAttributes(equipped, equipped.effectType, game);
			}
			
			for (byte j = 0; j < candidateStats.length; j++) {
				statDiffs[j] = candidateStats[j] - equippedStats[j];
			}
		}
		// Moves the stat column 10 px right and the rows 15 px down, below the tab bar.
		rightX += 10;
		slotsY += 15;
		for (byte rowIdx = 0; rowIdx < statPairs.length; rowIdx++)
		{
			int statX = rightX + 3;
			// drawStat returns its width, so statX ends right after the value, where the change
			// marker goes.
			statX += drawStat(g, statX, slotsY + 1 + rowIdx * 13, statPairs[rowIdx][1], statPairs[rowIdx][0]);
			// iconGold marks a gain and iconGem a loss, blinking every 3 ticks; the magnitude is
			// drawn after it as an absolute value.
			if (statDiffs[rowIdx] > 0) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.iconGold, statX, slotsY + 1 + rowIdx * 13, 7, 9, (GameScreen.animTick / 3) % 2);
			} 
			else if (statDiffs[rowIdx] < 0) {
				Util.drawTile(GameScreen.canvas, g, GameScreen.iconGem, statX, slotsY + 1 + rowIdx * 13, 7, 9, (GameScreen.animTick / 3) % 2);
			}
			if (statDiffs[rowIdx] != 0) {
				GameScreen.drawGoldNumber(g, Math.abs(statDiffs[rowIdx]), statX + 7, slotsY + 1 + rowIdx * 13);
			}
		}
		
		int bagIndex;
		
		if (this.cursor == 0) {
			bagIndex = BattleUnit.monsterTemplates[this.hero.templateIdx].useWid;
		} 
		else {
			bagIndex = this.hero.itemIds[this.cursor - 1];
		}
		
		// Bag for the slot under the cursor, recomputed because cursor may have changed since the
		// stat block.
		int bagCount = GameScreen.bagsByType[bagIndex].size();
		// True when the slot under the cursor holds an item; the slot tooltip needs it.
		boolean alive = false;
		if (this.cursor == 0 && this.hero.equippedItem != null || this.cursor != 0 && this.hero.items[this.cursor - 1] != null) {
			alive = true;
		}
		
		int infoScrollY = 0;
		if (bagCount > 0)
		{
			// Rows that fit below the slot area, never fewer than 2.
			int visibleCount = (230 - slotsY - 80) / fontH;
			if (visibleCount < 2) visibleCount = 2;
			
			GameScreen.drawScrollBar(g, frameX + 200 - 24, slotsY + 80 + 11, this.itemIndex, bagCount, visibleCount * fontH);
			
			int startIdx = 0;
			int endIdx = 0;
			// Same sliding-window rule as the skill list, driven by itemIndex. Example:
			// visibleCount 4, itemIndex 6 in a bag of 10 gives rows 3 to 6.
			if (this.itemIndex < visibleCount)
			{
				startIdx = 0;
				endIdx   = startIdx + visibleCount;
				if (endIdx >= bagCount) endIdx = bagCount;
			} 
			else {
				endIdx   = this.itemIndex + 1;
				startIdx = endIdx - visibleCount;
				if (endIdx < bagCount)   endIdx = startIdx + visibleCount;
				else                         endIdx = bagCount;
			}
			
			ItemManager curItem = null;
			int curY = slotsY + 80 + 12;
			
			for (int j = startIdx; j < endIdx; j++)
			{
				curItem = (ItemManager)GameScreen.bagsByType[bagIndex].elementAt(j);
				if (curItem != null)
				{
					String itemName = ItemManager.getDisplayName(curItem, curItem.effectType, game);
					// The highlighted row is filled and its y is kept in infoScrollY so the
					// tooltip and the bag menu can be placed next to it; it stays 0 when the bag
					// is empty.
					if (j == this.itemIndex)
					{
						g.setColor(0xB8885D);
						g.fillRect(frameX + 4, curY, 167, fontH);
						g.setColor(0xFFF5AB);
						g.drawString(itemName, frameX + 10, curY, 0);
						infoScrollY = curY;
						if (this.subState == 2)
						{
							g.drawImage(GameScreen.cursorImage, frameX - 5, curY + (fontH - 12) / 2, 0);
						}
					} 
					else {
						g.setColor(0x5D3234);
						g.drawString(itemName, frameX + 10, curY, 0);
					}
				}
				curY += fontH;
			}
		} 
		else {
			String noItemText = "无装备";
			g.setColor(0x5D3234);
			g.drawString(noItemText, screenW - GameCanvas.font.stringWidth(noItemText) >> 1, slotsY + 80 + 10, 0);
		}
		// Side arrows appear only in subState 0, the only step where left/right change tabs.
		if (this.subState == 0)
		{
			Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, 10 + (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
			Util.drawTile(GameScreen.canvas, g, GameScreen.buttonImage, GameScreen.canvas.getWidth() - 18 - (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
		}
		// The description lines are cached in MainScreen.scrollLines and are built only once per
		// selection. Every key on this tab sets them back to null, which forces a new wrap.
		if (this.subState == 1 && this.frameCount > 30 && alive)
		{
			// Pinned at 31 so the counter stays past the threshold without growing while the
			// tooltip is shown.
			this.frameCount = 31;
			
			String desc = "";
			if (MainScreen.scrollLines == null) {
				if (this.cursor == 0 && this.hero.equippedItem != null) {
					desc = ItemManager.getDescription(this.hero.equippedItem, this.hero.equippedItem.effectType, game);
				} 
				else if (this.hero.items[this.cursor - 1] != null) {
					desc = ItemManager.getDescription(this.hero.items[this.cursor - 1], this.hero.items[this.cursor - 1].effectType, game);
				}
				if (!desc.equals("")) MainScreen.scrollLines = Util.wrapText(desc, screenW - 50);
			}
			GameScreen.drawTintedRect(g, 10, equipSlots[this.cursor][1] + 20, screenW - 20, GameCanvas.font.getHeight() * MainScreen.scrollLines.length + 20 + 10, 0x88000000);
			g.setColor(0xFFFFFF);
			for (byte lineIdx = 0; lineIdx < MainScreen.scrollLines.length; lineIdx = (byte)(lineIdx + 1))
			{
				Util.drawMarkedString(g, MainScreen.scrollLines[lineIdx], 10 + 15, lineIdx * GameCanvas.font.getHeight() + equipSlots[this.cursor][1] + 20 + 15);
			}
		}
		// The action menu is placed by which menu is open: the bag menu (first label 替换装备) above
		// the highlighted bag row, the slot menu (first label 更换装备) beside the slot.
		if (this.subState == 3)
		{
			int menuW = GameCanvas.font.stringWidth("更换装备");
			if (this.options[0].equals("替换装备")) {
				this.game.drawMenu(g, this.options, (screenW - menuW - 35) / 2, infoScrollY - (GameCanvas.font.getHeight() << 1) + 35, menuW + 35, (GameCanvas.font.getHeight() << 1) + 15 + 5, this.optionIndex);
			} 
			else if (this.options[0].equals("更换装备")) {
				this.game.drawMenu(g, this.options, equipSlots[this.cursor][0] + 16, equipSlots[this.cursor][1] + 16, menuW + 30, (GameCanvas.font.getHeight() << 1) + 10, this.optionIndex);
			}
		}
		// Bag-item tooltip: after 30 idle paints in subState 2, the highlighted item's wrapped
		// description is drawn in a tinted box ending just above its row.
		if (GameScreen.bagsByType[bagIndex].size() > 0)
		{
			ItemManager listItem = (ItemManager)GameScreen.bagsByType[bagIndex].elementAt(this.itemIndex);
			if (this.subState == 2 && this.frameCount > 30)
			{
				this.frameCount = 31;
				String listDesc;
				if (MainScreen.scrollLines == null) {
					listDesc = ItemManager.getDescription(listItem, listItem.effectType, game);
					if (!listDesc.equals("")) MainScreen.scrollLines = Util.wrapText(listDesc, GameScreen.canvas.getWidth() - 50);
				}
				GameScreen.drawTintedRect(g, 10, infoScrollY - fontH * MainScreen.scrollLines.length - 15 - 20, screenW - 20, fontH * MainScreen.scrollLines.length + 20 + 10, 0x88000000);
				g.setColor(0xFFFFFF);
				for (byte row = 0; row < MainScreen.scrollLines.length; row = (byte)(row + 1))
				{
					Util.drawMarkedString(g, MainScreen.scrollLines[row], 10 + 15, row * fontH + infoScrollY - fontH * MainScreen.scrollLines.length - 20);
				}
			}
		}
		
		// draw decorative corners
		GameScreen.drawCorners(g, true, true);
		g.setColor(lastColor);
	}

	/**
	 * Clears the scene, then draws the page selected by tabIndex. The overlays 8, 9 and 10 first
	 * draw the page beneath them, then a box with the cached description lines. Any tabIndex
	 * outside these values draws only the scene.
	 */
	final void paint(Graphics g)
	{
		GameScreen.drawScene(g);
		switch (this.tabIndex)
		{
		case 0:
			CharacterScreen screen = this;
			// draws the background frame and tabs before any screen-specific content
			Graphics graphics = g;
			int x = (GameScreen.canvas.getWidth() - 200) >> 1;
			int y = (GameScreen.canvas.getHeight() - 230) >> 1;
			GameScreen.drawFrame(graphics, x, y, 200, 230);
			y += 25;
			// In panel mode the figure plays action 1, the action whose frame count
			// updateAnimation uses in that mode.
			if (screen.inPanelMode) Animation.draw(screen.figure, graphics, x + 5 + 35, y + 10 + 125, 1, screen.hero.animFrame, false);
			else 					Animation.draw(screen.figure, graphics, x + 5 + 35, y + 10 + 125, screen.hero.animAction, screen.hero.animFrame, false);
			
			int num = 9 + GameCanvas.font.getHeight() + 19;
			screen.drawSlots(graphics, x + 5, y, 190);
			int statX = x + 60 + 5;
			// Wider canvases move the stat column 21 px right.
			if (GameScreen.canvas.getWidth() > 200) statX += 21;
			int statY = y + num + 20;
			drawStat(graphics, statX + 3, statY, screen.hero.attackPower, 1);
			drawStat(graphics, statX + 3, statY + 15, screen.hero.accuracy, 2);
			drawStat(graphics, statX + 3, statY + 30, screen.hero.evasion, 6);
			drawStat(graphics, statX + 3, statY + 45, screen.hero.magicPower, 7);
			// The bottom block is lifted 18 px; its rows are HP, mana, experience and level, 15 px
			// apart starting at y + 156.
			y -= 18;
			
			drawStatRow(graphics, x + 15, y + 230 - 80 + 6, screen.hero.maxHp, screen.hero.hp, true);
			drawStatRow(graphics, x + 15, y + 230 - 80 + 15 + 6, screen.hero.manaMax, screen.hero.mana, false);
			GameScreen.drawStatBar(graphics, x + 15, y + 230 - 80 + 30 + 6, screen.hero.exp, screen.hero.expToNext);
			drawStat(graphics, x + 15, y + 230 - 80 + 45 + 6, screen.hero.level, 3);
			// draw corners
			GameScreen.drawCorners(graphics, true, true);
			// and buttons
			if (screen.inPanelMode)
			{
				Util.drawTile(GameScreen.canvas, graphics, GameScreen.buttonImage, 10 + (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
				Util.drawTile(GameScreen.canvas, graphics, GameScreen.buttonImage, GameScreen.canvas.getWidth() - 18 - (GameScreen.animTick / 3) % 4, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
			}
			return;
			
		case 1:
			drawSkills(g);
			return;
		case 2:
			drawEquipment(g);
			return;
		case 3:
			drawInnerPower(g);
			return;
		// Skill description overlay; descLines is built from the skill under the cursor the first
		// time after the handler clears it.
		case 8:
			drawSkills(g);
			Graphics skillDetailGraphics = g;
			CharacterScreen skillDetailSelf = this;
			int lineHeight = GameCanvas.font.getHeight();
			// Box height holds exactly three lines plus 8 px padding at top and bottom, so
			// visibleLines below is 3 and padY is 0.
			int boxW = GameScreen.canvas.getWidth() - 10, boxH = (lineHeight * 3) + 8 + 8;
			int boxX = (GameScreen.canvas.getWidth() - boxW) >> 1;
			int boxY = (GameScreen.canvas.getHeight() - boxH) >> 1;
			GameScreen.paintFrame(skillDetailGraphics, boxX, boxY, boxW, boxH);
			int oldColor = skillDetailGraphics.getColor();
			skillDetailGraphics.setColor(0x6C4743);
			if (CharacterScreen.descLines == null)
			{
				String desc = Battle.getSkillDesc(skillDetailSelf.hero.buffTable[skillDetailSelf.cursor][0], skillDetailSelf.game);
				int drawWidth = GameScreen.canvas.getWidth() - 30;
				CharacterScreen.descLines = Util.wrapText(desc, drawWidth);
				CharacterScreen.scrollOffset = 0;
			}
			// Left and right arrows appear only when scrolling further that way is possible,
			// mirroring the wrap-around scroll keys.
			if (CharacterScreen.scrollOffset > 0) Util.drawTile(GameScreen.canvas, skillDetailGraphics, GameScreen.buttonImage, boxX + ((GameScreen.animTick / 4) % 2) * 2, boxY + (boxH - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 0);
			if (CharacterScreen.scrollOffset < CharacterScreen.descLines.length - 1) Util.drawTile(GameScreen.canvas, skillDetailGraphics, GameScreen.buttonImage, GameScreen.canvas.getWidth() - 8 - ((GameScreen.animTick / 4) % 2) * 2, boxY + (boxH - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 1);
			// Any leftover height is split evenly above and below the lines by padY / 2.
			int visibleLines = (boxH - 16) / lineHeight;
			int padY = (boxH - 16) - (visibleLines * lineHeight);
			int startY = boxY + 3;
			for (int lineIdx = 0; lineIdx < visibleLines; lineIdx++) if (CharacterScreen.scrollOffset + lineIdx < CharacterScreen.descLines.length) Util.drawMarkedString(skillDetailGraphics, CharacterScreen.descLines[CharacterScreen.scrollOffset + lineIdx], boxX + 10 + 5, startY + 8 + lineIdx * lineHeight + padY / 2);
			skillDetailGraphics.setColor(oldColor);
			GameScreen.drawCorners(skillDetailGraphics, true, true);
			return;
		
		// Item menu overlay: drawMenu box sized to options[0]'s width plus 40 and one line per
		// option plus 10, centred in the space above a 50 px footer that shows the description.
		case 9:
			drawEquipment(g);
			Graphics infoGraphics = g;
			CharacterScreen infoSelf = this;
			int infoLineHeight = GameCanvas.font.getHeight();
			int infoBoxW = GameCanvas.font.stringWidth(infoSelf.options[0]) + 40;
			int infoBoxH = infoLineHeight * infoSelf.options.length + 10;
			int infoBoxX = (GameScreen.canvas.getWidth() - infoBoxW) >> 1;
			int infoBoxY = (GameScreen.canvas.getHeight() - 50 - infoBoxH) >> 1;
			infoSelf.game.drawMenu(infoGraphics, infoSelf.options, infoBoxX, infoBoxY, infoBoxW, infoBoxH, infoSelf.optionCursor);
			GameScreen.drawFrame(infoGraphics, 0, GameScreen.canvas.getHeight() - 50, GameScreen.canvas.getWidth(), 50);
			if (CharacterScreen.descLines == null)
			{
				String itemDesc = ItemManager.getDescription(null, ((ItemManager)null).effectType, infoSelf.game);
				int elementDrawWidth = GameScreen.canvas.getWidth() - 30;
				CharacterScreen.descLines = Util.wrapText(itemDesc, elementDrawWidth);
				CharacterScreen.scrollOffset = 0;
			}
			if (CharacterScreen.scrollOffset > 0) Util.drawTile(GameScreen.canvas, infoGraphics, GameScreen.buttonImage, 5 + ((GameScreen.animTick / 4) % 2) * 2, GameScreen.canvas.getHeight() - 50 + (50 - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 0);
			if (CharacterScreen.scrollOffset < CharacterScreen.descLines.length - 1) Util.drawTile(GameScreen.canvas, infoGraphics, GameScreen.buttonImage, GameScreen.canvas.getWidth() - 3 - ((GameScreen.animTick / 4) % 2) * 2, GameScreen.canvas.getHeight() - 50 + (50 - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 1);
			// The footer's 40 px text area shows 40 / lineHeight lines, e.g. 2 lines with a 16 px
			// font, with the remainder split as padding.
			int infoVisibleLines = 40 / infoLineHeight;
			int infoPadY = 40 - (infoVisibleLines * infoLineHeight);
			int infoStartY = GameScreen.canvas.getHeight() - 50;
			infoGraphics.setColor(0xFFFFFF);
			for (int infoLineIdx = 0; infoLineIdx < infoVisibleLines; infoLineIdx++) if (CharacterScreen.scrollOffset + infoLineIdx < CharacterScreen.descLines.length) Util.drawMarkedString(infoGraphics, CharacterScreen.descLines[CharacterScreen.scrollOffset + infoLineIdx], 10 + 10, infoStartY + 5 + infoLineIdx * infoLineHeight + infoPadY / 2);
			return;
			
		// Inner-power description overlay: one fixed sentence per training row, naming the bonus
		// per level and the current level from growthCounts.
		case 10:
			drawInnerPower(g);
			Graphics innerPowerGraphics = g;
			CharacterScreen innerPowerSelf = this;
			int innerPowerLineHeight = GameCanvas.font.getHeight();
			int innerPowerBoxW = GameScreen.canvas.getWidth() - 10;
			// All five sentences are built on every paint, though only the one at cursor is
			// wrapped, and only while descLines is null.
			String[] innerPowerDesc = new String[] { new StringBuffer().append("每升一级增加当前20%体力上限,当前等级为").append(innerPowerSelf.hero.growthCounts[0]).toString(), new StringBuffer().append("每升一级增加当前20%内力上限,当前等级为").append(innerPowerSelf.hero.growthCounts[1]).toString(), new StringBuffer().append("每升一级增加当前15%攻击上限,当前等级为").append(innerPowerSelf.hero.growthCounts[2]).toString(), new StringBuffer().append("每升一级增加当前10%防御上限,当前等级为").append(innerPowerSelf.hero.growthCounts[3]).toString(), new StringBuffer().append("每升一级增加当前10%速度上限,当前等级为").append(innerPowerSelf.hero.growthCounts[4]).toString() };
			if (CharacterScreen.descLines == null)
			{
				int innerPowerDrawWidth = GameScreen.canvas.getWidth() - 30;
				CharacterScreen.descLines = Util.wrapText(innerPowerDesc[innerPowerSelf.cursor], innerPowerDrawWidth);
				CharacterScreen.scrollOffset = 0;
			}
			// Unlike overlay 8, the box grows to fit every wrapped line, so visibleLines here
			// always covers the whole text.
			int innerPowerBoxH = innerPowerLineHeight * CharacterScreen.descLines.length + 8 + 8;
			int innerPowerBoxX = (GameScreen.canvas.getWidth() - innerPowerBoxW) >> 1;
			int innerPowerBoxY = (GameScreen.canvas.getHeight() - innerPowerBoxH) >> 1;
			GameScreen.paintFrame(innerPowerGraphics, innerPowerBoxX, innerPowerBoxY, innerPowerBoxW, innerPowerBoxH);
			int num4 = innerPowerGraphics.getColor();
			innerPowerGraphics.setColor(0x6C4743);
			if (CharacterScreen.scrollOffset > 0) Util.drawTile(GameScreen.canvas, innerPowerGraphics, GameScreen.buttonImage, innerPowerBoxX + ((GameScreen.animTick / 4) % 2) * 2, innerPowerBoxY + (innerPowerBoxH - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 0);
			if (CharacterScreen.scrollOffset < CharacterScreen.descLines.length - 1) Util.drawTile(GameScreen.canvas, innerPowerGraphics, GameScreen.buttonImage, GameScreen.canvas.getWidth() - 8 - ((GameScreen.animTick / 4) % 2) * 2, innerPowerBoxY + (innerPowerBoxH - GameScreen.buttonImage.getHeight() >> 1), 8, 14, 1);
			int innerPowerVisibleLines = (innerPowerBoxH - 16) / innerPowerLineHeight;
			int innerPowerPadY = (innerPowerBoxH - 16) - (innerPowerVisibleLines * innerPowerLineHeight);
			for (int innerPowerLineIdx = 0; innerPowerLineIdx < innerPowerVisibleLines; innerPowerLineIdx++) if (CharacterScreen.scrollOffset + innerPowerLineIdx < CharacterScreen.descLines.length) Util.drawMarkedString(innerPowerGraphics, CharacterScreen.descLines[CharacterScreen.scrollOffset + innerPowerLineIdx], innerPowerBoxX + 10 + 5, innerPowerBoxY + 8 + innerPowerLineIdx * innerPowerLineHeight + innerPowerPadY / 2);
			innerPowerGraphics.setColor(num4);
			GameScreen.drawCorners(innerPowerGraphics, true, true);
			break;
		}
	}
	
	/**
	 * Draws one stat icon and value and returns their width: 30 for the icon plus the digits. type
	 * is mapped to a frame of barImage2; types 1 and 8 share frame 2, and any unlisted type keeps
	 * frame 0 like type 10.
	 */
	private static int drawStat(Graphics g, int x, int y, int value, int type)
	{
		int iconIndex = 0;
		switch (type)
		{
		case 3:
			iconIndex = 7;
			break;
		case 2:
			iconIndex = 4;
			break;
		case 1:
			iconIndex = 2;
			break;
		case 4:
			iconIndex = 1;
			break;
		case 5:
			iconIndex = 3;
			break;
		case 6:
			iconIndex = 5;
			break;
		case 7:
			iconIndex = 6;
			break;
		case 8:
			iconIndex = 2;
			break;
		case 10:
			iconIndex = 0;
			break;
		}
		Util.drawTile(GameScreen.canvas, g, GameScreen.barImage2, x, y, 29, 13, iconIndex);
		
		// Example: a value drawn 18 px wide returns 48, which callers add to their x.
		int num = 30 + GameScreen.drawGoldNumber(g, value, x + 30, y + 1);
		return num;
	}

	/**
	 * Opens the subState-3 menu: slotType 0 gives the slot menu (change, unequip), 1 the bag menu
	 * (replace, discard). Any other value leaves options empty. optionIndex restarts at 0, and
	 * options[0] later identifies the menu.
	 */
	private void openEquipMenu(int slotType)
	{
		this.optionIndex = 0;
		this.subState = 3;
		Vector vector = new Vector();
		if (slotType == 0)
		{
			vector.addElement("更换装备");
			vector.addElement("卸下装备");
		}
		if (slotType == 1)
		{
			vector.addElement("替换装备");
			vector.addElement("丢弃装备");
		}
		// The Vector collects labels and copyInto turns them into the array that drawMenu and the
		// handlers index.
		this.options = new String[vector.size()];
		vector.copyInto(this.options);
		vector.removeAllElements();
	}

	/**
	 * Routes one key code by tabIndex. 53, 50, 56, 52, 54 and 35 are the '5', '2', '8', '4', '6'
	 * and '#' keys, and each is paired with a negative device code. Handlers change only fields
	 * and shared caches; drawing happens on the next paint.
	 */
	final void handleKey(int code)
	{
		int slotCount; // 该角色已装备的技能栏数量
		switch (this.tabIndex)
		{
		// Status page: the back key steps out of tab mode or closes the screen; select toggles tab
		// mode; left/right change hero in mode 0 and tab in mode 1.
		case 0:
			CharacterScreen screen = this;
			switch (code)
			{
			case -7:
				if (screen.detailMode == 1)
				{
					if (screen.inPanelMode) screen.inPanelMode = false;
					screen.detailMode = 0;
					screen.cursor = 0;
					return;
				}
				screen.game.closeCharacterScreen();
				return;
				
			case -6:
			case -5:
			case 53:
				// With no party members there is nothing to enter, so select is ignored.
				if (screen.game.units == null || screen.game.units.size() == 0) return;
				if (screen.detailMode == 0) {
					screen.detailMode = 1;
					screen.inPanelMode = true;
				} 
				else {
					screen.detailMode = 0;
					screen.inPanelMode = false;
				}
				return;
				
			case -4:
			case 54:
				if (screen.detailMode == 0)
				{
					// Wraps heroIndex over game.units and reloads the hero and its sprite, so the
					// next paint shows the new member. Example: with 3 units, index 2 moves to 0.
					screen.heroIndex++;
					if (screen.heroIndex >= screen.game.units.size()) screen.heroIndex = 0;
					// switch to the next hero
					screen.cursor = 0;
					screen.hero = (BattleUnit)screen.game.units.elementAt(screen.heroIndex);
					screen.figure = BattleUnit.getSprite(screen.hero.templateIdx, screen.game);
				}
				else if (screen.detailMode == 1)
				{
					// In tab mode the right key steps tabIndex and wraps it to 0 when it reaches
					// 3.
					screen.tabIndex++;
					if (screen.tabIndex >= 3) screen.tabIndex = 0;
				}
				else {
					return;
				}
				screen.cursor = 0;
				return;
				
			case -3:
			case 52:
				if (screen.detailMode == 0)
				{
					screen.heroIndex--;
					// Left wraps from the first member to the last, the mirror of the right key.
					if (screen.heroIndex < 0) screen.heroIndex = screen.game.units.size() - 1;
					// switch to the previous hero
					screen.cursor = 0;
					screen.hero = (BattleUnit)screen.game.units.elementAt(screen.heroIndex);
					screen.figure = BattleUnit.getSprite(screen.hero.templateIdx, screen.game);
				}
				else if (screen.detailMode == 1)
				{
					screen.tabIndex--;
					if (screen.tabIndex < 0) screen.tabIndex = 3;
					screen.cursor = 0;
				}
				else {
					return;
				}
				return;
				
			case -2:
			case -1:
			case 50:
			case 56:
				return;
			}
			break;
			
		// Skill page: back returns to the status page in browse mode; select opens overlay 8 if
		// there are skills; left/right cycle tabs 0-3; up/down wrap the cursor over the skill
		// count.
		case 1:
			CharacterScreen skillScreen = this;
			slotCount = GameScreen.countValidSlots(this.hero);
			switch (code)
			{
			case -7:
				skillScreen.detailMode = 0;
				skillScreen.tabIndex  = 0;
				skillScreen.cursor = 0;
				skillScreen.inPanelMode = false;
				return;
				
			case -6:
			case -5:
			case 53:
				if (slotCount > 0)
				{
					skillScreen.tabIndex = 8;
					// Clearing the cache makes the overlay wrap the selected skill's text on its
					// next paint.
					CharacterScreen.descLines = null;
				}
				return;
				
			case -4:
			case 54:
				++skillScreen.tabIndex;
				if (skillScreen.tabIndex >= 4) skillScreen.tabIndex = 0;
				skillScreen.cursor = 0;
				return;
				
			case -3:
			case 52:
				skillScreen.tabIndex--;
				if (skillScreen.tabIndex < 0) skillScreen.tabIndex = 3;
				skillScreen.cursor = 0;
				return;
				
			// With no skills the cursor stays at 0, so overlay 8 is never opened on an empty list.
			case -2:
			case 56:
				if (slotCount == 0) return;
				++skillScreen.cursor;
				if (skillScreen.cursor >= slotCount)
				{
					skillScreen.cursor = 0;
					return;
				}
				return;
				
			case -1:
			case 50:
				if (slotCount == 0) return;
				--skillScreen.cursor;
				if (skillScreen.cursor < 0) skillScreen.cursor = slotCount - 1;
				return;
			}
			break;
			
		// Equipment page. Every key zeroes frameCount and clears MainScreen.scrollLines, so an
		// open tooltip disappears and is wrapped again for the new selection after 30 more paints.
		case 2:
			CharacterScreen equipScreen = this;
			this.frameCount = 0;
			MainScreen.scrollLines = null;
			switch (code)
			{
			// Back walks up one step: 0 leaves to the status page, 1 returns to tab choice, 2
			// returns to slot choice, and 3 closes the menu back to whichever step opened it.
			case -7:
				if (equipScreen.subState == 0)
				{
					MainScreen.scrollLines = null;
					MainScreen.scrollOffset = 0;
					equipScreen.detailMode = 0;
					equipScreen.tabIndex  = 0;
					equipScreen.cursor = 0;
					equipScreen.inPanelMode = false;
					equipScreen.options = null;
					return;
				}
				if (equipScreen.subState == 1)
				{
					equipScreen.subState = 0;
					equipScreen.cursor = 0;
					return;
				}
				if (equipScreen.subState == 2)
				{
					equipScreen.subState = 1;
					equipScreen.itemIndex = 0;
					return;
				}
				if (equipScreen.subState != 3) return;
				// The slot menu returns to slot choice and the bag menu to the bag list, told
				// apart by the first label.
				if (equipScreen.options[0].equals("更换装备"))
				{
					equipScreen.subState = 1;
					equipScreen.optionIndex = 0;
				}
				else if (equipScreen.options[0].equals("替换装备"))
				{
					equipScreen.subState = 2;
					equipScreen.optionIndex = 0;
				}
				equipScreen.options = null;
				return;
				
			// Select walks down a step, or runs the highlighted menu action in subState 3.
			case -6:
			case -5:
			case 53:
				MainScreen.scrollLines = null;
				MainScreen.scrollOffset = 0;
				if (equipScreen.subState == 0)
				{
					equipScreen.subState = 1;
					equipScreen.cursor  = 0;
					return;
				}
				// An empty slot goes straight to its bag list, if that bag has items; a filled
				// slot opens the slot menu instead.
				if (equipScreen.subState == 1)
				{
					ItemManager selectedItem;
					if (equipScreen.cursor == 0) selectedItem = equipScreen.hero.equippedItem;
					else                               selectedItem = equipScreen.hero.items[equipScreen.cursor - 1];
					if (selectedItem == null)
					{
						int targetTypeIndex;
						if (equipScreen.cursor == 0) targetTypeIndex = BattleUnit.monsterTemplates[equipScreen.hero.templateIdx].useWid;
						else                              targetTypeIndex = equipScreen.hero.itemIds[equipScreen.cursor - 1];
						if (GameScreen.bagsByType[targetTypeIndex].size() > 0)
						{
							equipScreen.subState = 2;
							equipScreen.itemIndex = 0;
							return;
						}
						return;
					}
					equipScreen.openEquipMenu(0);
					return;
				}
				// In the bag list, select always opens the bag menu for the highlighted item.
				if (equipScreen.subState == 2)
				{
					int targetTypeIndex;
					if (equipScreen.cursor == 0) targetTypeIndex = BattleUnit.monsterTemplates[equipScreen.hero.templateIdx].useWid;
					else                              targetTypeIndex = equipScreen.hero.itemIds[equipScreen.cursor - 1];
					GameScreen.bagsByType[targetTypeIndex].elementAt(equipScreen.itemIndex);
					equipScreen.openEquipMenu(1);
					return;
				}
				if (equipScreen.subState != 3) return;
				int itemTypeIndex;
				// 更换装备 moves to the bag list, or reports that nothing can be swapped in when that
				// bag is empty.
				if (equipScreen.options[equipScreen.optionIndex].equals("更换装备"))
				{
					if (equipScreen.cursor == 0) itemTypeIndex = BattleUnit.monsterTemplates[equipScreen.hero.templateIdx].useWid;
					else                              itemTypeIndex = equipScreen.hero.itemIds[equipScreen.cursor - 1];
					if (GameScreen.bagsByType[itemTypeIndex].size() > 0)
					{
						equipScreen.subState = 2;
						equipScreen.optionIndex = 0;
						return;
					}
					GameScreen.enterMessage("没有装备可以更换", null);
					return;
				}
				// 卸下装备: with battleActive false it only asks for confirmation; once the flag is
				// set it clears the flag, empties the slot, recalculates stats and puts the item
				// back in the list for its type.
				if (equipScreen.options[equipScreen.optionIndex].equals("卸下装备"))
				{
					ItemManager selectedItem;
					if (equipScreen.cursor == 0) selectedItem = equipScreen.hero.equippedItem;
					else                               selectedItem = equipScreen.hero.items[equipScreen.cursor - 1];
					if (!GameScreen.battleActive)
					{
						GameScreen.enterMessage(new StringBuffer().append("是否确定卸下 ").append(ItemManager.getDisplayName(selectedItem, selectedItem.effectType, equipScreen.game)).append(" ?").toString());
					}
					else {
						GameScreen.battleActive = false;
						// The type index is read before the slot is cleared, while the item is
						// still in hand.
						int itemTypeIndexForList = ItemManager.getItemTypeIndex(selectedItem.effectType, equipScreen.game);
						if (equipScreen.cursor == 0) equipScreen.hero.equippedItem = null;
						else                           equipScreen.hero.items[equipScreen.cursor - 1] = null;
						equipScreen.subState = 2;
						BattleUnit.recalcStats(equipScreen.hero);
						Vector equipList = GameScreen.getRecordList(itemTypeIndexForList);
						equipList.addElement(selectedItem);
						GameScreen.enterMessage("已经卸下放回行囊", null);
					}
					return;
				}
				// 替换装备 refuses items whose effectValue is 0 or less, reported as broken. Otherwise
				// it asks first, adding a note when the slot is already filled, and on the second
				// pass equips through game.equipItem.
				if (equipScreen.options[equipScreen.optionIndex].equals("替换装备"))
				{
					if (equipScreen.cursor == 0) itemTypeIndex = BattleUnit.monsterTemplates[equipScreen.hero.templateIdx].useWid;
					else                              itemTypeIndex = equipScreen.hero.itemIds[equipScreen.cursor - 1];
					ItemManager candidateItem = (ItemManager)GameScreen.bagsByType[itemTypeIndex].elementAt(equipScreen.itemIndex);
					if (candidateItem.effectValue <= 0)
					{
						GameScreen.enterMessage("装备已经损坏", null);
						return;
					}
					int candTypeIndex = ItemManager.getItemTypeIndex(candidateItem.effectType, equipScreen.game);
					ItemManager equippedItem;
					if (equipScreen.cursor == 0) equippedItem = equipScreen.hero.equippedItem;
					else                               equippedItem = equipScreen.hero.items[equipScreen.cursor - 1];
					
					String confirmMsg = new StringBuffer().append("是否确定 为 ").append(equipScreen.game.getTypeName(equipScreen.hero)).append(" 装备 ").append(ItemManager.getDisplayName(candidateItem, candidateItem.effectType, equipScreen.game)).append(" ?").toString();
					if (equippedItem != null) confirmMsg = new StringBuffer().append(confirmMsg).append(" 将替换原先已有装备").toString();
					if (!GameScreen.battleActive)
					{
						GameScreen.enterMessage(confirmMsg);
					}
					else {
						GameScreen.battleActive = false;
						equipScreen.game.equipItem(equipScreen.hero, candidateItem);
						// After equipping, the step stays on the bag list if the candidate's type
						// still has items, otherwise it falls back to slot choice; itemIndex
						// restarts at 0 either way so it cannot point past the shrunken list.
						if (GameScreen.bagsByType[candTypeIndex].size() > 0) { equipScreen.itemIndex = 0; equipScreen.subState = 2; }
						else
						{
							equipScreen.itemIndex = 0;
							equipScreen.subState = 1;
						}
						GameScreen.enterMessage("已经装备完毕", null);
					}
					return;
				}
				// 丢弃装备 removes the highlighted bag item on the confirmed pass, then chooses the
				// next step by whether the bag still has items, as after equipping.
				if (!equipScreen.options[equipScreen.optionIndex].equals("丢弃装备")) return;
				if (equipScreen.cursor == 0) itemTypeIndex = BattleUnit.monsterTemplates[equipScreen.hero.templateIdx].useWid;
				else                              itemTypeIndex = equipScreen.hero.itemIds[equipScreen.cursor - 1];
				ItemManager discardItem = (ItemManager)GameScreen.bagsByType[itemTypeIndex].elementAt(equipScreen.itemIndex);
				if (!GameScreen.battleActive)
				{
					GameScreen.enterMessage(new StringBuffer().append("是否确定丢弃 ").append(ItemManager.getDisplayName(discardItem, discardItem.effectType, equipScreen.game)).append(" ?").toString());
				}
				else {
					GameScreen.battleActive = false;
					GameScreen.bagsByType[itemTypeIndex].removeElementAt(equipScreen.itemIndex);
					if (GameScreen.bagsByType[itemTypeIndex].size() > 0)
					{
						equipScreen.itemIndex = 0;
						equipScreen.subState = 2;
					}
					else {
						equipScreen.itemIndex = 0;
						equipScreen.subState = 1;
					}
					BattleUnit.recalcStats(equipScreen.hero);
					GameScreen.enterMessage("已经丢弃", null);
				}
				return;
			
			// Right/down share one handler: next tab in subState 0, next slot (0-4) in 1, next bag
			// item in 2, next menu entry in 3, each wrapping to the start.
			case -4:
			case -2:
			case 54:
			case 56:
				if (equipScreen.subState == 0)
				{
					MainScreen.scrollLines = null;
					MainScreen.scrollOffset = 0;
					++equipScreen.tabIndex;
					if (equipScreen.tabIndex >= 5) equipScreen.tabIndex = 0;
					equipScreen.cursor = 0;
				}
				else if (equipScreen.subState == 1)
				{
					equipScreen.cursor++;
					if (equipScreen.cursor >= 5)
					{
						equipScreen.cursor = 0;
						return;
					}
				}
				else if (equipScreen.subState == 2)
				{
					int targetTypeIndex;
					if (equipScreen.cursor == 0) targetTypeIndex = BattleUnit.monsterTemplates[equipScreen.hero.templateIdx].useWid;
					else                              targetTypeIndex = equipScreen.hero.itemIds[equipScreen.cursor - 1];
					// Bag movement is skipped for an empty bag, which keeps itemIndex at 0.
					if (GameScreen.bagsByType[targetTypeIndex].size() > 0)
					{
						equipScreen.itemIndex++;
						if (equipScreen.itemIndex >= GameScreen.bagsByType[targetTypeIndex].size())
						{
							equipScreen.itemIndex = 0;
							return;
						}
					}
				}
				else if (equipScreen.subState == 3)
				{
					equipScreen.optionIndex++;
					if (equipScreen.optionIndex >= equipScreen.options.length)
					{
						equipScreen.optionIndex = 0;
						return;
					}
				}
				return;
				
			// Left/up mirror the handler above, wrapping to the end: tab 4, slot 4, the last bag
			// item or the last menu entry.
			case -3:
			case -1:
			case 50:
			case 52:
				if (equipScreen.subState == 0)
				{
					MainScreen.scrollLines = null;
					MainScreen.scrollOffset = 0;
					equipScreen.tabIndex--;
					if (equipScreen.tabIndex < 0) equipScreen.tabIndex = 4;
					equipScreen.cursor = 0;
				}
				else if (equipScreen.subState == 1)
				{
					equipScreen.cursor--;
					if (equipScreen.cursor < 0)
					{
						equipScreen.cursor = 4;
						return;
					}
				}
				else if (equipScreen.subState == 2)
				{
					int targetTypeIndex;
					if (equipScreen.cursor == 0) targetTypeIndex = BattleUnit.monsterTemplates[equipScreen.hero.templateIdx].useWid;
					else                              targetTypeIndex = equipScreen.hero.itemIds[equipScreen.cursor - 1];
					if (GameScreen.bagsByType[targetTypeIndex].size() > 0)
					{
						equipScreen.itemIndex--;
						if (equipScreen.itemIndex < 0)
						{
							equipScreen.itemIndex = GameScreen.bagsByType[targetTypeIndex].size() - 1;
							return;
						}
					}
				}
				else if (equipScreen.subState == 3)
				{
					equipScreen.optionIndex--;
					if (equipScreen.optionIndex < 0) equipScreen.optionIndex = equipScreen.options.length - 1;
				}
				return;
			}
			break;
		// Inner-power page: back goes to the status page, select opens overlay 10, left/right
		// cycle tabs 0-3, up/down wrap the cursor over rows 0-3, and # trains the row under the
		// cursor.
		case 3:
			CharacterScreen innerPowerScreen = this;
			switch (code)
			{
			case -7:
				innerPowerScreen.detailMode = 0;
				innerPowerScreen.tabIndex  = 0;
				innerPowerScreen.cursor = 0;
				innerPowerScreen.inPanelMode = false;
				return;
				
			case -6:
			case -5:
			case 53:
				innerPowerScreen.tabIndex = 10;
				// Forces overlay 10 to wrap the row's description again.
				CharacterScreen.descLines = null;
				return;
	
			case -4:
			case 54:
				++innerPowerScreen.tabIndex;
				if (innerPowerScreen.tabIndex >= 4) innerPowerScreen.tabIndex = 0;
				innerPowerScreen.cursor = 0;
				return;
				
			case -3:
			case 52:
				innerPowerScreen.tabIndex--;
				if (innerPowerScreen.tabIndex < 0) innerPowerScreen.tabIndex = 3;
				innerPowerScreen.cursor = 0;
				return;
				
			case -2:
			case 56:
				innerPowerScreen.cursor++;
				if (innerPowerScreen.cursor >= 4)
				{
					innerPowerScreen.cursor = 0;
					return;
				}
				return;
				
			case -1:
			case 50:
				innerPowerScreen.cursor--;
				if (innerPowerScreen.cursor < 0)
				{
					innerPowerScreen.cursor = 3;
					return;
				}
				return;

			// Training needs a living hero and a row below level 5. The cost for the next level is
			// trainingPointCosts[current level]. Example: level 2 costs 25, so 30 points leave 5
			// and the row becomes level 3. With too few points the shop for training points is
			// opened instead.
			case 35:
				if (!innerPowerScreen.hero.alive)
				{
					GameScreen.enterMessage(new StringBuffer().append("请先复活").append(BattleUnit.getName(innerPowerScreen.hero.templateIdx)).toString(), null);
					return;
				}
				int[] trainingPointCosts = { 10, 15, 25, 50, 75 };
				if (innerPowerScreen.hero.growthCounts[innerPowerScreen.cursor] >= 5)
				{
					GameScreen.enterMessage("该项内功已升满!", null);
					return;
				}
				if (innerPowerScreen.hero.turnCounter < trainingPointCosts[innerPowerScreen.hero.growthCounts[innerPowerScreen.cursor]])
				{
					ShopPanel.buyTrainingPoints(innerPowerScreen.game);
					return;
				}
				// Points are spent before the level rises, and recalcStats runs afterwards so the
				// new level is included in the hero's stats.
				innerPowerScreen.hero.turnCounter -= trainingPointCosts[innerPowerScreen.hero.growthCounts[innerPowerScreen.cursor]];
				innerPowerScreen.hero.growthCounts[innerPowerScreen.cursor]++;

				BattleUnit.recalcStats(innerPowerScreen.hero);
				GameScreen.enterMessage(new StringBuffer().append(BattleUnit.getName(innerPowerScreen.hero.templateIdx)).append("内功等级提升为").append(innerPowerScreen.hero.growthCounts[innerPowerScreen.cursor]).toString(), null);
				return;
			}
			break;
		// Text overlays 8 and 10: back or select returns to the page below (tab 1 or 3) and clears
		// the cache; left/right scroll one line, wrapping at both ends.
		case 8:
		case 10:
			switch (code)
			{
			case -7:
			case -6:
			case -5:
			case 53:
				if (this.tabIndex == 8) this.tabIndex = 1;
				else if (this.tabIndex == 10) this.tabIndex = 3;
				CharacterScreen.descLines = null;
				return;
				
			case -4:
			case 54:
				++CharacterScreen.scrollOffset;
				// Wraps past the last line to 0; descLines was built by the last paint, so it must
				// not be null here.
				if (CharacterScreen.scrollOffset >= CharacterScreen.descLines.length)
				{
					CharacterScreen.scrollOffset = 0;
					return;
				}
				return;
	
			case -3:
			case 52:
				--CharacterScreen.scrollOffset;
				if (CharacterScreen.scrollOffset < 0)
				{
					CharacterScreen.scrollOffset = CharacterScreen.descLines.length - 1;
					return;
				}
				return;
			}
			break;
		// Item menu overlay 9: back or 返回 calls reset(), up/down wrap optionCursor, and left/right
		// scroll the footer text.
		case 9:
			CharacterScreen itemScreen = this;
			switch (code)
			{
			case -7:
				reset();
				return;
			case -2:
			case 56:
				itemScreen.optionCursor++;
				if (itemScreen.optionCursor >= itemScreen.options.length)
				{
					itemScreen.optionCursor = 0;
					return;
				}
				return;
			case -1:
			case 50:
				itemScreen.optionCursor--;
				if (itemScreen.optionCursor < 0)
				{
					itemScreen.optionCursor = itemScreen.options.length - 1;
					return;
				}
				return;
				
			case -6:
			case -5:
			case 53:
				String selectedAction = itemScreen.options[itemScreen.optionCursor];
				if (selectedAction.equals("返回"))
				{
					reset();
					return;
				}
				// 卸下装备 and 丢弃装备 run in two passes keyed on battleActive. The confirmed pass clears
				// equippedItem when isWearable holds, otherwise the slot that findSlot picks, then
				// recalculates stats and returns to the equipment page through reset().
				if (selectedAction.equals("卸下装备"))
				{
					if (!GameScreen.battleActive)
					{
						GameScreen.enterMessage(new StringBuffer().append("是否确定卸下 ").append(ItemManager.getDisplayName(null, ((ItemManager)null).effectType, itemScreen.game)).append(" ?").toString());
						return;
					}
					GameScreen.battleActive = false;
					int itemType = ItemManager.getItemTypeIndex(((ItemManager)null).effectType, itemScreen.game);
					if (ItemManager.isWearable(((ItemManager)null).effectType, itemScreen.game)) itemScreen.hero.equippedItem = null;
					else
					{
						int slot = BattleUnit.findSlot(itemScreen.hero, itemType);
						itemScreen.hero.items[slot] = null;
					}
					BattleUnit.recalcStats(itemScreen.hero);
					Vector vector = GameScreen.getRecordList(ItemManager.getItemTypeIndex(((ItemManager)null).effectType, itemScreen.game));
					vector.addElement(null);
					reset();
					GameScreen.enterMessage("已经卸下放回行囊", null);
					return;
				}
				if (selectedAction.equals("丢弃装备"))
				{
					if (!GameScreen.battleActive)
					{
						GameScreen.enterMessage(new StringBuffer().append("是否确定丢弃 ").append(ItemManager.getDisplayName(null, ((ItemManager)null).effectType, itemScreen.game)).append(" ?").toString());
						return;
					}
					GameScreen.battleActive = false;
					int itemType = ItemManager.getItemTypeIndex(((ItemManager)null).effectType, itemScreen.game);
					if (ItemManager.isWearable(((ItemManager)null).effectType, itemScreen.game)) itemScreen.hero.equippedItem = null;
					else
					{
						int slot = BattleUnit.findSlot(itemScreen.hero, itemType);
						itemScreen.hero.items[slot] = null;
					}
					BattleUnit.recalcStats(itemScreen.hero);
					reset();
					GameScreen.enterMessage("已经丢弃", null);
					return;
				}
				return;
			case -4:
			case 54:
				CharacterScreen.scrollOffset++;
				if (CharacterScreen.scrollOffset >= CharacterScreen.descLines.length)
				{
					CharacterScreen.scrollOffset = 0;
					return;
				}
				return;
				
			case -3:
			case 52:
				CharacterScreen.scrollOffset--;
				if (CharacterScreen.scrollOffset < 0)
				{
					CharacterScreen.scrollOffset = CharacterScreen.descLines.length - 1;
					return;
				}
				return;
			}
			break;
		}
	}

	/**
	 * Closes overlay 9 and returns to the equipment page, clearing the menu and description cache
	 * so neither outlives the overlay.
	 */
	private void reset() {
		this.options = null;
		this.selectedItem = null;
		CharacterScreen.descLines = null;
		this.tabIndex = 2;
	}
}
