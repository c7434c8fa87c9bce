package com.client;

import java.util.Vector;

/**
 * Story progress that goes into a save: the main mission row and the side tasks. Each entry of
 * entries is an int[2] {task id, state}, state 0 accepted and 1 finished. A task id is a row of
 * MissionTable, like mainMission.
 */
public final class SaveStats {

    public static int mainMission;

    public static Vector entries = new Vector();

    /**
     * Reward items and money per task id, one row per MissionTable row (/main_mission.tbd). A task
     * past their end gives nothing.
     */
    public static short[][] rewardItemIds = {{82}, {83}, {82, 83}};
    public static int[] rewardMoney = {50, 100, 200};

    public static void init() {
        MissionTable.load();
    }

    public static int size() {
        return entries.size();
    }

    public static String currentTaskName() {
        return MissionTable.missionNames[mainMission];
    }

    public static String currentTaskDesc() {
        return MissionTable.missionDescriptions[mainMission];
    }

    public static String taskName(int index) {
        if (index < entries.size()) {
            return MissionTable.missionNames[((int[]) entries.elementAt(index))[0]];
        }
        return "";
    }

    public static String taskDesc(int index) {
        if (index < entries.size()) {
            return MissionTable.missionDescriptions[((int[]) entries.elementAt(index))[0]];
        }
        return "";
    }

    private static int[] findTask(int id) {
        for (int i = 0; i < entries.size(); i++) {
            int[] entry = (int[]) entries.elementAt(i);
            if (entry[0] == id) {
                return entry;
            }
        }
        return null;
    }

    public static void acceptTask(int id) {
        if (findTask(id) == null) {
            entries.addElement(new int[]{id, 0});
        }
    }

    public static boolean canFinish(int id) {
        int[] entry = findTask(id);
        return entry != null && entry[1] == 0;
    }

    /**
     * Marks the task finished, puts one of each reward item in the bag and returns their names,
     * or null when the task gives no items.
     */
    public static String[] taskRewardItems(int id) {
        // Only called after canFinish, so the task is in entries.
        findTask(id)[1] = 1;
        if (id >= rewardItemIds.length || rewardItemIds[id] == null) {
            return null;
        }
        short[] items = rewardItemIds[id];
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            EquipFormula.addItem(items[i], (short) 1);
            names[i] = EquipFormula.getName(items[i]);
        }
        return names;
    }

    /**
     * Adds the task's reward money and returns it.
     */
    public static int taskRewardMoney(int id) {
        int money = id < rewardMoney.length ? rewardMoney[id] : 0;
        EquipFormula.addGold(money);
        return money;
    }
}
