import java.util.*;
import javax.microedition.lcdui.*;

public class GameScreen implements Renderable {

	// ===================== core: loop dispatch, dialogs, shared drawing (issue 2) =====================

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
	static boolean debugMode;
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

	static void addProgress(int step, boolean last) {
		if (state != 15) {
			stateBeforeLoading = state;
			progress = 0;
			state = 15;
		}
		progress += step;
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
		int done = barW * Math.min(progress, 30) / 30;
		g.setColor(0x806040);
		g.drawRect(20, h / 2 - 5, barW, 10);
		g.setColor(0xE0C080);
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
		if (++splashTicks >= 20) {
			splashTicks = 0;
			state = 8;
		}
	}

	static void updateMenuFrame2() {
		if (++splashTicks >= 20) {
			splashTicks = 0;
			MainScreen.returnToIntro();
		}
	}

	static void drawClip(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		if (img == null) {
			return;
		}
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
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
		drawOutlinedText(g, String.valueOf(value), x, y, value < 0 ? 0x40FF40 : 0xFF4040, 0);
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
		return GameCanvas.font.stringWidth(s);
	}

	static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline) {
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
			g.fillRect(x, y, 100 * Math.min(current, max) / max, 6);
		}
	}

	static void drawTintedRect(Graphics g, int x, int y, int w, int h, int argb) {
		if ((argb >>> 24) == 0 || w <= 0 || h <= 0) {
			return;
		}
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
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	static String getTimeText() {
		Calendar c = Calendar.getInstance();
		int m = c.get(Calendar.MINUTE);
		return c.get(Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m;
	}

	static void goBack() {
		popScreen();
	}

	static void popScreen() {
		if (history.isEmpty()) {
			return;
		}
		String top = (String) history.lastElement();
		history.removeElementAt(history.size() - 1);
		state = Integer.parseInt(top.substring(0, top.indexOf('@')));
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
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static void resetKeys() {
		pressedKey = NO_KEY;
		heldKey = NO_KEY;
	}

	void drawMenu(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
		paintFrame(g, x, y, w, h);
		int fh = GameCanvas.font.getHeight();
		for (int i = 0; i < items.length; i++) {
			int rowY = y + 5 + i * (fh + 4);
			if (i == selected) {
				g.setColor(0xB8885D);
				g.fillRect(x + 4, rowY - 1, w - 8, fh + 2);
			}
			g.setColor(0x5A2F32);
			g.drawString(items[i], x + w / 2, rowY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	void handleKeyRelease(int keyCode) {
		if (heldKey == keyCode) {
			heldKey = NO_KEY;
		}
	}

	public void onShow() {
		resetKeys();
	}

	public void paint(Graphics g) {
		g.setFont(GameCanvas.font);
		if (state == 15) {
			drawLoading(g);
		} else if (!paintBattle(g) && !paintItems(g) && !paintForge(g) && !paintShop(g) && !paintScene(g)) {
			g.setColor(0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		if (dialogText != null) {
			drawDialog(g);
		}
	}

	private static void drawDialog(Graphics g) {
		int w = canvas.getWidth();
		int fh = GameCanvas.font.getHeight();
		String[] lines = Util.wrapText(dialogText, w - 40);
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
		if (dialogAsk) {
			g.drawString("是", 20, by, Graphics.TOP | Graphics.LEFT);
			g.drawString("否", w - 20, by, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString("确定", w / 2, by, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void update() {
		animTick++;
		int k = pressedKey;
		pressedKey = NO_KEY;
		if (k == NO_KEY && state == 72 && heldKey != NO_KEY && dialogText == null) {
			k = heldKey;
		}
		if (k != NO_KEY) {
			if (dialogText != null) {
				boolean ask = dialogAsk;
				if (!ask || k == -7 || k == -6 || k == -5 || k == Canvas.KEY_NUM5) {
					dialogText = null;
					heldKey = NO_KEY;
				}
				if (ask && (k == -6 || k == -5 || k == Canvas.KEY_NUM5)) {
					battleActive = true;
					dispatchKey(-5);
				}
			} else {
				dispatchKey(k);
			}
		}
		if (!updateBattle() && !updateItems() && !updateForge() && !updateShop()) {
			updateScene();
		}
	}

	/** Hands a key to the screen of the current state. */
	void dispatchKey(int k) {
		if (!keyBattle(k) && !keyItems(k) && !keyForge(k) && !keyShop(k)) {
			keyScene(k);
		}
	}

	public void keyPressed(int keyCode) {
		pressedKey = keyCode;
		heldKey = keyCode;
	}

	public void keyReleased(int keyCode) {
		if (heldKey == keyCode) {
			heldKey = NO_KEY;
		}
	}

	public void release() {
		dialogText = null;
		resetKeys();
	}
	// ===================== end of core =====================

	// ===================== scene, in-game menu, save and load, world map (issue 3) =====================

	static int[] counts2;
	static Item currentEvent;
	static boolean[] flags2;
	static boolean flagT;
	static long gold;
	static boolean musicOn;
	static int reputation;
	static int speed;
	static boolean[] unlockedSkills;
	boolean active;
	boolean autoMode;
	boolean autoSaveOn;
	Vector bonuses;
	int bonusLevel;
	Vector choices;
	Vector choices2;
	int counter;
	int cursorX;
	Vector deadUnits;
	String deletedEvents;
	int difficulty2;
	Vector drops2;
	String enabledIds;
	String eventText;
	boolean fastMode;
	int[] flags;
	Actor2 hero;
	String hudText;
	boolean loaded;
	Image mapImage;
	String markedIds;
	int moveCount;
	boolean needUpdate;
	boolean paused;
	boolean pauseOnLoad;
	Vector units;
	static void drawScene(Graphics g) {
	}
	static void openMainMenu() {
	}
	static void pushStateZero() {
	}
	static void releaseTiles() {
	}
	static void runEvent(Item event) {
	}
	static void setBoxRanges(int id, String text) {
	}
	static int snapToGridX(int v) {
		return 0;
	}
	static int snapToGridY(int v) {
		return 0;
	}
	void advanceQuests() {
	}
	void enterScene(int sceneId, int x, int y, int facing) {
	}
	Animation getAnimation(Actor2 a) {
		return null;
	}
	void processQueue() {
	}
	void refreshHud(String text) {
	}
	void releaseResources(boolean all) {
	}
	void render2(Graphics g) {
	}
	void restoreScene() {
	}
	void sendEvent(int col, int row, Item event, boolean paid) {
	}
	void setBlinkPosition(int x, int y) {
	}
	void spawnWalker(int id, int x, int y, int facing, int extra) {
	}
	// Scene hooks, called by the core dispatch: true when the current state is theirs.
	boolean paintScene(Graphics g) {
		return false;
	}
	boolean updateScene() {
		return false;
	}
	boolean keyScene(int keyCode) {
		return false;
	}
	/** The walking state of the scene; the battle and the screens opened from it return here. */
	static final int SCENE_STATE = 200;
	/** The in-game menu. */
	static final int MENU_STATE = 201;
	/** Constructor work for a new game (GameCanvas, nextState 0). */
	void startNewGame() {
	}
	/** Rebuilds the game from slot saveIndex (GameCanvas, nextState 10). */
	void loadGame() {
	}
	// ===================== end of scene =====================

	// ===================== battle (issue 4) =====================

	static int formationSize;
	int aliveCount;
	Vector allies;
	BattleUnit[] allyUnits;
	int animFrames;
	boolean autoDeploy;
	Image background;
	Image[] battleFrames;
	Decor battleLog;
	int bonusLeft;
	Vector bonusTypes;
	Vector bonusUnits;
	int[] buildings;
	int[][] castFrames;
	Image castImage;
	int commandType;
	int[] counts;
	BattleUnit currentNode;
	int cursor;
	int delay;
	boolean dirty2;
	Vector drops;
	Animation dustAnim;
	Vector effects;
	BattleUnit[] enemyUnits;
	Vector eventList;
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
	static void applyEffect(BattleUnit u, StatusEffect e) {
	}
	static int calcDamageOf(BattleUnit attacker, int amount, BattleUnit target) {
		return 0;
	}
	static int computeCost(BattleUnit u, int level) {
		return 0;
	}
	static int countOwned(BattleUnit u) {
		return 0;
	}
	static int countValidSlots(BattleUnit u) {
		return 0;
	}
	static BattleUnit findAvailableFighter(Vector pool, BattleUnit[] field, Vector effects) {
		return null;
	}
	static int indexOfUnit(BattleUnit u, boolean ally) {
		return 0;
	}
	void boostMembers(int n) {
	}
	boolean canAct(BattleUnit u) {
		return false;
	}
	void closeState() {
	}
	void deductGold() {
	}
	void drawUnitInfo(Graphics g, BattleUnit u, int side) {
	}
	BattleController getPanel() {
		return null;
	}
	String getTypeName(BattleUnit u) {
		return null;
	}
	boolean hasActiveUnit(boolean ally) {
		return false;
	}
	void levelUp() {
	}
	void logMessage(String line) {
	}
	void openItem(BattleUnit u) {
	}
	void openStateSeventyFour() {
	}
	void openStateSeventyFourDirect() {
	}
	void refreshFormation() {
	}
	void settleBattle() {
	}
	boolean paintBattle(Graphics g) {
		return false;
	}
	boolean updateBattle() {
		return false;
	}
	boolean keyBattle(int keyCode) {
		return false;
	}
	/** Random encounter (fixed false) or fight event (fixed true) with these monster templates. */
	void startBattle(int[] templateIds, boolean fixed) {
	}
	// ===================== end of battle =====================

	// ===================== items, bag, shops, character screen (issue 5) =====================

	static boolean assetsLoaded;
	static Vector[] bagsByType;
	Image background2;
	boolean battleStarted;
	Image frameImage1;
	Image frameImage2;
	Image frameImage3;
	Image itemIcons;
	Image overlay;
	InventoryMenu selection;
	Image tabImages;
	static Vector getRecordList(int typeIndex) {
		return null;
	}
	void addItemToBag(ItemManager item) {
	}
	void closeItem() {
	}
	ItemManager createTask(int detailId) {
		return null;
	}
	void enterShopMenu() {
	}
	void enterTaskMenu() {
	}
	void equipItem(BattleUnit hero, ItemManager item) {
	}
	boolean hasEnoughItems(int id, int qty) {
		return false;
	}
	boolean hasItemEffect(ItemManager item) {
		return false;
	}
	void removeItems(int id, int qty) {
	}
	void restoreUnitStats() {
	}
	void updateTask(ItemManager item) {
	}
	boolean paintItems(Graphics g) {
		return false;
	}
	boolean updateItems() {
		return false;
	}
	boolean keyItems(int keyCode) {
		return false;
	}
	/** In-game menu entry: the character screen on the first party member. */
	void openCharacterScreen() {
	}
	/** In-game menu entry: the bag (InventoryMenu with assetsLoaded). */
	void openBag() {
	}
	/** Shop event: InventoryMenu as an NPC shop for currentEvent. */
	void openNpcShop() {
	}
	// ===================== end of items =====================

	// ===================== forge (issue 6) =====================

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
		history.addElement(state + "@0");
		state = FORGE_STATE;
	}
	// ===================== end of forge =====================

	// ===================== paid shop (issue 7) =====================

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
	static void showPayConfirm(String text) {
	}
	boolean paintShop(Graphics g) {
		return false;
	}
	boolean updateShop() {
		return false;
	}
	boolean keyShop(int keyCode) {
		return false;
	}
	/** In-game menu entry: the paid shop menu (ShopPanel.drawMenu/handleMenuKeys). */
	void openShopMenu() {
	}
	// ===================== end of shop =====================

}
