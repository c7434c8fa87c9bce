package com.client;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 称号文件读取
 */
public final class TitleTable {
    
    private static short[] titleIds;			// 称号ID
    private static String[] titleNames;		// 称号名称
    public static int[][] titleStats;			// 称号附加属性
    
    /**
     * Each record is an id, a name and five stat ints. Failures are printed, which can leave the
     * arrays partly filled.
     */
    public static void load() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/title.tbd"));
            
            titleIds = new short[dis.readInt()];
            titleNames = new String[titleIds.length];
            titleStats = new int[titleIds.length][5];
            
            for (int i = 0; i < titleIds.length; i++) {
                titleIds[i] = dis.readShort();
                titleNames[i] = dis.readUTF();
                for (int j = 0; j < 5; j++) {
                    titleStats[i][j] = dis.readInt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
