import java.util.*;
import javax.microedition.lcdui.*;

public class GameScreen implements Renderable {
	static int animTick;
	static Image arrowImage;
	static boolean assetsLoaded;
	static MusicPlayer audio;
	static Vector[] bagsByType;
	static Image barImage;
	static Image barImage2;
	static boolean battleActive;
	static int bonusLevel2;
	static Image buttonImage;
	static Image cachedImage;
	static GameCanvas canvas;
	static boolean confirmed;
	static int[] counts2;
	static Item currentEvent;
	static Image cursorImage;
	static Image cursorImage2;
	static boolean debugMode;
	static int difficulty;
	static int difficultyLevel;
	static boolean[] flags2;
	static boolean flagT;
	static int formationSize;
	static int frameCount;
	static int frameTick;
	static long gold;
	static Image healIcon;
	static Vector history;
	static Image iconGem;
	static Image iconGold;
	static Image[] icons;
	static Image iconSword;
	static GameScreen instance;
	static boolean lockpickLearned;
	static String message;
	static boolean musicOn;
	static Random random;
	static int reputation;
	static int saveIndex;
	static String[] saveNames;
	static int selectedIndex;
	static int speed;
	static int state;
	static boolean[] unlockedSkills;
	static void addProgress(int step, boolean last) {
	}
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
	static void drawClip(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
	}
	static void drawCorners(Graphics g, boolean left, boolean right) {
	}
	static void drawDamage(Graphics g, int value, int x, int y) {
	}
	static void drawFrame(Graphics g, int x, int y, int w, int h) {
	}
	static int drawGoldNumber(Graphics g, long value, int x, int y) {
		return 0;
	}
	static void drawLoading(Graphics g) {
	}
	static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline) {
	}
	static void drawScene(Graphics g) {
	}
	static void drawScrollBar(Graphics g, int x, int y, int index, int count, int height) {
	}
	static void drawSmallNumber(Graphics g, int value, int x, int y) {
	}
	static void drawStatBar(Graphics g, int x, int y, int current, int max) {
	}
	static void drawTintedRect(Graphics g, int x, int y, int w, int h, int argb) {
	}
	static void enterMessage(String question) {
	}
	static void enterMessage(String text, GameScreen unused) {
	}
	static void exitSubScreen() {
	}
	static BattleUnit findAvailableFighter(Vector pool, BattleUnit[] field, Vector effects) {
		return null;
	}
	static String getDateText() {
		return null;
	}
	static Vector getRecordList(int typeIndex) {
		return null;
	}
	static String getTimeText() {
		return null;
	}
	static void goBack() {
	}
	static int indexOfUnit(BattleUnit u, boolean ally) {
		return 0;
	}
	static void openMainMenu() {
	}
	static void paintBorder(Graphics g, int x, int y, int w, int h) {
	}
	static void paintFrame(Graphics g, int x, int y, int w, int h) {
	}
	static void paintPanel(Graphics g, int x, int y, int w, int h) {
	}
	static void popScreen() {
	}
	static void pushStateZero() {
	}
	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return false;
	}
	static void releaseTiles() {
	}
	static void resetKeys() {
	}
	static void runEvent(Item event) {
	}
	static void setBoxRanges(int id, String text) {
	}
	static void showPayConfirm(String text) {
	}
	static int snapToGridX(int v) {
		return 0;
	}
	static int snapToGridY(int v) {
		return 0;
	}
	static void updateMenuFrame(Graphics g) {
	}
	static void updateMenuFrame2() {
	}
	static void updateSplash() {
	}
	boolean active;
	int aliveCount;
	Vector allies;
	BattleUnit[] allyUnits;
	int animFrames;
	boolean autoDeploy;
	boolean autoMode;
	boolean autoSaveOn;
	Image background;
	Image background2;
	Image[] battleFrames;
	Decor battleLog;
	boolean battleStarted;
	Image bgImage;
	Vector bonuses;
	int bonusLeft;
	int bonusLevel;
	Vector bonusTypes;
	Vector bonusUnits;
	int[] buildings;
	boolean busy;
	int[][] castFrames;
	Image castImage;
	Vector choices;
	Vector choices2;
	int commandType;
	int counter;
	int[] counts;
	BattleUnit currentNode;
	int cursor;
	int cursorX;
	Vector deadUnits;
	int delay;
	String deletedEvents;
	int difficulty2;
	boolean dirty2;
	Vector drops;
	Vector drops2;
	Animation dustAnim;
	Vector effects;
	String enabledIds;
	BattleUnit[] enemyUnits;
	Vector eventList;
	String eventText;
	boolean fastMode;
	int[] flags;
	boolean flash;
	Image frameImage1;
	Image frameImage2;
	Image frameImage3;
	boolean hasPending;
	int headerPos;
	Actor2 hero;
	Animation hitAnim;
	Animation hitEffect;
	String hudText;
	int[] itemCounts;
	Image itemIcons;
	String[] itemNames;
	BattleUnit[] items;
	int leftBonus;
	BattleUnit leftHover;
	int leftUnitX;
	int leftUnitY;
	boolean loaded;
	Image mapImage;
	String markedIds;
	Image markerImage;
	int menuIndex;
	int mode2;
	Animation moveAnim;
	int moveCount;
	boolean needUpdate;
	boolean noEncounters;
	Image overlay;
	boolean paused;
	boolean pauseOnLoad;
	int pendingAction;
	int pendingCol;
	int pendingKey;
	int pendingRow;
	boolean quickCast;
	int rightBonus;
	BattleUnit rightHover;
	int[] rightOffsets;
	BattleUnit rightUnit;
	int rightUnitX;
	int rightUnitY;
	int rowHeight;
	boolean running;
	int scrollOffset2;
	InventoryMenu selection;
	Image shadowImage;
	boolean shaking;
	boolean skillMenuOpen;
	int slot;
	String[] subItems;
	Image tabImages;
	boolean targetEnemy;
	Vector units;
	void addItemToBag(ItemManager item) {
	}
	void advanceQuests() {
	}
	void boostMembers(int n) {
	}
	boolean canAct(BattleUnit u) {
		return false;
	}
	void clearBuffers() {
	}
	void closeItem() {
	}
	void closeState() {
	}
	ItemManager createTask(int detailId) {
		return null;
	}
	void deductGold() {
	}
	void drawMenu(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
	}
	void drawUnitInfo(Graphics g, BattleUnit u, int side) {
	}
	void enterScene(int sceneId, int x, int y, int facing) {
	}
	void enterShopMenu() {
	}
	void enterTaskMenu() {
	}
	void equipItem(BattleUnit hero, ItemManager item) {
	}
	Animation getAnimation(Actor2 a) {
		return null;
	}
	BattleController getPanel() {
		return null;
	}
	String getTypeName(BattleUnit u) {
		return null;
	}
	void handleKeyRelease(int keyCode) {
	}
	boolean hasActiveUnit(boolean ally) {
		return false;
	}
	boolean hasEnoughItems(int id, int qty) {
		return false;
	}
	boolean hasItemEffect(ItemManager item) {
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
	void processQueue() {
	}
	void refreshFormation() {
	}
	void refreshHud(String text) {
	}
	void releaseResources(boolean all) {
	}
	void removeItems(int id, int qty) {
	}
	void render2(Graphics g) {
	}
	void restoreScene() {
	}
	void restoreUnitStats() {
	}
	void sendEvent(int col, int row, Item event, boolean paid) {
	}
	void setBlinkPosition(int x, int y) {
	}
	void settleBattle() {
	}
	void spawnWalker(int id, int x, int y, int facing, int extra) {
	}
	void updateTask(ItemManager item) {
	}
	public void onShow() {
	}
	public void paint(Graphics g) {
	}
	public void update() {
	}
	public void keyPressed(int keyCode) {
	}
	public void keyReleased(int keyCode) {
	}
	public void release() {
	}
}
