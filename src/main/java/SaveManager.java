/*
 * Saves and restores game progress in MIDP record stores. save collects state as a list of
 * byte-array frames: one state frame, the two choice lists, one node list per bag type, then the
 * living and dead unit lists. It joins these frames into a single length-prefixed record for the
 * slot, and it also rewrites side stores for unit-grade tallies and slot labels. The load methods
 * read the frames back from dataIn, which a caller must first place over such a record, so they
 * only line up when called in the order the writers appended. State is shared through static
 * fields of GameScreen, ForgeScreen and ShopPanel and through the owning GameScreen instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveManager {
    /**
     * Receives the int that loadState reads at the position where writeState stored
     * GameScreen.bagsByType.length. That is the number of per-bag node lists that follow the state
     * and choice frames in the save.
     */
    int loadedCount = 0;
    /**
     * Owning screen whose instance fields are written and restored. It is also the factory passed
     * to units, items and choices rebuilt on load.
     */
    GameScreen game;
    /**
     * Holds the four grade tallies. writeItem increments them, and save resets them and then
     * copies them into the score store.
     */
    GameCanvas counters;
    ByteArrayInputStream byteInput = null;
    /**
     * Stream the load methods consume frames from, each frame being an int length followed by that
     * many bytes. It is not assigned in this class, so a caller must set it before any load method
     * runs.
     */
    DataInputStream dataIn = null;
    /**
     * Frames appended by the write helpers during one save. save creates the list fresh,
     * concatenates it in append order and then empties it.
     */
    private Vector records = null;
    /**
     * Copy of save's argument, so the write helpers know whether to advance the progress display.
     */
    private boolean verbose = false;

    /**
     * Reads the single state frame that writeState produced and assigns every field back in the
     * same order it was written. Any mismatch in count or type shifts all later fields.
     */
    final void loadState() {
        try {
            // The outer stream gives the frame's byte length. The frame is then decoded from its
            // own in-memory stream, so reads cannot run past it into the next frame.
            int byteLength = this.dataIn.readInt();
            byte[] buffer = new byte[byteLength];
            GameScreen.addProgress(3, false);
            this.dataIn.read(buffer);
            GameScreen.addProgress(1, false);
            ByteArrayInputStream memoryIn = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(memoryIn);
            GameScreen.addProgress(3, false);
            // The loop reads exactly 4 ints, while writeState writes counts2.length of them, so
            // the array must have held 4 entries at save time for later fields to align.
            GameScreen.counts2 = new int[4];
            for (int i = 0; i < 4; ++i) {
                GameScreen.counts2[i] = din.readInt();
            }
            // The array is sized from FlagTable.entries.length, but writeState wrote flags2.length
            // booleans, so the two lengths have to agree.
            GameScreen.flags2 = new boolean[FlagTable.entries.length];
            for (int i = 0; i < GameScreen.flags2.length; ++i) {
                GameScreen.flags2[i] = din.readBoolean();
            }
            ShopPanel.jqCount = din.readInt();
            this.game.busy = din.readBoolean();
            this.game.loaded = din.readBoolean();
            GameScreen.frameTick = din.readInt();
            GameScreen.musicOn = din.readBoolean();
            GameScreen.difficultyLevel = din.readInt();
            GameScreen.bonusLevel2 = din.readInt();
            GameScreen.speed = din.readInt();
            GameScreen.gold = din.readLong();
            GameScreen.reputation = din.readInt();
            this.game.paused = din.readBoolean();
            this.game.fastMode = din.readBoolean();
            ForgeScreen.weaponTier = din.readInt();
            ForgeScreen.armorTier = din.readInt();
            ForgeScreen.medicineTier = din.readInt();
            ForgeScreen.weaponProgress = din.readInt();
            ForgeScreen.armorProgress = din.readInt();
            ForgeScreen.medicineProgress = din.readInt();
            this.game.needUpdate = din.readBoolean();
            this.game.autoSaveOn = din.readBoolean();
            this.game.autoMode = din.readBoolean();
            this.game.pauseOnLoad = din.readBoolean();
            // The existing unlockedSkills array is reused, not reallocated, so its current length
            // decides how many booleans are consumed.
            for (int i = 0; i < GameScreen.unlockedSkills.length; ++i) {
                GameScreen.unlockedSkills[i] = din.readBoolean();
            }
            GameScreen.flagT = din.readBoolean();
            this.game.difficulty2 = din.readInt();
            // This slot holds the bag count writeState stored from GameScreen.bagsByType.length.
            this.loadedCount = din.readInt();
            GameScreen.addProgress(3, false);
            this.game.bonusLevel = din.readInt();
            // These values were written after passing through GameScreen's snap helpers and are
            // stored back into heroX and heroY unchanged.
            this.game.heroX = din.readInt();
            this.game.heroY = din.readInt();
            GameScreen.addProgress(3, false);
            this.game.hero.facing = din.readInt();
            // Only walker ids were saved. Each one is respawned at the hero's restored position
            // and facing, because no per-walker position is stored.
            int count = din.readInt();
            for (int i = 0; i < count; ++i) {
                int id = din.readInt();
                this.game.spawnWalker(id, this.game.heroX, this.game.heroY, this.game.hero.facing, 0);
            }
            // One int per entry of the current game.flags array, matching the loop in writeState.
            for (int i = 0; i < this.game.flags.length; ++i) {
                this.game.flags[i] = din.readInt();
            }
            GameScreen.addProgress(3, false);
            this.game.deletedEvents = din.readUTF();
            this.game.enabledIds = din.readUTF();
            // Each drop record is a UTF string of the form "number*text", written from drops2.
            int listSize = din.readInt();
            System.out.println(new StringBuffer("bbbbbbbbbbbbb   ").append(listSize).toString());
            for (int i = 0; i < listSize; ++i) {
                System.out.println("tttttttttttttttt");
                String record = din.readUTF();
                // Empty strings are skipped, and they are not put back into drops2.
                if (record == null || record.equals("")) {
                    System.out.println("rt");
                    continue;
                }
                System.out.println(new StringBuffer("str:").append(record).toString());
                // For "12*abc" the split index is 2, so the prefix is "12", the suffix is "abc",
                // and markChestOpened receives 12 and "abc".
                int split = record.indexOf("*", 0);
                // The raw record is added to drops2 before it is parsed, so the next save writes
                // it out unchanged.
                this.game.drops2.addElement(record);
                String prefix = record.substring(0, split);
                String suffix = record.substring(split + 1, record.length());
                GameScreen.markChestOpened(Integer.parseInt(prefix), suffix);
            }
            System.out.println("aaaaaaaaaaaaaaa");
            this.game.markedIds = din.readUTF();
            GameScreen.addProgress(3, false);
            this.game.eventText = din.readUTF();
            System.out.println(new StringBuffer("load:").append(this.game.eventText).toString());
            GameScreen.addProgress(3, false);
            memoryIn.close();
            din.close();
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Reads one list: a header frame holding the entry count, then that many unit frames taken
     * straight from dataIn. If reading fails partway, the units decoded so far are returned.
     */
    final Vector loadItems() {
        Vector items = new Vector();
        try {
            int len = this.dataIn.readInt();
            byte[] buffer = new byte[len];
            this.dataIn.read(buffer);
            ByteArrayInputStream memoryIn = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(memoryIn);
            // Only the count is taken from the header. Its nested stream is closed before the
            // entries are read, because each entry is a separate outer frame.
            int count = din.readInt();
            memoryIn.close();
            din.close();
            for (int i = 0; i < count; ++i) {
                GameScreen.addProgress(1, false);
                int l = this.dataIn.readInt();
                byte[] item = new byte[l];
                this.dataIn.read(item);
                // parseItem returns null when a frame cannot be decoded, and that null is still
                // added as an element.
                items.addElement(this.parseItem(item));
            }
            return items;
        }
        catch (Exception error) {
            return items;
        }
    }

    /**
     * Rebuilds one unit from a frame laid out by writeItem. The field order and the fixed table
     * sizes must match the writer exactly.
     */
    private BattleUnit parseItem(byte[] buffer) {
        try {
            ByteArrayInputStream memoryIn = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(memoryIn);
            BattleUnit unit = new BattleUnit(this.game, 5);
            unit.unitName = din.readUTF();
            unit.done = din.readBoolean();
            unit.level = din.readInt();
            unit.skipTurn = din.readBoolean();
            unit.templateIdx = din.readInt();
            unit.hp = din.readInt();
            unit.maxHpBase = din.readInt();
            unit.maxHp = din.readInt();
            unit.attackPower = din.readInt();
            unit.attackBase = din.readInt();
            unit.magicPower = din.readInt();
            unit.magicPowerBase = din.readInt();
            unit.accuracy = din.readInt();
            unit.accuracyBase = din.readInt();
            unit.evasion = din.readInt();
            unit.evasionBase = din.readInt();
            unit.critRate = din.readInt();
            unit.critRateBase = din.readInt();
            unit.mana = din.readInt();
            unit.manaMax = din.readInt();
            unit.manaBase = din.readInt();
            unit.exp = din.readInt();
            unit.expToNext = din.readInt();
            unit.alive = din.readBoolean();
            unit.actionCounter = din.readInt();
            unit.buffCount = din.readInt();
            unit.debuffCount = din.readInt();
            unit.actionChoice = din.readInt();
            // The buff table is a fixed 25 by 3, which is what writeItem's loops emit: 75 ints,
            // row by row.
            int[][] buffTable = new int[25][3];
            for (int i = 0; i < 25; ++i) {
                for (int j = 0; j < 3; ++j) {
                    buffTable[i][j] = din.readInt();
                }
            }
            unit.buffTable = buffTable;
            // Exactly 2 flags and then 5 growth counts are read, while the writer emits
            // item.flags.length and item.growthCounts.length values, so those arrays must have had
            // these lengths when saved.
            boolean[] flags = new boolean[2];
            for (int i = 0; i < flags.length; ++i) {
                flags[i] = din.readBoolean();
            }
            unit.flags = flags;
            unit.turnCounter = din.readInt();
            int[] growthCounts = new int[5];
            for (int i = 0; i < growthCounts.length; ++i) {
                growthCounts[i] = din.readInt();
            }
            unit.growthCounts = growthCounts;
            // A -1 marker means no equipped item. The writer emits 1 otherwise, and any value
            // other than -1 is treated as present.
            int itemCount = din.readInt();
            if (itemCount != -1) {
                int typeIndex = din.readInt();
                int value = din.readInt();
                int subCount = din.readInt();
                // Child items were stored by type alone, so each is rebuilt through
                // game.createItem with that type's defaults.
                ItemManager firstItem = new ItemManager(this.game, typeIndex, value);
                for (int j = 0; j < subCount; ++j) {
                    int subType = din.readInt();
                    ItemManager subItem = this.game.createItem(subType);
                    firstItem.stackedItems.addElement(subItem);
                }
                unit.equippedItem = firstItem;
            }
            // One marker per slot of the new unit's items array. The slot count at load must equal
            // the count at save time.
            for (int i = 0; i < unit.items.length; ++i) {
                int slotItemCount = din.readInt();
                if (slotItemCount == -1) continue;
                // By position, slotTypeIndex receives the writer's effectType, slotSubCount
                // receives the effectValue, and slotFlag receives the number of child items that
                // follow.
                int slotTypeIndex = din.readInt();
                int slotSubCount = din.readInt();
                int slotFlag = din.readInt();
                ItemManager rootItem = new ItemManager(this.game, slotTypeIndex, slotSubCount);
                for (int j = 0; j < slotFlag; ++j) {
                    int slotSubType = din.readInt();
                    ItemManager slotSubItem = this.game.createItem(slotSubType);
                    rootItem.stackedItems.addElement(slotSubItem);
                }
                unit.items[i] = rootItem;
            }
            memoryIn.close();
            din.close();
            return unit;
        }
        catch (Exception error) {
            return null;
        }
    }

    /**
     * Rebuilds one node from a writeNode frame: type, value, duration, child count, and then one
     * type per child.
     */
    private ItemManager parseNode(byte[] buffer) {
        try {
            ByteArrayInputStream memoryIn = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(memoryIn);
            int type = din.readInt();
            int value = din.readInt();
            int duration = din.readInt();
            int count = din.readInt();
            ItemManager task = new ItemManager(this.game, type, value);
            // A new Vector replaces whatever the constructor set, so the node's children come only
            // from this frame.
            task.stackedItems = new Vector();
            for (int i = 0; i < count; ++i) {
                int code = din.readInt();
                ItemManager child = this.game.createItem(code);
                task.stackedItems.addElement(child);
            }
            // The value passed to the constructor is set again explicitly, and the duration is
            // applied here because the constructor does not take it.
            task.effectValue = value;
            task.effectTime = duration;
            memoryIn.close();
            din.close();
            return task;
        }
        catch (Exception error) {
            return null;
        }
    }

    /**
     * Framing is the same as in loadItems: a header frame with the count, then one outer frame per
     * node. A partial list is returned if reading fails.
     */
    final Vector loadNodes() {
        Vector nodes = new Vector();
        try {
            int len = this.dataIn.readInt();
            byte[] buffer = new byte[len];
            this.dataIn.read(buffer);
            ByteArrayInputStream memoryIn = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(memoryIn);
            int count = din.readInt();
            memoryIn.close();
            din.close();
            for (int i = 0; i < count; ++i) {
                GameScreen.addProgress(1, false);
                int l = this.dataIn.readInt();
                byte[] item = new byte[l];
                this.dataIn.read(item);
                // A frame that parseNode cannot decode adds null to the list.
                nodes.addElement(this.parseNode(item));
            }
            return nodes;
        }
        catch (Exception error) {
            return nodes;
        }
    }

    /**
     * Same header-then-entries framing. primary chooses whether the decoded choices are appended
     * to game.choices or game.choices2, matching writeLists called with the same flag.
     */
    final void loadLists(boolean primary) {
        try {
            int len = this.dataIn.readInt();
            byte[] buffer = new byte[len];
            this.dataIn.read(buffer);
            ByteArrayInputStream memoryIn = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(memoryIn);
            int count = din.readInt();
            memoryIn.close();
            din.close();
            for (int i = 0; i < count; ++i) {
                GameScreen.addProgress(1, false);
                int l = this.dataIn.readInt();
                byte[] item = new byte[l];
                this.dataIn.read(item);
                ChoiceRecord choice = this.parseEntry(item);
                if (primary) {
                    this.game.choices.addElement(choice);
                    continue;
                }
                this.game.choices2.addElement(choice);
            }
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Decodes a choice frame of id, picked and locked, in the order writeLists writes them. It
     * returns null on any read failure.
     */
    private ChoiceRecord parseEntry(byte[] buffer) {
        try {
            ByteArrayInputStream memoryIn = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(memoryIn);
            int id = din.readInt();
            boolean flag1 = din.readBoolean();
            boolean locked = din.readBoolean();
            ChoiceRecord choice = new ChoiceRecord(this.game, id);
            choice.picked = flag1;
            choice.locked = locked;
            memoryIn.close();
            din.close();
            return choice;
        }
        catch (Exception error) {
            return null;
        }
    }

    /**
     * Only stores the two references. dataIn and records are set up later by the load caller and
     * by save.
     */
    public SaveManager(GameScreen owner, GameCanvas canvas) {
        this.game = owner;
        this.counters = canvas;
    }

    /**
     * Appends one frame per node. Children are stored by type only and are rebuilt through
     * createItem on load.
     */
    private void writeNode(ItemManager task) {
        // The field order here is what parseNode reads back. If an exception occurs, no frame is
        // appended for this node.
        try {
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            dos.writeInt(task.effectType);
            dos.writeInt(task.effectValue);
            dos.writeInt(task.effectTime);
            int count = task.stackedItems.size();
            dos.writeInt(count);
            for (int i = 0; i < count; ++i) {
                ItemManager child = (ItemManager) task.stackedItems.elementAt(i);
                dos.writeInt(child.effectType);
            }
            dos.flush();
            byte[] bytes = memoryOut.toByteArray();
            memoryOut.close();
            dos.close();
            this.records.addElement(bytes);
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Appends a header frame with the entry count and then one frame per unit through writeItem.
     * For 3 units that is 4 frames.
     */
    private void writeItems(Vector entries) {
        try {
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            // A null list still produces a header frame with count 0, so the reader finds a frame
            // in this position and reads no entries.
            if (entries == null) {
                dos.writeInt(0);
                byte[] bytes = memoryOut.toByteArray();
                this.records.addElement(bytes);
                memoryOut.close();
                dos.close();
                return;
            }
            int count = entries.size();
            dos.writeInt(count);
            byte[] header = memoryOut.toByteArray();
            this.records.addElement(header);
            memoryOut.close();
            dos.close();
            for (int i = 0; i < count; ++i) {
                if (this.verbose) {
                    GameScreen.addProgress(1, false);
                }
                this.writeItem((BattleUnit)entries.elementAt(i));
            }
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Encodes one unit in the order parseItem decodes. It also tallies the unit's grade on the
     * shared counters.
     */
    private void writeItem(BattleUnit item) {
        try {
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            dos.writeUTF(item.unitName);
            dos.writeBoolean(item.done);
            dos.writeInt(item.level);
            // Grades 0 to 3 each bump one counter, and any other grade is not counted. Both the
            // living and the dead lists pass through here, so both are tallied.
            switch (BattleUnit.getGrade(item.templateIdx, this.game)) {
                case 0: {
                    ++this.counters.tier0Count;
                    break;
                }
                case 1: {
                    ++this.counters.tier1Count;
                    break;
                }
                case 2: {
                    ++this.counters.tier2Count;
                    break;
                }
                case 3: {
                    ++this.counters.tier3Count;
                }
            }
            dos.writeBoolean(item.skipTurn);
            dos.writeInt(item.templateIdx);
            dos.writeInt(item.hp);
            dos.writeInt(item.maxHpBase);
            dos.writeInt(item.maxHp);
            dos.writeInt(item.attackPower);
            dos.writeInt(item.attackBase);
            dos.writeInt(item.magicPower);
            dos.writeInt(item.magicPowerBase);
            dos.writeInt(item.accuracy);
            dos.writeInt(item.accuracyBase);
            dos.writeInt(item.evasion);
            dos.writeInt(item.evasionBase);
            dos.writeInt(item.critRate);
            dos.writeInt(item.critRateBase);
            dos.writeInt(item.mana);
            dos.writeInt(item.manaMax);
            dos.writeInt(item.manaBase);
            dos.writeInt(item.exp);
            dos.writeInt(item.expToNext);
            dos.writeBoolean(item.alive);
            dos.writeInt(item.actionCounter);
            dos.writeInt(item.buffCount);
            dos.writeInt(item.debuffCount);
            dos.writeInt(item.actionChoice);
            for (int i = 0; i < 25; ++i) {
                for (int j = 0; j < 3; ++j) {
                    dos.writeInt(item.buffTable[i][j]);
                }
            }
            for (int i = 0; i < item.flags.length; ++i) {
                dos.writeBoolean(item.flags[i]);
            }
            dos.writeInt(item.turnCounter);
            for (int i = 0; i < item.growthCounts.length; ++i) {
                dos.writeInt(item.growthCounts[i]);
            }
            // The equipped item is written as marker 1, type, value, child count and child types,
            // or as a single -1 when there is none.
            if (item.equippedItem != null) {
                dos.writeInt(1);
                dos.writeInt(item.equippedItem.effectType);
                dos.writeInt(item.equippedItem.effectValue);
                int count = item.equippedItem.stackedItems.size();
                dos.writeInt(count);
                for (int i = 0; i < count; ++i) {
                    ItemManager child = (ItemManager) item.equippedItem.stackedItems.elementAt(i);
                    dos.writeInt(child.effectType);
                }
            } else {
                dos.writeInt(-1);
            }
            // Each slot uses the same marker layout as the equipped item, so parseItem consumes
            // exactly one -1 or one full record per slot.
            for (int slot = 0; slot < item.items.length; ++slot) {
                if (item.items[slot] != null) {
                    dos.writeInt(1);
                    dos.writeInt(item.items[slot].effectType);
                    dos.writeInt(item.items[slot].effectValue);
                    int count = item.items[slot].stackedItems.size();
                    dos.writeInt(count);
                    for (int i = 0; i < count; ++i) {
                        ItemManager child = (ItemManager) item.items[slot].stackedItems.elementAt(i);
                        dos.writeInt(child.effectType);
                    }
                    continue;
                }
                dos.writeInt(-1);
            }
            dos.flush();
            byte[] bytes = memoryOut.toByteArray();
            memoryOut.close();
            dos.close();
            this.records.addElement(bytes);
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Same header-then-entries scheme as writeItems, applied to one bag's nodes. A null bag yields
     * a single header frame with count 0.
     */
    private void writeNodes(Vector entries) {
        try {
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            if (entries == null) {
                dos.writeInt(0);
                byte[] bytes = memoryOut.toByteArray();
                this.records.addElement(bytes);
                memoryOut.close();
                dos.close();
                return;
            }
            int count = entries.size();
            dos.writeInt(count);
            byte[] header = memoryOut.toByteArray();
            this.records.addElement(header);
            memoryOut.close();
            dos.close();
            for (int i = 0; i < count; ++i) {
                if (this.verbose) {
                    GameScreen.addProgress(1, false);
                }
                this.writeNode((ItemManager)entries.elementAt(i));
            }
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Saving is refused while enemy reserves are present or a right-side unit is set, so a save never
     * captures a battle in progress. A null game skips this guard and fails later inside the try
     * block.
     */
    final void save(boolean verbose) {
        if (this.game != null && (this.game.enemyReserve != null && this.game.enemyReserve.size() > 0 || this.game.rightUnit != null)) {
            return;
        }
        RecordStore store = null;
        try {
            // The tallies restart at zero, so the score store reflects only the units written by
            // this save.
            this.counters.tier0Count = 0;
            this.counters.tier1Count = 0;
            this.counters.tier2Count = 0;
            this.counters.tier3Count = 0;
            this.verbose = verbose;
            this.records = new Vector();
            // A verbose save advances the progress display. A non-verbose save is an autosave that
            // goes to slot 2 under a generated label.
            if (verbose) {
                GameScreen.addProgress(3, false);
            } else {
                GameScreen.saveIndex = 2;
                // The label combines the fixed prefix, game.hudText and GameScreen's current date
                // and time text. saveStrings persists it with the other slot names.
                GameScreen.saveNames[2] = new StringBuffer("\u81ea\u52a8\u5b58\u6863:&#").append(this.game.hudText).append("/&  ").append(GameScreen.getDateText()).append("  ").append(GameScreen.getTimeText()).toString();
            }
            // The slot's store is deleted and then recreated, so it always holds exactly one
            // record, the whole save. A slot saved for the first time has no store to delete.
            try {
                RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("Game").append(GameScreen.saveIndex).toString());
            } catch (RecordStoreNotFoundException missing) {}
            // The store name is storePrefix followed by "Game" and the slot index, and it is
            // created fresh because the old one was just removed.
            store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("Game").append(GameScreen.saveIndex).toString(), true);
            // The append order here defines the save layout the load methods must follow: state,
            // primary choices, secondary choices, each bag's nodes, living units, dead units.
            this.writeState();
            this.writeLists(true);
            this.writeLists(false);
            // One node list is written per bag type, which matches the bag count that writeState
            // recorded.
            for (int slot = 0; slot < GameScreen.bagsByType.length; ++slot) {
                if (verbose) {
                    GameScreen.addProgress(3, false);
                }
                this.writeNodes(GameScreen.bagsByType[slot]);
            }
            if (verbose) {
                GameScreen.addProgress(5, false);
            }
            this.writeItems(this.game.units);
            if (verbose) {
                GameScreen.addProgress(5, false);
            }
            this.writeItems(this.game.deadUnits);
            if (verbose) {
                GameScreen.addProgress(5, false);
            }
            // Each frame is emitted as an int length followed by its bytes. Frames of 10 and 4
            // bytes produce 4+10+4+4 = 22 bytes.
            int count = this.records.size();
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            if (verbose) {
                GameScreen.addProgress(5, false);
            }
            for (int i = 0; i < count; ++i) {
                byte[] bytes = (byte[])this.records.elementAt(i);
                dos.writeInt(bytes.length);
                dos.write(bytes);
            }
            if (verbose) {
                GameScreen.addProgress(5, false);
            }
            this.records.removeAllElements();
            byte[] serialized = memoryOut.toByteArray();
            if (verbose) {
                GameScreen.addProgress(5, true);
            }
            // The whole save is stored as one record in the slot's store.
            store.addRecord(serialized, 0, serialized.length);
            dos.close();
            memoryOut.close();
            store.closeRecordStore();
            // The score store is replaced on every successful save. Failures inside this block are
            // ignored and do not affect the slot record already written.
            try {
                try {
                    RecordStore.deleteRecordStore(new StringBuffer("score").append(GameCanvas.storePrefix).toString());
                } catch (RecordStoreNotFoundException missing) {}
                RecordStore zanStore = RecordStore.openRecordStore(new StringBuffer("score").append(GameCanvas.storePrefix).toString(), true);
                ByteArrayOutputStream zanMemoryOut = new ByteArrayOutputStream();
                DataOutputStream zanDos = new DataOutputStream(zanMemoryOut);
                // DataOutputStream.write(int) keeps only the low 8 bits, so each tally is stored
                // modulo 256; for example, a count of 300 is stored as 44.
                zanDos.write(this.counters.tier0Count);
                zanDos.write(this.counters.tier1Count);
                zanDos.write(this.counters.tier2Count);
                zanDos.write(this.counters.tier3Count);
                byte[] zanBytes = zanMemoryOut.toByteArray();
                zanStore.addRecord(zanBytes, 0, zanBytes.length);
                zanDos.close();
                zanMemoryOut.close();
                zanStore.closeRecordStore();
            } catch (Exception zanErr) {}
            // Slot labels are rewritten after each save, which includes the autosave label set
            // above.
            SaveManager.saveStrings();
            return;
        }
        catch (Exception error) {
            // On failure the error is printed and the slot store is closed if it was opened.
            System.out.println(error.toString());
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {}
            return;
        }
    }

    /**
     * Replaces the labels store, named storePrefix plus "save", with one record holding every
     * entry of GameScreen.saveNames as UTF strings in array order.
     */
    private static void saveStrings() {
        try {
            try {
                RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("save").toString());
            } catch (RecordStoreNotFoundException missing) {}
            RecordStore store = null;
            store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("save").toString(), true);
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            for (int i = 0; i < GameScreen.saveNames.length; ++i) {
                dos.writeUTF(GameScreen.saveNames[i]);
            }
            byte[] labels = memoryOut.toByteArray();
            store.addRecord(labels, 0, labels.length);
            dos.close();
            memoryOut.close();
            store.closeRecordStore();
            return;
        }
        catch (Exception error) {
            System.out.println(error.toString());
            return;
        }
    }

    /**
     * Writes game.choices when primary is true, otherwise game.choices2, as a header frame with
     * the count followed by one frame per choice.
     */
    private void writeLists(boolean primary) {
        try {
            Vector entries = null;
            entries = primary ? this.game.choices : this.game.choices2;
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            if (entries == null) {
                dos.writeInt(0);
                byte[] bytes = memoryOut.toByteArray();
                this.records.addElement(bytes);
                memoryOut.close();
                dos.close();
                return;
            }
            int count = entries.size();
            dos.writeInt(count);
            byte[] header = memoryOut.toByteArray();
            this.records.addElement(header);
            memoryOut.close();
            dos.close();
            for (int i = 0; i < count; ++i) {
                if (this.verbose) {
                    GameScreen.addProgress(1, false);
                }
                ChoiceRecord entry = (ChoiceRecord)entries.elementAt(i);
                try {
                    ByteArrayOutputStream entryOut = new ByteArrayOutputStream();
                    DataOutputStream entryDos = new DataOutputStream(entryOut);
                    // The choice frame is id, picked, locked, which is the order parseEntry reads.
                    entryDos.writeInt(entry.id);
                    entryDos.writeBoolean(entry.picked);
                    entryDos.writeBoolean(entry.locked);
                    entryDos.flush();
                    byte[] entryBytes = entryOut.toByteArray();
                    entryOut.close();
                    entryDos.close();
                    this.records.addElement(entryBytes);
                }
                catch (Exception error) {}
            }
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Builds the single state frame that loadState reads. Adding, removing or reordering a field
     * here requires the same change in loadState.
     */
    private void writeState() {
        try {
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            if (this.verbose) {
                GameScreen.addProgress(1, false);
            }
            for (int i = 0; i < GameScreen.counts2.length; ++i) {
                dos.writeInt(GameScreen.counts2[i]);
            }
            for (int i = 0; i < GameScreen.flags2.length; ++i) {
                dos.writeBoolean(GameScreen.flags2[i]);
            }
            dos.writeInt(ShopPanel.jqCount);
            dos.writeBoolean(this.game.busy);
            dos.writeBoolean(this.game.loaded);
            dos.writeInt(GameScreen.frameTick);
            dos.writeBoolean(GameScreen.musicOn);
            dos.writeInt(GameScreen.difficultyLevel);
            dos.writeInt(GameScreen.bonusLevel2);
            dos.writeInt(GameScreen.speed);
            dos.writeLong(GameScreen.gold);
            dos.writeInt(GameScreen.reputation);
            dos.writeBoolean(this.game.paused);
            dos.writeBoolean(this.game.fastMode);
            dos.writeInt(ForgeScreen.weaponTier);
            dos.writeInt(ForgeScreen.armorTier);
            dos.writeInt(ForgeScreen.medicineTier);
            dos.writeInt(ForgeScreen.weaponProgress);
            dos.writeInt(ForgeScreen.armorProgress);
            dos.writeInt(ForgeScreen.medicineProgress);
            dos.writeBoolean(this.game.needUpdate);
            dos.writeBoolean(this.game.autoSaveOn);
            dos.writeBoolean(this.game.autoMode);
            dos.writeBoolean(this.game.pauseOnLoad);
            for (int i = 0; i < GameScreen.unlockedSkills.length; ++i) {
                dos.writeBoolean(GameScreen.unlockedSkills[i]);
            }
            dos.writeBoolean(GameScreen.flagT);
            dos.writeInt(this.game.difficulty2);
            // The bag count is stored here, and loadState reads it into loadedCount.
            dos.writeInt(GameScreen.bagsByType.length);
            if (this.verbose) {
                GameScreen.addProgress(1, false);
            }
            dos.writeInt(this.game.bonusLevel);
            // The hero coordinates pass through GameScreen's snap helpers before they are written.
            dos.writeInt(GameScreen.snapToGridY(this.game.heroX));
            dos.writeInt(GameScreen.snapToGridX(this.game.heroY));
            if (this.verbose) {
                GameScreen.addProgress(1, false);
            }
            dos.writeInt(this.game.hero.facing);
            // Only the id of each walker in game.bonuses is saved. loadState respawns the walkers
            // from these ids.
            int count = this.game.bonuses.size();
            dos.writeInt(count);
            for (int i = 0; i < count; ++i) {
                Walker bonus = (Walker)this.game.bonuses.elementAt(i);
                dos.writeInt(bonus.id);
            }
            for (int i = 0; i < this.game.flags.length; ++i) {
                dos.writeInt(this.game.flags[i]);
            }
            if (this.verbose) {
                GameScreen.addProgress(1, false);
            }
            dos.writeUTF(this.game.deletedEvents);
            dos.writeUTF(this.game.enabledIds);
            // Each drops2 string is written as is, and loadState later splits it at '*'.
            count = this.game.drops2.size();
            dos.writeInt(count);
            for (int i = 0; i < count; ++i) {
                String record = (String)this.game.drops2.elementAt(i);
                dos.writeUTF(record);
            }
            dos.writeUTF(this.game.markedIds);
            if (this.verbose) {
                GameScreen.addProgress(1, false);
            }
            dos.writeUTF(this.game.eventText);
            System.out.println(new StringBuffer("Save:").append(this.game.eventText).toString());
            if (this.verbose) {
                GameScreen.addProgress(1, false);
            }
            byte[] bytes = memoryOut.toByteArray();
            memoryOut.close();
            dos.close();
            this.records.addElement(bytes);
            return;
        }
        catch (Exception error) {
            return;
        }
    }

    /**
     * Replaces the store named "totalSMS" plus storePrefix with one record holding the low byte of
     * ShopPanel.totalUnits. Any exception is ignored.
     */
    static void saveTotalSms() {
        try {
            RecordStore.deleteRecordStore(new StringBuffer("totalSMS").append(GameCanvas.storePrefix).toString());
            RecordStore store = null;
            store = RecordStore.openRecordStore(new StringBuffer("totalSMS").append(GameCanvas.storePrefix).toString(), true);
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            dos.write(ShopPanel.totalUnits);
            byte[] bytes = memoryOut.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            dos.close();
            memoryOut.close();
            store.closeRecordStore();
        }
        catch (Exception error) {
        }
    }

    /**
     * Replaces the store named "nowSend" plus storePrefix with one record holding the low byte of
     * ShopPanel.sentCount. Errors are ignored.
     */
    static void saveNowSend() {
        try {
            RecordStore.deleteRecordStore(new StringBuffer("nowSend").append(GameCanvas.storePrefix).toString());
            RecordStore store = null;
            store = RecordStore.openRecordStore(new StringBuffer("nowSend").append(GameCanvas.storePrefix).toString(), true);
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            dos.write(ShopPanel.sentCount);
            byte[] bytes = memoryOut.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            dos.close();
            memoryOut.close();
            store.closeRecordStore();
        }
        catch (Exception error) {
        }
    }

    /**
     * Replaces the store named "presentLing" plus storePrefix with one record of four booleans:
     * the pack1 to pack4 claimed flags, in that order.
     */
    static void savePresentLing() {
        try {
            RecordStore.deleteRecordStore(new StringBuffer("presentLing").append(GameCanvas.storePrefix).toString());
            RecordStore store = null;
            store = RecordStore.openRecordStore(new StringBuffer("presentLing").append(GameCanvas.storePrefix).toString(), true);
            ByteArrayOutputStream memoryOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(memoryOut);
            dos.writeBoolean(ShopPanel.pack1Claimed);
            dos.writeBoolean(ShopPanel.pack2Claimed);
            dos.writeBoolean(ShopPanel.pack3Claimed);
            dos.writeBoolean(ShopPanel.pack4Claimed);
            byte[] bytes = memoryOut.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            dos.close();
            memoryOut.close();
            store.closeRecordStore();
        }
        catch (Exception error) {
        }
    }
}
