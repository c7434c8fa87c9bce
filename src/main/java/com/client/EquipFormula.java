package com.client;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 道具资源读取
 * inventory[i][0]为道具ID（空格子为-1），inventory[i][1]为数量，数量上限为99
 */
public final class EquipFormula {
    
    private static int[] itemIds;
    public static String[] itemNames;			// 名称
    private static byte[] itemTypes;			// 种类
    private static byte[] itemSubtypes;		// 使用职业范围，值为关联的职业kind，-1表示不限
    private static int[] attackBonuses;		// 攻击加成
    private static int[] commonBonuses;		// 防御与敏捷加成
    private static int[] evasionBonuses;		// 闪避加成
    private static int[] critBonuses;			// 暴击加成
    private static int[] healthBonuses;		// 血上限加成，也是升级所需材料数
    private static int[] manaBonuses;			// 气上限加成
    private static int[] healAmounts;			// 回复量
    private static int[] mpRestores;			// 回气量
    private static int[] prices;				// 价格
    private static int[] upgradeMaterials;		// 升级所需材料
    private static int[] upgradeCultivations;	// 升级所需修为
    private static String[] itemDescriptions;	// 描述文字
    
    private static int itemCount;
    
    private static int gold = 0;
    
    public static short[][] inventory; // 道具格子对象
    
    /**
     * 读取道具文件
     */
    public static void init() {
        // Each record is read field by field in the order below. Changing that order breaks the
        // file layout.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/items.tbd"));
            
            itemCount = dis.readInt();
            itemIds = new int[itemCount];
            itemNames = new String[itemCount];
            itemTypes = new byte[itemCount];
            itemSubtypes = new byte[itemCount];
            attackBonuses = new int[itemCount];
            commonBonuses = new int[itemCount];
            evasionBonuses = new int[itemCount];
            critBonuses = new int[itemCount];
            healthBonuses = new int[itemCount];
            manaBonuses = new int[itemCount];
            healAmounts = new int[itemCount];
            mpRestores = new int[itemCount];
            prices = new int[itemCount];
            upgradeMaterials = new int[itemCount];
            upgradeCultivations = new int[itemCount];
            itemDescriptions = new String[itemCount];
            
            for (int i = 0; i < itemCount; i++) {
                itemIds[i] = dis.readInt();			// 物品Id
                itemNames[i] = dis.readUTF();		// 物品名
                itemTypes[i] = dis.readByte();		// 物品种类
                itemSubtypes[i] = dis.readByte();	// 使用职业
                attackBonuses[i] = dis.readInt();	// 攻击加成
                commonBonuses[i] = dis.readInt();	// 防御与敏捷加成
                evasionBonuses[i] = dis.readInt();	// 闪避加成
                critBonuses[i] = dis.readInt();		// 暴击加成
                healthBonuses[i] = dis.readInt();	// 血上限加成
                manaBonuses[i] = dis.readInt();		// 气上限加成
                healAmounts[i] = dis.readInt();		// 回复量
                mpRestores[i] = dis.readInt();		// 回气量
                prices[i] = dis.readInt();			// 价格
                upgradeMaterials[i] = dis.readInt();	// 升级所需材料
                upgradeCultivations[i] = dis.readInt();// 升级所需修为
                itemDescriptions[i] = dis.readUTF();// 物品描述
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
    /**
     * 初始化道具格子
     */
    public static void reset() {
        // The grid has one slot per item definition. Each slot is {id, count}, and -1 marks an
        // empty slot.
        gold = 0;
        inventory = new short[itemCount][2];
        for (int i = 0; i < inventory.length; i++) {
            inventory[i][0] = -1;
            inventory[i][1] = 0;
        }
    }
    
    /**
     * 通过道具ID得到道具名称（无道具时为“无”）
     */
    public static String getName(int itemId) {
        // Only -1 and below are treated as no item. An id of itemCount or above throws.
        return itemId > -1 ? itemNames[itemId] : "无";
    }
    
    /**
     * 通过道具ID得到描述文字
     */
    public static String getDescription(int itemId) {
        // Unlike the other getters, this one range-checks both ends and returns null outside the
        // range.
        return itemId > -1 && itemId < itemCount ? itemDescriptions[itemId] : null;
    }
    
    /**
     * 通过道具ID得到血上限加成
     */
    public static int healthBonus(int itemId) {
        // Only exactly -1 means no item here, so other negative ids throw.
        return itemId != -1 ? healthBonuses[itemId] : 0;
    }

    /**
     * 通过道具ID得到气上限加成
     */
    public static int manaBonus(int itemId) {
        return itemId != -1 ? manaBonuses[itemId] : 0;
    }
    
    /**
     * 通过道具ID得到攻击加成
     */
    public static int attackBonus(int itemId) {
        return itemId != -1 ? attackBonuses[itemId] : 0;
    }
    
    /**
     * 通过道具ID得到防御与敏捷加成
     */
    public static int commonBonus(int itemId) {
        return itemId != -1 ? commonBonuses[itemId] : 0;
    }

    public static int evasionBonus(int itemId) {
        return itemId != -1 ? evasionBonuses[itemId] : 0;
    }
    
    /**
     * 通过道具ID得到暴击加成
     */
    public static int critBonus(int itemId) {
        return itemId != -1 ? critBonuses[itemId] : 0;
    }
    
    /**
     * 通过道具ID得到回气量（无道具时为0）
     */
    public static int getMpRestore(short itemId) {
        return itemId > -1 ? mpRestores[itemId] : 0;
    }
    
    /**
     * 通过道具ID得到回复量
     */
    public static int getHealAmount(short itemId) {
        return itemId > -1 ? healAmounts[itemId] : 0;
    }

    /**
     * 通过道具ID得到道具种类
     */
    public static int getType(int itemId) {
        // There is no check for -1, so an empty slot must be filtered out before calling.
        return itemTypes[itemId];
    }

    /**
     * 通过道具ID和职业ID得到是否可以使用
     */
    public static boolean canUseBy(int itemId, int kind) {
        // A subtype of -1 means any kind can use the item.
        if (itemSubtypes[itemId] == -1 || itemSubtypes[itemId] == kind) {
            return true;
        }
        return false;
    }

    /**
     * 按种类值分组：小于10为0，10~19为1，其余为2；无道具为-1
     */
    public static int getCategory(int itemId) {
        if (itemId > -1) {
            if (itemTypes[itemId] < 10) {
                return 0;
            } else if (itemTypes[itemId] > 9 && itemTypes[itemId] < 20) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return -1; // 无道具
        }
    }

    /**
     * 对应道具种类有多少
     */
    public static int countCategory(int category) {
        int count = 0;
        for (int i = 0; i < inventory.length; i++) {
            // Slots with a count of 0 are skipped even if they still hold an id. A category of -1
            // counts every item.
            if (inventory[i][0] > -1 && inventory[i][1] > 0) {
                if (getCategory(inventory[i][0]) == category || category == -1)
                    count++;
            }
        }
        return count;
    }

    public static int countItemsOfType(int type, int kind) {
        int count = 0;

        for (int currentSlot = 0; currentSlot < inventory.length; currentSlot++) {
            if (inventory[currentSlot][0] > -1) {
                if (itemTypes[inventory[currentSlot][0]] == type) {
                    if (canUseBy(inventory[currentSlot][0], kind)) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * 对应道具拥有多少
     */
    public static int getQuantity(int itemId) {
        // Returns the count in the first slot holding the given item id.
        if (itemId != -1) {
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i][0] == itemId) {
                    return inventory[i][1];
                }
            }
        } else {
            return 0;
        }
        return 0;
    }

    /**
     * 添加到背包
     */
    public static void addItem(short itemId, short number) {
        boolean isNew = true;
        // Only ids of defined items are stored. A new item is stored only if slot 0 is empty.
        // Because sorting puts -1 slots first, slot 0 is empty whenever any slot is.
        if (itemId > -1 && itemId < itemCount) {
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i][0] == itemId) {
                    inventory[i][1] += number;
                    // Stacks are capped at 99. For example, 95 plus 10 gives 99.
                    if (inventory[i][1] > 99)
                        inventory[i][1] = 99;
                    isNew = false;
                    break;
                }
            }
            if (inventory[0][0] == -1 && isNew) {
                inventory[0][0] = itemId;
                inventory[0][1] = number;
            }
        }
        sortInventory();
    }

    /**
     * 道具排序
     */
    public static void sortInventory() {
        for (int i = 0; i < inventory.length; i++) {
            // Slots emptied to a count of 0 or less are cleared first, so that they sort to the
            // front as -1.
            if (inventory[i][1] <= 0) {
                inventory[i][0] = -1;
                inventory[i][1] = 0;
            }
        }
        // This sorts ascending by id in place by swapping row arrays. Empty -1 slots end up first.
        for (int i = 0; i < inventory.length - 1; i++)
            for (int j = i + 1; j < inventory.length; j++)
                if (inventory[i][0] > inventory[j][0]) {
                    short[] temp = inventory[i];
                    inventory[i] = inventory[j];
                    inventory[j] = temp;
                }
    }

    /**
     * 查找与类型匹配的第index个插槽
     */
    public static int findSlotOfType(short[][] inventory, int index, int kind, int type) {
        int total = 0;

        // Returns the slot position of the index-th usable item of this type, counting from 0.
        if (index == -1)
            return -1;

        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][0] != -1) {
                if (canUseBy(inventory[i][0], kind)) {
                    if (itemTypes[inventory[i][0]] == type) {
                        if (total == index) {
                            return i;
                        } else {
                            total++;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * 查找与类型匹配的道具ID
     */
    public static short findItemAt(short[][] inventory, int index, int category, boolean allItems, int kind) {
        short found = 0;

        for (int i = 0; i < inventory.length; i++) {
            // In allItems mode, found counts the slots before the first match. The result is then
            // the id at index slots past that match.
            if (allItems) {
                if (inventory[i][0] != -1) {
                    if (category == getCategory(inventory[i][0]) || category == -1) {
                        break;
                    }
                }
                found++;
            } else {
                if (inventory[i][0] > -1) {
                    if (category == itemTypes[inventory[i][0]] || category == -1) {
                        if (canUseBy(inventory[i][0], kind)) {
                            if (index == found) {
                                return inventory[i][0];
                            }
                            found++;
                        }
                    }
                }
            }
        }
        // In allItems mode, falls back to -1 when index plus found reaches past the end of the grid.
        // Otherwise fewer than index + 1 slots matched, so the result is -1.
        if (allItems && index + found < itemCount)
            return inventory[index + found][0];
        return -1;
    }

    public static int itemPrice(int itemId) {
        return itemId != -1 ? prices[itemId] : 0;
    }

    public static int upgradeMaterial(int itemId) {
        return itemId != -1 ? upgradeMaterials[itemId] : -1;
    }

    public static int upgradeCultivation(int itemId) {
        return itemId != -1 ? upgradeCultivations[itemId] : 0;
    }

    public static int getGold() {
        return gold;
    }

    public static void setGold(int value) {
        gold = value;
    }

    public static boolean addGold(int amount) {
        // A negative amount spends gold and a positive amount adds it. Spending more than is held
        // returns false. The total is capped at 999999.
        if (gold < -amount) {
            return false;
        } else {
            gold += amount;
            if (gold > 999999) gold = 999999;
            return true;
        }
    }

    /**
     * 获取物品索引
     */
    public static short weaponType(short itemId) {
        // Maps -1 to 0 and otherwise subtracts 68. For example, 70 gives 2.
        return itemId == -1 ? 0 : (short)(itemId - 68);
    }
}
