package com.client;

import javax.microedition.lcdui.Graphics;

/**
 * Battle participant built on Sprite; per-class tables are static arrays indexed by spriteId, and
 * stat values live in the 24-slot stats array.
 */
public final class BattleActor extends Sprite {

    public static String[] classNames;
    public static String[] classTitles;
    public static String[] classLabels;
    public static int[] startLevels;
    public static int[] startExps;
    public static short[][] startItems;
    public static int[][] statTable;
    byte state = 0;
    public int[] stats = new int[24];
    public short[][] skills;
    public short[] equipSlots = {0, 0, 60, -1};
    private int startLevel, startExp;
    private short[] items;
    private int energy;
    private int energyCost;
    public boolean active;
    public boolean[] effectActive = new boolean[4];
    private int[] effectTimers;
    private int charge;
    private boolean[] bonusActive = new boolean[1];
    private int[] bonusValues;
    private boolean[] buffActive = new boolean[3];
    private int[] buffTimers;

    public BattleActor(int spriteId, int x, int y, boolean mirrored) {
        super(spriteId);
        init(x, y, false);
        applyStatTable(spriteId);
        startLevel = startLevels[spriteId];
        startExp = startExps[spriteId];
        items = startItems[spriteId];
        energy = 100;
    }

    /**
     * Builds stats only; position, sprite images, start level/exp, items and energy are left
     * unset.
     */
    public BattleActor(int spriteId) {
        super(spriteId);
        applyStatTable(spriteId);
    }

    /**
     * Recreates the timer arrays sized to the flag arrays, so it must run before any effect or
     * buff setter.
     */
    public final void resetEffects() {
        effectTimers = new int[effectActive.length];
        bonusValues = new int[bonusActive.length];
        buffTimers = new int[buffActive.length];
        
        for (int i = 0; i < effectActive.length; i++) {
            effectActive[i] = false;
        }
        charge = 0;
        for (int i = 0; i < bonusActive.length; i++) {
            bonusActive[i] = false;
        }
        for (int i = 0; i < buffActive.length; i++) {
            buffActive[i] = false;
        }
    }

    public final void init(int x, int y, boolean hidden) {
        super.visible = true;
        super.load(classNames[spriteId], classTitles[spriteId]);
        setPosition(x, y);
        
        energy = 100;
    }

    final void reset() {
        // Drops image references so the sprite data can be reclaimed; a later draw needs the
        // sprite loaded again.
        if (spriteData != null) {
            final SpriteSet spriteSet = spriteData;
            spriteSet.images = null;
            spriteData = null;
        }

        action = 0;
        frame = 0;
        frameTimer = 0;
    }

    public final void setAnimation(byte newAnim) {
        // Ignored until sprite data is loaded, so calling it after reset has no effect.
        if (spriteData != null) {
            action = newAnim;
            frame = 0;
            frameTimer = 0;
            flipped = false;
        }
    }

    public final void draw(Graphics g) {
        super.paint(g, x, y);
    }

    public final void updateAnimation() {
        int totalFrames = spriteData.sequences[action].frameCount;
        switch (state) {
            case 0:
            case 4:
            case 5:
                // Looping states: frame advances every second call and wraps to 0 after the last
                // frame.
                if (frameTimer < 1) {
                    frameTimer++;
                    return;
                }
                frameTimer = 0;
                frame = (byte) (frame >= totalFrames - 1 ? 0 : frame + 1);
                return;
            case 1:
                // One-shot states stop on the last frame and raise flipped to signal the animation
                // finished.
                if (frame < totalFrames - 1) {
                    if (frameTimer < 1) {
                        frameTimer++;
                        return;
                    }
                    frameTimer = 0;
                    frame += 1;
                    return;
                }
                flipped = true;
                return;
            case 2:
            case 3:
                if (frame < totalFrames - 1) {
                    if (frameTimer < 1) {
                        frameTimer++;
                        return;
                    }
                    frameTimer = 0;
                    frame += 1;
                    return;
                }
                flipped = true;
                return;
            case 6:
                if (frame < totalFrames - 1) {
                    if (frameTimer < 1) {
                        frameTimer++;
                        return;
                    }
                    frameTimer = 0;
                    frame += 1;
                    return;
                }
                flipped = true;
                return;
            case 8:
                if (frame < totalFrames - 1) {
                    if (frameTimer < 1) {
                        frameTimer++;
                        return;
                    }
                    frameTimer = 0;
                    frame += 1;
                    return;
                }
                flipped = true;
            // Case 8 falls through here after setting flipped, ending the same way as the other
            // one-shot states.
            case 9:
            default:
                return;
            case 10:
                if (frame < totalFrames - 1) {
                    if (frameTimer < 1) {
                        frameTimer++;
                        return;
                    }
                    frameTimer = 0;
                    frame += 1;
                    return;
                }
                flipped = true;
        }
    }

    public final void setPosition(int xPos, int yPos) {
        x = xPos;
        y = yPos;
    }

    public final void move(int xMove, int yMove) {
        // Only moves on calls where the animation timer is in its advancing half, halving the
        // effective speed.
        if (frameTimer >= 1) {
            x += xMove;
            y += yMove;
        }
    }

    private void applyStatTable(int index) {
        super.spriteName = classLabels[spriteId];
        active = true;
        stats[17] = 1;
        stats[18] = 0;
        // The first threshold is that of the table's starting level, which overwrites the
        // placeholder level 1 on the next line.
        stats[20] = expForLevel(statTable[index][0]);
        stats[17] = statTable[index][0];
        stats[2] = stats[1] = statTable[index][1];
        stats[3] = statTable[index][2];
        stats[4] = statTable[index][3];
        stats[6] = stats[5] = statTable[index][4];
        stats[7] = statTable[index][5];
        stats[8] = statTable[index][6];
        stats[9] = statTable[index][7];
        stats[10] = statTable[index][8];
        stats[11] = statTable[index][9];
        stats[12] = statTable[index][10];
        stats[13] = statTable[index][11];
        stats[14] = statTable[index][12];
        stats[15] = statTable[index][13];
        stats[16] = statTable[index][14];
        stats[22] = 0;
        stats[23] = 100;
        skills = new short[SkillTable.skillGroups[index].length][2];
        for (int i = 0; i < skills.length; i++) {
            skills[i][0] = SkillTable.skillGroups[index][i];
        }
        resetEffects();
    }

    /**
     * Recurses once per level gained, so a large exp grant can raise several levels in one call;
     * each levelUp moves the threshold in stats[20] before the remainder is retried.
     */
    private int addExperience(int exp) {
        // Works on a local copy of the counter; gainExperience stores the returned remainder,
        // which overwrites what levelUp wrote into stats[18].
        int currentExp = stats[18];
        if ((currentExp += exp) >= stats[20]) {
            int remainingExp = currentExp - stats[20];
            levelUp();
            return addExperience(remainingExp);
        }
        return currentExp;
    }

    public final boolean gainExperience(int exp) {
        // Computed before addExperience runs, because that call changes stats[18] and stats[20].
        boolean levelGained = exp + stats[18] >= stats[20];
        stats[18] = addExperience(exp);
        return levelGained;
    }

    public final void levelUp() {
        stats[17]++;
        // Growth is linear: level * per-level rate + base, for both max and its companion pool.
        stats[2] = (stats[17] * stats[3]) + stats[4];
        stats[6] = (stats[17] * stats[7]) + stats[8];
        stats[1] = getMaxHp();
        stats[5] = getMaxMp();
        stats[9] = (stats[17] * stats[10]) + stats[11];
        stats[12] = (stats[17] * stats[13]) + stats[14];
        // Records the threshold just reached in stats[19] before stats[20] is replaced with the
        // next one.
        stats[18] = stats[19] = stats[20];
        stats[20] = expForLevel(stats[17]);
    }

    private static int expForLevel(int level) {
        // Example: level 1 gives 150 + 3*(1*1*2*2)/20 = 150 + 12/20 = 150; level 2 gives 300 +
        // 3*36/20 = 300 + 5 = 305. Integer division truncates after the multiply, and the level^4
        // term overflows int once level passes a few hundred.
        return level * 150 + 3 * (level * level * (level + 1) * (level + 1)) / 20;
    }

    public final int getEnergy() {
        return energy;
    }

    public final void spendEnergy() {
        energy -= energyCost;
    }

    public final boolean canAffordSkill(int skillIndex) {
        // Caches the cost so that a later spendEnergy deducts exactly what was checked here; call
        // this first.
        energyCost = getSkillCost(skillIndex);

        return energyCost <= energy;
    }

    public final int getSkillCost(int skillIndex) {
        // A cost entry of -1 means the skill takes whatever energy is left, so canAffordSkill
        // always passes for it.
        int cost = Config.skillCosts[Inventory.toIndex(equipSlots[3])][skillIndex];
        return cost != -1 ? cost : energy;
    }

    public final void resetEnergy() {
        energy = 100;
        energyCost = 0;
    }

    public final void drainEnergy() {
        energyCost = energy;
        energy = 0;
    }

    public final boolean isEnergyEmpty() {
        return energy == 0;
    }

    public final boolean hasBuff() {
        for (int i = 0; i < buffActive.length; i++) {
            if (buffActive[i]) {
                return true;
            }
        }
        return false;
    }

    public final int getMaxHp() {
        int maxHp = stats[2];
        for (int i = 0; i < equipSlots.length; i++) {
            maxHp += Inventory.getAttackPower(equipSlots[i]);
        }
        return maxHp;
    }

    public final int getMaxMp() {
        int maxMp = stats[6];
        for (int i = 0; i < equipSlots.length; i++) {
            maxMp += Inventory.getDefensePower(equipSlots[i]);
        }
        return maxMp;
    }

    public final void addGauge(int amount) {
        stats[22] += amount;
        // Caps the gauge at stats[23], which applyStatTable sets to 100.
        if (stats[22] >= stats[23]) {
            stats[22] = stats[23];
        }
    }

    public final int getAttack() {
        int attack = stats[9];
        for (int i = 0; i < equipSlots.length; i++) {
            attack += Inventory.getBuyPrice(equipSlots[i]);
        }
        return attack * (!effectActive[0] && !effectActive[1] ? 1 : 2);
    }

    public final int getDefense() {
        int defense = stats[12];
        for (int i = 0; i < equipSlots.length; i++) {
            defense += Inventory.getSellPrice(equipSlots[i]);
        }
        return defense * (effectActive[1] ? 2 : 1);
    }

    public final int getMagic() {
        int magic = stats[15];
        for (int i = 0; i < equipSlots.length; i++) {
            magic += Inventory.getWeight(equipSlots[i]);
        }
        return magic;
    }

    public final int getResist() {
        int resist = stats[16];
        for (int i = 0; i < equipSlots.length; i++) {
            resist += Inventory.getDurability(equipSlots[i]);
        }
        return resist;
    }

    public final void addMoney(int amount) {
        stats[21] += amount;
        // Money is capped at 999999; no lower bound is applied for negative amounts.
        if (stats[21] > 999999) {
            stats[21] = 999999;
        }
    }

    public final int calcDamage(BattleActor target, int skillIndex) {
        // Scales by the target's stats[2] and negates, so the result is a percentage of that value
        // with its sign flipped; integer division truncates toward zero.
        int baseValue = -target.stats[2] * SkillTable.getBaseValue(skills[skillIndex]);
        return baseValue / 100;
    }

    public final byte getItemType(int skillIndex) {
        return SkillTable.getType(skills[skillIndex][0]);
    }

    public final boolean isEquipable(int skillIndex) {
        return SkillTable.isSelfTarget(skills[skillIndex][0]);
    }

    public final boolean isCastable(int skillIndex) {
        return SkillTable.isAreaTarget(skills[skillIndex][0]);
    }

    public final boolean isTargetAll(int skillIndex) {
        return SkillTable.isSingleTarget(skills[skillIndex][0]);
    }

    public final boolean isTargetSelf(int skillIndex) {
        return SkillTable.isPassive(skills[skillIndex][0]);
    }

    public final boolean isSkillDisabled(int skillIndex) {
        return SkillTable.isToggle(skills[skillIndex][0]);
    }

    public final int getSkillPower(int skillIndex) {
        return SkillTable.getSecondaryValue(skills[skillIndex]);
    }

    public final void adjustHp(int amount) {
        stats[1] += amount;
        // Clamped to 0..getMaxHp(), which includes equipment bonuses.
        if (stats[1] < 0) {
            stats[1] = 0;
        } else if (stats[1] > getMaxHp()) {
            stats[1] = getMaxHp();
        }
    }

    public final void adjustMp(int amount) {
        stats[5] += amount;
        if (stats[5] < 0) {
            stats[5] = 0;
        } else if (stats[5] > getMaxMp()) {
            stats[5] = getMaxMp();
        }
    }

    public final int countSkills(boolean includeAll) {
        int count = 0;
        if (!includeAll) {
            for (int i = 0; i < skills.length; i++) {
                if (skills[i][1] > 0 && !isSkillDisabled(i)) {
                    ++count;
                }
            }
            return count;
        }
        count = skills.length;
        return count;
    }

    public final int pickSkill(int index, boolean fromAllSkills) {
        int skillCount = 0;
        if (fromAllSkills) {
            return index;
        }
        for (int i = 0; i < skills.length; i++) {
            // Must skip exactly the same skills as countSkills(false) so that index n here matches
            // the n-th entry counted there; returns 0 when index is out of range.
            if (isSkillDisabled(i) || skills[i][1] <= 0) {
                continue;
            }
            if (skillCount == index) {
                return i;
            }
            ++skillCount;
        }
        return 0;
    }

    public final void setBonus(int value) {
        if (value > 0) {
            bonusActive[0] = true;
            bonusValues[0] = value;
            return;
        }
        bonusActive[0] = false;
        bonusValues[0] = 0;
    }

    public final void setItemEffect(int itemIndex) {
        if (itemIndex != -1) {
            effectActive[3] = true;
            // effectActive[3] was set true on the line above, so the existing timer is always
            // added to: repeated use stacks duration.
            effectTimers[3] = SkillTable.getSecondaryValue(skills[itemIndex]) + (effectActive[3] ? effectTimers[3] : 0);
            return;
        }
        effectActive[3] = false;
        effectTimers[3] = 0;
    }

    public final void setEffectA(int value) {
        effectActive[0] = true;
        effectTimers[0] = value;
    }

    public final void setEffectB(int value) {
        effectActive[1] = true;
        effectTimers[1] = value;
    }

    public final void setBuffA(int value) {
        if (value > 0) {
            buffActive[0] = true;
            // Bonus duration from setBonus is added only while bonusActive[0] holds, so call
            // setBonus before the buff setters.
            buffTimers[0] = value + (bonusActive[0] ? bonusValues[0] : 0);
            return;
        }
        buffActive[0] = false;
        buffTimers[0] = 0;
    }

    public final void setBuffB(int value) {
        if (value > 0) {
            buffActive[1] = true;
            buffTimers[1] = value + (bonusActive[0] ? bonusValues[0] : 0);
            return;
        }
        buffActive[1] = false;
        buffTimers[1] = 0;
    }

    public final void setBuffC(int value) {
        if (value > 0) {
            buffActive[2] = true;
            buffTimers[2] = value + (bonusActive[0] ? bonusValues[0] : 0);
            return;
        }
        buffActive[2] = false;
        buffTimers[2] = 0;
    }

    public final int calcCritChance() {
        // Per-buff weights in buffActive order; with all three active the total is 6, giving
        // stats[2]*6/100.
        int[] buffModifiers = {3, 1, 2};
        int totalModifier = 0;
        int critChance = 0;
        for (int i = 0; i < buffActive.length; i++) {
            if (buffActive[i]) {
                totalModifier += buffModifiers[i];
            }
        }
        critChance = stats[2] * totalModifier / 100;
        // Never returns 0; a zero result from truncation or no active buff becomes 1.
        return critChance == 0 ? 1 : critChance;
    }

    public final int getSkillElement(int skillIndex) {
        return SkillTable.getBaseValue(skills[skillIndex]);
    }

    public final void setCharge(int value) {
        charge = value;
        effectActive[2] = true;
        effectTimers[2] = 3;
    }

    public final int getCharge() {
        return charge;
    }

    public final void tickEffects() {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i]) {
                // A timer of n keeps the effect active for n+1 ticks: it counts down to zero, then
                // is cleared on the following tick.
                if (effectTimers[i] > 0) {
                    --effectTimers[i];
                    continue;
                }
                // Slot 2 carries the charge value, so expiring it also drops the stored charge.
                if (i == 2) {
                    charge = 0;
                }
                effectActive[i] = false;
            }
        }
        for (int i = 0; i < buffActive.length; i++) {
            if (buffActive[i]) {
                if (buffTimers[i] > 0) {
                    --buffTimers[i];
                    continue;
                }
                buffActive[i] = false;
            }
        }
    }

    public final boolean canEquipSlot(int slotIndex) {
        // False only when slot value + 1 is a multiple of 10, e.g. 9, 19 or -1 (the empty fourth
        // slot); Java's % keeps the sign, so -11 also gives false.
        return (equipSlots[slotIndex] + 1) % 10 > 0;
    }

    public final void resetForBattle() {
        // Restores the pools from the base values, not from getMaxHp/getMaxMp, so equipment
        // bonuses are not refilled here.
        stats[1] = stats[2];
        stats[5] = stats[6];
        setBonus(0);
        active = true;
        setBuffA(0);
        setBuffB(0);
        setBuffC(0);
    }

    public final int getStartLevel() {
        return startLevel;
    }

    public final int getStartExp() {
        return startExp;
    }

    public final short pickRandomItem() {
        // Passes length - 1 as the bound to Gfx.randomInt; returns -1 when the actor has no item
        // list, as with the single-argument constructor.
        return items != null ? items[Gfx.randomInt(items.length - 1, true)] : -1;
    }
}
