/*
 * Models one combatant in a turn-based battle: its stats, levelling, buffs, equipment bonuses, and
 * an animation state machine that the game advances once per tick through update and renders
 * through draw. Static helpers read monster templates, which loadTemplates parses from a text
 * file, and sprites come from a shared SpriteCache keyed by image id. An action begins with
 * startAttack, setupBattle, startAdvance or startReturn, each of which sets state; update then
 * runs the unit's timers and phases until resetToIdle returns it to state 0. A hit is stored in
 * pendingDamage and only added to hp when the hit timer in update runs out. recalcStats rebuilds
 * every derived stat from the base values, growth counters, items, aura and team bonuses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit {

    /**
     * Filled by loadTemplates and indexed by templateIdx. Until it has run, getSprite, getName,
     * getDrops, getUseWid and lookupUseWid dereference a null array and throw
     * NullPointerException.
     */
    static MonsterTemplate[] monsterTemplates = null;
    /**
     * anchorX, anchorY, frameW and frameH are read by setupBattle when this unit is a cast target:
     * the anchor is the starting point of each effect slot, and the frame sizes are the ranges of
     * the random spread added to it.
     */
    int anchorX;
    int anchorY;
    int frameW;
    int frameH;
    String unitName = "";
    /**
     * Per-target effect scripts for the current cast, indexed in parallel with game.items.
     * setupBattle stores them and the last cast phase of update reads them and writes their value
     * and enabled fields.
     */
    private StatusEffect[] actionScripts;
    /**
     * Set when an attack sequence or a cast completes, and cleared when the unit finishes sliding
     * back in state 4. draw adds a marker image above units that have acted.
     */
    boolean acted = false;
    boolean fleeing = false;
    /**
     * Owning game screen, which supplies the slide arrays, unit lists, images, random source and
     * message log that update and draw use.
     */
    GameScreen game;
    int templateIdx;
    /**
     * hp and maxHp are current values and maxHpBase is the value applyStatBase starts from, so
     * equipment, growth and team bonuses never change maxHpBase directly. The other stat pairs
     * below follow the same split between a working value and its base.
     */
    int hp;
    int maxHpBase;
    int maxHp;
    /**
     * attackPower is the working attack value: applyStatBase copies it from attackBase, and
     * recalcStats then adds growth, item bonuses, the aura modifier and team bonuses on top.
     */
    int attackPower;
    int attackBase;
    int magicPower;
    int magicPowerBase;
    int accuracy;
    int accuracyBase;
    int evasion;
    int evasionBase;
    /**
     * critRateBase is not rolled by initUnit, so it starts at 0, and in this class only
     * advanceTurn raises it.
     */
    int critRate;
    int critRateBase;
    /**
     * mana is the current amount, manaMax the derived ceiling, and manaBase the base to which
     * applyStatBase resets manaMax.
     */
    int mana;
    int manaMax;
    int manaBase;
    /**
     * Animation state read by update and draw: 0 idle, 1 attack sequence, 2 hit, 3 dying blink, 4
     * sliding back, 5 and 9 affected by a cast, 6 casting, 7 sliding forward. updateAdvance sets
     * 8, for which update has no case.
     */
    int state;
    /**
     * Ticks left in a hit or cast-affected state. It is set to 20 on entry, and update applies
     * pendingDamage when it reaches 0.
     */
    private int stateTimer = 0;
    /**
     * shakeTimer and shakeFrames pace the blink of state 3: shakeTimer rises by 2 each cycle up to
     * 8, and shakeFrames counts down the ticks within a cycle.
     */
    private int shakeTimer = 0;
    private int shakeFrames = 0;
    /**
     * Signed hp change waiting to be applied, where negative damages and positive heals. draw
     * shows negative and positive values as numbers and zero as a fixed text label.
     */
    private int pendingDamage = 0;
    /**
     * Holds the amount given to startAttack. When the attack animation ends, update passes it to
     * takeHit as the hit amount for the opposing unit.
     */
    private int targetIndex = 0;
    /**
     * Counts up during a hit and is capped at 15. draw shows the hit effect while it is below 10.
     */
    private int hitTimer = 0;
    /**
     * Starts at 20 in setupBattle and counts down to -1 while the caster's own animation plays.
     * draw shows the cast overlay while it is above 8.
     */
    private int castTimer = 0;
    /**
     * Length in ticks of the cast's final phase, set to 10 by setupBattle and counted down in
     * update until the cast ends.
     */
    private int actionTimer = 0;
    /**
     * Set by setupBattle for a cast, then disposed and set back to null when the final phase ends.
     * Update's state-6 branch reads it, so it must be non-null in that state.
     */
    Battle battle = null;
    int level = 0;
    int exp = 0;
    /**
     * Exp needed to finish the current level. The constructor and advanceTurn both compute it
     * through GameScreen.expForLevel.
     */
    int expToNext = 0;
    /**
     * 25 buff rows: column 0 holds the buff id or -1 for a free row, and column 1 is set to 1 by
     * addBuff.
     */
    int[][] buffTable = new int[25][3];
    boolean alive = true;
    /**
     * equippedItem and each non-null entry of items add attribute bonuses in recalcStats and
     * resist chances in rollResist.
     */
    ItemManager equippedItem;
    /**
     * Five growth counters for hp, mana, attack, accuracy and evasion. applyGrowth applies one
     * multiplicative step per count.
     */
    int[] growthCounts;
    /**
     * Raised by 3 per level in advanceTurn and set to 30 at the end of initUnit.
     */
    int turnCounter;
    /**
     * items and itemIds are parallel arrays: itemIds holds the equippable ids from ItemManager,
     * and items holds the item in each slot, null when the slot is empty.
     */
    ItemManager[] items;
    int[] itemIds;
    /**
     * -1 means no damage number is shown. setDamage starts it at 20 and update counts it down once
     * per tick.
     */
    private int damageDisplayTimer = -1;
    /**
     * Count of used rows in buffTable. addBuff refuses new buffs once it reaches 25.
     */
    int buffCount = 0;
    int debuffCount = 0;
    /**
     * -1 selects the ally slide arrays in states 4 and 7, and any other value the enemy arrays.
     */
    private int attackType = 0;
    int actionCounter = 0;
    boolean skipTurn = false;
    /**
     * Current action and frame index into the unit's sprite. update advances them and draw passes
     * them to Animation.draw.
     */
    int animAction = 0;
    int animFrame = 0;
    /**
     * statusEffect holds a single status and auraEffect a single stat aura. update replaces each
     * with a new script object instead of stacking them, and recalcStats reads only the aura.
     */
    StatusEffect statusEffect = null;
    StatusEffect auraEffect = null;
    boolean[] flags = new boolean[2];
    int actionChoice = 0;
    boolean done = false;
    /**
     * Passed from startAttack to takeHit, which uses it as the game's shaking flag during the hit.
     */
    private boolean autoPlay = false;
    /**
     * Static, so one attack sequence is tracked for all units at a time. startAttack resets both,
     * update advances them, and draw reads them to place the attacker.
     */
    private static int actionPhase;
    private static int phaseCounter;

    static {
        actionPhase = 0;
        phaseCounter = 0;
    }

    /**
     * The animation is stored on the SpriteCache entry of the template's image id. It is built
     * only on the first request for that image id and then reused until releaseSprite or
     * releaseSprites clears it.
     */
    public static Animation getSprite(int templateIdx, GameScreen game) {
        MonsterTemplate mt = monsterTemplates[templateIdx];
        CacheEntry entry = SpriteCache.getEntry(mt.imageId);
        // The first request for an image id builds an Animation from the entry's key. Every
        // template that shares that image id then shares the same animation object.
        if (entry.animation == null) {
            entry.animation = new Animation(entry.key);
        }
        return entry.animation;
    }

    /**
     * Linear scan of itemIds that returns the first slot holding target, or -1 when no slot holds
     * it.
     */
    static int findSlot(BattleUnit unit, int target) {
        int slot = -1;
        for (int i = 0; i < unit.itemIds.length; i++) {
            if (unit.itemIds[i] == target) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    /**
     * Rolls base stats from the template row of unit.templateIdx, adding a small random amount to each.
     * It then levels the unit up until it reaches targetLevel. Because advanceTurn is called
     * without forcing, some of those levels may add no stats.
     */
    static void initUnit(BattleUnit unit, int targetLevel) {
        // Each base stat is the template value plus a random offset from Util.randomInt with bound
        // 2, so two units of one template can differ slightly.
        int[] stats = SpriteCache.getStats(unit.templateIdx);
        // Order of the template stat row: hp, mana, attack (which also seeds attackPower),
        // accuracy, evasion, magic power.
        unit.maxHpBase = stats[0] + Util.randomInt(GameScreen.random, 2);
        unit.manaBase = stats[1] + Util.randomInt(GameScreen.random, 2);
        unit.attackBase = stats[2] + Util.randomInt(GameScreen.random, 2);
        unit.accuracyBase = stats[3] + Util.randomInt(GameScreen.random, 2);
        unit.evasionBase = stats[4] + Util.randomInt(GameScreen.random, 2);
        unit.magicPowerBase = stats[5] + Util.randomInt(GameScreen.random, 2);
        // A new unit has hp and mana 0, so applyStatBase fills both to their bases instead of
        // keeping damage taken.
        applyStatBase(unit);

        // The constructor starts at level 1, so a targetLevel of 5 runs advanceTurn four times,
        // and a targetLevel of 1 or less skips the loop. Each pass also takes exp, which initUnit
        // does not set, so exp stays floored at 0.
        while (unit.level < targetLevel) {
               advanceTurn(unit, false);
        }
        // On a new unit growthCounts is all zero, so this step changes stats only if the counters
        // were raised before initUnit was called.
        applyGrowth(unit);
        // Replaces the 3 per level that advanceTurn added, so every unit built here ends with a
        // turnCounter of 30 whatever its level.
        unit.turnCounter = 30;
    }

    /**
     * Clears the equipped item and builds one empty slot for each equippable id. Every items entry
     * is left null and itemIds copies the ids in the order ItemManager returns them.
     */
    private static void resetItems(BattleUnit unit) {
        unit.equippedItem = null;
        int[] ids = ItemManager.getEquippableIds();
        unit.itemIds = new int[ids.length];
        unit.items = new ItemManager[ids.length];
        for (int i = 0; i < ids.length; i++) {
               unit.itemIds[i] = ids[i];
        }
    }

    /**
     * Builds a level 1 unit with no buffs, items, exp or status. Its stats stay 0 until initUnit
     * rolls them, and the exp threshold comes from expForLevel for level 1.
     */
    public BattleUnit(GameScreen game, int templateIdx) {
        this.done = false;
        this.actionCounter = 0;
        this.buffCount = 0;
        this.debuffCount = 0;
        for (int i = 0; i < flags.length; i++) {
               flags[i] = false;
        }
        this.growthCounts = new int[5];
        this.turnCounter = 0;
        this.skipTurn = false;
        resetItems(this);
        this.game = game;
        this.templateIdx = templateIdx;
        this.fleeing = false;
        this.level = 1;
        // Marks every buff row free, since hasBuff and addBuff treat -1 in column 0 as an empty
        // row.
        for (int i = 0; i < buffTable.length; i++) {
               this.buffTable[i][0] = -1;
        }
        this.alive = true;
        this.exp = 0;
        this.expToNext = GameScreen.expForLevel(this, this.level);
    }

    /**
     * Records the amount to show and starts the 20-tick display only when none is running. A
     * second call during a display therefore changes the number without restarting its timer.
     */
    private static void setDamage(BattleUnit unit, int damage) {
        unit.pendingDamage = damage;
        if (unit.damageDisplayTimer < 0) {
            unit.damageDisplayTimer = 20;
        }
    }

    /**
     * Raises the level by one. The cost of the level just completed is taken from exp,
     * floored at 0, and the cost of the next level is computed.
     */
    static void advanceTurn(BattleUnit unit, boolean forceUpdate) {
        // Example: exp 150 with expToNext 100 leaves exp 50 at the new level. With exp 60 the
        // result would be -40 and is floored to 0, so a shortfall is never carried as negative
        // exp.
        unit.level++;
        unit.turnCounter += 3;
        unit.exp -= unit.expToNext;
        if (unit.exp < 0) {
               unit.exp = 0;
        }
        unit.expToNext = GameScreen.expForLevel(unit, unit.level);
        // Unless forceUpdate is set, a roll of 0 from randomInt with bound 9 skips the stat gains
        // below. The level, turnCounter and exp changes above still stand.
        if (!forceUpdate && Util.randomInt(GameScreen.random, 9) == 0) {
               return;
        }
		// Flat gains per level in the order hp, mana, attack, crit, accuracy, evasion.
		// Templates 0, 1 and 2 each have their own table; every other template uses growthD.
		int[] growthA = {11, 4, 5, 2, 1, 1};
		int[] growthB = {13, 5, 3, 3, 2, 1};
		int[] growthC = {15, 3, 3, 1, 3, 2};
		int[] growthD = {20, 10, 6, 3, 1, 1};
        int[] growth;
        if (unit.templateIdx == 0) {
            growth = growthA;
        } else if (unit.templateIdx == 1) {
            growth = growthB;
        } else if (unit.templateIdx == 2) {
            growth = growthC;
        } else {
            growth = growthD;
        }
        // Each gain is added to both the working stat and its base, and hp and mana also raise
        // their current values. Example: template 1 gains 13 hp, 5 mana, 3 attack, 3 crit, 2
        // accuracy and 1 evasion per level, and a unit at 40 of 60 hp goes to 53 of 73.
        for (int statIndex = 0; statIndex < growthA.length; statIndex++) {
            int amount = growth[statIndex];
            switch (statIndex) {
            case 0:
                unit.hp += amount;
                unit.maxHp += amount;
                unit.maxHpBase += amount;
                break;
            case 1:
                unit.mana += amount;
                unit.manaMax += amount;
                unit.manaBase += amount;
                break;
            case 2:
                // Attack gain goes to both attackPower and attackBase. applyStatBase later
                // rebuilds attackPower from attackBase, so the gain survives a recalculation.
                unit.attackPower += amount;
                unit.attackBase += amount;
                break;
            case 3:
                unit.critRate += amount;
                unit.critRateBase += amount;
                break;
            case 4:
                unit.accuracy += amount;
                unit.accuracyBase += amount;
                break;
            case 5:
                unit.evasion += amount;
                unit.evasionBase += amount;
                break;
            case 6:
                unit.magicPower += amount;
                unit.magicPowerBase += amount;
                break;
            }
        }
    }

    /**
     * Reads the template's useWid field, the same lookup that lookupUseWid performs.
     */
    static int getUseWid(int templateIdx) {
        return monsterTemplates[templateIdx].useWid;
    }

    /**
     * True when any row of buffTable holds this id in column 0. The scan covers all 25 rows, not
     * only the first buffCount.
     */
    static boolean hasBuff(BattleUnit unit, int templateIdx) {
        for (int i = 0; i < unit.buffTable.length; i++) {
            if (templateIdx == unit.buffTable[i][0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a new buff in the first free row, with a count of 1 in column 1. It returns false
     * when 25 buffs are already held, when the id is already present, or when no row is free.
     */
    static boolean addBuff(BattleUnit unit, int templateIdx, int value) {
        if (unit.buffCount >= 25) {
            return false;
        }
        if (hasBuff(unit, templateIdx)) {
            return false;
        }
        for (int i = 0; i < unit.buffTable.length; i++) {
            if (unit.buffTable[i][0] == -1) {
                unit.buffTable[i][0] = templateIdx;
                unit.buffTable[i][1] = 1;
                unit.buffCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a cast. It builds a Battle for this unit and loads the effect script for the battle's
     * stage. It creates one EffectSprite per target per wave and per count entry, and sets this
     * unit to state 6 with its cast timers.
     */
    static void setupBattle(BattleUnit unit, int templateIdx, StatusEffect defenseEffects[], int variant, BattleUnit[] units) {
        // The Battle holds the cast's effect slots, tick and phase. update reaches it through
        // unit.battle until the final phase disposes it.
        unit.battle = new Battle(unit.game, templateIdx, variant);
        Battle battle = unit.battle;
        // direction is 1 when the caster is the game's currentNode and -1 otherwise. In update it
        // decides whether each affected unit is made currentNode or rightUnit.
        int dir = unit == unit.game.currentNode ? 1 : -1;
        battle.units = units;
        battle.config = new EffectConfig(battle.game);
        EffectConfig config = battle.config;
        String content;
        // The <init> block is parsed only when the script text exists and is not empty. Otherwise
        // the EffectConfig keeps whatever defaults its constructor gives it.
        if ((content = GameScreen.canvas.readText(ScriptParser.scriptPath(battle.stage))) != null && !content.equals("")) {
            // In the <init> block each value after the @name, @count and @frame markers runs from
            // the colon to the next CRLF. A missing marker or terminator makes substring throw,
            // and a non-numeric count or frame makes Integer.parseInt throw NumberFormatException.
            int b=content.indexOf("<init>", 0);
            String match = content.substring(b + 1, content.indexOf("</init>", b));
            int b1=match.indexOf("@name:", 0);
            b1=match.indexOf(":", b1);
            String name = match.substring(b1 + 1, match.indexOf("\r\n", b1));
            config.anim = new Animation(name);
            // Mode flags are tested in a fixed order and each match overwrites mode, so when
            // several flags appear the last one tested wins, and @randomall overrides all the
            // others.
            if (match.indexOf("@middle", 0) != -1) {
                config.mode = "middle";
            }
            if (match.indexOf("@randomtop!", 0) != -1) {
                config.mode = "randomTop";
            }
            if (match.indexOf("@randombottom!", 0) != -1) {
                config.mode = "randomBottom";
            }
            if (match.indexOf("@randommiddle!", 0) != -1) {
                config.mode = "randomMiddle";
            }
            if (match.indexOf("@randomtopleft!", 0) != -1) {
                config.mode = "randomTopLeft";
            }
            if (match.indexOf("@randomall", 0) != -1) {
                config.mode = "randomall";
            }
            if (match.indexOf("@myOwn", 0) != -1) {
                config.myOwn = true;
            }
            int b2=match.indexOf("@count", 0);
            b2=match.indexOf(":", b2);
            config.count = Integer.parseInt(match.substring(b2 + 1, match.indexOf("\r\n", b2)));
            int b3=match.indexOf("@frame", 0);
            b3=match.indexOf(":", b3);
            config.frame = Integer.parseInt(match.substring(b3 + 1, match.indexOf("\r\n", b3)));
        }
        battle.direction = dir;
        // Phase 2 plays the caster's own animation. update then moves the cast to phase 1 for the
        // effect slots and to phase 0 to apply the scripts.
        battle.phase = 2;
        // One slot per unit, wave and count entry. Example: count 2 and 3 waves over 4 units give
        // 24 slots, six for each unit.
        battle.slots = new EffectSprite[battle.config.count * battle.waves * battle.units.length];
        // With myOwn the direction is inverted, so in update the affected units are assigned to
        // the other one of currentNode and rightUnit.
        if (battle.config.myOwn) {
            if (battle.direction == -1) {
                battle.direction = 1;
            } else if (battle.direction == 1) {
                battle.direction = -1;
            }
        }
        // Each slot records its target unit, a start delay and a start point. In update a playing
        // slot makes its unit the current or right node.
        for (int i5 = 0; i5 < battle.units.length; i5++) {
            for (int i6 = 0; i6 < battle.config.count * battle.waves; i6++) {
                EffectSprite slot = new EffectSprite();
                // A unit's slots start one after another: with frame 4 the delays are 0, 4, 8 and
                // so on, one step per slot.
                slot.delay = i6 * battle.config.frame;
                slot.myOwn = battle.config.myOwn;
                slot.unit = battle.units[i5];
                // Slots are grouped by unit, so the block for unit i5 begins at index i5 * count *
                // waves. With six slots per unit, unit 2 starts at 12.
                battle.slots[i5 * battle.config.count * battle.waves + i6] = slot;
                BattleUnit target = battle.units[i5];
                // Starting point for a participant is the unit's anchorX and anchorY fields
                // used as x and y. frameW and frameH give the random spread ranges.
                int b1 = target.anchorX;
                int c2 = target.anchorY;
                int d = target.frameW;
                int e = target.frameH;
                // In middle mode the slot stays on the anchor. randomTop spreads only x across
                // frameW, randomBottom also adds two thirds of frameH to y, and randomMiddle adds
                // half of frameH. randomTopLeft adds frameW to x only when direction is -1.
                if (!battle.config.mode.equals("middle")) {
                    if (battle.config.mode.equals("randomall")) {
                        b1 += Util.randomInt(GameScreen.random, d);
                        // Shift binds looser than division, so this is (frameH / 3) * 2. For
                        // frameH 30, y is offset by a random value below 20.
                        c2 += Util.randomInt(GameScreen.random, e / 3 << 1);
                    } else if (battle.config.mode.equals("randomTop")) {
                        b1 += Util.randomInt(GameScreen.random, d);
                    } else if (battle.config.mode.equals("randomBottom")) {
                        b1 += Util.randomInt(GameScreen.random, d);
                        c2 += e / 3 << 1;
                    } else if (battle.config.mode.equals("randomMiddle")) {
                        b1 += Util.randomInt(GameScreen.random, d);
                        c2 += e / 2;
                    } else if (battle.config.mode.equals("randomTopLeft") && battle.direction == -1) {
                        b1 += d;
                    }
                }
                slot.x = b1;
                slot.y = c2;
            }
        }
        // State 6 hands the cast to update. castTimer 20 also drives the overlay in draw, and
        // actionTimer 10 is the number of ticks the final phase lasts.
        unit.state = 6;
        unit.castTimer = 20;
        unit.actionTimer = 10;
        // The array itself is stored, so update's writes to each script's value and enabled fields
        // change the caller's objects.
        unit.actionScripts = defenseEffects;
        // Clears any amount left from an earlier hit before the cast starts.
        unit.pendingDamage = 0;
        // Templates other than 0 to 2 cast with action 0. With quickCast the unit uses action 1.
        // Otherwise it uses the second-to-last action of its sprite.
        if (unit.templateIdx != 0 && unit.templateIdx != 1 && unit.templateIdx != 2) {
            unit.animAction = 0;
        } else if (GameScreen.instance.quickCast) {
            unit.animAction = 1;
        } else {
            unit.animAction = Animation.getActionCount(getSprite(unit.templateIdx, unit.game)) - 2;
        }
        unit.animFrame = 0;
    }

    /**
     * Starts the slide back to the home position handled by state 4. attackType chooses the ally
     * or enemy slide array.
     */
    static void startReturn(BattleUnit unit, int attackType) {
        unit.attackType = attackType;
        unit.damageDisplayTimer = -1;
        unit.state = 4;
    }

    /**
     * Starts the forward slide, which update runs through updateAdvance in state 7.
     */
    static void startAdvance(BattleUnit unit, int attackType) {
        unit.attackType = attackType;
        unit.damageDisplayTimer = -1;
        unit.state = 7;
    }

    /**
     * Returns to state 0 with action and frame 0 and hides any damage number. It does not touch
     * acted or alive, so callers set acted themselves when needed.
     */
    static void resetToIdle(BattleUnit unit) {
        unit.damageDisplayTimer = -1;
        unit.castTimer = 0;
        unit.state = 0;
        unit.animAction = 0;
        unit.animFrame = 0;
    }

    /**
     * Starts the state-1 attack sequence. Resetting the static phase and counter here restarts the
     * sequence for every unit that shares them.
     */
    static void startAttack(BattleUnit unit, int targetIndex, boolean autoPlay, int attackType) {
        actionPhase = 0;
        phaseCounter = 0;
        unit.autoPlay = autoPlay;
        unit.damageDisplayTimer = -1;
        unit.state = 1;
        unit.attackType = attackType;
        unit.targetIndex = targetIndex;
        // A negative amount marks a damaging attack. In that case an equipped item whose effect
        // the game reports as active applies that effect to the attacker before the sequence
        // starts.
        if (unit.targetIndex < 0 && unit.equippedItem != null && unit.game.hasItemEffect(unit.equippedItem)) {
            GameScreen.applyEffect(unit, ItemManager.getEffect(unit.equippedItem.effectType, unit.game));
        }
        // Called so the sprite cache entry is built now; the return value is not kept.
        getSprite(unit.templateIdx, unit.game);
        unit.animAction = 0;
        unit.animFrame = 0;
    }

    // Sums the resist chances of the target's equipment for the given effect type and rolls against it.
    private static boolean rollResist(BattleUnit unit, BattleUnit target, int resistType) {
        // Resist chances of matching equipment are summed. Example: an equipped item with chance
        // 30 and one slot item with chance 25 give 55. A total of 100 or more is capped at 98, and
        // when no item matches, the result is false whatever the roll.
        int chance = 0;
        StatusEffect effect;
        if (target.equippedItem != null
                && (effect = ItemManager.getMagic(target.equippedItem, target.equippedItem.effectType, unit.game)) != null
                && effect.type == resistType) {
            chance = 0 + ItemManager.getMagic(target.equippedItem, target.equippedItem.effectType, unit.game).chance;
        }
        for (int i = 0; i < target.items.length; i++) {
            StatusEffect itemEffect;
            if (target.items[i] != null
                    && (itemEffect = ItemManager.getMagic(target.items[i], target.items[i].effectType, unit.game)) != null
                    && itemEffect.type == resistType) {
                chance += ItemManager.getMagic(target.items[i], target.items[i].effectType, unit.game).chance;
            }
        }
        int roll = Util.randomInt(GameScreen.random, 100);
        if (chance > 0) {
            if (chance >= 100) {
                chance = 98;
            }
            if (roll <= chance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status types 2, 3, 4 and 5 are checked against resist types 11, 12, 13 and 14 and are
     * applied unless the resist roll succeeds. Every other type, including 6, always applies.
     */
    private static boolean canApply(BattleUnit unit, BattleUnit target, StatusEffect effect) {
        switch (effect.type) {
            case 2:
                if (rollResist(unit, target, 11)) {
                    return false;
                }
                return true;
            case 3:
                if (rollResist(unit, target, 12)) {
                    return false;
                }
                return true;
            case 4:
                if (rollResist(unit, target, 13)) {
                    return false;
                }
                return true;
            case 5:
                if (rollResist(unit, target, 14)) {
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Puts the unit into the 20-tick hit state with the amount waiting in pendingDamage, leaving
     * hp unchanged until update's timer expires. A type-2 status is cleared at once. For a
     * negative amount, each item whose effect the game reports as active fires that effect on this
     * unit.
     */
    private static void takeHit(BattleUnit unit, int damage, StatusEffect effect, boolean shaking) {
        // The flag is the attacker's autoPlay value from startAttack, and update clears it when
        // the hit ends.
        unit.game.shaking = shaking;
        if (unit.statusEffect != null && unit.statusEffect.type == 2) {
            unit.statusEffect = null;
        }
        unit.state = 2;
        unit.stateTimer = 20;
        unit.hitTimer = 0;
        unit.pendingDamage = damage;
        setDamage(unit, unit.pendingDamage);
        if (damage < 0) {
            for (int i = 0; i < unit.items.length; i++) {
                if (unit.items[i] != null && unit.game.hasItemEffect(unit.items[i])) {
                    GameScreen.applyEffect(unit, ItemManager.getEffect(unit.items[i].effectType, unit.game));
                }
            }
        }
    }

    /**
     * Returns false when a buff blocks the status type and true otherwise. Each type has a pair of
     * buff ids: the first blocks only on a randomInt(100) roll below 30, and the second always
     * blocks. Pairs are 54/55 for type 2, 50/51 for type 4, 52/53 for type 5 and 48/49 for type 3,
     * and each block logs a message naming the unit.
     */
    static boolean checkImmunity(BattleUnit unit, int effectType) {
        if (effectType == 2) {
            if (hasBuff(unit, 54) && Util.randomInt(GameScreen.random, 100) < 30) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u7cbe\u795e\u70af\u70af \u514d\u5f79\u7761\u7720").toString());
                return false;
            }
            if (hasBuff(unit, 55)) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u5fc3\u9759\u795e\u660e \u514d\u5f79\u7761\u7720").toString());
                return false;
            }
        }
        if (effectType == 4) {
            if (hasBuff(unit, 50) && Util.randomInt(GameScreen.random, 100) < 30) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u706b\u70c8\u4e4b\u8eab \u514d\u5f79\u51b0\u51bb").toString());
                return false;
            }
            if (hasBuff(unit, 51)) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u7834\u8327\u5316\u4ed9 \u514d\u5f79\u51b0\u51bb").toString());
                return false;
            }
        }
        if (effectType == 5) {
            if (hasBuff(unit, 52) && Util.randomInt(GameScreen.random, 100) < 30) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u6c34\u9f99\u62a4\u4f53 \u514d\u5f79\u71c3\u70e7").toString());
                return false;
            }
            if (hasBuff(unit, 53)) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u5e7b\u706b\u6210\u4e91 \u514d\u5f79\u71c3\u70e7").toString());
                return false;
            }
        }
        if (effectType == 3) {
            if (hasBuff(unit, 48) && Util.randomInt(GameScreen.random, 100) < 30) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u767e\u6bd2\u4e0d\u4fb5 \u514d\u5f79\u4e2d\u6bd2").toString());
                return false;
            }
            if (hasBuff(unit, 49)) {
                unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                        .append("\u4f7f\u7528 \u4e07\u6bd2\u6563\u5c3d \u514d\u5f79\u4e2d\u6bd2").toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Slides the unit 15 pixels per tick into its slot of the ally or enemy slide array. Once the
     * offset reaches the current frame's width plus 30 it switches to state 8. Example: a
     * 40-pixel-wide frame stops the slide at 75, after five ticks.
     */
    private static void updateAdvance(BattleUnit unit) {
        if (unit.attackType == -1) {
            int index = GameScreen.indexOfUnit(unit, true);
            unit.game.allySlideX[index] += 15;
            if (unit.game.allySlideX[index] >= Animation.getFrameSize(getSprite(unit.templateIdx, unit.game),
                    unit.game.allyUnits[index].animAction, unit.game.allyUnits[index].animFrame)[0] + 30) {
                unit.state = 8;
                return;
            }
        } else {
            int index = GameScreen.indexOfUnit(unit, false);
            unit.game.enemySlideX[index] += 15;
            if (unit.game.enemySlideX[index] >= Animation.getFrameSize(getSprite(unit.game.enemyUnits[index].templateIdx, unit.game),
                    unit.game.enemyUnits[index].animAction, unit.game.enemyUnits[index].animFrame)[0] + 30) {
                unit.state = 8;
            }
        }
    }

    /**
     * Advances the unit by one tick according to its state. Timers and phases move here, hp
     * changes here when a hit ends, and the damage display timer counts down at the end whatever
     * the state.
     */
    public static void update(BattleUnit unit) {
        switch (unit.state) {
            case 1:
                {
                    // The attack runs through phases 0, 2, 3, 4, 5 and 6, and phase 1 also hands
                    // off to phase 2. Each waiting phase counts phaseCounter past its limit and
                    // resets it on exit: phase 2 lasts 11 ticks, phase 4 lasts 9, phase 5 lasts 7
                    // and phase 6 lasts 11.
                    if (actionPhase == 0) {
                        // Templates 3 and above have no wind-up animation. The counter jumps by 10, so
                        // phase 2 is reached after two ticks.
                        if (unit.templateIdx != 0 && unit.templateIdx != 1 && unit.templateIdx != 2) {
                            if ((phaseCounter += 10) >= 20) {
                                phaseCounter = 0;
                                actionPhase = 2;
                            }
                            break;
                        }
                        // During wind-up, templates 0 to 2 advance one frame every second tick.
                        if (++phaseCounter % 2 == 0) {
                            unit.animFrame++;
                        }
                        // The wind-up ends once the frame index passes the action's frame count.
                        // Action and frame then reset to 0 for the pause in phase 2.
                        if (unit.animFrame > Animation.getFrameCount(getSprite(unit.templateIdx, GameScreen.instance), unit.animAction)) {
                            phaseCounter = 0;
                            actionPhase = 2;
                            unit.animFrame = 0;
                            unit.animAction = 0;
                        }
                        break;
                    }
                    if (actionPhase == 1) {
                        // Waits 7 ticks, then hands over to phase 2.
                        if (++phaseCounter > 6) {
                            phaseCounter = 0;
                            actionPhase = 2;
                        }
                        break;
                    }
                    if (actionPhase == 2) {
                        // On the 11th tick of phase 2 the attack action is chosen, and phase 3
                        // starts with frame 0 left from the wind-up.
                        if (++phaseCounter > 10) {
                            phaseCounter = 0;
                            actionPhase = 3;
                            // Templates below 3 pick a random action between 1 and count - 2. This
                            // leaves out action 0 and the last action, which the cast path uses.
                            // Every other template attacks with action 0.
                            if (unit.templateIdx < 3) {
                                unit.animAction = Util.randomInt(GameScreen.random,
                                        Animation.getActionCount(getSprite(unit.templateIdx, unit.game)) - 2) + 1;
                                break;
                            }
                            unit.animAction = 0;
                        }
                        break;
                    }
                    if (actionPhase == 3) {
                        // Frame speed depends on the action and template: an action reporting no
                        // frames steps every 15th animTick, templates 0 to 2 step every second
                        // animTick, and all others step every tick.
                        if (Animation.getFrameCount(getSprite(unit.templateIdx, unit.game), unit.animAction) <= 0) {
                            if (GameScreen.animTick % 15 == 0) {
                                unit.animFrame++;
                            }
                        } else if (unit.templateIdx == 0 || unit.templateIdx == 1 || unit.templateIdx == 2) {
                            if (GameScreen.animTick % 2 == 0) {
                                unit.animFrame++;
                            }
                        } else {
                            unit.animFrame++;
                        }
                        if (unit.animFrame >= Animation.getFrameCount(getSprite(unit.templateIdx, unit.game), unit.animAction)) {
                            // the attack animation has finished: the opposing unit takes the hit
                            if (unit == unit.game.currentNode) {
                                // currentNode strikes rightUnit, and any other attacker strikes
                                // currentNode. The amount from startAttack becomes the target's
                                // pending hit.
                                takeHit(unit.game.rightUnit, unit.targetIndex, null, unit.autoPlay);
                            } else {
                                takeHit(unit.game.currentNode, unit.targetIndex, null, unit.autoPlay);
                            }
                            // Phase 4 begins without resetting phaseCounter, which is already 0
                            // because phase 2 reset it and phase 3 leaves it alone.
                            actionPhase = 4;
                        }
                        break;
                    }
                    if (actionPhase == 4) {
                        if (++phaseCounter > 8) {
                            phaseCounter = 0;
                            actionPhase = 5;
                        }
                        break;
                    }
                    if (actionPhase == 5) {
                        if (++phaseCounter > 6) {
                            phaseCounter = 0;
                            actionPhase = 6;
                        }
                        break;
                    }
                    // At the end of the sequence the unit is marked as having acted (acted = true)
                    // and returns to idle.
                    if (actionPhase == 6 && ++phaseCounter > 10) {
                        phaseCounter = 0;
                        unit.acted = true;
                        resetToIdle(unit);
                    }
                    break;
                }
            case 2:
            case 5:
            case 9:
                {
                    // States 2, 5 and 9 share this countdown. Because stateTimer is 20 on entry,
                    // the change lands after 20 ticks. hp is then clamped to maxHp, and a result
                    // of 0 or below kills the unit.
                    unit.stateTimer--;
                    unit.hitTimer++;
                    if (unit.hitTimer >= 15) {
                        unit.hitTimer = 15;
                    }
                    if (unit.stateTimer <= 0) {
                        unit.game.shaking = false;
                        // Example: hp 30, maxHp 50 and a pending -40 give -10, so hp becomes 0,
                        // alive turns false and the unit enters state 3. A pending +30 from hp 30
                        // would be capped at 50.
                        int damage = unit.pendingDamage;
                        unit.hp += damage;
                        if (unit.hp > unit.maxHp) {
                            unit.hp = unit.maxHp;
                        }
                        boolean killed;
                        if (unit.hp <= 0) {
                            unit.hp = 0;
                            unit.alive = false;
                            killed = true;
                        } else {
                            killed = false;
                        }
                        unit.pendingDamage = 0;
                        // A unit already marked not alive before this hit also goes to state 3
                        // rather than back to idle.
                        if (!killed && unit.alive) {
                            resetToIdle(unit);
                            break;
                        }
                        unit.damageDisplayTimer = -1;
                        unit.state = 3;
                        unit.shakeFrames = 0;
                        unit.shakeTimer = 0;
                        // Logs a message naming the unit that has fallen.
                        unit.game.logMessage(new StringBuffer(String.valueOf(unit.game.getTypeName(unit)))
                                .append(" \u5df2\u7ecf\u9635\u4ea1").toString());
                    }
                    break;
                }
            case 3:
                {
                    // blink with a growing interval until the unit fades out
                    if (unit.shakeFrames <= 0) {
                        // Trace from zero: shakeTimer becomes 2 with 12 frames, then 4 with 8, 6
                        // with 4 and 8 with 0. The next cycle pushes it past 8, and the unit goes
                        // to state 0, where draw shows nothing because alive is false.
                        unit.shakeTimer += 2;
                        if (unit.shakeTimer > 8) {
                            unit.shakeTimer = 8;
                            resetToIdle(unit);
                        }
                        // Because shift binds looser than subtraction, this is (8 - shakeTimer) <<
                        // 1.
                        unit.shakeFrames = 8 - unit.shakeTimer << 1;
                        break;
                    }
                    unit.shakeFrames--;
                    break;
                }
            case 4:
                {
                    // Slides 10 pixels per tick back toward 0, and reaching it clears acted and
                    // returns the unit to idle. Example: an offset of 75 takes eight ticks to go
                    // below 0.
                    if (unit.attackType == -1) {
                        int index = GameScreen.indexOfUnit(unit, true);
                        unit.game.allySlideX[index] -= 10;
                        if (unit.game.allySlideX[index] < 0) {
                            unit.game.allySlideX[index] = 0;
                            unit.acted = false;
                            resetToIdle(unit);
                        }
                        break;
                    }
                    int index = GameScreen.indexOfUnit(unit, false);
                    unit.game.enemySlideX[index] -= 10;
                    if (unit.game.enemySlideX[index] < 0) {
                        unit.game.enemySlideX[index] = 0;
                        unit.acted = false;
                        resetToIdle(unit);
                    }
                    break;
                }
            case 6:
                {
                    // Phase 2 of the cast is the caster's own animation. castTimer stops at -1,
                    // and frames step every 15th animTick for actions of at most one frame and
                    // every 3rd otherwise. When the action ends, action and frame reset and the
                    // cast moves to phase 1.
                    if (unit.battle.phase == 2) {
                        unit.castTimer--;
                        if (unit.castTimer < 0) {
                            unit.castTimer = -1;
                        }
                        if (Animation.getFrameCount(getSprite(unit.templateIdx, unit.game), unit.animAction) <= 1) {
                            if (GameScreen.animTick % 15 == 0) {
                                unit.animFrame++;
                            }
                        } else {
                            if (GameScreen.animTick % 3 == 0) {
                                unit.animFrame++;
                            }
                        }
                        if (unit.animFrame >= Animation.getFrameCount(getSprite(unit.templateIdx, unit.game), unit.animAction)) {
                            unit.animAction = 0;
                            unit.animFrame = 0;
                            unit.castTimer = -1;
                            unit.battle.phase = 1;
                        }
                    }
                    Battle battle = unit.battle;
                    // battle.tick wraps after 1000 and paces the effect slots, each playing slot
                    // advancing one frame on ticks divisible by 3.
                    battle.tick++;
                    if (battle.tick > 1000) {
                        battle.tick = 0;
                    }
                    if (battle.phase == 1) {
                        // Phase 1: each participant waits out its delay and then plays the effect
                        // animation. While it plays, its unit becomes the current or target node
                        // depending on direction. A visible frame on a non-myOwn slot puts the
                        // unit in shaking state 5 and wakes it from sleep. Otherwise the unit goes
                        // to state 9 when the two nodes differ. A caster among its targets stays in state 6.
                        for (int i = 0; i < battle.slots.length; i++) {
                            // A finished slot is skipped, and a slot still waiting only counts its
                            // delay down this tick.
                            if (!battle.slots[i].finished) {
                                if (battle.slots[i].delay > 0) {
                                    battle.slots[i].delay--;
                                } else {
                                    EffectSprite slot = battle.slots[i];
                                    if (slot.frame < Animation.getFrameCount(battle.config.anim, 0)) {
                                        AnimFrame frame;
                                        if ((frame = Animation.getFrame(battle.config.anim, 0, slot.frame)) != null
                                                && frame.width > 0 && frame.height > 0 && !slot.myOwn) {
                                            if (battle.direction == -1) {
                                                battle.game.currentNode = slot.unit;
                                            } else {
                                                battle.game.rightUnit = slot.unit;
                                            }
                                            BattleUnit target = slot.unit;
                                            if (target.statusEffect != null && target.statusEffect.type == 2) {
                                                target.statusEffect = null;
                                            }
                                            target.damageDisplayTimer = -1;
                                            target.state = target == unit ? 6 : 5;
                                            target.stateTimer = 20;
                                        } else {
                                            if (battle.direction == -1) {
                                                battle.game.currentNode = slot.unit;
                                            } else {
                                                battle.game.rightUnit = slot.unit;
                                            }
                                            BattleUnit target = slot.unit;
                                            target.damageDisplayTimer = -1;
                                            target.stateTimer = 20;
                                            if (target.game.currentNode != target.game.rightUnit && target != unit) {
                                                target.state = 9;
                                            }
                                        }
                                        if (battle.tick % 3 == 0) {
                                            slot.frame++;
                                        }
                                        if (slot.frame >= Animation.getFrameCount(battle.config.anim, 0)) {
                                            slot.finished = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Phase 0 starts only once every slot reports finished, so the
                        // longest-delayed slot sets the length of phase 1.
                        int finishedCount = 0;
                        for (int i = 0; i < battle.slots.length; i++) {
                            if (battle.slots[i].finished) {
                                finishedCount++;
                            }
                        }
                        if (finishedCount == battle.slots.length) {
                            battle.phase = 0;
                        }
                    }
                    if (unit.battle.phase == 0) {
                        // actionScripts is indexed in parallel with game.items. It must be at
                        // least as long as game.items.
                        for (int i = 0; i < unit.game.items.length; i++) {
                            // Runs on each of the actionTimer ticks of phase 0. Any nonzero script
                            // value is shown over its target, and because setDamage keeps the
                            // first display timer, later ticks only refresh the number.
                            if (unit.actionScripts[i].value != 0) {
                                setDamage(unit.game.items[i], unit.actionScripts[i].value);
                            }
                            switch (unit.actionScripts[i].type) {
                                // Type 1 adds value to the caster's hp only when the caster is its
                                // own target at this index, capped at maxHp. The value is then
                                // zeroed so later ticks add nothing. Example: hp 40, maxHp 60 and
                                // value 35 give 60.
                                case 1:
                                    if (unit.game.items != null && unit.game.items[i] == unit) {
                                        unit.hp += unit.actionScripts[i].value;
                                        if (unit.hp > unit.maxHp) {
                                            unit.hp = unit.maxHp;
                                        }
                                        unit.actionScripts[i].value = 0;
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    // Status types 2 to 6 are applied when the script is enabled,
                                    // the target does not already hold this exact effect object,
                                    // and the target's equipment does not resist. The resist is
                                    // rolled once: a resisted script is disabled for the later ticks.
                                    if (unit.actionScripts[i].enabled
                                            && unit.game.items[i].statusEffect != unit.actionScripts[i]
                                            && (unit.actionScripts[i].enabled = canApply(unit, unit.game.items[i], unit.actionScripts[i]))) {
                                        GameScreen.enterMessage(new StringBuffer()
                                                .append(unit.game.getTypeName(unit.game.items[i]))
                                                .append(StatusEffect.describe(unit.actionScripts[i])).toString(), null);
                                        unit.game.items[i].statusEffect = unit.actionScripts[i];
                                        recalcStats(unit);
                                    }
                                    break;
                                // Types 7, 8, 9 and 10 each clear one status type (2, 3, 4 and 5
                                // in turn) from the target. Each posts a message naming the target
                                // and recalculates the caster's stats.
                                case 7:
                                    if (unit.game.items[i].statusEffect != null && unit.game.items[i].statusEffect.type == 2) {
                                        unit.game.items[i].statusEffect = null;
                                        GameScreen.enterMessage(new StringBuffer("\u89e3\u9664")
                                                .append(unit.game.getTypeName(unit.game.items[i]))
                                                .append("\u7684\u7761\u7720\u72b6\u6001").toString(), null);
                                        recalcStats(unit);
                                    }
                                    break;
                                case 8:
                                    if (unit.game.items[i].statusEffect != null && unit.game.items[i].statusEffect.type == 3) {
                                        unit.game.items[i].statusEffect = null;
                                        GameScreen.enterMessage(new StringBuffer("\u89e3\u9664")
                                                .append(unit.game.getTypeName(unit.game.items[i]))
                                                .append("\u7684\u4e2d\u6bd2\u72b6\u6001").toString(), null);
                                        recalcStats(unit);
                                    }
                                    break;
                                case 9:
                                    if (unit.game.items[i].statusEffect != null && unit.game.items[i].statusEffect.type == 4) {
                                        unit.game.items[i].statusEffect = null;
                                        GameScreen.enterMessage(new StringBuffer("\u89e3\u9664")
                                                .append(unit.game.getTypeName(unit.game.items[i]))
                                                .append("\u7684\u51b0\u51bb\u72b6\u6001").toString(), null);
                                        recalcStats(unit);
                                    }
                                    break;
                                case 10:
                                    if (unit.game.items[i].statusEffect != null && unit.game.items[i].statusEffect.type == 5) {
                                        unit.game.items[i].statusEffect = null;
                                        GameScreen.enterMessage(new StringBuffer("\u89e3\u9664")
                                                .append(unit.game.getTypeName(unit.game.items[i]))
                                                .append("\u7684\u71c3\u70e7\u72b6\u6001").toString(), null);
                                        recalcStats(unit);
                                    }
                                    break;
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
                                    // Aura types 15 to 25 replace the target's aura when the
                                    // script is enabled and is not already that aura. Each posts a
                                    // message and rebuilds the target's stats so the aura modifier
                                    // takes effect.
                                    if (unit.actionScripts[i].enabled && unit.game.items[i].auraEffect != unit.actionScripts[i]) {
                                        GameScreen.enterMessage(new StringBuffer()
                                                .append(unit.game.getTypeName(unit.game.items[i]))
                                                .append(StatusEffect.describe(unit.actionScripts[i])).toString(), null);
                                        unit.game.items[i].auraEffect = unit.actionScripts[i];
                                        recalcStats(unit.game.items[i]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Counts the 10 ticks of phase 0. At 0 the caster is marked as having
                        // acted and set to idle, and its Battle is disposed and dropped.
                        unit.actionTimer--;
                        if (unit.actionTimer <= 0) {
                            unit.actionTimer = 0;
                        }
                        if (unit.actionTimer == 0) {
                            unit.acted = true;
                            resetToIdle(unit);
                            unit.battle.dispose();
                            unit.battle = null;
                        }
                    }
                    break;
                }
            // updateAdvance moves the unit to state 8 once the forward slide is complete.
            case 7:
                updateAdvance(unit);
                break;
            default:
                break;
        }
        // Counts down the damage display for every state and stops at -1.
        if (unit.damageDisplayTimer >= 0) {
            unit.damageDisplayTimer--;
        }
    }

    /**
     * Draws the unit at x, y facing dir, then its damage number, and then its aura and status
     * icons for living units outside states 1, 3 and 7. sprite is the animation whose frames are
     * drawn. draw changes no unit field and reads the same shared phase and counter as update.
     */
    public static void draw(BattleUnit unit, Graphics graphics, Animation sprite, int x, int y, int dir) {
        // The shadow is skipped for states 1, 3 and 7 and for dead units. State 1 draws its own
        // shadow at whatever position each phase uses.
        if (unit.state != 3 && unit.state != 7 && unit.alive && unit.state != 1) {
            graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2,
                    y - unit.game.shadowImage.getHeight() / 2, 0);
        }
        switch (unit.state) {
            case 0:
            case 4:
            case 7:
                {
                    // States 0, 4 and 7 show the current frame of a living unit, and acted adds
                    // the marker image 9 pixels above the anchor.
                    if (unit.alive) {
                        if (!unit.acted) {
                            Animation.draw(sprite, graphics, x, y, unit.animAction, unit.animFrame, Util.isNone(dir * -1));
                            break;
                        }
                        Animation.draw(sprite, graphics, x, y, unit.animAction, unit.animFrame, Util.isNone(dir * -1));
                        graphics.drawImage(unit.game.markerImage, x, y - 9, 0);
                    }
                    break;
                }
            case 1:
                {
                    // Follows the shared actionPhase: the attacker is drawn in place, then beside
                    // the opponent, then back at home.
                    switch (actionPhase) {
                        case 0:
                            graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2,
                                    y - unit.game.shadowImage.getHeight() / 2, 0);
                            Animation.draw(sprite, graphics, x, y, unit.animAction, unit.animFrame, Util.isNone(dir * -1));
                            break;
                        case 1:
                            {
                                // Phase 1 shifts the start point by phaseCounter pixels toward the
                                // facing side. It shows dust for the first two counts and the move
                                // animation for the first three.
                                int moveX = x + (dir == -1 ? phaseCounter : -1 * phaseCounter);
                                if (phaseCounter < 2) {
                                    Animation.draw(unit.game.dustAnim, graphics, moveX - (dir == -1 ? 5 : -5), y, 0,
                                            phaseCounter, Util.isNone(dir * -1));
                                }
                                if (phaseCounter < 3) {
                                    Animation.draw(unit.game.moveAnim, graphics, moveX, y, 0, phaseCounter,
                                            Util.isNone(dir * -1));
                                }
                                break;
                            }
                        case 2:
                            {
                                int baseX;
                                int baseY;
                                // The attacker is drawn beside the other unit: currentNode at
                                // rightUnit's position and every other attacker at leftUnit's.
                                if (unit == unit.game.currentNode) {
                                    baseX = unit.game.rightUnitX;
                                    baseY = unit.game.rightUnitY;
                                } else {
                                    baseX = unit.game.leftUnitX;
                                    baseY = unit.game.leftUnitY;
                                }
                                // For the first three counts only the move animation shows, 45
                                // pixels short of the target. After that the sprite and its shadow
                                // appear 40 pixels short.
                                int moveX = baseX - (dir == -1 ? 45 : -45);
                                if (phaseCounter < 3) {
                                    Animation.draw(unit.game.moveAnim, graphics, moveX, baseY, 0, phaseCounter,
                                            Util.isNone(dir));
                                    break;
                                }
                                int drawX = baseX - (dir == -1 ? 40 : -40);
                                graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2,
                                        baseY - unit.game.shadowImage.getHeight() / 2, 0);
                                Animation.draw(sprite, graphics, drawX, baseY, unit.animAction, unit.animFrame,
                                        Util.isNone(dir * -1));
                                break;
                            }
                        case 3:
                        case 4:
                            {
                                int baseX;
                                int baseY;
                                if (unit == unit.game.currentNode) {
                                    baseX = unit.game.rightUnitX;
                                    baseY = unit.game.rightUnitY;
                                } else {
                                    baseX = unit.game.leftUnitX;
                                    baseY = unit.game.leftUnitY;
                                }
                                // During the strike the sprite sits 55 or 40 pixels from the
                                // target depending on direction. The last frame of action 0 moves
                                // it 15 pixels closer.
                                int drawX = baseX - (dir == -1 ? 55 : -40);
                                if (unit.animFrame == Animation.getFrameCount(sprite, unit.animAction) - 1 && unit.animAction == 0) {
                                    drawX += dir == -1 ? 15 : -15;
                                }
                                graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2,
                                        baseY - unit.game.shadowImage.getHeight() / 2, 0);
                                Animation.draw(sprite, graphics, drawX, baseY, unit.animAction, unit.animFrame,
                                        Util.isNone(dir * -1));
                                break;
                            }
                        case 5:
                            {
                                int baseX;
                                int baseY;
                                if (unit == unit.game.currentNode) {
                                    baseX = unit.game.rightUnitX;
                                    baseY = unit.game.rightUnitY;
                                } else {
                                    baseX = unit.game.leftUnitX;
                                    baseY = unit.game.leftUnitY;
                                }
                                int drawX = baseX - (dir == -1 ? 55 : -40);
                                if (phaseCounter < 2) {
                                    Animation.draw(unit.game.dustAnim, graphics, drawX - (dir == -1 ? 5 : -5), baseY, 0,
                                            phaseCounter, Util.isNone(dir * -1));
                                }
                                if (phaseCounter < 3) {
                                    Animation.draw(unit.game.moveAnim, graphics, drawX, baseY, 0, phaseCounter,
                                            Util.isNone(dir * -1));
                                }
                                // The sprite is drawn at the fixed point -400, -500 rather than
                                // near the target, while the dust and move animations play at
                                // drawX for the first counts.
                                Animation.draw(sprite, graphics, -400, -500, unit.animAction, unit.animFrame,
                                        Util.isNone(dir * -1));
                                break;
                            }
                        case 6:
                            // Back at home, the move animation plays for three counts before the
                            // sprite and shadow return at x, y.
                            if (phaseCounter < 3) {
                                Animation.draw(unit.game.moveAnim, graphics, x, y, 0, phaseCounter, Util.isNone(dir));
                                break;
                            }
                            graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2,
                                    y - unit.game.shadowImage.getHeight() / 2, 0);
                            Animation.draw(sprite, graphics, x, y, unit.animAction, unit.animFrame, Util.isNone(dir * -1));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                {
                    // The hit state jitters the sprite by a small random offset on every frame.
                    // For the first 10 hitTimer ticks the hit effect plays at the screen's
                    // horizontal centre, 25 pixels above y.
                    Animation.draw(sprite, graphics,
                            x + (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3),
                            y + (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3),
                            unit.animAction, unit.animFrame, Util.isNone(dir * -1));
                    if (dir == -1) {
                        if (unit.hitTimer < 10) {
                            int frame = unit.hitTimer % Animation.getFrameCount(unit.game.hitAnim, 0);
                            Util.randomInt(GameScreen.random, 10);
                            Util.randomInt(GameScreen.random, 2);
                            Animation hitEffect = unit.game.hitEffect;
                            Animation.draw(hitEffect, graphics, GameScreen.canvas.getWidth() / 2, y - 25, 0,
                                    frame, Util.isNone(-1 * dir));
                        }
                        break;
                    }
                    if (unit.hitTimer < 10) {
                        int frame = unit.hitTimer % Animation.getFrameCount(unit.game.hitAnim, 0);
                        Util.randomInt(GameScreen.random, 5);
                        Util.randomInt(GameScreen.random, 2);
                        Animation hitEffect = unit.game.hitEffect;
                        Animation.draw(hitEffect, graphics, GameScreen.canvas.getWidth() / 2, y - 25, 0,
                                frame, Util.isNone(-1 * dir));
                    }
                    break;
                }
            case 3:
                {
                    // The sprite is visible only while shakeTimer is below 8 and shakeFrames is
                    // not a multiple of 8 - shakeTimer. Example: with shakeTimer 2 it hides at
                    // frames 12 and 6 of the 12-frame cycle.
                    if (unit.shakeTimer < 8 && unit.shakeFrames % (8 - unit.shakeTimer) != 0) {
                        Animation.draw(sprite, graphics, x, y, unit.animAction, unit.animFrame, Util.isNone(dir * -1));
                    }
                    break;
                }
            case 5:
            case 9:
                {
                    int offsetX = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
                    int offsetY = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
                    // State 9 draws the sprite steady, and only state 5 jitters.
                    if (unit.state == 9) {
                        offsetX = 0;
                        offsetY = 0;
                    }
                    Animation.draw(sprite, graphics, x + offsetX, y + offsetY, unit.animAction, unit.animFrame,
                            Util.isNone(dir * -1));
                    break;
                }
            case 6:
                {
                    Animation.draw(sprite, graphics, x, y, unit.animAction, unit.animFrame, Util.isNone(dir * -1));
                    // castTimer values 20 down to 9 map to overlay steps 0 to 5 through (20 -
                    // castTimer) / 2, so castFrames needs at least six rows of four values for
                    // drawClip. The overlay sits above the frame's height and shifts 10 pixels
                    // sideways when currentNode and rightUnit differ.
                    if (unit.castTimer > 8) {
                        int step = (20 - unit.castTimer) / 2;
                        GameScreen.drawClip(graphics, unit.game.castImage,
                                x + (unit.game.currentNode != unit.game.rightUnit ? dir == -1 ? 10 : -10 : 0),
                                y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1]
                                        - unit.game.castFrames[step][3] / 2,
                                unit.game.castFrames[step][0], unit.game.castFrames[step][1],
                                unit.game.castFrames[step][2], unit.game.castFrames[step][3]);
                    }
                    break;
                }
            default:
                break;
        }
        // The number rises 2 pixels per tick: at timer 20 the offset is 0 and at timer 5 it is 30.
        // A negative amount is drawn as a number, a positive one with the heal icon, and zero as a
        // fixed text label in white, after which the previous colour is restored.
        if (unit.damageDisplayTimer > 0) {
            if (unit.pendingDamage < 0) {
                GameScreen.drawDamage(graphics, unit.pendingDamage, x - 15,
                        y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.damageDisplayTimer << 1));
            } else if (unit.pendingDamage > 0) {
                Util.drawTile(GameScreen.canvas, graphics, GameScreen.healIcon, x - 18,
                        y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.damageDisplayTimer << 1), 12, 16, 11);
                GameScreen.drawDamage(graphics, unit.pendingDamage, x - 5,
                        y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.damageDisplayTimer << 1));
            } else if (unit.pendingDamage == 0) {
                int color = graphics.getColor();
                graphics.setColor(255, 255, 255);
                graphics.drawString("\u4e22\u5931", x - 15,
                        y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.damageDisplayTimer << 1), 0);
                graphics.setColor(color);
            }
        }
        // Icons appear only for living units outside states 1, 3 and 7, so the state-1 shifts
        // inside this block never apply.
        if (unit.state != 3 && unit.state != 7 && unit.state != 1 && unit.alive) {
            if (unit.auraEffect != null) {
                if (unit.state == 1) {
                    x += dir == -1 ? 20 : -20;
                }
                Animation icon = StatusEffect.iconFor(unit.auraEffect.type);
                switch (unit.auraEffect.type) {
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
                        {
                            // Facing -1 puts the aura icon at the frame's left edge, two thirds of
                            // the way up, and other facings put it at the right edge minus 25. The
                            // icon bobs one pixel with animTick, and the aura's remaining turns
                            // are drawn beside it.
                            if (dir == -1) {
                                int iconX = x - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[0] / 2;
                                int iconY = y - (Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 3 << 1);
                                iconY += GameScreen.animTick / 3 % 2;
                                Animation.draw(icon, graphics, iconX, iconY, 0,
                                        GameScreen.animTick / 3 % Animation.getFrameCount(icon, 0), Util.isNone(dir));
                                GameScreen.drawSmallNumber(graphics, unit.auraEffect.turns,
                                        x - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[0] / 2 + 10,
                                        y - (Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 3 << 1) - 10);
                                break;
                            }
                            int iconX = x + Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[0] / 2 - 25;
                            int iconY = y - (Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 3 << 1);
                            iconY += GameScreen.animTick / 3 % 2;
                            Animation.draw(icon, graphics, iconX, iconY, 0,
                                    GameScreen.animTick / 3 % Animation.getFrameCount(icon, 0), Util.isNone(dir));
                            GameScreen.drawSmallNumber(graphics, unit.auraEffect.turns,
                                    x + Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[0] / 2 - 15,
                                    y - (Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 3 << 1) - 10);
                            break;
                        }
                    default:
                        break;
                }
            }
            if (unit.statusEffect != null) {
                if (unit.state == 1) {
                    x += dir == -1 ? 20 : -20;
                }
                // Each status draws its icon and remaining turns: type 2 at the top of the frame,
                // types 3 and 6 at mid-height, type 4 as a still first frame at the feet, and type
                // 5 animated at the feet.
                switch (unit.statusEffect.type) {
                    case 2:
                        {
                            Animation icon = StatusEffect.iconFor(unit.statusEffect.type);
                            int iconY = y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1];
                            Animation.draw(icon, graphics, x, iconY, 0,
                                    GameScreen.animTick / 3 % Animation.getFrameCount(icon, 0), Util.isNone(dir));
                            GameScreen.drawSmallNumber(graphics, unit.statusEffect.turns, x + 10,
                                    y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] - 10);
                            return;
                        }
                    case 3:
                    case 6:
                        {
                            Animation icon = StatusEffect.iconFor(unit.statusEffect.type);
                            int iconY = y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 2;
                            Animation.draw(icon, graphics, x, iconY, 0,
                                    GameScreen.animTick / 3 % Animation.getFrameCount(icon, 0), Util.isNone(dir));
                            GameScreen.drawSmallNumber(graphics, unit.statusEffect.turns, x + 10,
                                    y - Animation.getFrameSize(sprite, unit.animAction, unit.animFrame)[1] / 2 - 10);
                            return;
                        }
                    case 4:
                        {
                            Animation icon = StatusEffect.iconFor(unit.statusEffect.type);
                            Animation.draw(icon, graphics, x, y, 0, 0, Util.isNone(dir));
                            GameScreen.drawSmallNumber(graphics, unit.statusEffect.turns, x + 10, y - 10);
                            return;
                        }
                    case 5:
                        {
                            Animation icon = StatusEffect.iconFor(unit.statusEffect.type);
                            Animation.draw(icon, graphics, x, y, 0,
                                    GameScreen.animTick / 3 % Animation.getFrameCount(icon, 0), Util.isNone(dir));
                            GameScreen.drawSmallNumber(graphics, unit.statusEffect.turns, x + 10, y - 10);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    // Grades a template from 0 to 3 by its highest stat from the third entry on.
    static int getGrade(int templateIdx, GameScreen game) {
        // Example: a row whose highest value from index 2 on is 72 gets grade 1. A value of 95 or
        // more, or a row with no value above 0, gets grade 3.
        int[] stats = SpriteCache.getStats(templateIdx);
        int best = 0;
        for (int i = 2; i < stats.length; i++) {
            if (stats[i] > best) {
                best = stats[i];
            }
        }
        int grade;
        if (best > 0 && best < 60) {
            grade = 0;
        } else if (best >= 60 && best < 80) {
            grade = 1;
        } else if (best >= 80 && best < 95) {
            grade = 2;
        } else {
            grade = 3;
        }
        return grade;
    }

    /**
     * Returns the drop pairs that loadTemplates parsed, each {id, amount}, or null when the
     * template lists none.
     */
    static int[][] getDrops(int templateIdx) {
        return monsterTemplates[templateIdx].drops;
    }

    static String getName(int templateIdx) {
        return monsterTemplates[templateIdx].name;
    }

    /**
     * Resets working stats to their bases while keeping damage taken. Example: maxHpBase 120,
     * maxHp 100 and hp 70 give hp 90. A result of 0 or below becomes 1, and hp of exactly 0 is
     * treated as new and filled to maxHpBase; mana follows the same rule.
     */
    private static void applyStatBase(BattleUnit unit) {
        if (unit.hp == 0) {
            unit.hp = unit.maxHpBase;
            unit.maxHp = unit.maxHpBase;
        } else {
            unit.hp = unit.maxHpBase - (unit.maxHp - unit.hp);
            if (unit.hp <= 0) {
                unit.hp = 1;
            }
        }
        unit.maxHp = unit.maxHpBase;
        // attackPower is derived from attackBase. advanceTurn adds attack gains to attackBase
        // for this reason.
        unit.attackPower = unit.attackBase;
        // critRate is reset to critRateBase, which only advanceTurn raises in this class.
        unit.critRate = unit.critRateBase;
        unit.magicPower = unit.magicPowerBase;
        unit.evasion = unit.evasionBase;
        if (unit.mana == 0) {
            unit.mana = unit.manaBase;
            unit.manaMax = unit.manaBase;
        } else {
            unit.mana = unit.manaBase - (unit.manaMax - unit.mana);
            if (unit.mana <= 0) {
                unit.mana = 1;
            }
        }
        unit.manaMax = unit.manaBase;
        unit.accuracy = unit.accuracyBase;
    }

    /**
     * Adds an item's attribute row in the order hp, mana, attack, accuracy, evasion and magic
     * power, with hp and mana raising both current and maximum. A null item adds nothing.
     */
    private static void applyItemBonus(BattleUnit unit, ItemManager item) {
        if (item == null) {
            return;
        }
        int[] bonus;
        // getAttributes must return at least six entries, since all of indexes 0 to 5 are read.
        if ((bonus = ItemManager.getAttributes(item, item.effectType, unit.game))[0] != 0) {
            unit.hp += bonus[0];
            unit.maxHp += bonus[0];
        }
        if (bonus[1] != 0) {
            unit.mana += bonus[1];
            unit.manaMax += bonus[1];
        }
        if (bonus[2] != 0) {
            unit.attackPower += bonus[2];
        }
        if (bonus[3] != 0) {
            unit.accuracy += bonus[3];
        }
        if (bonus[4] != 0) {
            unit.evasion += bonus[4];
        }
        if (bonus[5] != 0) {
            unit.magicPower += bonus[5];
        }
    }

    /**
     * Order matters: bases come first, then multiplicative growth, equipment, the aura percentage
     * and finally team bonuses, and each later step scales the totals built so far.
     */
    public static void recalcStats(BattleUnit unit) {
        applyStatBase(unit);
        applyGrowth(unit);
        if (unit.equippedItem != null) {
            applyItemBonus(unit, unit.equippedItem);
        }
        for (int i = 0; i < unit.items.length; i++) {
            applyItemBonus(unit, unit.items[i]);
        }
        if (unit.auraEffect != null) {
            switch (unit.auraEffect.type) {
                case 15:
                    // Aura percentages are applied in tenths with integer division. Example:
                    // attackPower 57 with percent 20 gives 57 / 10 * 20 / 10 = 10, so 67, while a
                    // stat below 10 gains nothing. Type 25 lowers only current mana.
                    unit.attackPower += unit.attackPower / 10 * unit.auraEffect.percent / 10;
                    break;
                case 16:
                    unit.accuracy += unit.accuracy / 10 * unit.auraEffect.percent / 10;
                    break;
                case 17:
                    unit.magicPower += unit.magicPower / 10 * unit.auraEffect.percent / 10;
                    break;
                case 18:
                    unit.attackPower -= unit.attackPower / 10 * unit.auraEffect.percent / 10;
                    break;
                case 19:
                    unit.accuracy -= unit.accuracy / 10 * unit.auraEffect.percent / 10;
                    break;
                case 20:
                    unit.magicPower -= unit.magicPower / 10 * unit.auraEffect.percent / 10;
                    break;
                case 21:
                    unit.evasion += unit.evasion / 10 * unit.auraEffect.percent / 10;
                    break;
                case 22:
                    unit.evasion -= unit.evasion / 10 * unit.auraEffect.percent / 10;
                    break;
                case 23:
                    unit.critRate += unit.critRate / 10 * unit.auraEffect.percent / 10;
                    break;
                case 24:
                    unit.critRate -= unit.critRate / 10 * unit.auraEffect.percent / 10;
                    break;
                case 25:
                    unit.mana -= unit.mana / 10 * unit.auraEffect.percent / 10;
                    break;
                default:
                    break;
            }
        }
        // Units listed in game.bonusUnits gain 30 percent, computed as a tenth times three, for
        // each entry of game.bonusTypes. A type listed twice applies again on the raised value.
        // Example: accuracy 45 gains 12 to reach 57.
        if (unit.game.bonusUnits.indexOf(unit) != -1) {
            int size = unit.game.bonusTypes.size();
            for (int i = 0; i < size; i++) {
                // Bonus types are stored as decimal strings and parsed on every call, so a
                // non-numeric entry throws NumberFormatException.
                switch (Integer.parseInt((String) unit.game.bonusTypes.elementAt(i))) {
                    case 0:
                        unit.accuracy += unit.accuracy / 10 * 3;
                        break;
                    case 1:
                        unit.critRate += unit.critRate / 10 * 3;
                        break;
                    case 2:
                        unit.evasion += unit.evasion / 10 * 3;
                        break;
                    case 3:
                        // Current mana and hp gain a share of the maximum before the maximum
                        // grows, so current and maximum rise by the same amount.
                        unit.mana += unit.manaMax / 10 * 3;
                        unit.manaMax += unit.manaMax / 10 * 3;
                        break;
                    case 4:
                        unit.hp += unit.maxHp / 10 * 3;
                        unit.maxHp += unit.maxHp / 10 * 3;
                        break;
                    case 5:
                        unit.magicPower += unit.magicPower / 10 * 3;
                        break;
                    case 6:
                        unit.attackPower += unit.attackPower / 10 * 3;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each counter step multiplies the stat again, truncating each time: hp and mana by 6/5,
     * attack by 23/20, accuracy and evasion by 11/10. Example: maxHp 100 with a count of 2 goes to
     * 120 and then 144, and hp rises by the same 44, so damage taken is kept.
     */
    private static void applyGrowth(BattleUnit unit) {
        int oldMaxHp = unit.maxHp;
        for (byte n = 0; n < unit.growthCounts[0]; n++) {
            unit.maxHp += unit.maxHp / 5;
        }
        unit.hp += unit.maxHp - oldMaxHp;
        int oldManaMax = unit.manaMax;
        for (byte n = 0; n < unit.growthCounts[1]; n++) {
            unit.manaMax += unit.manaMax / 5;
        }
        unit.mana += unit.manaMax - oldManaMax;
        for (byte n = 0; n < unit.growthCounts[2]; n++) {
            unit.attackPower += unit.attackPower * 3 / 20;
        }
        for (byte n = 0; n < unit.growthCounts[3]; n++) {
            unit.accuracy += unit.accuracy / 10;
        }
        for (byte n = 0; n < unit.growthCounts[4]; n++) {
            unit.evasion += unit.evasion / 10;
        }
    }

    static int lookupUseWid(int templateIdx) {
        return monsterTemplates[templateIdx].useWid;
    }

    static void loadTemplates(GameCanvas canvas) {
        String s = canvas.readText("/option/monster.txt");
        int countPos = s.indexOf("@count", 0);
        int countEq = s.indexOf("=", countPos);
        int lineEnd = s.indexOf("\r\n", countEq);
        // Example: a line "@count=12" followed by CRLF allocates 12 templates, and the loop
        // expects that many @monster blocks.
        int count = Integer.parseInt(s.substring(countEq + 1, lineEnd));
        monsterTemplates = new MonsterTemplate[count];
        for (int i = 0; i < monsterTemplates.length; i++) {
            int idPos = s.indexOf("=", s.indexOf("@id", s.indexOf("@monster", lineEnd)));
            Integer.parseInt(s.substring(idPos + 1, s.indexOf("|", idPos)));
            int typePos = s.indexOf("=", s.indexOf("@type", idPos));
            Integer.parseInt(s.substring(typePos + 1, s.indexOf("|", typePos)));
            int namePos = s.indexOf("=", s.indexOf("@name", typePos));
            String name = s.substring(namePos + 1, s.indexOf("|", namePos));
            int widPos = s.indexOf("=", s.indexOf("@useWID", namePos));
            int useWid = Integer.parseInt(s.substring(widPos + 1, s.indexOf("|", widPos)));
            // The image id selects the SpriteCache entry that getSprite and releaseSprite use for
            // this template.
            int imagePos = s.indexOf("=", s.indexOf("@monsterimgID=", widPos));
            int imageId = Integer.parseInt(s.substring(imagePos + 1, s.indexOf("|", imagePos)));
            int attPos = s.indexOf("=", s.indexOf("@baseAtt=", imagePos));
            int attEnd = s.indexOf("|", attPos);
            String attText = s.substring(attPos + 1, attEnd);
            // Example: "50,20,30,99,40,35,25" gives baseStats {50, 20, 30, 40, 35, 25}, the row
            // initUnit and getGrade read through SpriteCache.getStats.
            int[] baseStats = new int[6];
            int start = 0;
            int filled = 0;
            // seven comma separated values; the fourth one is skipped
            for (int field = 0; field < 7; field++) {
                int comma;
                if ((comma = attText.indexOf(",", start)) == -1) {
                    comma = attText.length();
                }
                String part = attText.substring(start, comma);
                comma++;
                start = comma;
                if (field != 3) {
                    baseStats[filled] = Integer.parseInt(part);
                    filled++;
                }
            }
            int itemPos = s.indexOf("@item=", attEnd);
            // lineEnd moves past this monster's item line, so the next search for @monster starts
            // after it.
            lineEnd = s.indexOf("\r\n", itemPos);
            String itemText = s.substring(s.indexOf("=", itemPos) + 1, lineEnd);
            int[][] drops = null;
            // An empty item list leaves drops null, which getDrops returns as is.
            if (itemText != null && !itemText.equals("")) {
                Vector vector = new Vector();
                int pos = 0;
                int comma;
                // entries look like "id&amount", separated by commas
                for (comma = itemText.indexOf(",", 0); comma != -1; comma = itemText.indexOf(",", pos)) {
                    // Example: "3&1,7&2" yields {3, 1} inside the loop and {7, 2} from the tail
                    // step below, which parses the text after the last comma. An entry without '&'
                    // makes substring throw.
                    String entry = itemText.substring(pos, comma);
                    int[] pair = new int[2];
                    int amp = entry.indexOf("&", 0);
                    pair[0] = Integer.parseInt(entry.substring(0, amp));
                    pair[1] = Integer.parseInt(entry.substring(amp + 1, entry.length()));
                    vector.addElement(pair);
                    pos = comma + 1;
                }
                if (comma == -1) {
                    String entry = itemText.substring(pos, itemText.length());
                    int[] pair = new int[2];
                    int amp = entry.indexOf("&", 0);
                    pair[0] = Integer.parseInt(entry.substring(0, amp));
                    pair[1] = Integer.parseInt(entry.substring(amp + 1, entry.length()));
                    vector.addElement(pair);
                }
                int size;
                if ((size = vector.size()) > 0) {
                    drops = new int[size][2];
                    for (int k = 0; k < size; k++) {
                        drops[k] = (int[]) vector.elementAt(k);
                    }
                }
            }
            monsterTemplates[i] = new MonsterTemplate();
            monsterTemplates[i].name = name;
            monsterTemplates[i].imageId = imageId;
            monsterTemplates[i].useWid = useWid;
            monsterTemplates[i].baseStats = baseStats;
            monsterTemplates[i].drops = drops;
        }
    }

    /**
     * Releases every cached monster animation and clears each entry, so the next getSprite call
     * rebuilds it.
     */
    static void releaseSprites() {
        for (int i = 0; i < SpriteCache.entries.length; i++) {
            if (SpriteCache.entries[i] != null && SpriteCache.entries[i].animation != null) {
                Animation.release(SpriteCache.entries[i].animation);
                SpriteCache.entries[i].animation = null;
            }
        }
    }

    /**
     * Releases the animation cached for this template's image id. Any other template with the same
     * image id loses it too, since they share the cache entry.
     */
    static void releaseSprite(int templateIdx) {
        MonsterTemplate mt = monsterTemplates[templateIdx];
        CacheEntry entry;
        if ((entry = SpriteCache.getEntry(mt.imageId)).animation != null) {
            Animation.release(entry.animation);
            entry.animation = null;
        }
    }
}
