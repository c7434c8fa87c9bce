package com.client;

/**
 * Energy cost per battle action, out of the 100 points a combatant has each round, read by
 * Combatant.consumeEnergy. The row is the weapon type (EquipFormula.weaponType of equipment slot
 * 3: 0 for none or item 68, 1 to 3 for items 69 to 71) and the column the action 0 to 6. A cost
 * of -1 takes all the energy left. No data gives the costs, so every entry is -1.
 */
public final class SkillCostTable {

    public static final int[][] costs = new int[][]{
        {-1, -1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1, -1},
    };
}
