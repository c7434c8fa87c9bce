/*
 * A battle participant on top of SpriteAnimator. It keeps a stats array filled from static
 * per-type tables, item slots, four equipment ids, turn-based status and buff timers, and an
 * energy pool of up to 100 for skill costs. Construction runs initStats and then clearStatuses,
 * and levelUp later rebuilds maximum values from per-level coefficients. Derived values such as
 * evasion, attack and maximum health add EquipFormula bonuses for every equipment entry. A caller
 * steps the animation with advanceAnimation each tick, which can chain actions from a byte script,
 * and ages timers with tickStatuses once per turn.
 */
package com.client;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedImage;
import unnamed.GfxUtil;

public final class Combatant extends SpriteAnimator {

    /**
     * These static tables must be filled before any Combatant is built. imageNames, animNames and
     * names are read by spriteId; the other tables are read by type.
     */
    public static String[] imageNames;
    public static String[] animNames;
    public static String[] names;
    public static int[] baseHealthTable;
    public static int[] baseManaTable;
    public static short[][] skillTable;
    /**
     * initStats reads entries 0 through 17 of a row, so each row needs at least 18 values: entry 0
     * is the starting level and the rest go into stats 1 to 19.
     */
    public static int[][] statTable;

    /**
     * Chooses how advanceAnimation steps frames: 0, 4, 5 and 9 loop; 1, 2, 3, 6 and 7 stop on the
     * last frame and set looping; 8 and 10 move on through the script; any other value leaves the
     * frame unchanged.
     */
    byte animMode;

    /**
     * Index 1 is current health and 2 its base maximum, 5 current mana and 6 its base maximum; 20
     * is the level, 21 experience, 22 and 23 the current and next thresholds, 24 cultivation, and
     * 25 and 26 the charge and its cap.
     */
    public int[] stats;

    /**
     * Each row is an id, taken from SkillTable.frameTable, and a count that starts at 0.
     */
    public short[][] slots;

    /**
     * Entry 3 selects the weapon through getWeaponId; every entry adds its bonus in the stat
     * getters.
     */
    public short[] equipment;

    public boolean active;

    /**
     * Entries 0 and 1 scale evasion, entry 1 also doubles attack, entry 2 times the pending skill
     * and entry 3 is set by applyItemBonus.
     */
    public boolean[] statusActive;

    private int[] statusTimers;

    /**
     * While active, the shield value is added to the length of each buff set afterwards.
     */
    private boolean[] shieldActive;

    private int[] shieldValues;

    public boolean[] buffActive;

    private int[] buffTimers;
    private int scriptIndex;
    private byte[] script;
    private int baseHealth;
    private int baseMana;
    private short[] skillPool;
    /**
     * lastCost remembers the latest charge, so that settleCost(false) can refund it.
     */
    private int energy;
    private int lastCost;
    private int pendingSkill;

    /**
     * The flag arrays are allocated before initStats because clearStatuses sizes the timer arrays
     * from them.
     */
    public Combatant(int type, int x, int y, boolean clone) {
        super(type);
        this.animMode = 0;
        this.stats = new int[27];
        this.equipment = new short[]{0, 0, 60, -1};
        this.statusActive = new boolean[4];
        this.shieldActive = new boolean[1];
        this.buffActive = new boolean[3];
        // -1 means no script step is in progress; setScript raises it to at least 0.
        this.scriptIndex = -1;
        this.script = null;
        this.initAt(x, y, false);
        this.initStats(type);
        this.baseHealth = baseHealthTable[type];
        this.baseMana = baseManaTable[type];
        this.skillPool = skillTable[type];
        this.energy = 100;
    }

    /**
     * This constructor loads no sprite and leaves baseHealth, baseMana and energy at 0 and
     * skillPool null, so pickRandomSkill returns -1 until these are set elsewhere; initAt restores
     * only the sprite and the energy.
     */
    public Combatant(int type) {
        super(type);
        this.animMode = 0;
        this.stats = new int[27];
        this.equipment = new short[]{0, 0, 60, -1};
        this.statusActive = new boolean[4];
        this.shieldActive = new boolean[1];
        this.buffActive = new boolean[3];
        this.scriptIndex = -1;
        this.script = null;
        this.initStats(type);
    }

    /**
     * Loads the sprite assets for spriteId, places the combatant and refills energy to 100.
     */
    public final void initAt(int x, int y, boolean clone) {
        this.hasSprite = true;
        this.load(imageNames[this.spriteId], animNames[this.spriteId]);
        this.setPosition(x, y);
        this.energy = 100;
    }

    /**
     * Resetting action, frame and timer means the next loaded sprite starts from action 0, frame
     * 0.
     */
    final void release() {
        if (this.sprite != null) {
            AnimatedImage animatedImage;
            (animatedImage = this.sprite).images = null;
            this.sprite = null;
        }
        this.action = 0;
        this.frame = 0;
        this.frameTimer = 0;
    }

    public final void setScript(byte[] newScript) {
        this.script = newScript;
        if (this.sprite != null) {
            // A previous positive index is kept, so a new script resumes at that position and must
            // be at least that long.
            this.scriptIndex = this.scriptIndex <= 0 ? 0 : this.scriptIndex;
            this.action = this.script[this.scriptIndex];
            this.frame = 0;
            this.frameTimer = 0;
            this.looping = false;
        }
    }

    /**
     * Clearing looping lets a one-shot mode play again from frame 0.
     */
    public final void setAnimation(byte id) {
        if (this.sprite != null) {
            this.action = id;
            this.frame = 0;
            this.frameTimer = 0;
            this.looping = false;
        }
    }

    public final void draw(Graphics graphics) {
        super.draw(graphics, this.posX, this.posY);
    }

    // Steps the current action; one-shot modes mark the animation as finished on their last frame.
    public final void advanceAnimation() {
        // The sprite must be loaded, and action must index one of its sequences.
        final int frameCount = this.sprite.sequences[this.action].length;
        switch (this.animMode) {
            case 0:
            case 4:
            case 5:
            case 9: {
                // Each frame is held for two calls: the first raises the timer from 0 to 1, the
                // second resets it and advances, so a four-frame loop takes 8 calls.
                if (this.frameTimer < 1) {
                    ++this.frameTimer;
                    return;
                }
                this.frameTimer = 0;
                this.frame = ((this.frame >= frameCount - 1) ? 0 : ++this.frame);
                return;
            }
            case 1: {
                if (this.frame < frameCount - 1) {
                    if (this.frameTimer < 1) {
                        ++this.frameTimer;
                        return;
                    }
                    this.frameTimer = 0;
                    ++this.frame;
                    return;
                }
                break;
            }
            case 2:
            case 3: {
                if (this.frame < frameCount - 1) {
                    if (this.frameTimer < 1) {
                        ++this.frameTimer;
                        return;
                    }
                    this.frameTimer = 0;
                    ++this.frame;
                    return;
                }
                else {
                    this.looping = true;
                }
                break;
            }
            case 6:
            case 7: {
                if (this.frame < frameCount - 1) {
                    if (this.frameTimer < 1) {
                        ++this.frameTimer;
                        return;
                    }
                    this.frameTimer = 0;
                    ++this.frame;
                    return;
                }
                this.looping = true;
                break;
            }
            case 8:
            case 10: {
                if (this.frame < frameCount - 1) {
                    if (this.frameTimer < 1) {
                        ++this.frameTimer;
                        return;
                    }
                    this.frameTimer = 0;
                    ++this.frame;
                    return;
                }
                else if (this.script != null) {
                    if (this.scriptIndex >= this.script.length - 1) {
                        this.script = null;
                        this.looping = true;
                        this.scriptIndex = -1;
                        return;
                    }
                    ++this.scriptIndex;
                    this.setAnimation(this.script[this.scriptIndex]);
                    return;
                }
                else {
                    this.scriptIndex = -1;
                    break;
                }
            }
            default:
                return;
        }
        // Common exit for one-shot modes that reached their last frame.
        this.looping = true;
    }

    public final void setPosition(int x, int y) {
        // The position is kept in posX and posY, which draw passes on as coordinates.
        this.posX = x;
        this.posY = y;
    }

    /**
     * Moves only while frameTimer is 1, which under the two-call pacing of advanceAnimation is
     * every other tick.
     */
    public final void shift(int dx, int dy) {
        if (this.frameTimer >= 1) {
            this.posX += dx;
            this.posY += dy;
        }
    }

    private void initStats(final int type) {
        // names is indexed by spriteId, while statTable and frameTable are indexed by
        // type.
        this.name = names[this.spriteId];
        this.active = true;
        this.stats[20] = 1;
        this.stats[21] = 0;
        // The first threshold is that of the table's starting level, set on the next line.
        this.stats[23] = expForLevel(statTable[type][0]);
        this.stats[20] = statTable[type][0];
        // Current and maximum health start equal; mana does the same two lines below.
        this.stats[1] = this.stats[2] = statTable[type][1];
        this.stats[3] = statTable[type][2];
        this.stats[4] = statTable[type][3];
        this.stats[5] = this.stats[6] = statTable[type][4];
        this.stats[7] = statTable[type][5];
        this.stats[8] = statTable[type][6];
        this.stats[9] = statTable[type][7];
        this.stats[10] = statTable[type][8];
        this.stats[11] = statTable[type][9];
        this.stats[12] = statTable[type][10];
        this.stats[13] = statTable[type][11];
        this.stats[14] = statTable[type][12];
        this.stats[15] = statTable[type][13];
        this.stats[16] = statTable[type][14];
        this.stats[17] = statTable[type][15];
        this.stats[18] = statTable[type][16];
        this.stats[19] = statTable[type][17];
        this.stats[25] = 0;
        // Charge starts empty with a cap of 300, which addCharge enforces.
        this.stats[26] = 300;
        // One slot per entry of this type's frameTable row; counts stay 0, so
        // countAvailableItems(false) returns 0 until counts are given.
        this.slots = new short[SkillTable.frameTable[type].length][2];
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i][0] = SkillTable.frameTable[type][i];
        }
        this.clearStatuses();
    }

    public final void clearStatuses() {
        // The fresh timer arrays start at zero and match the flag arrays in length.
        this.statusTimers = new int[this.statusActive.length];
        this.shieldValues = new int[this.shieldActive.length];
        this.buffTimers = new int[this.buffActive.length];
        for (int i = 0; i < this.statusActive.length; ++i) {
            this.statusActive[i] = false;
        }
        this.pendingSkill = 0;
        for (int j = 0; j < this.shieldActive.length; ++j) {
            this.shieldActive[j] = false;
        }
        for (int k = 0; k < this.buffActive.length; ++k) {
            this.buffActive[k] = false;
        }
    }

    // Levels up as often as the gained experience passes the next threshold.
    private int carryExperience(final int amount) {
        int total;
        if ((total = this.stats[21] + amount) >= this.stats[23]) {
            int rest = total - this.stats[23];
            this.levelUp();
            return this.carryExperience(rest);
        }
        return total;
    }

    public final boolean addExperience(final int amount) {
        // The total is checked before carryExperience runs, because that call changes stats[21].
        final int total = amount + this.stats[21];
        boolean leveled;
        if (total >= this.stats[23]) {
            leveled = true;
        }
        else {
            leveled = false;
        }
        this.stats[21] = this.carryExperience(amount);
        return leveled;
    }

    public final void levelUp() {
        this.stats[20]++;
        // The base maximum is coefficient times level plus offset; with stats[3] = 10 and stats[4]
        // = 50, level 3 gives 80.
        this.stats[2] = this.stats[3] * this.stats[20] + this.stats[4];
        this.stats[6] = this.stats[7] * this.stats[20] + this.stats[8];
        // Current health and mana refill to maximums that include equipment bonuses.
        this.stats[1] = this.getMaxHealth();
        this.stats[5] = this.getMaxMana();
        this.stats[9] = this.stats[10] * this.stats[20] + this.stats[11];
        this.stats[12] = this.stats[13] * this.stats[20] + this.stats[14];
        this.stats[15] = this.stats[16] * this.stats[20] + this.stats[17];
        // stats[22] keeps the threshold of the level just reached.
        this.stats[21] = this.stats[22] = this.stats[23];
        this.stats[23] = expForLevel(this.stats[20]);
    }

    private static int expForLevel(final int level) {
        // Integer division truncates: level 1 gives 0 + 150 = 150, level 2 gives 108 / 20 = 5 plus
        // 300 = 305, level 3 gives 21 + 450 = 471.
        return level * level * (level + 1) * (level + 1) * 3 / 20 + level * 150;
    }

    public final boolean consumeEnergy(final int skill) {
        final short weapon = this.getWeaponId();
        int cost;
        // A cost of -1 takes all remaining energy and always succeeds. lastCost is set before the
        // check, so it holds the cost even when the spend fails.
        this.lastCost = ((cost = SkillCostTable.costs[weapon][skill]) != -1) ? cost : this.energy;
        if (this.lastCost <= this.energy) {
            this.energy -= this.lastCost;
            return true;
        }
        return false;
    }

    public final void restoreEnergy() {
        this.energy = 100;
        this.lastCost = 0;
    }

    /**
     * Either refills to 100 or refunds lastCost; clearing lastCost makes a second call refund
     * nothing.
     */
    public final void settleCost(final boolean refill) {
        if (refill) {
            this.energy = 100;
        }
        else {
            this.energy += this.lastCost;
        }
        this.lastCost = 0;
    }

    public final boolean isEnergyEmpty() {
        // Only exactly 0 counts, which a -1 cost produces.
        if (this.energy == 0) {
            return true;
        }
        return false;
    }

    public final boolean hasActiveBuff() {
        for (int i = 0; i < this.buffActive.length; ++i) {
            if (this.buffActive[i]) {
                return true;
            }
        }
        return false;
    }

    public final int getMaxHealth() {
        int total = this.stats[2];
        for (int i = 0; i < this.equipment.length; ++i) {
            total += EquipFormula.healthBonus(this.equipment[i]);
        }
        return total;
    }

    public final int getMaxMana() {
        int total = this.stats[6];
        for (int i = 0; i < this.equipment.length; ++i) {
            total += EquipFormula.manaBonus(this.equipment[i]);
        }
        return total;
    }

    /**
     * Only the cap is enforced; a negative amount can push charge below 0.
     */
    public final void addCharge(final int amount) {
        this.stats[25] += amount;
        if (this.stats[25] >= this.stats[26]) {
            this.stats[25] = this.stats[26];
        }
    }

    public final int getSlotHealthBonus(final int slot) {
        return EquipFormula.healthBonus(this.equipment[slot]);
    }

    public final int getEvasion() {
        int total = this.stats[9];
        for (int i = 0; i < this.equipment.length; ++i) {
            total += EquipFormula.evasionBonus(this.equipment[i]);
        }
        // When status 0 or 1 is active, the total is scaled by the percent that SkillTable gives
        // for slot 6, so a total of 40 at 150 becomes 60; slots needs at least seven rows in that
        // case.
        return total * ((!this.statusActive[0] && !this.statusActive[1]) ? 100 : SkillTable.getBaseRange(this.slots[6])) / 100;
    }

    public final int getAttackPower() {
        int total = this.stats[12];
        for (int i = 0; i < this.equipment.length; ++i) {
            total += EquipFormula.attackBonus(this.equipment[i]);
        }
        return (total + 0) * (this.statusActive[1] ? 2 : 1);
    }

    public final int getAgility() {
        // Agility and defense both use the shared commonBonus sum from equipment.
        return this.stats[18] + sumCommonBonus();
    }

    public final int getCritRate() {
        int total = this.stats[19];
        for (int i = 0; i < this.equipment.length; ++i) {
            total += EquipFormula.critBonus(this.equipment[i]);
        }
        return total + 0;
    }

    public final int getDefense() {
        return this.stats[15] + sumCommonBonus();
    }

    public final void addCultivation(final int amount) {
        this.stats[24] += amount;
        // Only the upper bound is enforced, so a negative amount can drive cultivation below 0.
        if (this.stats[24] > 999999) {
            this.stats[24] = 999999;
        }
    }

    public final int calcSkillDamage(final Combatant target, final int slot) {
        // The result is negative, so adjustHp treats it as a reduction: a target with stats[2] =
        // 200 and a percent of 25 yields -50.
        return -target.stats[2] * SkillTable.getBaseRange(this.slots[slot]) / 100;
    }

    public final byte getItemType(final int slot) {
        return SkillTable.getType(this.slots[slot][0]);
    }

    public final boolean isItemUsable(final int slot) {
        return SkillTable.isInstant(this.slots[slot][0]);
    }

    public final boolean isItemEquippable(final int slot) {
        return SkillTable.isPassiveType(this.slots[slot][0]);
    }

    public final boolean isItemDroppable(final int slot) {
        return SkillTable.isSingleAreaType(this.slots[slot][0]);
    }

    public final boolean isItemSellable(final int slot) {
        return SkillTable.isAttackType(this.slots[slot][0]);
    }

    /**
     * Blocked slots are skipped by countAvailableItems and findItemSlot.
     */
    public final boolean isSlotBlocked(final int slot) {
        return SkillTable.isSupportType(this.slots[slot][0]);
    }

    public final int getSlotValue(final int slot) {
        return SkillTable.getBaseCooldown(this.slots[slot]);
    }

    /**
     * Clamps current health to between 0 and getMaxHealth; hp 30 with delta -50 becomes 0.
     */
    public final void adjustHp(final int delta) {
        this.stats[1] += delta;
        if (this.stats[1] < 0) {
            this.stats[1] = 0;
            return;
        }
        if (this.stats[1] > this.getMaxHealth()) {
            this.stats[1] = this.getMaxHealth();
        }
    }

    public final void adjustMp(final int delta) {
        this.stats[5] += delta;
        if (this.stats[5] < 0) {
            this.stats[5] = 0;
            return;
        }
        if (this.stats[5] > this.getMaxMana()) {
            this.stats[5] = this.getMaxMana();
        }
    }

    /**
     * All or nothing: mana is left unchanged when it is short.
     */
    public final boolean trySpendMp(final int amount) {
        if (this.stats[5] >= amount) {
            this.adjustMp(-amount);
            return true;
        }
        return false;
    }

    /**
     * This uses the same filter as findItemSlot, so an index below this count maps to a real slot.
     */
    public final int countAvailableItems(final boolean all) {
        int count = 0;
        if (!all) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i][1] > 0 && !this.isSlotBlocked(i)) {
                    ++count;
                }
            }
            return count;
        }
        return this.slots.length;
    }

    /**
     * Maps the index-th shown slot to its row; with counts 0, 2, 1 and none blocked, index 1 gives
     * row 2. An index out of range returns 0.
     */
    public final int findItemSlot(final int index, final boolean all) {
        int seen = 0;
        if (!all) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.isSlotBlocked(i)) {
                    continue;
                }
                if (this.slots[i][1] <= 0) {
                    continue;
                }
                if (seen == index) {
                    return i;
                }
                ++seen;
            }
            return 0;
        }
        return index;
    }

    /**
     * A value of zero or less turns the shield off and zeroes its value.
     */
    public final void setShield(final int value) {
        if (value > 0) {
            this.shieldActive[0] = true;
            this.shieldValues[0] = value;
        }
        else {
            this.shieldActive[0] = false;
            this.shieldValues[0] = 0;
        }
    }

    public final void applyItemBonus(final int slot) {
        if (slot != -1) {
            this.statusActive[3] = true;
            // The flag was set on the line above, so the existing timer is always added and
            // durations stack.
            this.statusTimers[3] = SkillTable.getBaseCooldown(this.slots[slot]) + (this.statusActive[3] ? this.statusTimers[3] : 0);
        }
        else {
            this.statusActive[3] = false;
            this.statusTimers[3] = 0;
        }
    }

    /**
     * Unlike applyItemBonus, this overwrites any remaining time.
     */
    public final void setEvadeBuff(final int turns) {
        this.statusActive[0] = true;
        this.statusTimers[0] = turns;
    }

    public final void setAttackBuff(final int turns) {
        this.statusActive[1] = true;
        this.statusTimers[1] = turns;
    }

    public final void setBuffOne(final int turns) {
        if (turns > 0) {
            this.buffActive[0] = true;
            // With an active shield of 2, three turns become 5; a turn count of zero or less
            // clears the buff.
            this.buffTimers[0] = turns + (this.shieldActive[0] ? this.shieldValues[0] : 0);
        }
        else {
            this.buffActive[0] = false;
            this.buffTimers[0] = 0;
        }
    }

    public final void setBuffTwo(final int turns) {
        if (turns > 0) {
            this.buffActive[1] = true;
            this.buffTimers[1] = turns + (this.shieldActive[0] ? this.shieldValues[0] : 0);
        }
        else {
            this.buffActive[1] = false;
            this.buffTimers[1] = 0;
        }
    }

    public final void setBuffThree(final int turns) {
        if (turns > 0) {
            this.buffActive[2] = true;
            this.buffTimers[2] = turns + (this.shieldActive[0] ? this.shieldValues[0] : 0);
        }
        else {
            this.buffActive[2] = false;
            this.buffTimers[2] = 0;
        }
    }

    public final int calcBuffedStat() {
        // Buff percents in order 3, 1 and 2 are summed and applied to stats[2]; with buffs 0 and 2
        // and stats[2] = 400 the result is 5% = 20. Any result of 0, even with no buff, becomes 1.
        final int[] buffPercents = {3, 1, 2};
        int percent = 0;
        int result = 0;
        for (int i = 0; i < this.buffActive.length; ++i) {
            if (this.buffActive[i]) {
                percent += buffPercents[i];
            }
        }
        if ((result = this.stats[2] * percent / 100) == 0) {
            result = 1;
        }
        return result;
    }

    private int sumCommonBonus() {
        int total = 0;
        for (int i = 0; i < this.equipment.length; ++i) {
            total += EquipFormula.commonBonus(this.equipment[i]);
        }
        return total;
    }

    public final int getItemPower(final int slot) {
        return SkillTable.getBaseRange(this.slots[slot]);
    }

    public final void setPendingSkill(final int skill) {
        this.pendingSkill = skill;
        this.statusActive[2] = true;
        // tickStatuses clears pendingSkill once this timer runs out.
        this.statusTimers[2] = 3;
    }

    public final int getPendingSkill() {
        return this.pendingSkill;
    }

    /**
     * A timer of n keeps its flag on for n more calls and clears it on the next one, so a pending
     * skill set to 3 is dropped on the fourth call.
     */
    public final void tickStatuses() {
        for (int i = 0; i < this.statusActive.length; ++i) {
            if (this.statusActive[i]) {
                if (this.statusTimers[i] > 0) {
                    --this.statusTimers[i];
                }
                else {
                    if (i == 2) {
                        this.pendingSkill = 0;
                    }
                    this.statusActive[i] = false;
                }
            }
        }
        for (int j = 0; j < this.buffActive.length; ++j) {
            if (this.buffActive[j]) {
                if (this.buffTimers[j] > 0) {
                    --this.buffTimers[j];
                }
                else {
                    this.buffActive[j] = false;
                }
            }
        }
    }

    public final boolean hasUpgradeSlot(final int slot) {
        // Ids 8 gives 9 and true; 9 gives 0 and false; -1 gives 0 and false, as do other negative
        // ids through Java's signed remainder.
        if ((this.equipment[slot] + 1) % 10 > 0) {
            return true;
        }
        return false;
    }

    public final int getItemCount(final int slot) {
        return this.slots[slot][1];
    }

    public final short getWeaponId() {
        return EquipFormula.weaponType(this.equipment[3]);
    }

    public final void fullRestore() {
        // Restores to stats[2] and stats[6], which leave out the equipment bonuses that levelUp
        // includes.
        this.stats[1] = this.stats[2];
        this.stats[5] = this.stats[6];
        this.setShield(0);
        // Status flags and timers are left as they are; only the shield and the three buffs are
        // cleared.
        this.active = true;
        this.setBuffOne(0);
        this.setBuffTwo(0);
        this.setBuffThree(0);
    }

    /**
     * Requires a loaded sprite.
     */
    public final int getWidth() {
        return this.sprite.width;
    }

    public final boolean isSpecialSkill(final int slot) {
        return SkillTable.isAreaType(this.slots[slot][0]);
    }

    public final int getStatus() {
        // 0 means no buff; otherwise the first active buff i gives i + 1.
        for (int i = 0; i < this.buffActive.length; ++i) {
            if (this.buffActive[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    public final void applySkillCost(final int amount) {
        // Unlike trySpendMp, this always applies and only clamps at 0.
        this.adjustMp(-amount);
    }

    public final int getBaseHealth() {
        return this.baseHealth;
    }

    public final int getBaseMana() {
        return this.baseMana;
    }

    public final short pickRandomSkill() {
        if (this.skillPool != null) {
            // The index comes from GfxUtil.randomInt with length - 1 as its bound; the result is
            // -1 when no pool was set.
            return this.skillPool[GfxUtil.randomInt(this.skillPool.length - 1, true)];
        }
        return -1;
    }
}
