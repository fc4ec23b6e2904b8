/*
 * Runs the turn-based battle scene: drawing both formations with the cursor and command wheel,
 * stepping a per-tick phase machine, handling keys for the command, target, roster, skill and
 * submenu screens, and working out attack and skill results. A player command becomes a
 * BattleOrder in game.eventList. processQueue turns queued orders into BattleAction entries in
 * game.effects once no ally is left to order, and update's phase 2 plays those effects one at a
 * time before handing over to runEnemyTurn or the next player turn. Almost all battle state lives
 * in the owning GameScreen and its statics; this class keeps only a frame counter, a wheel blink
 * count and the finisher animation with the enemy states it saved. prepareBattleStart must run
 * before updateFinisher or drawFinisher, because both use finisherAnim, and updateFinisher also
 * reads savedStates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleController {
    /**
     * Owner whose fields hold the formations, battle phase, order and effect queues, cursor and
     * selection; almost every method here reads or writes through it.
     */
    private GameScreen game;
    /**
     * Canvas used to size and centre the command wheel, roster panel and submenu; the formation
     * layout in drawBattle measures GameScreen.canvas instead.
     */
    private GameCanvas canvas;
    /**
     * Counts advanceFrames calls. The victory pose and the finisher wait for it to reach exactly
     * 30, and it is set back to 0 when the battle is settled.
     */
    private int frameCounter;
    /**
     * Rises by one on wheel draws where animTick is not a multiple of 3 and is held at 2; every
     * key press while the wheel is open sets it back to 0.
     */
    private int blinkCount;
    /**
     * Loaded from "/magic/lie.ani" by prepareBattleStart, and released and set to null when
     * updateFinisher sees the last frame.
     */
    private Animation finisherAnim;
    /**
     * Index into the finisher's first action, frames[0]. It advances on even animTick values, so
     * each frame shows for about two ticks.
     */
    private int finisherFrame = 0;
    /**
     * Enemy states saved per slot before prepareBattleStart freezes them to state 5. They are
     * written back slot by slot when the finisher ends, then the array is dropped.
     */
    private int[] savedStates;

    public BattleController(GameScreen owner, GameCanvas gameCanvas) {
        this.game = owner;
        this.canvas = gameCanvas;
    }

    /**
     * Paints the whole battle scene for one frame: black clear, centred background, optional
     * flash, both formations, any state-6 unit's battle overlay, and in phase 1 the cursor, wheel
     * and unit info. While drawing, it also records each unit's frame size and anchor, and the
     * screen positions of currentNode and rightUnit, so other code can use where units were last
     * drawn.
     */
    final void drawBattle(Graphics graphics) {
        // The caller's colour is put back just before drawUnitInfo on the phase-1 command path;
        // the other paths return without putting it back.
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        // The field height i is worked out first. Outside phase 1 on a screen shorter than 300 it
        // is the full height, less headerPos in phases 8 and 9 so the field shrinks while the
        // header slides. A 240-high screen in phase 8 with headerPos 30 gives 210. In phase 1 a
        // short screen uses 135, and a screen of 300 or more uses 260.
        int i = 135;
        if (GameScreen.canvas.getHeight() > 300) {
            i = 260;
        }
        if (this.game.battlePhase != 1) {
            if (GameScreen.canvas.getHeight() < 300) {
                i = GameScreen.canvas.getHeight();
                if (this.game.battlePhase == 8 || this.game.battlePhase == 9) {
                    i = GameScreen.canvas.getHeight() - this.game.headerPos;
                }
            } else {
                i = 260;
            }
        }
        // Ally column x comes from game.rowHeight. The enemy column is that same distance in from
        // the right edge.
        int i2 = this.game.rowHeight;
        // Top margin: 30 on short screens, or i/5 + 55 on tall ones, so 260 gives 107. Formations
        // of one or two units get 30 more so they sit lower.
        int i3 = 30;
        if (GameScreen.canvas.getHeight() > 300) {
            i3 = (i / 5) + 55;
        }
        // Row spacing is the field height split over the formation, less 10, and capped at 40.
        // With 135 and 3 units it is 45 - 10 = 35; with 260 and 3 it would be 76, which is capped
        // to 40.
        int i4 = (i / GameScreen.formationSize) - 10;
        if (i4 > 40) {
            i4 = 40;
        }
        if (GameScreen.formationSize <= 2) {
            i3 += 30;
        }
        int width = GameScreen.canvas.getWidth() - this.game.rowHeight;
        int i5 = i3;
        // Each side has its own vertical base: the shared margin plus leftBonus for allies or
        // rightBonus for enemies.
        int i6 = i5 + this.game.leftBonus;
        int i7 = i5 + this.game.rightBonus;
        graphics.drawImage(this.game.background, (GameScreen.canvas.getWidth() - this.game.background.getWidth()) / 2, 0, 0);
        // While flash is set, a random value with bound 4 picks black, white or red. Any other
        // value keeps the current colour, which here is the black set at the start. The fill then
        // covers the background.
        if (this.game.flash) {
            switch (Util.randomInt(GameScreen.random, 4)) {
                case 0:
                    graphics.setColor(0, 0, 0);
                    break;
                case 1:
                    graphics.setColor(255, 255, 255);
                    break;
                case 2:
                    graphics.setColor(255, 0, 0);
                    break;
                default:
                    break;
            }
            graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        }
        // In phase 1, battleUnit2 becomes the unit under the menu cursor. menuIndex below
        // formationSize is an ally slot, and anything above it is an enemy slot at menuIndex -
        // formationSize. With formationSize 3, menuIndex 4 is enemy slot 1.
        BattleUnit battleUnit2 = null;
        if (this.game.battlePhase == 1) {
            BattleUnit battleUnit;
            if (this.game.menuIndex < GameScreen.formationSize) {
                battleUnit = this.game.allyUnits[this.game.menuIndex];
            } else {
                battleUnit = this.game.enemyUnits[this.game.menuIndex - GameScreen.formationSize];
            }
            battleUnit2 = battleUnit;
        }
        // Sets the painting order. Normally allies are drawn first and enemies over them. When
        // currentNode is in state 1 or 6, enemies are drawn first, so the allies, including the
        // acting unit, end up on top.
        if (this.game.currentNode == null || !(this.game.currentNode.state == 1 || this.game.currentNode.state == 6)) {
            for (int i8 = 0; i8 < this.game.allyUnits.length; i8++) {
                if (this.game.allyUnits[i8] != null) {
                    if (this.game.allyUnits[i8] == battleUnit2) {
                        // Ally sprites face -1 and are drawn at rowHeight minus the slot's slide
                        // offset plus its itemCounts offset, 50 px below the row base. A larger
                        // allySlideX moves the unit left.
                        BattleUnit.draw(this.game.allyUnits[i8], graphics, BattleUnit.getSprite(this.game.allyUnits[i8].templateIdx, this.game),
                                i2 - this.game.allySlideX[i8] + this.game.itemCounts[i8], i6 + (i4 * i8) + 50, -1);
                    } else {
                        BattleUnit.draw(this.game.allyUnits[i8], graphics, BattleUnit.getSprite(this.game.allyUnits[i8].templateIdx, this.game),
                                i2 - this.game.allySlideX[i8] + this.game.itemCounts[i8], i6 + (i4 * i8) + 50, -1);
                    }
                    // The sprite's current frame width and height are stored on the unit. The
                    // anchor is stored without the itemCounts offset and 5 px higher than the draw
                    // point.
                    this.game.allyUnits[i8].frameW = Animation.getFrameSize(BattleUnit.getSprite(this.game.allyUnits[i8].templateIdx, this.game), this.game.allyUnits[i8].animAction, this.game.allyUnits[i8].animFrame)[0];
                    this.game.allyUnits[i8].frameH = Animation.getFrameSize(BattleUnit.getSprite(this.game.allyUnits[i8].templateIdx, this.game), this.game.allyUnits[i8].animAction, this.game.allyUnits[i8].animFrame)[1];
                    this.game.allyUnits[i8].anchorX = i2 - this.game.allySlideX[i8];
                    this.game.allyUnits[i8].anchorY = i6 + (i4 * i8) + 45;
                    // Records where currentNode was drawn, using the same coordinates as the draw
                    // call.
                    if (this.game.allyUnits[i8] == this.game.currentNode) {
                        this.game.leftUnitX = (i2 - this.game.allySlideX[i8]) + this.game.itemCounts[i8];
                        this.game.leftUnitY = i6 + (i4 * i8) + 50;
                    }
                }
            }
            // Enemies mirror the allies: they face 1, their x is the right column plus enemySlideX
            // minus rightOffsets, so a larger slide offset moves them right, and the row maths is
            // the same.
            for (int i9 = 0; i9 < this.game.enemyUnits.length; i9++) {
                if (this.game.enemyUnits[i9] != null) {
                    if (this.game.enemyUnits[i9] == battleUnit2) {
                        BattleUnit.draw(this.game.enemyUnits[i9], graphics, BattleUnit.getSprite(this.game.enemyUnits[i9].templateIdx, this.game),
                                width + this.game.enemySlideX[i9] - this.game.rightOffsets[i9], i7 + (i4 * i9) + 50, 1);
                    } else {
                        BattleUnit.draw(this.game.enemyUnits[i9], graphics, BattleUnit.getSprite(this.game.enemyUnits[i9].templateIdx, this.game),
                                width + this.game.enemySlideX[i9] - this.game.rightOffsets[i9], i7 + (i4 * i9) + 50, 1);
                    }
                    this.game.enemyUnits[i9].frameW = Animation.getFrameSize(BattleUnit.getSprite(this.game.enemyUnits[i9].templateIdx, this.game), this.game.enemyUnits[i9].animAction, this.game.enemyUnits[i9].animFrame)[0];
                    this.game.enemyUnits[i9].frameH = Animation.getFrameSize(BattleUnit.getSprite(this.game.enemyUnits[i9].templateIdx, this.game), this.game.enemyUnits[i9].animAction, this.game.enemyUnits[i9].animFrame)[1];
                    this.game.enemyUnits[i9].anchorX = width + this.game.enemySlideX[i9];
                    this.game.enemyUnits[i9].anchorY = i7 + (i4 * i9) + 45;
                    // Records where rightUnit was drawn.
                    if (this.game.enemyUnits[i9] == this.game.rightUnit) {
                        this.game.rightUnitX = (width + this.game.enemySlideX[i9]) - this.game.rightOffsets[i9];
                        this.game.rightUnitY = i7 + (i4 * i9) + 50;
                    }
                }
            }
            // Battle overlays of units in state 6 are drawn after both formations so they cover
            // the sprites; the left unit's overlay is drawn first.
            if (this.game.currentNode != null && this.game.currentNode.state == 6 && this.game.currentNode.battle != null) {
                this.game.currentNode.battle.draw(graphics);
            }
            if (this.game.rightUnit != null && this.game.rightUnit.state == 6 && this.game.rightUnit.battle != null) {
                this.game.rightUnit.battle.draw(graphics);
            }
        } else {
            // Same per-unit drawing as the other branch, but enemies are painted before allies.
            for (int i10 = 0; i10 < this.game.enemyUnits.length; i10++) {
                if (this.game.enemyUnits[i10] != null) {
                    if (this.game.enemyUnits[i10] == battleUnit2) {
                        BattleUnit.draw(this.game.enemyUnits[i10], graphics, BattleUnit.getSprite(this.game.enemyUnits[i10].templateIdx, this.game),
                                width + this.game.enemySlideX[i10] - this.game.rightOffsets[i10], i7 + (i4 * i10) + 50, 1);
                    } else {
                        BattleUnit.draw(this.game.enemyUnits[i10], graphics, BattleUnit.getSprite(this.game.enemyUnits[i10].templateIdx, this.game),
                                width + this.game.enemySlideX[i10] - this.game.rightOffsets[i10], i7 + (i4 * i10) + 50, 1);
                    }
                    this.game.enemyUnits[i10].frameW = Animation.getFrameSize(BattleUnit.getSprite(this.game.enemyUnits[i10].templateIdx, this.game), this.game.enemyUnits[i10].animAction, this.game.enemyUnits[i10].animFrame)[0];
                    this.game.enemyUnits[i10].frameH = Animation.getFrameSize(BattleUnit.getSprite(this.game.enemyUnits[i10].templateIdx, this.game), this.game.enemyUnits[i10].animAction, this.game.enemyUnits[i10].animFrame)[1];
                    this.game.enemyUnits[i10].anchorX = width + this.game.enemySlideX[i10];
                    this.game.enemyUnits[i10].anchorY = i7 + (i4 * i10) + 45;
                    if (this.game.enemyUnits[i10] == this.game.rightUnit) {
                        this.game.rightUnitX = (width + this.game.enemySlideX[i10]) - this.game.rightOffsets[i10];
                        this.game.rightUnitY = i7 + (i4 * i10) + 50;
                    }
                }
            }
            for (int i11 = 0; i11 < this.game.allyUnits.length; i11++) {
                if (this.game.allyUnits[i11] != null) {
                    if (this.game.allyUnits[i11] == battleUnit2) {
                        BattleUnit.draw(this.game.allyUnits[i11], graphics, BattleUnit.getSprite(this.game.allyUnits[i11].templateIdx, this.game),
                                i2 - this.game.allySlideX[i11] + this.game.itemCounts[i11], i6 + (i4 * i11) + 50, -1);
                    } else {
                        BattleUnit.draw(this.game.allyUnits[i11], graphics, BattleUnit.getSprite(this.game.allyUnits[i11].templateIdx, this.game),
                                i2 - this.game.allySlideX[i11] + this.game.itemCounts[i11], i6 + (i4 * i11) + 50, -1);
                    }
                    this.game.allyUnits[i11].frameW = Animation.getFrameSize(BattleUnit.getSprite(this.game.allyUnits[i11].templateIdx, this.game), this.game.allyUnits[i11].animAction, this.game.allyUnits[i11].animFrame)[0];
                    this.game.allyUnits[i11].frameH = Animation.getFrameSize(BattleUnit.getSprite(this.game.allyUnits[i11].templateIdx, this.game), this.game.allyUnits[i11].animAction, this.game.allyUnits[i11].animFrame)[1];
                    this.game.allyUnits[i11].anchorX = i2 - this.game.allySlideX[i11];
                    this.game.allyUnits[i11].anchorY = i6 + (i4 * i11) + 45;
                    if (this.game.allyUnits[i11] == this.game.currentNode) {
                        this.game.leftUnitX = (i2 - this.game.allySlideX[i11]) + this.game.itemCounts[i11];
                        this.game.leftUnitY = i6 + (i4 * i11) + 50;
                    }
                }
            }
            if (this.game.currentNode != null && this.game.currentNode.state == 6 && this.game.currentNode.battle != null) {
                this.game.currentNode.battle.draw(graphics);
            }
            if (this.game.rightUnit != null && this.game.rightUnit.state == 6 && this.game.rightUnit.battle != null) {
                this.game.rightUnit.battle.draw(graphics);
            }
        }
        // Phase 1 overlay. In target selection it draws only the cursor and returns. Otherwise it
        // draws the cursor or the wheel, then the selected unit's info panel.
        if (this.game.battlePhase == 1) {
            int i12 = this.game.menuIndex;
            // State 88 is set by openTargetSelect. The cursor sits above the unit in game.slot on
            // the side picked by targetEnemy, and drawTargetSelect draws the info panel itself.
            if (GameScreen.state == 88) {
                if (!this.game.targetEnemy) {
                    int[] frameSize = Animation.getFrameSize(BattleUnit.getSprite(this.game.allyUnits[this.game.slot].templateIdx, this.game), this.game.allyUnits[this.game.slot].animAction, this.game.allyUnits[this.game.slot].animFrame);
                    // Cursor y is the sprite's draw point, less half its current frame height,
                    // less 10, so it sits above the head; transform 2 points it the other way from
                    // the enemy cursor.
                    Util.drawImageRegionAt(graphics, 2, GameScreen.cursorImage, i2 + 15, (i6 + (this.game.slot * i4) + 50) - (frameSize[1] / 2) - 10, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    return;
                }
                int[] frameSize2 = Animation.getFrameSize(BattleUnit.getSprite(this.game.enemyUnits[this.game.slot].templateIdx, this.game), this.game.enemyUnits[this.game.slot].animAction, this.game.enemyUnits[this.game.slot].animFrame);
                // The enemy-side cursor bobs: ((animTick / 6) % 2) << 1 is 0 or 2, switching every
                // 6 ticks, and is taken off x.
                Util.drawImageRegionAt(graphics, 0, GameScreen.cursorImage, ((width - 15) - 20) - ((GameScreen.animTick / 6) % 2 << 1), (i7 + (this.game.slot * i4) + 50) - (frameSize2[1] / 2) - 10, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                return;
            }
            int side;
            BattleUnit selectedUnit;
            int[] frameSize3;
            // side is -1 for an ally and 1 for an enemy, as drawUnitInfo expects; the frame size
            // places the cursor above the sprite.
            if (this.game.menuIndex < GameScreen.formationSize) {
                side = -1;
                Animation sprite = BattleUnit.getSprite(this.game.allyUnits[this.game.menuIndex].templateIdx, this.game);
                selectedUnit = this.game.allyUnits[this.game.menuIndex];
                frameSize3 = Animation.getFrameSize(sprite, selectedUnit.animAction, selectedUnit.animFrame);
            } else {
                side = 1;
                Animation sprite = BattleUnit.getSprite(this.game.enemyUnits[this.game.menuIndex - GameScreen.formationSize].templateIdx, this.game);
                selectedUnit = this.game.enemyUnits[this.game.menuIndex - GameScreen.formationSize];
                frameSize3 = Animation.getFrameSize(sprite, selectedUnit.animAction, selectedUnit.animFrame);
            }
            int cursorX;
            int cursorY;
            int transform;
            if (i12 < GameScreen.formationSize) {
                // The cursor bobs only while the wheel is closed, which is also the only time it
                // is drawn.
                cursorX = i2 + 10 + (!this.game.wheelOpen ? (GameScreen.animTick / 6) % 2 << 1 : 0);
                cursorY = (i6 + (i12 * i4) + 50) - (frameSize3[1] / 2) - 10;
                transform = 2;
            } else {
                cursorX = (width - 15) - 10 - (!this.game.wheelOpen ? (GameScreen.animTick / 6) % 2 << 1 : 0);
                cursorY = (i7 + ((this.game.menuIndex - GameScreen.formationSize) * i4) + 50) - (frameSize3[1] / 2) - 10;
                transform = 0;
            }
            if (!this.game.wheelOpen) {
                Util.drawImageRegionAt(graphics, transform, GameScreen.cursorImage, cursorX, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
            }
            // Command wheel around the selected ally
            if (this.game.menuIndex < GameScreen.formationSize && this.game.wheelOpen && GameScreen.state != 103) {
                // The wheel frame is centred on the canvas. State 103, set by prepareBattleStart,
                // keeps the wheel hidden even while wheelOpen is set.
                int width2 = this.canvas.getWidth() / 2;
                int height3 = this.canvas.getHeight() / 2;
                int i16 = width2 - this.game.battleFrames[0].getWidth() / 2;
                int i17 = height3 - this.game.battleFrames[0].getHeight() / 2;
                graphics.drawImage(this.game.battleFrames[0], i16, i17, 0);
                // Six fixed icon spots around the frame's top-left corner: top-left, top-right,
                // right, bottom-right, bottom-left and left. Icon b is the b-th entry of
                // itemNames, so the spots follow the command order.
                int[][] iArr = {{i16 + 8, i17 + 4}, {i16 + 60, i17 + 4}, {i16 + 75, i17 + 44}, {i16 + 61, i17 + 84}, {i16 + 8, i17 + 84}, {i16 - 7, i17 + 44}};
                int i18 = this.game.pendingAction;
                for (byte b = 0; b < 6; b++) {
                    // The chosen command blinks. On ticks where (animTick / 3) is even it draws
                    // the 36x32 highlighted cell from battleFrames[2]. Otherwise every icon, the
                    // chosen one included, draws its 23x22 cell from battleFrames[1], moved in 7,5
                    // to sit centred in the larger slot.
                    if (b == this.game.pendingAction && (GameScreen.animTick / 3) % 2 == 0) {
                        Util.drawImageRegion(graphics, this.game.battleFrames[2], b * 36, 0, 36, 32, 0, iArr[b][0], iArr[b][1], 0);
                    } else {
                        Util.drawImageRegion(graphics, this.game.battleFrames[1], b * 23, 0, 23, 22, 0, iArr[b][0] + 7, iArr[b][1] + 5, 0);
                    }
                }
                // The wheel centre shows the chosen command's 32x33 cell; pendingAction << 5 is
                // its x in the strip, so command 3 starts at 96.
                Util.drawImageRegion(graphics, this.game.battleFrames[3], i18 << 5, 0, 32, 33, 0, (GameScreen.canvas.getWidth() / 2) - 16, (GameScreen.canvas.getHeight() / 2) - 14, 0);
                // blinkCount rises on two of every three animTick values and is held at 2;
                // handleKey sets it back to 0 on each key.
                if (GameScreen.animTick % 3 != 0) {
                    this.blinkCount++;
                }
                if (this.blinkCount >= 2) {
                    this.blinkCount = 2;
                }
            }
            // The info panel shows the unit under the menu cursor even while the wheel is open.
            this.game.drawUnitInfo(graphics, selectedUnit, side);
            graphics.setColor(color);
            GameScreen.drawCorners(graphics, true, true);
            return;
        }
    }

    /**
     * A unit is blocked only by status types 2 and 4, the types applyStatusEffect reports as
     * continued sleep and freeze. No status, or any other type, lets it act.
     */
    private static boolean canAct(BattleUnit battleUnit) {
        if (battleUnit.statusEffect == null) {
            return true;
        }
        if (battleUnit.statusEffect.type == 2 || battleUnit.statusEffect.type == 4) {
            return false;
        }
        return true;
    }

    /**
     * True unless some slot holds a living unit that has not acted and passes canAct. An array
     * with only nulls therefore counts as unable to act.
     */
    private boolean noneCanAct(BattleUnit[] battleUnitArr) {
        for (int i = 0; i < battleUnitArr.length; i++) {
            if (battleUnitArr[i] != null && battleUnitArr[i].alive && !battleUnitArr[i].acted && canAct(battleUnitArr[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the battle scene, then a framed header bar one font height plus 4 tall with the target
     * prompt centred in it. Then it adds the info panel for the unit in game.slot on the side
     * being targeted.
     */
    final void drawTargetSelect(Graphics graphics) {
        drawBattle(graphics);
        int color = graphics.getColor();
        int width = this.canvas.getWidth();
        int height = GameCanvas.font.getHeight();
        GameScreen.paintFrame(graphics, 0, 0, width, height + 4);
        graphics.setColor(7096131);
        String s = "请选择目标";
        graphics.drawString(s, (width - GameCanvas.font.stringWidth(s)) / 2, 2, 0);
        graphics.setColor(color);
        if (this.game.targetEnemy) {
            this.game.drawUnitInfo(graphics, this.game.enemyUnits[this.game.slot], 1);
            return;
        }
        this.game.drawUnitInfo(graphics, this.game.allyUnits[this.game.slot], -1);
    }

    /**
     * Phase 8 grows headerPos by 6 per tick in update until it reaches game.delay, then calls
     * beginPlayerTurn. With delay 30 that takes 5 ticks.
     */
    private void startHeaderSlideIn() {
        this.game.battlePhase = 8;
        this.game.headerPos = 0;
    }

    /**
     * Sends the battle to effect playback, phase 2. From the command phase 1 it first goes through
     * phase 9, which shrinks headerPos from delay to 0 and then switches to pendingKey, set here
     * to 2. From any other phase it switches to 2 at once.
     */
    private void resetPhase(int i) {
        if (this.game.battlePhase == 1) {
            this.game.battlePhase = 9;
            this.game.headerPos = this.game.delay;
            this.game.pendingKey = 2;
            return;
        }
        this.game.battlePhase = 2;
    }

    /**
     * Phase 100 is handled by update, which keeps calling advanceFrames. Each living ally is
     * switched to the last action in its sprite, so those frames play through before settleBattle.
     */
    private void startVictoryPose() {
        this.game.battlePhase = 100;
        for (int i = 0; i < this.game.allyUnits.length; i++) {
            if (this.game.allyUnits[i] != null && this.game.allyUnits[i].alive) {
                BattleUnit battleUnit = this.game.allyUnits[i];
                BattleUnit battleUnit2 = this.game.allyUnits[i];
                int frameX = Animation.getActionCount(BattleUnit.getSprite(this.game.allyUnits[i].templateIdx, this.game)) - 1;
                battleUnit2.animAction = frameX;
                battleUnit.animAction = frameX;
            }
        }
    }

    /**
     * frameCounter rises on every call. On every sixth call each living ally moves one frame on in
     * its current action and stops on the last frame. A 4-frame action is on its last frame by
     * count 18, well before the 30 that update and updateFinisher wait for.
     */
    private void advanceFrames() {
        this.frameCounter++;
        for (int i = 0; i < this.game.allyUnits.length; i++) {
            if (this.game.allyUnits[i] != null && this.game.allyUnits[i].alive) {
                int length = BattleUnit.getSprite(this.game.allyUnits[i].templateIdx, this.game).frames[this.game.allyUnits[i].animAction].length;
                if (this.frameCounter % 6 == 0 && this.game.allyUnits[i].animFrame < length - 1) {
                    this.game.allyUnits[i].animFrame++;
                }
            }
        }
    }

    /**
     * Runs once per tick. The battlePhase phase selects the logic: 100 end pose, 0 slide-in offsets,
     * 8/9 header slide, 2 effect playback. Phases 20 and 30 skip the logic. Idle frame cycling
     * runs in every phase that gets past the 100 check.
     */
    final void update() {
        // Phase 100 waits until frameCounter is 30, which is five frame steps. It then snaps every
        // ally to the last frame of its action, resets the counter and settles the battle. It
        // returns before the idle loop, so posing units are not cycled.
        if (this.game.battlePhase == 100) {
            advanceFrames();
            if (this.frameCounter == 30) {
                for (int i = 0; i < this.game.allyUnits.length; i++) {
                    if (this.game.allyUnits[i] != null) {
                        this.game.allyUnits[i].animFrame = BattleUnit.getSprite(this.game.allyUnits[i].templateIdx, this.game).frames[this.game.allyUnits[i].animAction].length - 1;
                    }
                }
                this.frameCounter = 0;
                this.game.settleBattle();
                return;
            }
            return;
        }
        // Phases 30 and 20 skip all phase logic but still run the idle frame loop at the end.
        if (this.game.battlePhase != 30 && this.game.battlePhase != 20) {
            // Phase 0 slides units in one at a time. Each tick only the first enemy with a
            // non-zero enemySlideX moves 10 closer, held at 0. Allies start only once every enemy
            // offset is 0. An offset of 95 takes 10 ticks.
            if (this.game.battlePhase == 0) {
                boolean z = true;
                int i2 = 0;
                while (true) {
                    if (i2 >= this.game.enemySlideX.length) {
                        break;
                    }
                    if (this.game.enemySlideX[i2] != 0) {
                        z = false;
                        this.game.enemySlideX[i2] -= 10;
                        if (this.game.enemySlideX[i2] < 0) {
                            this.game.enemySlideX[i2] = 0;
                        }
                        break;
                    } else {
                        i2++;
                    }
                }
                if (z) {
                    boolean z2 = true;
                    int i3 = 0;
                    while (true) {
                        if (i3 >= this.game.allySlideX.length) {
                            break;
                        }
                        if (this.game.allySlideX[i3] != 0) {
                            z2 = false;
                            this.game.allySlideX[i3] -= 10;
                            if (this.game.allySlideX[i3] < 0) {
                                this.game.allySlideX[i3] = 0;
                            }
                            break;
                        } else {
                            i3++;
                        }
                    }
                    // With both sides in place, hasPending decides who moves first. If set, the
                    // header slides in for the player. If not, the phase goes to 2 and
                    // runEnemyTurn queues an enemy action.
                    if (z2) {
                        if (this.game.hasPending) {
                            startHeaderSlideIn();
                        } else {
                            resetPhase(2);
                            runEnemyTurn();
                        }
                    }
                }
            } else if (this.game.battlePhase == 8) {
                this.game.headerPos += 6;
                if (this.game.headerPos >= this.game.delay) {
                    this.game.headerPos = this.game.delay;
                    beginPlayerTurn();
                }
            } else if (this.game.battlePhase == 9) {
                this.game.headerPos -= 6;
                if (this.game.headerPos <= 0) {
                    this.game.headerPos = 0;
                    this.game.battlePhase = this.game.pendingKey;
                }
            } else if (this.game.battlePhase == 2) {
                int size = this.game.effects.size();
                if ((this.game.currentNode == null || this.game.currentNode.state == 0) && (this.game.rightUnit == null || this.game.rightUnit.state == 0)) {
                    boolean z3 = true;
                    BattleUnit[] battleUnitArr = this.game.items;
                    if (battleUnitArr != null) {
                        for (int i4 = 0; i4 < battleUnitArr.length; i4++) {
                            if (battleUnitArr[i4] != null && battleUnitArr[i4].state != 0 && battleUnitArr[i4].state != 8) {
                                z3 = false;
                                break;
                            }
                        }
                    }
                    if (z3 && this.game.battlePhase == 2) {
                        // animFrames counts down, and each time it reaches 0 it is reset to 15 and
                        // the oldest effect is taken off the queue. Effects therefore start at
                        // least 15 ticks apart, in the order they were queued.
                        if (size > 0) {
                            this.game.animFrames--;
                            if (this.game.animFrames <= 0) {
                                this.game.animFrames = 15;
                                BattleAction action = (BattleAction) this.game.effects.elementAt(0);
                                this.game.effects.removeElementAt(0);
                                BattleUnit battleUnit = action.actor;
                                // Kind 1 starts an attack with its HP change, critical flag and
                                // side, and logs an attack or critical message. Kind 6 runs a
                                // skill on the current items array and logs the skill name. Kind 7
                                // starts the falling unit's advance and stores the replacement in
                                // leftHover or rightHover for the removal step below.
                                switch (action.kind) {
                                    case 1:
                                        BattleUnit.startAttack(battleUnit, action.hpChange, action.critical, action.side);
                                        if (action.critical) {
                                            this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append(" 爆击！").toString());
                                            break;
                                        }
                                        this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append(" 进行攻击！").toString());
                                        break;
                                    case 6:
                                        BattleUnit.setupBattle(battleUnit, action.skillId, action.statuses, action.skillLevel, this.game.items);
                                        this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append(" 使用特技 ").append(Battle.skillName(action.skillId, this.game)).toString());
                                        break;
                                    case 7:
                                        BattleUnit.startAdvance(battleUnit, action.side);
                                        if (action.side == -1) {
                                            this.game.currentNode = action.actor;
                                            this.game.leftHover = action.incoming;
                                            break;
                                        }
                                        if (action.side == 1) {
                                            this.game.rightUnit = action.actor;
                                            this.game.rightHover = action.incoming;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (size == 0) {
                            // With nothing left to play, aliveCount decides what happens next. 0
                            // means both sides still have active units, 1 starts the victory pose,
                            // and -1 means no ally is left.
                            if (this.game.aliveCount == 0) {
                                // Orders still waiting, with no ally left to command, are run now.
                                // processQueue's order then becomes the next effect.
                                if (this.game.eventList.size() > 0 && noneCanAct(this.game.allyUnits)) {
                                    processQueue();
                                    return;
                                }
                                // The target list is cleared. If runEnemyTurn queued nothing, or
                                // ended the round and handed the move to the player, the header
                                // slides in for the player's next turn.
                                this.game.items = null;
                                if (runEnemyTurn()) {
                                    return;
                                }
                                startHeaderSlideIn();
                                return;
                            }
                            if (this.game.aliveCount == 1) {
                                startVictoryPose();
                            } else if (this.game.aliveCount == -1) {
                                // A defeated party is handled by ShopPanel.reviveFallen while
                                // game.running is set, and by game.deductGold otherwise.
                                if (this.game.running) {
                                    ShopPanel.reviveFallen(this.game, null);
                                } else {
                                    this.game.deductGold();
                                }
                            }
                        }
                    }
                }
                // Each tick the acting units and every listed target update once. rightUnit and
                // items entries are skipped when they are the same object as a unit already
                // updated.
                if (this.game.currentNode != null) {
                    BattleUnit.update(this.game.currentNode);
                }
                if (this.game.rightUnit != null && this.game.currentNode != this.game.rightUnit) {
                    BattleUnit.update(this.game.rightUnit);
                }
                if (this.game.items != null) {
                    for (int i5 = 0; i5 < this.game.items.length; i5++) {
                        if (this.game.items[i5] != null && this.game.items[i5] != this.game.currentNode && this.game.items[i5] != this.game.rightUnit) {
                            BattleUnit.update(this.game.items[i5]);
                        }
                    }
                }
                // Replace defeated units with reserves, or drop them from the field
                removeFallen: {
                    // A currentNode in state 8 leaves the field. Its sprite is released and its
                    // slot emptied. A replacement stored in leftHover by a kind-7 effect takes the
                    // slot, offset by its frame width plus 30 and returning from side -1. With no
                    // replacement, the unit goes back to idle and a side with no active unit sets
                    // aliveCount to -1.
                    if (this.game.currentNode != null && this.game.currentNode.state == 8) {
                        int indexOfUnit = GameScreen.indexOfUnit(this.game.currentNode, true);
                        if (indexOfUnit == -1) {
                            break removeFallen;
                        }
                        BattleUnit.releaseSprite(this.game.currentNode.templateIdx);
                        this.game.allyUnits[indexOfUnit] = null;
                        boolean z5 = false;
                        if (this.game.leftHover != null) {
                            this.game.currentNode = this.game.leftHover;
                            this.game.leftHover = null;
                            z5 = true;
                        }
                        if (z5) {
                            this.game.allyUnits[indexOfUnit] = this.game.currentNode;
                            // The incoming ally starts shifted left by its frame width plus 30 px;
                            // a 48 px frame gives 78. drawBattle takes allySlideX off its x.
                            this.game.allySlideX[indexOfUnit] = Animation.getFrameSize(BattleUnit.getSprite(this.game.currentNode.templateIdx, this.game), this.game.currentNode.animAction, this.game.currentNode.animFrame)[0] + 30;
                            BattleUnit.startReturn(this.game.currentNode, -1);
                            this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(this.game.currentNode))).append(" 加入战斗").toString());
                        } else {
                            BattleUnit.resetToIdle(this.game.currentNode);
                            if (!this.game.hasActiveUnit(true)) {
                                this.game.aliveCount = -1;
                            }
                        }
                    }
                    int indexOfUnit2;
                    // The enemy side follows the same steps, using rightUnit, rightHover and
                    // enemySlideX, and sets aliveCount to 1 when no enemy is left active.
                    if (this.game.rightUnit != null && this.game.rightUnit.state == 8 && (indexOfUnit2 = GameScreen.indexOfUnit(this.game.rightUnit, false)) != -1) {
                        BattleUnit.releaseSprite(this.game.rightUnit.templateIdx);
                        this.game.enemyUnits[indexOfUnit2] = null;
                        boolean z6 = false;
                        if (this.game.rightHover != null) {
                            this.game.rightUnit = this.game.rightHover;
                            this.game.rightHover = null;
                            z6 = true;
                        }
                        if (z6) {
                            this.game.enemyUnits[indexOfUnit2] = this.game.rightUnit;
                            this.game.enemySlideX[indexOfUnit2] = Animation.getFrameSize(BattleUnit.getSprite(this.game.rightUnit.templateIdx, this.game), this.game.rightUnit.animAction, this.game.rightUnit.animFrame)[0] + 30;
                            BattleUnit.startReturn(this.game.rightUnit, 1);
                            this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(this.game.rightUnit))).append(" 加入战斗").toString());
                        } else {
                            BattleUnit.resetToIdle(this.game.rightUnit);
                            if (!this.game.hasActiveUnit(false)) {
                                this.game.aliveCount = 1;
                            }
                        }
                    }
                }
                // The outcome is checked again on every phase-2 tick. The enemy check runs second,
                // so if neither side has an active unit, aliveCount ends at 1 and the victory pose
                // wins.
                if (!this.game.hasActiveUnit(true)) {
                    this.game.aliveCount = -1;
                }
                if (!this.game.hasActiveUnit(false)) {
                    this.game.aliveCount = 1;
                }
            }
        }
        // Idle cycling applies to units standing in state 0 that have not acted and can act. Their
        // frame is (animTick / 4) modulo the frame count, so with 3 frames and animTick 20 it is
        // 2. The animAction bound check keeps the frames index inside the sprite.
        for (int i6 = 0; i6 < this.game.allyUnits.length; i6++) {
            if (this.game.allyUnits[i6] != null && this.game.allyUnits[i6].state == 0 && !this.game.allyUnits[i6].acted && this.game.allyUnits[i6].state == 0 && canAct(this.game.allyUnits[i6]) && this.game.allyUnits[i6].animAction < BattleUnit.getSprite(this.game.allyUnits[i6].templateIdx, this.game).frames.length) {
                this.game.allyUnits[i6].animFrame = (GameScreen.animTick / 4) % BattleUnit.getSprite(this.game.allyUnits[i6].templateIdx, this.game).frames[this.game.allyUnits[i6].animAction].length;
            }
        }
        for (int i7 = 0; i7 < this.game.enemyUnits.length; i7++) {
            if (this.game.enemyUnits[i7] != null && this.game.enemyUnits[i7].state == 0 && !this.game.enemyUnits[i7].acted && this.game.enemyUnits[i7].state == 0 && canAct(this.game.enemyUnits[i7]) && this.game.enemyUnits[i7].animAction < BattleUnit.getSprite(this.game.enemyUnits[i7].templateIdx, this.game).frames.length) {
                this.game.enemyUnits[i7].animFrame = (GameScreen.animTick / 4) % BattleUnit.getSprite(this.game.enemyUnits[i7].templateIdx, this.game).frames[this.game.enemyUnits[i7].animAction].length;
            }
        }
    }

    /**
     * Enters the command phase and puts the menu cursor on the first living ally that has not
     * acted and can act. If there is none it uses slot 0, then drops any earlier selection.
     */
    private void beginPlayerTurn() {
        this.game.battlePhase = 1;
        BattleUnit[] battleUnitArr = this.game.allyUnits;
        int i = 0;
        while (true) {
            if (i >= battleUnitArr.length) {
                i = 0;
                break;
            } else if (battleUnitArr[i] != null && battleUnitArr[i].alive && !battleUnitArr[i].acted && canAct(battleUnitArr[i])) {
                break;
            } else {
                i++;
            }
        }
        this.game.menuIndex = i;
        clearSelection();
    }

    /**
     * Closes the command wheel and forgets both the acting unit and its target, so drawBattle and
     * handleKey start from a plain cursor.
     */
    private void clearSelection() {
        this.game.currentNode = null;
        this.game.rightUnit = null;
        this.game.wheelOpen = false;
        this.game.itemNames = null;
        this.game.pendingAction = 0;
    }

    /**
     * Puts a fresh enemy from enemyReserve into the current slot. When none remain and no enemy is
     * active, the battle ends.
     */
    final void chooseReplacement() {
        this.game.rightUnit = null;
        // The fallen enemy's slot is emptied before the search. On success the newcomer is cleared
        // to act, put in that slot shifted right by its frame width plus 30, and returned from
        // side 1 while phase 2 plays. Both the success path and the still-fighting path set
        // GameScreen.state to 16.
        this.game.enemyUnits[this.game.slot] = null;
        this.game.rightUnit = GameScreen.findAvailableFighter(this.game.enemyReserve, this.game.enemyUnits, this.game.effects);
        if (this.game.rightUnit == null) {
            if (!this.game.hasActiveUnit(false)) {
                startVictoryPose();
                return;
            }
            GameScreen.state = 16;
            return;
        }
        this.game.rightUnit.acted = false;
        this.game.battlePhase = 2;
        this.game.enemyUnits[this.game.slot] = this.game.rightUnit;
        this.game.enemySlideX[this.game.slot] = Animation.getFrameSize(BattleUnit.getSprite(this.game.rightUnit.templateIdx, this.game), this.game.rightUnit.animAction, this.game.rightUnit.animFrame)[0] + 30;
        BattleUnit.startReturn(this.game.rightUnit, 1);
        GameScreen.state = 16;
    }

    /**
     * Command-phase input. It does anything only in phase 1 while hasPending marks the player's
     * move. With the wheel closed, keys move the cursor over both formations. With it open, keys
     * turn the wheel or run the chosen command. Codes 50, 52, 53, 54 and 56 are the digit keys 2,
     * 4, 5, 6 and 8; negative codes are grouped with them as the matching direction or select
     * keys.
     */
    final void handleKey(int i) {
        int i2;
        if (this.game.battlePhase == 1 && this.game.hasPending) {
            if (!this.game.wheelOpen) {
                switch (i) {
                    case -6:
                    case -5:
                    case 53:
                        // The wheel opens only over an ally slot whose unit has not acted and is
                        // not blocked by canAct; other presses do nothing.
                        if (this.game.menuIndex >= GameScreen.formationSize || this.game.allyUnits[this.game.menuIndex].acted || !canAct(this.game.allyUnits[this.game.menuIndex])) {
                            return;
                        }
                        BattleUnit battleUnit2 = this.game.allyUnits[this.game.menuIndex];
                        this.game.currentNode = battleUnit2;
                        BattleUnit.resetToIdle(this.game.currentNode);
                        this.game.wheelOpen = true;
                        // The six command labels, in wheel order; pendingAction indexes both this
                        // array and the icon spots drawn by drawBattle.
                        this.game.itemNames = new String[]{"攻击", "技能", "物品", "商城", "逃跑", "毁灭"};
                        this.game.pendingAction = 0;
                        return;
                    // Jumps across to the enemy in the same row. If that slot is empty, the
                    // next-key branch moves on to the next filled enemy slot. With formationSize
                    // 3, ally row 1 becomes menuIndex 4.
                    case -4:
                    case 54:
                        if (this.game.menuIndex < GameScreen.formationSize) {
                            this.game.menuIndex += GameScreen.formationSize;
                            if (this.game.enemyUnits[this.game.menuIndex - GameScreen.formationSize] == null) {
                                handleKey(-2);
                                return;
                            }
                            return;
                        }
                        return;
                    case -3:
                    case 52:
                        if (this.game.menuIndex >= GameScreen.formationSize) {
                            this.game.menuIndex -= GameScreen.formationSize;
                            if (this.game.allyUnits[this.game.menuIndex] == null) {
                                handleKey(-2);
                                return;
                            }
                            return;
                        }
                        return;
                    // Moves to the next filled slot on the current side, wrapping round. The index
                    // is made local to the side, stepped, wrapped and moved past empty slots, then
                    // the side offset is added back. With formationSize 3, menuIndex 5 wraps to
                    // enemy 0; if that is empty it lands on 4. The side must hold at least one
                    // unit for the loop to stop.
                    case -2:
                    case 56:
                        if (this.game.menuIndex >= GameScreen.formationSize) {
                            i2 = GameScreen.formationSize;
                        } else {
                            i2 = 0;
                        }
                        this.game.menuIndex -= i2;
                        this.game.menuIndex++;
                        if (this.game.menuIndex >= GameScreen.formationSize) {
                            this.game.menuIndex = 0;
                        }
                        BattleUnit[] battleUnitArr = i2 > 0 ? this.game.enemyUnits : this.game.allyUnits;
                        while (battleUnitArr[this.game.menuIndex] == null) {
                            this.game.menuIndex++;
                            if (this.game.menuIndex >= GameScreen.formationSize) {
                                this.game.menuIndex = 0;
                            }
                        }
                        this.game.menuIndex += i2;
                        return;
                    // Mirror of the next key: steps back and wraps to formationSize - 1, moving
                    // past empty slots.
                    case -1:
                    case 50:
                        if (this.game.menuIndex >= GameScreen.formationSize) {
                            i2 = GameScreen.formationSize;
                        } else {
                            i2 = 0;
                        }
                        this.game.menuIndex -= i2;
                        this.game.menuIndex--;
                        if (this.game.menuIndex < 0) {
                            this.game.menuIndex = GameScreen.formationSize - 1;
                        }
                        BattleUnit[] battleUnitArr2 = i2 > 0 ? this.game.enemyUnits : this.game.allyUnits;
                        while (battleUnitArr2[this.game.menuIndex] == null) {
                            this.game.menuIndex--;
                            if (this.game.menuIndex < 0) {
                                this.game.menuIndex = GameScreen.formationSize - 1;
                            }
                        }
                        this.game.menuIndex += i2;
                        return;
                    default:
                        return;
                }
            } else {
                blinkCount = 0;
                switch (i) {
                    case -7:
                        clearSelection();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // The chosen label is compared as a string, so the label texts and the
                        // checks below have to match.
                        String str = this.game.itemNames[this.game.pendingAction];
                        if (!str.equals("毁灭")) {
                            if (str.equals("攻击")) {
                                // Attack opens target selection on the enemy side with command
                                // type 0; the order is queued once a target is confirmed.
                                this.openTargetSelect(0, true);
                                return;
                            } else if (str.equals("逃跑")) {
                                // The escape attempt goes ahead only when GameScreen.battleActive
                                // is already set. Otherwise it shows the confirmation prompt and
                                // returns. The flag is cleared before the roll, so every attempt
                                // needs it set again.
                                if (!GameScreen.battleActive) {
                                    GameScreen.enterMessage("是否确定逃跑？");
                                    return;
                                }
                                GameScreen.battleActive = false;
                                int randomInt = Util.randomInt(GameScreen.random, 100);
                                // A fixed battle, or a random roll above 50, fails. Then all
                                // queued orders are dropped, every living ally is marked as having
                                // acted, the phase moves towards playback and the enemy takes its
                                // turn. On success, escapeBattle runs.
                                if (this.game.fixedBattle) {
                                    this.game.logMessage("固定战斗中不能逃脱！");
                                    this.game.eventList.removeAllElements();
                                    this.resetPhase(2);
                                    markActed(this.game.allyUnits);
                                    this.runEnemyTurn();
                                    return;
                                } else if (randomInt > 50) {
                                    this.game.logMessage("逃跑失败!");
                                    this.game.eventList.removeAllElements();
                                    this.resetPhase(2);
                                    markActed(this.game.allyUnits);
                                    this.runEnemyTurn();
                                    return;
                                } else {
                                    this.game.escapeBattle();
                                    this.game.logMessage("逃跑成功");
                                    return;
                                }
                            } else if (str.equals("技能")) {
                                // The skill list needs at least one owned skill, counted by
                                // buffCount. It starts at cursor 0, stores the current state in
                                // history so it can be popped back, and clears the cached
                                // description lines before switching to state 19.
                                if (this.game.currentNode.buffCount <= 0) {
                                    GameScreen.enterMessage("目前暂无特技", null);
                                    return;
                                }
                                this.game.cursor = 0;
                                Vector vector = GameScreen.history;
                                StringBuffer append = new StringBuffer().append(GameScreen.state).append("@");
                                vector.addElement(append.append(0).toString());
                                MainScreen.scrollLines = null;
                                GameScreen.state = 19;
                                return;
                            } else if (str.equals("物品")) {
                                this.game.openBattleBag();
                                return;
                            } else if (str.equals("商城")) {
                                this.game.openShopFromBattle();
                                return;
                            } else {
                                return;
                            }
                        } else if (GameScreen.flagT) {
                            ShopPanel.refreshPanel();
                            return;
                        } else {
                            GameScreen.enterMessage("暂时不能使用", null);
                            return;
                        }
                    // Forward keys turn the wheel to the next command and wrap to 0 after the
                    // last; the backward group below wraps to the last entry.
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        this.game.pendingAction++;
                        if (this.game.pendingAction >= this.game.itemNames.length) {
                            this.game.pendingAction = 0;
                            return;
                        }
                        return;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        this.game.pendingAction--;
                        if (this.game.pendingAction < 0) {
                            this.game.pendingAction = this.game.itemNames.length - 1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Opens target selection (state 88) on the first occupied slot of the chosen side. That side
     * must have a unit, or the scan runs off the array.
     */
    private void openTargetSelect(int i, boolean z) {
        this.game.targetEnemy = z;
        this.game.commandType = i;
        // The current state is pushed onto history as "state@0" before switching to 88, so the
        // back key's popScreen returns to the command wheel.
        Vector vector = GameScreen.history;
        StringBuffer append = new StringBuffer().append(GameScreen.state).append("@");
        vector.addElement(append.append(0).toString());
        GameScreen.state = 88;
        this.game.slot = 0;
        if (this.game.targetEnemy) {
            while (this.game.enemyUnits[this.game.slot] == null) {
                this.game.slot++;
            }
            return;
        }
        while (this.game.allyUnits[this.game.slot] == null) {
            this.game.slot++;
        }
    }

    /**
     * Plays the finisher animation two ticks per frame. When it ends, enemy states are restored,
     * allies are fully healed and the battle is settled.
     */
    final void updateFinisher() {
        // The victory-pose frames keep advancing while the finisher plays. At count 30 the allies
        // are held on their last frames, but the counter is reset only when the finisher ends.
        advanceFrames();
        if (this.frameCounter == 30) {
            for (int i = 0; i < this.game.allyUnits.length; i++) {
                if (this.game.allyUnits[i] != null) {
                    this.game.allyUnits[i].animFrame = BattleUnit.getSprite(this.game.allyUnits[i].templateIdx, this.game).frames[this.game.allyUnits[i].animAction].length - 1;
                }
            }
        }
        // The finisher ends when the frame index passes the first action's frame count; at two
        // ticks per frame, 12 frames last about 24 ticks. Enemy states are restored from
        // savedStates by slot, so that array has to match the formation it was saved from.
        if (this.finisherFrame >= this.finisherAnim.frames[0].length) {
            this.finisherFrame = 0;
            for (int i2 = 0; i2 < this.game.enemyUnits.length; i2++) {
                if (this.game.enemyUnits[i2] != null) {
                    this.game.enemyUnits[i2].state = this.savedStates[i2];
                }
            }
            for (int i3 = 0; i3 < this.game.allyUnits.length; i3++) {
                if (this.game.allyUnits[i3] != null) {
                    this.game.allyUnits[i3].alive = true;
                    this.game.allyUnits[i3].hp = this.game.allyUnits[i3].maxHp;
                    this.game.allyUnits[i3].mana = this.game.allyUnits[i3].manaMax;
                }
            }
            this.savedStates = null;
            // The animation is released before popScreen leaves the state-103 screen pushed by
            // prepareBattleStart, and settleBattle then ends the fight.
            Animation.release(this.finisherAnim);
            this.finisherAnim = null;
            this.frameCounter = 0;
            GameScreen.popScreen();
            this.game.settleBattle();
        } else if (GameScreen.animTick % 2 == 0) {
            this.finisherFrame++;
        }
    }

    /**
     * Draws the full battle scene, then the current finisher frame twice at the enemy column's x,
     * once at mid-height and once 40 px lower.
     */
    final void drawFinisher(Graphics graphics) {
        drawBattle(graphics);
        for (byte b = 0; b < 2; b++) {
            Animation.draw(this.finisherAnim, graphics, GameScreen.canvas.getWidth() - this.game.rowHeight, (this.canvas.getHeight() / 2) + (b * 40), 0, this.finisherFrame, false);
        }
    }

    /**
     * Saves every enemy's state and freezes it to state 5 while the finisher plays. Each enemy's HP
     * is seeded into drops.
     */
    final void prepareBattleStart() {
        // drops is cleared first, so the HP entries seeded below and later damage credits start
        // from empty.
        this.game.drops.removeAllElements();
        this.finisherAnim = new Animation("/magic/lie.ani");
        this.finisherFrame = 0;
        Vector vector = GameScreen.history;
        StringBuffer append = new StringBuffer().append(GameScreen.state).append("@");
        // The current state is saved in history so updateFinisher's popScreen can return to it
        // once the animation ends.
        vector.addElement(append.append(0).toString());
        GameScreen.state = 103;
        this.savedStates = new int[this.game.enemyUnits.length];
        for (byte b = 0; b < this.game.enemyUnits.length; b++) {
            if (this.game.enemyUnits[b] != null) {
                this.savedStates[b] = this.game.enemyUnits[b].state;
                this.game.enemyUnits[b].state = 5;
                int[] iArr = new int[2];
                iArr[0] = 0;
                iArr[1] = this.game.enemyUnits[b].hp;
                this.game.drops.addElement(iArr);
            }
        }
        // Living allies switch to the last action of their sprites, as in startVictoryPose, but
        // the phase is left alone; updateFinisher drives the frames.
        for (int i = 0; i < this.game.allyUnits.length; i++) {
            if (this.game.allyUnits[i] != null && this.game.allyUnits[i].alive) {
                this.game.allyUnits[i].animAction = Animation.getActionCount(BattleUnit.getSprite(this.game.allyUnits[i].templateIdx, this.game)) - 1;
            }
        }
    }

    /**
     * Input for target selection. Up and down move game.slot over filled slots on the targeted
     * side. Select stores that unit as rightUnit and acts by commandType. Back pops to the wheel.
     */
    final void handleTargetKey(int i) {
        BattleUnit[] battleUnitArr;
        if (this.game.targetEnemy) {
            battleUnitArr = this.game.enemyUnits;
        } else {
            battleUnitArr = this.game.allyUnits;
        }
        switch (i) {
            case -7:
                GameScreen.popScreen();
                return;
            case -6:
            case -5:
            case 53:
                this.game.rightUnit = battleUnitArr[this.game.slot];
                switch (this.game.commandType) {
                    // A plain attack pops the target screen and queues the order against the
                    // chosen enemy.
                    case 0:
                        GameScreen.popScreen();
                        queueAction(0, this.game.targetEnemy);
                        return;
                    case 1:
                        // A single-target skill is queued only if its cost, looked up from the
                        // skill id in the first column of the caster's buffTable row, fits in the
                        // caster's mana. Two pops leave both the target screen and the skill list.
                        // If the mana is short, only the target screen is popped and a message is
                        // shown.
                        if (Battle.skillCost(this.game.currentNode.buffTable[this.game.cursor][0], this.game) <= this.game.currentNode.mana) {
                            this.queueAction(this.game.commandType, this.game.targetEnemy);
                            GameScreen.popScreen();
                            GameScreen.popScreen();
                            return;
                        }
                        GameScreen.popScreen();
                        GameScreen.enterMessage("内力不够!", null);
                        return;
                    case 2:
                        // Templates 30..36 and templates 37+ other than 45/46 refuse this command. It also
                        // requires the target to be below 30% of max HP.
                        if (this.game.rightUnit.templateIdx >= 30 && this.game.rightUnit.templateIdx <= 36) {
                            GameScreen.enterMessage("剧情角色无法诱惑！", null);
                            return;
                        } else if (this.game.rightUnit.templateIdx >= 37 && this.game.rightUnit.templateIdx != 45 && this.game.rightUnit.templateIdx != 46) {
                            GameScreen.enterMessage("无法诱惑该生物！", null);
                            return;
                        } else if (this.game.rightUnit.hp >= (this.game.rightUnit.maxHp * 3) / 10) {
                            GameScreen.enterMessage("体力高于30%无法诱惑", null);
                            return;
                        } else {
                            // When the checks pass, the battle bag opens with item 3 chosen. If
                            // GameScreen holds records for that item id, it goes straight to sub
                            // mode 1 on the first record.
                            this.game.openBattleBag();
                            this.game.selection.itemIndex = 3;
                            Vector recordList = GameScreen.getRecordList(this.game.selection.itemIds[this.game.selection.itemIndex]);
                            if (recordList != null && recordList.size() > 0) {
                                this.game.selection.subMode = 1;
                                this.game.selection.subItemIndex = 0;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Next and previous keys wrap round formationSize and move past empty slots; they rely
            // on the side holding at least one unit.
            case -2:
            case 56:
                this.game.slot++;
                if (this.game.slot >= GameScreen.formationSize) {
                    this.game.slot = 0;
                }
                while (battleUnitArr[this.game.slot] == null) {
                    this.game.slot++;
                    if (this.game.slot >= GameScreen.formationSize) {
                        this.game.slot = 0;
                    }
                }
                return;
            case -1:
            case 50:
                this.game.slot--;
                if (this.game.slot < 0) {
                    this.game.slot = GameScreen.formationSize - 1;
                }
                while (battleUnitArr[this.game.slot] == null) {
                    this.game.slot--;
                    if (this.game.slot < 0) {
                        this.game.slot = GameScreen.formationSize - 1;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Finishes the order being built in game.battleLog. An attack stores the enemy slot of
     * rightUnit; a skill stores the skill row index, the side and the target slot on that side.
     * The actor is marked as having acted, the order is appended, and a fresh BattleOrder replaces
     * it. beginPlayerTurn then moves the cursor to the next ready ally, and processQueue runs
     * orders only once no ally is ready.
     */
    private void queueAction(int commandType, boolean targetEnemy) {
        if (commandType == 0) {
            this.game.battleLog.targetIndex = GameScreen.indexOfUnit(this.game.rightUnit, false);
        } else if (commandType == 1) {
            this.game.battleLog.skillIndex = this.game.cursor;
            this.game.battleLog.onRight = targetEnemy;
            if (targetEnemy) {
                this.game.battleLog.targetIndex = GameScreen.indexOfUnit(this.game.rightUnit, false);
            } else {
                this.game.battleLog.targetIndex = GameScreen.indexOfUnit(this.game.rightUnit, true);
            }
        }
        this.game.battleLog.isGroup = false;
        this.game.battleLog.kind = commandType;
        this.game.battleLog.actor = this.game.currentNode;
        this.game.currentNode.acted = true;
        this.game.rightUnit = null;
        this.game.eventList.addElement(this.game.battleLog);
        this.game.battleLog = new BattleOrder();
        beginPlayerTurn();
        processQueue();
    }

    /**
     * Takes the oldest queued order and turns it into effects, but only when no living ally can
     * still be commanded. A group skill targets every unit on its side. An attack rolls damage
     * against one enemy. A single skill targets one unit. Orders that are only stored as slot
     * indexes are turned back into units here, and a target slot that has emptied falls back to
     * the first filled slot.
     */
    private void processQueue() {
        int i;
        if (this.game.eventList.size() > 0) {
            BattleUnit[] battleUnitArr = this.game.allyUnits;
            int i2 = 0;
            while (true) {
                if (i2 >= battleUnitArr.length) {
                    i = -1;
                    break;
                } else if (battleUnitArr[i2] != null && battleUnitArr[i2].alive && !battleUnitArr[i2].acted && canAct(battleUnitArr[i2])) {
                    i = i2;
                    break;
                } else {
                    i2++;
                }
            }
            // Queued commands run once no ally is left to give orders
            if (i == -1) {
                BattleOrder order = (BattleOrder) this.game.eventList.elementAt(0);
                this.game.eventList.removeElementAt(0);
                if (order.isGroup) {
                    this.game.items = collectSide(order.onRight);
                    this.game.targetEnemy = order.onRight;
                    this.game.currentNode = order.actor;
                } else if (order.kind == 0) {
                    this.game.currentNode = order.actor;
                    // The target may have fallen since the order was given; the attack then moves
                    // to the first filled enemy slot.
                    if (this.game.enemyUnits[order.targetIndex] == null) {
                        for (int i3 = 0; i3 < this.game.enemyUnits.length; i3++) {
                            if (this.game.enemyUnits[i3] != null) {
                                order.targetIndex = i3;
                                break;
                            }
                        }
                    }
                    this.game.rightUnit = this.game.enemyUnits[order.targetIndex];
                    resetPhase(2);
                    int i4 = this.game.rightUnit.hp;
                    int i5 = this.game.rightUnit.attackPower;
                    int i6 = this.game.rightUnit.evasion;
                    int i7 = this.game.rightUnit.accuracy;
                    int i8 = this.game.rightUnit.magicPower;
                    int i9 = this.game.rightUnit.critRate;
                    // Arguments are the attacker's attack and accuracy, then the target's evasion
                    // and accuracy. The result is {damage, critical flag}.
                    int[] rollAttack = rollAttack(this.game.currentNode.attackPower, this.game.currentNode.accuracy, i6, i7);
                    // Target buffs 49 and 50 can each cancel the hit, at 20% and 70% chances.
                    // Damage becomes 1 with no critical, and buff 50 also shows a message box.
                    if (BattleUnit.hasBuff(this.game.rightUnit, 49) && Util.randomInt(GameScreen.random, 100) < 20) {
                        rollAttack[1] = 0;
                        rollAttack[0] = 1;
                        this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(this.game.rightUnit))).append("使用 虚实术 无视物理攻击").toString());
                    }
                    if (BattleUnit.hasBuff(this.game.rightUnit, 50) && Util.randomInt(GameScreen.random, 100) < 70) {
                        rollAttack[1] = 0;
                        rollAttack[0] = 1;
                        GameScreen.enterMessage(new StringBuffer(String.valueOf(this.game.getTypeName(this.game.rightUnit))).append("使用 幻体术 无视物理攻击").toString(), null);
                    }
                    BattleAction action = new BattleAction();
                    action.kind = 1;
                    action.critical = rollAttack[1] != 0;
                    action.side = -1;
                    // Damage is stored as a negative HP change. The attacker is credited through
                    // damageCredit in the drops tally.
                    action.hpChange = rollAttack[0] * (-1);
                    action.skillId = -1;
                    action.skillLevel = -1;
                    action.actor = this.game.currentNode;
                    this.game.effects.addElement(action);
                    this.creditDamage(this.game.currentNode, GameScreen.damageCredit(this.game.currentNode, rollAttack[0], this.game.rightUnit));
                    // Death is predicted from the HP before playback. If it would reach 0 or
                    // below, a swap is queued behind the attack. With 20 HP and 25 damage, -5
                    // queues it.
                    int i10 = i4 + action.hpChange;
                    if (i10 <= 0) {
                        this.queueSwap(1, this.game.rightUnit);
                    }
                    return;
                } else if (order.kind != 1) {
                    return;
                } else {
                    this.game.currentNode = order.actor;
                    this.game.targetEnemy = order.onRight;
                    this.game.items = new BattleUnit[1];
                    if (order.onRight) {
                        if (this.game.enemyUnits[order.targetIndex] == null) {
                            for (int i11 = 0; i11 < this.game.enemyUnits.length; i11++) {
                                if (this.game.enemyUnits[i11] != null) {
                                    order.targetIndex = i11;
                                    break;
                                }
                            }
                        }
                        this.game.rightUnit = this.game.enemyUnits[order.targetIndex];
                        this.game.items[0] = this.game.enemyUnits[order.targetIndex];
                    } else {
                        if (this.game.allyUnits[order.targetIndex] == null) {
                            for (int i12 = 0; i12 < this.game.allyUnits.length; i12++) {
                                if (this.game.allyUnits[i12] != null) {
                                    order.targetIndex = i12;
                                    break;
                                }
                            }
                        }
                        this.game.rightUnit = this.game.allyUnits[order.targetIndex];
                        this.game.items[0] = this.game.allyUnits[order.targetIndex];
                    }
                }
                // buffTable rows hold {skill id, level}. The cast is queued with its targets, then
                // the cost from the skill id comes off the caster's mana, held at 0, before the
                // phase moves to playback.
                queueSkillCast(order.actor.buffTable[order.skillIndex][0], order.actor.buffTable[order.skillIndex][1], order.actor, this.game.items);
                int skillCost = Battle.skillCost(order.actor.buffTable[order.skillIndex][0], this.game);
                reduceEnergy(order.actor, skillCost);
                resetPhase(2);
            }
        }
    }

    /**
     * Skill damage. The base is the caster's attack minus the target's evasion; if that is
     * negative, a random value with bound 9 is used instead. A bonus of base/10 times skillPower
     * times level, then divided by 10, is added. Attack 120 against evasion 40 gives base 80;
     * power 5 at level 2 gives 8 * 10 / 10 = 8, so 88 in total. A base under 10 gets no bonus.
     */
    private int calcDamage(int i, int i2, int i3, int i4) {
        int i5 = i - i2;
        if (i5 < 0) {
            i5 = Util.randomInt(GameScreen.random, 9);
        }
        int i6 = Battle.skillPower(i3, this.game) * i4;
        return i5 + i5 / 10 * i6 / 10;
    }

    /**
     * Plain attack roll returning {damage, critical flag}. Damage is attack minus the target's
     * evasion, or a small random value when that is negative. The critical chance is the accuracy
     * lead held between 10 and 60, and a critical doubles the damage. With attack 50 and accuracy
     * 40 against evasion 20 and accuracy 30, there is no dodge, damage is 30 and a 10 roll hits a
     * critical 60.
     */
    private static int[] rollAttack(int i, int i2, int i3, int i4) {
        int i5;
        int[] iArr = new int[2];
        int i6 = i4 - i2;
        // The target may dodge when its accuracy exceeds the attacker's
        if (i6 > 0) {
            // The dodge chance is capped at 30. A dodge returns at once with the critical flag 0,
            // dealing either a random value with bound 15 or nothing on a coin flip.
            if (i6 >= 30) {
                i6 = 30;
            }
            if (Util.randomInt(GameScreen.random, 100) <= i6) {
                if (Util.randomInt(GameScreen.random, 2) == 0) {
                    iArr[0] = Util.randomInt(GameScreen.random, 15);
                } else {
                    iArr[0] = 0;
                }
                return iArr;
            }
        }
        int i7 = i - i3;
        if (i7 < 0) {
            i7 = Util.randomInt(GameScreen.random, 9);
        }
        int i8 = i2 - i4;
        if (i8 < 10) {
            i5 = 10;
        } else if (i8 > 60) {
            i5 = 60;
        } else {
            i5 = i8;
        }
        if (Util.randomInt(GameScreen.random, 100) <= i5) {
            i7 <<= 1;
            iArr[1] = 1;
        }
        iArr[0] = i7;
        return iArr;
    }

    /**
     * Queues a swap effect (kind 7) for a unit about to fall. Side -1 draws the replacement from
     * units into allyUnits, and any other side draws from enemyReserve into enemyUnits. The effect
     * is queued even when no replacement exists; in that case its incoming unit stays unset and the
     * method returns false.
     */
    private boolean queueSwap(int i, BattleUnit battleUnit) {
        BattleAction action = new BattleAction();
        if (i == -1) {
            BattleUnit findAvailableFighter = GameScreen.findAvailableFighter(this.game.units, this.game.allyUnits, this.game.effects);
            action.kind = 7;
            action.side = i;
            action.skillId = -1;
            action.skillLevel = -1;
            action.actor = battleUnit;
            this.game.effects.addElement(action);
            if (findAvailableFighter != null) {
                action.incoming = findAvailableFighter;
                return true;
            }
            return false;
        }
        BattleUnit findAvailableFighter2 = GameScreen.findAvailableFighter(this.game.enemyReserve, this.game.enemyUnits, this.game.effects);
        action.kind = 7;
        action.side = i;
        action.skillId = -1;
        action.skillLevel = -1;
        action.actor = battleUnit;
        this.game.effects.addElement(action);
        if (findAvailableFighter2 != null) {
            action.incoming = findAvailableFighter2;
            return true;
        }
        return false;
    }

    /**
     * Select keys set GameScreen.frameTick back to 0; every other key is ignored.
     */
    final void clearPending(int i) {
        switch (i) {
            case -6:
            case -5:
            case 53:
                GameScreen.frameTick = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Adds damage to the drops entry keyed by the unit's index in units, or creates a new
     * entry. A unit missing from units gets index -1 and shares one entry with others like
     * it. prepareBattleStart seeds the enemy entries with key 0.
     */
    private void creditDamage(BattleUnit battleUnit, int i) {
        int size = this.game.drops.size();
        int indexOf = this.game.units.indexOf(battleUnit);
        // drops is searched in order, and the first entry with a matching key gets the damage. A
        // unit credited 15 and then 10 ends with one entry of 25.
        for (int i2 = 0; i2 < size; i2++) {
            int[] iArr = (int[]) this.game.drops.elementAt(i2);
            if (iArr[0] == indexOf) {
                iArr[1] = iArr[1] + i;
                return;
            }
        }
        int[] iArr2 = new int[2];
        iArr2[0] = indexOf;
        iArr2[1] = i;
        this.game.drops.addElement(iArr2);
    }

    /**
     * Returns the non-empty slots of one side, packed in slot order into a new array: false gives
     * allies, true gives enemies. Allies [A, null, C] become [A, C], and an empty side gives a
     * zero-length array.
     */
    private BattleUnit[] collectSide(boolean z) {
        BattleUnit[] battleUnitArr;
        if (!z) {
            Vector vector2 = new Vector();
            for (int i2 = 0; i2 < this.game.allyUnits.length; i2++) {
                if (this.game.allyUnits[i2] != null) {
                    vector2.addElement(this.game.allyUnits[i2]);
                }
            }
            int size = vector2.size();
            BattleUnit[] battleUnitArr2 = new BattleUnit[size];
            for (int i3 = 0; i3 < size; i3++) {
                battleUnitArr2[i3] = (BattleUnit) vector2.elementAt(i3);
            }
            vector2.removeAllElements();
            battleUnitArr = battleUnitArr2;
        } else {
            Vector vector3 = new Vector();
            for (int i4 = 0; i4 < this.game.enemyUnits.length; i4++) {
                if (this.game.enemyUnits[i4] != null) {
                    vector3.addElement(this.game.enemyUnits[i4]);
                }
            }
            int size2 = vector3.size();
            BattleUnit[] battleUnitArr3 = new BattleUnit[size2];
            for (int i5 = 0; i5 < size2; i5++) {
                battleUnitArr3[i5] = (BattleUnit) vector3.elementAt(i5);
            }
            vector3.removeAllElements();
            battleUnitArr = battleUnitArr3;
        }
        return battleUnitArr;
    }

    /**
     * Marks every living unit as having acted this round. clearActed resets the
     * acted flag.
     */
    static void markActed(BattleUnit[] battleUnitArr) {
        for (int i = 0; i < battleUnitArr.length; i++) {
            if (battleUnitArr[i] != null && battleUnitArr[i].alive) {
                battleUnitArr[i].acted = true;
            }
        }
    }

    /**
     * Only living units are cleared, so a fallen unit keeps whatever acted value it had.
     */
    static void clearActed(BattleUnit[] battleUnitArr) {
        for (int i = 0; i < battleUnitArr.length; i++) {
            if (battleUnitArr[i] != null && battleUnitArr[i].alive) {
                battleUnitArr[i].acted = false;
            }
        }
    }

    /**
     * Input for the reserve roster in game.units. An empty roster ignores every key, back
     * included. Select opens the state-18 submenu on the unit under the cursor, offering the
     * swap-in entry only when game.canAct accepts that unit. Up and down wrap over the list.
     */
    final void handleRosterKey(int i) {
        int size = this.game.units.size();
        if (size <= 0) {
            return;
        }
        switch (i) {
            case -7:
                GameScreen.popScreen();
                return;
            case -6:
            case -5:
            case 53:
                Vector vector = GameScreen.history;
                StringBuffer append = new StringBuffer().append(GameScreen.state).append("@");
                vector.addElement(append.append(0).toString());
                GameScreen.state = 18;
                GameScreen.selectedIndex = 0;
                if (this.game.canAct((BattleUnit) this.game.units.elementAt(this.game.cursor))) {
                    this.game.subItems = new String[3];
                    this.game.subItems[0] = "更换出战";
                    this.game.subItems[1] = "状态属性";
                    this.game.subItems[2] = "取消";
                    return;
                }
                this.game.subItems = new String[2];
                this.game.subItems[0] = "状态属性";
                this.game.subItems[1] = "取消";
                return;
            case -2:
            case 56:
                this.game.cursor++;
                if (this.game.cursor >= size) {
                    this.game.cursor = 0;
                    return;
                }
                return;
            case -1:
            case 50:
                this.game.cursor--;
                if (this.game.cursor < 0) {
                    this.game.cursor = size - 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    final void handleSubmenuKey(int i) {
        switch (i) {
            case -7:
                GameScreen.popScreen();
                this.game.subItems = null;
                return;
            case -6:
            case -5:
            case 53:
                // The chosen label is compared as a string, so it has to match the labels built in
                // handleRosterKey.
                String str2 = this.game.subItems[GameScreen.selectedIndex];
                if (str2.equals("更换出战")) {
                    // The swap pops both the submenu and the roster, moves the phase towards
                    // playback and queues a kind-7 effect. That effect swaps the acting ally for
                    // the roster unit, which is also stored in leftHover.
                    GameScreen.popScreen();
                    GameScreen.popScreen();
                    this.resetPhase(2);
                    this.game.subItems = null;
                    BattleAction action = new BattleAction();
                    action.kind = 7;
                    action.side = -1;
                    action.skillId = -1;
                    action.skillLevel = -1;
                    this.game.leftHover = (BattleUnit) this.game.units.elementAt(this.game.cursor);
                    action.actor = this.game.currentNode;
                    action.incoming = this.game.leftHover;
                    this.game.effects.addElement(action);
                    return;
                } else if (str2.equals("状态属性")) {
                    // The status entry opens the unit's details through game.openItem and leaves
                    // the submenu open.
                    BattleUnit battleUnit2 = (BattleUnit) this.game.units.elementAt(this.game.cursor);
                    this.game.openItem(battleUnit2);
                    return;
                } else if (str2.equals("取消")) {
                    GameScreen.popScreen();
                    this.game.subItems = null;
                    return;
                } else {
                    return;
                }
            case -2:
            case 56:
                // The submenu cursor wraps over however many entries handleRosterKey built, two or
                // three.
                GameScreen.selectedIndex++;
                if (GameScreen.selectedIndex >= this.game.subItems.length) {
                    GameScreen.selectedIndex = 0;
                    return;
                }
                return;
            case -1:
            case 50:
                GameScreen.selectedIndex--;
                if (GameScreen.selectedIndex < 0) {
                    GameScreen.selectedIndex = this.game.subItems.length - 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Queues one kind-6 effect covering all targets. hpChanges holds each target's HP change and
     * statuses holds each target's status effect. Targets that would fall get a swap queued after
     * it.
     */
    private void queueSkillCast(int i, int i2, BattleUnit battleUnit, BattleUnit[] battleUnitArr) {
        // Every target's damage uses the caster's attack.
        int i3 = battleUnit.attackPower;
        int[] iArr2 = new int[battleUnitArr.length];
        StatusEffect[] statusEffects = new StatusEffect[battleUnitArr.length];
        BattleAction action = new BattleAction();
        action.kind = 6;
        action.side = -1;
        action.hpChanges = iArr2;
        action.skillId = i;
        action.skillLevel = i2;
        action.actor = battleUnit;
        // The cast is queued before the loop, so any swaps the loop queues for falling targets
        // play after it. The statuses array is attached at the end; update reads the effect only
        // when it reaches the front of the queue.
        this.game.effects.addElement(action);
        for (int i4 = 0; i4 < battleUnitArr.length; i4++) {
            BattleUnit battleUnit2 = battleUnitArr[i4];
            int i5 = battleUnit2.hp;
            int i6 = battleUnit2.evasion;
            int i7 = 0;
            int skillKind = Battle.skillKind(i, this.game);
            StatusEffect statusEffect = new StatusEffect();
            switch (skillKind) {
                case 0:
                    // Damage skills store the negative damage in both percent and value, and queue
                    // an enemy-side swap when the target's current HP would drop to 0 or below.
                    i7 = calcDamage(i3, i6, i, i2);
                    statusEffect.type = skillKind;
                    statusEffect.percent = i7 * (-1);
                    statusEffect.value = i7 * (-1);
                    if (i5 + statusEffect.percent <= 0) {
                        queueSwap(1, battleUnit2);
                    }
                    break;
                case 1:
                    // Heal amount is maxHp/10 times skillPower /10 times level. 200 max HP with
                    // power 5 at level 2 gives 20 * 5 / 10 * 2 = 20.
                    i7 = (((battleUnit2.maxHp / 10) * Battle.skillPower(i, this.game)) / 10) * i2;
                    statusEffect.type = skillKind;
                    statusEffect.percent = i7;
                    statusEffect.value = i7;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    // Status skills take their turns and percent from the skill data. They apply
                    // when a roll is at most skillChance and checkImmunity returns true for the
                    // target and kind. Only applied statuses on skills with positive power also
                    // deal damage and can queue a swap; the rest leave the HP change at 0.
                    statusEffect.type = skillKind;
                    statusEffect.turns = Battle.skillTurns(i, this.game);
                    statusEffect.percent = Battle.skillValue(i, this.game);
                    int skillChance = Battle.skillChance(i, this.game);
                    if (Util.randomInt(GameScreen.random, 100) <= skillChance) {
                        statusEffect.enabled = true;
                    } else {
                        statusEffect.enabled = false;
                    }
                    if (statusEffect.enabled && !BattleUnit.checkImmunity(battleUnit2, skillKind)) {
                        statusEffect.enabled = false;
                    }
                    if (statusEffect.enabled && Battle.skillPower(i, this.game) > 0) {
                        i7 = -calcDamage(i3, i6, i, i2);
                        statusEffect.value = i7;
                        if (i5 + i7 <= 0) {
                            queueSwap(1, battleUnit2);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every target credits the caster in drops, and its HP change and status go into the
            // arrays at the same index, matching the order of the target array.
            creditDamage(battleUnit, GameScreen.damageCredit(battleUnit, i7, battleUnit2));
            iArr2[i4] = i7;
            statusEffects[i4] = statusEffect;
        }
        action.statuses = statusEffects;
        action.hpChanges = iArr2;
    }

    private static void reduceEnergy(BattleUnit battleUnit, int i) {
        battleUnit.mana -= i;
        if (battleUnit.mana < 0) {
            battleUnit.mana = 0;
        }
    }

    /**
     * Group skill order for every unit on one side. The cost is checked here, but mana is taken
     * only when processQueue runs the order. On success the skill list is popped after the order
     * is queued; if mana is short, it is popped and a message is shown.
     */
    private void trySkill(boolean z) {
        if (Battle.skillCost(this.game.currentNode.buffTable[this.game.cursor][0], this.game) <= this.game.currentNode.mana) {
            this.game.battleLog.onRight = z;
            this.game.battleLog.isGroup = true;
            this.game.battleLog.actor = this.game.currentNode;
            this.game.currentNode.acted = true;
            this.game.battleLog.skillIndex = this.game.cursor;
            this.game.rightUnit = null;
            this.game.eventList.addElement(this.game.battleLog);
            this.game.battleLog = new BattleOrder();
            this.beginPlayerTurn();
            this.processQueue();
            GameScreen.popScreen();
            return;
        }
        GameScreen.popScreen();
        GameScreen.enterMessage("内力不够!", null);
    }

    /**
     * Input for the skill list of the acting unit. It does nothing unless the unit owns at least
     * one skill. Select checks for passives, then routes by skill type: 0 picks one enemy, 1 hits
     * all enemies, 2 picks one ally and 3 covers all allies. Left and right scroll the description
     * lines, and up and down move the cursor and clear those lines.
     */
    final void handleSkillKey(int i) {
        int countOwned = GameScreen.countOwned(this.game.currentNode);
        if (countOwned <= 0) {
            return;
        }
        switch (i) {
            case -7:
                GameScreen.popScreen();
                return;
            case -6:
            case -5:
            case 53:
                // Skills 49-58 are passive
                if (this.game.currentNode.buffTable[this.game.cursor][0] >= 49 && this.game.currentNode.buffTable[this.game.cursor][0] <= 58) {
                    GameScreen.enterMessage(new StringBuffer(String.valueOf(Battle.skillName(this.game.currentNode.buffTable[this.game.cursor][0], this.game))).append("是被动技能，无法直接使用！").toString(), null);
                    return;
                }
                switch (Battle.skillType(this.game.currentNode.buffTable[this.game.cursor][0], this.game)) {
                    case 0:
                        openTargetSelect(1, true);
                        return;
                    case 1:
                        trySkill(true);
                        return;
                    case 2:
                        openTargetSelect(1, false);
                        return;
                    case 3:
                        trySkill(false);
                        return;
                    default:
                        return;
                }
            case -4:
            case 54:
                // Scrolling wraps over MainScreen.scrollLines, so those lines must be built before
                // these keys arrive.
                if (++MainScreen.scrollOffset >= MainScreen.scrollLines.length) {
                    MainScreen.scrollOffset = 0;
                    return;
                }
                return;
            case -3:
            case 52:
                if (--MainScreen.scrollOffset < 0) {
                    MainScreen.scrollOffset = MainScreen.scrollLines.length - 1;
                    return;
                }
                return;
            case -2:
            case 56:
                this.game.cursor++;
                MainScreen.scrollLines = null;
                if (this.game.cursor >= countOwned) {
                    this.game.cursor = 0;
                    return;
                }
                return;
            case -1:
            case 50:
                this.game.cursor--;
                MainScreen.scrollLines = null;
                if (this.game.cursor < 0) {
                    this.game.cursor = countOwned - 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns the living unit with the lowest HP. Ties keep the earlier slot because of the <=
     * comparison, and it returns null when no unit is alive.
     */
    private BattleUnit findWeakest(BattleUnit[] battleUnitArr) {
        BattleUnit battleUnit = null;
        for (int i = 0; i < battleUnitArr.length; i++) {
            if (battleUnitArr[i] != null && battleUnitArr[i].alive) {
                if (battleUnit == null) {
                    battleUnit = battleUnitArr[i];
                } else {
                    battleUnit = battleUnit.hp <= battleUnitArr[i].hp ? battleUnit : battleUnitArr[i];
                }
            }
        }
        return battleUnit;
    }

    /**
     * Drives the round. While hasPending marks the player's half, it only checks whether every
     * ally is done. If so, it ends the half: clears acted flags on both sides, counts down the
     * allies' effects and returns true. Otherwise it returns false. On the enemy half, once every
     * enemy is done it counts down the enemies' effects and gives the move to the player if any
     * ally can act. If enemies remain, one enemy acts on one ally and true is returned.
     */
    private boolean runEnemyTurn() {
        if (this.game.hasPending) {
            if (noneCanAct(this.game.allyUnits)) {
                this.game.hasPending = false;
                clearActed(this.game.allyUnits);
                clearActed(this.game.enemyUnits);
                for (int i = 0; i < this.game.allyUnits.length; i++) {
                    if (this.game.allyUnits[i] != null) {
                        if (this.game.allyUnits[i].auraEffect != null) {
                            // Aura and status effects lose a turn each round. An aura that runs
                            // out is removed and the unit's stats are recalculated. A status is
                            // applied after its count drops and is removed at 0, so a 3-turn
                            // status applies three times.
                            this.game.allyUnits[i].auraEffect.turns--;
                            if (this.game.allyUnits[i].auraEffect.turns <= 0) {
                                this.game.allyUnits[i].auraEffect = null;
                                BattleUnit.recalcStats(this.game.allyUnits[i]);
                            }
                        }
                        if (this.game.allyUnits[i].statusEffect != null) {
                            this.game.allyUnits[i].statusEffect.turns--;
                            applyStatusEffect(this.game.allyUnits[i], this.game.allyUnits[i].statusEffect);
                            if (this.game.allyUnits[i].statusEffect.turns <= 0) {
                                this.game.allyUnits[i].statusEffect = null;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        } else if (noneCanAct(this.game.enemyUnits)) {
            clearActed(this.game.allyUnits);
            clearActed(this.game.enemyUnits);
            for (int i2 = 0; i2 < this.game.enemyUnits.length; i2++) {
                if (this.game.enemyUnits[i2] != null) {
                    if (this.game.enemyUnits[i2].auraEffect != null) {
                        this.game.enemyUnits[i2].auraEffect.turns--;
                        if (this.game.enemyUnits[i2].auraEffect.turns <= 0) {
                            this.game.enemyUnits[i2].auraEffect = null;
                            BattleUnit.recalcStats(this.game.enemyUnits[i2]);
                        }
                    }
                    if (this.game.enemyUnits[i2].statusEffect != null) {
                        this.game.enemyUnits[i2].statusEffect.turns--;
                        applyStatusEffect(this.game.enemyUnits[i2], this.game.enemyUnits[i2].statusEffect);
                        if (this.game.enemyUnits[i2].statusEffect.turns <= 0) {
                            this.game.enemyUnits[i2].statusEffect = null;
                        }
                    }
                }
            }
            if (!noneCanAct(this.game.allyUnits)) {
                this.game.hasPending = true;
                return false;
            }
            this.game.hasPending = false;
            return true;
        } else {
            // Enemy picks a random or the weakest ally as target
            BattleUnit battleUnit = null;
            // On a coin flip, the target is either a random living ally, drawn until one is alive,
            // or the ally with the lowest HP.
            if (Util.randomInt(GameScreen.random, 2) != 0) {
                while (battleUnit == null || !battleUnit.alive) {
                    battleUnit = this.game.allyUnits[Util.randomInt(GameScreen.random, this.game.allyUnits.length)];
                }
            } else {
                battleUnit = findWeakest(this.game.allyUnits);
            }
            this.game.currentNode = battleUnit;
            // The acting enemy is the first one that has not acted and can act. If none qualify,
            // the first filled slot is used.
            BattleUnit[] battleUnitArr = this.game.enemyUnits;
            int i3 = -1;
            if (!noneCanAct(battleUnitArr)) {
                for (int i4 = 0; i4 < battleUnitArr.length; i4++) {
                    if (battleUnitArr[i4] != null && !battleUnitArr[i4].acted && canAct(battleUnitArr[i4])) {
                        i3 = i4;
                        break;
                    }
                }
            }
            int i5 = i3;
            if (i5 == -1) {
                for (int i6 = 0; i6 < battleUnitArr.length; i6++) {
                    if (battleUnitArr[i6] != null) {
                        i5 = i6;
                        break;
                    }
                }
            }
            this.game.rightUnit = battleUnitArr[i5];
            int i7 = this.game.currentNode.attackPower;
            int i8 = this.game.currentNode.evasion;
            int i11 = GameScreen.instance.currentNode.magicPower;
            int i9 = this.game.currentNode.accuracy;
            int i12 = this.game.currentNode.critRate;
            BattleUnit.releaseSprite(this.game.currentNode.templateIdx);
            int i14 = this.game.rightUnit.attackPower;
            int i15 = this.game.rightUnit.accuracy;
            int i16 = this.game.rightUnit.critRate;
            BattleAction action = new BattleAction();
            int damage = 0;
            // Chance of a plain attack rather than a skill: 50 plus (attack - critRate)/5, held
            // between 20 and 75, against a roll of 1 to 100. Attack 80 and critRate 30 give 60. An
            // enemy with no skills always attacks, and one that draws a passive skill (49-58)
            // attacks instead.
            int i17 = 50 + ((i14 - i16) / 5);
            int i18 = i17 < 20 ? 20 : i17 > 75 ? 75 : i17;
            int randomInt = Util.randomInt(GameScreen.random, 100) + 1;
            boolean z = randomInt < i18;
            if (this.game.rightUnit.buffCount <= 0) {
                z = true;
            }
            int i13 = 0;
            if (!z) {
                if (this.game.rightUnit.buffCount > 0) {
                    i13 = Util.randomInt(GameScreen.random, this.game.rightUnit.buffCount);
                    if (this.game.rightUnit.buffTable[i13][0] >= 49 && this.game.rightUnit.buffTable[i13][0] <= 58) {
                        z = true;
                    }
                } else {
                    z = true;
                }
            }
            if (z) {
                // The same attack roll the player uses, with the roles swapped. The buff 49 and 50
                // cancels are checked on the ally being hit.
                int[] rollAttack = rollAttack(i14, i15, i8, i9);
                if (BattleUnit.hasBuff(this.game.currentNode, 49) && Util.randomInt(GameScreen.random, 100) < 20) {
                    rollAttack[1] = 0;
                    rollAttack[0] = 1;
                    this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(this.game.currentNode))).append("使用 虚实术 无视物理攻击").toString());
                }
                if (BattleUnit.hasBuff(this.game.currentNode, 50) && Util.randomInt(GameScreen.random, 100) < 70) {
                    rollAttack[1] = 0;
                    rollAttack[0] = 1;
                    GameScreen.enterMessage(new StringBuffer(String.valueOf(this.game.getTypeName(this.game.currentNode))).append("使用 幻体术 无视物理攻击").toString(), null);
                }
                int i19 = rollAttack[0];
                action.critical = rollAttack[1] != 0;
                action.kind = 1;
                action.side = 1;
                action.hpChange = i19 * (-1);
                action.skillId = -1;
                action.skillLevel = -1;
                action.actor = this.game.rightUnit;
                this.game.effects.addElement(action);
            } else {
                // skillKind picks the effect (0 damage, 1 heal, the listed kinds status) and
                // skillType picks the scope. Damage and status support types 0 and 1, single ally
                // or all allies; heals support types 2 and 3, the weakest enemy or all enemies.
                // Any other pair queues nothing.
                int skillType = Battle.skillType(this.game.rightUnit.buffTable[i13][0], this.game);
                int skillKind = Battle.skillKind(this.game.rightUnit.buffTable[i13][0], this.game);
                switch (skillKind) {
                    case 0:
                        switch (skillType) {
                            case 0: {
                                int calcDamage = this.calcDamage(i14, i8, this.game.rightUnit.buffTable[i13][0], this.game.rightUnit.buffTable[i13][1]);
                                this.game.items = new BattleUnit[1];
                                this.game.items[0] = this.game.currentNode;
                                action.kind = 6;
                                action.side = 1;
                                action.hpChange = calcDamage;
                                int[] iArr = new int[1];
                                iArr[0] = calcDamage * (-1);
                                action.hpChanges = iArr;
                                StatusEffect[] statusEffectArr = new StatusEffect[1];
                                StatusEffect statusEffect5 = new StatusEffect();
                                statusEffect5.value = calcDamage * (-1);
                                statusEffect5.percent = calcDamage * (-1);
                                statusEffect5.type = skillKind;
                                statusEffectArr[0] = statusEffect5;
                                action.statuses = statusEffectArr;
                                action.skillId = this.game.rightUnit.buffTable[i13][0];
                                action.skillLevel = this.game.rightUnit.buffTable[i13][1];
                                action.actor = this.game.rightUnit;
                                this.game.effects.addElement(action);
                                break;
                            }
                            case 1: {
                                this.game.items = this.collectSide(false);
                                int[] iArr2 = new int[this.game.items.length];
                                StatusEffect[] statusEffectArr2 = new StatusEffect[this.game.items.length];
                                for (int i20 = 0; i20 < this.game.items.length; i20++) {
                                    int calcDamage = this.calcDamage(i14, this.game.items[i20].evasion, this.game.rightUnit.buffTable[i13][0], this.game.rightUnit.buffTable[i13][1]);
                                    iArr2[i20] = calcDamage * (-1);
                                    StatusEffect statusEffect6 = new StatusEffect();
                                    statusEffect6.type = skillKind;
                                    statusEffect6.value = calcDamage * (-1);
                                    statusEffect6.percent = calcDamage * (-1);
                                    statusEffectArr2[i20] = statusEffect6;
                                }
                                action.kind = 6;
                                action.side = 1;
                                action.hpChanges = iArr2;
                                action.statuses = statusEffectArr2;
                                action.skillId = this.game.rightUnit.buffTable[i13][0];
                                action.skillLevel = this.game.rightUnit.buffTable[i13][1];
                                action.actor = this.game.rightUnit;
                                this.game.effects.addElement(action);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (skillType) {
                            case 2: {
                                this.game.items = new BattleUnit[1];
                                this.game.items[0] = this.findWeakest(this.game.enemyUnits);
                                StatusEffect[] statusEffectArr3 = new StatusEffect[1];
                                StatusEffect statusEffect7 = new StatusEffect();
                                // Heal on the weakest enemy: maxHp/10 times skillValue /10 times
                                // level. The value goes into hpChanges as a positive change.
                                statusEffect7.percent = this.game.items[0].maxHp / 10 * Battle.skillValue(this.game.rightUnit.buffTable[i13][0], this.game) / 10 * this.game.rightUnit.buffTable[i13][1];
                                statusEffect7.value = statusEffect7.percent;
                                statusEffect7.type = skillKind;
                                statusEffectArr3[0] = statusEffect7;
                                int[] iArr3 = new int[1];
                                iArr3[0] = statusEffect7.percent;
                                action.hpChanges = iArr3;
                                action.statuses = statusEffectArr3;
                                action.kind = 6;
                                action.side = 1;
                                action.skillId = this.game.rightUnit.buffTable[i13][0];
                                action.skillLevel = this.game.rightUnit.buffTable[i13][1];
                                action.actor = this.game.rightUnit;
                                this.game.effects.addElement(action);
                                break;
                            }
                            case 3: {
                                this.game.items = this.collectSide(true);
                                int[] iArr4 = new int[this.game.items.length];
                                StatusEffect[] statusEffectArr4 = new StatusEffect[this.game.items.length];
                                for (int i21 = 0; i21 < this.game.items.length; i21++) {
                                    iArr4[i21] = 0;
                                    StatusEffect statusEffect8 = new StatusEffect();
                                    statusEffect8.type = skillKind;
                                    statusEffect8.percent = this.game.items[i21].maxHp / 10 * Battle.skillValue(this.game.rightUnit.buffTable[i13][0], this.game) / 10 * this.game.rightUnit.buffTable[i13][1];
                                    statusEffect8.value = statusEffect8.percent;
                                    statusEffectArr4[i21] = statusEffect8;
                                    statusEffectArr4[i21].percent = 100;
                                }
                                action.kind = 6;
                                action.side = 1;
                                action.hpChanges = iArr4;
                                action.statuses = statusEffectArr4;
                                action.skillId = this.game.rightUnit.buffTable[i13][0];
                                action.skillLevel = this.game.rightUnit.buffTable[i13][1];
                                action.actor = this.game.rightUnit;
                                this.game.effects.addElement(action);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        switch (skillType) {
                            case 0: {
                                this.game.items = new BattleUnit[1];
                                this.game.items[0] = this.game.currentNode;
                                action.kind = 6;
                                action.side = 1;
                                // Status skills deal damage only when their skill power is
                                // positive; otherwise the HP change stays 0. The status still
                                // needs a roll at most skillChance and a true checkImmunity to
                                // take effect.
                                if (Battle.skillPower(this.game.rightUnit.buffTable[i13][0], this.game) > 0) {
                                    damage = this.calcDamage(i14, i8, this.game.rightUnit.buffTable[i13][0], this.game.rightUnit.buffTable[i13][1]);
                                }
                                action.hpChange = damage * (-1);
                                int[] iArr5 = new int[1];
                                iArr5[0] = damage * (-1);
                                action.hpChanges = iArr5;
                                StatusEffect[] statusEffectArr5 = new StatusEffect[1];
                                StatusEffect statusEffect9 = new StatusEffect();
                                statusEffect9.value = action.hpChange;
                                statusEffect9.percent = Battle.skillValue(this.game.rightUnit.buffTable[i13][0], this.game);
                                statusEffect9.type = skillKind;
                                statusEffect9.turns = Battle.skillTurns(this.game.rightUnit.buffTable[i13][0], this.game);
                                int skillChance = Battle.skillChance(this.game.rightUnit.buffTable[i13][0], this.game);
                                if (Util.randomInt(GameScreen.random, 100) <= skillChance) {
                                    statusEffect9.enabled = true;
                                } else {
                                    statusEffect9.enabled = false;
                                }
                                if (statusEffect9.enabled && !BattleUnit.checkImmunity(this.game.items[0], skillKind)) {
                                    statusEffect9.enabled = false;
                                }
                                statusEffectArr5[0] = statusEffect9;
                                action.statuses = statusEffectArr5;
                                action.skillId = this.game.rightUnit.buffTable[i13][0];
                                action.skillLevel = this.game.rightUnit.buffTable[i13][1];
                                action.actor = this.game.rightUnit;
                                this.game.effects.addElement(action);
                                break;
                            }
                            case 1: {
                                this.game.items = this.collectSide(false);
                                int[] iArr6 = new int[this.game.items.length];
                                StatusEffect[] statusEffectArr6 = new StatusEffect[this.game.items.length];
                                for (int i22 = 0; i22 < this.game.items.length; i22++) {
                                    if (Battle.skillPower(this.game.rightUnit.buffTable[i13][0], this.game) > 0) {
                                        damage = this.calcDamage(i14, this.game.items[i22].evasion, this.game.rightUnit.buffTable[i13][0], this.game.rightUnit.buffTable[i13][1]);
                                    }
                                    iArr6[i22] = damage * (-1);
                                    StatusEffect statusEffect10 = new StatusEffect();
                                    statusEffect10.value = damage * (-1);
                                    statusEffect10.percent = Battle.skillValue(this.game.rightUnit.buffTable[i13][0], this.game);
                                    statusEffect10.type = skillKind;
                                    statusEffect10.turns = Battle.skillTurns(this.game.rightUnit.buffTable[i13][0], this.game);
                                    int skillChance2 = Battle.skillChance(this.game.rightUnit.buffTable[i13][0], this.game);
                                    if (Util.randomInt(GameScreen.random, 100) <= skillChance2) {
                                        statusEffect10.enabled = true;
                                    } else {
                                        statusEffect10.enabled = false;
                                    }
                                    if (statusEffect10.enabled && !BattleUnit.checkImmunity(this.game.items[i22], skillKind)) {
                                        statusEffect10.enabled = false;
                                    }
                                    statusEffectArr6[i22] = statusEffect10;
                                }
                                action.kind = 6;
                                action.side = 1;
                                action.hpChanges = iArr6;
                                action.statuses = statusEffectArr6;
                                action.skillId = this.game.rightUnit.buffTable[i13][0];
                                action.skillLevel = this.game.rightUnit.buffTable[i13][1];
                                action.actor = this.game.rightUnit;
                                this.game.effects.addElement(action);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Checks each target's HP after pending damage and queues a replacement for any target
            // that would drop to 0 or below. When hpChanges is null the effect is a single hit on
            // currentNode, measured by hpChange.
            int length = 1;
            if (action.hpChanges != null && action.hpChanges.length > 0) {
                length = action.hpChanges.length;
            }
            for (int i23 = 0; i23 < length; i23++) {
                if (action.hpChanges == null) {
                    int i24 = this.game.currentNode.hp + action.hpChange;
                    if (i24 <= 0) {
                        this.queueSwap(-1, this.game.currentNode);
                    }
                } else {
                    int i26 = this.game.items[i23].hp + action.hpChanges[i23];
                    if (i26 <= 0) {
                        this.queueSwap(-1, this.game.items[i23]);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Applies one round of a status. Types 2 and 4 only log while more than one turn remains.
     * Types 3 and 5 take maxHp/10 times percent/10 from HP but never below 1, so they cannot kill.
     * Type 6 restores the same amount, capped at maxHp. With 250 max HP and percent 4, that is 25
     * * 4 / 10 = 10.
     */
    private void applyStatusEffect(BattleUnit battleUnit, StatusEffect statusEffect) {
        switch (statusEffect.type) {
            case 2:
                if (statusEffect.turns > 1) {
                    this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append("继续睡眠中").toString());
                    return;
                }
                break;
            case 3: {
                int i = ((battleUnit.maxHp / 10) * statusEffect.percent) / 10;
                battleUnit.hp -= i;
                if (battleUnit.hp <= 0) {
                    battleUnit.hp = 1;
                }
                this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append("中毒中，受到伤害").append(i).toString());
                return;
            }
            case 4:
                if (statusEffect.turns > 1) {
                    this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append("继续冰冻中").toString());
                }
                break;
            case 5: {
                int i2 = ((battleUnit.maxHp / 10) * statusEffect.percent) / 10;
                battleUnit.hp -= i2;
                if (battleUnit.hp <= 0) {
                    battleUnit.hp = 1;
                }
                this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append("燃烧中，受到伤害").append(i2).toString());
                return;
            }
            case 6: {
                int i3 = ((battleUnit.maxHp / 10) * statusEffect.percent) / 10;
                battleUnit.hp += i3;
                if (battleUnit.hp > battleUnit.maxHp) {
                    battleUnit.hp = battleUnit.maxHp;
                }
                this.game.logMessage(new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append("恢复体力").append(i3).toString());
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the reserve roster as a framed panel 80 px tall, centred, 20 px narrower than the
     * canvas. Rows shown are 80 / font height. Once the cursor passes them, the window scrolls so
     * the cursor is the last visible row. With a 16 px font, 5 rows show, and cursor 7 shows
     * entries 3 to 7. Units that game.canAct rejects are greyed, and arrows mark hidden rows above
     * or below.
     */
    final void drawRoster(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(255, 255, 255);
        int size = this.game.units.size();
        int width = this.canvas.getWidth() - 20;
        int width2 = (this.canvas.getWidth() - width) / 2;
        int height = (this.canvas.getHeight() - 80) / 2;
        GameScreen.paintFrame(graphics, width2, height, width, 80);
        if (size > 0) {
            int height2 = GameCanvas.font.getHeight();
            int i = 80 / height2;
            int i2;
            int i3;
            if (this.game.cursor < i) {
                i2 = 0;
                i3 = 0 + i < size ? 0 + i : size;
            } else {
                int i4 = (this.game.cursor - i) + 1;
                i3 = i4 + i < size ? i4 + i : size;
                i2 = i4;
            }
            int i5 = height + 3;
            for (int i6 = i2; i6 < i3; i6++) {
                BattleUnit battleUnit = (BattleUnit) this.game.units.elementAt(i6);
                if (this.game.cursor == i6) {
                    graphics.drawImage(GameScreen.cursorImage, width2 + ((GameScreen.animTick / 6) % 2 * 3), i5 + ((height2 - GameScreen.cursorImage.getHeight()) / 2), 0);
                }
                String str = new StringBuffer(String.valueOf(this.game.getTypeName(battleUnit))).append(" LV:").append(battleUnit.level).toString();
                if (this.game.canAct(battleUnit)) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(200, 200, 200);
                }
                graphics.drawString(str, width2 + 18, i5, 0);
                i5 += height2;
            }
            if (i2 > 0) {
                Util.drawTile(GameScreen.canvas, graphics, GameScreen.arrowImage, (this.canvas.getWidth() - 14) >> 1, (height - 6) - ((GameScreen.animTick / 6) % 2 << 1), 14, 8, 0);
            }
            if (i3 < size) {
                Util.drawTile(GameScreen.canvas, graphics, GameScreen.arrowImage, (this.canvas.getWidth() - 14) >> 1, (height + 80) - ((GameScreen.animTick / 6) % 2 << 1), 14, 8, 1);
            }
        } else {
            // An empty roster shows a single centred placeholder instead of rows.
            String str2 = "无";
            graphics.drawString(str2, width2 + ((width - GameCanvas.font.stringWidth(str2)) >> 1), height + 20, 0);
        }
        graphics.setColor(color);
        GameScreen.drawCorners(graphics, true, true);
    }

    /**
     * The submenu box is as wide as the swap-in label plus 40 and one font row per entry plus 10
     * tall, centred. Its highlight follows GameScreen.selectedIndex, which handleSubmenuKey moves.
     */
    final void drawSubmenu(Graphics graphics) {
        int height = GameCanvas.font.getHeight();
        int stringWidth = GameCanvas.font.stringWidth("更换出战") + 40;
        int length = (height * this.game.subItems.length) + 10;
        int width = (this.canvas.getWidth() - stringWidth) >> 1;
        int height2 = (this.canvas.getHeight() - length) >> 1;
        this.game.drawMenu(graphics, this.game.subItems, width, height2, stringWidth, length, GameScreen.selectedIndex);
        GameScreen.drawCorners(graphics, true, true);
    }
}
