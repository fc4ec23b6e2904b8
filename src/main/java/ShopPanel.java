/*
 * Runs the game's SMS-paid shop: it holds the key handlers and draw routines for a two-entry menu,
 * a six-entry feature list and the gift-pack panels, plus the payment flows that unlock perks. All
 * state is static and shared. selectedIndex is the one cursor for every panel, and sentCount,
 * smsCount, savedState and totalUnits carry a purchase across repeated calls. A prompt method such
 * as showLevelCap or showSkillsFull sets smsCount and savedState and opens a confirm dialog; each
 * later advance call counts one sent message and, once sentCount reaches smsCount, applies the
 * reward and returns to savedState. Single-message purchases call NetLoader.sendSms directly and
 * save only on success, and loadSettings reads back persisted flags stored under keys prefixed by
 * GameCanvas.storePrefix.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shop / payment panel controller for GameScreen.
 * Handles all SMS-based pay panels: service fees, skill unlock, level cap,
 * gold purchase, training points, lockpick unlock, no-encounter, etc.
 */
public final class ShopPanel {

    // =====================================================================
    //  Fields
    // =====================================================================
    static int unitPrice = 2;          // Cost per SMS message (yuan)
    /**
     * Suffix of the persisted marker key "jqid"+jqCount. loadSettings resets it to 0, and
     * advanceSend increments it after writing a marker, so the next paid trigger checks a fresh
     * key.
     */
    static int jqCount = 0;            // Service transaction counter
    /**
     * Set to true just before every showPayConfirm call in this class; nothing here reads it or
     * clears it.
     */
    static boolean messageShown = false;
    /**
     * Appended after a "&" separator to the end of the text that buildCostText produces for the
     * confirm dialogs.
     */
    static String smsFeeNotice = "需支付信息费1元，需发送1条，1元/条（不含通信费），是否确定？";
    static boolean gateClosed = false;

    /**
     * Written by showLevelCap, showSkillsFull and enableNoEncounter, and also copied into
     * GameScreen.selectedIndex after a dialog opens; the final branch of each advance method
     * switches GameScreen.state back to it.
     */
    private static int savedState = 0;     // Game state restored after the SMS flow
    static boolean fightLock = false;
    /**
     * Cleared on entry to advanceSend and set again only when another message of the current
     * purchase is still needed.
     */
    static boolean waitingSend = false;
    static boolean pendingRefresh = false;
    /**
     * One cursor shared by the menu, feature, gift and claim panels; back key -7 resets it to 0 on
     * every panel. The claim panel and drawClaimList read the index left by the gift panel to know
     * which pack was opened, and the claim panel's scroll keys leave it unchanged.
     */
    private static int selectedIndex = 0;
    static int pendingKey = -1;
    /**
     * Set by showLevelCap and cleared to null when removeLevelCap or enableNoEncounter finishes a
     * purchase.
     */
    static BattleUnit targetHero = null;
    static boolean inShop = false;

    // Gift pack titles
    private static String[] packTitles = {"6元大礼包", "12元大礼包", "18元大礼包"};
    // Gift pack contents
    private static String[] packContents = {
        "送#回魂丹/X1&#碧玉丸/X5&#小颗玄铁石/X3&#小颗神行石/X3&#小颗磐龙石/X3&#小颗光芒石/X3&#小颗汇灵石/X3",
        "送#回魂丹/X3&#碧玉丸/X8&#大颗玄铁石/X5&#大颗磐龙石/X5&#大颗神行石/X5&#大颗光芒石/X5&#大颗汇灵石/X5",
        "送#回魂丹/X3&#碧玉丸/X8&#大颗玄铁石/X8&#大颗磐龙石/X8&#大颗神行石/X8&#大颗光芒石/X8&#大颗汇灵石/X8&#【日月神刀】/&物理攻击加200、可锻造99次&#【飞雪神剑】/&物理攻击加200、可锻造99次&#【鬼泣龙鞭】/&物理攻击加、200可锻造99次"
    };
    // Main menu options
    private static String[] menuItems = {"超級秘籍", "领取大礼包"};
    // Feature menu options
    private static String[] featureItems = {"兑换金钱", "修炼点数", "等级提升", "学习开锁", "双倍金钱", "双倍经验"};
    static boolean featureEnabled = false;
    /**
     * Count of messages recorded as sent. Total spend is unitPrice*totalUnits, so with unitPrice 2
     * the 6, 12 and 18 pack thresholds need 3, 6 and 9 messages.
     */
    static int totalUnits = 0;
    /**
     * Number of messages the current purchase needs, set to budget/unitPrice and forced to at
     * least 1; with the defaults that is 2/2 = 1.
     */
    private static int smsCount = 1;
    /**
     * Messages sent so far in the current purchase; the advance methods subtract smsCount when a
     * purchase completes and floor the result at 0.
     */
    static int sentCount = 0;
    private static int budget = 2;
    /**
     * Set once a pack is handed out so it cannot be claimed twice; nothing in this class resets
     * these flags.
     */
    static boolean pack1Claimed = false;
    static boolean pack2Claimed = false;
    static boolean pack3Claimed = false;
    static boolean pack4Claimed = false;
    /**
     * Leading text of the dialog that advanceSend reopens between messages; nothing in this class
     * assigns it a non-empty value.
     */
    private static String messagePrefix = "";
    /**
     * Appended after a two-digit "##NN" tag to form the code string passed to sendSms; each
     * purchase uses its own NN.
     */
    private static String payCode = "01";
    /**
     * Filled by handleGiftKeys just before it switches to state 114. drawClaimList reads its
     * length, so it must be set before that panel is drawn.
     */
    private static String[] wrappedLines;

    // Skill unlock panel
    static boolean skillsFull = false;

    // Lockpick panel
    static boolean lockpickUnlocked = false;
    static boolean spareFlag = false;

    // No-encounter shop
    static boolean noEncounter = false;

    // =====================================================================
    //  Lifecycle
    // =====================================================================

    /** Persist marker to avoid duplicate service charges per trigger. */
    static void activateByPayment(GameScreen gs, int fee) {
        // If the marker for the current jqCount is already stored as "true", the pending event is
        // replayed as paid without sending another message.
        String markerKey = String.valueOf(GameCanvas.storePrefix) + "jqid" + jqCount;
        String saved = Util.loadString(markerKey);
        if (saved != null && saved.equals("true")) {
            gs.sendEvent(gs.pendingCol, gs.pendingRow, GameScreen.currentEvent, true);
            return;
        }
        int prevState = GameScreen.state;
        // State 83 is held only while the blocking sendSms call runs. Afterwards the saved local
        // is assigned and then overwritten, so the state that remains is savedState, the value
        // last stored by a prompt method.
        GameScreen.state = 83;
        boolean ok = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "发送信息永久激活游戏，", fee, 0, true, GameCanvas.storePrefix, "##01" + payCode);
        GameScreen.state = prevState;
        GameScreen.state = savedState;
        if (ok) {
            // The marker is written under the same key that was checked above, so a later call
            // with the same jqCount skips payment. jqCount is not advanced here.
            Util.saveString(String.valueOf(GameCanvas.storePrefix) + "jqid" + jqCount, "true");
            gs.sendEvent(gs.pendingCol, gs.pendingRow, GameScreen.currentEvent, true);
        } else {
            // A failed or declined send still replays the event, with false, so the event code
            // takes its unpaid branch.
            gs.sendEvent(gs.pendingCol, gs.pendingRow, GameScreen.currentEvent, false);
        }
    }

    static void drawWaiting(Graphics g) {
        // The box is half the screen wide and 30 px tall, centred on both axes; on a 240-wide
        // screen boxW is 120 and boxX is 60.
        int boxW = ((Canvas)GameScreen.canvas).getWidth() >> 1;
        int boxH = 30;
        int boxX = (((Canvas)GameScreen.canvas).getWidth() - boxW) >> 1;
        int boxY = (((Canvas)GameScreen.canvas).getHeight() - boxH) >> 1;
        GameScreen.paintBorder(g, boxX, boxY, boxW, boxH);
        // The caller's colour is saved and restored, so drawing the white (0xFFFFFF) text leaves
        // the Graphics colour unchanged.
        int oldColor = g.getColor();
        g.setColor(16777215);
        int fh = GameCanvas.font.getHeight();
        // The text is centred by subtracting its width and the font height from the canvas size;
        // anchor 0 is taken by MIDP as TOP|LEFT.
        g.drawString("请稍等..", (((Canvas)GameScreen.canvas).getWidth() - GameCanvas.font.stringWidth("请稍等..")) >> 1, (((Canvas)GameScreen.canvas).getHeight() - fh) >> 1, 0);
        g.setColor(oldColor);
    }

    /** Load persisted shop settings (difficulty, bonuses, battle flags). */
    static void loadSettings() {
        // jqCount restarts at 0 on every load, so marker keys are checked again from "jqid0"
        // upward.
        jqCount = 0;
        String value;
        // Missing or empty values are skipped. "jyfb" feeds difficultyLevel and "jqfb" feeds
        // bonusLevel2, the same keys the feature panel writes; non-numeric stored text would make
        // Integer.parseInt throw NumberFormatException.
        if ((value = Util.loadString(String.valueOf(GameCanvas.storePrefix) + "jyfb")) != null && !value.equals("")) {
            GameScreen.difficultyLevel = Integer.parseInt(value);
        }
        if ((value = Util.loadString(String.valueOf(GameCanvas.storePrefix) + "jqfb")) != null && !value.equals("")) {
            GameScreen.bonusLevel2 = Integer.parseInt(value);
        }
        // Only the exact value "1" sets a flag; any other value leaves the current flag as it is
        // rather than clearing it.
        if ((value = Util.loadString(String.valueOf(GameCanvas.storePrefix) + "battle")) != null && !value.equals("")) {
            if (value.equals("1")) {
                GameScreen.instance.noEncounters = true;
            }
        }
        if ((value = Util.loadString(String.valueOf(GameCanvas.storePrefix) + "key")) != null && !value.equals("")) {
            if (value.equals("1")) {
                GameScreen.lockpickLearned = true;
            }
        }
        // "lu" is the key removeLevelCap writes with "1", so a completed level-cap purchase
        // restores gs.busy on the next load.
        if ((value = Util.loadString(String.valueOf(GameCanvas.storePrefix) + "lu")) != null && !value.equals("")) {
            if (value.equals("1")) {
                GameScreen.instance.busy = true;
            }
        }
    }

    // =====================================================================
    //  Key handlers (public - called from GameScreen delegation)
    // =====================================================================

    /** Gift packs claim panel (state 114) */
    static void handleClaimKeys(int key, GameScreen gs) {
        // Key codes 50, 52, 53, 54 and 56 are Canvas KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and
        // KEY_NUM8. Here 53, -5 and -6 confirm, and -7 goes back.
        switch (key) {
            case -7:
                GameScreen.goBack();
                selectedIndex = 0;
                return;
            case -6:
            case -5:
            case 53: {
                switch (selectedIndex) {
                    case 0:
                        // Spend is derived as unitPrice*totalUnits; with unitPrice 2 and
                        // totalUnits 3 this gives 6 >= 6, so pack 1 opens, while totalUnits 2
                        // gives 4 and shows the shortfall message.
                        if (unitPrice * totalUnits >= 6) {
                            if (!pack1Claimed) {
                                // Item 406 takes its count from ItemManager.getUseCount, and ids
                                // 100 through 104 are added three each; a byte loop variable is
                                // enough because the ids stay below 128.
                                gs.addItemToBag(new ItemManager(gs, 406, ItemManager.getUseCount(406, gs)));
                                gs.addItemToBag(new ItemManager(gs, 408, 5));
                                for (byte id = 100; id <= 104; ++id) {
                                    gs.addItemToBag(new ItemManager(gs, id, 3));
                                }
                                pack1Claimed = true;
                                GameScreen.enterMessage("成功领取！", (GameScreen)null);
                                // The SaveManager is built first, then the static savePresentLing
                                // call runs, and then the full save writes the new bag, so the
                                // claimed flag and the items are stored together.
                                SaveManager sm1 = new SaveManager(gs, GameScreen.canvas);
                                SaveManager.savePresentLing();
                                sm1.save(false);
                            } else {
                                GameScreen.enterMessage("#6元大礼包/已经领取：）", (GameScreen)null);
                            }
                        } else {
                            GameScreen.enterMessage("您的消费总额不足#6/元！", (GameScreen)null);
                        }
                        return;
                    case 1:
                        if (unitPrice * totalUnits >= 12) {
                            if (!pack2Claimed) {
                                gs.addItemToBag(new ItemManager(gs, 406, 3));
                                gs.addItemToBag(new ItemManager(gs, 408, 8));
                                for (byte id = 105; id <= 109; ++id) {
                                    gs.addItemToBag(new ItemManager(gs, id, 5));
                                }
                                pack2Claimed = true;
                                GameScreen.enterMessage("成功领取！", (GameScreen)null);
                                SaveManager sm2 = new SaveManager(gs, GameScreen.canvas);
                                SaveManager.savePresentLing();
                                sm2.save(false);
                            } else {
                                GameScreen.enterMessage("#12元大礼包/已经领取：）", (GameScreen)null);
                            }
                        } else {
                            GameScreen.enterMessage("您的消费总额不足#12/元！", (GameScreen)null);
                        }
                        return;
                    case 2:
                        if (unitPrice * totalUnits >= 18) {
                            if (!pack3Claimed) {
                                gs.addItemToBag(new ItemManager(gs, 406, 3));
                                gs.addItemToBag(new ItemManager(gs, 408, 8));
                                for (byte id = 105; id <= 109; ++id) {
                                    gs.addItemToBag(new ItemManager(gs, id, 8));
                                }
                                gs.addItemToBag(new ItemManager(gs, 10, 60));
                                gs.addItemToBag(new ItemManager(gs, 211, 60));
                                gs.addItemToBag(new ItemManager(gs, 311, 60));
                                pack3Claimed = true;
                                GameScreen.enterMessage("成功领取！", (GameScreen)null);
                                SaveManager sm3 = new SaveManager(gs, GameScreen.canvas);
                                SaveManager.savePresentLing();
                                sm3.save(false);
                            } else {
                                GameScreen.enterMessage("#18元大礼包/已经领取：）", (GameScreen)null);
                            }
                        } else {
                            GameScreen.enterMessage("您的消费总额不足#18/元！", (GameScreen)null);
                        }
                }
                return;
            }
            // Down and up keys only move MainScreen.scrollOffset; drawClaimList applies it only
            // when the wrapped text is taller than the box.
            case -4:
            case -2:
            case 54:
            case 56: {
                MainScreen.scrollOffset++;
                return;
            }
            case -3:
            case -1:
            case 50:
            case 52: {
                MainScreen.scrollOffset--;
                return;
            }
        }
    }

    /** Gift packs preview panel (state 113) */
    static void handleGiftKeys(int key, GameScreen gs) {
        switch (key) {
            case -7:
                GameScreen.goBack();
                selectedIndex = 0;
                return;
            case -6:
            case -5:
            case 53: {
                // The current state is pushed to GameScreen.history as "state@0" before switching,
                // the same form handleMenuKeys and returnToMenu push.
                String entry = GameScreen.state + "@0";
                GameScreen.history.addElement(entry);
                // The chosen pack text plus the claim hint is wrapped to the screen width minus
                // 60, narrower than drawClaimList's box at width minus 20, which leaves side
                // margins for the text.
                wrappedLines = Util.wrapText(packContents[selectedIndex] + "&按#确定/键领取！", ((Canvas)GameScreen.canvas).getWidth() - 60);
                GameScreen.state = 114;
                // Scrolling restarts at the top for each newly opened pack.
                MainScreen.scrollOffset = 0;
                return;
            }
            case -4:
            case -2:
            case 54:
            case 56: {
                // The cursor wraps around: with three titles, moving down from index 2 gives 0,
                // and moving up from 0 gives 2.
                if (++selectedIndex >= packTitles.length) {
                    selectedIndex = 0;
                }
                return;
            }
            case -3:
            case -1:
            case 50:
            case 52: {
                if (--selectedIndex < 0) {
                    selectedIndex = packTitles.length - 1;
                }
                return;
            }
        }
    }

    /** Main super menu: 超級秘籍 / 领取大礼包 */
    static void handleMenuKeys(int key, GameScreen gs) {
        switch (key) {
            case -7:
                GameScreen.goBack();
                selectedIndex = 0;
                return;
            case -6:
            case -5:
            case 53: {
                String entry = GameScreen.state + "@0";
                GameScreen.history.addElement(entry);
                switch (selectedIndex) {
                    case 0: {
                        // Choosing the first entry opens the feature panel (state 84) and resets
                        // gs.mode2; the second opens the gift-pack selection (state 113).
                        GameScreen.state = 84;
                        gs.mode2 = 0;
                        return;
                    }
                    case 1: {
                        GameScreen.state = 113;
                        return;
                    }
                    default:
                        return;
                }
            }
            // This menu navigates only on -2/56 and -1/50, whereas the other panels also accept
            // -4/54 and -3/52.
            case -2:
            case 56: {
                if (++selectedIndex >= menuItems.length) {
                    selectedIndex = 0;
                }
                return;
            }
            case -1:
            case 50: {
                if (--selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                }
                return;
            }
        }
    }

    /** Feature panel: 兑换金钱 / 修炼点数 / 等级提升 / 学习开锁 / 双倍金钱 / 双倍经验 (state 84) */
    static void handleFeatureKeys(int key, GameScreen gs) {
        switch (key) {
            case -7:
                GameScreen.goBack();
                selectedIndex = 0;
                return;
            case -6:
            case -5:
            case 53: {
                boolean paid = false;
                switch (selectedIndex) {
                    case 0: {
                        // This is a one-message purchase: 4000 gold is added and the game saved
                        // only when sendSms returns true; on false the panel simply stays open.
                        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "兑换4000金币，", 2, 0, true, GameCanvas.storePrefix, "##06" + payCode)) {
                            GameScreen.gold += 4000L;
                            SaveManager sm = new SaveManager(gs, GameScreen.canvas);
                            sm.save(false);
                            GameScreen.enterMessage("增加4000金币！自动保存完毕", (GameScreen)null);
                        }
                        break;
                    }
                    case 1: {
                        buyTrainingPoints(gs);
                        return;
                    }
                    case 2: {
                        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "队伍中人物连升3级，", 2, 0, true, GameCanvas.storePrefix, "##15" + payCode)) {
                            // levelUp is called three times, then every unit in gs.units has alive
                            // set to true before saving.
                            for (int times = 0; times < 3; ++times) {
                                gs.levelUp();
                            }
                            int unitCount = gs.units.size();
                            for (int idx = 0; idx < unitCount; ++idx) {
                                BattleUnit unit = (BattleUnit)gs.units.elementAt(idx);
                                unit.alive = true;
                            }
                            SaveManager sm;
                            (sm = new SaveManager(gs, GameScreen.canvas)).save(false);
                            GameScreen.enterMessage("等级已经全部提升！自动保存完毕", (GameScreen)null);
                        }
                        break;
                    }
                    case 3: {
                        // The flag is checked before unlockLockpick is reached, so an already
                        // learned skill is not charged again.
                        if (GameScreen.lockpickLearned) {
                            GameScreen.enterMessage("已经开启开锁技能，无需重复开启", (GameScreen)null);
                            return;
                        }
                        unlockLockpick(gs);
                        return;
                    }
                    case 4: {
                        // bonusLevel2 counts up by one per purchase until it reaches 2. From 1,
                        // the prompt shows 1+1=2, and after payment 2 is stored under "jqfb" for
                        // loadSettings.
                        if (GameScreen.bonusLevel2 >= 2) {
                            GameScreen.enterMessage("双倍金钱已开启", (GameScreen)null);
                            return;
                        }
                        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "开启战斗胜利后获得的金币翻" + (GameScreen.bonusLevel2 + 1) + "倍，", 2, 0, true, GameCanvas.storePrefix, "##14" + payCode)) {
                            ++GameScreen.bonusLevel2;
                            Util.saveString(String.valueOf(GameCanvas.storePrefix) + "jqfb", "" + GameScreen.bonusLevel2);
                            GameScreen.enterMessage("已经开启金币翻" + GameScreen.bonusLevel2 + "倍！自动保存完毕", (GameScreen)null);
                        }
                        break;
                    }
                    case 5: {
                        // difficultyLevel follows the same scheme under "jyfb": the prompt shows
                        // the next level, and after payment the new value is saved and reported.
                        if (GameScreen.difficultyLevel >= 2) {
                            GameScreen.enterMessage("双倍经验已开启", (GameScreen)null);
                            return;
                        }
                        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "开启经验翻" + (GameScreen.difficultyLevel + 1) + "倍，", 2, 0, true, GameCanvas.storePrefix, "##13" + payCode)) {
                            ++GameScreen.difficultyLevel;
                            Util.saveString(String.valueOf(GameCanvas.storePrefix) + "jyfb", "" + GameScreen.difficultyLevel);
                            GameScreen.enterMessage("已经开启经验翻" + GameScreen.difficultyLevel + "倍！自动保存完毕", (GameScreen)null);
                        }
                        break;
                    }
                    // This case works in two phases on GameScreen.battleActive. While it is false,
                    // the case sizes smsCount and opens the confirm dialog; when it is true, it
                    // counts one sent message in the same way the advance methods do.
                    case 40: {
                        if (!GameScreen.battleActive) {
                            if ((smsCount = budget / unitPrice) <= 0) {
                                smsCount = 1;
                            }
                            messageShown = true;
                            GameScreen.showPayConfirm("*随机获得极品装备一件/，" + buildCostText(smsCount));
                            return;
                        }
                        GameScreen.battleActive = false;
                        int prevState = GameScreen.state;
                        GameScreen.state = 83;
                        ((Canvas)GameScreen.canvas).repaint();
                        ((Canvas)GameScreen.canvas).serviceRepaints();
                        // While messages remain, the state returns to the value held in
                        // GameScreen.selectedIndex and the dialog reopens. totalUnits still rises
                        // and is persisted at once, so partial payments count toward the gift
                        // thresholds.
                        if (++sentCount < smsCount) {
                            gs.skillMenuOpen = false;
                            GameScreen.state = GameScreen.selectedIndex;
                            messageShown = true;
                            GameScreen.showPayConfirm("*随机获得极品装备一件/，" + buildCostText(smsCount));
                            new SaveManager(gs, GameScreen.canvas);
                            ++totalUnits;
                            SaveManager.saveTotalSms();
                            SaveManager.saveNowSend();
                        } else {
                            // The progress count drops by smsCount so the next purchase starts
                            // from 0; with smsCount 1, sentCount goes 0 to 1, fails the test 1 <
                            // 1, and returns to 0.
                            if ((sentCount -= smsCount) < 0) {
                                sentCount = 0;
                            }
                            GameScreen.state = prevState;
                            // The reward comes from pickRandomItem, is added to the bag, the game
                            // is saved, and the message reports its name and gold value.
                            ItemManager item = pickRandomItem(gs, 1);
                            ItemManager.getValue(item.effectType, gs);
                            gs.addItemToBag(item);
                            SaveManager sm;
                            (sm = new SaveManager(gs, GameScreen.canvas)).save(false);
                            ++totalUnits;
                            SaveManager.saveTotalSms();
                            SaveManager.saveNowSend();
                            GameScreen.enterMessage("获得了" + ItemManager.getDisplayName(item, item.effectType, gs) + " 价值 " + ItemManager.getValue(item.effectType, gs) + " 金币! 自动保存完毕", (GameScreen)null);
                        }
                        break;
                    }
                }
                return;
            }
            case -4:
            case -2:
            case 54:
            case 56: {
                // Same wrap as the gift panel, over six entries: down from 5 gives 0.
                if (++selectedIndex >= featureItems.length) {
                    selectedIndex = 0;
                }
                return;
            }
            case -3:
            case -1:
            case 50:
            case 52: {
                if (--selectedIndex < 0) {
                    selectedIndex = featureItems.length - 1;
                }
                return;
            }
        }
    }

    // =====================================================================
    //  Helper: picks a random item worth at least 3500 gold
    // =====================================================================
    private static ItemManager pickRandomItem(GameScreen gs, int level) {
        // Categories 1 to 8 are listed so that one can be picked at random; ids from that
        // category's detail list are then redrawn until an item's value is at least 3500.
        int[] categories = new int[8];
        categories[0] = 1;
        categories[1] = 2;
        categories[2] = 3;
        categories[3] = 4;
        categories[4] = 5;
        categories[5] = 6;
        categories[6] = 7;
        categories[7] = 8;
        int[] ids;
        int itemId = (ids = ItemManager.getDetailIds(categories[Util.randomInt(GameScreen.random, categories.length)]))[Util.randomInt(GameScreen.random, ids.length - 1)];
        for (; ItemManager.getValue(itemId, gs) < 3500; itemId = ids[Util.randomInt(GameScreen.random, ids.length - 1)]) {
        }
        ItemManager item = gs.createItem(itemId);
        return item;
    }

    // =====================================================================
    //  Drawing (public - called from GameScreen.render dispatch)
    // =====================================================================

    /** Draw gift pack contents panel (state 114) */
    static void drawClaimList(Graphics g, GameScreen gs) {
        // The map is drawn first only when it is loaded, so the panel sits over the current scene.
        if (gs.mapImage != null) {
            gs.render2(g);
        }
        // The box leaves a 10 px margin on every side of the screen.
        int boxW = ((Canvas)GameScreen.canvas).getWidth() - 20;
        int boxH = ((Canvas)GameScreen.canvas).getHeight() - 20;
        int boxX = (((Canvas)GameScreen.canvas).getWidth() - boxW) >> 1;
        int boxY = (((Canvas)GameScreen.canvas).getHeight() - boxH) >> 1;
        int lineH = GameCanvas.font.getHeight();
        GameScreen.drawFrame(g, boxX, boxY, boxW, boxH);
        int textY = boxY + 5;
        // Scrolling is applied only when the text overflows. With lineH 16, 12 lines need 202 px;
        // on a 208-tall screen boxH is 188, so textY shifts up 16 px per scroll step.
        if (boxH < wrappedLines.length * lineH + 10) {
            textY -= MainScreen.scrollOffset * lineH;
        }
        // The clip keeps scrolled lines inside the box; it is reset to the full canvas afterwards
        // so the "claimed" tag and later drawing are not cut off.
        g.setClip(boxX, boxY + 5, boxW - 10, boxH - 10);
        g.setColor(7096131);
        for (int line = 0; line < wrappedLines.length; ++line) {
            Util.drawMarkedString(g, wrappedLines[line], boxX + 5, textY + line * lineH);
        }
        g.setClip(0, 0, ((Canvas)GameScreen.canvas).getWidth(), ((Canvas)GameScreen.canvas).getHeight());
        boolean claimed = false;
        switch (selectedIndex) {
            case 0:
                if (pack1Claimed) claimed = true;
                break;
            case 1:
                if (pack2Claimed) claimed = true;
                break;
            case 2:
                if (pack3Claimed) claimed = true;
                break;
            case 3:
                if (pack4Claimed) claimed = true;
                break;
        }
        if (claimed) {
            g.setColor(16776960);
            // Anchor 40 is RIGHT|BOTTOM, so the tag's lower right corner sits 30 px left of the
            // box's right edge, at the bottom of the box.
            g.drawString("已领取", boxX + boxW - 30, boxY + boxH - GameCanvas.font.getHeight(), 40);
        }
    }

    /** Draw gift pack selection menu (state 113) */
    static void drawTotalSpend(Graphics g, GameScreen gs) {
        if (gs.mapImage != null) {
            gs.render2(g);
        }
        // The menu is as wide as the first title plus 50 px and as tall as one font line plus 1 px
        // per title plus 20 px of padding, centred on screen.
        int menuW = GameCanvas.font.stringWidth(packTitles[0]) + 50;
        int menuH = (GameCanvas.font.getHeight() + 1) * packTitles.length + 20;
        int menuX = (((Canvas)GameScreen.canvas).getWidth() - menuW) >> 1;
        int menuY = (((Canvas)GameScreen.canvas).getHeight() - menuH) >> 1;
        gs.drawMenu(g, packTitles, menuX, menuY, menuW, menuH, selectedIndex);
        // The top bar shows the same spend figure, unitPrice*totalUnits, that handleClaimKeys
        // tests against the pack thresholds.
        String spendText = "您总计消费金额为#" + totalUnits * unitPrice + "/元";
        int barH = GameCanvas.font.getHeight() + 10;
        int textX = (((Canvas)GameScreen.canvas).getWidth() - GameCanvas.font.stringWidth(spendText)) >> 1;
        GameScreen.drawFrame(g, 0, 0, ((Canvas)GameScreen.canvas).getWidth(), barH);
        g.setColor(7096131);
        Util.drawMarkedString(g, spendText, textX, 5);
    }

    /** Draw main menu overlay */
    static void drawMenu(Graphics g, GameScreen gs) {
        if (gs.mapImage != null) {
            gs.render2(g);
        }
        // The width is taken from the second entry's text plus 40 px, and the height is sized per
        // line like drawTotalSpend.
        int menuW = GameCanvas.font.stringWidth(menuItems[1]) + 40;
        int menuH = (GameCanvas.font.getHeight() + 1) * menuItems.length + 20;
        int menuX = (((Canvas)GameScreen.canvas).getWidth() - menuW) >> 1;
        int menuY = (((Canvas)GameScreen.canvas).getHeight() - menuH) >> 1;
        gs.drawMenu(g, menuItems, menuX, menuY, menuW, menuH, selectedIndex);
    }

    /** Draw feature panel overlay (state 84) */
    static void drawFeatureList(Graphics g, GameScreen gs) {
        if (gs.mapImage != null) {
            gs.render2(g);
        }
        int menuW = ((Canvas)GameScreen.canvas).getWidth() >> 1;
        int lineH = GameCanvas.font.getHeight();
        int menuH = featureItems.length * lineH + 15;
        // The height is capped at two thirds of the screen, since / binds before <<; a 320-tall
        // screen gives 320/3 = 106, shifted to 212.
        if (menuH > ((Canvas)GameScreen.canvas).getHeight() / 3 << 1) {
            menuH = ((Canvas)GameScreen.canvas).getHeight() / 3 << 1;
        }
        int menuX = (((Canvas)GameScreen.canvas).getWidth() - menuW) >> 1;
        int menuY = (((Canvas)GameScreen.canvas).getHeight() - menuH) >> 1;
        gs.drawMenu(g, featureItems, menuX, menuY, menuW - 10, menuH, selectedIndex);
        InventoryMenu.drawFrame(g);
        GameScreen.drawCorners(g, true, true);
    }

    // =====================================================================
    //  Complex functionality
    // =====================================================================

    /** Advances the multi-SMS activation flow; once all messages are sent, marks the event as paid and replays it. */
    static void advanceSend(GameScreen gs) {
        // battleActive and waitingSend are cleared first, and state 83 is painted at once through
        // repaint plus serviceRepaints, so the screen changes before the bookkeeping runs.
        GameScreen.battleActive = false;
        waitingSend = false;
        int prevState = GameScreen.state;
        GameScreen.state = 83;
        ((Canvas)GameScreen.canvas).repaint();
        ((Canvas)GameScreen.canvas).serviceRepaints();
        if (++sentCount < smsCount) {
            gs.skillMenuOpen = false;
            // GameScreen.selectedIndex holds the state a prompt method stored; the panel returns
            // there, reopens the dialog and then writes savedState back into it for the next
            // round.
            GameScreen.state = GameScreen.selectedIndex;
            waitingSend = true;
            String costText = buildCostText(smsCount);
            messageShown = true;
            GameScreen.showPayConfirm(messagePrefix + costText);
            GameScreen.selectedIndex = savedState;
            SaveManager sm = new SaveManager(gs, GameScreen.canvas);
            ++totalUnits;
            SaveManager.saveTotalSms();
            SaveManager.saveNowSend();
        } else {
            if ((sentCount -= smsCount) < 0) {
                sentCount = 0;
            }
            GameScreen.state = prevState;
            GameScreen.state = savedState;
            // Completion sets confirmed, writes the "jqid" marker for the current jqCount and then
            // advances it, and finally replays the pending event as paid.
            GameScreen.confirmed = true;
            new SaveManager(gs, GameScreen.canvas);
            ++totalUnits;
            SaveManager.saveTotalSms();
            SaveManager.saveNowSend();
            Util.saveString(String.valueOf(GameCanvas.storePrefix) + "jqid" + jqCount, "true");
            ++jqCount;
            gs.sendEvent(gs.pendingCol, gs.pendingRow, GameScreen.currentEvent, true);
        }
    }

    public static void enableNoEncounter(GameScreen gs) {
        GameScreen.battleActive = false;
        noEncounter = false;
        int prevState = GameScreen.state;
        GameScreen.state = 83;
        ((Canvas)GameScreen.canvas).repaint();
        ((Canvas)GameScreen.canvas).serviceRepaints();
        // Unlike advanceSend, the continuing branch here re-reads savedState from the current
        // state and recomputes smsCount before reopening the dialog.
        if (++sentCount < smsCount) {
            gs.skillMenuOpen = false;
            GameScreen.state = GameScreen.selectedIndex;
            noEncounter = true;
            savedState = GameScreen.state;
            if ((smsCount = budget / unitPrice) <= 0) {
                smsCount = 1;
            }
            messageShown = true;
            String confirmText = "*开启不遇敌/，可随意控制是否遇敌，" + buildCostText(smsCount);
            GameScreen.showPayConfirm(confirmText);
            GameScreen.selectedIndex = savedState;
            SaveManager sm = new SaveManager(gs, GameScreen.canvas);
            ++totalUnits;
            SaveManager.saveTotalSms();
            SaveManager.saveNowSend();
        } else {
            if ((sentCount -= smsCount) < 0) {
                sentCount = 0;
            }
            GameScreen.state = prevState;
            GameScreen.state = savedState;
            // The flag is set on the GameScreen instance and saved; loadSettings restores the same
            // field when the "battle" key holds "1".
            gs.noEncounters = true;
            SaveManager sm;
            (sm = new SaveManager(gs, GameScreen.canvas)).save(false);
            ++totalUnits;
            SaveManager.saveTotalSms();
            SaveManager.saveNowSend();
            GameScreen.enterMessage("已经成功开启不遇敌功能！自动保存完毕", (GameScreen)null);
            GameScreen.confirmed = true;
            targetHero = null;
        }
    }

    public static void removeLevelCap(GameScreen gs) {
        GameScreen.battleActive = false;
        int prevState = GameScreen.state;
        GameScreen.state = 83;
        ((Canvas)GameScreen.canvas).repaint();
        ((Canvas)GameScreen.canvas).serviceRepaints();
        // The continuing branch counts the message and returns to the stored state but opens no
        // new dialog.
        if (++sentCount < smsCount) {
            gs.skillMenuOpen = false;
            GameScreen.state = GameScreen.selectedIndex;
            SaveManager sm2 = new SaveManager(gs, GameScreen.canvas);
            ++totalUnits;
            SaveManager.saveTotalSms();
            SaveManager.saveNowSend();
        } else {
            if ((sentCount -= smsCount) < 0) {
                sentCount = 0;
            }
            GameScreen.state = prevState;
            GameScreen.state = savedState;
            // Completion sets gs.busy, saves, and stores "lu" as "1". It calls save(false) but not
            // saveNowSend, unlike the other advance methods.
            gs.busy = true;
            SaveManager sm2 = new SaveManager(gs, GameScreen.canvas);
            ++totalUnits;
            SaveManager.saveTotalSms();
            sm2.save(false);
            Util.saveString(String.valueOf(GameCanvas.storePrefix) + "lu", "1");
            GameScreen.enterMessage("等级上限已经解除！", (GameScreen)null);
            GameScreen.confirmed = true;
            targetHero = null;
        }
    }

    /**
     * This prepares the flow that removeLevelCap completes: it records the hero, sizes smsCount
     * from budget/unitPrice (at least 1), remembers the current state and opens the dialog.
     */
    public static void showLevelCap(BattleUnit hero) {
        targetHero = hero;
        if ((smsCount = budget / unitPrice) <= 0) {
            smsCount = 1;
        }
        savedState = GameScreen.state;
        String confirmText = "已经达到等级上限，需要购买神秘药水*解除等级上限/，不然无法继续升级！(经验累加)" + buildCostText(smsCount);
        messageShown = true;
        GameScreen.showPayConfirm(confirmText);
        // Copying savedState into GameScreen.selectedIndex is what the advance methods later read
        // as the state to return to between messages.
        GameScreen.selectedIndex = savedState;
    }

    static void refreshPanel() {
        GameScreen.instance.getPanel().prepareBattleStart();
    }

    public static void unlockLockpick(GameScreen gs) {
        boolean paid = false;
        // A one-message purchase: the skill flag is set and the game saved only when sendSms
        // succeeds; on failure nothing changes.
        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "你没有钥匙，无法开启宝箱。但是你可以学习开锁技能，以后无须钥匙，就能直接打开宝箱！", 2, 0, true, GameCanvas.storePrefix, "##18" + payCode)) {
            GameScreen.lockpickLearned = true;
            SaveManager sm;
            (sm = new SaveManager(gs, GameScreen.canvas)).save(false);
            GameScreen.enterMessage("学会开锁技能，现在您已经能随意打开宝箱", (GameScreen)null);
        }
    }

    public static void returnToMenu() {
        // The current state is recorded in history so that back from the feature panel can return
        // here; the cursor restarts at the first entry.
        String entry = GameScreen.state + "@0";
        GameScreen.history.addElement(entry);
        GameScreen.state = 84;
        selectedIndex = 0;
    }

    /**
     * Returns false while messages remain, after reopening the dialog through showSkillsFull, and
     * true once all are sent. The method grants nothing itself, so the true result is its only
     * signal that the purchase is complete.
     */
    public static boolean advanceSkillUnlock(GameScreen gs) {
        GameScreen.battleActive = false;
        skillsFull = false;
        int prevState = GameScreen.state;
        GameScreen.state = 83;
        ((Canvas)GameScreen.canvas).repaint();
        ((Canvas)GameScreen.canvas).serviceRepaints();
        if (++sentCount < smsCount) {
            gs.skillMenuOpen = false;
            GameScreen.state = GameScreen.selectedIndex;
            showSkillsFull();
            SaveManager sm2 = new SaveManager(gs, GameScreen.canvas);
            ++totalUnits;
            SaveManager.saveTotalSms();
            SaveManager.saveNowSend();
            return false;
        } else {
            if ((sentCount -= smsCount) < 0) {
                sentCount = 0;
            }
            GameScreen.state = prevState;
            GameScreen.state = savedState;
            new SaveManager(gs, GameScreen.canvas);
            ++totalUnits;
            SaveManager.saveTotalSms();
            SaveManager.saveNowSend();
            return true;
        }
    }

    /**
     * Sets skillsFull, remembers the current state and sizes smsCount from budget/unitPrice, at
     * least 1, before opening the dialog whose progress advanceSkillUnlock tracks.
     */
    public static void showSkillsFull() {
        skillsFull = true;
        savedState = GameScreen.state;
        if ((smsCount = budget / unitPrice) <= 0) {
            smsCount = 1;
        }
        String confirmText = "当前战士的特技学习格已满，*开启所有技能格/，额外获得金币1000，" + buildCostText(smsCount);
        messageShown = true;
        GameScreen.showPayConfirm(confirmText);
        GameScreen.selectedIndex = savedState;
    }

    public static void buyCoins() {
        boolean paid = false;
        // Same 4000-gold exchange as the feature panel's first entry, but it saves through
        // GameScreen.instance and also sets confirmed on success.
        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "金币不够，兑换4000金币，", 2, 0, true, GameCanvas.storePrefix, "##06" + payCode)) {
            GameScreen.gold += 4000L;
            SaveManager sm;
            (sm = new SaveManager(GameScreen.instance, GameScreen.canvas)).save(false);
            GameScreen.enterMessage("金币已经增加，谢谢！自动保存完毕", (GameScreen)null);
            GameScreen.confirmed = true;
        }
    }

    public static void buyTrainingPoints(GameScreen gs) {
        boolean paid = false;
        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, "内功点数不足，队伍中人物获得50点修炼点数，", 2, 0, true, GameCanvas.storePrefix, "##10" + payCode)) {
            // On success gs.boostMembers is given 50, and the game is saved through
            // GameScreen.instance before confirmed is set.
            gs.boostMembers(50);
            SaveManager sm;
            (sm = new SaveManager(GameScreen.instance, GameScreen.canvas)).save(false);
            GameScreen.enterMessage("修炼点数已经增加，谢谢！自动保存完毕", (GameScreen)null);
            GameScreen.confirmed = true;
        }
    }

    public static void reviveFallen(GameScreen gs, BattleUnit unit) {
        boolean paid = false;
        // If the message is sent, the formation is refreshed and then the battle settled; if not,
        // gs.deductGold runs instead.
        if (paid = NetLoader.sendSms(GameScreen.canvas.midlet, GameScreen.canvas, gs.getTypeName((BattleUnit)null) + "已经阵亡，原地复活生命全满，", 2, 0, true, GameCanvas.storePrefix, "##02" + payCode)) {
            gs.refreshFormation();
            gs.settleBattle();
        } else {
            gs.deductGold();
        }
    }

    // =====================================================================
    //  Private: builds SMS cost description for the message confirmation dialog
    // =====================================================================
    private static String buildCostText(int count) {
        // Example: count 1 with unitPrice 2 and sentCount 0 gives a cost of 2, the one-message
        // line and "confirm message 1", then "&" and smsFeeNotice.
        int cost = count * unitPrice;
        int sent = sentCount;
        int needed = count;
        String text = "资费" + cost + "元。";
        if (needed > 0) {
            text = text + "需发送" + needed + "条扣费短信。";
        }
        // Progress is shown only for purchases of more than one message. With count 3 and
        // sentCount 1, the text reports 1 sent and 2 left and asks to confirm message 2.
        if (sent > 0 && needed > 1) {
            // When sent has already reached needed, the text returns early with 0 left and without
            // smsFeeNotice.
            if (needed - sent <= 0) {
                String doneText = text + "您已发送" + sent + "条，还需0条，请点击确认。";
                return doneText;
            }
            text = text + "您已发送" + sent + "条，还需" + (needed - sent) + "条。";
        }
        text = needed == 1 ? text + "请点击确认第1条。" : text + "请点击确认第" + (sent + 1) + "条。";
        String notice = "&" + smsFeeNotice;
        return text + notice;
    }
}
