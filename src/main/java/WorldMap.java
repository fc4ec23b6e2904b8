import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a scrollable world map. loadPoints parses the destination list from a text resource into
 * the static points array; open builds the single instance and sets GameScreen.state to 72; the
 * game loop then drives update, paint and handleKey. A cursor (curX, curY) moves over the 240x320
 * map. clampScroll turns the cursor into a non-positive scroll offset, and findPointAt picks the
 * point under it. In mode 0 the map is only viewed and exitMap leaves it; in mode 1 the hero walks
 * and confirming a point whose GameScreen.flags2 entry is set enters its scene.
 */
public final class WorldMap {
    /**
     * Destinations in file order; an index here is also the index into GameScreen.flags2 and the
     * value held by selectedPoint.
     */
    static MapPoint[] points;
    /**
     * The current map, or null after exitMap or release; open builds a new one only while this is
     * null.
     */
    static WorldMap instance;
    private static GameScreen game;
    private Image mapImage;
    private Image[] bgImages;
    private Image pointIcon;
    private Image pointIconGray;
    private Animation walkAnim;
    /**
     * Cursor position at enter; in mode 0 the hero icon stays drawn here while walkAnim follows
     * the cursor.
     */
    private int savedX = 0;
    private int savedY = 0;
    private int stepCount = 0;
    private boolean moved = false;
    private int[][] grid = null;
    /**
     * Map image offset, 0 or negative after clampScroll; paint subtracts its absolute value from
     * map coordinates to get view coordinates.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Index of the point under the cursor, or -1 when the cursor is over none.
     */
    private static int selectedPoint = 0;
    /**
     * 0 for view-only, 1 when the hero travels; in mode 1 enter sets moveStep to 1.
     */
    private static int mode = 0;
    /**
     * -1 when idle; while it is set, handleKey ignores input and update counts it down, calling
     * exitMap when it reaches 0.
     */
    private int exitCountdown = -1;
    /**
     * GameScreen.state to restore when the map closes.
     */
    private static int savedState = -1;
    private int halfViewWidth;
    private int halfViewHeight;
    private int curX;
    private int curY;
    /**
     * -1 means no target on that axis; while either target is set, update walks the cursor toward
     * it and handleKey accepts only key -6.
     */
    private int targetX = -1;
    private int targetY = -1;
    private int moveStep = 4;
    /**
     * Hero facing captured in open and restored when the map closes.
     */
    private static int savedFacing;
    /**
     * Map size in pixels; handleKey clamps the cursor to 0..mapWidth and 0..mapHeight.
     */
    private static int mapWidth = 240;
    private static int mapHeight = 320;
    /**
     * Screen size capped at 240x320, computed in enter.
     */
    private static int viewWidth;
    private static int viewHeight;

    static void loadPoints(GameCanvas canvas) {
        String text;
        int pos = (text = canvas.readText("/option/bigWorldMap.txt")).indexOf("@count=", 0);
        pos = text.indexOf("=", pos);
        int lineEnd = text.indexOf("\r\n", pos);
        // The count lies between '=' and the CRLF, so the file needs \r\n line ends; for example
        // "@count=8\r\n" gives 8.
        int count = Integer.parseInt(text.substring(pos + 1, lineEnd));
        points = new MapPoint[count];

        // Each record starts with "@world|"; fields are "@key=value|", the last field ends the line.
        for(int index = 0; index < points.length; ++index) {
            // Searching from the previous record's line end reads each record once, in order.
            pos = text.indexOf("@world|", lineEnd);
            pos = text.indexOf("@id=", pos);
            pos = text.indexOf("=", pos);
            // The id is parsed and discarded; a point is identified by its array index.
            Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@x=", pos);
            pos = text.indexOf("=", pos);
            int x = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@y=", pos);
            pos = text.indexOf("=", pos);
            int y = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@name=", pos);
            pos = text.indexOf("=", pos);
            String name = text.substring(pos + 1, text.indexOf("|", pos));
            pos = text.indexOf("@sID=", pos);
            pos = text.indexOf("=", pos);
            int sceneId = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@dx=", pos);
            pos = text.indexOf("=", pos);
            int offsetX = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@dy=", pos);
            pos = text.indexOf("=", pos);
            int offsetY = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@dir=", pos);
            pos = text.indexOf("=", pos);
            // dir is the last field, so it ends at the CRLF rather than at '|'.
            lineEnd = text.indexOf("\r\n", pos);
            String dirName = text.substring(pos + 1, lineEnd);
            // Unknown words fall back to 0, the same as up; left -1, right 1 and down 2 match the
            // hero.facing values that handleKey sets for those keys.
            int direction = 0;
            if (dirName.equals("up")) {
                direction = 0;
            } else if (dirName.equals("left")) {
                direction = -1;
            } else if (dirName.equals("right")) {
                direction = 1;
            } else if (dirName.equals("down")) {
                direction = 2;
            }

            points[index] = new MapPoint();
            points[index].name = name;
            points[index].x = x;
            points[index].y = y;
            points[index].sceneId = sceneId;
            points[index].entryOffsetX = offsetX;
            points[index].entryOffsetY = offsetY;
            points[index].direction = direction;
        }

    }

    /**
     * Tests a 32x16 box, centred on x and extending down from y, against each point's 10x10 box;
     * the first overlap in array order wins, otherwise the result is -1. For example, cursor (100,
     * 50) spans x 84..116 and y 50..66, so a point at (110, 55) matches.
     */
    private static void findPointAt(int x, int y) {
        selectedPoint = -1;

        for(int index = 0; index < points.length; ++index) {
            if (GameScreen.rectsOverlap(x - 16, y, 32, 16, points[index].x, points[index].y, 10, 10)) {
                selectedPoint = index;
                return;
            }
        }

    }

    public final void enter(int pointIndex) {
        this.stepCount = 0;
        // The cursor moves 6 pixels per key press in view mode, and 1 pixel in mode 1.
        this.moveStep = 6;
        if (mode == 1) {
            this.moveStep = 1;
        }

        if (GameScreen.canvas.getWidth() > 240) {
            viewWidth = 240;
        } else {
            viewWidth = GameScreen.canvas.getWidth();
        }

        if (GameScreen.canvas.getHeight() > 320) {
            viewHeight = 320;
        } else {
            viewHeight = GameScreen.canvas.getHeight();
        }

        selectedPoint = pointIndex;
        // clampScroll reads these half sizes, so they must be set before it is called.
        this.halfViewWidth = viewWidth / 2;
        this.halfViewHeight = viewHeight / 2;
        this.curX = points[pointIndex].x;
        this.curY = points[pointIndex].y;
        this.clampScroll(this.curX, this.curY);
        this.savedX = this.curX;
        this.savedY = this.curY;
        this.moved = false;
        // The cursor box always overlaps its own point's box, but an earlier point overlapping the
        // same spot takes precedence.
        findPointAt(this.curX, this.curY);
    }

    /**
     * Returns the first point whose name occurs anywhere in text, or -1; because this is a
     * substring test, a longer message containing a place name still matches.
     */
    static int indexOfPoint(String text) {
        for(int index = 0; index < points.length; ++index) {
            if (text.indexOf(points[index].name) != -1) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Only open calls this; extra and reserved are not read. It loads the icons and walkAnim, then
     * enter places the cursor and sets the scroll.
     */
    private WorldMap(GameScreen screen, int pointIndex, int extra, int mapMode, int reserved, int returnState) {
        savedState = returnState;
        game = screen;
        this.pointIcon = Util.loadImage(this.pointIcon, "/mappoint.png");
        this.pointIconGray = Util.loadImage(this.pointIconGray, "/mappointhui.png");
        this.walkAnim = new Animation("/jian.ani");
        mode = mapMode;
        this.moveStep = 6;
        this.exitCountdown = -1;
        // Provisional centring; enter replaces it through clampScroll.
        this.scrollX = viewWidth - mapWidth >> 1;
        this.scrollY = viewHeight - mapHeight >> 1;
        selectedPoint = pointIndex;
        this.enter(pointIndex);
    }

    // Centers the view on (x, y), keeping it inside the map bounds.
    private void clampScroll(int x, int y) {
        int width = viewWidth;
        int height = viewHeight;
        // The wanted left edge is x minus half the view, stored negated. For example, on a
        // 176-wide screen with x=150, 150-88=62 is below 240-176=64, so scrollX becomes -62; on a
        // 240-wide screen the limit is 0, so scrollX stays 0.
        this.scrollX = x;
        this.scrollX -= this.halfViewWidth;
        if (this.scrollX <= 0) {
            this.scrollX = 0;
        } else if (this.scrollX >= mapWidth - width) {
            // Past the far edge, the map's right border stays aligned with the view's right edge.
            this.scrollX = -(mapWidth - width);
        } else {
            this.scrollX = -this.scrollX;
        }

        this.scrollY = y;
        this.scrollY -= this.halfViewHeight;
        if (this.scrollY <= 0) {
            this.scrollY = 0;
        } else if (this.scrollY >= mapHeight - height) {
            this.scrollY = -(mapHeight - height);
        } else {
            this.scrollY = -this.scrollY;
        }

    }

    private static void drawPlayerIcon(Graphics g, int x, int y) {
        // The hero's current animation frame, mirrored according to Util.isNone on its facing.
        Animation.draw(game.getAnimation(game.hero), g, x, y, game.hero.animAction, game.hero.animFrame, Util.isNone(game.hero.facing));
    }

    /**
     * Clears the screen, then draws in order the map, the point labels, the hero markers, the name
     * box for the selected point and, in mode 1, an extra animation. Each item is placed by
     * subtracting |scroll| and adding a centring offset.
     */
    final void paint(Graphics g) {
        int color = g.getColor();
        int offsetX = 0;
        int offsetY = 0;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        // On screens wider than 240 the view is centred; for example, a 360-wide screen gives
        // offsetX (360-240)/2 = 60.
        if (GameScreen.canvas.getWidth() > 240) {
            offsetX = (GameScreen.canvas.getWidth() - viewWidth) / 2;
        }

        if (GameScreen.canvas.getHeight() > 320) {
            offsetY = (GameScreen.canvas.getHeight() - viewHeight) / 2;
        }

        // Images load on the first paint and are kept until release.
        if (this.mapImage == null) {
            this.mapImage = Util.loadImage(this.mapImage, "/bigmap.png");
        }

        if (this.bgImages == null) {
            this.bgImages = new Image[2];

            for(byte imageIndex = 0; imageIndex < 2; ++imageIndex) {
                this.bgImages[imageIndex] = Util.loadImage(this.bgImages[imageIndex], "/ui/bg" + imageIndex + ".png");
            }
        }

        g.drawImage(this.mapImage, this.scrollX + offsetX, this.scrollY + offsetY, 0);

        for(int index = 0; index < points.length; ++index) {
            int pointX = points[index].x;
            int pointY = points[index].y;
            pointX -= Math.abs(this.scrollX);
            pointY -= Math.abs(this.scrollY);
            // Only points inside the view plus a 10-pixel margin are drawn; points left of or
            // above the view are skipped.
            if (pointX >= 0 && pointX < viewWidth + 10 && pointY >= 0 && pointY < viewHeight + 10) {
                // Points whose flags2 entry is set use label strip 1; the others use strip 0.
                if (GameScreen.flags2[index]) {
                    if (selectedPoint == index) {
                        // the selected, open point blinks
                        if (GameScreen.animTick / 3 % 2 == 0) {
                            this.drawPointIcon(g, points[selectedPoint].name, pointX + offsetX, pointY + offsetY, 1);
                        }
                    } else {
                        this.drawPointIcon(g, points[index].name, pointX + offsetX, pointY + offsetY, 1);
                    }
                } else {
                    this.drawPointIcon(g, points[index].name, pointX + offsetX, pointY + offsetY, 0);
                }
            }
        }

        // In mode 0 the hero marks the entry spot, and walkAnim is drawn at the cursor, changing
        // frame every 6 ticks; in mode 1 the hero itself is drawn at the cursor.
        if (mode == 0) {
            drawPlayerIcon(g, this.savedX - Math.abs(this.scrollX) + 5 + offsetX, this.savedY - Math.abs(this.scrollY) + offsetY + 10);
            Animation.draw(this.walkAnim, g, this.curX - Math.abs(this.scrollX) + offsetX - Animation.getFrameSize(this.walkAnim, 0, 0)[0] / 2, this.curY - Math.abs(this.scrollY) + 5 + offsetY, 0, GameScreen.animTick / 6 % Animation.getFrameCount(this.walkAnim, 0), false);
        } else {
            drawPlayerIcon(g, this.curX - Math.abs(this.scrollX) + offsetX, this.curY - Math.abs(this.scrollY) + offsetY + 10);
        }

        if (selectedPoint != -1) {
            String name = points[selectedPoint].name;
            int boxWidth = GameCanvas.font.stringWidth(name) + 10;
            int fontHeight = GameCanvas.font.getHeight();
            int boxY;
            // The name box goes to the bottom when the cursor is in the upper half of the screen
            // and to the top otherwise, so it does not cover the cursor.
            if (this.curY - Math.abs(this.scrollY) + 6 < GameScreen.canvas.getHeight() / 2) {
                boxY = GameScreen.canvas.getHeight() - 10 - fontHeight;
            } else {
                boxY = 0;
            }

            GameScreen.paintBorder(g, GameScreen.canvas.getWidth() - boxWidth - 20, boxY, boxWidth + 10, fontHeight + 10);
            g.setColor(16777215);
            g.drawString(name, GameScreen.canvas.getWidth() - boxWidth - 10, boxY + 5, 0);
        }

        if (mode == 1 && selectedPoint != -1) {
            Animation.draw(null, g, GameScreen.canvas.getWidth() >> 1, GameScreen.canvas.getHeight() - 12, 0, GameScreen.animTick / 4 % Animation.getFrameCount(null, 0), false);
        }

        // Restores the caller's colour before the corner overlay is drawn.
        g.setColor(color);
        GameScreen.drawCorners(g, true, true);
    }

    // Draws the name label of a known place from the label strip image.
    private void drawPointIcon(Graphics g, String name, int x, int y, int imageIndex) {
        // Each known name maps to a 15-pixel row of a 66-pixel-wide strip and a fixed x shift that
        // centres the label on the point; any other name draws nothing.
        if (name.equals("盘龙峰底")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 0, 66, 15, 0, x - 33, y, 0);
        } else if (name.equals("皇宫")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 15, 66, 15, 0, x - 16, y, 0);
        } else if (name.equals("万苦林")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 30, 66, 15, 0, x - 24, y, 0);
        } else if (name.equals("岳州城")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 45, 66, 15, 0, x - 24, y, 0);
        } else if (name.equals("落雁峰")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 60, 66, 15, 0, x - 24, y, 0);
        } else if (name.equals("衡阳城郊")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 75, 66, 15, 0, x - 33, y, 0);
        } else if (name.equals("边陲")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 90, 66, 15, 0, x - 16, y, 0);
        } else if (name.equals("麒麟峰")) {
            Util.drawImageRegion(g, this.bgImages[imageIndex], 0, 105, 66, 15, 0, x - 24, y, 0);
        }

    }

    /**
     * While a walk target is set only -6 is accepted; during an exit countdown no key is accepted.
     * A movement key shifts the cursor by moveStep, clamps it to the map, scrolls and picks the
     * point again; in mode 1 it also turns and animates the hero and counts a move.
     */
    final void handleKey(int keyCode) {
        if (keyCode != -6 && (this.targetX != -1 || this.targetY != -1)) {
            return;
        }

        if (this.exitCountdown != -1) {
            return;
        }

        switch(keyCode) {
        // -7 leaves the map in view mode; in mode 1 it only forwards the key release.
        case -7:
            if (mode == 0) {
                exitMap();
            }

            game.handleKeyRelease(keyCode);
            break;
        case -6:
        case -5:
        case 53:
            // In mode 1, confirming a point whose flags2 entry is clear shows a notice. On an open
            // point it either asks for confirmation or, when GameScreen.battleActive is set,
            // travels at once.
            if (mode == 1) {
                if (selectedPoint != -1) {
                    if (!GameScreen.flags2[selectedPoint]) {
                        GameScreen.enterMessage(points[selectedPoint].name + "暂时不能进入！", null);
                        game.handleKeyRelease(keyCode);
                        return;
                    }

                    if (!GameScreen.battleActive) {
                        GameScreen.enterMessage("是否前往 " + points[selectedPoint].name + " ?");
                    } else {
                        GameScreen.battleActive = false;
                        game.bonusLevel = selectedPoint;
                        // The map is torn down before the scene change, and the state and facing
                        // saved by open are restored.
                        instance.release();
                        instance = null;
                        game.hero.facing = savedFacing;
                        Walker.setWalking(game.hero);
                        GameScreen.state = savedState;
                        game.active = false;
                        game.bonusLevel = selectedPoint;
                        int entryY = GameScreen.snapToGridY(points[selectedPoint].entryOffsetX);
                        int entryX = GameScreen.snapToGridX(points[selectedPoint].entryOffsetY);
                        game.enterScene(points[selectedPoint].sceneId, entryY, entryX, points[selectedPoint].direction);
                        // The hero's home and the blink marker are set to the arrival position in
                        // the new scene.
                        game.hero.homeX = game.heroX;
                        game.hero.homeY = game.heroY;
                        game.setBlinkPosition(game.heroX, game.heroY);
                        GameScreen.resetKeys();
                        game.refreshHud(game.hudText);
                    }
                }
            } else {
                exitMap();
            }

            game.handleKeyRelease(keyCode);
            break;
        case -4:
        case 54:
            if (mode == 1) {
                game.hero.facing = 1;
                Walker.setWalking(game.hero);
                ++game.moveCount;
            }

            this.curX += this.moveStep;
            if (this.curX > mapWidth) {
                this.curX = mapWidth;
            }

            this.clampScroll(this.curX, this.curY);
            findPointAt(this.curX, this.curY);
            break;
        case -3:
        case 52:
            if (mode == 1) {
                game.hero.facing = -1;
                Walker.setWalking(game.hero);
                ++game.moveCount;
            }

            this.curX -= this.moveStep;
            if (this.curX < 0) {
                this.curX = 0;
            }

            this.clampScroll(this.curX, this.curY);
            findPointAt(this.curX, this.curY);
            break;
        case -2:
        case 56:
            if (mode == 1) {
                game.hero.facing = 2;
                Walker.setWalking(game.hero);
                ++game.moveCount;
            }

            this.curY += this.moveStep;
            if (this.curY > mapHeight) {
                this.curY = mapHeight;
            }

            this.clampScroll(this.curX, this.curY);
            findPointAt(this.curX, this.curY);
            break;
        case -1:
        case 50:
            if (mode == 1) {
                game.hero.facing = 0;
                Walker.setWalking(game.hero);
                ++game.moveCount;
            }

            this.curY -= this.moveStep;
            if (this.curY < 0) {
                this.curY = 0;
            }

            this.clampScroll(this.curX, this.curY);
            findPointAt(this.curX, this.curY);
            break;
        // Key 48 opens the menu in either mode.
        case 48:
            GameScreen.pushAndOpenMenu();
            game.handleKeyRelease(keyCode);
            break;
        // Any other key leaves the map in view mode; mode 1 ignores it.
        default:
            if (mode == 0) {
                exitMap();
            }
        }

    }

    /**
     * Runs once per frame: advances the hero's animation, runs the exit countdown, moves the
     * cursor toward any target by moveStep, and then runs the game queue. Each axis snaps to its
     * target once it reaches or passes it, then resets that target to -1. For example, curX 10
     * with target 20 and step 6 goes to 16, then 22, which snaps to 20.
     */
    final void update() {
        Walker.updateAnimation(game.hero);
        if (this.exitCountdown != -1) {
            --this.exitCountdown;
            if (this.exitCountdown == 0) {
                exitMap();
            }
        }

        // walk step by step towards the target, if one is set
        if (this.targetX != -1 || this.targetY != -1) {
            Walker.setWalking(game.hero);
            if (this.targetX != -1) {
                if (this.curX < this.targetX) {
                    this.curX += this.moveStep;
                    game.hero.facing = 1;
                    if (this.curX >= this.targetX) {
                        this.curX = this.targetX;
                        this.targetX = -1;
                    }
                } else if (this.curX >= this.targetX) {
                    // Equal coordinates also take this branch: the step moves past the target, and
                    // the snap then sets the cursor back onto it at once.
                    this.curX -= this.moveStep;
                    game.hero.facing = -1;
                    if (this.curX <= this.targetX) {
                        this.curX = this.targetX;
                        this.targetX = -1;
                    }
                }
            }

            if (this.targetY != -1) {
                if (this.curY < this.targetY) {
                    this.curY += this.moveStep;
                    game.hero.facing = 2;
                    if (this.curY >= this.targetY) {
                        this.curY = this.targetY;
                        this.targetY = -1;
                    }
                } else if (this.curY >= this.targetY) {
                    this.curY -= this.moveStep;
                    game.hero.facing = 0;
                    if (this.curY <= this.targetY) {
                        this.curY = this.targetY;
                        this.targetY = -1;
                    }
                }
            }

            ++game.moveCount;
            this.clampScroll(this.curX, this.curY);
        }

        game.processQueue();
    }

    /**
     * Needs a non-null instance. Releases the map, restores the previous scene, the hero's facing
     * saved in open and the saved GameScreen.state, and sets the hero standing.
     */
    private static void exitMap() {
        instance.release();
        instance = null;
        game.restoreScene();
        game.hero.facing = savedFacing;
        Walker.setStanding(game.hero);
        GameScreen.state = savedState;
    }

    /**
     * Drops the image references and walkAnim, and also clears the static instance.
     */
    final void release() {
        this.pointIcon = null;
        this.mapImage = null;
        this.pointIconGray = null;
        if (this.walkAnim != null) {
            Animation.release(this.walkAnim);
        }

        this.walkAnim = null;
        instance = null;
    }

    /**
     * Frees scene resources and tiles, and builds the map only when none exists, so a second open
     * keeps the existing cursor and mode. reserved is passed on as -1.
     */
    static void open(GameScreen screen, int pointIndex, int extra, int mapMode, int reserved, int returnState) {
        screen.releaseResources(true);
        GameScreen.releaseTiles();
        if (instance == null) {
            instance = new WorldMap(screen, pointIndex, extra, mapMode, -1, returnState);
        }

        // Reads the static game field, which the constructor set on the first open.
        savedFacing = game.hero.facing;
        GameScreen.state = 72;
    }
}
