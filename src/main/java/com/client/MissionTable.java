package com.client;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 任务资源读取
 */
public final class MissionTable {
    
    private static short[] missionIds;
    public static String[] missionNames;		// 任务名称
    public static String[] missionDescriptions;	// 任务描述
    /**
     * Never set by load, so it stays 0 unless assigned somewhere else.
     */
    public static int missionCount;
    
    /**
     * The file holds a count followed by that many records of id, name and description. Any read
     * failure is printed and not rethrown, which can leave the arrays partly filled.
     */
    public static void load() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/main_mission.tbd"));
            
            // The arrays are sized from the leading count, so a corrupt count gives wrong sizes or
            // a failed allocation.
            missionIds = new short[dis.readInt()];
            missionNames = new String[missionIds.length];
            missionDescriptions = new String[missionIds.length];
            
            for (int i = 0; i < missionIds.length; i++) {
                missionIds[i] = dis.readShort();
                missionNames[i] = dis.readUTF();
                missionDescriptions[i] = dis.readUTF();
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
}
