import java.util.*;
import javax.microedition.lcdui.*;

/**
 * The in-game Renderable. The state number decides which hook paints, updates and takes keys;
 * hooks are tried in the order battle, items, forge, shop, then scene.
 */
public class GameScreen implements Renderable {

	// ===================== loop dispatch, dialogs, shared drawing =====================

	static int animTick;
	static Image arrowImage;
	static MusicPlayer audio;
	static Image barImage;
	static Image barImage2;
	static boolean battleActive;
	static Image buttonImage;
	static Image cachedImage;
	static GameCanvas canvas;
	static Image cursorImage;
	static Image cursorImage2;
	static boolean musicEnabled;
	static int difficulty;
	static int frameCount;
	static int frameTick;
	static Image healIcon;
	static Vector history = new Vector();
	static Image iconGem;
	static Image iconGold;
	static Image[] icons = new Image[9];
	static Image iconSword;
	static GameScreen instance;
	static String message;
	static Random random;
	static int saveIndex;
	static String[] saveNames = {"", "", ""};
	static int selectedIndex;
	static int state;

	/**
	 * Marks "no key"; it must differ from every key code the screens handle.
	 */
	static final int NO_KEY = -99;
	/** A press waits here until one update() has seen it. */
	private static int pressedKey = NO_KEY;
	/** The key held down; only the world map (72) repeats it every tick. */
	private static int heldKey = NO_KEY;
	/** The open dialog: its text, and whether it is the yes/no question (else the info box). */
	static String dialogText;
	static boolean dialogAsk;
	private static int progress;
	private static int stateBeforeLoading = -1;
	private static int splashTicks;

	GameScreen() {
		instance = this;
	}

	/** The shared UI images; the title's help and settings screens use them too. */
	static void loadUiImages() {
		arrowImage = Util.loadImage(arrowImage, "/ui/arrow.png");
		barImage = Util.loadImage(barImage, "/ui/coin.png");
		barImage2 = Util.loadImage(barImage2, "/ui/stat.png");
		buttonImage = Util.loadImage(buttonImage, "/ui/button.png");
		cachedImage = Util.loadImage(cachedImage, "/ui/mpcap.png");
		cursorImage = Util.loadImage(cursorImage, "/ui/cursor.png");
		cursorImage2 = Util.loadImage(cursorImage2, "/ui/digits.png");
		healIcon = Util.loadImage(healIcon, "/ui/heal.png");
		iconGem = Util.loadImage(iconGem, "/ui/down.png");
		iconGold = Util.loadImage(iconGold, "/ui/up.png");
		icons[8] = Util.loadImage(icons[8], "/ui/slot.png");
		iconSword = Util.loadImage(iconSword, "/ui/hpcap.png");
	}

	/**
	 * The first call switches to the loading bar (state 15) and saves the state it left; each call
	 * adds step, and last restores that state. The bar is full at 30.
	 */
	static void addProgress(int step, boolean last) {
		if (state != 15) {
			stateBeforeLoading = state;
			progress = 0;
			state = 15;
		}
		progress += step;
		// This paints at once because loading runs inside one tick, and the loop would not paint
		// again until that tick ends.
		canvas.repaint();
		canvas.serviceRepaints();
		if (last) {
			state = stateBeforeLoading;
			progress = 0;
		}
	}

	static void drawLoading(Graphics g) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int barW = w - 40;
		// progress is capped at 30: with a width of 240 the bar is 200 wide, and progress 15 fills
		// 100.
		int done = barW * Math.min(progress, 30) / 30;
		g.setColor(0x806040);
		g.drawRect(20, h / 2 - 5, barW, 10);
		g.setColor(0xE0C080);
		// The fill sits one pixel inside the outline; done of 0 or 1 draws no fill.
		g.fillRect(21, h / 2 - 4, done - 1 > 0 ? done - 1 : 0, 9);
		g.setColor(0xFFFFFF);
		g.drawString("Loading...", w / 2, h / 2 - 10, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/** Paint of the splash, states 7 (white) and 8 (black with the title). */
	static void updateMenuFrame(Graphics g) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.setColor(state == 7 ? 0xFFFFFF : 0);
		g.fillRect(0, 0, w, h);
		g.setColor(state == 7 ? 0 : 0xFFFFFF);
		g.drawString(state == 7 ? "MIDP 2.0" : "RPG", w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
	}

	static void updateSplash() {
		// After 20 ticks of 60 ms, about 1.2 s, the black title splash follows.
		if (++splashTicks >= 20) {
			splashTicks = 0;
			state = 8;
		}
	}

	static void updateMenuFrame2() {
		// After the same 20 ticks, control goes to the title's intro.
		if (++splashTicks >= 20) {
			splashTicks = 0;
			MainScreen.returnToIntro();
		}
	}

	static void drawClip(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		if (img != null) {
			Util.drawImageRegion(g, img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void drawCorners(Graphics g, boolean left, boolean right) {
		int h = canvas.getHeight();
		int w = canvas.getWidth();
		g.setColor(0xE8D090);
		if (left) {
			g.fillTriangle(2, h - 2, 2, h - 12, 12, h - 2);
		}
		if (right) {
			g.fillTriangle(w - 2, h - 2, w - 2, h - 12, w - 12, h - 2);
		}
	}

	static void drawDamage(Graphics g, int value, int x, int y) {
		// Negative values, such as damage, are red; others are green, and the outline is black.
		drawOutlinedText(g, String.valueOf(value), x, y, value < 0 ? 0xFF4040 : 0x40FF40, 0);
	}

	static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xF0E0B0);
		g.fillRect(x, y, w, h);
		g.setColor(0x6C4743);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static int drawGoldNumber(Graphics g, long value, int x, int y) {
		String s = String.valueOf(value);
		g.setColor(0xFFE060);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		// Returns the drawn width so callers can place what follows.
		return GameCanvas.font.stringWidth(s);
	}

	static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline) {
		// Four copies offset by one pixel in the outline colour, with the text on top, make a
		// 1-pixel outline.
		g.setColor(outline);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawScrollBar(Graphics g, int x, int y, int index, int count, int height) {
		g.setColor(0x6C4743);
		g.drawRect(x, y, 4, height);
		if (count > 0) {
			// The thumb scales index into height: index 2 of 10 on a height of 100 starts at 20
			// and is 10 high, never less than 4.
			g.fillRect(x, y + height * index / count, 5, Math.max(height / count, 4));
		}
	}

	static void drawSmallNumber(Graphics g, int value, int x, int y) {
		g.setColor(0xFFFFFF);
		g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawStatBar(Graphics g, int x, int y, int current, int max) {
		g.setColor(0x404040);
		g.fillRect(x, y, 100, 6);
		g.setColor(0x40C0FF);
		if (max > 0) {
			// The fill is current/max of 100 pixels, capped at full: 30 of 120 fills 25. A max of
			// 0 draws only the background.
			g.fillRect(x, y, 100 * Math.min(current, max) / max, 6);
		}
	}

	static void drawTintedRect(Graphics g, int x, int y, int w, int h, int argb) {
		// A fully transparent colour or an empty rect draws nothing.
		if ((argb >>> 24) == 0 || w <= 0 || h <= 0) {
			return;
		}
		// setColor carries no alpha, so the tint is one row of argb drawn h times through drawRGB
		// with alpha processing.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/** The yes/no box: yes sets battleActive and sends fire (-5) again to the screen that asked. */
	static void enterMessage(String question) {
		dialogText = question;
		dialogAsk = true;
	}

	/** The info box: it closes on any key. */
	static void enterMessage(String text, GameScreen unused) {
		dialogText = text;
		dialogAsk = false;
	}

	static String getDateText() {
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence the +1; month and day are not zero-padded.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	static String getTimeText() {
		Calendar c = Calendar.getInstance();
		int m = c.get(Calendar.MINUTE);
		// Minutes get a leading zero, so 9:05 rather than 9:5.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m;
	}

	static void goBack() {
		popScreen();
	}

	static void popScreen() {
		if (history.isEmpty()) {
			return;
		}
		// History entries are "state@n"; only the part before '@' is used.
		String top = (String) history.lastElement();
		history.removeElementAt(history.size() - 1);
		state = Integer.parseInt(top.substring(0, top.indexOf('@')));
		// the key that closed the screen must not act again on the one below (the map repeats it)
		heldKey = NO_KEY;
	}

	static void paintBorder(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x2A1A10);
		g.fillRect(x, y, w, h);
		g.setColor(0xE8D090);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void paintFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xE8D8A8);
		g.fillRect(x, y, w, h);
		g.setColor(0x6C4743);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	static void paintPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xD8B878);
		g.fillRect(x, y, w, h);
		g.setColor(0x5A2F32);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The comparisons are strict, so rects that only share an edge do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static void resetKeys() {
		pressedKey = NO_KEY;
		heldKey = NO_KEY;
	}

	void drawMenu(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
		paintFrame(g, x, y, w, h);
		// Rows are one font height plus 1 apart and centred vertically in the box.
		int pitch = GameCanvas.font.getHeight() + 1;
		int top = y + (h - items.length * pitch) / 2;
		for (int i = 0; i < items.length; i++) {
			int rowY = top + i * pitch;
			if (i == selected) {
				g.setColor(0xB8885D);
				g.fillRect(x + 4, rowY, w - 8, pitch);
			}
			g.setColor(0x5A2F32);
			g.drawString(items[i], x + w / 2, rowY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	void handleKeyRelease(int keyCode) {
		// Only the release of the key still held clears it; releasing an older key keeps the map
		// repeat going.
		if (heldKey == keyCode) {
			heldKey = NO_KEY;
		}
	}

	public void onShow() {
		resetKeys();
	}

	public void paint(Graphics g) {
		g.setFont(GameCanvas.font);
		// Each paint hook returns true when the state is its own and the first match paints; if
		// none matches, the screen is cleared to black.
		if (state == 15) {
			drawLoading(g);
		} else if (!paintBattle(g) && !paintItems(g) && !paintForge(g) && !paintShop(g) && !paintScene(g)) {
			g.setColor(0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		// The dialog is drawn over whatever screen lies under it.
		if (dialogText != null) {
			drawBox(g, dialogText, dialogAsk ? "是" : "确定", dialogAsk ? "否" : null);
		}
	}

	/** A box of marked text with a left and right label (right null: one label centred). */
	static void drawBox(Graphics g, String text, String left, String right) {
		int w = canvas.getWidth();
		int fh = GameCanvas.font.getHeight();
		// The box fits the lines plus one row for the labels: 3 lines with a 16-pixel font give 4
		// * 18 + 14 = 86.
		String[] lines = Util.wrapText(text, w - 40);
		int n = lines == null ? 0 : lines.length;
		int boxH = (n + 1) * (fh + 2) + 14;
		int boxY = (canvas.getHeight() - boxH) / 2;
		paintFrame(g, 10, boxY, w - 20, boxH);
		for (int i = 0; i < n; i++) {
			g.setColor(0x5A2F32);
			Util.drawMarkedString(g, lines[i], 20, boxY + 7 + i * (fh + 2));
		}
		g.setColor(0x3C3C8A);
		int by = boxY + boxH - fh - 5;
		if (right != null) {
			g.drawString(left, 20, by, Graphics.TOP | Graphics.LEFT);
			g.drawString(right, w - 20, by, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(left, w / 2, by, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void update() {
		animTick++;
		// A press is taken once; a second press before this update replaces the first.
		int k = pressedKey;
		pressedKey = NO_KEY;
		// Held keys repeat only on the world map (72), and never while a dialog is open.
		if (k == NO_KEY && state == 72 && heldKey != NO_KEY && dialogText == null) {
			k = heldKey;
		}
		if (k != NO_KEY) {
			if (dialogText != null) {
				boolean ask = dialogAsk;
				// An info box closes on any key; a question closes only on -7, -6, -5 or 5.
				if (!ask || k == -7 || k == -6 || k == -5 || k == Canvas.KEY_NUM5) {
					dialogText = null;
					heldKey = NO_KEY;
				}
				// A yes sets battleActive and sends fire once more to the screen that asked, which
				// reads battleActive as the answer and clears it.
				if (ask && (k == -6 || k == -5 || k == Canvas.KEY_NUM5)) {
					battleActive = true;
					dispatchKey(-5);
				}
			} else {
				dispatchKey(k);
			}
		}
		// Update hooks run in the same order as paint; the scene hook runs only when no other hook
		// took the state.
		if (!updateBattle() && !updateItems() && !updateForge() && !updateShop()) {
			updateScene();
		}
	}

	/** Hands a key to the screen of the current state. */
	void dispatchKey(int k) {
		// Keys follow the same order; keyScene gets the key only when no other hook claims the
		// state.
		if (!keyBattle(k) && !keyItems(k) && !keyForge(k) && !keyShop(k)) {
			keyScene(k);
		}
	}

	public void keyPressed(int keyCode) {
		// A press is both queued for one update and kept as the held key for the map's repeat.
		pressedKey = keyCode;
		heldKey = keyCode;
	}

	public void keyReleased(int keyCode) {
		handleKeyRelease(keyCode);
	}

	public void release() {
		dialogText = null;
		resetKeys();
	}

	// ===================== scene, in-game menu, save and load, world map =====================

	static int[] counts2 = new int[4];
	static Item currentEvent;
	static boolean[] flags2;
	static boolean flagT;
	static long gold;
	static boolean musicOn;
	static int reputation;
	static int speed;
	static boolean[] unlockedSkills = new boolean[25];
	boolean active;
	boolean autoMode;
	boolean autoSaveOn;
	Vector bonuses = new Vector();
	int bonusLevel;
	Vector choices = new Vector();
	Vector choices2 = new Vector();
	int heroY;
	int heroX;
	Vector deadUnits = new Vector();
	String deletedEvents = "";
	int difficulty2;
	Vector drops2 = new Vector();
	String enabledIds = "";
	String eventText = "";
	boolean fastMode;
	int[] flags = new int[8];
	Walker hero = new Walker();
	String hudText = "";
	boolean loaded;
	/** The tile layer of the loaded scene, drawn once by enterScene; null when no scene is loaded. */
	Image mapImage;
	String markedIds = "";
	int moveCount;
	boolean needUpdate;
	boolean paused;
	boolean pauseOnLoad;
	Vector units = new Vector();

	/** The walking state of the scene; the battle and the screens opened from it return here. */
	static final int SCENE_STATE = 200;
	/** The in-game menu. */
	static final int MENU_STATE = 201;
	/** The save slot list of the in-game menu. */
	static final int SAVE_STATE = 202;
	/**
	 * Tiles are 16 pixels, and hero positions are pixels; walk always leaves them on a multiple of
	 * TILE.
	 */
	static final int TILE = 16;
	/** Event kinds (Actor.type of a scene event), named in the scene files. */
	static final int EVENT_TALK = 1;
	static final int EVENT_SHOP = 2;
	static final int EVENT_TRAVEL = 3;
	static final int EVENT_CHEST = 4;
	static final int EVENT_FIGHT = 5;
	static final int EVENT_PAY = 6;
	/**
	 * The index is the event kind; index 0 is never matched, so an unknown kind stays 0.
	 */
	private static final String[] EVENT_KINDS = {"", "talk", "shop", "travel", "chest", "fight", "pay"};
	/** The mark of each kind in drawScene. */
	private static final int[] EVENT_COLORS = {0, 0x4080FF, 0xFFC040, 0xFFFFFF, 0xC08020, 0xE03030, 0xC040C0};
	private static final String[] MENU_ITEMS = {"人物状态", "物品", "世界地图", "锻造", "商城", "保存游戏", "声音设置", "游戏帮助", "返回标题"};
	/** The key of the chests: a chest opens with one of them or with lockpickLearned. */
	static final int KEY_ITEM = 407;

	private static int mainMenuIndex;
	/** The scene loaded by enterScene: id, size in tiles, map rows ('#' wall), random monsters, encounter rate in percent, events (Item). */
	int sceneId = -1;
	String sceneName;
	int sceneWidth;
	int sceneHeight;
	String[] sceneRows;
	int[] sceneMonsters;
	int encounterRate;
	Vector sceneEvents;
	private Animation heroAnim;
	private int blinkX;
	private int blinkY;
	private int blinkTicks;

	/** The current scene behind menus: plain tiles, a mark on each event, the hero; black when no scene is loaded. */
	static void drawScene(Graphics g) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		GameScreen gs = instance;
		if (gs == null || gs.mapImage == null) {
			return;
		}
		// The view follows the centre of the hero's tile.
		int ox = viewOffset(w, gs.sceneWidth * TILE, gs.heroX + TILE / 2);
		int oy = viewOffset(h, gs.sceneHeight * TILE, gs.heroY + TILE / 2);
		g.drawImage(gs.mapImage, ox, oy, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; gs.sceneEvents != null && i < gs.sceneEvents.size(); i++) {
			Item e = (Item) gs.sceneEvents.elementAt(i);
			// Colours are indexed by event type, and type 0 (unknown kind) draws black.
			g.setColor(EVENT_COLORS[e.type]);
			// An active event is a filled square; a used one, such as an opened chest, is an
			// outline.
			if (e.active) {
				g.fillRect(ox + e.originX * TILE + 3, oy + e.originY * TILE + 3, TILE - 6, TILE - 6);
			} else {
				g.drawRect(ox + e.originX * TILE + 3, oy + e.originY * TILE + 3, TILE - 7, TILE - 7);
			}
		}
		// The blink frame is on for 3 ticks and off for 3 while blinkTicks lasts.
		if (gs.blinkTicks > 0 && animTick / 3 % 2 == 0) {
			g.setColor(0xFFFF80);
			g.drawRect(ox + gs.blinkX, oy + gs.blinkY, TILE - 1, TILE - 1);
		}
		Walker a = gs.hero;
		// The anchor is the bottom centre of the hero's tile; Util.isNone(facing) picks the
		// mirrored drawing.
		Animation.draw(gs.getAnimation(a), g, ox + gs.heroX + TILE / 2, oy + gs.heroY + TILE, a.animAction, a.animFrame, Util.isNone(a.facing));
	}

	/** Where a map of mapSize pixels starts on a view of viewSize so that centre is in the middle, kept inside the map; a smaller map is centred. */
	private static int viewOffset(int viewSize, int mapSize, int centre) {
		// View 240, map 400, centre 50: o = 70, kept at 0. Centre 380: o = -260, kept at -160 so
		// the map's right edge meets the view's.
		if (mapSize <= viewSize) {
			return (viewSize - mapSize) / 2;
		}
		int o = viewSize / 2 - centre;
		if (o > 0) {
			o = 0;
		}
		if (o < viewSize - mapSize) {
			o = viewSize - mapSize;
		}
		return o;
	}

	static void openMainMenu() {
		// The menu never returns to itself: drop what a screen opened from it left on the history.
		while (!history.isEmpty() && (MENU_STATE + "@0").equals(history.lastElement())) {
			history.removeElementAt(history.size() - 1);
		}
		state = MENU_STATE;
	}

	static void pushAndOpenMenu() {
		// The screen under the menu is pushed, so back (-7) in the menu returns to it.
		history.addElement(state + "@0");
		openMainMenu();
	}

	static void releaseTiles() {
		if (instance != null) {
			instance.mapImage = null;
		}
	}

	/** Runs a scene event; called again with the running event (currentEvent) when its screen has closed, it ends it. */
	static void runEvent(Item event) {
		if (event == currentEvent) {
			currentEvent = null;
			state = SCENE_STATE;
			return;
		}
		instance.startEvent(event);
	}

	/** Re-applies one opened-chest record of drops2 ("sceneId*col,row") to the loaded scene. */
	static void markChestOpened(int id, String text) {
		GameScreen gs = instance;
		// Records of other scenes are skipped, and so is everything when no scene is loaded.
		if (gs.sceneEvents == null || id != gs.sceneId) {
			return;
		}
		// text is "col,row" in tiles: "4,7" marks the event at column 4, row 7.
		int comma = text.indexOf(",");
		Item e = gs.eventAt(Integer.parseInt(text.substring(0, comma)), Integer.parseInt(text.substring(comma + 1)));
		if (e != null) {
			e.active = false;
		}
	}

	static int snapToGridX(int v) {
		// Rounds down to a tile edge: 37 becomes 32. Negative values round toward 0.
		return v / TILE * TILE;
	}

	static int snapToGridY(int v) {
		return v / TILE * TILE;
	}

	/** No quest system: nothing to advance. */
	void advanceQuests() {
	}

	/** Loads /scene/<sceneId>.txt and places the hero at (x, y) pixels, facing that way. */
	void enterScene(int sceneId, int x, int y, int facing) {
		// The scene file must exist: for a missing file readText gives null and loadScene cannot
		// parse it.
		loadScene(canvas.readText("/scene/" + sceneId + ".txt"));
		this.sceneId = sceneId;
		// The loop goes backwards so that removing an element does not skip the next one.
		for (int i = sceneEvents.size() - 1; i >= 0; i--) {
			Item e = (Item) sceneEvents.elementAt(i);
			// Fight and pay events already done stay gone, because their keys are in
			// deletedEvents.
			if (deletedEvents.indexOf(eventKey(e.originX, e.originY)) != -1) {
				sceneEvents.removeElementAt(i);
			}
		}
		// Opened chests are marked again from drops2; markChestOpened skips records of other
		// scenes.
		for (int i = 0; i < drops2.size(); i++) {
			String record = (String) drops2.elementAt(i);
			int split = record.indexOf("*");
			markChestOpened(Integer.parseInt(record.substring(0, split)), record.substring(split + 1));
		}
		// The whole map is drawn once into an image that drawScene only copies: a 30 x 20 scene
		// makes a 480 x 320 image.
		mapImage = Image.createImage(sceneWidth * TILE, sceneHeight * TILE);
		Graphics g = mapImage.getGraphics();
		for (int row = 0; row < sceneHeight; row++) {
			for (int col = 0; col < sceneWidth; col++) {
				// Walls are brown, and the floor is a checkerboard of two greens.
				g.setColor(isWall(col, row) ? 0x5A4A3A : ((col + row) % 2 == 0 ? 0x78A858 : 0x70A050));
				g.fillRect(col * TILE, row * TILE, TILE, TILE);
			}
		}
		heroX = x;
		heroY = y;
		hero.facing = facing;
		Walker.setStanding(hero);
		hudText = sceneName;
	}

	/**
	 * Parses a scene file (CRLF lines, "@key=value|" fields; the last field of a line runs to the
	 * CRLF): a header "@name=..|@w=..|@h=..|@rate=..|@monsters=id,id", h lines "@row=" of w tiles
	 * ('#' wall, anything else floor), "@count=n", then n lines
	 * "@event|@kind=talk|@x=..|@y=..|@value=..|@text=..".
	 */
	void loadScene(String text) {
		int pos = text.indexOf("@name=");
		sceneName = field(text, "@name=", pos);
		sceneWidth = Integer.parseInt(field(text, "@w=", pos));
		sceneHeight = Integer.parseInt(field(text, "@h=", pos));
		encounterRate = Integer.parseInt(field(text, "@rate=", pos));
		sceneMonsters = parseIds(field(text, "@monsters=", pos));
		sceneRows = new String[sceneHeight];
		for (int row = 0; row < sceneHeight; row++) {
			// pos + 1 makes each search start past the previous @row.
			pos = text.indexOf("@row=", pos + 1);
			sceneRows[row] = field(text, "@row=", pos);
		}
		pos = text.indexOf("@count=", pos);
		int count = Integer.parseInt(field(text, "@count=", pos));
		sceneEvents = new Vector();
		for (int i = 0; i < count; i++) {
			pos = text.indexOf("@event|", pos + 1);
			String kind = field(text, "@kind=", pos);
			int type = 0;
			// An unknown kind name leaves type 0, which startEvent ignores and drawScene marks
			// black.
			for (int k = 1; k < EVENT_KINDS.length; k++) {
				if (EVENT_KINDS[k].equals(kind)) {
					type = k;
				}
			}
			// Item(type, value, x, y), where x and y are in tiles.
			Item e = new Item(type, Integer.parseInt(field(text, "@value=", pos)), Integer.parseInt(field(text, "@x=", pos)), Integer.parseInt(field(text, "@y=", pos)));
			e.text = field(text, "@text=", pos);
			sceneEvents.addElement(e);
		}
	}

	/** The value of the first "@key=" from pos on: up to the next "|" or CRLF. */
	static String field(String text, String key, int pos) {
		int start = text.indexOf(key, pos) + key.length();
		// The value ends at the earlier of '|' and CRLF, so a CRLF must follow the field
		// somewhere.
		int end = text.indexOf("\r\n", start);
		int bar = text.indexOf("|", start);
		if (bar != -1 && bar < end) {
			end = bar;
		}
		return text.substring(start, end);
	}

	/** "3,4,4" -> {3, 4, 4}; "" -> {}. */
	static int[] parseIds(String list) {
		Vector v = new Vector();
		int start = 0;
		// An empty list gives {}, and a trailing comma adds nothing: "3,4," gives {3, 4}.
		while (start < list.length()) {
			int comma = list.indexOf(",", start);
			if (comma == -1) {
				comma = list.length();
			}
			v.addElement(list.substring(start, comma));
			start = comma + 1;
		}
		int[] ids = new int[v.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Integer.parseInt((String) v.elementAt(i));
		}
		return ids;
	}

	/** Outside the map, a wall tile, or an event stops the hero. */
	boolean isWall(int col, int row) {
		return row < 0 || row >= sceneHeight || col < 0 || col >= sceneWidth || sceneRows[row].charAt(col) == '#';
	}

	Item eventAt(int col, int row) {
		for (int i = 0; sceneEvents != null && i < sceneEvents.size(); i++) {
			Item e = (Item) sceneEvents.elementAt(i);
			if (e.originX == col && e.originY == row) {
				return e;
			}
		}
		return null;
	}

	/** The deletedEvents entry of the event at (col, row) of this scene. */
	private String eventKey(int col, int row) {
		// The brackets keep keys apart in one string: "[1:2,3]" cannot be found inside "[1:12,3]".
		return "[" + sceneId + ":" + col + "," + row + "]";
	}

	/**
	 * facing: -1 left, 1 right, 0 up, 2 down.
	 */
	private static int stepX(int facing) {
		return facing == -1 ? -1 : facing == 1 ? 1 : 0;
	}

	private static int stepY(int facing) {
		return facing == 0 ? -1 : facing == 2 ? 1 : 0;
	}

	/** Turns the hero and moves him one tile when it is free; each step may meet the scene's monsters. */
	void walk(int facing) {
		hero.facing = facing;
		// The walking pose is set even when the step is blocked.
		Walker.setWalking(hero);
		// The target is one tile from the hero's tile; heroX/heroY are pixels.
		int col = heroX / TILE + stepX(facing);
		int row = heroY / TILE + stepY(facing);
		// Events block like walls; the hero uses them with fire from the next tile.
		if (isWall(col, row) || eventAt(col, row) != null) {
			return;
		}
		heroX = col * TILE;
		heroY = row * TILE;
		moveCount++;
		// Each step meets monsters with a chance of encounterRate percent, unless the paid
		// noEncounters setting is on.
		if (!noEncounters && sceneMonsters.length > 0 && Util.randomInt(random, 100) < encounterRate) {
			// One to three monsters, each drawn from the scene's list, with repeats allowed.
			int[] ids = new int[1 + Util.randomInt(random, 3)];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = sceneMonsters[Util.randomInt(random, sceneMonsters.length)];
			}
			startBattle(ids, false);
		}
	}

	/** An event starts: each kind hands over to its screen. */
	void startEvent(Item e) {
		int col = e.originX;
		int row = e.originY;
		switch (e.type) {
		case EVENT_TALK:
			enterMessage(e.text, null);
			break;
		case EVENT_SHOP:
			// currentEvent lets runEvent end the shop when its screen closes.
			currentEvent = e;
			openNpcShop();
			break;
		case EVENT_TRAVEL:
			WorldMap.open(this, bonusLevel, 0, 1, 0, state);
			// The map repeats a held key: the fire key that opened it must not act there too.
			resetKeys();
			break;
		case EVENT_CHEST:
			// An opened chest stays as a used event, and opening it again says it is empty.
			if (!e.active) {
				enterMessage("宝箱是空的。", null);
			} else if (lockpickLearned || hasEnoughItems(KEY_ITEM, 1)) {
				// With lockpickLearned no key is used up.
				if (!lockpickLearned) {
					removeItems(KEY_ITEM, 1);
				}
				addItemToBag(createItem(e.value));
				e.active = false;
				// Recorded as "sceneId*col,row" so that enterScene marks the chest opened again.
				drops2.addElement(sceneId + "*" + col + "," + row);
				enterMessage("获得#" + ItemManager.getName(e.value, this) + "/！", null);
			} else {
				// With no key the paid lockpick is offered; the message shows only when it did not
				// become learned at once.
				ShopPanel.unlockLockpick(this);
				if (!lockpickLearned) {
					enterMessage("没有钥匙，无法打开宝箱。", null);
				}
			}
			break;
		case EVENT_FIGHT:
			// A fight event is gone for good once it starts, whether the battle is won or lost.
			deletedEvents += eventKey(col, row);
			sceneEvents.removeElement(e);
			startBattle(parseIds(e.text), true);
			break;
		case EVENT_PAY:
			// The first fire asks with the event text; a yes comes back here with battleActive set
			// and goes on to the payment.
			if (!battleActive) {
				enterMessage(e.text);
				break;
			}
			battleActive = false;
			// The event's tile is kept for sendEvent, which receives the payment's answer.
			pendingCol = col;
			pendingRow = row;
			currentEvent = e;
			ShopPanel.activateByPayment(this, e.value);
			break;
		}
	}

	/** The hero's walker sprite (the same for every walker). */
	Animation getAnimation(Walker a) {
		// Loaded once and shared by every walker.
		if (heroAnim == null) {
			heroAnim = new Animation("/hero.ani");
		}
		return heroAnim;
	}

	/** No queued scene steps in this scene. */
	void processQueue() {
	}

	void refreshHud(String text) {
		hudText = text;
	}

	/** Frees the scene (its map rows and events) before the world map opens; restoreScene reloads it. */
	void releaseResources(boolean all) {
		// mapImage and sceneId stay, and restoreScene rebuilds the scene from sceneId and the
		// hero's position.
		sceneRows = null;
		sceneEvents = null;
		sceneMonsters = null;
	}

	void render2(Graphics g) {
		drawScene(g);
	}

	void restoreScene() {
		enterScene(sceneId, heroX, heroY, hero.facing);
	}

	/** The answer of the payment for the pay event at (col, row): only a paid one opens the next closed world-map point. */
	void sendEvent(int col, int row, Item event, boolean paid) {
		currentEvent = null;
		state = SCENE_STATE;
		if (!paid) {
			enterMessage("未能开通。", null);
			return;
		}
		int p = 0;
		// The first closed point in point order opens; when every point is already open, only the
		// event goes away.
		while (p < flags2.length && flags2[p]) {
			p++;
		}
		if (p < flags2.length) {
			flags2[p] = true;
			enterMessage("#" + WorldMap.points[p].name + "/已经开通！", null);
		}
		// A paid event is removed for good, like a fight event.
		deletedEvents += eventKey(col, row);
		if (sceneEvents != null) {
			sceneEvents.removeElement(event);
		}
	}

	void setBlinkPosition(int x, int y) {
		blinkX = x;
		blinkY = y;
		// 30 ticks, about 1.8 s at 60 ms a tick.
		blinkTicks = 30;
	}

	void spawnWalker(int id, int x, int y, int facing, int extra) {
		Walker a = new Walker();
		a.id = id;
		a.homeX = x;
		a.homeY = y;
		a.facing = facing;
		Walker.setStanding(a);
		bonuses.addElement(a);
	}

	// Scene hooks, called by the core dispatch: true when the current state is theirs.
	boolean paintScene(Graphics g) {
		switch (state) {
		case SCENE_STATE:
			drawScene(g);
			int fh = GameCanvas.font.getHeight();
			// The HUD box fits the text plus 5 pixels on each side.
			paintBorder(g, 2, 2, GameCanvas.font.stringWidth(hudText) + 10, fh + 6);
			g.setColor(0xFFFFFF);
			g.drawString(hudText, 7, 5, Graphics.TOP | Graphics.LEFT);
			return true;
		case MENU_STATE:
			drawScene(g);
			int menuW = 100;
			int menuH = MENU_ITEMS.length * (GameCanvas.font.getHeight() + 4) + 10;
			drawMenu(g, MENU_ITEMS, (canvas.getWidth() - menuW) / 2, (canvas.getHeight() - menuH) / 2, menuW, menuH, mainMenuIndex);
			drawCorners(g, true, true);
			return true;
		case SAVE_STATE:
			MainScreen.drawSaveSlots(g);
			return true;
		case 72:
			// With no map instance open, the scene shows instead.
			if (WorldMap.instance != null) {
				WorldMap.instance.paint(g);
			} else {
				drawScene(g);
			}
			return true;
		case 78:
			MainScreen.drawHelp(g);
			return true;
		case 80:
			drawScene(g);
			MainScreen.drawSoundSettings(g);
			return true;
		case 82:
			MainScreen.getInstance(canvas).paint(g);
			return true;
		}
		return false;
	}

	boolean updateScene() {
		switch (state) {
		case SCENE_STATE:
			Walker.updateAnimation(hero);
			if (blinkTicks > 0) {
				blinkTicks--;
			}
			return true;
		case 72:
			if (WorldMap.instance != null) {
				WorldMap.instance.update();
			}
			return true;
		}
		return false;
	}

	boolean keyScene(int keyCode) {
		switch (state) {
		case SCENE_STATE:
			keyWalk(keyCode);
			return true;
		case MENU_STATE:
			keyMenu(keyCode);
			return true;
		case SAVE_STATE:
			keySave(keyCode);
			return true;
		case 72:
			if (WorldMap.instance != null) {
				WorldMap.instance.handleKey(keyCode);
			}
			return true;
		case 78:
			MainScreen.handleHelpKey(keyCode);
			return true;
		case 80:
			MainScreen.handleSettingsKey(keyCode);
			return true;
		case 82:
			MainScreen ms = MainScreen.getInstance(canvas);
			// The title's closing scroller (82) gets the key and one extra update at once.
			ms.keyPressed(keyCode);
			ms.update();
			return true;
		}
		return false;
	}

	private void keyWalk(int k) {
		// Arrow codes -1..-4 and keypad 2/8/4/6 walk; -5, -6 and 5 use the event in front; 0 opens
		// the menu.
		switch (k) {
		case -1:
		case Canvas.KEY_NUM2:
			walk(0);
			break;
		case -2:
		case Canvas.KEY_NUM8:
			walk(2);
			break;
		case -3:
		case Canvas.KEY_NUM4:
			walk(-1);
			break;
		case -4:
		case Canvas.KEY_NUM6:
			walk(1);
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			// This is the event on the tile the hero faces, not the one he stands on.
			Item e = eventAt(heroX / TILE + stepX(hero.facing), heroY / TILE + stepY(hero.facing));
			if (e != null) {
				runEvent(e);
			}
			break;
		case Canvas.KEY_NUM0:
			pushAndOpenMenu();
			break;
		}
	}

	private void keyMenu(int k) {
		switch (k) {
		case -7:
			// Back goes to the scene when nothing was pushed, else to the pushed screen.
			if (history.isEmpty()) {
				state = SCENE_STATE;
			} else {
				popScreen();
			}
			break;
		case -1:
		case Canvas.KEY_NUM2:
			// Adding length - 1 moves up without a negative modulo: with 9 items, 0 goes to 8.
			mainMenuIndex = (mainMenuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			mainMenuIndex = (mainMenuIndex + 1) % MENU_ITEMS.length;
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			switch (mainMenuIndex) {
			case 0:
				openCharacterScreen();
				break;
			case 1:
				openBag();
				break;
			case 2:
				if (WorldMap.instance != null) {
					// the menu was opened over the map (key 0 there): back to it
					popScreen();
					break;
				}
				WorldMap.open(this, bonusLevel, 0, 0, 0, state);
				resetKeys();
				break;
			case 3:
				openForge();
				break;
			case 4:
				openShopMenu();
				break;
			case 5:
				state = SAVE_STATE;
				break;
			case 6:
				MainScreen.enterSettings(state);
				break;
			case 7:
				MainScreen.loadHelpText(canvas);
				break;
			case 8:
				// The question comes first; a yes returns here with battleActive set.
				if (!battleActive) {
					enterMessage("是否返回标题画面？");
					break;
				}
				battleActive = false;
				backToTitle();
				break;
			}
			break;
		}
	}

	private void keySave(int k) {
		switch (k) {
		case -7:
			state = MENU_STATE;
			break;
		case -4:
		case -2:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			saveIndex = (saveIndex + 1) % 3;
			break;
		case -3:
		case -1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
			// The three slots wrap; +2 mod 3 steps back, so 0 goes to 2.
			saveIndex = (saveIndex + 2) % 3;
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			saveGame();
			enterMessage("存档完毕！", null);
			break;
		}
	}

	/** Names the slot saveIndex after the place and the time and writes it (SaveManager, with the loading bar). */
	void saveGame() {
		// The slot name uses the same text marks ('#', '/', '&') as the game's other messages.
		saveNames[saveIndex] = "#" + hudText + "/&  " + getDateText() + "  " + getTimeText();
		new SaveManager(this, canvas).save(true);
	}

	/** Leaves the game through the title's closing scroller (82), which then asks GameCanvas for the title (nextState 1 / 21). */
	private void backToTitle() {
		releaseResources(true);
		releaseTiles();
		MainScreen.getInstance(canvas).startFadeOut();
		MainScreen.scrollLines = Util.wrapText("江湖路远，后会有期。", canvas.getWidth() - 10);
		MainScreen.scrollOffset = 0;
	}

	/** What a new game and a load both start from: no map open, no event, empty bags, the statics of the last game cleared, the paid settings read. */
	private void resetGame() {
		// An open world map from the previous game is released first.
		if (WorldMap.instance != null) {
			WorldMap.instance.release();
		}
		ForgeScreen.clearInstance();
		history.removeAllElements();
		mainMenuIndex = 0;
		currentEvent = null;
		// One flag per map point, so the flag count of a save matches FlagTable.
		flags2 = new boolean[FlagTable.entries.length];
		counts2 = new int[4];
		unlockedSkills = new boolean[25];
		flagT = false;
		gold = 0;
		musicOn = false;
		reputation = 0;
		speed = 0;
		// bagsByType must already exist; only its bags are renewed here.
		for (int s = 0; s < bagsByType.length; s++) {
			bagsByType[s] = new Vector();
		}
		// The paid settings (no encounters, level cap) are kept in RMS, not in the save.
		ShopPanel.loadSettings();
		audio.playTrack(2);
	}

	/** Constructor work for a new game (GameCanvas, nextState 0). */
	void startNewGame() {
		resetGame();
		ForgeScreen.weaponTier = 1;
		ForgeScreen.armorTier = 1;
		ForgeScreen.medicineTier = 1;
		ForgeScreen.weaponProgress = 20;
		ForgeScreen.armorProgress = 20;
		ForgeScreen.medicineProgress = 20;
		// the hero templates: three for the field, the fourth starts in reserve
		int[] heroes = {0, 1, 2, 7};
		for (int t = 0; t < heroes.length; t++) {
			BattleUnit u = new BattleUnit(this, heroes[t]);
			// Level 1 comes first, then the skills that level allows.
			BattleUnit.initUnit(u, 1);
			learnSkills(u);
			units.addElement(u);
		}
		gold = 1000;
		// The first two map points start open.
		flags2[0] = true;
		flags2[1] = true;
		bonusLevel = 0;
		MapPoint p = WorldMap.points[0];
		// Both snaps round down to a multiple of TILE, so each entry offset lands on a tile edge.
		enterScene(0, snapToGridY(p.entryOffsetX), snapToGridX(p.entryOffsetY), p.direction);
		state = SCENE_STATE;
	}

	/** Rebuilds the game from slot saveIndex (GameCanvas, nextState 10): the hero stands in the scene of the last map point where he was saved. */
	void loadGame() {
		resetGame();
		try {
			// The slot store is "rpgGame" plus the slot; with false, a missing store throws and
			// nothing is loaded.
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(GameCanvas.storePrefix + "Game" + saveIndex, false);
			SaveManager sm = new SaveManager(this, canvas);
			sm.byteInput = new java.io.ByteArrayInputStream(store.getRecord(1));
			sm.dataIn = new java.io.DataInputStream(sm.byteInput);
			// The read order must match the order SaveManager writes. On any error the game keeps
			// what was read so far, with the reset values for the rest.
			sm.loadState();
			sm.loadLists(true);
			sm.loadLists(false);
			for (int s = 0; s < sm.loadedCount; s++) {
				bagsByType[s] = sm.loadNodes();
			}
			units = sm.loadItems();
			deadUnits = sm.loadItems();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// The hero reappears at his saved pixel position in the scene of map point bonusLevel.
		enterScene(WorldMap.points[bonusLevel].sceneId, heroX, heroY, hero.facing);
		state = SCENE_STATE;
	}

	// ===================== battle =====================

	static int formationSize;
	int aliveCount;
	Vector enemyReserve = new Vector();
	BattleUnit[] allyUnits;
	int animFrames;
	boolean fixedBattle;
	Image background;
	Image[] battleFrames;
	BattleOrder battleLog;
	int battlePhase;
	Vector bonusTypes = new Vector();
	Vector bonusUnits = new Vector();
	int[] enemySlideX;
	int[][] castFrames;
	Image castImage;
	int commandType;
	int[] allySlideX;
	BattleUnit currentNode;
	int cursor;
	int delay;
	boolean wheelOpen;
	Vector drops = new Vector();
	Animation dustAnim;
	Vector effects = new Vector();
	BattleUnit[] enemyUnits;
	Vector eventList = new Vector();
	boolean flash;
	boolean hasPending;
	int headerPos;
	Animation hitAnim;
	Animation hitEffect;
	int[] itemCounts;
	String[] itemNames;
	BattleUnit[] items;
	int leftBonus;
	BattleUnit leftHover;
	int leftUnitX;
	int leftUnitY;
	Image markerImage;
	int menuIndex;
	Animation moveAnim;
	int pendingAction;
	int pendingKey;
	boolean quickCast;
	int rightBonus;
	BattleUnit rightHover;
	int[] rightOffsets;
	BattleUnit rightUnit;
	int rightUnitX;
	int rightUnitY;
	int rowHeight;
	boolean running;
	Image shadowImage;
	boolean shaking;
	int slot;
	String[] subItems;
	boolean targetEnemy;
	/** The party roster of the battle (BattleController.drawRoster/handleRosterKey). */
	static final int ROSTER_STATE = 210;
	/** A hero does not level past this unless the level cap was removed (busy). */
	static final int LEVEL_CAP = 20;
	private BattleController panel;
	private Image battleBackground;
	/** The last lines of the battle log. */
	Vector battleLines = new Vector();
	/** Templates of every monster of the running battle (for the drops). */
	private int[] battleTemplates;

	/** An item's effect when its holder attacks or is hit. */
	static void applyEffect(BattleUnit u, StatusEffect e) {
		if (e == null) {
			return;
		}
		// Type 1 heals; types 2 to 6 replace the status; 15 to 25 replace the aura and recompute
		// the stats; other types do nothing.
		if (e.type == 1) {
			// The heal is percent of maxHp in tenths: maxHp 250 and percent 40 give 25 * 40 / 10 =
			// 100, capped at maxHp.
			u.hp += u.maxHp / 10 * e.percent / 10;
			if (u.hp > u.maxHp) {
				u.hp = u.maxHp;
			}
		} else if (e.type >= 2 && e.type <= 6) {
			u.statusEffect = copyEffect(e);
		} else if (e.type >= 15 && e.type <= 25) {
			u.auraEffect = copyEffect(e);
			BattleUnit.recalcStats(u);
		}
	}

	private static StatusEffect copyEffect(StatusEffect e) {
		// The unit gets a copy, so changes to its effect do not reach the item's.
		StatusEffect c = new StatusEffect();
		c.type = e.type;
		c.chance = e.chance;
		c.percent = e.percent;
		c.turns = e.turns;
		c.enabled = true;
		return c;
	}

	/** Credit for the rewards: the size of the hp change (damage is negative for a status skill), at most the target's hp. */
	static int damageCredit(BattleUnit attacker, int amount, BattleUnit target) {
		if (amount < 0) {
			// amount -30 against a target with 20 hp credits 20.
			amount = -amount;
		}
		return amount > target.hp ? target.hp : amount;
	}

	/** EXP needed to finish level. */
	static int expForLevel(BattleUnit u, int level) {
		// Level 1 needs 100 EXP and level 5 needs 1060.
		return level * level * 40 + 60;
	}

	static int countOwned(BattleUnit u) {
		int n = 0;
		// Skill rows fill from the front, and the first id of -1 ends the list.
		while (n < u.buffTable.length && u.buffTable[n][0] != -1) {
			n++;
		}
		return n;
	}

	static int countValidSlots(BattleUnit u) {
		return countOwned(u);
	}

	static BattleUnit findAvailableFighter(Vector pool, BattleUnit[] field, Vector effects) {
		for (int i = 0; i < pool.size(); i++) {
			BattleUnit u = (BattleUnit) pool.elementAt(i);
			// Dead units, units on the field and units already queued to swap in are not free.
			boolean free = u.alive;
			for (int j = 0; j < field.length; j++) {
				if (field[j] == u) {
					free = false;
				}
			}
			for (int j = 0; j < effects.size(); j++) {
				if (((BattleAction) effects.elementAt(j)).incoming == u) {
					free = false;
				}
			}
			if (free) {
				return u;
			}
		}
		return null;
	}

	static int indexOfUnit(BattleUnit u, boolean ally) {
		BattleUnit[] side = ally ? instance.allyUnits : instance.enemyUnits;
		for (int i = 0; i < side.length; i++) {
			if (side[i] == u) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Learns every skill of the skill table that u's template gets by its level (@learn).
	 * False when a skill could not be learned because every slot is taken.
	 */
	static boolean learnSkills(BattleUnit u) {
		Battle.indexOf(-1); // loads the skill table
		for (int i = 0; i < Battle.ids.length; i++) {
			for (int r = 0; r < Battle.learn[i].length; r++) {
				int[] row = Battle.learn[i][r];
				// A skill is added only once; when addBuff finds no free slot, learning stops
				// there.
				if (row[0] == u.templateIdx && row[1] <= u.level && !BattleUnit.hasBuff(u, Battle.ids[i])
						&& !BattleUnit.addBuff(u, Battle.ids[i], 0)) {
					return false;
				}
			}
		}
		return true;
	}

	void boostMembers(int n) {
		for (int i = 0; i < units.size(); i++) {
			((BattleUnit) units.elementAt(i)).turnCounter += n;
		}
	}

	/** The roster unit may be swapped in: alive and not on the field. */
	boolean canAct(BattleUnit u) {
		return u.alive && indexOfUnit(u, true) == -1;
	}

	/** The ally may still give an order this round (BattleController's own rule). */
	private static boolean canOrder(BattleUnit u) {
		// Statuses of type 2 or 4 keep the ally from giving orders.
		return u != null && u.alive && !u.acted
				&& (u.statusEffect == null || u.statusEffect.type != 2 && u.statusEffect.type != 4);
	}

	/** Escaped: back to the scene. */
	void escapeBattle() {
		endBattle();
	}

	/** Defeat: half the gold is lost, and the party goes on in the scene. */
	void deductGold() {
		// Half, rounded down, is lost: 1001 gold loses 500.
		long lost = gold / 2;
		gold -= lost;
		refreshFormation();
		endBattle();
		enterMessage("战斗失败&损失金币" + lost, null);
	}

	void drawUnitInfo(Graphics g, BattleUnit u, int side) {
		int w = canvas.getWidth();
		int y = canvas.getHeight() - delay;
		int fh = GameCanvas.font.getHeight();
		paintFrame(g, 0, y, w, delay);
		g.setColor(side == -1 ? 0x3C3C8A : 0x8A2020);
		g.drawString(getTypeName(u) + " LV" + u.level, 8, y + 4, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x5A2F32);
		g.drawString("体力" + u.hp + "/" + u.maxHp, 8, y + 4 + fh, Graphics.TOP | Graphics.LEFT);
		g.drawString("内力" + u.mana + "/" + u.manaMax, w / 2, y + 4 + fh, Graphics.TOP | Graphics.LEFT);
		if (u.statusEffect != null) {
			g.drawString(StatusEffect.describe(u.statusEffect), 8, y + 4 + 2 * fh, Graphics.TOP | Graphics.LEFT);
		} else if (u.auraEffect != null) {
			g.drawString(StatusEffect.describe(u.auraEffect), 8, y + 4 + 2 * fh, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The log box at the bottom outside the player's input; it slides with the header. */
	private void drawLog(Graphics g) {
		int w = canvas.getWidth();
		// In phases 8 and 9 the log follows the sliding header; otherwise it sits delay pixels
		// from the bottom.
		int y = canvas.getHeight() - (battlePhase == 8 || battlePhase == 9 ? headerPos : delay);
		int fh = GameCanvas.font.getHeight();
		paintFrame(g, 0, y, w, delay);
		g.setColor(0x5A2F32);
		for (int i = 0; i < battleLines.size(); i++) {
			g.drawString((String) battleLines.elementAt(i), 8, y + 4 + i * fh, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** State 19: the skills of currentNode, and the description of the one under the cursor. */
	private void drawSkillList(Graphics g) {
		BattleUnit u = currentNode;
		int w = canvas.getWidth();
		int fh = GameCanvas.font.getHeight() + 2;
		int n = countOwned(u);
		// At most five rows are shown, and the window scrolls so the cursor is the last visible
		// row.
		int rows = n < 5 ? n : 5;
		int first = cursor >= rows ? cursor - rows + 1 : 0;
		int y = 20;
		paintFrame(g, 10, y, w - 20, (rows + 1) * fh + 10);
		g.setColor(0x3C3C8A);
		g.drawString("内力" + u.mana + "/" + u.manaMax, 18, y + 5, Graphics.TOP | Graphics.LEFT);
		for (int i = first; i < first + rows; i++) {
			int rowY = y + 5 + (i - first + 1) * fh;
			int id = u.buffTable[i][0];
			if (i == cursor) {
				g.setColor(0xB8885D);
				g.fillRect(14, rowY - 1, w - 28, fh);
			}
			g.setColor(0x5A2F32);
			g.drawString(Battle.skillName(id, this), 18, rowY, Graphics.TOP | Graphics.LEFT);
			g.drawString("消耗" + Battle.skillCost(id, this), w - 18, rowY, Graphics.TOP | Graphics.RIGHT);
		}
		// The description is wrapped only when scrollLines is null, so it must be cleared whenever
		// the cursor moves.
		if (MainScreen.scrollLines == null) {
			MainScreen.scrollLines = Util.wrapText(Battle.getSkillDesc(u.buffTable[cursor][0], this), w - 40);
			MainScreen.scrollOffset = 0;
		}
		y += (rows + 1) * fh + 14;
		paintFrame(g, 10, y, w - 20, 2 * fh + 10);
		g.setColor(0x5A2F32);
		for (int i = 0; i < 2 && MainScreen.scrollOffset + i < MainScreen.scrollLines.length; i++) {
			Util.drawMarkedString(g, MainScreen.scrollLines[MainScreen.scrollOffset + i], 20, y + 5 + i * fh);
		}
		drawCorners(g, true, true);
	}

	BattleController getPanel() {
		return panel;
	}

	String getTypeName(BattleUnit u) {
		if (u == null) {
			return "";
		}
		// A unit's own name wins over its template's name unless it is empty.
		return u.unitName != null && u.unitName.length() > 0 ? u.unitName : BattleUnit.getName(u.templateIdx);
	}

	/** A living unit stands on that side of the field. */
	boolean hasActiveUnit(boolean ally) {
		BattleUnit[] side = ally ? allyUnits : enemyUnits;
		for (int i = 0; i < side.length; i++) {
			if (side[i] != null && side[i].alive) {
				return true;
			}
		}
		return false;
	}

	void levelUp() {
		for (int i = 0; i < units.size(); i++) {
			BattleUnit u = (BattleUnit) units.elementAt(i);
			BattleUnit.advanceTurn(u, true);
			learnSkills(u);
		}
	}

	void logMessage(String line) {
		battleLines.addElement(line);
		// Only the last three lines are kept.
		if (battleLines.size() > 3) {
			battleLines.removeElementAt(0);
		}
	}

	/** 状态属性: the character screen on u; closing it returns to the roster submenu. */
	void openItem(BattleUnit u) {
		showCharacterScreen(u);
	}

	/** 物品: the bag on the potions; a potion used costs the turn. */
	void openBattleBag() {
		bagInBattle = true;
		selection = new InventoryMenu(this, canvas, 0);
		selection.loadCategories();
		state = 74;
	}

	/** 商城: the paid-feature panel. */
	void openShopFromBattle() {
		ShopPanel.returnToMenu();
	}

	private void closeBag() {
		selection = null;
		bagInBattle = false;
		state = 16;
	}

	/** A potion was used: the ally with the open wheel has acted. */
	private void spendTurn() {
		closeBag();
		// The ally that used the potion counts as having acted.
		currentNode.acted = true;
		currentNode = null;
		rightUnit = null;
		wheelOpen = false;
		itemNames = null;
		pendingAction = 0;
		// The cursor moves to the first ally who can still give an order.
		for (int i = 0; i < allyUnits.length; i++) {
			if (canOrder(allyUnits[i])) {
				menuIndex = i;
				return;
			}
		}
		// No ally is left to order: the header slides out and the orders play (phase 9, then 2).
		battlePhase = 9;
		headerPos = delay;
		pendingKey = 2;
	}

	void refreshFormation() {
		restoreUnitStats();
		// restoreUnitStats also revives the dead; statuses are cleared afterwards.
		for (int i = 0; i < units.size(); i++) {
			((BattleUnit) units.elementAt(i)).statusEffect = null;
		}
	}

	/**
	 * The end of a battle that was not lost: EXP x(1+difficultyLevel) per member from its credit in
	 * drops, gold x(1+bonusLevel2) from the whole credit, the monsters' drops, a summary box.
	 */
	void settleBattle() {
		// When aliveCount is -1 there are no rewards, only the cleanup.
		boolean won = aliveCount != -1;
		BattleUnit capped = null;
		boolean full = false;
		StringBuffer text = new StringBuffer("战斗胜利！");
		if (won) {
			int total = 0;
			for (int i = 0; i < drops.size(); i++) {
				// Credit records are {party index, credit}, and their total pays the gold.
				total += ((int[]) drops.elementAt(i))[1];
			}
			// Gold is half the total times 1 + bonusLevel2: a credit of 301 with bonusLevel2 of 1
			// gives 300.
			long goldGain = total / 2 * (1 + bonusLevel2);
			gold += goldGain;
			text.append("&获得金币").append(goldGain);
			for (int i = 0; i < units.size(); i++) {
				BattleUnit u = (BattleUnit) units.elementAt(i);
				if (!u.alive) {
					continue;
				}
				int exp = 0;
				for (int j = 0; j < drops.size(); j++) {
					int[] credit = (int[]) drops.elementAt(j);
					// A member earns only its own credit, matched by its index in units.
					if (credit[0] == i) {
						exp += credit[1];
					}
				}
				// 40 EXP with difficultyLevel 2 becomes 120.
				exp *= 1 + difficultyLevel;
				u.exp += exp;
				text.append("&").append(getTypeName(u)).append(" 经验+").append(exp);
				int before = u.level;
				// Several levels can come at once, and each new level learns its skills.
				while (u.exp >= u.expToNext) {
					// At the cap, unless busy, the extra EXP stays, and the first capped member
					// goes to ShopPanel.showLevelCap.
					if (u.level >= LEVEL_CAP && !busy) {
						capped = capped == null ? u : capped;
						break;
					}
					BattleUnit.advanceTurn(u, false);
					// full records that some skill found no free slot.
					full |= !learnSkills(u);
				}
				if (u.level > before) {
					text.append(" 升到").append(u.level).append("级");
				}
			}
			for (int i = 0; i < battleTemplates.length; i++) {
				int[][] loot = BattleUnit.getDrops(battleTemplates[i]);
				for (int j = 0; loot != null && j < loot.length; j++) {
					// loot rows are {item id, chance in percent}.
					if (Util.randomInt(random, 100) < loot[j][1]) {
						addItemToBag(createItem(loot[j][0]));
						text.append("&获得").append(ItemManager.getName(loot[j][0], this));
					}
				}
			}
		}
		// endBattle runs first, so the boxes show over the scene.
		endBattle();
		if (capped != null) {
			ShopPanel.showLevelCap(capped);
		} else if (full) {
			ShopPanel.showSkillsFull();
		}
		if (won) {
			enterMessage(text.toString(), null);
		}
	}

	/** Clears the field and goes back to the scene. */
	private void endBattle() {
		for (int i = 0; i < units.size(); i++) {
			BattleUnit u = (BattleUnit) units.elementAt(i);
			u.acted = false;
			u.statusEffect = null;
			u.battle = null;
			// Stats are recomputed without the aura only for units still alive.
			if (u.auraEffect != null) {
				u.auraEffect = null;
				if (u.alive) {
					BattleUnit.recalcStats(u);
				}
			}
			BattleUnit.resetToIdle(u);
		}
		// Fresh empty field arrays, so no references to the last battle's units remain.
		allyUnits = new BattleUnit[formationSize];
		enemyUnits = new BattleUnit[formationSize];
		enemyReserve.removeAllElements();
		effects.removeAllElements();
		eventList.removeAllElements();
		currentNode = null;
		rightUnit = null;
		leftHover = null;
		rightHover = null;
		items = null;
		background = null;
		selection = null;
		bagInBattle = false;
		running = false;
		battlePhase = 20;
		BattleUnit.releaseSprites();
		state = SCENE_STATE;
	}

	boolean paintBattle(Graphics g) {
		// A shake jitters the whole screen by -2..2 pixels, and every path undoes the translation.
		int dx = shaking ? Util.randomInt(random, 5) - 2 : 0;
		g.translate(dx, 0);
		switch (state) {
		case 16:
			panel.drawBattle(g);
			// The log is hidden during the player's input (phase 1).
			if (battlePhase != 1) {
				drawLog(g);
			}
			break;
		case 88:
			panel.drawTargetSelect(g);
			break;
		case 19:
			panel.drawBattle(g);
			drawSkillList(g);
			break;
		case ROSTER_STATE:
			panel.drawBattle(g);
			panel.drawRoster(g);
			break;
		case 18:
			panel.drawBattle(g);
			panel.drawRoster(g);
			panel.drawSubmenu(g);
			break;
		case 103:
			panel.drawFinisher(g);
			break;
		case 74:
			selection.drawMenu(g);
			break;
		default:
			g.translate(-dx, 0);
			return false;
		}
		g.translate(-dx, 0);
		return true;
	}

	boolean updateBattle() {
		switch (state) {
		case 16:
		case 88:
		case 19:
		case ROSTER_STATE:
		case 18:
			panel.update();
			return true;
		case 103:
			panel.updateFinisher();
			return true;
		case 74:
			// The battle bag needs no update, and the battle stands still while it is open.
			return true;
		default:
			return false;
		}
	}

	boolean keyBattle(int keyCode) {
		switch (state) {
		case 16:
			// Back with the wheel closed opens the roster for the ally under the cursor.
			if (keyCode == -7 && battlePhase == 1 && hasPending && !wheelOpen && menuIndex < formationSize
					&& canOrder(allyUnits[menuIndex])) {
				currentNode = allyUnits[menuIndex];
				cursor = 0;
				history.addElement(state + "@0");
				state = ROSTER_STATE;
				return true;
			}
			panel.handleKey(keyCode);
			return true;
		case 88:
			panel.handleTargetKey(keyCode);
			return true;
		case 19:
			panel.handleSkillKey(keyCode);
			return true;
		case ROSTER_STATE:
			panel.handleRosterKey(keyCode);
			return true;
		case 18:
			panel.handleSubmenuKey(keyCode);
			return true;
		case 103:
			return true;
		case 74:
			// Back closes the bag only at its top level (state 5, subMode 0); everywhere else
			// InventoryMenu handles it.
			if (keyCode == -7 && selection.state == 5 && selection.subMode == 0) {
				closeBag();
			} else {
				selection.handleKey(keyCode);
			}
			return true;
		default:
			return false;
		}
	}

	/** Random encounter (fixed false) or fight event (fixed true) with these monster templates. */
	void startBattle(int[] templateIds, boolean fixed) {
		// Battle images and the controller load with the first battle and are kept for later ones.
		if (battleBackground == null) {
			battleBackground = Util.loadImage(null, "/battle/bg.png");
			battleFrames = new Image[] {Util.loadImage(null, "/battle/wheel.png"), Util.loadImage(null, "/battle/icon.png"),
					Util.loadImage(null, "/battle/icon2.png"), Util.loadImage(null, "/battle/center.png")};
			castImage = Util.loadImage(null, "/battle/cast.png");
			castFrames = new int[6][];
			for (int i = 0; i < 6; i++) {
				// Cast frames are six 32 x 32 cells side by side, so frame 2 starts at x 64.
				castFrames[i] = new int[] {i * 32, 0, 32, 32};
			}
			shadowImage = Util.loadImage(null, "/battle/shadow.png");
			markerImage = Util.loadImage(null, "/battle/marker.png");
			dustAnim = new Animation("/battle/dust.ani");
			moveAnim = new Animation("/battle/move.ani");
			hitAnim = new Animation("/battle/hit.ani");
			hitEffect = hitAnim;
			panel = new BattleController(this, canvas);
		}
		// Three units per side; further monsters wait in enemyReserve.
		formationSize = 3;
		allyUnits = new BattleUnit[formationSize];
		enemyUnits = new BattleUnit[formationSize];
		allySlideX = new int[formationSize];
		enemySlideX = new int[formationSize];
		itemCounts = new int[formationSize];
		rightOffsets = new int[formationSize];
		enemyReserve.removeAllElements();
		effects.removeAllElements();
		eventList.removeAllElements();
		drops.removeAllElements();
		battleLines.removeAllElements();
		int levels = 0;
		int placed = 0;
		for (int i = 0; i < units.size(); i++) {
			BattleUnit u = (BattleUnit) units.elementAt(i);
			levels += u.level;
			u.acted = false;
			u.statusEffect = null;
			u.auraEffect = null;
			BattleUnit.resetToIdle(u);
			learnSkills(u);
			// Every member is reset and learns its skills; the first three living ones, in party
			// order, take the field.
			if (u.alive && placed < formationSize) {
				allyUnits[placed] = u;
				allySlideX[placed++] = 80;
			}
		}
		// The monsters come at the party's mean level, one up or down.
		int level = levels / units.size() + Util.randomInt(random, 3) - 1;
		battleTemplates = templateIds;
		for (int i = 0; i < templateIds.length; i++) {
			BattleUnit e = new BattleUnit(this, templateIds[i]);
			// Never below level 1: a party mean of 1 with a roll of -1 gives 0, raised to 1.
			BattleUnit.initUnit(e, level < 1 ? 1 : level);
			learnSkills(e);
			if (i < formationSize) {
				enemyUnits[i] = e;
				enemySlideX[i] = 80;
			} else {
				enemyReserve.addElement(e);
			}
		}
		fixedBattle = fixed;
		running = true;
		battlePhase = 0;
		aliveCount = 0;
		hasPending = true;
		battleLog = new BattleOrder();
		// The bottom panel is height - 260 on screens taller than 300, else 50, so a 320-high
		// screen gives 60.
		delay = canvas.getHeight() > 300 ? canvas.getHeight() - 260 : 50;
		headerPos = 0;
		background = battleBackground;
		rowHeight = 50;
		leftBonus = 0;
		rightBonus = 0;
		currentNode = null;
		rightUnit = null;
		leftHover = null;
		rightHover = null;
		items = null;
		wheelOpen = false;
		menuIndex = 0;
		animFrames = 0;
		shaking = false;
		audio.playTrack(2);
		state = 16;
	}

	// ===================== items, bag, shops, character screen =====================

	static boolean bagFromMenu;
	static Vector[] bagsByType;
	/**
	 * These field images load again for each new GameScreen, which means each new game and each
	 * load.
	 */
	Image background2 = Util.loadImage(null, "/ui/nametag.png");
	boolean bagInBattle;
	Image frameImage1 = Util.loadImage(null, "/ui/innerbg.png");
	Image frameImage2 = Util.loadImage(null, "/ui/innerrow.png");
	Image frameImage3 = Util.loadImage(null, "/ui/innerdot.png");
	Image itemIcons = Util.loadImage(null, "/ui/items.png");
	Image overlay = Util.loadImage(null, "/ui/picker.png");
	InventoryMenu selection;
	Image tabImages = Util.loadImage(null, "/ui/tabs.png");
	/** InventoryMenu as the NPC shop or the bag. */
	static final int INVENTORY_STATE = 220;
	/** The character screen. */
	static final int CHARACTER_STATE = 221;
	/** Choosing the party member for 给予装备 / 给予使用, over the bag. */
	static final int MEMBER_STATE = 222;
	private CharacterScreen characterScreen;
	private int characterReturnState;
	private int memberReturnState;
	private boolean memberUses;
	private int memberCursor;

	static Vector getRecordList(int typeIndex) {
		return bagsByType[typeIndex];
	}

	/** Usable types and the types named with 任务道具 or 材料 keep a count in effectValue. */
	private boolean isStackable(int detailId) {
		int typeIndex = ItemManager.getItemTypeIndex(detailId, this);
		String name = ItemManager.getTypeName(typeIndex);
		return ItemManager.isUsable(detailId, this) || name.indexOf("任务道具") != -1 || name.indexOf("材料") != -1;
	}

	/** Adds a copy of the item; a stackable one joins the entry of the same id. */
	void addItemToBag(ItemManager item) {
		Vector bag = getRecordList(ItemManager.getItemTypeIndex(item.effectType, this));
		// A stackable item adds its count to the held entry; any other item always gets its own
		// entry.
		if (isStackable(item.effectType)) {
			for (int i = 0; i < bag.size(); i++) {
				ItemManager held = (ItemManager) bag.elementAt(i);
				if (held.effectType == item.effectType) {
					held.effectValue += item.effectValue;
					return;
				}
			}
		}
		ItemManager copy = new ItemManager(this, item.effectType, item.effectValue);
		copy.effectTime = item.effectTime;
		// The stackedItems elements are shared with the source item, not copied.
		for (int i = 0; i < item.stackedItems.size(); i++) {
			copy.stackedItems.addElement(item.stackedItems.elementAt(i));
		}
		bag.addElement(copy);
	}

	void closeCharacterScreen() {
		state = characterReturnState;
		characterScreen.release();
		characterScreen = null;
	}

	ItemManager createItem(int detailId) {
		return new ItemManager(this, detailId, ItemManager.getUseCount(detailId, this));
	}

	/** 给予装备: choose the member who wears the bag's selected item. */
	void chooseMemberToEquip() {
		openMemberChoice(false);
	}

	/** 给予使用: choose the member the bag's selected item is used on. */
	void chooseMemberToUse() {
		openMemberChoice(true);
	}

	private void openMemberChoice(boolean uses) {
		memberUses = uses;
		memberCursor = 0;
		memberReturnState = state;
		state = MEMBER_STATE;
	}

	/** Takes the item out of its bag into its slot; the slot's old item goes back to the bag. */
	void equipItem(BattleUnit hero, ItemManager item) {
		int typeIndex = ItemManager.getItemTypeIndex(item.effectType, this);
		// The item leaves the bag before the old one returns, so the bag never holds both.
		getRecordList(typeIndex).removeElement(item);
		ItemManager old;
		if (ItemManager.isWearable(item.effectType, this)) {
			old = hero.equippedItem;
			hero.equippedItem = item;
		} else {
			int slot = BattleUnit.findSlot(hero, typeIndex);
			old = hero.items[slot];
			hero.items[slot] = item;
		}
		if (old != null) {
			getRecordList(ItemManager.getItemTypeIndex(old.effectType, this)).addElement(old);
		}
		BattleUnit.recalcStats(hero);
	}

	/** How many of the id the bag holds: the counts of stackables, else one per entry. */
	private int countItems(int id) {
		Vector bag = getRecordList(ItemManager.getItemTypeIndex(id, this));
		boolean stackable = isStackable(id);
		int n = 0;
		for (int i = 0; i < bag.size(); i++) {
			ItemManager held = (ItemManager) bag.elementAt(i);
			if (held.effectType == id) {
				// A stackable entry counts its effectValue; any other counts 1.
				n += stackable ? held.effectValue : 1;
			}
		}
		return n;
	}

	boolean hasEnoughItems(int id, int qty) {
		return countItems(id) >= qty;
	}

	boolean hasItemEffect(ItemManager item) {
		return ItemManager.getEffect(item.effectType, this) != null;
	}

	void removeItems(int id, int qty) {
		Vector bag = getRecordList(ItemManager.getItemTypeIndex(id, this));
		boolean stackable = isStackable(id);
		// The loop runs from the end so removals do not skip an entry, and it stops once qty is
		// covered.
		for (int i = bag.size() - 1; i >= 0 && qty > 0; i--) {
			ItemManager held = (ItemManager) bag.elementAt(i);
			if (held.effectType == id) {
				// Up to qty is taken per entry: asking 5 from stacks of 3 and then 4 empties and
				// removes the 4 and leaves the 3 with 2.
				int taken = stackable ? Math.min(qty, held.effectValue) : 1;
				held.effectValue -= taken;
				qty -= taken;
				if (!stackable || held.effectValue <= 0) {
					bag.removeElementAt(i);
				}
			}
		}
	}

	/** The shop's heal: every party member alive with full HP and mana. */
	void restoreUnitStats() {
		for (int i = 0; i < units.size(); i++) {
			BattleUnit u = (BattleUnit) units.elementAt(i);
			// This revives dead members as well.
			u.alive = true;
			u.hp = u.maxHp;
			u.mana = u.manaMax;
		}
	}

	void updateTask(ItemManager item) {
	}

	boolean paintItems(Graphics g) {
		switch (state) {
		case INVENTORY_STATE:
			selection.drawMenu(g);
			return true;
		case CHARACTER_STATE:
			characterScreen.paint(g);
			return true;
		case MEMBER_STATE:
			selection.drawMenu(g);
			drawMemberChoice(g);
			return true;
		}
		return false;
	}

	private void drawMemberChoice(Graphics g) {
		String[] rows = new String[units.size()];
		int w = 0;
		for (int i = 0; i < rows.length; i++) {
			BattleUnit u = (BattleUnit) units.elementAt(i);
			rows[i] = getTypeName(u) + " " + u.hp + "/" + u.maxHp;
			w = Math.max(w, GameCanvas.font.stringWidth(rows[i]));
		}
		w += 30;
		int h = rows.length * (GameCanvas.font.getHeight() + 4) + 8;
		drawMenu(g, rows, (canvas.getWidth() - w) / 2, (canvas.getHeight() - h) / 2, w, h, memberCursor);
	}

	boolean updateItems() {
		switch (state) {
		case CHARACTER_STATE:
			characterScreen.updateAnimation();
			return true;
		case INVENTORY_STATE:
		case MEMBER_STATE:
			return true;
		}
		return false;
	}

	boolean keyItems(int keyCode) {
		switch (state) {
		case INVENTORY_STATE:
			selection.handleKey(keyCode);
			return true;
		case CHARACTER_STATE:
			characterScreen.handleKey(keyCode);
			return true;
		case MEMBER_STATE:
			keyMemberChoice(keyCode);
			return true;
		}
		return false;
	}

	private void keyMemberChoice(int keyCode) {
		switch (keyCode) {
		case -1:
		case Canvas.KEY_NUM2:
			// Adding size - 1 wraps from the first member up to the last.
			memberCursor = (memberCursor + units.size() - 1) % units.size();
			return;
		case -2:
		case Canvas.KEY_NUM8:
			memberCursor = (memberCursor + 1) % units.size();
			return;
		case -7:
			state = memberReturnState;
			return;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			break;
		default:
			return;
		}
		BattleUnit u = (BattleUnit) units.elementAt(memberCursor);
		ItemManager item = selection.selectedItem;
		int typeIndex = ItemManager.getItemTypeIndex(item.effectType, this);
		// Each use takes one from the count, and the last use removes the entry. A wearable fits
		// only a member whose template's useWid is the item's type.
		if (memberUses) {
			ItemManager.applyEffect(item, this, u);
			if (--item.effectValue <= 0) {
				getRecordList(typeIndex).removeElement(item);
			}
		} else if (ItemManager.isWearable(item.effectType, this) && typeIndex != BattleUnit.monsterTemplates[u.templateIdx].useWid) {
			enterMessage(getTypeName(u) + "不能装备" + ItemManager.getName(item.effectType, this), null);
			return;
		} else {
			equipItem(u, item);
			enterMessage("已经装备完毕", null);
		}
		// the bag row under the cursor may be gone
		int size = getRecordList(typeIndex).size();
		if (selection.subItemIndex >= size) {
			selection.subItemIndex = size - 1;
		}
		// When the bag has become empty, the cursor goes to 0 and subMode back to 0.
		if (selection.subItemIndex < 0) {
			selection.subItemIndex = 0;
			selection.subMode = 0;
		}
		selection.wrappedLines = null;
		selection.clearSelection();
		state = memberReturnState;
		// A use from the battle bag costs the acting ally's turn.
		if (memberUses && bagInBattle) {
			spendTurn();
		}
	}

	/** In-game menu entry: the character screen on the first party member. */
	void openCharacterScreen() {
		showCharacterScreen((BattleUnit) units.elementAt(0));
	}

	/** The character screen on u; closeCharacterScreen returns to the state it was opened from. */
	void showCharacterScreen(BattleUnit u) {
		characterScreen = new CharacterScreen(this);
		characterScreen.hero = u;
		characterScreen.figure = BattleUnit.getSprite(u.templateIdx, this);
		characterReturnState = state;
		state = CHARACTER_STATE;
	}

	/** In-game menu entry: the bag (InventoryMenu with bagFromMenu). */
	void openBag() {
		bagFromMenu = true;
		bagInBattle = false;
		currentEvent = null;
		selection = new InventoryMenu(this, canvas, 0);
		selection.loadCategories();
		difficulty = 0;
		state = INVENTORY_STATE;
	}

	/** Shop event: InventoryMenu as an NPC shop for currentEvent. */
	void openNpcShop() {
		bagFromMenu = false;
		bagInBattle = false;
		selection = new InventoryMenu(this, canvas, 0);
		difficulty = 0;
		state = INVENTORY_STATE;
	}

	// ===================== forge =====================

	Image bgImage;
	int scrollOffset2;
	/** The forge (ForgeScreen, its page in ForgeScreen.screenType). */
	static final int FORGE_STATE = 230;
	/** Leaves the forge for the state it was opened from. */
	static void exitSubScreen() {
		popScreen();
	}
	void clearBuffers() {
		System.gc();
	}
	boolean paintForge(Graphics g) {
		if (state != FORGE_STATE) {
			return false;
		}
		drawScene(g);
		ForgeScreen.getInstance(this).paint(g);
		return true;
	}
	boolean updateForge() {
		if (state != FORGE_STATE) {
			return false;
		}
		ForgeScreen.getInstance(this).update();
		return true;
	}
	/** The instance is fetched for each key: back on the category page sets it to null. */
	boolean keyForge(int keyCode) {
		if (state != FORGE_STATE) {
			return false;
		}
		ForgeScreen.getInstance(this).handleKey(keyCode);
		return true;
	}
	/** Forge event or in-game menu entry: ForgeScreen on its category page. */
	void openForge() {
		ForgeScreen.getInstance(this);
		ForgeScreen.screenType = 1;
		// Pushed so that exitSubScreen pops back to the screen the forge came from.
		history.addElement(state + "@0");
		state = FORGE_STATE;
	}

	// ===================== paid shop =====================

	static int bonusLevel2;
	static boolean confirmed;
	static int difficultyLevel;
	static boolean lockpickLearned;
	boolean busy;
	int mode2;
	boolean noEncounters;
	int pendingCol;
	int pendingRow;
	boolean skillMenuOpen;
	/** The pay box of showPayConfirm; the callers put the state it returns to in selectedIndex. */
	static final int PAY_STATE = 240;
	/** The paid shop menu {"超級秘籍", "领取大礼包"}. */
	static final int SHOP_MENU_STATE = 241;
	private static String payText;
	/** Opens the pay box over the game: a paid feature asked for with its cost text. */
	static void showPayConfirm(String text) {
		payText = text;
		state = PAY_STATE;
	}
	/** Reads back the payment counters that SaveManager writes; opening creates a missing store, so its delete works. */
	static void loadShopCounters() {
		byte[] total = readCounter("totalSMS");
		byte[] sent = readCounter("nowSend");
		byte[] packs = readCounter("presentLing");
		if (total != null) {
			// Each counter is one unsigned byte, 0..255.
			ShopPanel.totalUnits = total[0] & 0xFF;
		}
		if (sent != null) {
			ShopPanel.sentCount = sent[0] & 0xFF;
		}
		if (packs != null) {
			// presentLing holds four claim flags, one byte each.
			ShopPanel.pack1Claimed = packs[0] != 0;
			ShopPanel.pack2Claimed = packs[1] != 0;
			ShopPanel.pack3Claimed = packs[2] != 0;
			ShopPanel.pack4Claimed = packs[3] != 0;
		}
	}
	private static byte[] readCounter(String name) {
		try {
			// With true, a missing store is created empty and then reads as null.
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name + GameCanvas.storePrefix, true);
			// Only record 1 is read.
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	boolean paintShop(Graphics g) {
		if (state != 83 && state != 84 && state != 113 && state != 114 && state != PAY_STATE && state != SHOP_MENU_STATE) {
			return false;
		}
		// Every shop screen except the waiting one (83) clears to black first.
		if (state != 83) {
			g.setColor(0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		if (state == 83) {
			ShopPanel.drawWaiting(g);
		} else if (state == 84) {
			ShopPanel.drawFeatureList(g, this);
		} else if (state == 113) {
			ShopPanel.drawTotalSpend(g, this);
		} else if (state == 114) {
			ShopPanel.drawClaimList(g, this);
		} else if (state == SHOP_MENU_STATE) {
			ShopPanel.drawMenu(g, this);
		} else {
			drawPayBox(g);
		}
		return true;
	}
	private void drawPayBox(Graphics g) {
		// The scene shows under the pay box only when one is loaded.
		if (mapImage != null) {
			render2(g);
		}
		drawBox(g, payText, "确认", "取消");
		drawCorners(g, true, true);
	}
	boolean updateShop() {
		return state == 83 || state == 84 || state == 113 || state == 114 || state == PAY_STATE || state == SHOP_MENU_STATE;
	}
	boolean keyShop(int keyCode) {
		if (state == 84) {
			ShopPanel.handleFeatureKeys(keyCode, this);
		} else if (state == 113) {
			ShopPanel.handleGiftKeys(keyCode, this);
		} else if (state == 114) {
			ShopPanel.handleClaimKeys(keyCode, this);
		} else if (state == SHOP_MENU_STATE) {
			ShopPanel.handleMenuKeys(keyCode, this);
		} else if (state == PAY_STATE) {
			payKey(keyCode);
		} else {
			return state == 83;
		}
		return true;
	}
	/**
	 * Yes asks the billing first; only a paid answer goes on, with battleActive set as after a yes: to the ShopPanel
	 * method of the flag that is set, else fire again to the screen that asked. Unpaid is no.
	 */
	private void payKey(int keyCode) {
		boolean yes = keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5;
		// Keys other than yes and back are ignored.
		if (!yes && keyCode != -7) {
			return;
		}
		// A yes goes to sendSms first; when it returns false the key is handled as no.
		if (yes && NetLoader.sendSms(canvas.midlet, canvas, payText, ShopPanel.unitPrice, 0, true, GameCanvas.storePrefix, "")) {
			ShopPanel.messageShown = false;
			battleActive = true;
			// The first flag that is set picks the paid feature; with none set, it counts as a
			// plain yes to the screen in selectedIndex.
			if (ShopPanel.skillsFull) {
				if (ShopPanel.advanceSkillUnlock(this)) {
					// A completed skill unlock opens all 25 skills and adds 1000 gold.
					for (int i = 0; i < unlockedSkills.length; i++) {
						unlockedSkills[i] = true;
					}
					gold += 1000;
				}
			} else if (ShopPanel.noEncounter) {
				ShopPanel.enableNoEncounter(this);
			} else if (ShopPanel.waitingSend) {
				ShopPanel.advanceSend(this);
			} else if (ShopPanel.targetHero != null) {
				ShopPanel.removeLevelCap(this);
			} else {
				state = selectedIndex;
				dispatchKey(-5);
			}
			return;
		}
		// No returns to the screen that asked, answers a pending pay event as unpaid, and clears
		// every pending flag.
		state = selectedIndex;
		if (ShopPanel.waitingSend) {
			sendEvent(pendingCol, pendingRow, currentEvent, false);
		}
		ShopPanel.skillsFull = false;
		ShopPanel.noEncounter = false;
		ShopPanel.waitingSend = false;
		ShopPanel.targetHero = null;
		ShopPanel.messageShown = false;
	}
	/** In-game menu entry: the paid shop menu (ShopPanel.drawMenu/handleMenuKeys). */
	void openShopMenu() {
		history.addElement(state + "@0");
		state = SHOP_MENU_STATE;
	}
}
