/*
 * Runs a purchase for one billing point and blocks the calling thread until the purchase screen
 * reports a result, then puts the previous screen back.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Billing {
    // 计费点：0 开启剧情，1 战斗特殊指令（消灭全部敌人），2 装备升到最高级，3 技能升到5级，4 获得8888金钱
    // 已购买过直接返回 true；否则显示购买界面，每 100 毫秒查询一次结果，结束后回到 back
    public static boolean purchase(MIDlet midlet, Displayable back, int product, int vip) {
        PurchaseCanvas canvas = new PurchaseCanvas(midlet, product, vip);
        if (canvas.getResult() == 1) {
            return true;
        }

        Display.getDisplay(midlet).setCurrent(canvas);
        // Result 0 means still pending; any other value ends the wait, and only 1 counts as
        // bought.
        while (canvas.getResult() == 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Display.getDisplay(midlet).setCurrent(back);
        return canvas.getResult() == 1;
    }
}
