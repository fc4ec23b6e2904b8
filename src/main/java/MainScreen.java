/*
 * Runs the game's front end: the sound prompt, the animated title menu, the save-slot list, help,
 * about, sound settings, the scrolling intro and the exit ad. Painting and key handling both
 * switch on the shared GameScreen.state number. keyPressed only records a key in pendingKey;
 * update acts on it for the current state and then usually clears it through keyReleased, and
 * paint draws whatever the new state shows. Much of the state is static and shared with
 * GameScreen: scrollLines and scrollOffset for scrolling text, GameScreen.message as the text
 * source, previousState for returning from help or about, and GameScreen.difficulty as a five-step
 * panel growth counter. startLoading must run before state 21 is updated or painted, because those
 * paths use the images it loads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Built only through getInstance, so one instance exists at a time. release clears that instance,
 * so the next getInstance builds a new one with default instance fields, while the static fields
 * keep their values.
 */
public final class MainScreen implements Renderable {
    private GameCanvas host;
    private String introText = null;
    /**
     * The three ad arrays are parallel: index i holds the image path, URL and intro text of one
     * entry. They stay null until loadAdConfig runs, and the exit choice in update treats null or
     * empty arrays as meaning no ad.
     */
    private static String[] adImages = null;
    private static String[] adUrls = null;
    private static String[] adIntros = null;

    // Reads the @count / @img / @url / @intro entries of /exiturl.txt
    static void loadAdConfig(GameCanvas host) {
        // Each value runs from just after its '=' to the next CRLF. Each search starts where the
        // previous one ended, so every entry must list @img, @url and @intro in that order. For
        // example, "@count=1\r\n@img=a.png\r\n@url=u\r\n@intro=t\r\n" gives count 1 and the entry
        // (a.png, u, t).
        String ad = host.readText("/exiturl.txt");
        // If "@count" is absent, indexOf returns -1 and the following search for '=' starts at 0,
        // so the first '=' in the text is used instead.
        int countIndex = ad.indexOf("@count", 0);
        int index = ad.indexOf("=", countIndex);
        int lineEnd = ad.indexOf("\r\n", index);
        // A non-numeric count makes parseInt throw NumberFormatException, which this method does
        // not catch. A count of 0 leaves all three arrays empty.
        int count = Integer.parseInt(ad.substring(index + 1, lineEnd));
        adImages = new String[count];
        adUrls = new String[count];
        adIntros = new String[count];
        for (int i = 0; i < count; i++) {
            // lineEnd is the end of the previous entry's @intro line, or of the @count line on the
            // first pass, so entries are consumed in file order.
            index = ad.indexOf("=", ad.indexOf("@img=", lineEnd));
            String img = ad.substring(index + 1, ad.indexOf("\r\n", index));
            index = ad.indexOf("=", ad.indexOf("@url=", index));
            String url = ad.substring(index + 1, ad.indexOf("\r\n", index));
            index = ad.indexOf("=", ad.indexOf("@intro=", index));
            lineEnd = ad.indexOf("\r\n", index);
            String intro = ad.substring(index + 1, lineEnd);
            adImages[i] = img;
            adUrls[i] = url;
            adIntros[i] = intro;
        }
    }

    // The exit ad (screen 93): the first entry of /exiturl.txt.
    private void showExitAd() {
        // Only the first entry is shown. The text is wrapped to the screen width minus 10 because
        // paint draws it at x 5, which leaves a 5-pixel margin on each side.
        gameUrl = adUrls[0];
        textLines = Util.wrapText(adIntros[0], host.getWidth() - 10);
        cachedImage = Util.loadImage(cachedImage, adImages[0]);
        // The text starts just below the screen and rises one pixel per update in state 93.
        textScrollY = host.getHeight();
        GameScreen.state = 93;
    }

    /**
     * Image shown in the 60-pixel header of the exit ad.
     */
    private Image cachedImage = null;
    /**
     * URL that state 93 opens with platformRequest when the player confirms.
     */
    private String gameUrl = "";
    private int textScrollY = 0;
    private String[] textLines = null;
    private static MainScreen instance = null;

    /**
     * Shared frame counter that wraps to 0 after 1000. Paint uses (tick / 2) % 2 and (tick / 6) %
     * 2 to make cursors and arrows move by one pixel.
     */
    private static int tick = 0;
    /**
     * Stage of the title sequence in state 21: 0 fade-in, 1 ground slide, 2 title reveal, 3
     * interactive menu. Keys are handled only in stage 3.
     */
    private int phase = 0;
    /**
     * Index of the highlighted title-menu item. It wraps within 0 to itemCount - 1 and selects the
     * action in update.
     */
    private int selectedIndex = 0;
    /**
     * Wrapped lines of the text on screen. Setting this to null tells the next paint to re-wrap
     * GameScreen.message or introText and reset scrollOffset to 0.
     */
    static String[] scrollLines = null;
    static String[] spareLines = null;
    /**
     * Index of the first wrapped line shown on the help and about pages.
     */
    static int scrollOffset;
    /**
     * Frames left in the state 81/82 bar transition. It counts down from 10, and the text scroll
     * starts only after it goes below 0.
     */
    private int transitionCounter;
    /**
     * Y position of the first intro line. It drops 2 pixels per paint, and a key press sets it to
     * -9999 to end the scroll at once.
     */
    private int scrollTop;

    /**
     * Row selected in the sound settings panel: 0 is the volume row and 1 is the return row.
     */
    private static int settingsSelection;
    private int animTicks = 0;
    /**
     * Number of title-menu items: 6, or 7 on small screens. The seven-entry menuOrder arrays in
     * paint cover both cases.
     */
    private int itemCount = 6;
    /**
     * Loaded lazily by the first paint of state 0, so that frame shows only the white background
     * and labels.
     */
    public static Image confirmBackground = null;
    private Image attackImage;
    private Image textBackground;
    private Image titleImage;
    private Image[] nameImages;
    private Animation menuAnimation;
    private Image fallSprite;

    private Image mainBackground = null;
    private Image groundSprite = null;
    private Image waveImage = null;

    private int bgOffsetX = 0;
    private int waveOffsetX = 0;
    /**
     * Computed once, when the class is initialised, so GameScreen.canvas and GameCanvas.font must
     * already be set by then. For example, a 208-pixel canvas and a 16-pixel font give 13 - 1 = 12
     * rows. The scroll limits in the key handlers use this value.
     */
    private static int visibleRows = ((Displayable) GameScreen.canvas)
       .getHeight() / GameCanvas.font.getHeight() - 1;
    /**
     * Help topic titles. The length of this array sets the size of helpTexts, the number of <n>
     * markers loadHelpText looks for, and the wrap-around range of menuSelection.
     */
    private static String[] menuItems = { "操作说明","武器锻造", "缝制铠甲","炼制药品","关于内功" };
    /**
     * Shows the exit question over the title menu. The first confirm on item 5 sets it, and the
     * second one proceeds.
     */
    private boolean exitConfirmVisible = false;
    /**
     * State to return to when help or about is closed.
     */
    private static int previousState;
    private static Image menuFrame;
    private static Image menuFrameSelected;
    private static Image scrollbarImage;
    /**
     * -1 while the help topic list is shown; otherwise the index of the open topic.
     */
    private static int helpPage = -1;
    private static int menuSelection = 0;
    private static String[] helpTexts;
    private Image textMenuImage;

    /**
     * RandomPosition objects animated as falling pieces in title stage 3. startLoading refills it
     * with 10 new objects.
     */
    private Vector particles = new Vector();
    /**
     * Fade level: the overlay alpha is 10 times this value. startLoading sets it to 25, and it
     * drops by one per frame in stage 0.
     */
    private int fadeAlphaStep;
    /**
     * Right edge of the sliding ground sprite. It grows by 5 pixels per frame in stage 1.
     */
    private int slideX = 0;
    /**
     * Height of the title image uncovered so far in stage 2.
     */
    private int revealHeight = 0;
    private Image arrowImage;
    /**
     * Menu animation step: set to +7 or -7 when the selection moves, then moved one step toward 0
     * per paint. Its sign chooses the animation sequence.
     */
    private int cursorOffset;
    /**
     * Most recent key not yet handled. It holds GameScreen.NO_KEY when there is nothing pending.
     */
    private int pendingKey = GameScreen.NO_KEY;

    /**
     * On small screens the title menu gains a seventh item, which is handled as case 6 in update.
     */
    private MainScreen(GameCanvas host) {
        this.host = host;
        if (GameCanvas.smallScreen)
            this.itemCount = 7;
    }

    /**
     * The host argument is used only when the instance is first created. Later calls return the
     * existing instance unchanged.
     */
    public static MainScreen getInstance(GameCanvas host) {
        if (instance == null) {
            instance = new MainScreen(host);
        }
        return instance;
    }

    public final void onShow() {
    }

    /**
     * Two-level navigation. In the list, the keys move menuSelection with wrap-around and a select
     * opens a topic. On an open page, the keys scroll and -7 goes back to the list; -7 in the list
     * restores previousState and clears the message.
     */
    static void handleHelpKey(int keyCode) {
        switch (keyCode) {
        case -7:
            // Clearing scrollLines here means the next text screen wraps its own message instead
            // of reusing these lines.
            if (helpPage == -1) {
                GameScreen.message = null;
                scrollLines = null;
                GameScreen.state = previousState;
            } else {
                helpPage = -1;
            }
            break;
            
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if (helpPage == -1) {
                // Nulling scrollLines makes drawHelp wrap the new message and reset scrollOffset
                // on its next paint. GameScreen.difficulty is not reset here, so the panel growth
                // plays only for the first page opened after loadHelpText.
                helpPage = menuSelection;
                scrollLines = null;
                GameScreen.message = helpTexts[menuSelection];
            }
            break;
            
        case -2:
        case Canvas.KEY_NUM8:
            if (helpPage == -1) {
                menuSelection++;
                if (menuSelection > menuItems.length - 1) {
                    menuSelection = 0;
                }
            } else if (scrollLines != null && scrollOffset <= scrollLines.length - visibleRows) {
                scrollOffset++;
            }
            break;
            
        case -1:
        case Canvas.KEY_NUM2:
            if (helpPage == -1) {
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = menuItems.length - 1;
                }
            } else if (scrollLines != null && scrollOffset > 0) {
                scrollOffset--;
            }
            break;
        }
    }

   
    /**
     * Draws three slots inside a 176-pixel panel centred over the scene. The panel height is 61 +
     * 9 lines + 15. For example, with 12-pixel lines it is 184, and the slots start 39 pixels
     * below its top, spaced lineHeight * 3 + 8 apart.
     */
    static void drawSaveSlots(Graphics g) {
        int oldColor = g.getColor();
        int canvasWidth = ((Displayable) GameScreen.canvas).getWidth();
        int canvasHeight = ((Displayable) GameScreen.canvas).getHeight();
        int lineHeight = GameCanvas.font.getHeight();
        int backgroundHeight = 61 + lineHeight * 9 + 15;
        
        GameScreen.drawScene(g);
        GameScreen.paintPanel(g, (canvasWidth - 176) / 2, 
           (canvasHeight - backgroundHeight) / 2, 176, backgroundHeight);
        int currentY = (canvasHeight - backgroundHeight) / 2 + 39;
        
        for (byte i = 0; i < 3; i++) {
            g.setColor(15716744);
            g.fillRect((canvasWidth - 176) / 2 + 14, currentY, 148, lineHeight * 3 + 4);
            
            // The selected slot gets a darker inner box, inset by 4 pixels on each side, on top of
            // the slot background.
            if (i == GameScreen.saveIndex) {
                g.setColor(12093533);
                g.fillRect((canvasWidth - 176) / 2 + 18, currentY + 2, 140, lineHeight * 3);
            }
            
            g.setColor(8279354);
            
            // A slot with a stored name shows that name wrapped to 136 pixels. An empty slot shows
            // a centred placeholder, and slot 2 gets the auto-save label.
            if (GameScreen.saveNames[i] != null && 
               !GameScreen.saveNames[i].equals("")) {
                String[] wrappedText = Util.wrapText(GameScreen.saveNames[i], 136);
                
                for (byte j = 0; j < wrappedText.length; j++) {
                    Util.drawMarkedString(g, wrappedText[j], 
                       (canvasWidth - 176) / 2 + 20, currentY + 2 + j * lineHeight);
                }
                
                currentY += lineHeight * 3 + 8;
            } else {
                g.setColor(255, 255, 255);
                
                if (i == 2) {
                    g.drawString("自动存档", 
                       (canvasWidth - GameCanvas.font.stringWidth("自动存档")) / 2, 
                       currentY + 2 + lineHeight, 0);
                } else {
                    g.drawString("空", (canvasWidth - GameCanvas.font.stringWidth("空")) / 2, 
                       currentY + 2 + lineHeight, 0);
                }
                
                currentY += lineHeight * 3 + 8;
            }
        }
        
        // Restores the caller's colour before the corners are drawn, so later drawing is not
        // affected.
        g.setColor(oldColor);
        GameScreen.drawCorners(g, true, true);
    }

    /**
     * Only the latest key is kept. update consumes it on the next tick, and most handlers clear it
     * through keyReleased so that one press acts once.
     */
    public final void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
    }

    /**
     * Same scrolling rules as an open help page, but there is no list level: -7 goes straight back
     * to previousState and clears the message and lines.
     */
    static void handleAboutKey(int keyCode) {
        switch (keyCode) {
        case -7:
            GameScreen.message = null;
            scrollLines = null;
            GameScreen.state = previousState;
            break;
            
        case -2:
        case Canvas.KEY_NUM8:
            if (scrollLines != null && 
               scrollOffset <= scrollLines.length - visibleRows) {
                scrollOffset++;
            }
            break;
            
        case -1:
        case Canvas.KEY_NUM2:
            if (scrollLines != null && scrollOffset > 0) {
                scrollOffset--;
            }
            break;
        }
    }

    /**
     * Opens the stores Game0, Game1 and Game2 with create set to true, so a missing store is
     * created empty and counts as unused. j[i] becomes 1 when store i holds at least one record.
     * The method then reads the three slot names from record 1 of the "save" store as UTF strings,
     * and returns whether the slot at GameScreen.saveIndex is used. Any exception returns false.
     */
    private static boolean loadSaveData() {
        try {
            int[] j = new int[3];
            RecordStore saveFile = null;    
            int numRecords;
            saveFile = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game0", true);

            // When records exist, the store is closed and nulled here, and j[0] becomes 1. The
            // j[0] == 0 check below closes it only in the empty case, so each store is closed
            // exactly once.
            if ((numRecords = saveFile.getNumRecords()) > 0) {
                saveFile.closeRecordStore();
                saveFile = null;
                j[0] += 1;
            }
            
            if (j[0] == 0) {
                saveFile.closeRecordStore();
            }

            if ((numRecords = (saveFile = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game1", true)).getNumRecords()) > 0) {
                saveFile.closeRecordStore();
                saveFile = null;
                j[1] += 1;
            }
            
            if (j[1] == 0) {
                saveFile.closeRecordStore();
            }

            if ((numRecords = (saveFile = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game2", true)).getNumRecords()) > 0) {
                saveFile.closeRecordStore();
                saveFile = null;
                j[2] += 1;
            }
            
            if (j[2] == 0) {
                saveFile.closeRecordStore();
            }

            // Names are reset to empty first, so a failed read of the "save" record leaves every
            // slot showing as empty.
            for (byte i = 0; i < 3; i++) {
                GameScreen.saveNames[i] = "";
            }
            
            saveFile = RecordStore.openRecordStore(GameCanvas.storePrefix + "save", true);
            
            try {
                // RMS record IDs start at 1. getRecord throws when the store has no such record,
                // and the catch below then only closes the store.
                byte[] data = saveFile.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                
                for (byte i = 0; i < 3; i++) {
                    GameScreen.saveNames[i] = dis.readUTF();
                }
                
                saveFile.closeRecordStore();
            } catch (Exception e) {
                saveFile.closeRecordStore();
            }
            
            if (j[GameScreen.saveIndex] == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * update also calls this after handling a key, so a held key is not handled again on later
     * ticks.
     */
    public final void keyReleased(int keyCode) {
        this.pendingKey = GameScreen.NO_KEY;
    }

    /**
     * Splits the "help" text into one section per topic, marked <1>, <2> and so on. Each section
     * starts three characters after its own marker and ends before the next marker. For example,
     * with "<1>abc\r\n<2>def", section 1 has endIndex 8, minus 2 because a CRLF is present, so
     * substring(3, 6) is "abc". The method then enters state 78 with the panel growth counter at
     * 1.
     */
    static void loadHelpText(GameCanvas host) {
        try {
            // Saved before anything else, so closing help returns to the screen that opened it.
            previousState = GameScreen.state;
            String fileContent = host.readText("help");
            helpTexts = new String[menuItems.length];
            
            for (int i = 1; i <= menuItems.length; i++) {
                int startIndex = fileContent.indexOf("<" + i + ">");
                int endIndex = fileContent.indexOf("<" + (i + 1) + ">");
                
                // A missing marker makes the section start at 0. The three-character skip assumes
                // single-digit markers, which fits the five topics.
                if (startIndex == -1) {
                    startIndex = 0;
                }
                
                if (endIndex == -1) {
                    endIndex = fileContent.length();
                }
               
                // The two characters are dropped whenever the text contains any CRLF. This
                // includes the last section, which otherwise runs to the end of the text.
                if (fileContent.indexOf("\r\n") != -1) {
                    endIndex -= 2;
                }
               
                helpTexts[i - 1] = fileContent.substring(startIndex + 3, endIndex);
            }
            
            helpPage = -1;
            menuSelection = 0;
            
            if (mainMenuImage == null) {
                mainMenuImage = Util.loadImage(mainMenuImage, "/mainmenu/caidan.png");
            }
              
            menuFrame = Util.loadImage(menuFrame, "/ui/kuang1.png");
            menuFrameSelected = Util.loadImage(menuFrameSelected, "/ui/kuang2.png");
            
            scrollbarImage = Util.loadImage(scrollbarImage, "/ui/gundong1.png");
            GameScreen.state = 78;
            scrollLines = null;
            // GameScreen.difficulty serves here as the panel growth step: drawHelp's page view
            // grows the panel from 1/5 to 5/5 before showing text.
            GameScreen.difficulty = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both views read only static state, which handleHelpKey changes. helpPage chooses between the
     * topic list and a single page.
     */
    static void drawHelp(Graphics g) {
        int canvasWidth = ((Displayable) GameScreen.canvas).getWidth();
        int canvasHeight = ((Displayable) GameScreen.canvas).getHeight();
        
        if (helpPage == -1) {
            GameScreen.paintFrame(g, 0, 0, canvasWidth, canvasHeight);
              
            g.drawString("游戏帮助", 
               ((Displayable) GameScreen.canvas).getWidth() - 
               GameCanvas.font.stringWidth("游戏帮助") >> 1, 20, 0);
            
            int menuItemHeight = 60;
            int selectedItemY = 60;
            int availableWidth = canvasWidth - 16;
            // Rounds up the number of middle tiles needed between the two end caps. For example, a
            // 176-pixel screen gives 160 pixels; with 20-pixel caps and 8-pixel tiles, (160 - 40 +
            // 7) / 8 = 15 tiles.
            int frameCount = (availableWidth - (menuFrame.getWidth() << 1) + 
               menuFrameSelected.getWidth() - 1) / menuFrameSelected.getWidth();
            
            // Each row is drawn as middle tiles, then the centred title, then the left cap and a
            // mirrored right cap. Rows start at y 60 and are spaced one frame height plus 20
            // apart.
            for (int i = 0; i < menuItems.length; i++) {
                for (int j = 0; j < frameCount; j++) {
                    g.drawImage(menuFrameSelected, 
                       8 + menuFrame.getWidth() + j * menuFrameSelected.getWidth(), 
                       menuItemHeight, 0);
                }
                g.setColor(16777215);
                Util.drawMarkedString(g, menuItems[i], 
                   canvasWidth - GameCanvas.font.stringWidth(menuItems[i]) >> 1, 
                   menuItemHeight + (menuFrame.getHeight() - 
                   GameCanvas.font.getHeight() >> 1));
                
                g.drawImage(menuFrame, 8, menuItemHeight, 0);
                g.drawRegion(menuFrame, 0, 0, menuFrame.getWidth(), 
                   menuFrame.getHeight(), Sprite.TRANS_MIRROR, 
                   availableWidth + 8 - menuFrame.getWidth(), menuItemHeight, 0);
               
                if (menuSelection == i) {
                    selectedItemY = menuItemHeight;
                }
                
                menuItemHeight += menuFrame.getHeight() + 20;
            }
            
            // The two pointers are placed around the width of the first item's text, not the
            // selected item's. The (tick / 2) % 2 term shifts them by one pixel every other tick.
            g.drawImage(scrollbarImage, 
               ((canvasWidth - GameCanvas.font.stringWidth(menuItems[0])) >> 1) - 40 + (tick / 2) % 2, 
               selectedItemY + ((menuFrame.getHeight() - scrollbarImage.getHeight()) >> 1), 0);  
            g.drawRegion(scrollbarImage, 0, 0, 
               scrollbarImage.getWidth(), scrollbarImage.getHeight(), 
               Sprite.TRANS_MIRROR, 
               ((canvasWidth + GameCanvas.font.stringWidth(menuItems[0])) >> 1) + 20 + (tick / 2) % 2, 
               selectedItemY + ((menuFrame.getHeight() - scrollbarImage.getHeight()) >> 1), 0);
            
            GameScreen.drawCorners(g, true, true);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            
            int panelHeight = ((Displayable) GameScreen.canvas).getHeight() - 10;
            int panelWidth = ((Displayable) GameScreen.canvas).getWidth() - 10;
            int panelX = (((Displayable) GameScreen.canvas).getWidth() - panelWidth) >> 1;
            int panelY = (((Displayable) GameScreen.canvas).getHeight() - panelHeight) >> 1;
            
            int fontHeight = GameCanvas.font.getHeight();
            
            // the panel grows over five frames before the text appears
            GameScreen.paintFrame(g, (((Displayable) GameScreen.canvas).getWidth() - panelWidth * GameScreen.difficulty / 5) >> 1, 
               (((Displayable) GameScreen.canvas).getHeight() - panelHeight * GameScreen.difficulty / 5) >> 1, 
               panelWidth * GameScreen.difficulty / 5, panelHeight * GameScreen.difficulty / 5);
            
            if (scrollLines == null) {
                // Wrapped 24 pixels narrower than the panel, which leaves room for the 14-pixel
                // left text inset.
                scrollLines = Util.wrapText(GameScreen.message, panelWidth - 24);
                scrollOffset = 0;
            }
            
            // The up arrow appears once the page has scrolled. The down arrow's condition matches
            // the limit in handleHelpKey, so it shows exactly while another scroll down is
            // allowed.
            if (scrollOffset > 0) {
                Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, 
                    panelX + ((panelWidth - 14) >> 1), 
                    panelY + (tick / 6) % 2, 14, 8, 0);
            }
            
            if (scrollOffset <= scrollLines.length - visibleRows && 
               scrollOffset < scrollLines.length - 1) {
                Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, 
                    panelX + ((panelWidth - 14) >> 1), 
                    panelY + panelHeight - 8 - (tick / 6) % 2, 14, 8, 1);
            }
            
            // Fits as many whole lines as possible into the panel height minus 16 and centres the
            // leftover pixels. For example, a 198-pixel panel and a 16-pixel font give 11 lines,
            // 176 pixels of text, and a leftover of 6, so the text shifts down 3.
            int visibleLines = (panelHeight - 16) / fontHeight;
            int textHeight = visibleLines * fontHeight;
            int verticalOffset = panelHeight - 16 - textHeight;
            
            g.setColor(5910322);
            
            // Text appears only once the growth counter reaches 5. Before that, each paint
            // enlarges the frame by one fifth.
            if (GameScreen.difficulty >= 5) {
                for (int i = 0; i < visibleLines; i++) {
                    if (scrollOffset + i < scrollLines.length) {
                        Util.drawMarkedString(g, scrollLines[scrollOffset + i], 
                           panelX + 14, panelY + 8 + i * fontHeight + verticalOffset / 2);
                    }
                }
                
                GameScreen.drawCorners(g, false, true);
            }
            
            if (GameScreen.difficulty < 5) {
                GameScreen.difficulty++;
            }
        }
    }
    
    /**
     * Same growing panel and scrolling as a help page, used by state 79 for the about text. Here
     * the lines come from wrapTextByHeight and each line is centred horizontally instead of
     * starting at the left inset.
     */
    static void drawScrollText(Graphics g) {
        int panelHeight = ((Displayable) GameScreen.canvas).getHeight() - 10;
        int panelWidth = ((Displayable) GameScreen.canvas).getWidth() - 10;
        int panelX = (((Displayable) GameScreen.canvas).getWidth() - panelWidth) >> 1;
        int panelY = (((Displayable) GameScreen.canvas).getHeight() - panelHeight) >> 1;
        
        int fontHeight = GameCanvas.font.getHeight();
        
        GameScreen.paintFrame(g, (((Displayable) GameScreen.canvas).getWidth() - panelWidth * GameScreen.difficulty / 5) >> 1, 
           (((Displayable) GameScreen.canvas).getHeight() - panelHeight * GameScreen.difficulty / 5) >> 1, 
           panelWidth * GameScreen.difficulty / 5, panelHeight * GameScreen.difficulty / 5);
       
        if (scrollLines == null) {
            scrollLines = Util.wrapTextByHeight(GameScreen.message, panelWidth - 24);
            scrollOffset = 0;
        }
        
        if (scrollOffset > 0) {
            Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, 
                panelX + ((panelWidth - 14) >> 1), 
                panelY + (tick / 6) % 2, 14, 8, 0);
        }
        
        if (scrollOffset <= scrollLines.length - visibleRows && 
           scrollOffset < scrollLines.length - 1) {
            Util.drawTile(GameScreen.canvas, g, GameScreen.arrowImage, 
                panelX + ((panelWidth - 14) >> 1), 
                panelY + panelHeight - 8 - (tick / 6) % 2, 14, 8, 1);
        }
        
        int visibleLines = (panelHeight - 16) / fontHeight;
        int textHeight = visibleLines * fontHeight;
        int verticalOffset = panelHeight - 16 - textHeight;
        
        g.setColor(7096131);
        
        if (GameScreen.difficulty >= 5) {
            for (int i = 0; i < visibleLines; i++) {
                if (scrollOffset + i < scrollLines.length) {
                    Util.drawMarkedString(g, scrollLines[scrollOffset + i], 
                       (((Displayable) GameScreen.canvas).getWidth() - 
                       GameCanvas.font.stringWidth(scrollLines[scrollOffset + i])) >> 1, 
                       panelY + 8 + i * fontHeight + verticalOffset / 2);
                }
            }
            
            GameScreen.drawCorners(g, false, true);
        }
        
        if (GameScreen.difficulty < 5) {
            GameScreen.difficulty++;
        }
    }

    private static Image mainMenuImage;

    /**
     * Draws the current state. Per-frame animation counters for title stages 0 to 3, the intro
     * scroll and the bar transition are advanced here rather than in update.
     */
    public final void paint(Graphics g) {
        switch (GameScreen.state) {     
        // Sound prompt: the bottom-left, bottom-right and centre labels match the keys that
        // update's case 0 treats as sound on, sound off, and the default.
        case 0: {
            g.setColor(16777215);
            g.fillRect(0, 0, ((Displayable) host).getWidth(), ((Displayable) host).getHeight());
            
            if (confirmBackground != null) {
                g.drawImage(confirmBackground, 
                   (((Displayable) host).getWidth() - confirmBackground.getWidth()) >> 1, 
                   (((Displayable) host).getHeight() - confirmBackground.getHeight()) >> 1, 
                   0);
            } else {
                confirmBackground = Util.loadImage(confirmBackground, "/es.png");
            }
            
            g.setColor(3947658);
            
            int fontHeight = GameCanvas.font.getHeight();
            String yesText = "是";
            g.drawString(yesText, 0, ((Displayable) host).getHeight() - fontHeight, 0);
            
            String noText = "否";
            g.drawString(noText, ((Displayable) host).getWidth() - 
               GameCanvas.font.stringWidth(noText), 
               ((Displayable) host).getHeight() - fontHeight, 0);
            String defaultText = "默认否";
            g.drawString(defaultText, 
               (((Displayable) host).getWidth() - 
               GameCanvas.font.stringWidth(defaultText)) >> 1, 
               ((Displayable) host).getHeight() - fontHeight, 0);
            break;
        }

        case 7:
            GameScreen.updateMenuFrame(g);
            break;
            
        case 8:
            GameScreen.updateMenuFrame(g);
            break;
            
        case 15:
            GameScreen.drawLoading(g);
            break;
            
        case 21:
            // The whole title scene is inside a try with an empty catch, so an image that failed
            // to load skips the rest of that frame. The exit question below is still drawn.
            try {
                int oldColor = g.getColor();
                g.setColor(16777215);
                g.fillRect(0, 0, ((Displayable) host).getWidth(), 
                   ((Displayable) host).getHeight());
                
                // The background is drawn at its scroll offset, plus a second copy to its right
                // whenever the first no longer reaches the right edge, so the loop has no gap.
                g.drawImage(mainBackground, bgOffsetX, 0, 0);
                
                if (mainBackground.getWidth() + bgOffsetX < ((Displayable) host).getWidth()) {
                    g.drawImage(mainBackground, 
                       bgOffsetX + mainBackground.getWidth(), 0, 0);
                }
                
                // Draws width / waveWidth + 2 wave tiles, which is enough to cover the screen
                // while the offset moves through one tile width.
                for (int i = 0; i <= ((Displayable) host).getWidth() / 
                   waveImage.getWidth() + 1; i++) {
                    g.drawImage(waveImage, 
                       waveOffsetX + i * waveImage.getWidth(), 
                       65, 0);
                }
                switch (phase) {    
                case 0:
                    // fade in from black
                    int darkness = (10 * fadeAlphaStep + 0) << 24;
                    // Example: fadeAlphaStep 25 gives alpha 250, a nearly opaque black. The alpha
                    // drops by 10 per frame, reaches 0 after 25 frames, and the next frame moves
                    // to stage 1.
                    GameScreen.drawTintedRect(g, 0, 0, ((Displayable) host).getWidth(), 
                       ((Displayable) host).getHeight(), darkness);
                    
                    if (10 * fadeAlphaStep > 0) {
                        fadeAlphaStep--;
                    }
                    else
                    {
                        phase ++;
                    }
                    break;
                case 1:
                    // The ground sprite enters from the left, with its right edge at slideX,
                    // moving 5 pixels per frame until that edge reaches width - 10.
                    g.drawImage(groundSprite, slideX - groundSprite.getWidth(), 
                       ((Displayable) host).getHeight() - groundSprite.getHeight(), 0);
                    
                    if (slideX < ((Displayable) host).getWidth() - 10) {
                        slideX += 5;
                    }
                    else
                    {
                        phase ++;
                    }
                    break;
                case 2:
                    g.drawImage(groundSprite, slideX - groundSprite.getWidth(), 
                       ((Displayable) host).getHeight() - groundSprite.getHeight(), 0);
                    // The clip height grows 5 pixels per frame, which uncovers the title from the
                    // top down. The clip is reset to the full screen straight after.
                    g.setClip(((Displayable) host).getWidth() - 
                       titleImage.getWidth() - 10, 10, 
                       titleImage.getWidth(), revealHeight);
                    g.drawImage(titleImage, 
                       ((Displayable) host).getWidth() - 
                       titleImage.getWidth() - 10, 10, 0);
                    g.setClip(0, 0, ((Displayable) host).getWidth(), 
                       ((Displayable) host).getHeight());
                    
                    if (revealHeight < titleImage.getHeight()) {
                        revealHeight += 5;
                    }
                    else
                    {
                        phase ++;
                    }
                    break;
                case 3:
                    g.drawImage(groundSprite, slideX - groundSprite.getWidth(), 
                       ((Displayable) host).getHeight() - groundSprite.getHeight(), 0);
                    int menuColor = g.getColor();
                    int screenWidth = ((Displayable) host).getWidth();
                    int screenHeight = ((Displayable) host).getHeight();
                    g.drawImage(titleImage, 
                       ((Displayable) host).getWidth() - 
                       titleImage.getWidth() - 10, 10, 0);
                    
                    int cursorY = screenHeight - 40;
                    // A negative offset plays sequence 0 at frames 0 to 6 as it rises to 0, and a
                    // positive one plays sequence 1 at frames 0 to 6 as it falls. The selected
                    // label is drawn only on the last step and once the animation has settled.
                    if (cursorOffset < 0) {
                        Animation.draw(menuAnimation, g, 
                           (screenWidth - 127) >> 1, cursorY, 
                           0, cursorOffset + 7, false);
                        // Maps a menu position to its row in the text strip, where each label is
                        // an 18-pixel-high row.
                        int[] menuOrder = { 0, 1, 4, 5, 3, 2, 6 };
                        if (cursorOffset == -1) {
                            Util.drawImageRegion(g, textMenuImage, 0, 
                               menuOrder[selectedIndex] * 
                               textMenuImage.getHeight() / 7, 
                               96, 18, 0, (screenWidth - 96) >> 1, cursorY - 25, 0);
                        }
                        cursorOffset ++;
                    }
                    else if (cursorOffset > 0) {
                        Animation.draw(menuAnimation, g, 
                           (screenWidth - 127) >> 1, cursorY, 1, 7 - cursorOffset, 
                           false);
                        if (cursorOffset == 1) {
                            int[] menuOrder = { 0, 1, 4, 5, 3, 2, 6 };
                            Util.drawImageRegion(g, textMenuImage, 0, 
                               menuOrder[selectedIndex] * 18, 96, 18, 0, 
                               (screenWidth - 96) >> 1, cursorY - 25, 0);
                        }
                        cursorOffset --;
                    }
                    else {
                        Animation.draw(menuAnimation, g, 
                           (screenWidth - 127) >> 1, cursorY, 0, 0, false);
                        int[] menuOrder = { 0, 1, 4, 5, 3, 2, 6 };
                        Util.drawImageRegion(g, textMenuImage, 0, 
                           menuOrder[selectedIndex] * 18, 96, 18, 0, 
                           (screenWidth - 96) >> 1, cursorY - 25, 0);
                    }
                    g.drawImage(arrowImage, (screenWidth - 15) >> 1, 
                       cursorY - 30 - 20, 0);
                    Util.drawImageRegion(g, arrowImage, 0, 0, 15, 11, 3, 
                       (screenWidth - 15) >> 1, cursorY + 9, 0);
                    // Each frame a piece moves down 2 to 4 pixels in yOffset and left 1 to 4
                    // pixels in yBase, which paint uses as the x position. A piece that leaves the
                    // area is respawned at an x of 160 to 279 and a y of -99 to 0.
                    for (byte i = 0; i < particles.size(); i++) {
                        RandomPosition particle = (RandomPosition) particles.elementAt(i);
                        particle.yOffset += 
                           Util.randomInt(GameScreen.random, 3) + 2;
                        particle.yBase -= 
                           Util.randomInt(GameScreen.random, 4) + 1;
                        
                        // respawn particles that left the screen
                        if (particle.yBase < -10 || particle.yOffset > 320) {
                            particle.yBase = 
                               Util.randomInt(GameScreen.random, 120) + 160;
                            particle.yOffset = 
                               -Util.randomInt(GameScreen.random, 100);
                        }
                        int x = ((RandomPosition) particles.elementAt(i)).yBase;
                        int y = ((RandomPosition) particles.elementAt(i)).yOffset;
                        // xOffset chooses which piece of fallSprite is shown. Each case clips to
                        // that piece's size and shifts the image so the piece lands at (x, y).
                        // Values 0 to 4 choose five pieces, and any other value chooses a sixth.
                        switch (((RandomPosition) particles.elementAt(i)).xOffset) {
                        case 0:
                            g.setClip(x, y, 13, 10);
                            g.drawImage(fallSprite, x, y, 0);
                            break;
                        case 1:
                            g.setClip(x, y, 23, 13);
                            g.drawImage(fallSprite, x - 14, y, 0);
                            break;
                        case 2:
                            g.setClip(x, y, 4, 5);
                            g.drawImage(fallSprite, x - 6, y - 15, 0);
                            break;
                        case 3:
                            g.setClip(x, y, 9, 7);
                            g.drawImage(fallSprite, x - 12, y - 18, 0);
                            break;
                        case 4:
                            g.setClip(x, y, 12, 6);
                            g.drawImage(fallSprite, x - 5, y - 29, 0);
                            break;
                        default:
                            g.setClip(x, y, 15, 12);
                            g.drawImage(fallSprite, x - 24, y - 20, 0);
                        }
                        // The clip is restored after every piece so the next piece and later
                        // drawing are not cut off.
                        g.setClip(0, 0, ((Displayable) host).getWidth(), 
                           ((Displayable) host).getHeight());
                    }
                    g.setColor(menuColor);
                    break;                    
                }
                g.setColor(oldColor);
            } catch (Exception e) {
            }
            // The question is wrapped to the screen width minus 20 and drawn in a full-width frame
            // centred vertically, with a 10-pixel padding above the text.
            if (exitConfirmVisible) {
                String[] confirmText = Util.wrapText("是否退出游戏？", ((Displayable) host).getWidth() - 20);
                int dialogHeight = confirmText.length * GameCanvas.font.getHeight() + 20;
                int dialogY = (((Displayable) host).getHeight() - dialogHeight) / 2;
                GameScreen.paintFrame(g, 0, dialogY, ((Displayable) host).getWidth(), dialogHeight);
                g.setColor(8279354);
                for (byte i = 0; i < confirmText.length; i++) {
                    g.drawString(confirmText[i], (((Displayable) host).getWidth() - GameCanvas.font.stringWidth(confirmText[i])) >> 1, 
                                                dialogY + 10 + i * GameCanvas.font.getHeight(), 0);
                }
                GameScreen.drawCorners(g, true, true);
            }
            break;   
            
        // Intro scroll: the text is wrapped on the first paint and starts at the screen bottom,
        // with lines spaced font height plus 10 apart. Only lines inside the band between y 5 and
        // the bottom are drawn. When the last line has passed y 5, the text is dropped and
        // host.nextState is set to 0. For example, 10 lines with a 16-pixel font end once
        // scrollTop is below 5 - 260 = -255.
        case 77:
            int oldColor = g.getColor();
            int fontHeight = GameCanvas.font.getHeight();
            int textWidth = ((Displayable) host).getWidth() - 10;
            g.setColor(0);
            g.fillRect(0, 0, ((Displayable) host).getWidth(), ((Displayable) host).getHeight());
            int screenBottom = ((Displayable) host).getHeight() - 5;
            if (scrollLines == null) {
                scrollLines = Util.wrapText(introText, textWidth);
                scrollOffset = 0;
                scrollTop = ((Displayable) host).getHeight();
            }
            int textX = (((Displayable) host).getWidth() - textWidth) >> 1;
            // After a skip, scrollTop is -9999, which fails this test and also satisfies the end
            // test below on the same frame.
            if (scrollTop > -900) {
                g.setClip(0, 5, ((Displayable) host).getWidth(), screenBottom);
                g.setColor(16777215);
                for (int i = 0; i < scrollLines.length; i++) {
                    if (scrollTop + i * (fontHeight + 10) > 5 - fontHeight && scrollTop + i * (fontHeight + 10) < ((Displayable) host).getHeight() + fontHeight) {
                        GameScreen.drawOutlinedText(g, scrollLines[scrollOffset + i], textX, scrollTop + i * (fontHeight + 10), 16777215, 658049);
                    }
                }
                g.setClip(0, 0, ((Displayable) host).getWidth(), ((Displayable) host).getHeight());
            }
            scrollTop -= 2;
            if (scrollTop < 5 - scrollLines.length * (fontHeight + 10)) {
                scrollLines = null;
                introText = null;
                host.nextState = 0;
            }
            GameScreen.drawCorners(g, true, true);
            g.setColor(oldColor);
            break;
            
        case 78:
            drawHelp(g);
            break;
            
        case 79:
            drawScrollText(g);
            break;
            
        case 80:
            drawSoundSettings(g);
            break;
            
        case 81:
        case 82:
            oldColor = g.getColor();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, ((Displayable) host).getWidth(), ((Displayable) host).getHeight());
            fontHeight = GameCanvas.font.getHeight();
            textWidth = ((Displayable) host).getWidth() - 10;
            // Number of 10-pixel columns, rounded up. For example, a 176-pixel width gives 18
            // columns.
            int wrappedLineCount = ((Displayable) host).getWidth() / 10;
            if (((Displayable) host).getWidth() % 10 != 0) {
                wrappedLineCount++;
            }
            // For 11 frames (counter values 10 down to 0), this fills a 5-pixel-high strip in each
            // column, with a width that shrinks by one per frame, and then leaves the frame early.
            // The text scroll begins on the frame after that.
            if (transitionCounter >= 0) {
                for (int i = 0; i < wrappedLineCount; i++) {
                    g.fillRect(i * 10, 0, transitionCounter, 5);
                }
                transitionCounter--;
                break;
            }
            screenBottom = ((Displayable) host).getHeight() - 5;
            textX = (((Displayable) host).getWidth() - textWidth) >> 1;
            if (scrollTop > -900) {
                g.setClip(0, 5, ((Displayable) host).getWidth(), screenBottom);
                g.setColor(16777215);
                for (int i = 0; i < scrollLines.length; i++) {
                    // Unlike state 77, the lines are spaced by the font height alone, and the end
                    // test below uses the same spacing.
                    if (scrollTop + i * fontHeight > 5 - fontHeight && scrollTop + i * fontHeight < ((Displayable) host).getHeight() + fontHeight) {
                        g.drawString(scrollLines[scrollOffset + i], textX, scrollTop + i * fontHeight, 0);
                    }
                }
                g.setClip(0, 0, ((Displayable) host).getWidth(), ((Displayable) host).getHeight());
            }
            scrollTop -= 2;
            if (scrollTop < 5 - scrollLines.length * fontHeight) {
                scrollLines = null;
                // At the end, both host.nextState and host.nextSubState are set, the latter to the
                // title menu state 21.
                host.nextState = 1;
                host.nextSubState = 21;
            }
            GameScreen.drawCorners(g, true, true);
            g.setColor(oldColor);
            break;

        case 83:
            ShopPanel.drawWaiting(g);
            break;
            
        // The ad text scrolls on black. The 60-pixel header and the bottom bar are painted over it
        // afterwards, so text passing under them is hidden. The image is centred in the header.
        case 93:
            oldColor = g.getColor();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, ((Displayable) host).getWidth(), ((Displayable) host).getHeight());
            g.setColor(255, 255, 255);
            fontHeight = GameCanvas.font.getHeight();
            for (int i = 0; i < textLines.length; i++) {
                g.drawString(textLines[i], 5, textScrollY + i * fontHeight, 0);
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, ((Displayable) host).getWidth(), 60);
            g.drawImage(cachedImage, ((Displayable) host).getWidth() >> 1, 30, Graphics.HCENTER | Graphics.VCENTER);
            g.fillRect(0, ((Displayable) host).getHeight() - fontHeight, 
               ((Displayable) host).getWidth(), fontHeight);
            g.setColor(255, 255, 255);
            String visitText = "去看看";
            g.drawString(visitText, 0, ((Displayable) host).getHeight() - fontHeight, 0);
            String exitText = "退出"; 
            g.drawString(exitText, 
               ((Displayable) host).getWidth() - 
               GameCanvas.font.stringWidth(exitText), 
               ((Displayable) host).getHeight() - fontHeight, 0);
            g.setColor(oldColor);
            break;
            
        // State 108 deliberately draws nothing.
        case 108:
            break;
            
        case 120:
            drawSaveSlots(g);
            break;
        }
    }

    /**
     * Drops the title-scene images and the menu animation so they can be collected, and clears the
     * singleton. particles becomes null, and startLoading creates a new Vector in that case.
     */
    public final void release() {
        mainBackground = null;
        groundSprite = null;
        waveImage = null;
        textBackground = null;
        titleImage = null;
        particles = null;
        mainMenuImage = null;
        if (menuAnimation != null)
            Animation.release(menuAnimation);
        menuAnimation = null;
        arrowImage = null;
        textMenuImage = null;
        fallSprite = null;
        System.gc();
        scrollLines = null;
        instance = null;
        System.gc();
    }

    /**
     * First handles any pending key for the current state, then advances the per-state animation.
     * The tick counter runs through 0 to 1000 whatever the state.
     */
    public final void update() {
        tick++;
        if (tick > 1000) {
            tick = 0;
        }
        if (this.pendingKey != GameScreen.NO_KEY) {
            int keyCode = this.pendingKey;
            switch (GameScreen.state) {
            // The left soft key starts with music at volume 2. Back, fire and 5 start with volume
            // 0.
            case 0:
                switch (keyCode) {
                case -7:
                case -5:
                case Canvas.KEY_NUM5:
                    GameScreen.musicEnabled = false;
                    MusicPlayer.volume = 0;
                    startLoading();
                    break;
                case -6:
                    GameScreen.musicEnabled = true;
                    MusicPlayer.volume = 2;
                    startLoading();
                    break;
                }
                keyReleased(keyCode);
                break;
            // In stages 0 to 2 no key is handled, so a pressed key stays in pendingKey until the
            // platform reports its release.
            case 21:
                try {
                    if (phase == 3) {
                        switch (keyCode) {
                        case -4:
                        case -2:
                        case Canvas.KEY_NUM8:
                        case Canvas.KEY_NUM6:
                            // Moving down starts the +7 animation (sequence 1), and moving up
                            // starts the -7 one (sequence 0). Both wrap the index within
                            // itemCount.
                            cursorOffset = 7;
                            selectedIndex++;
                            if (selectedIndex >= itemCount) {
                                selectedIndex = 0;
                            }
                            keyReleased(keyCode);
                            break;
                        case -3:
                        case -1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM4:
                            cursorOffset = -7;
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = itemCount - 1;
                            }
                            keyReleased(keyCode);
                            break;
                        case -7:
                            // This branch does not call keyReleased, so -7 stays pending until
                            // release. Repeating it only clears the flag again.
                            if (selectedIndex == 5 && exitConfirmVisible) {
                                exitConfirmVisible = false;
                            }
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            switch (selectedIndex) {
                            case 0:
                                // New game: slot 0, the slot names are refreshed, and the intro is
                                // read without its first character. The state then becomes 77,
                                // with scrollLines null so that paint wraps the intro.
                                GameScreen.saveIndex = 0;
                                loadSaveData();
                                GameScreen.frameTick = 0;
                                introText = host.readText("/intro");
                                introText = introText.substring(1, introText.length());
                                GameScreen.state = 77;
                                scrollLines = null;
                                scrollTop = 0;
                                transitionCounter = 10;
                                break;
                            case 1:
                                loadSaveData();
                                // Shows the slot list with the first slot highlighted.
                                // loadSaveData has just filled the names that drawSaveSlots
                                // displays.
                                GameScreen.state = 120;
                                GameScreen.saveIndex = 0;
                                break;
                            case 2:
                                loadHelpText(host);
                                break;
                            case 3:
                                // The settings panel returns to state 21 when it is closed.
                                enterSettings(GameScreen.state);
                                break;
                            case 4:
                                previousState = GameScreen.state;
                                String file = host.readText("/tt");
                                // The about text is everything after "@about=" (7 characters) up
                                // to the end of that line. GameScreen.difficulty restarts the
                                // panel growth in drawScrollText.
                                int startIndex = file.indexOf("@about=", 0);
                                int nextStart = file.indexOf("\r\n", startIndex);
                                GameScreen.message = file.substring(startIndex + 7, nextStart);
                                GameScreen.state = 79;
                                scrollLines = null;
                                GameScreen.difficulty = 1;
                                break;
                            case 5:
                                if (!exitConfirmVisible) {
                                    exitConfirmVisible = true;
                                } else {
                                    exitConfirmVisible = false;
                                    // The second confirm quits directly when there is no ad, and
                                    // otherwise shows the first ad in state 93.
                                    if (adUrls == null || adUrls.length == 0) host.quitGame(); else showExitAd();
                                }
                                break;
                            case 6:
                                try {
                                    // The URL comes from an application property of the MIDlet. A
                                    // ConnectionNotFoundException is ignored, and the menu stays
                                    // as it is.
                                    GameCanvas.moreGamesUrl = host.midlet.getAppProperty("QQGameUrl");
                                    System.out.println(GameCanvas.moreGamesUrl);
                                    host.midlet.platformRequest(GameCanvas.moreGamesUrl);
                                } catch (ConnectionNotFoundException ex) {
                                }
                                break;
                            }
                            keyReleased(keyCode);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // On any failure while handling a key, the screen is repainted immediately and
                    // the title menu keeps running.
                    String str = "keypress"+phase+ex.toString();
                    
                    host.repaint();
                    host.serviceRepaints();
                }
                break;   
            	
            case 78:
                handleHelpKey(keyCode);
                keyReleased(keyCode);
                break;
                
            case 79:
                handleAboutKey(keyCode);
                keyReleased(keyCode);
                break;
                
            case 80:
                handleSettingsKey(keyCode);
                keyReleased(keyCode);
                break;
                
            case 93:

                // Select opens the ad URL and then quits, whether or not the request succeeded. -7
                // quits without opening it.
                switch (keyCode) {
                case -7:
                    try {
                        host.quitGame();
                    } catch (Exception excep) {
                    }
                    break;

                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    try {
                        host.midlet.platformRequest(gameUrl);
                    } catch (ConnectionNotFoundException ex) {
                    }
                    try {
                        host.quitGame();
                    } catch (Exception excep) {
                    }
                    break;
                }
                keyReleased(keyCode);
                break;
                
            case 77:
            case 81:
            case 82:
                switch (keyCode) {
                case -7:
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // skip the scrolling text
                    scrollTop = -9999;
                    break;
                }
                keyReleased(keyCode);
                break;
                
            // The slot index wraps within 0 to 2. Select acts only on a slot with a stored name,
            // by setting host.nextState to 10. -7 returns straight to the title menu.
            case 120:	
                switch (keyCode) {
                case -7:
                    GameScreen.saveIndex = 0;
                    GameScreen.state = 21;
                    break;
                case -4:
                case -2:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM6:
                    GameScreen.saveIndex++;
                    if (GameScreen.saveIndex >= 3) {
                        GameScreen.saveIndex = 0;
                    }
                    break;
                case -3:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    GameScreen.saveIndex--;
                    if (GameScreen.saveIndex < 0) {
                        GameScreen.saveIndex = 2;
                    }
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    if (!GameScreen.saveNames[GameScreen.saveIndex].equals("")) {
                        host.nextState = 10;
                    }
                    break;
                }
                keyReleased(keyCode);
                break;
            }
        }
        switch (GameScreen.state) {
        case 7:
            GameScreen.updateSplash();
            break;
            
        case 8:
            GameScreen.updateMenuFrame2();
            break;
            
        case 21:
            // The background moves left one pixel per update and jumps back to 0 after a full
            // image width. Because paint draws a second copy to its right, the loop looks
            // continuous.
            if (-bgOffsetX < mainBackground.getWidth()) {
                bgOffsetX--;
            }
            else
            {
                bgOffsetX = 0;
            }
            // The wave moves 3 pixels per update and also resets after one tile width.
            if (-waveOffsetX < waveImage.getWidth()) {
                waveOffsetX -= 3;
            }
            else
            {
                waveOffsetX = 0;
            }
            try {
                animTicks ++;
                if (animTicks > 1000) {
                    animTicks = 0;
                }
            } catch (Exception ex) {
                String st = "update"+phase+ex.toString();
                host.repaint();
                host.serviceRepaints();
            }
            break;   
            
        case 80:
            // Drives the blinking cursor in drawSoundSettings and wraps after 1000.
            GameScreen.animTick++;
            if (GameScreen.animTick > 1000) {
                GameScreen.animTick = 0;
            }
            break;
            
        case 93:
            textScrollY--;
            int fontHeight = GameCanvas.font.getHeight();
            // Restarts the text from the screen bottom once its last line has risen above the
            // 60-pixel header.
            if (textScrollY < 60 - textLines.length * fontHeight) {
                textScrollY = host.getHeight();
            }
            break;    
        }
    }

    /**
     * Loads every title-menu resource and reports progress to GameScreen after most loads. It then
     * starts the music or closes audio according to GameScreen.musicEnabled, which update's case 0
     * sets just before calling this. Finally it refills the particles and enters state 21 at stage
     * 0 with the first item selected.
     */
    private void startLoading() {
        pendingKey = GameScreen.NO_KEY;
        selectedIndex = 0;
        phase = 0;
        mainMenuImage = Util.loadImage(mainMenuImage, "/mainmenu/caidan.png");
        GameScreen.addProgress(1,false);
        GameScreen.addProgress(1,false);
        GameScreen.addProgress(1,false);
        GameScreen.addProgress(1,false);   
        textMenuImage = Util.loadImage(textMenuImage, "/mainmenu/textmenu.png"); 
        GameScreen.addProgress(1,false);                  
        menuAnimation = new Animation("/mainmenu/menubg.ani");   

        fallSprite = Util.loadImage(fallSprite, "/mainmenu/fall.png");
        GameScreen.addProgress(1,false);
        nameImages = new Image[3];
        GameScreen.addProgress(1,false);   
        GameScreen.addProgress(1,false); 
        byte i;
        for (i = 0; i < nameImages.length; i++) {
            nameImages[i] = Util.loadImage(nameImages[i], "/mainmenu/name" + i + ".png");
            GameScreen.addProgress(1,false);
        }
        
        arrowImage = Util.loadImage(arrowImage, "/mainmenu/arrow.png");
        GameScreen.addProgress(1,false);          
        GameScreen.addProgress(1,false);             
        attackImage = Util.loadImage(attackImage, "/attack/1.png"); 
        GameScreen.addProgress(1,false);          
        textBackground = Util.loadImage(textBackground, "/mainmenu/textbg.png");
        GameScreen.addProgress(1,false);   
        titleImage = Util.loadImage(titleImage, "/mainmenu/title.png");
        GameScreen.addProgress(1,false);  

        mainBackground = Util.loadImage(mainBackground, "/mainmenu/main.png"); 
 
        GameScreen.addProgress(1,true);          
        groundSprite = Util.loadImage(groundSprite, "/mainmenu/p.png");
        GameScreen.addProgress(1,false);
        waveImage = Util.loadImage(waveImage, "/mainmenu/w.png"); 
        
        // A value of 25 gives the stage 0 fade its 25 frames, starting at alpha 250.
        fadeAlphaStep = 25;
        if (GameScreen.musicEnabled) {
            GameScreen.audio.playTrack(1);
        } else {
            GameScreen.audio.close();
        }
        
        if (particles != null) {
            particles.removeAllElements();
        } else {
            particles = new Vector();
        }
        
        // Ten new particles. Their starting positions and piece choice come from RandomPosition
        // itself.
        for (i = 0; i < 10; i++) {
            RandomPosition particle = new RandomPosition();
            particles.addElement(particle);
        }
        
        GameScreen.state = 21;
    }

    /**
     * startLoading already sets phase to 0, so the assignment here only restates it.
     */
    final void start() {
        startLoading();
        phase = 0;
    }

    static void returnToIntro() {
        GameScreen.state = 0;
    }

    /**
     * A 140-pixel panel with a volume row and a return row, and a cursor beside row
     * settingsSelection. Bar i is filled when the volume is at least i + 1, and the bars grow 2
     * pixels per step. For example, volume 2 fills the first two bars and outlines the other two.
     */
    static void drawSoundSettings(Graphics g) {
        int oldColor = g.getColor();
        int fontHeight = GameCanvas.font.getHeight();
        int height = (fontHeight << 1) + 10;
        int width = 140;
        int x = (((Displayable) GameScreen.canvas).getWidth() - 
           width) >> 1;
        int y = (((Displayable) GameScreen.canvas).getHeight() - 
           height) >> 1;
        GameScreen.paintFrame(g, x, y - 5, width, height + 10);
        int textX = x + 20;
        Util.resetClip(g);
        GameScreen.drawOutlinedText(g, "音乐", textX, y + 5, 16777215, 0);
        textX += 40;
        g.setColor(16777215);
        GameScreen.drawOutlinedText(g, "小", textX, y + 5, 15400704, 6908265);
        textX += 5 + GameCanvas.font.stringWidth("小");
        GameScreen.drawOutlinedText(g, "大", textX + 30, y + 5, 16711680, 6908265);
        g.setColor(0);
        
        // volume bars
        for (byte i = 0; i < 4; i++) {
            if (MusicPlayer.volume - 1 >= i) {
                g.fillRect(textX + i * (4 + 3), 
                   y + GameCanvas.font.getHeight() - 2 * (i + 1), 4 + 1, 
                   2 * (i + 1) + 1);
            } else {
                g.drawRect(textX + i * (4 + 3), 
                   y + GameCanvas.font.getHeight() - 2 * (i + 1), 4 + 1, 
                   2 * (i + 1));
            }
        }
        g.setColor(16777215);
        GameScreen.drawOutlinedText(g, "返回", x + 20, 
           y + 5 + fontHeight, 16777215, 0);
        g.drawImage(GameScreen.cursorImage, 
           x + 3 + GameScreen.animTick / 5 % 2, 
           y + 5 + (fontHeight - GameScreen.cursorImage.getHeight() >> 1) + settingsSelection * fontHeight, 0);
        GameScreen.drawCorners(g, true, true);
        g.setColor(oldColor);
    }
    
    /**
     * GameScreen.frameCount holds the state to go back to when settings is closed, and
     * handleSettingsKey restores it.
     */
    static void enterSettings(int fromScreen) {
        GameScreen.frameCount = fromScreen;
        settingsSelection = 0;
        GameScreen.state = 80;
    }

    /**
     * Volume steps through 0 to 4, wrapping in both directions. Volume 0 pauses the music and
     * clears musicEnabled. Any other level turns music back on with playTrack(-1) if it was off,
     * and sets the level to 25 times the volume, from 25 to 100. For example, pressing right at
     * volume 4 wraps to 0 and pauses.
     */
    static void handleSettingsKey(int action) {
        switch (action) {
        case -4:
        case Canvas.KEY_NUM6:
            switch (settingsSelection) {
            case 0:
                if (MusicPlayer.volume < 4)
                    MusicPlayer.volume ++;
                else
                    MusicPlayer.volume = 0;
                if (MusicPlayer.volume == 0) {
                    GameScreen.musicEnabled = false;
                    GameScreen.audio.pause();
                } else {
                    if (!GameScreen.musicEnabled) {
                        GameScreen.musicEnabled = true;
                        GameScreen.audio.playTrack(-1);
                    }
                    MusicPlayer.volumeControl.setLevel(25 * MusicPlayer.volume);
                }
                break;
            }

            break;

        case -3:
        case Canvas.KEY_NUM4:
            switch (settingsSelection) {
            case 0:
                if (MusicPlayer.volume > 0)
                    MusicPlayer.volume --;
                else
                    MusicPlayer.volume = 4;
                if (MusicPlayer.volume == 0) {
                    GameScreen.musicEnabled = false;
                    GameScreen.audio.pause();
                } else {
                    if (!GameScreen.musicEnabled) {
                        GameScreen.musicEnabled = true;
                        GameScreen.audio.playTrack(-1);
                    }
                    MusicPlayer.volumeControl.setLevel(25 * MusicPlayer.volume);
                }
                break;
            }
            break;

        case -2:
        case Canvas.KEY_NUM8:
            // Only two rows exist, so the selection toggles between 0 and 1.
            settingsSelection++;
            if (settingsSelection > 1) {
                settingsSelection = 0;
            }
            break;

        case -1:
        case Canvas.KEY_NUM2:
            settingsSelection--;
            if (settingsSelection < 0) {
                settingsSelection = 1;
            }
            break;

        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            // Select on the volume row acts like the right key. Select on the return row, or -7
            // from either row, restores the saved state.
            switch (settingsSelection) {
            case 0:
                if (MusicPlayer.volume < 4)
                    MusicPlayer.volume ++;
                else
                    MusicPlayer.volume = 0;
                if (MusicPlayer.volume == 0) {
                    GameScreen.musicEnabled = false;
                    GameScreen.audio.pause();
                } else {
                    if (!GameScreen.musicEnabled) {
                        GameScreen.musicEnabled = true;
                        GameScreen.audio.playTrack(-1);
                    }
                    MusicPlayer.volumeControl.setLevel(25 * MusicPlayer.volume);
                }
                break;

            case 1:
                GameScreen.state = GameScreen.frameCount;
                break;
            }

            break;

        case -7:
            GameScreen.state = GameScreen.frameCount;
            break;
        }
    }

    /**
     * Starts state 82 with the bar transition counter at 10 and scrollTop at 0.
     */
    final void startFadeOut() {
        GameScreen.state = 82;
        scrollLines = null;
        scrollTop = 0;
        transitionCounter = 10;
    }

    /**
     * Resets the scroll fields for state 1 in the same way as startFadeOut does for state 82.
     */
    final void startIntro() {
        GameScreen.state = 1;
        scrollLines = null;
        scrollTop = 0;
        transitionCounter = 10;
    }
}
