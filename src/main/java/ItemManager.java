/*
 * Reads an item catalogue from a text resource into the static itemTypes table, then answers
 * questions about single items given a detail id. A detail id picks its category by integer
 * division by itemsPerType, so id 305 falls in category 3, and that category's findDetail then
 * locates the entry. loadItemTypes must run before the id-based lookups, because they index
 * itemTypes directly; it also creates one GameScreen.bagsByType Vector per category. Instances
 * carry a stack of items plus an effect type and value that applyEffect applies to a BattleUnit.
 * Attribute, magic, value and stock queries go through a fresh ItemHelper built on the GameScreen.
 */
import java.util.Random;
import java.util.Vector;

/**
 * Mixes the shared static catalogue with per-instance item state; the static fields stay filled
 * until the next load replaces them.
 */
public final class ItemManager {

    /**
     * Parses the file by scanning forward: for each tag it finds the tag, then the next '=', then
     * the value up to the next '|' or CRLF, and each search starts where the last one ended. Tags
     * must therefore appear in this exact order, and lines must end in "\r\n". If a value's
     * closing '|' or CRLF is absent, indexOf returns -1 and substring throws.
     */
    static void loadItemTypes(GameCanvas gameCanvas) {
        String fileContent = gameCanvas.readText("/option/itemType.txt");
        int readPos = 0;
        //@count
        int typeCountIndex = fileContent.indexOf("@count", readPos);
        // readPos now points at the '=' after @count; the count runs from the next character to
        // the end of that line.
        readPos = fileContent.indexOf("=", typeCountIndex);
        // count

        String countStr = fileContent.substring(readPos + 1, fileContent.indexOf("\r\n", readPos));
        // A non-numeric count throws NumberFormatException. A count of zero gives an empty table,
        // and the category loop below never runs.
        int typeCount = Integer.parseInt(countStr);

        // Replaces any earlier table, so calling this again reloads the whole catalogue.
        itemTypes = new ItemType[typeCount];

        // One bag per category, with the same index as itemTypes, so both arrays always have the
        // same length after a load.
        GameScreen.bagsByType = new Vector[ItemManager.itemTypes.length];
        for (int i = 0; i < GameScreen.bagsByType.length; ++i) {
            GameScreen.bagsByType[i] = new Vector();
        }

        //@imgPath
        int typeImgPathIndex = fileContent.indexOf("@imgPath", readPos);
        // Header-level image path. The per-category @imgPath below writes into the same variable,
        // and neither value is stored in an ItemType.
        readPos = fileContent.indexOf("=", typeImgPathIndex);
        // 物品分类图片
        String typeImgPath = fileContent.substring(readPos + 1, fileContent.indexOf("\r\n", readPos));

        //@onePrice
        int oneBoxIndex = fileContent.indexOf("@onePrice", readPos);
        readPos = fileContent.indexOf("=", oneBoxIndex);
        // lineEnd marks the end of the header; the first @itemType| search starts from here.
        int lineEnd = fileContent.indexOf("\r\n", readPos);
        String boxPriceStr = fileContent.substring(readPos + 1, lineEnd);
        // The parse still runs before the assignment below, so a non-numeric @onePrice value still
        // throws.
        ItemManager.onePrice = Integer.parseInt(boxPriceStr);
        // the price read from the file is overridden
        ItemManager.onePrice = 50;
        for (int i = 0; i < itemTypes.length; i++) {
            //@id
            int typeItemIdIndex = fileContent.indexOf("@itemType|", lineEnd);
            typeItemIdIndex = fileContent.indexOf("@id", typeItemIdIndex);
            readPos = fileContent.indexOf("=", typeItemIdIndex);
            // The category id ends at the first '|' after its '='.
            String t_typeiIdStr = fileContent.substring(readPos + 1, fileContent.indexOf("|", readPos));

            int t_typeId = Integer.parseInt(t_typeiIdStr);
            //@isU= 物品分类是否可用
            int isUsableIndex = fileContent.indexOf("@isU=", readPos);
            isUsableIndex = fileContent.indexOf("=", isUsableIndex);
            String t_isUsable = fileContent.substring(isUsableIndex + 1, fileContent.indexOf("|", isUsableIndex));
            // Only the exact text "true" or "false" changes the flag. Any other text keeps the
            // default, which is false here and for @isE and @isW.
            boolean showUsable = false;
            if (t_isUsable.equals("false")) {
                showUsable = false;
            } else if (t_isUsable.equals("true")) {
                showUsable = true;
            }
            //@isE=
            int isEquipIndex = fileContent.indexOf("@isE=", isUsableIndex);
            isEquipIndex = fileContent.indexOf("=", isEquipIndex);
            String t_isEquip = fileContent.substring(isEquipIndex + 1, fileContent.indexOf("|", isEquipIndex));
            boolean showEquip = false;
            if (t_isEquip.equals("false")) {
                showEquip = false;
            } else if (t_isEquip.equals("true")) {
                showEquip = true;
            }
            //@isW=
            int isWearIndex = fileContent.indexOf("@isW=", isEquipIndex);
            isWearIndex = fileContent.indexOf("=", isWearIndex);
            String t_isWear = fileContent.substring(isWearIndex + 1, fileContent.indexOf("|", isWearIndex));
            boolean showWear = false;
            if (t_isWear.equals("false")) {
                showWear = false;
            } else if (t_isWear.equals("true")) {
                showWear = true;
            }
            //@isDrop= 物品分类是否可丢弃

            int isDropIndex = fileContent.indexOf("@isDrop=", isWearIndex);
            isDropIndex = fileContent.indexOf("=", isDropIndex);
            String t_isDrop = fileContent.substring(isDropIndex + 1, fileContent.indexOf("|", isDropIndex));
            boolean showDrop = false;
            // Only "true" turns dropping on. Any other text, including "TRUE", leaves the category
            // non-droppable.
            if (t_isDrop.equals("true")) {
                showDrop = true;
            } else {
                showDrop = false;
            }
            //@isShopShow= 物品分类是否可显示在商店中
            int isShopShowIndex = fileContent.indexOf("@isShopShow=", isDropIndex);
            isShopShowIndex = fileContent.indexOf("=", isShopShowIndex);
            String t_isShopShow = fileContent.substring(isShopShowIndex + 1, fileContent.indexOf("|", isShopShowIndex));
            // This flag defaults to true, so unrecognised text keeps the category visible in the
            // shop.
            boolean showShop = true;
            if (t_isShopShow.equals("false")) {
                showShop = false;
            } else if (t_isShopShow.equals("true")) {
                showShop = true;
            }
            //@imgID= 物品分类图片ID
            int typeImgIDIndex = fileContent.indexOf("@imgID=", isShopShowIndex);
            typeImgIDIndex = fileContent.indexOf("=", typeImgIDIndex);
            String typeImgIDstr = fileContent.substring(typeImgIDIndex + 1, fileContent.indexOf("|", typeImgIDIndex));
            // A category's image id must be an integer; other text throws NumberFormatException.
            int typeImgID = Integer.parseInt(typeImgIDstr);

            //|@name=
            int typeNameIndex = fileContent.indexOf("|@name=", typeImgIDIndex);
            typeNameIndex = fileContent.indexOf("=", typeNameIndex);
            String typeName = fileContent.substring(typeNameIndex + 1, fileContent.indexOf("|", typeNameIndex));

            //|@imgPath=
            int itemImgPathIndex = fileContent.indexOf("|@imgPath=", typeNameIndex);
            itemImgPathIndex = fileContent.indexOf("=", itemImgPathIndex);
            // The category image path is parsed so the scan position moves past it, but the value
            // is not stored.
            typeImgPath = fileContent.substring(itemImgPathIndex + 1, fileContent.indexOf("|", itemImgPathIndex));

            //|@itemCount=
            int itemCountIndex = fileContent.indexOf("|@itemCount", itemImgPathIndex);
            itemCountIndex = fileContent.indexOf("=", itemCountIndex);
            // The detail count is the last field on the category line, so it runs to the CRLF
            // rather than to a '|'.
            lineEnd = fileContent.indexOf("\r\n", itemCountIndex);
            String itemCountStr = fileContent.substring(itemCountIndex + 1, lineEnd);
            // This count sizes the details array and sets how many @itemDetail| blocks are read
            // for this category.
            int itemDetailCount = Integer.parseInt(itemCountStr);

            // The ItemType is created only after every header field has parsed, so a parse failure
            // leaves this slot null.
            itemTypes[i] = new ItemType();

            itemTypes[i].id = t_typeId;
            itemTypes[i].equippable = showEquip;
            itemTypes[i].name = typeName;
            itemTypes[i].imageId = typeImgID;
            itemTypes[i].wearable = showWear;
            // Slots are filled in file order by the inner loop, so details[j] is the j-th
            // @itemDetail| block after this category line.
            itemTypes[i].details = new ItemDetail[itemDetailCount];
            itemTypes[i].shopShow = showShop;
            itemTypes[i].usable = showUsable;
            itemTypes[i].droppable = showDrop;
            //// 装备解析
            for (int j = 0; j < itemTypes[i].details.length; j++) {
                // itemCountIndex starts at this category's count field and then moves to each
                // detail's @intro, so each pass finds the next detail block.
                int weaponIdIndex = fileContent.indexOf("@itemDetail|", itemCountIndex);
                weaponIdIndex = fileContent.indexOf("@id=", weaponIdIndex);

                weaponIdIndex = fileContent.indexOf("=", weaponIdIndex);

                String weaponIdStr = fileContent.substring(weaponIdIndex + 1, fileContent.indexOf("|", weaponIdIndex));
                int weaponId = Integer.parseInt(weaponIdStr);

                //|@isShow=
                int isShowIndex = fileContent.indexOf("|@isShow=", weaponIdIndex);
                isShowIndex = fileContent.indexOf("=", isShowIndex);
                String isShowStr = fileContent.substring(isShowIndex + 1, fileContent.indexOf("|", isShowIndex));
                // Visibility defaults to true; only "false" hides the detail from
                // getVisibleDetailIds.
                boolean showWeaponType = true;
                if (isShowStr.equals("true")) {
                    showWeaponType = true;
                } else if (isShowStr.equals("false")) {
                    showWeaponType = false;
                }
                //|@isStone=

                int isStoneIndex = fileContent.indexOf("|@isStone=", isShowIndex);
                isStoneIndex = fileContent.indexOf("=", isStoneIndex);
                String isStoneStr = fileContent.substring(isStoneIndex + 1, fileContent.indexOf("|", isStoneIndex));
                // Only the exact text "true" marks a detail as a stone.
                boolean showStoneWeapon = false;
                if (isStoneStr.equals("true")) {
                    showStoneWeapon = true;
                } else {
                    showStoneWeapon = false;
                }
                //|@duanCount= 碎片个数
                int duanCountIndex = fileContent.indexOf("|@duanCount=", isStoneIndex);
                duanCountIndex = fileContent.indexOf("=", duanCountIndex);
                String duanCountStr = fileContent.substring(duanCountIndex + 1, fileContent.indexOf("|", duanCountIndex));
                // Piece count is stored as is, with no range check.
                int duanCount = Integer.parseInt(duanCountStr);
                //@att= seven comma-separated values; the fourth is skipped, the other six are the attributes

                int attIndex = fileContent.indexOf("@att=", duanCountIndex);
                attIndex = fileContent.indexOf("=", attIndex);
                String attStr = fileContent.substring(attIndex + 1, fileContent.indexOf("|", attIndex));
                // Exactly seven values are read. For "1,2,3,9,4,5,6" the result is [1,2,3,4,5,6].
                // Values past the seventh are ignored. With fewer than seven, a substring start
                // ends up past the string's end and throws. For "1,2,3" the fourth read asks for
                // substring(6, 5).
                int[] attArray = new int[6];
                int lastIndex = 0;
                int nextIndex = 0;
                int attValueCount = 0;
                for (int attLoop = 0; attLoop < 7; attLoop++) {
                    nextIndex = attStr.indexOf(",", lastIndex);
                    if (nextIndex == -1) {
                        // The last value has no trailing comma, so the value ends at the end of
                        // the string.
                        nextIndex = attStr.length();
                    }
                    String attValue = attStr.substring(lastIndex, nextIndex);
                    // Skips the comma, so the next search starts at the first character of the
                    // next value.
                    lastIndex = nextIndex + 1;
                    if (attLoop != 3) {
                        attArray[attValueCount] = Integer.parseInt(attValue);
                        attValueCount++;
                    }
                }
                //|@magic= values separated by '&'
                int magicIndex = fileContent.indexOf("|@magic=", attIndex);
                magicIndex = fileContent.indexOf("=", magicIndex);
                String magicStr = fileContent.substring(magicIndex + 1, fileContent.indexOf("|", magicIndex));
                StatusEffect eff = null;
                // An empty @magic= value leaves eff null, and the detail then has no magic.
                if (magicStr != null && !magicStr.equals("")) {
                    int lastValue = 0;
                    lastIndex = 0;
                    Vector v = new Vector();
                    // Splits on '&'. For "5&3&20&2" the loop adds "5", "3" and "20", and the line
                    // after it adds the tail "2".
                    while ((lastIndex = magicStr.indexOf("&", lastValue)) != -1) {
                        String effstr = magicStr.substring(lastValue, lastIndex);
                        v.addElement(effstr);
                        lastValue = lastIndex + 1;
                    }
                    v.addElement(magicStr.substring(lastValue, magicStr.length()));
                    eff = new StatusEffect();
                    int count = v.size();
                    // Missing trailing values become 0 and values past the fourth are ignored. For
                    // example "5&3" gives type 5, chance 3, percent 0, turns 0.
                    for (int lp = 0; lp < 4; lp++) {
                        int data = 0;
                        if (lp < count) {
                            data = Integer.parseInt((String) v.elementAt(lp));
                        }
                        switch (lp) {
                            case 0:
                                eff.type = data;
                                break;
                            case 1:
                                eff.chance = data;
                                break;
                            case 2:
                                eff.percent = data;
                                break;
                            case 3:
                                eff.turns = data;
                                break;
                        }
                    }
                }
                //@useCount= 使用次数
                int useCountIndex = fileContent.indexOf("@useCount", magicIndex);
                useCountIndex = fileContent.indexOf("=", useCountIndex);
                String useCountStr = fileContent.substring(useCountIndex + 1, fileContent.indexOf("|", useCountIndex));
                int useCount = Integer.parseInt(useCountStr);

                //|@imgID=
                int imgIDIndex = fileContent.indexOf("|@imgID=", useCountIndex);
                imgIDIndex = fileContent.indexOf("=", imgIDIndex);
                String imgIDStr = fileContent.substring(imgIDIndex + 1, fileContent.indexOf("|", imgIDIndex));
                int imgID = Integer.parseInt(imgIDStr);

                //@r= @g= @b=
                int rIndex = fileContent.indexOf("@r=", imgIDIndex);
                rIndex = fileContent.indexOf("=", rIndex);
                String rStr = fileContent.substring(rIndex + 1, fileContent.indexOf("|", rIndex));
                int r = Integer.parseInt(rStr);

                int gIndex = fileContent.indexOf("@g=", rIndex);
                gIndex = fileContent.indexOf("=", gIndex);
                String gStr = fileContent.substring(gIndex + 1, fileContent.indexOf("|", gIndex));
                int g = Integer.parseInt(gStr);

                int bIndex = fileContent.indexOf("@b=", gIndex);
                bIndex = fileContent.indexOf("=", bIndex);
                String bStr = fileContent.substring(bIndex + 1, fileContent.indexOf("|", bIndex));
                int b = Integer.parseInt(bStr);

                //@price= 价钱
                int priceIndex = fileContent.indexOf("@price=", bIndex);
                priceIndex = fileContent.indexOf("=", priceIndex);
                String priceStr = fileContent.substring(priceIndex + 1, fileContent.indexOf("|", priceIndex));
                // A detail's price is stored as parsed. The shared onePrice above is a separate
                // value.
                int price = Integer.parseInt(priceStr);

                //@name=
                int equipNameIndex = fileContent.indexOf("@name=", priceIndex);
                equipNameIndex = fileContent.indexOf("=", equipNameIndex);
                // The detail name ends at the next '|', so a name cannot contain '|'.
                String equipName = fileContent.substring(equipNameIndex + 1, fileContent.indexOf("|", equipNameIndex));

                //@intro= runs to the end of the line

                int introIndex = fileContent.indexOf("@intro=", equipNameIndex);
                introIndex = fileContent.indexOf("=", introIndex);
                lineEnd = fileContent.indexOf("\r\n", introIndex);
                // The intro is the last field on the detail line and runs to the CRLF, so it may
                // contain '|'.
                String introStr = fileContent.substring(introIndex + 1, lineEnd);
                // the next detail is searched after this intro
                itemCountIndex = introIndex;

                // As with categories, the detail object is built only after all of its fields have
                // parsed.
                itemTypes[i].details[j] = new ItemDetail();
                itemTypes[i].details[j].id = weaponId;
                itemTypes[i].details[j].red = r;
                itemTypes[i].details[j].green = g;
                itemTypes[i].details[j].blue = b;
                itemTypes[i].details[j].pieceCount = duanCount;

                // attArray is allocated anew for each detail, so no two details share one
                // attribute array.
                itemTypes[i].details[j].attributes = attArray;
                itemTypes[i].details[j].name = equipName;

                itemTypes[i].details[j].stone = showStoneWeapon;
                itemTypes[i].details[j].intro = introStr;

                // Null when @magic= was empty. getMagic and getEffect callers have to allow for
                // that.
                itemTypes[i].details[j].magic = eff;

                itemTypes[i].details[j].useCount = useCount;
                itemTypes[i].details[j].price = price;

                itemTypes[i].details[j].imageId = imgID;
                itemTypes[i].details[j].shown = showWeaponType;
            }

        }

    }

    /**
     * Items stacked onto this one. Its size is shown as the "+n" suffix in getDisplayName and
     * returned by getStackCount.
     */
    Vector stackedItems;
    /**
     * Selects the applyEffect case; values outside the handled cases do nothing there.
     */
    int effectType;
    int effectValue;
    int effectTime;
    /**
     * Stays null until loadItemTypes runs. The lookups that index it throw NullPointerException
     * before then.
     */
    static ItemType[] itemTypes = null;

    /**
     * effectTime is derived from the power, so t_power 4 gives an effectTime of 20. The gameScreen
     * argument is not stored.
     */
    public ItemManager(GameScreen gameScreen, int t_magicType, int t_power) {
        this.stackedItems = new Vector();
        this.effectType = t_magicType;
        this.effectValue = t_power;
        this.effectTime = this.effectValue * 5;
    }

    /**
     * Asks for a collection only once the catalogue has been loaded. System.gc is only a request
     * to the JVM.
     */
    static void collectGarbage() {
        if (itemTypes == null) {
            return;
        }
        System.gc();
    }

    /**
     * itemManager is passed through to ItemHelper.fetchAttributes, and a new helper is built on
     * every call.
     */
    static int[] getAttributes(ItemManager itemManager, int detailId, GameScreen gameScreen) {
        ItemHelper queryHelper = new ItemHelper(gameScreen);
        return queryHelper.fetchAttributes(itemManager, detailId);
    }

    static int getImageId(int detailId, GameScreen gameScreen) {
        // For detail id 1203 this reads category 12. An id whose category is at or beyond
        // itemTypes.length throws ArrayIndexOutOfBoundsException.
        ItemDetail detail = itemTypes[detailId / itemsPerType].findDetail(detailId);
        return detail.imageId;
    }

    /**
     * Makes three separate findDetail calls on the same category and id, so all three read the
     * same detail. The result is ordered red, green, blue.
     */
    static int[] getColorRgb(int detailId, GameScreen gameScreen) {
        int[] result = new int[3];
        result[0] = itemTypes[detailId / itemsPerType].findDetail(detailId).red;
        result[1] = itemTypes[detailId / itemsPerType].findDetail(detailId).green;
        result[2] = itemTypes[detailId / itemsPerType].findDetail(detailId).blue;
        return result;
    }

    /**
     * itemManager may be null, as getEffect passes it; the result comes from
     * ItemHelper.fetchMagic.
     */
    static StatusEffect getMagic(ItemManager itemManager, int detailId, GameScreen gameScreen) {
        ItemHelper queryHelper = new ItemHelper(gameScreen);
        return queryHelper.fetchMagic(itemManager, detailId);
    }

    /** The item's @magic when GameScreen.applyEffect acts on its kind (heal, statuses, auras); the resists 11-14 are rollResist's. */
    static StatusEffect getEffect(int detailId, GameScreen gameScreen) {
        StatusEffect magic = getMagic(null, detailId, gameScreen);
        // Both ranges include their ends. Type 6 and type 15 pass. Types below 1, 7 through 14 and
        // above 25 return null.
        if (magic != null && (magic.type >= 1 && magic.type <= 6 || magic.type >= 15 && magic.type <= 25)) {
            return magic;
        }
        return null;
    }

    /**
     * Appends "+n" when this manager has stacked items. A name "Sword" with three stacked entries
     * becomes "Sword+3". A null manager gives the plain name.
     */
    static String getDisplayName(ItemManager itemManager, int detailId, GameScreen gameScreen) {
        ItemDetail detail = itemTypes[detailId / itemsPerType].findDetail(detailId);
        String detail2 = detail.name;
        if (itemManager != null && itemManager.stackedItems.size() > 0) {
            detail2 = new StringBuffer(String.valueOf(detail2)).append("+").append(itemManager.stackedItems.size()).toString();
        }
        return detail2;
    }

    /**
     * Gives the same result as getItemName; both return the detail's name with no stack suffix.
     */
    static String getName(int detailId, GameScreen gameScreen) {
        ItemDetail detail = itemTypes[detailId / itemsPerType].findDetail(detailId);
        return detail.name;
    }

    static String getItemName(int detailId, GameScreen gameScreen) {
        ItemDetail detail = itemTypes[detailId / itemsPerType].findDetail(detailId);
        return detail.name;
    }

    /**
     * Builds a text in which '&' separates entries. It has three shapes: an attribute list for
     * equippable categories or stones, an effect line plus note for other items with magic, and
     * the note alone otherwise.
     */
    static String getDescription(ItemManager itemManager, int detailId, GameScreen gameScreen) {
        ItemHelper queryHelper = new ItemHelper(gameScreen);
        String description = "";
        ItemDetail detail = itemTypes[detailId / itemsPerType].findDetail(detailId);
        StatusEffect magicEffect = getMagic(itemManager, detailId, gameScreen);
        // The category flag and the detail's stone flag can each select the attribute layout.
        if (itemTypes[detailId / itemsPerType].equippable || detail.stone) {
            // The attribute array comes from ItemHelper, which gets the manager, so stacked state
            // can affect the values.
            int[] attrValues = queryHelper.fetchAttributes(itemManager, detailId);
            if (detail.stone) {
                // Stones start with a fixed heading line, followed by '&'.
                description = new StringBuffer(String.valueOf(description)).append("强化后能增加装备如下属性：&").toString();
            }
            if (magicEffect != null) {
                description = new StringBuffer(String.valueOf(description)).append(StatusEffect.describe(magicEffect)).append("&").toString();
            }
            int attrCount = 0;
            int displayed = 0;
            // Each non-zero attribute becomes "#" + label + "/$" + sign + absolute value + "/".
            // Attributes that are zero are left out.
            if (attrValues[0] != 0) {
                attrCount++;
                int v = attrValues[0];
                description = new StringBuffer(String.valueOf(description)).append("#").append(ItemHelper.attrLabel(0)).append("/$").append(v > 0 ? "+" : "-").append(Math.abs(v)).append("/").toString();
                description = new StringBuffer(String.valueOf(description)).append(" ").toString();
            }
            if (attrValues[1] != 0) {
                // Attributes are laid out two per segment. A '&' follows when the running count
                // turns even, and a space follows when it is odd. For [5,0,-3,0,0,2] the text is
                // "#L0/$+5/ #L2/$-3/&#L5/$+2/ ".
                attrCount++;
                int v = attrValues[1];
                description = new StringBuffer(String.valueOf(description)).append("#").append(ItemHelper.attrLabel(1)).append("/$").append(v > 0 ? "+" : "-").append(Math.abs(v)).append("/").toString();
                if (attrCount % 2 == 0) {
                    description = new StringBuffer(String.valueOf(description)).append("&").toString();
                } else {
                    description = new StringBuffer(String.valueOf(description)).append(" ").toString();
                }
            }
            if (attrValues[2] != 0) {
                attrCount++;
                int v = attrValues[2];
                description = new StringBuffer(String.valueOf(description)).append("#").append(ItemHelper.attrLabel(2)).append("/$").append(v > 0 ? "+" : "-").append(Math.abs(v)).append("/").toString();
                if (attrCount % 2 == 0) {
                    description = new StringBuffer(String.valueOf(description)).append("&").toString();
                } else {
                    description = new StringBuffer(String.valueOf(description)).append(" ").toString();
                }
            }
            if (attrValues[3] != 0) {
                attrCount++;
                int v = attrValues[3];
                description = new StringBuffer(String.valueOf(description)).append("#").append(ItemHelper.attrLabel(3)).append("/$").append(v > 0 ? "+" : "-").append(Math.abs(v)).append("/").toString();
                if (attrCount % 2 == 0) {
                    description = new StringBuffer(String.valueOf(description)).append("&").toString();
                } else {
                    description = new StringBuffer(String.valueOf(description)).append(" ").toString();
                }
            }
            if (attrValues[4] != 0) {
                attrCount++;
                int v = attrValues[4];
                description = new StringBuffer(String.valueOf(description)).append("#").append(ItemHelper.attrLabel(4)).append("/$").append(v > 0 ? "+" : "-").append(Math.abs(v)).append("/").toString();
                if (attrCount % 2 == 0) {
                    description = new StringBuffer(String.valueOf(description)).append("&").toString();
                } else {
                    description = new StringBuffer(String.valueOf(description)).append(" ").toString();
                }
            }
            if (attrValues[5] != 0) {
                attrCount++;
                int v = attrValues[5];
                description = new StringBuffer(String.valueOf(description)).append("#").append(ItemHelper.attrLabel(5)).append("/$").append(v > 0 ? "+" : "-").append(Math.abs(v)).append("/").toString();
                if (attrCount % 2 == 0) {
                    description = new StringBuffer(String.valueOf(description)).append("&").toString();
                } else {
                    description = new StringBuffer(String.valueOf(description)).append(" ").toString();
                }
            }
            // The item note is appended after a '&' whatever the attribute count.
            if (attrCount % 2 == 0) {
                description = new StringBuffer(String.valueOf(description)).append("&").append(ItemHelper.itemNote(detailId)).toString();
            } else {
                description = new StringBuffer(String.valueOf(description)).append("&").append(ItemHelper.itemNote(detailId)).toString();
            }
        } else if (magicEffect != null) {
            description = new StringBuffer(String.valueOf(description)).append(StatusEffect.describe(magicEffect)).append("&").toString();
            description = new StringBuffer(String.valueOf(description)).append(ItemHelper.itemNote(detailId)).toString();
        } else {
            // The whole description is the note alone here, so it can be empty or null.
            description = ItemHelper.itemNote(detailId);
        }
        // Falls back to the display name, including any "+n" suffix, when the built text is null
        // or empty.
        if (description == null || description.equals("")) {
            description = getDisplayName(itemManager, detailId, gameScreen);
        }
        return description;
    }

    final int getStackCount() {
        return this.stackedItems.size();
    }

    /**
     * tier is a category index. Category 1 picks among all of its details; any other category
     * first narrows its ids to one value band chosen by slot.
     */
    static int pickRandomValue(int tier, int slot, Random rng, GameScreen screen) {
        ItemHelper lootHelper = new ItemHelper(screen);
        int[] ids = null;
        switch (tier) {
            case 1:
                ids = getDetailIds(1);
                break;
            default:
                ids = getDetailIds(tier);
                // loValue starts at 9999, so if every value in the tier is above 9999, loValue
                // stays at 9999.
                int loValue = 9999;
                int hiValue = 0;
                for (int i = 0; i < ids.length; i++) {
                    int v = lootHelper.getValue(ids[i]);
                    if (v < loValue) {
                        loValue = v;
                    }
                    if (v >= hiValue) {
                        hiValue = v;
                    }
                }
                // The value range of the tier is cut into five bands, and slot picks one. For
                // example lo 100 and hi 600 give a step of 100, and slot 2 keeps values 300
                // through 400. Both bounds are inclusive, so a value on a boundary belongs to two
                // bands. If a band holds no values, the pick is made from the whole tier.
                int range = hiValue - loValue;
                // Integer division. With lo 10 and hi 13 the step is 0, so every slot's band is
                // the single value 10.
                int step = range / 5;
                int minBound = loValue + slot * step;
                int maxBound = loValue + (slot + 1) * step;
                Vector eligible = new Vector();
                for (int i = 0; i < ids.length; i++) {
                    int v = lootHelper.getValue(ids[i]);
                    if (v >= minBound && v <= maxBound) {
                        // Ids are held as strings in the Vector and parsed back into ints below.
                        eligible.addElement(new StringBuffer().append(ids[i]).toString());
                    }
                }
                if (eligible.size() == 0) {
                    // An empty band keeps the whole tier's ids as the choice.
                    break;
                }
                ids = new int[eligible.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Integer.parseInt((String) eligible.elementAt(i));
                }
                eligible.removeAllElements();
                break;
        }
        // Picks one entry using Util.randomInt with the array length as its bound.
        return ids[Util.randomInt(rng, ids.length)];
    }

    /**
     * Reads the stone flag of the detail itself, not a flag of its category.
     */
    static boolean isStone(int detailId, GameScreen screen) {
        ItemType itemType = itemTypes[detailId / itemsPerType];
        ItemDetail itemDetail = itemType.findDetail(detailId);
        return itemDetail.stone;
    }

    /**
     * A category-level flag; only the category index is computed, and no detail lookup takes
     * place.
     */
    static boolean isEquippable(int detailId, GameScreen screen) {
        ItemType itemType = ItemManager.itemTypes[detailId / itemsPerType];
        return itemType.equippable;
    }

    /**
     * -1 returns a fixed label meaning all categories, and never touches itemTypes; other values
     * index the table directly.
     */
    static String getTypeName(int categoryIndex) {
        if (categoryIndex == -1) {
            return "所有武器";
        }
        ItemType itemType = itemTypes[categoryIndex];
        return itemType.name;
    }

    /**
     * Integer division, so 250 gives 2 and 99 gives 0.
     */
    static int getItemTypeIndex(int detailId, GameScreen screen) {
        return detailId / itemsPerType;
    }

    /**
     * Applies the manager's effectType to the unit. Each heal is computed as maxHp/10 first and
     * then scaled, so it is rounded down to a tenth. Only a non-empty message is shown.
     */
    static void applyEffect(ItemManager itemManager, GameScreen gameScreen, BattleUnit battleUnit) {
        String message = "";
        switch (itemManager.effectType) {
            case 400:
                // With maxHp 95, 95/10 is 9 and 9*3 gives 27. The clamp after this keeps hp at or
                // below maxHp.
                battleUnit.hp += battleUnit.maxHp / 10 * 3;
                if (battleUnit.hp > battleUnit.maxHp) {
                    battleUnit.hp = battleUnit.maxHp;
                }
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("体力恢复了30%").toString();
                break;

            case 401:
                battleUnit.hp += battleUnit.maxHp / 10 * 5;
                if (battleUnit.hp > battleUnit.maxHp) {
                    battleUnit.hp = battleUnit.maxHp;
                }
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("体力恢复了50%").toString();
                break;

            case 402:
                // Shifting left by 3 multiplies by 8, so maxHp 95 adds 72.
                battleUnit.hp += (battleUnit.maxHp / 10) << 3;
                if (battleUnit.hp > battleUnit.maxHp) {
                    battleUnit.hp = battleUnit.maxHp;
                }
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("体力恢复了80%").toString();
                break;

            case 403:
                // Mana uses the same tenths arithmetic against manaMax, with the same clamp.
                battleUnit.mana += battleUnit.manaMax / 10 * 3;
                if (battleUnit.mana > battleUnit.manaMax) {
                    battleUnit.mana = battleUnit.manaMax;
                }
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("内力恢复30%").toString();
                break;

            case 404:
                battleUnit.mana += battleUnit.manaMax / 10 * 5;
                if (battleUnit.mana > battleUnit.manaMax) {
                    battleUnit.mana = battleUnit.manaMax;
                }
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("内力恢复50%").toString();
                break;

            case 405:
                battleUnit.mana += (battleUnit.manaMax / 10) << 3;
                if (battleUnit.mana > battleUnit.manaMax) {
                    battleUnit.mana = battleUnit.manaMax;
                }
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("内力恢复80%").toString();
                break;

            // Sets alive, refills both pools and clears the aura and status effects.
            case 406:
                battleUnit.alive = true;
                battleUnit.hp = battleUnit.maxHp;
                battleUnit.mana = battleUnit.manaMax;
                battleUnit.auraEffect = null;
                battleUnit.statusEffect = null;
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("已经复活").toString();
                break;

            // Only a message is produced; the unit is not changed.
            case GameScreen.KEY_ITEM:
                message = "钥匙无法直接使用";
                break;

            // Refills hp and mana, but unlike the revive case it does not change alive or the
            // effects.
            case 408:
                battleUnit.hp = battleUnit.maxHp;
                battleUnit.mana = battleUnit.manaMax;
                message = new StringBuffer(String.valueOf(gameScreen.getTypeName(battleUnit))).append("内力全部恢复,内力全部回复").toString();
                break;
            // Unhandled types leave message empty, so nothing is shown.
            default:
                break;
        }
        if (!message.equals("")) {
            gameScreen.enterMessage(message, null);
        }
    }

    static boolean isUsable(int detailId, GameScreen screen) {
        ItemType itemType = ItemManager.itemTypes[detailId / itemsPerType];
        return itemType.usable;
    }

    static int getUseCount(int detailId, GameScreen screen) {
        ItemType itemType = itemTypes[detailId / itemsPerType];
        ItemDetail itemDetail = itemType.findDetail(detailId);
        return itemDetail.useCount;
    }

    /**
     * Takes a category index, not a detail id, and keeps only details marked shown, in file order.
     */
    static int[] getVisibleDetailIds(int categoryIndex) {
        Vector visibleIds = new Vector();
        int loop = 0;
        for (loop = 0; loop < itemTypes[categoryIndex].details.length; loop++) {
            if (itemTypes[categoryIndex].details[loop].shown == true) {
                visibleIds.addElement(new StringBuffer().append(itemTypes[categoryIndex].details[loop].id).toString());
            }
        }
        int[] result = new int[visibleIds.size()];
        for (loop = 0; loop < result.length; ++loop) {
            result[loop] = Integer.parseInt((String) visibleIds.elementAt(loop));
        }
        return result;
    }

    /**
     * Takes a category index directly, unlike most lookups here, which take a detail id.
     */
    static int getTypeImageId(int typeIndex, GameScreen screen) {
        ItemType itemType = ItemManager.itemTypes[typeIndex];
        return itemType.imageId;
    }

    /**
     * Delegates to ItemHelper.getValue, which pickRandomValue also uses to build its value bands.
     */
    static int getValue(int detailId, GameScreen screen) {
        ItemHelper queryHelper = new ItemHelper(screen);
        return queryHelper.getValue(detailId);
    }

    /**
     * Returns category ids, not detail ids, for categories that are equippable but not wearable,
     * in table order.
     */
    static int[] getEquippableIds() {
        Vector equippableIds = new Vector();
        for (int i = 0; i < itemTypes.length; i++) {
            if (itemTypes[i].equippable && !itemTypes[i].wearable) {
                equippableIds.addElement(new StringBuffer().append(itemTypes[i].id).toString());
            }
        }
        int[] result = new int[equippableIds.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = Integer.parseInt((String) equippableIds.elementAt(j));
        }
        return result;
    }

    /**
     * Returns every detail id of the category in file order, including hidden ones.
     */
    static int[] getDetailIds(int categoryIndex) {
        int[] result = new int[itemTypes[categoryIndex].details.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = itemTypes[categoryIndex].details[i].id;
        }
        return result;
    }

    static boolean isWearable(int detailId, GameScreen screen) {
        int categoryIndex = ItemManager.getItemTypeIndex(detailId, screen);
        return itemTypes[categoryIndex].wearable;
    }

    /**
     * Delegates to ItemHelper.getStock with a fresh helper.
     */
    static int getStock(int detailId, GameScreen screen) {
        ItemHelper queryHelper = new ItemHelper(screen);
        return queryHelper.getStock(detailId);
    }

    // detail ids are grouped by item type in blocks of this size
    static int itemsPerType = 100;
    /**
     * Starts at 100, but loadItemTypes sets it to 50 once the header has been parsed.
     */
    static int onePrice = 100;
}
