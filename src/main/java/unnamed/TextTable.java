/*
 * Holds the purchase description strings, one per billing point.
 */
package unnamed;

public final class TextTable {
    // 计费点说明文字，下标即 Billing.purchase 的计费点编号（PurchaseCanvas 读取）
    public static String[] purchaseTexts = {
        "开启后续剧情，继续您的冒险。",
        "使用特殊指令，立即消灭全部敌人。",
        "将当前装备直接升到最高等级。",
        "将当前技能直接升到5级。",
        "立即获得8888金钱。",
    };
}
