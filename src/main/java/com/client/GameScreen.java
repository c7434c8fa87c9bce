/*
 * Draws and drives a set of full-screen menus over the game: role status, equipment with upgrades,
 * skills, the bag, tasks and a system page for save, load, music and help, plus shop, inn, reward
 * and loading screens. The byte state picks both what drawScreen paints each frame and how
 * updateScreen reacts to that frame's key presses, so the two must see the same state for the
 * picture and the input to agree; the shop runs the same way on shopState through drawShop and
 * updateShop. The lists share static cursors (scrollOffset, itemCursor, skillCursor) and the
 * marqueeOffset of the description strip, which is why most transitions reset them to 0. A
 * translucent image built by createOverlay backs the choice dialogs, and showMessage raises a
 * popup that swallows all other input until a confirm or back key clears it.
 */
package com.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Billing;
import unnamed.GfxUtil;

public final class GameScreen {
    /**
     * Translucent image drawn behind choice dialogs; null means drawOverlay paints nothing. It is
     * static, so the top menu, the dialogs and the title screen all share one overlay.
     */
    private static Image overlayImage;
    /**
     * Pixel buffer the overlay image is built from; kept and released together with overlayImage.
     */
    private static int[] overlayPixels;
    /**
     * Current page of this screen; drawScreen and updateScreen both switch on it, and updateScreen
     * is the main place that changes it.
     */
    private byte state;
    /**
     * Number of list entries scrolled out above the first visible row. It is shared by the bag,
     * shop, equipment, skill and task lists, so cursor + scrollOffset is the absolute index of the
     * selected entry in whichever list is open.
     */
    public static int scrollOffset;
    /**
     * Index into GameCanvas.activeParty of the role whose pages are shown; moves wrap between 0
     * and partySize - 1.
     */
    private byte roleIndex;
    /**
     * Party member picked as the target of an item or skill; -1 marks the whole party in
     * drawPartySelect.
     */
    private byte targetIndex;
    /**
     * Selected row of the two-option dialogs; toggleChoice flips it between 0 and 1, and 0 is the
     * first option.
     */
    public byte choice;
    /**
     * Entry of the top menu, 0 to 5 with wraparound; it also selects the strip shown by drawHeader
     * and, plus one, the page entered from the menu.
     */
    private static byte menuIndex;
    /**
     * Set when a direction key starts the switch animation; drawScreen clears it once that
     * animation has finished.
     */
    private static boolean menuAnimating;
    /**
     * Equipment slot under the cursor on the equipment page, cycled 0 to 3; it is also the type
     * filter when picking new equipment.
     */
    private byte slotIndex;
    /**
     * Row of the highlight in the equipment picker list, counted from the first visible row.
     */
    private byte equipCursor;
    /**
     * Visible row of the skill list cursor; static because scrollSkills and drawSkillList are
     * static.
     */
    public static byte skillCursor;
    /**
     * Role whose skills are listed, copied from roleIndex when the role picker is confirmed.
     */
    private byte skillRole;
    /**
     * Bag tab, 0 to 2 with wraparound; used as the category filter of the bag list.
     */
    private int bagTab;
    /**
     * Visible row of the cursor in the bag and shop lists; the absolute entry is itemCursor +
     * scrollOffset.
     */
    public static int itemCursor;
    /**
     * True when an item or skill acts on one chosen party member, false when it acts on all of
     * them.
     */
    private boolean singleTarget;
    /**
     * Slot of the active role's skill chosen for use, found from the visible cursor by
     * findItemSlot.
     */
    private int skillIndex;
    /**
     * Number of help lines scrolled off the top, from 0 up to helpLines.length.
     */
    private int helpScroll;
    /**
     * Cursor on the task page: 0 is the current task row, 1 and above are rows of the task list
     * below it.
     */
    private int taskCursor;
    private int systemCursor;
    private int saveSlot;
    /**
     * Shop page: 0 is the buy/sell/cancel choice, 1 the buy list, 2 the sell list, 3 the buy
     * quantity dialog and 4 the sell quantity dialog.
     */
    private int shopState;
    private int shopCursor;
    /**
     * Price per item in the open trade dialog; half the list price when selling.
     */
    private int unitPrice;
    /**
     * Upper bound for quantity in the trade dialog, set by prepareBuy or when a sell is started.
     */
    private int maxQuantity;
    private int restChoice;
    private int quantity;
    /**
     * Wrapped lines of the task description shown by drawDescription; set by showTip.
     */
    private static String[] descLines;
    /**
     * While true a popup is shown and updateScreen and updateShop do nothing but wait for it to be
     * dismissed.
     */
    private static boolean tipShown;
    private static String tipText;
    /**
     * Costs of the pending equipment upgrade, computed when the upgrade dialog opens and then read
     * by drawUpgradeDialog and by the confirm step of that dialog.
     */
    private int needCultivation;
    private int needMoney;
    private int needMaterial;
    private int haveMaterial;
    /**
     * Pool that prepareLoading picks a random tip from.
     */
    private static String[] loadingTips = {""};
    /**
     * Help text drawn one entry per line by drawHelp, shifted up by helpScroll; empty strings give
     * blank lines.
     */
    private String[] helpLines = {"        \u6e38\u620f\u5e2e\u52a9", "", "      \u76ee  \u5f55",
            "   1.\u6e38\u620f\u4ecb\u7ecd", "   2.\u6e38\u620f\u64cd\u4f5c", "   3.\u7279\u8272\u8bf4\u660e", "", "",
            "    \u6e38\u620f\u4ecb\u7ecd", "", "    \u6765\u81ea\u73b0\u4ee3\u7684\u5c11",
            "\u5e74\u767d\u82e5\u98de\u5076\u7136\u7a7f\u8d8a", "\u65f6\u7a7a\u6765\u5230\u7075\u9690\u6751\uff0c",
            "\u65e0\u610f\u4e2d\u83b7\u5f97\u4e0a\u53e4\u5b9d", "\u5251\uff0c\u8e0f\u4e0a\u5bfb\u4ed9\u4e4b\u65c5",
            "\uff0c\u65c5\u9014\u4e4b\u4e2d\u9047\u89c1\u5bb9", "\u8c8c\u76f8\u4f3c\uff0c\u6027\u683c\u8fe5\u5f02",
            "\u7684\u4e24\u4e2a\u5c11\u5973\u2014\u2014\u674e", "\u7389\u513f\u3001\u6797\u53ef\u6b23\uff0c\u5171",
            "\u540c\u7684\u5f81\u9014\u4e0a\u6162\u6162\u63ed", "\u793a\u7684\u4e0a\u53e4\u9884\u8a00\u201c\u82e5",
            "\u6c34\u6ca7\u6f9c\u5c3d\uff0c\u4ed9\u98de\u4ea6", "\u65e0\u8fb9\u3002\u5929\u547d\u6551\u516d\u754c",
            "\uff0c\u8bf8\u738b\u4e89\u4e16\u6743\u3002\u201d", "\uff0c\u9762\u5bf9\u4e09\u754c\u6d69\u52ab\uff0c",
            "\u624b\u6267\u5b9d\u5251\u7684\u4ed6\u80fd\u5426", "\u6d88\u5f2d\u707e\u96be\uff0c\u9762\u5bf9\u4f3c",
            "\u6c34\u67d4\u60c5\uff0c\u4ed6\u53c8\u5c06\u4f55", "\u53bb\u4f55\u4ece\u2026\u2026", "", "",
            "    \u6e38\u620f\u64cd\u4f5c", "", "1.\u89d2\u8272\u79fb\u52a8\u4e0e\u4ea4\u4e92",
            "    \u4f7f\u7528\u4e0a\u4e0b\u5de6\u53f3", "\u65b9\u5411\u952e\u62162/4/6/8\u6570",
            "\u5b57\u952e\u79fb\u52a8\u4e3b\u89d2\uff0c\u961f", "\u4f0d\u4e2d\u5176\u4ed6\u89d2\u8272\u4f1a\u81ea",
            "\u52a8\u8ddf\u968f\u5728\u4e3b\u89d2\u8eab\u540e", "\u79fb\u52a8\uff0c\u5f53\u73a9\u5bb6\u7ad9\u5728",
            "\u5176\u4ed6\u4eba\u7269\u6216\u5b9d\u7bb1\u8fb9", "\u4e0a\u65f6\uff0c\u53ef\u6309\u4e0b\u201c\u786e",
            "\u5b9a\u952e\u201d\u6216\u6570\u5b57\u952e5\u4e0e", "\u8eab\u524d\u4eba\u7269\u6216\u7269\u54c1\u53d1",
            "\u751f\u4ea4\u4e92\u3002", "", "2.\u5bf9\u8bdd\u6846\u53ca\u83dc\u5355\u64cd", "\u4f5c",
            "    \u5f53\u6e38\u620f\u4e2d\u51fa\u73b0", "\u5bf9\u8bdd\u6846\u65f6\uff0c\u53ef\u6309\u4e0b",
            "\u201c\u786e\u5b9a\u952e\u201d\u6216\u6570\u5b57", "\u952e5\u7ffb\u9875\u89c2\u770b\uff0c\u6e38\u620f",
            "\u4e2d\u9664\u4e8b\u4ef6\u6267\u884c\u72b6\u6001", "\u53ca\u6218\u6597\u72b6\u6001\u5916\uff0c\u53ef",
            "\u4ee5\u901a\u8fc7\u5de6\u8f6f\u4ef6\u5f39\u51fa", "\u83dc\u5355\u9879\u8fdb\u884c\u64cd\u4f5c\uff0c",
            "\u7528\u4e0a\u4e0b\u5de6\u53f3\u952e\u6216\u6570", "\u5b57\u952e2/4/6/8\u952e\u9009\u62e9",
            "\uff0c\u7528\u201c\u786e\u5b9a\u952e\u201d\u6216", "\u6570\u5b57\u952e5\u9009\u5b9a\u76f8\u5e94\u64cd",
            "\u4f5c\u3002\u53f3\u8f6f\u952e\u4e3a\u8fd4\u56de", "\u952e\u3002", "", "", "    \u7279\u8272\u8bf4\u660e",
            "", "1.\u6218\u6597", "    \u6e38\u620f\u91c7\u7528\u56de\u5408",
            "\u5236\u7684\u6218\u6597\u65b9\u5f0f\uff0c\u6bcf", "\u4e2a\u4eba\u6bcf\u56de\u5408\u5206\u914d10",
            "0\u70b9\u884c\u52a8\u70b9\uff08\u591a\u56de\u5408", "\u4e0d\u53ef\u79ef\u7d2f\uff09\u3002\u5728\u6218",
            "\u6597\u7965\u4e91\u4e2d\u6240\u663e\u793a\u7684", "\u64cd\u505a\u4f1a\u6d88\u8017\u4e00\u5b9a\u7684",
            "\u884c\u52a8\u70b9\u3002\u6d88\u8017\u884c\u52a8", "\u70b9\u7684\u64cd\u4f5c\u5305\u62ec\uff1a\u653b",
            "\u3001\u6280\u3001\u7269\u3002", "", "\u201c\u5f85\u201d\uff1a\u65e0\u8bba\u884c\u52a8",
            "\u70b9\u5269\u4f59\u591a\u5c11\uff0c\u9009\u62e9", "\u201c\u5f85\u201d\uff0c\u6d88\u8017\u4f59\u4e0b",
            "\u6240\u6709\u884c\u52a8\u70b9\uff0c\u6b64\u4eba", "\u8be5\u56de\u5408\u7684\u884c\u52a8\u70b9\u4e3a",
            "0\u3002\u76f4\u63a5\u8df3\u8f6c\u5230\u4e0b\u4e00", "\u4e2a\u4eba\u6216\u654c\u4eba\u884c\u52a8\u3002", "",
            "\u201c\u5f11\u201d\uff1a\u65e0\u8bba\u884c\u52a8", "\u70b9\u5269\u4f59\u591a\u5c11\uff0c\u9009\u62e9",
            "\u201c\u5f11\u201d\uff0c\u90fd\u53ef\u89e6\u53d1", "\u4e00\u952e\u706d\u654c\u3002", "",
            "\u201c\u9003\u201d\uff1a\u9003\u8dd1100\u70b9", "\u884c\u52a8\u70b9\uff0c\u5e76\u4e14\u6709\u5931",
            "\u8d25\u7684\u51e0\u7387\u3002", "", "\u6210\u529f\uff1a\u7acb\u5373\u8df3\u8f6c\u56de",
            "\u5730\u56fe\u573a\u666f\uff0c\u540c\u65f6\u5730", "\u56fe\u573a\u666f\u79fb\u9664\u6240\u9003\u8131",
            "\u7684\u654c\u4eba\uff0c\u4f46\u6ca1\u6709\u7ecf", "\u9a8c\u3001\u91d1\u94b1\u5956\u52b1\u3002", "",
            "\u5931\u8d25\uff1a\u8be5\u89d2\u8272\u7ed3\u675f", "\u56de\u5408\uff0c\u4e0b\u4e00\u4e2a\u4eba\u3001",
            "\u654c\u4eba\u884c\u52a8\u3002", "", "\u201c\u5546\u201d\uff1a\u4e0d\u6d88\u8017\u884c",
            "\u52a8\u70b9\u3002"};
    /**
     * Reward item names of the task being finished; null once the reward sequence has ended.
     */
    private static String[] rewardItems;
    private static int rewardMoney;
    /**
     * Counts reward dialogs already shown by showRewards; reset to 0 when the sequence ends.
     */
    private int rewardStep = 0;
    /**
     * Horizontal shift of the scrolling description text; reset to 0 so a new text starts from its
     * beginning.
     */
    private static int marqueeOffset;
    /**
     * Wrapped tip lines drawn by drawLoading; stays null until prepareLoading runs, and
     * drawLoading paints nothing until then.
     */
    private static String[] loadingLines;
    private static int loadingProgress;

    public final void setState(byte state) {
        this.state = state;
    }

    /**
     * Draws up to five rows of a filtered item list below a header. Entry i passes only if i is
     * inside items, its id and count are not negative, it matches filter (category when byGroup,
     * otherwise type; -1 matches all), and in mode 1 the current role can use it. The first
     * scrollOffset passing entries are hidden, so with scrollOffset 2 and cursor 1 the highlight
     * sits on the fourth passing entry. Names are looked up by item id, not by i.
     */
    public final void drawItemList(Graphics graphics, String[] names, short[][] items, int baseIndex, int filter,
            boolean byGroup, int mode, int nameX, int valueX, int y, int cursor) {
        int row = 0;
        int skipped = 0;
        // Mode 0 gets header layout 0 and every other mode gets layout 3.
        drawListHeader(graphics, mode == 0 ? 0 : 3, y);
        // Item rows start one line below the header row.
        int top = y + GameCanvas.lineHeight;
        boolean equipOnly = mode == 1;
        for (int i = 0; i < names.length; i++) {
            if (i < items.length && items[i][0] >= 0 && items[i][1] >= 0
                    && (filter == -1 || filter == (byGroup ? EquipFormula.getCategory(items[i][0]) : EquipFormula.getType(items[i][0])))
                    && (!equipOnly || EquipFormula.canUseBy(items[i][0], GameCanvas.activeParty[roleIndex].spriteId))) {
                // The first scrollOffset rows that pass the filter are scrolled out of view.
                if (skipped++ < scrollOffset) {
                    continue;
                }
                // Highlight bar behind the row under the cursor, drawn before the text so the text
                // stays on top.
                if (cursor == row) {
                    GfxUtil.fillClippedRect(graphics, 15335312, 23, top + 3 + GameCanvas.lineHeight * row, 194, GameCanvas.lineHeight);
                }
                GfxUtil.drawColoredString(graphics, names[items[i][0]], nameX, top + 3 + GameCanvas.lineHeight * row,
                        cursor == row ? 16711680 : 0);
                int value = 0;
                // mode 0/1 show the amount, mode 2 the buying price, mode 3 the selling price
                switch (mode) {
                    case 0:
                    case 1:
                        value = items[i][1];
                        break;
                    case 2:
                        value = EquipFormula.itemPrice(items[i][0]);
                        break;
                    case 3:
                        // Integer division, so an item priced 15 sells for 7.
                        value = EquipFormula.itemPrice(items[i][0]) / 2;
                        break;
                    default:
                        break;
                }
                GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(value).toString(), valueX,
                        top + 4 + 3 + GameCanvas.lineHeight * row, 8, 0);
                // Rows are counted from 0 and the loop stops after drawing row 4, so no more than
                // five rows appear.
                if (row >= 4) {
                    break;
                }
                row++;
            }
        }
        // The description is looked up with the same filter and role as the list, using the
        // absolute index cursor + scrollOffset.
        if (cursor + scrollOffset > -1) {
            drawMarquee(graphics, EquipFormula.getDescription(EquipFormula.findItemAt(items, cursor + scrollOffset, filter, byGroup,
                    GameCanvas.activeParty[roleIndex].spriteId)));
        }
        // Total number of entries in the list, used to decide whether the down arrow is shown:
        // items of the slot type the role can use in mode 1, every shop entry in the buy list,
        // every category in the sell list, and the current bag tab otherwise.
        int total;
        if (equipOnly) {
            total = EquipFormula.countItemsOfType(slotIndex, GameCanvas.activeParty[roleIndex].spriteId);
        } else {
            switch (mode) {
                case 2:
                    total = items.length;
                    break;
                case 3:
                    total = EquipFormula.countCategory(-1);
                    break;
                default:
                    total = EquipFormula.countCategory(bagTab);
                    break;
            }
        }
        // The up arrow shows while the absolute index is above 0, the down arrow while it is below
        // the last entry.
        drawPageArrows(graphics, cursor + scrollOffset > 0, cursor + scrollOffset < total - 1);
    }

    /**
     * Paints the page selected by state, then the popup message on top of it, because drawMessage
     * is called after the switch for every state.
     */
    public final void drawScreen(Graphics graphics, GameCanvas game) {
        switch (state) {
            // Top menu. The icon animation runs each frame; when it ends, the closing action 1
            // hands control back by setting GameCanvas.state to 18, a switch started by a
            // direction key is played out, and otherwise the idle action of the entry, menuIndex +
            // 2, is started.
            case 0: {
                drawOverlay(graphics, 0, 0);
                if (!GameCanvas.tubiaoAnim.drawAndAdvance(graphics, 120, 160)) {
                    if (GameCanvas.tubiaoAnim.action == 1) {
                        GameCanvas.tubiaoAnim.resetAction();
                        GameCanvas.tubiaoAnim.setAction((byte) 0);
                        clearOverlay();
                        GameCanvas.state = 18;
                        break;
                    }
                    // After a direction key, updateScreen has set action 8 and menuAnimating;
                    // drawAndAdvance is called again here and the flag is only cleared once it too
                    // returns false, so the idle action is only chosen on a later frame.
                    if (menuAnimating) {
                        if (!GameCanvas.tubiaoAnim.drawAndAdvance(graphics, 120, 160)) {
                            menuAnimating = false;
                        }
                        break;
                    }
                    GameCanvas.tubiaoAnim.setAction((byte) (menuIndex + 2));
                }
                break;
            }
            // Status page of the role at roleIndex: level, experience bar, five derived stats, a
            // status icon and three stat bars.
            case 1: {
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                drawRoleTabs(graphics);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 104, 232, 200, false);
                GameCanvas.drawUiIcon(graphics, GameCanvas.activeParty[roleIndex].spriteId, 88, 120);
                Combatant role = GameCanvas.activeParty[roleIndex];
                GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(role.stats[20]).toString(), 168,
                        126, 8, 0);
                GfxUtil.drawImageWithAnchor(graphics, GameCanvas.levelImage, 186, 120, 0);
                graphics.drawImage(GameCanvas.uiIcons[6], 118, 145, 0);
                GfxUtil.drawImageOrRegion(graphics, GameCanvas.uiIcons[6], 118 - GameCanvas.uiIcons[6].getWidth(), 145, 2);
                // experience bar
                int exp = role.stats[21] - role.stats[22];
                int expRange = role.stats[23] - role.stats[22];
                // Bar length is experience gained in the current level over the level's span:
                // stats[21] 150, stats[22] 100, stats[23] 300 and a 100-pixel bar give 50 * 100 /
                // 200 = 25 pixels. The span must be greater than zero because it is the divisor.
                int fill = exp * GameCanvas.expLine.getWidth() / expRange;
                GfxUtil.drawRegionRotated(graphics, GameCanvas.expLine, 0, 0, fill, GameCanvas.expLine.getHeight(), 0, 49, 160);
                GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                        new StringBuffer(String.valueOf(exp)).append("/").append(expRange).toString(), 90, 159, 8, 0);
                drawRoleStats(graphics, GameCanvas.activeParty[roleIndex], 140, 170);
                graphics.drawImage(GameCanvas.uiIcons[0], 24, 190, 0);
                int statusX = 24 + GameCanvas.uiIcons[0].getWidth() + 20;
                // The status icon is an action of nicknameAnim chosen by the role's getStatus
                // value.
                GameCanvas.nicknameAnim.setAction((byte) GameCanvas.activeParty[roleIndex].getStatus());
                GameCanvas.nicknameAnim.draw(graphics, statusX + 4, 200);
                drawRoleCard(graphics, GameCanvas.activeParty[roleIndex], 38, 220);
                drawBottomBar(graphics);
                break;
            }
            // Equipment page with the slot cursor at slotIndex.
            case 2:
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                drawRoleInfo(graphics, GameCanvas.activeParty[roleIndex], slotIndex);
                break;
            // Skill page in use mode: only usable skills, third column from getDuration, first
            // button highlighted.
            case 3:
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                drawRoleTabs(graphics);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 104, 232, 200, false);
                drawSkillPanel(graphics, GameCanvas.activeParty[skillRole], 143, skillCursor, false, true);
                GameCanvas.drawUiIcon(graphics, roleIndex, 30, 120);
                drawSkillButtons(graphics, 0, 120);
                break;
            // Bag page: tabs, list filtered by bagTab, gold and a line about the number-0 key.
            case 4: {
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 49, 232, 255, false);
                drawHeader(graphics, menuIndex);
                drawBagTabs(graphics, bagTab, 24);
                drawBagList(graphics, 40, 65, bagTab, itemCursor);
                drawMoney(graphics, 88, 290);
                drawBottomBar(graphics);
                graphics.setColor(16711680);
                // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so the line is centred on x 120
                // and sits on the bottom edge of the screen.
                graphics.drawString("\u63090\u952e\u5f978888\u91d1\u5e01", 120, 320, 33);
                break;
            }
            // Task page: the current task on the first row, up to five listed tasks below it, then
            // the wrapped description set by showTip.
            case 5: {
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 20, 232, 280, false);
                drawHeader(graphics, menuIndex);
                GfxUtil.fillClippedRect(graphics, 10119746, 23, 36, 194, 20);
                GfxUtil.drawColoredString(graphics, "\u4efb\u52a1\u540d\u79f0", 23, 36, 0);
                GfxUtil.drawColoredString(graphics, SaveStats.currentTaskName(), 23, 56, taskCursor == 0 ? 16711680 : 0);
                // The task list starts one line under the current task row, and the description
                // header five rows further down.
                int listY = 56 + GameCanvas.lineHeight;
                drawTaskList(graphics, 23, listY, taskCursor);
                int descY = listY + GameCanvas.lineHeight * 5;
                GfxUtil.fillClippedRect(graphics, 10119746, 23, descY, 194, 20);
                GfxUtil.drawColoredString(graphics, "\u4efb\u52a1\u8bf4\u660e", 23, descY, 0);
                descY += 20;
                drawDescription(graphics, 23, descY);
                // The down arrow shows while taskCursor + scrollOffset is below the number of
                // entries, which matches the scrolling limit in updateScreen.
                drawArrowsAt(graphics, taskCursor + scrollOffset > 0, taskCursor + scrollOffset < SaveStats.entries.size(), 200,
                        140, 220);
                drawBottomBar(graphics);
                break;
            }
            case 6:
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 20, 232, 280, false);
                drawMainMenu(graphics, systemCursor);
                break;
            // Role picker shown before a sub-page is entered; only for menuIndex 2 is the skill
            // panel drawn behind it.
            case 8:
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                switch (menuIndex) {
                    case 2:
                        drawRoleTabs(graphics);
                        GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 104, 232, 200, false);
                        drawSkillPanel(graphics, GameCanvas.activeParty[roleIndex], 143, skillCursor, false, true);
                        GameCanvas.drawUiIcon(graphics, roleIndex, 30, 120);
                        drawSkillButtons(graphics, -1, 120);
                        break;
                    default:
                        break;
                }
                drawBottomBar(graphics);
                break;
            // Equipment page under a two-option dialog for the selected slot.
            case 10:
                drawPanelBackground(graphics);
                drawRoleInfo(graphics, GameCanvas.activeParty[roleIndex], slotIndex);
                drawChoice(graphics, "\u8bf7\u9009\u62e9", new String[]{"\u66f4\u6362\u88c5\u5907", "\u5378\u4e0b\u88c5\u5907"},
                        choice);
                break;
            // Equipment page under the upgrade cost dialog; the costs come from the fields filled
            // when this state was entered.
            case 11:
                drawPanelBackground(graphics);
                drawRoleInfo(graphics, GameCanvas.activeParty[roleIndex], slotIndex);
                drawUpgradeDialog(graphics, GameCanvas.activeParty[roleIndex], slotIndex, choice);
                break;
            // Equipment picker: mode 1 lists only items whose type equals slotIndex (byGroup
            // false) and that the role can use, with their counts.
            case 13:
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                drawHeader(graphics, -1);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 40, 232, 264, false);
                drawItemList(graphics, EquipFormula.itemNames, EquipFormula.inventory, 0, slotIndex, false, 1, 40, 156, 56,
                        equipCursor);
                drawBottomBar(graphics);
                break;
            // Target picker for a bag item; a negative targetIndex would mark everyone.
            case 19:
                drawPartySelect(graphics, targetIndex);
                break;
            // Save slot picker; 22 adds a confirmation box over it, and 23 and 101 reuse the same
            // slots for loading.
            case 21:
                drawPanelBackground(graphics);
                drawSaveSlots(graphics, saveSlot);
                GfxUtil.drawStringWithAnchor(graphics, "\u4fdd\u5b58\u6e38\u620f", 120, 2, 0, 17);
                break;
            case 22:
                drawPanelBackground(graphics);
                drawSaveSlots(graphics, saveSlot);
                GfxUtil.drawStringWithAnchor(graphics, "\u4fdd\u5b58\u6e38\u620f", 120, 6, 0, 17);
                GfxUtil.drawShadowedBox(graphics, GameCanvas.panelBg, 72, 80, 96, 48, false);
                GfxUtil.drawStringWithAnchor(graphics, "\u5b58\u6863\u6210\u529f", 120, 96, 0, 17);
                break;
            case 23:
            case 101:
                drawPanelBackground(graphics);
                drawSaveSlots(graphics, saveSlot);
                GfxUtil.drawStringWithAnchor(graphics, "\u8bfb\u53d6\u6e38\u620f", 120, 2, 0, 17);
                break;
            case 25:
                drawPanelBackground(graphics);
                drawMainMenu(graphics, systemCursor);
                drawChoice(graphics, "\u97f3\u4e50\u5f00\u5173", new String[]{"\u5f00", "\u5173"}, choice);
                break;
            // Skill upgrade page: every skill is listed, the third column shows getPower, and the
            // second button is highlighted.
            case 31:
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                drawRoleTabs(graphics);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 104, 232, 200, false);
                drawSkillPanel(graphics, GameCanvas.activeParty[skillRole], 143, skillCursor, true, false);
                GameCanvas.drawUiIcon(graphics, roleIndex, 30, 120);
                drawSkillButtons(graphics, 1, 120);
                break;
            case 32:
                drawPartySelect(graphics, targetIndex);
                break;
            // Skill upgrade page under the yes/no dialog plus a line about the number-0 key.
            case 33:
                graphics.setColor(13613947);
                graphics.fillRect(0, 0, 240, 320);
                drawRoleTabs(graphics);
                GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 104, 232, 200, false);
                drawSkillPanel(graphics, GameCanvas.activeParty[skillRole], 143, skillCursor, true, false);
                GameCanvas.drawUiIcon(graphics, roleIndex, 30, 120);
                drawSkillButtons(graphics, 1, 120);
                drawChoice(graphics, "\u662f\u5426\u5347\u7ea7", new String[]{"\u662f", "\u5426"}, choice);
                graphics.setColor(16711680);
                graphics.drawString("\u63090\u952e\u5347\u81f3\u6ee1\u7ea7", 120, 270, 33);
                break;
            case 36:
                drawHelp(graphics);
                break;
            case 100:
                game.drawIntroMenu(graphics);
                break;
            case 102:
                drawHelp(graphics);
                break;
            case 103:
                drawAbout(graphics);
                break;
            // Title menu with the music dialog; the 100-pixel overlay is rebuilt on every draw
            // before drawChoice paints it.
            case 104:
                game.drawIntroMenu(graphics);
                createOverlay(240, 100, -1442840576);
                drawChoice(graphics, "\u97f3\u4e50\u5f00\u5173", new String[]{"\u5f00", "\u5173"}, choice);
                break;
            // Task accept and finish prompts are drawn over whatever is already on screen, with no
            // background of their own.
            case 110:
                drawChoice(graphics, "\u662f\u5426\u63a5\u53d7\u4efb\u52a1", new String[]{"\u662f", "\u5426"}, choice);
                break;
            case 111:
                drawChoice(graphics, "\u662f\u5426\u5b8c\u6210\u4efb\u52a1", new String[]{"\u662f", "\u5426"}, choice);
                break;
            default:
                break;
        }
        drawMessage(graphics);
    }

    /**
     * uiIcons[15] holds two button frames stacked vertically; selected picks the lower half and
     * unselected the upper half.
     */
    private static void drawButton(Graphics graphics, boolean selected, int x, int y) {
        GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[15], 0, GameCanvas.uiIcons[15].getHeight() * (selected ? 1 : 0) / 2,
                GameCanvas.uiIcons[15].getWidth(), GameCanvas.uiIcons[15].getHeight() / 2, 0, x, y);
    }

    /**
     * Draws the header bar in two parts and, for tab 0 to 5, one sixth of the stacked tab strip in
     * uiIcons[12]; with a 120-pixel strip, tab 3 takes the 20 rows starting at y 60. A negative
     * tab draws no strip.
     */
    static void drawHeader(Graphics graphics, int tab) {
        graphics.drawImage(GameCanvas.uiIcons[11], 0, 0, 0);
        GfxUtil.drawImageOrRegion(graphics, GameCanvas.uiIcons[11], GameCanvas.uiIcons[11].getWidth(), 0, 2);
        if (tab >= 0) {
            GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[12], 0, GameCanvas.uiIcons[12].getHeight() * tab / 6,
                    GameCanvas.uiIcons[12].getWidth(), GameCanvas.uiIcons[12].getHeight() / 6, 0, 92, 1);
        }
    }

    // Builds a translucent 240-pixel-wide overlay of the given height and ARGB color.
    public static void createOverlay(int width, int height, int color) {
        // Old references are dropped before the new buffer is allocated, so the previous buffer
        // need not stay reachable during the allocation.
        overlayPixels = null;
        overlayImage = null;
        // One int per pixel, 240 wide, each holding the same ARGB value; createRGBImage is called
        // with processAlpha true so the alpha byte makes the overlay translucent.
        overlayPixels = new int[height * 240];
        for (int i = 0; i < overlayPixels.length; i++) {
            overlayPixels[i] = color;
        }
        overlayImage = Image.createRGBImage(overlayPixels, 240, height, true);
    }

    /**
     * After this drawOverlay paints nothing until createOverlay runs again.
     */
    private static void clearOverlay() {
        overlayPixels = null;
        overlayImage = null;
    }

    /**
     * The overlay is drawn from the left edge at the given y, so dialogs pass y 100 and the top
     * menu y 0.
     */
    private static void drawOverlay(Graphics graphics, int x, int y) {
        if (overlayImage != null) {
            graphics.drawImage(overlayImage, 0, y, 0);
        }
    }

    public static void drawPortrait(Graphics graphics, int index, int x, int y) {
        GfxUtil.drawImageWithAnchor(graphics, GameCanvas.headImages[index], x, y, 0);
    }

    /**
     * Draws one overlapping tab per party member, then decoration pieces, then the selected tab
     * again so it lies on top. Tab i sits at i * (w / 2 - 1) and its label at 10 + i * (w / 2 - 1
     * + 10), where w is the tab image width; with w 60 that is steps of 29 and 39 pixels.
     */
    private void drawRoleTabs(Graphics graphics) {
        drawHeader(graphics, menuIndex);
        // When the selected role is not the last one, tabs are drawn from right to left, otherwise
        // from left to right, which changes which neighbour covers which.
        if (roleIndex < GameCanvas.partySize - 1) {
            for (int i = GameCanvas.partySize - 1; i >= 0; i--) {
                graphics.drawImage(GameCanvas.uiIcons[7], 0 + i * ((GameCanvas.uiIcons[7].getWidth() >> 1) - 1),
                        GameCanvas.uiIcons[11].getHeight(), 0);
                graphics.drawImage(GameCanvas.uiIcons[i + 8], 10 + i * ((GameCanvas.uiIcons[7].getWidth() >> 1) - 1 + 10),
                        GameCanvas.uiIcons[11].getHeight(), 0);
            }
            graphics.drawImage(GameCanvas.uiIcons[18], GameCanvas.uiIcons[7].getWidth(), GameCanvas.uiIcons[11].getHeight(), 0);
            graphics.drawImage(GameCanvas.uiIcons[18], GameCanvas.uiIcons[7].getWidth() + GameCanvas.uiIcons[18].getWidth(),
                    GameCanvas.uiIcons[11].getHeight(), 0);
            if (roleIndex == 1) {
                graphics.drawImage(GameCanvas.uiIcons[18], 2, GameCanvas.uiIcons[11].getHeight(), 0);
            }
        } else {
            for (int i = 0; i < GameCanvas.partySize; i++) {
                graphics.drawImage(GameCanvas.uiIcons[7], 0 + i * ((GameCanvas.uiIcons[7].getWidth() >> 1) - 1),
                        GameCanvas.uiIcons[11].getHeight(), 0);
                graphics.drawImage(GameCanvas.uiIcons[i + 8], 10 + i * ((GameCanvas.uiIcons[7].getWidth() >> 1) - 1 + 10),
                        GameCanvas.uiIcons[11].getHeight(), 0);
            }
            graphics.drawImage(GameCanvas.uiIcons[18], 2, GameCanvas.uiIcons[11].getHeight(), 0);
            graphics.drawImage(GameCanvas.uiIcons[18], GameCanvas.uiIcons[18].getWidth() + 3, GameCanvas.uiIcons[11].getHeight(), 0);
        }
        // Redrawing the selected tab last keeps it above its neighbours whatever order was used
        // above.
        graphics.drawImage(GameCanvas.uiIcons[7], 0 + roleIndex * ((GameCanvas.uiIcons[7].getWidth() >> 1) - 1),
                GameCanvas.uiIcons[11].getHeight(), 0);
        graphics.drawImage(GameCanvas.uiIcons[roleIndex + 8], 10 + roleIndex * ((GameCanvas.uiIcons[7].getWidth() >> 1) - 1 + 10),
                GameCanvas.uiIcons[11].getHeight(), 0);
    }

    /**
     * Five rows 24 pixels apart; the label of row i is the i-th fifth of the attrWord strip and
     * the values are attack, defense, agility, crit rate and evasion in that order.
     */
    private void drawRoleStats(Graphics graphics, Combatant combatant, int x, int y) {
        for (int i = 0; i < 5; i++) {
            graphics.drawImage(GameCanvas.uiIcons[1], x + 23, y + i * 24, 0);
            GfxUtil.drawRegionRotated(graphics, GameCanvas.attrWord, 0, GameCanvas.attrWord.getHeight() * i / 5,
                    GameCanvas.attrWord.getWidth(), GameCanvas.attrWord.getHeight() / 5, 0, x + 22, y + i * 24);
        }
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(combatant.getAttackPower()).toString(),
                x + 10 + 32, y + 6, 8, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(combatant.getDefense()).toString(),
                x + 10 + 32, y + 6 + 24, 8, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(combatant.getAgility()).toString(),
                x + 10 + 32, y + 6 + 48, 8, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(combatant.getCritRate()).toString(),
                x + 10 + 32, y + 6 + 72, 8, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(combatant.getEvasion()).toString(),
                x + 10 + 32, y + 6 + 96, 8, 0);
    }

    /**
     * Equipment page of one role: a button row per equipment slot, 33 pixels apart, with the name
     * of the item in it, plus stats and the description of the item in the selected slot. The slot
     * label strip uiIcons[14] is cut into four, matching the 0 to 3 range slotIndex cycles
     * through.
     */
    private void drawRoleInfo(Graphics graphics, Combatant combatant, int slot) {
        drawRoleTabs(graphics);
        GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 104, 232, 200, false);
        // The role icon is only drawn when more than one member is in the party.
        if (GameCanvas.partySize > 1) {
            GameCanvas.drawUiIcon(graphics, combatant.spriteId, 36, 126);
        }
        for (int i = 0; i < combatant.equipment.length; i++) {
            drawButton(graphics, i == slot, 132, 130 + i * 33);
            GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[14], 0, GameCanvas.uiIcons[14].getHeight() * i / 4,
                    GameCanvas.uiIcons[14].getWidth(), GameCanvas.uiIcons[14].getHeight() / 4, 0, 102, 132 + i * 33);
            GfxUtil.drawColoredString(graphics, EquipFormula.getName(combatant.equipment[i]), 135, 132 + i * 33, 0);
        }
        drawRoleStats(graphics, combatant, 16, 150);
        drawMarquee(graphics, EquipFormula.getDescription(combatant.equipment[slot]));
        drawBottomBar(graphics);
    }

    /**
     * Shows the upgrade costs as need/have for cultivation (stats[24]) and money and as have/need
     * for the material, then a yes/no choice five lines below the title with the highlight bar
     * across the full width.
     */
    private void drawUpgradeDialog(Graphics graphics, Combatant combatant, int slot, int selected) {
        drawOverlay(graphics, 0, 100);
        // Values start three line heights right of the labels at x 64.
        int valueX = 64 + GameCanvas.lineHeight * 3;
        GfxUtil.drawStringWithAnchor(graphics, "\u5347\u7ea7\u6240\u9700", 120, 116, 16777215, 17);
        int rowY = 124 + GameCanvas.lineHeight;
        GfxUtil.drawColoredString(graphics, "\u4fee  \u4e3a", 64, rowY, 16777215);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                new StringBuffer().append(needCultivation).append("/").append(combatant.stats[24]).toString(), valueX, rowY + 4,
                8, 0);
        rowY = 124 + (GameCanvas.lineHeight << 1);
        GfxUtil.drawColoredString(graphics, "\u91d1  \u94b1", 64, rowY, 16777215);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                new StringBuffer().append(needMoney).append("/").append(EquipFormula.getGold()).toString(), valueX, rowY + 4, 8, 0);
        rowY = 124 + GameCanvas.lineHeight * 3;
        GfxUtil.drawColoredString(graphics, EquipFormula.getName(EquipFormula.upgradeMaterial(combatant.equipment[slot])), 64, rowY,
                16777215);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                new StringBuffer().append(haveMaterial).append("/").append(needMaterial).toString(), valueX, rowY + 4, 8, 0);
        int choiceY = 124 + GameCanvas.lineHeight * 5;
        String[] options = {"\u662f", "\u5426"};
        GfxUtil.fillClippedRect(graphics, 15335312, 0, choiceY + selected * GameCanvas.lineHeight, 240, GameCanvas.lineHeight);
        for (int i = 0; i < options.length; i++) {
            GfxUtil.drawStringWithAnchor(graphics, options[i], 120, choiceY + i * GameCanvas.lineHeight,
                    i == selected ? 16711680 : 16777215, 17);
        }
        graphics.setColor(16711680);
        graphics.drawString("\u63090\u952e\u5347\u81f3\u6ee1\u7ea7", 120, 320, 33);
    }

    public static void drawMoney(Graphics graphics, int x, int y) {
        GfxUtil.drawImageWithAnchor(graphics, GameCanvas.moneyImage, x, 290, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(EquipFormula.getGold()).toString(),
                x + GameCanvas.moneyImage.getWidth() + 4, 294, 8, 0);
    }

    /**
     * Three tabs spaced evenly: with a 60-pixel tab image the gap is (240 - 180) / 4 = 15, so the
     * tabs start at x 15, 90 and 165. The selected tab uses the lower half of the image.
     */
    private static void drawBagTabs(Graphics graphics, int tab, int y) {
        String[] labels = {"\u88c5  \u5907", "\u9053  \u5177", "\u7279  \u6b8a"};
        int gap = (240 - GameCanvas.uiIcons[17].getWidth() * labels.length) / (labels.length + 1);
        for (int i = 0; i < labels.length; i++) {
            int offset = i * (gap + GameCanvas.uiIcons[17].getWidth());
            GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[17], 0, GameCanvas.uiIcons[17].getHeight() * (tab == i ? 1 : 0) / 2,
                    GameCanvas.uiIcons[17].getWidth(), GameCanvas.uiIcons[17].getHeight() / 2, 0, gap + offset, 24);
            GfxUtil.drawColoredString(graphics, labels[i], gap + offset + 4, 28, 0);
        }
    }

    /**
     * Bag list: category filter from the tab, quantity column, no role check.
     */
    public final void drawBagList(Graphics graphics, int x, int y, int tab, int cursor) {
        drawItemList(graphics, EquipFormula.itemNames, EquipFormula.inventory, 0, tab, true, 0, 40, 156, y, cursor);
    }

    /**
     * Skill list plus the role's cultivation points (stats[24]) at the bottom; showAll and
     * showMpCost are passed through to drawSkillList.
     */
    private static void drawSkillPanel(Graphics graphics, Combatant combatant, int y, int cursor, boolean showAll,
            boolean showMpCost) {
        drawHeader(graphics, menuIndex);
        drawSkillList(graphics, combatant, 143, cursor, showAll, showMpCost);
        String label = "\u4fee\u4e3a\u70b9:";
        GfxUtil.drawColoredString(graphics, label, 74, 298, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(combatant.stats[24]).toString(),
                74 + GameCanvas.font.stringWidth(label), 302, 8, 0);
        drawBottomBar(graphics);
    }

    /**
     * Two side-by-side buttons 10 pixels apart; the one at index selected uses the lower half of
     * uiIcons[16], and -1 highlights neither.
     */
    private static void drawSkillButtons(Graphics graphics, int selected, int y) {
        String[] labels = {"\u4f7f\u7528", "\u5347\u7ea7"};
        for (int i = 0; i < 2; i++) {
            int x = 120 + (10 + GameCanvas.uiIcons[16].getWidth()) * i;
            GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[16], 0,
                    GameCanvas.uiIcons[16].getHeight() * (i == selected ? 1 : 0) / 2, GameCanvas.uiIcons[16].getWidth(),
                    GameCanvas.uiIcons[16].getHeight() / 2, 0, x, 120);
            GfxUtil.drawColoredString(graphics, labels[i], 120 + (10 + GameCanvas.uiIcons[16].getWidth()) * i, 121, 0);
        }
    }

    /**
     * Unlike drawItemList, the loop starts at slot scrollOffset and skips slots that are blocked
     * or have a count of 0 unless showAll is set, so the visible rows are slots counted from that
     * index. Each row shows the name, the count or a placeholder when the count is not positive,
     * and getDuration when showMpCost is set, otherwise getPower.
     */
    public static void drawSkillList(Graphics graphics, Combatant combatant, int y, int cursor, boolean showAll,
            boolean showMpCost) {
        int row = 0;
        drawListHeader(graphics, showMpCost ? 1 : 2, y);
        int top = y + GameCanvas.lineHeight;
        for (int i = scrollOffset; i < combatant.slots.length; i++) {
            if (!combatant.isSlotBlocked(i) && combatant.getItemCount(i) != 0 || showAll) {
                GfxUtil.drawColoredString(graphics, SkillTable.names[combatant.slots[i][0]], 24, top - 1 + GameCanvas.lineHeight * row,
                        row == cursor ? 16711680 : 0);
                if (combatant.getItemCount(i) > 0) {
                    GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                            new StringBuffer().append(combatant.getItemCount(i)).toString(), 116,
                            top - 1 + GameCanvas.lineHeight * row + 4, 8, 0);
                } else {
                    GfxUtil.drawStringWithAnchor(graphics, "\u65e0", 112, top - 1 + GameCanvas.lineHeight * row, 0, 17);
                }
                if (showMpCost) {
                    GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                            new StringBuffer().append(SkillTable.getDuration(combatant.slots[i])).toString(), 160,
                            top - 1 + GameCanvas.lineHeight * row + 4, 8, 0);
                } else {
                    GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                            new StringBuffer().append(SkillTable.getPower(combatant.slots[i])).toString(), 160,
                            top - 1 + GameCanvas.lineHeight * row + 4, 8, 0);
                }
                // Stops after row 4, so at most five skills are drawn.
                if (row >= 4) {
                    break;
                }
                row++;
            }
        }
        // Last absolute index: 6 when every skill is listed, otherwise the number of available
        // skills minus one.
        int total = showAll ? 6 : combatant.countAvailableItems(false) - 1;
        drawPageArrows(graphics, cursor + scrollOffset > 0, cursor + scrollOffset < total);
        // The description is only drawn when at least one skill qualifies; findItemSlot turns the
        // absolute visible index into a slot index.
        if (combatant.countAvailableItems(showAll) > 0) {
            int index = combatant.findItemSlot(cursor + scrollOffset, showAll);
            drawMarquee(graphics, SkillTable.getDisplayName(combatant.slots[index]));
        }
    }

    /**
     * Draws a centred title over the overlay at y 100 and the options one line apart below it:
     * with a line height of 20 the first option is at 100 + 40 + 12 = 152 and the second at 172.
     * The highlight bar spans the full width.
     */
    private void drawChoice(Graphics graphics, String title, String[] options, int selected) {
        drawOverlay(graphics, 0, 100);
        GfxUtil.drawStringWithAnchor(graphics, title, 120, 116, 16777215, 17);
        int top = 100 + (GameCanvas.lineHeight << 1);
        top += 12;
        GfxUtil.fillClippedRect(graphics, 15335312, 0, top + selected * GameCanvas.lineHeight, 240, GameCanvas.lineHeight);
        for (int i = 0; i < options.length; i++) {
            GfxUtil.drawStringWithAnchor(graphics, options[i], 120, top + i * GameCanvas.lineHeight,
                    i == selected ? 16711680 : 16777215, 17);
        }
    }

    /**
     * Row i shows task i + scrollOffset and is highlighted when cursor - 1 equals i, because
     * cursor 0 is the current task row above the list. The loop stops after row 4, so at most five
     * tasks appear.
     */
    private static void drawTaskList(Graphics graphics, int x, int y, int cursor) {
        for (int i = 0; i < SaveStats.entries.size(); i++) {
            GfxUtil.drawColoredString(graphics, SaveStats.taskName(i + scrollOffset), 23, y + GameCanvas.lineHeight * i,
                    cursor - 1 == i ? 16711680 : 0);
            if (i == 4) {
                break;
            }
        }
    }

    /**
     * Five buttons 32 pixels apart, centred by the width of longButton, with the item text centred
     * on x 120.
     */
    private static void drawMainMenu(Graphics graphics, int cursor) {
        drawHeader(graphics, menuIndex);
        String[] items = {"\u5b58\u50a8\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u97f3\u4e50\u5f00\u5173",
                "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
        for (int i = 0; i < 5; i++) {
            drawButton(graphics, i == cursor, (240 - GameCanvas.longButton.getWidth()) / 2, 52 + i * 32);
            GfxUtil.drawStringWithAnchor(graphics, items[i], 120, 55 + i * 32, 0, 17);
        }
        drawBottomBar(graphics);
    }

    /**
     * One 72-pixel box per save name, 76 pixels apart, with the slot name and its time on two
     * lines; the selected slot gets a different fill and text colour.
     */
    private static void drawSaveSlots(Graphics graphics, int selected) {
        for (int i = 0; i < GameCanvas.saveNames.length; i++) {
            GfxUtil.fillClippedRect(graphics, selected == i ? 15335312 : 10140377, 23, 48 + i * 76, 194, 72);
            GfxUtil.drawStringWithAnchor(graphics, GameCanvas.saveNames[i], 120, 52 + i * 76, i == selected ? 16711680 : 0, 17);
            GfxUtil.drawStringWithAnchor(graphics, GameCanvas.saveTimes[i], 120, 52 + GameCanvas.lineHeight + i * 76,
                    i == selected ? 16711680 : 0, 17);
        }
        drawBottomBar(graphics);
    }

    /**
     * Handles this frame's keys for the page in state. While a popup message is up only the
     * dismiss keys are read. After the switch nothing else runs, so break and return end the frame
     * alike.
     */
    public final void updateScreen(GameCanvas game) {
        if (tipShown) {
            dismissMessage();
            return;
        }
        switch (state) {
            case 0: {
                // Input is ignored while the opening action 0 or the closing action 1 is playing.
                if (GameCanvas.tubiaoAnim.action != 0 && GameCanvas.tubiaoAnim.action != 1) {
                    if (GameCanvas.isLeftPressed() || GameCanvas.isUpPressed()) {
                        // Entries wrap between 0 and 5, and action 8 plays the switch animation
                        // that drawScreen waits for through menuAnimating.
                        menuIndex = menuIndex > 0 ? (byte) (menuIndex - 1) : (byte) 5;
                        menuAnimating = true;
                        GameCanvas.tubiaoAnim.setAction((byte) 8);
                        break;
                    }
                    if (GameCanvas.isRightPressed() || GameCanvas.isDownPressed()) {
                        menuIndex = menuIndex < 5 ? (byte) (menuIndex + 1) : (byte) 0;
                        menuAnimating = true;
                        GameCanvas.tubiaoAnim.setAction((byte) 8);
                        break;
                    }
                    if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
                        // The back key starts the closing action 1; drawScreen finishes it and
                        // then leaves the menu.
                        if (GameCanvas.isRightSoftPressed()) {
                            GameCanvas.tubiaoAnim.resetAction();
                            GameCanvas.tubiaoAnim.setAction((byte) 1);
                        }
                    } else {
                        // Entry 2 goes through the role picker in state 8, which then opens state
                        // menuIndex + 1 = 3; the other entries open state menuIndex + 1 directly,
                        // so entry 0 opens 1 and entry 5 opens 6.
                        if (menuIndex == 2) {
                            state = 8;
                        } else {
                            state = (byte) (menuIndex + 1);
                        }
                        // Entering the task page loads the description for the current cursor so
                        // drawDescription has lines to show.
                        if (state == 5) {
                            showTip(taskCursor == 0 ? SaveStats.currentTaskDesc() : SaveStats.taskDesc(taskCursor - 1));
                            break;
                        }
                    }
                }
                return;
            }
            case 1: {
                // Left goes to the previous role, while confirm, left soft and right all go to the
                // next one, wrapping over the party size.
                if (GameCanvas.isLeftPressed()) {
                    roleIndex = roleIndex > 0 ? (byte) (roleIndex - 1) : (byte) (GameCanvas.partySize - 1);
                } else if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
                    roleIndex = roleIndex < GameCanvas.partySize - 1 ? (byte) (roleIndex + 1) : (byte) 0;
                }
                if (GameCanvas.isRightSoftPressed()) {
                    state = 0;
                }
                return;
            }
            case 2: {
                if (GameCanvas.isUpPressed()) {
                    // Slots cycle 0 to 3, and every move resets the marquee so the new description
                    // starts from its beginning.
                    slotIndex = slotIndex > 0 ? (byte) (slotIndex - 1) : (byte) 3;
                    marqueeOffset = 0;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    slotIndex = slotIndex < 3 ? (byte) (slotIndex + 1) : (byte) 0;
                    marqueeOffset = 0;
                    break;
                }
                if (GameCanvas.isLeftPressed()) {
                    roleIndex = roleIndex > 0 ? (byte) (roleIndex - 1) : (byte) (GameCanvas.partySize - 1);
                    marqueeOffset = 0;
                    break;
                }
                if (GameCanvas.isRightPressed()) {
                    roleIndex = roleIndex < GameCanvas.partySize - 1 ? (byte) (roleIndex + 1) : (byte) 0;
                    marqueeOffset = 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        // A full-screen overlay is rebuilt so the top menu is drawn dimmed again.
                        createOverlay(240, 320, 1677721600);
                        marqueeOffset = 0;
                        state = 0;
                    }
                    return;
                }
                // the first two slots can be upgraded, the others only swapped
                if (slotIndex < 2) {
                    // The costs are read once here and cached, so the dialog and its confirm step
                    // both use these values; material need comes from getSlotHealthBonus and
                    // material held from the bag.
                    if (GameCanvas.activeParty[roleIndex].hasUpgradeSlot(slotIndex)) {
                        Combatant combatant = GameCanvas.activeParty[roleIndex];
                        needCultivation = EquipFormula.upgradeCultivation(combatant.equipment[slotIndex]);
                        needMoney = EquipFormula.itemPrice(combatant.equipment[slotIndex]);
                        needMaterial = combatant.getSlotHealthBonus(slotIndex);
                        haveMaterial = EquipFormula.getQuantity(EquipFormula.upgradeMaterial(combatant.equipment[slotIndex]));
                        marqueeOffset = 0;
                        createOverlay(240, 160, -1442840576);
                        state = 11;
                        break;
                    }
                    showMessage("\u7b49\u7ea7\u5df2\u6ee1");
                    break;
                }
                // Other slots open the change/remove dialog over a 100-pixel overlay.
                marqueeOffset = 0;
                createOverlay(240, 100, -1442840576);
                state = 10;
                break;
            }
            case 3: {
                // Scrolling limit is the last index among usable skills.
                scrollSkills(GameCanvas.activeParty[roleIndex].countAvailableItems(false) - 1);
                if (!GameCanvas.isLeftPressed() && !GameCanvas.isRightPressed()) {
                    if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                        if (GameCanvas.isRightSoftPressed()) {
                            state = 8;
                            skillCursor = 0;
                            scrollOffset = 0;
                        }
                        return;
                    }
                    // The visible index is turned into a slot index before the slot is inspected.
                    skillIndex = GameCanvas.activeParty[roleIndex].findItemSlot(skillCursor + scrollOffset, false);
                    singleTarget = GameCanvas.activeParty[roleIndex].isItemSellable(skillIndex);
                    // One target starts on member 0; -1 makes drawPartySelect mark the whole
                    // party.
                    targetIndex = (byte) (singleTarget ? 0 : -1);
                    Combatant combatant = GameCanvas.activeParty[roleIndex];
                    // The skill is only used when isPassiveType holds for its id (slots[i][0]) and
                    // its level (slots[i][1]) is above 0; otherwise a message is shown and the
                    // page stays open.
                    if (SkillTable.isPassiveType(combatant.slots[skillIndex][0]) && combatant.slots[skillIndex][1] > 0) {
                        state = 32;
                        break;
                    }
                    showMessage("\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528");
                    break;
                }
                // Left or right switches to the upgrade page with cursors and marquee reset.
                skillCursor = 0;
                scrollOffset = 0;
                marqueeOffset = 0;
                state = 31;
                break;
            }
            case 4: {
                // count is the number of items in the current tab; scrollItems keeps the cursor
                // inside it.
                int count = EquipFormula.countCategory(bagTab);
                scrollItems(count);
                if (GameCanvas.isLeftPressed()) {
                    bagTab = bagTab > 0 ? bagTab - 1 : 2;
                    scrollOffset = 0;
                    itemCursor = 0;
                    marqueeOffset = 0;
                } else if (GameCanvas.isRightPressed()) {
                    bagTab = bagTab < 2 ? bagTab + 1 : 0;
                    scrollOffset = 0;
                    itemCursor = 0;
                    marqueeOffset = 0;
                } else if ((GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed()) && count > 0 && bagTab == 1) {
                    singleTarget = true;
                    marqueeOffset = 0;
                    state = 19;
                }
                if (GameCanvas.isRightSoftPressed()) {
                    createOverlay(240, 320, 1677721600);
                    scrollOffset = 0;
                    itemCursor = 0;
                    state = 0;
                    marqueeOffset = 0;
                }
                if (GameCanvas.isNum0Pressed()) {
                    // Gold is raised by 8888 only when Billing.purchase returns true; the
                    // resulting amount is printed either way.
                    if (Billing.purchase(GameMidlet.instance, GameMidlet.canvas, 4, 1)) {
                        EquipFormula.setGold(EquipFormula.getGold() + 8888);
                    }
                    System.out.println(new StringBuffer("now money =").append(EquipFormula.getGold()).toString());
                }
                return;
            }
            case 5: {
                int size = SaveStats.entries.size();
                if (GameCanvas.isUpPressed()) {
                    // Up moves the cursor first and scrolls only when it is already on row 0.
                    if (taskCursor > 0) {
                        taskCursor--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    showTip(taskCursor == 0 ? SaveStats.currentTaskDesc() : SaveStats.taskDesc(taskCursor - 1 + scrollOffset));
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    // The cursor moves down to at most min(size, 5); once there, further presses
                    // scroll while taskCursor + scrollOffset stays below size.
                    if (taskCursor < (5 > size ? size : 5)) {
                        if (taskCursor < 5) {
                            // Cursors 1..size are the tasks; the test above stops it on the last.
                            taskCursor = taskCursor < SaveStats.size() ? taskCursor + 1 : 0;
                        }
                    } else if (taskCursor + scrollOffset < size) {
                        scrollOffset++;
                    }
                    showTip(taskCursor == 0 ? SaveStats.currentTaskDesc() : SaveStats.taskDesc(taskCursor - 1 + scrollOffset));
                    break;
                }
                // Confirm and back both leave the task page, resetting its cursor and scroll.
                if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightSoftPressed()) {
                    createOverlay(240, 320, 1677721600);
                    taskCursor = 0;
                    scrollOffset = 0;
                    state = 0;
                }
                return;
            }
            case 6: {
                if (GameCanvas.isUpPressed()) {
                    // Cursor wraps over the five system entries.
                    systemCursor = systemCursor > 0 ? systemCursor - 1 : 4;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    systemCursor = systemCursor < 4 ? systemCursor + 1 : 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        createOverlay(240, 320, 1677721600);
                        state = 0;
                    }
                    return;
                }
                // Entries open save, load, the music dialog (with its overlay), help, or for entry
                // 4 call loadImages and restart the top menu animation from action 0; state stays
                // 6 in that last case.
                switch (systemCursor) {
                    case 0:
                        state = 21;
                        break;
                    case 1:
                        state = 23;
                        break;
                    case 2:
                        createOverlay(240, 100, -1442840576);
                        state = 25;
                        break;
                    case 3:
                        state = 36;
                        break;
                    case 4:
                        game.loadImages();
                        GameCanvas.tubiaoAnim.resetAction();
                        GameCanvas.tubiaoAnim.setAction((byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 8: {
                // Up or left selects the previous role and down or right the next, wrapping over
                // the party.
                if (!GameCanvas.isUpPressed() && !GameCanvas.isLeftPressed()) {
                    if (GameCanvas.isDownPressed() || GameCanvas.isRightPressed()) {
                        roleIndex = roleIndex < GameCanvas.partySize - 1 ? (byte) (roleIndex + 1) : (byte) 0;
                    }
                } else {
                    roleIndex = roleIndex > 0 ? (byte) (roleIndex - 1) : (byte) (GameCanvas.partySize - 1);
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        createOverlay(240, 320, 1677721600);
                        state = 0;
                    }
                    return;
                }
                // The picked role is copied into skillRole, which the skill pages draw.
                state = (byte) (menuIndex + 1);
                skillRole = roleIndex;
                break;
            }
            case 10: {
                toggleChoice();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        marqueeOffset = 0;
                        state = 2;
                    }
                    return;
                }
                // Changing equipment needs at least one item of the slot type that the role can
                // use; otherwise a message is shown and the equipment page returns.
                if (choice == 0) {
                    if (EquipFormula.countItemsOfType(slotIndex, GameCanvas.activeParty[roleIndex].spriteId) > 0) {
                        marqueeOffset = 0;
                        state = 13;
                        break;
                    }
                    showMessage("\u65e0\u88c5\u5907");
                    marqueeOffset = 0;
                    state = 2;
                    break;
                }
                // take the equipment off and put it back into the bag
                Combatant combatant = GameCanvas.activeParty[roleIndex];
                EquipFormula.addItem(combatant.equipment[slotIndex], (short) 1);
                // -1 leaves the slot empty.
                combatant.equipment[slotIndex] = -1;
                marqueeOffset = 0;
                state = 2;
                break;
            }
            case 11: {
                toggleChoice();
                if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed()) {
                    if (choice == 0) {
                        Combatant combatant = GameCanvas.activeParty[roleIndex];
                        boolean paid;
                        // The three costs are checked and taken in a fixed order: cultivation
                        // (stats[24]), then money, then the upgrade material. Each one is only
                        // looked at after the previous one has been deducted, and what was deducted
                        // is given back when a later one fails. The equipment level rises only
                        // when all three succeed and canUpgradeEquip still allows it.
                        if (combatant.stats[24] >= needCultivation) {
                            combatant.addCultivation(-needCultivation);
                            paid = true;
                        } else {
                            paid = false;
                        }
                        if (paid) {
                            // addGold is given a negative amount; when it returns false the
                            // cultivation taken above is given back.
                            if (EquipFormula.addGold(-needMoney)) {
                                short material = (short) EquipFormula.upgradeMaterial(combatant.equipment[slotIndex]);
                                short amount = (short) combatant.getSlotHealthBonus(slotIndex);
                                boolean used;
                                if (EquipFormula.getQuantity(material) >= amount) {
                                    EquipFormula.addItem(material, (short) -amount);
                                    used = true;
                                } else {
                                    used = false;
                                }
                                if (used) {
                                    // The slot's own value is raised, and only while
                                    // hasUpgradeSlot still allows it.
                                    if (combatant.hasUpgradeSlot(slotIndex)) {
                                        combatant.equipment[slotIndex]++;
                                    }
                                    EquipFormula.sortInventory();
                                } else {
                                    combatant.addCultivation(needCultivation);
                                    EquipFormula.addGold(needMoney);
                                    showMessage("\u6750\u6599\u4e0d\u8db3");
                                }
                            } else {
                                combatant.addCultivation(needCultivation);
                                showMessage("\u91d1\u94b1\u4e0d\u8db3");
                            }
                        } else {
                            showMessage("\u4fee\u4e3a\u4e0d\u8db3");
                        }
                    }
                    // Confirming either option closes the dialog and returns to the equipment
                    // page.
                    state = 2;
                }
                if (GameCanvas.isRightSoftPressed()) {
                    state = 2;
                    choice = 0;
                }
                if (GameCanvas.isNum0Pressed()) {
                    // paid shortcut: raise the equipment to its maximum level
                    if (Billing.purchase(GameMidlet.instance, GameMidlet.canvas, 2, 1)) {
                        Combatant combatant = GameCanvas.activeParty[roleIndex];
                        // The equipment value is raised one step at a time until hasUpgradeSlot no
                        // longer allows it.
                        while (combatant.hasUpgradeSlot(slotIndex)) {
                            combatant.equipment[slotIndex]++;
                        }
                        EquipFormula.sortInventory();
                    }
                    state = 2;
                    choice = 0;
                }
                return;
            }
            case 13: {
                // Number of items that fit the slot and the role; the cursor limit is min(count,
                // 5) - 1, then scrolling stops at count - 1. With count 8 the cursor goes to 4 and
                // scrollOffset to 3, reaching entry 7.
                int count = EquipFormula.countItemsOfType(slotIndex, GameCanvas.activeParty[roleIndex].spriteId);
                if (GameCanvas.isUpPressed()) {
                    if (equipCursor > 0) {
                        equipCursor--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    marqueeOffset = 0;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    if (equipCursor < (5 > count ? count - 1 : 4)) {
                        equipCursor++;
                    } else if (equipCursor + scrollOffset < count - 1) {
                        scrollOffset++;
                    }
                    marqueeOffset = 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        equipCursor = 0;
                        scrollOffset = 0;
                        marqueeOffset = 0;
                        state = 2;
                    }
                    return;
                }
                Combatant combatant = GameCanvas.activeParty[roleIndex];
                byte slot = slotIndex;
                // The visible index is mapped to an inventory row holding an item of the slot type
                // the role can use; -1 means none was found.
                int index = EquipFormula.findSlotOfType(EquipFormula.inventory, equipCursor + scrollOffset,
                        GameCanvas.activeParty[roleIndex].spriteId, slotIndex);
                short equip = -1;
                if (index != -1) {
                    equip = EquipFormula.inventory[index][0];
                    // One item leaves the bag and the item that was worn goes back into it before
                    // the slot is overwritten.
                    EquipFormula.inventory[index][1]--;
                    EquipFormula.addItem(combatant.equipment[slot], (short) 1);
                }
                combatant.equipment[slot] = equip;
                EquipFormula.sortInventory();
                // New equipment can lower the maxima, so current health (stats[1]) and mana
                // (stats[5]) are clamped to them.
                if (combatant.stats[1] > combatant.getMaxHealth()) {
                    combatant.stats[1] = combatant.getMaxHealth();
                }
                if (combatant.stats[5] > combatant.getMaxMana()) {
                    combatant.stats[5] = combatant.getMaxMana();
                }
                equipCursor = 0;
                scrollOffset = 0;
                marqueeOffset = 0;
                state = 2;
                break;
            }
            case 19: {
                // The item is looked up with category 1, the same tab the bag allows to be used,
                // at the absolute index of the bag cursor.
                selectTarget();
                if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed()) {
                    useItem(GameCanvas.activeParty[targetIndex],
                            EquipFormula.findItemAt(EquipFormula.inventory, itemCursor + scrollOffset, 1, true, 0));
                    // Whether used or cancelled, the bag returns with its list scrolled back to
                    // the top.
                    scrollOffset = 0;
                    itemCursor = 0;
                    state = 4;
                }
                if (GameCanvas.isRightSoftPressed()) {
                    scrollOffset = 0;
                    itemCursor = 0;
                    state = 4;
                }
                return;
            }
            case 21: {
                if (GameCanvas.isUpPressed()) {
                    // Three save slots, 0 to 2, with wraparound.
                    saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        state = 6;
                    }
                    return;
                }
                game.saveGame(saveSlot);
                state = 22;
                break;
            }
            case 22: {
                // After saving, any confirm or back key closes the whole menu: state and menuIndex
                // return to 0, control passes back by setting GameCanvas.state to 18, and the menu
                // animation restarts from action 0.
                if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightSoftPressed()) {
                    state = 0;
                    menuIndex = 0;
                    GameCanvas.state = 18;
                    GameCanvas.tubiaoAnim.resetAction();
                    GameCanvas.tubiaoAnim.setAction((byte) 0);
                }
                return;
            }
            case 23: {
                if (GameCanvas.isUpPressed()) {
                    saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        state = 6;
                    }
                    return;
                }
                // Loading only starts when the slot holds a save; otherwise a message is shown and
                // the slot picker stays.
                if (GameCanvas.hasSave(saveSlot)) {
                    game.enterLevel(true, saveSlot);
                    GameCanvas.tubiaoAnim.resetAction();
                    GameCanvas.tubiaoAnim.setAction((byte) 0);
                    break;
                }
                showMessage("\u65e0\u5b58\u6863");
                break;
            }
            case 25: {
                toggleChoice();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        state = 6;
                    }
                    return;
                }
                // Option 0 turns music on; playMusic is called with the current track either way.
                GameCanvas.musicEnabled = choice == 0;
                GameCanvas.playMusic(GameCanvas.musicId);
                state = 6;
                break;
            }
            case 31: {
                // Scrolling limit is the last index among all skills.
                scrollSkills(GameCanvas.activeParty[roleIndex].countAvailableItems(true) - 1);
                if (GameCanvas.isLeftPressed() || GameCanvas.isRightPressed()) {
                    skillCursor = 0;
                    scrollOffset = 0;
                    marqueeOffset = 0;
                    state = 3;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        skillCursor = 0;
                        scrollOffset = 0;
                        marqueeOffset = 0;
                        state = 8;
                    }
                    return;
                }
                marqueeOffset = 0;
                // Only the first six skill positions (absolute index 0 to 5) can be upgraded.
                if (skillCursor + scrollOffset < 6) {
                    createOverlay(240, 100, -1442840576);
                    state = 33;
                    break;
                }
                showMessage("\u6b64\u6280\u80fd\u4e0d\u80fd\u5347\u7ea7");
                break;
            }
            case 32: {
                selectTarget();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        targetIndex = 0;
                        state = 3;
                    }
                    return;
                }
                // The cost is the getDuration value shown in the use list; on success the heal is
                // getMaxHealth * getBaseRange / 100, so 500 health and a range of 30 restore 150.
                if (GameCanvas.activeParty[roleIndex].trySpendMp(SkillTable.getDuration(GameCanvas.activeParty[roleIndex].slots[skillIndex]))) {
                    // heal the whole party, or only the chosen target
                    if (!singleTarget) {
                        for (int i = 0; i < GameCanvas.partySize; i++) {
                            GameCanvas.activeParty[i].adjustHp(GameCanvas.activeParty[i].getMaxHealth()
                                    * SkillTable.getBaseRange(GameCanvas.activeParty[roleIndex].slots[skillIndex]) / 100);
                        }
                    } else {
                        GameCanvas.activeParty[targetIndex].adjustHp(GameCanvas.activeParty[targetIndex].getMaxHealth()
                                * SkillTable.getBaseRange(GameCanvas.activeParty[roleIndex].slots[skillIndex]) / 100);
                    }
                } else {
                    showMessage("\u6c14\u4e0d\u8db3");
                }
                // Whether it worked or not, the target is reset and the use list returns.
                targetIndex = 0;
                state = 3;
                break;
            }
            case 33: {
                toggleChoice();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (!GameCanvas.isRightSoftPressed()) {
                        // Only left soft, fire, right soft and number 0 leave this dialog; back
                        // and the number-0 path both return to the upgrade list.
                        if (!GameCanvas.isNum0Pressed()) {
                            return;
                        }
                        // paid shortcut: raise the skill to level 5
                        if (Billing.purchase(GameMidlet.instance, GameMidlet.canvas, 3, 1)) {
                            Combatant combatant = GameCanvas.activeParty[roleIndex];
                            int index = skillCursor + scrollOffset;
                            while (combatant.slots[index][1] < 5) {
                                combatant.slots[index][1]++;
                            }
                        }
                    }
                    state = 31;
                    return;
                }
                if (choice == 0) {
                    Combatant combatant = GameCanvas.activeParty[roleIndex];
                    // The cost is the getPower value shown in the upgrade list, taken from
                    // cultivation (stats[24]); the level in slots[index][1] only rises while below
                    // 5.
                    int index = skillCursor + scrollOffset;
                    boolean paid;
                    if (combatant.stats[24] >= SkillTable.getPower(combatant.slots[index])) {
                        combatant.addCultivation(-SkillTable.getPower(combatant.slots[index]));
                        paid = true;
                    } else {
                        paid = false;
                    }
                    if (paid) {
                        if (combatant.slots[index][1] < 5) {
                            combatant.slots[index][1]++;
                        }
                    } else {
                        state = 31;
                        showMessage("\u4fee\u4e3a\u4e0d\u8db3");
                    }
                    state = 31;
                    break;
                }
                state = 31;
                break;
            }
            case 35: {
                // Any confirm or back key returns to the task page.
                if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightSoftPressed()) {
                    state = 5;
                }
                return;
            }
            case 36: {
                // Help pages scroll and any confirm or back key returns to the system page with
                // the scroll reset.
                scrollHelp();
                if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightSoftPressed()) {
                    helpScroll = 0;
                    state = 6;
                }
                return;
            }
            case 100:
                game.handleMenuInput(false);
                return;
            case 101: {
                // Same slot picker as state 23, but back returns to the title menu in state 100.
                if (GameCanvas.isUpPressed()) {
                    saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        state = 100;
                    }
                    return;
                }
                if (GameCanvas.hasSave(saveSlot)) {
                    game.enterLevel(true, saveSlot);
                    break;
                }
                showMessage("\u65e0\u5b58\u6863");
                break;
            }
            case 102: {
                scrollHelp();
                if (GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightSoftPressed()) {
                    helpScroll = 0;
                    state = 100;
                }
                return;
            }
            case 103: {
                if (GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightSoftPressed()) {
                    state = 100;
                }
                return;
            }
            case 104: {
                // Music dialog of the title menu: confirm applies the choice, back keeps the
                // current setting, and both clear the overlay and reset choice.
                toggleChoice();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        choice = 0;
                        clearOverlay();
                        state = 100;
                    }
                    return;
                }
                GameCanvas.musicEnabled = choice == 0;
                GameCanvas.playMusic(GameCanvas.musicId);
                choice = 0;
                clearOverlay();
                state = 100;
                break;
            }
            case 110: {
                // Task offer: back answers 1 to the script, confirm passes choice and accepts the
                // task when it is 0; in both cases control goes to GameCanvas.state 10 and the
                // script resumes.
                toggleChoice();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        GameCanvas.state = 10;
                        game.scriptRunner.setChoice(1);
                        game.scriptRunner.resume();
                        clearOverlay();
                    }
                    return;
                }
                GameCanvas.state = 10;
                if (choice == 0) {
                    SaveStats.acceptTask(game.scriptRunner.taskId);
                }
                game.scriptRunner.setChoice(choice);
                game.scriptRunner.resume();
                clearOverlay();
                break;
            }
            case 111: {
                // Task completion: on yes with a finishable task the rewards are loaded and
                // showRewards resumes the script itself once they are shown; an unfinishable task
                // forces choice to 1, and only choice 1 resumes the script here.
                toggleChoice();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        GameCanvas.state = 10;
                        game.scriptRunner.setChoice(1);
                        game.scriptRunner.resume();
                        clearOverlay();
                    }
                    break;
                }
                GameCanvas.state = 10;
                if (choice == 0) {
                    if (SaveStats.canFinish(game.scriptRunner.taskId)) {
                        short taskId = game.scriptRunner.taskId;
                        rewardItems = SaveStats.taskRewardItems(taskId);
                        rewardMoney = SaveStats.taskRewardMoney(taskId);
                        showRewards(game);
                    } else {
                        choice = 1;
                    }
                }
                if (choice == 1) {
                    game.scriptRunner.setChoice(1);
                    game.scriptRunner.resume();
                }
                clearOverlay();
                return;
            }
            default:
                break;
        }
    }

    /**
     * max is the last index. The cursor moves within the first min(max, 4) rows and then scrolling
     * takes over until skillCursor + scrollOffset equals max: with max 7 the cursor stops at 4 and
     * scrollOffset at 3. Every up or down press resets the marquee.
     */
    public static void scrollSkills(int max) {
        if (GameCanvas.isUpPressed()) {
            if (skillCursor > 0) {
                skillCursor--;
            } else if (scrollOffset > 0) {
                scrollOffset--;
            }
            marqueeOffset = 0;
            return;
        }
        if (GameCanvas.isDownPressed()) {
            if (skillCursor < (5 > max ? max : 4)) {
                skillCursor++;
            } else if (skillCursor + scrollOffset < max) {
                scrollOffset++;
            }
            marqueeOffset = 0;
        }
    }

    /**
     * Only moves when a single target is being chosen, wrapping over the party size.
     */
    private void selectTarget() {
        if (singleTarget) {
            if (GameCanvas.isUpPressed()) {
                targetIndex = targetIndex > 0 ? (byte) (targetIndex - 1) : (byte) (GameCanvas.partySize - 1);
            } else {
                if (!GameCanvas.isDownPressed()) {
                    return;
                }
                targetIndex = targetIndex < GameCanvas.partySize - 1 ? (byte) (targetIndex + 1) : (byte) 0;
            }
        }
    }

    /**
     * count is the number of entries, so the cursor stops at min(count, 5) - 1 and scrolling at
     * count - 1; with count 0 neither moves.
     */
    public static void scrollItems(int count) {
        if (GameCanvas.isUpPressed()) {
            if (itemCursor > 0) {
                itemCursor--;
            } else if (scrollOffset > 0) {
                scrollOffset--;
            }
            marqueeOffset = 0;
            return;
        }
        if (GameCanvas.isDownPressed()) {
            if (itemCursor < (5 > count ? count - 1 : 4)) {
                itemCursor++;
            } else if (itemCursor + scrollOffset < count - 1) {
                scrollOffset++;
            }
            marqueeOffset = 0;
        }
    }

    /**
     * Scroll runs from 0 up to helpLines.length, where the last line has moved out of view.
     */
    private void scrollHelp() {
        if (GameCanvas.isUpPressed()) {
            if (helpScroll > 0) {
                helpScroll--;
                return;
            }
        } else if (GameCanvas.isDownPressed() && helpScroll < helpLines.length) {
            helpScroll++;
        }
    }

    /**
     * Either arrow flips between 0 and 1, so this serves only two-option dialogs.
     */
    public final void toggleChoice() {
        if (GameCanvas.isUpPressed() || GameCanvas.isDownPressed()) {
            choice = (byte) (choice == 0 ? 1 : 0);
        }
    }

    /**
     * Shop pages by shopState; the quantity dialogs are drawn over their list, and the popup
     * message goes on top of everything.
     */
    public final void drawShop(Graphics graphics) {
        switch (shopState) {
            case 0:
                drawChoice(graphics, "\u6742\u8d27\u5e97", new String[]{"\u4e70", "\u5356", "\u53d6\u6d88"}, shopCursor);
                break;
            case 1:
                drawBuyList(graphics);
                break;
            case 2:
                drawSellList(graphics);
                break;
            case 3:
                drawBuyList(graphics);
                // The dialog is given the absolute index of the selected entry in the list being
                // traded.
                drawTradeDialog(graphics, GameCanvas.shopItems, itemCursor + scrollOffset, 56, 120);
                break;
            case 4:
                drawSellList(graphics);
                drawTradeDialog(graphics, EquipFormula.inventory, itemCursor + scrollOffset, 56, 120);
                break;
            default:
                break;
        }
        drawMessage(graphics);
    }

    private void drawBuyList(Graphics graphics) {
        GfxUtil.drawFramedBox(graphics, GameCanvas.uiFrame, GameCanvas.uiFrameLace, 0, 0, 15, 20);
        GfxUtil.drawColoredString(graphics, "\u5546\u5e97", 40, 32, 0);
        drawItemList(graphics, EquipFormula.itemNames, GameCanvas.shopItems, 0, -1, true, 2, 40, 156, 56, itemCursor);
        drawMoney(graphics, 92, 290);
        drawBottomBar(graphics);
    }

    private void drawSellList(Graphics graphics) {
        GfxUtil.drawFramedBox(graphics, GameCanvas.uiFrame, GameCanvas.uiFrameLace, 0, 0, 15, 20);
        GfxUtil.drawColoredString(graphics, "\u5546\u5e97", 40, 32, 0);
        drawItemList(graphics, EquipFormula.itemNames, EquipFormula.inventory, 0, -1, true, 3, 40, 156, 56, itemCursor);
        drawMoney(graphics, 92, 290);
        drawBottomBar(graphics);
    }

    /**
     * Reacts to keys for the current shop page; while a popup is up only the dismiss keys are
     * read.
     */
    public final void updateShop() {
        if (tipShown) {
            dismissMessage();
            return;
        }
        switch (shopState) {
            case 0: {
                if (GameCanvas.isUpPressed()) {
                    shopCursor = shopCursor > 0 ? shopCursor - 1 : 2;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    shopCursor = shopCursor < 2 ? shopCursor + 1 : 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        GameCanvas.state = 18;
                    }
                    return;
                }
                // Entries 0 and 1 open the buy and sell lists as shopState 1 and 2; entry 2 leaves
                // the shop.
                if (shopCursor < 2) {
                    shopState = shopCursor + 1;
                    break;
                }
                GameCanvas.state = 18;
                break;
            }
            case 1: {
                // Same scrolling rule as scrollItems, using the number of shop entries.
                int length = GameCanvas.shopItems.length;
                if (GameCanvas.isUpPressed()) {
                    if (itemCursor > 0) {
                        itemCursor--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    marqueeOffset = 0;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    if (itemCursor < (5 > length ? length - 1 : 4)) {
                        itemCursor++;
                    } else if (itemCursor + scrollOffset < length - 1) {
                        scrollOffset++;
                    }
                    marqueeOffset = 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        shopState = 0;
                        scrollOffset = 0;
                        itemCursor = 0;
                        marqueeOffset = 0;
                    }
                    return;
                }
                // prepareBuy sets price and quantity limits before the quantity dialog opens.
                prepareBuy(GameCanvas.shopItems, itemCursor);
                marqueeOffset = 0;
                shopState = 3;
                break;
            }
            case 2: {
                // Sell list covers every category; confirm does nothing while it is empty.
                int count = EquipFormula.countCategory(-1);
                if (GameCanvas.isUpPressed()) {
                    if (itemCursor > 0) {
                        itemCursor--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    marqueeOffset = 0;
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    if (itemCursor < (5 > count ? count - 1 : 4)) {
                        itemCursor++;
                    } else if (itemCursor + scrollOffset < count - 1) {
                        scrollOffset++;
                    }
                    marqueeOffset = 0;
                    break;
                }
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        shopState = 0;
                        scrollOffset = 0;
                        itemCursor = 0;
                        marqueeOffset = 0;
                    }
                } else if (count > 0) {
                    short item = EquipFormula.findItemAt(EquipFormula.inventory, itemCursor + scrollOffset, -1, true, 0);
                    // items of type 20 and above cannot be sold
                    if (EquipFormula.getType(item) < 20) {
                        // Selling starts at one item and can go up to all that are held, at half
                        // the list price.
                        unitPrice = EquipFormula.itemPrice(item) / 2;
                        quantity = 1;
                        maxQuantity = EquipFormula.getQuantity(item);
                        marqueeOffset = 0;
                        shopState = 4;
                        break;
                    }
                    showMessage("\u4e0d\u80fd\u51fa\u552e");
                    break;
                }
                return;
            }
            case 3: {
                adjustQuantity();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        shopState = 1;
                    }
                    return;
                }
                buySelected(GameCanvas.shopItems, itemCursor);
                shopState = 1;
                break;
            }
            case 4: {
                adjustQuantity();
                if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
                    if (GameCanvas.isRightSoftPressed()) {
                        shopState = 2;
                    }
                    break;
                }
                // The sold amount leaves the bag and unitPrice * quantity is added to gold: 3
                // items at 7 give 21.
                EquipFormula.addItem(EquipFormula.findItemAt(EquipFormula.inventory, itemCursor + scrollOffset, -1, true, 0),
                        (short) -quantity);
                EquipFormula.addGold(unitPrice * quantity);
                shopState = 2;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Fills unitPrice, maxQuantity and quantity for the buy dialog from the entry at cursor +
     * scrollOffset; the price must not be 0, since it divides the gold.
     */
    public final void prepareBuy(short[][] goods, int cursor) {
        unitPrice = EquipFormula.itemPrice(EquipFormula.findItemAt(goods, cursor + scrollOffset, -1, true, 0));
        // at most 99 of one item, limited by the money at hand
        maxQuantity = 99 - EquipFormula.getQuantity(EquipFormula.findItemAt(goods, cursor + scrollOffset, -1, true, 0));
        // With price 30, 10 already held and 500 gold, the limit is 89 by holdings and 16 by
        // money, so 16; with less gold than one item's price it is 0 and quantity starts at 0.
        int affordable = EquipFormula.getGold() / unitPrice;
        if (maxQuantity >= affordable) {
            maxQuantity = affordable;
        }
        quantity = maxQuantity > 0 ? 1 : 0;
    }

    public final boolean canAfford() {
        // This is true only for a positive total, so a quantity of 0 shows the money message.
        // Whether there is enough money is left to EquipFormula.addGold in buySelected.
        if (unitPrice * quantity > 0) {
            return true;
        }
        return false;
    }

    /**
     * Buys quantity of the entry at cursor + scrollOffset; returns the list without change when
     * the total is not positive (after a message) or when addGold refuses the payment.
     */
    public final void buySelected(short[][] goods, int cursor) {
        if (canAfford()) {
            // The item is added only when addGold reports the payment succeeded. Both use the
            // same absolute index, cursor + scrollOffset.
            if (EquipFormula.addGold(-unitPrice * quantity)) {
                EquipFormula.addItem(goods[cursor + scrollOffset][0], (short) quantity);
                return;
            }
        } else {
            showMessage("\u91d1\u94b1\u4e0d\u8db3");
        }
    }

    /**
     * Dialog showing name, unit price, quantity over its maximum, and the total unitPrice *
     * quantity; it is drawn at a fixed position.
     */
    public final void drawTradeDialog(Graphics graphics, short[][] items, int index, int x, int y) {
        GfxUtil.drawShadowedBox(graphics, GameCanvas.panelBg, 56, 120, 128, 128, false);
        GfxUtil.drawStringWithAnchor(graphics, EquipFormula.getName(EquipFormula.findItemAt(items, index, -1, true, 0)), 120,
                136, 0, 17);
        GfxUtil.drawColoredString(graphics, "\u5355\u4ef7:", 78, 136 + GameCanvas.lineHeight, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(unitPrice).toString(),
                78 + (GameCanvas.lineHeight << 1), 140 + GameCanvas.lineHeight, 8, 0);
        int rowY = 136 + (GameCanvas.lineHeight << 1);
        GfxUtil.drawColoredString(graphics, "\u6570\u91cf:", 78, rowY, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                new StringBuffer().append(quantity).append("/").append(maxQuantity).toString(),
                78 + (GameCanvas.lineHeight << 1), rowY + 4, 8, 0);
        GfxUtil.drawColoredString(graphics, "\u603b\u4ef7:", 78, 136 + GameCanvas.lineHeight * 3, 0);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage, new StringBuffer().append(unitPrice * quantity).toString(),
                78 + (GameCanvas.lineHeight << 1), 140 + GameCanvas.lineHeight * 3, 8, 0);
        drawBottomBar(graphics);
    }

    /**
     * Up raises quantity to at most maxQuantity and down lowers it to at least 1; when maxQuantity
     * is 0 a quantity of 0 stays.
     */
    public final void adjustQuantity() {
        if (GameCanvas.isUpPressed()) {
            if (quantity < maxQuantity) {
                quantity++;
                return;
            }
        } else if (GameCanvas.isDownPressed() && quantity > 1) {
            quantity--;
        }
    }

    /**
     * Applies the item's health and mana amounts, then effects by item type: 11 sets active, 12 to
     * 14 each clear one buff, 15 clears all three buffs and the shield. One item is then removed
     * from the bag.
     */
    public static void useItem(Combatant combatant, short item) {
        combatant.adjustHp(EquipFormula.getHealAmount(item));
        combatant.adjustMp(EquipFormula.getMpRestore(item));
        switch (EquipFormula.getType(item)) {
            case 11:
                combatant.active = true;
                break;
            case 12:
                combatant.setBuffOne(0);
                break;
            case 13:
                combatant.setBuffTwo(0);
                break;
            case 14:
                combatant.setBuffThree(0);
                break;
            case 15:
                combatant.setBuffOne(0);
                combatant.setBuffTwo(0);
                combatant.setBuffThree(0);
                combatant.setShield(0);
                break;
            default:
                break;
        }
        EquipFormula.addItem(item, (short) -1);
    }

    /**
     * Each call shows one reward dialog through the script runner and counts it in rewardStep:
     * item lines first, then calls go to showMoneyReward. The sequence ends, clearing the rewards
     * and resuming the script with choice, when rewardStep reaches the item count plus 2, or at
     * once from showMoneyReward when there is no money.
     */
    public final void showRewards(GameCanvas game) {
        if (rewardItems != null) {
            if (rewardStep < rewardItems.length) {
                game.scriptRunner.showDialog(new StringBuffer("\u83b7\u5f97: ").append(rewardItems[rewardStep]).toString(), 0, true,
                        false, (byte) 1);
                rewardStep++;
            } else {
                showMoneyReward(game);
            }
        } else {
            showMoneyReward(game);
        }
        if (rewardStep == (rewardItems != null ? rewardItems.length : 0) + 2) {
            rewardStep = 0;
            rewardItems = null;
            game.scriptRunner.setChoice(choice);
            game.scriptRunner.resume();
        }
    }

    /**
     * A positive amount shows the money line and counts a step; otherwise the reward sequence ends
     * here and the script resumes with the current choice.
     */
    private void showMoneyReward(GameCanvas game) {
        if (rewardMoney > 0) {
            game.scriptRunner.showDialog(new StringBuffer("\u83b7\u5f97\u91d1\u94b1: ").append(rewardMoney).toString(), 0, true, false,
                    (byte) 1);
            rewardStep++;
            return;
        }
        rewardStep = 0;
        rewardItems = null;
        game.scriptRunner.setChoice(choice);
        game.scriptRunner.resume();
    }

    /**
     * Draws the wrapped description one line per line height; nothing is drawn until showTip has
     * run.
     */
    private static void drawDescription(Graphics graphics, int x, int y) {
        if (descLines != null) {
            for (int i = 0; i < descLines.length; i++) {
                GfxUtil.drawColoredString(graphics, descLines[i], x, y + i * GameCanvas.lineHeight, 0);
            }
            return;
        }
    }

    /**
     * The text is wrapped to 194 pixels, the width of the description area that starts at x 23.
     */
    public static void showTip(String text) {
        System.out.println(text);
        descLines = GameCanvas.wrapText(text, 194);
    }

    /**
     * uiIcons[19] holds two soft key labels stacked vertically; index 0 takes the upper half and 1
     * the lower half.
     */
    private static void drawSoftKey(Graphics graphics, int index, int x, int y) {
        GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[19], 0, GameCanvas.uiIcons[19].getHeight() * index / 2,
                GameCanvas.uiIcons[19].getWidth(), GameCanvas.uiIcons[19].getHeight() / 2, 0, x, y);
    }

    /**
     * Left label in the bottom-left corner and right label in the bottom-right corner.
     */
    public static void drawBottomBar(Graphics graphics) {
        drawSoftKey(graphics, 0, 0, 320 - GameCanvas.uiIcons[19].getHeight() / 2);
        drawSoftKey(graphics, 1, 240 - GameCanvas.uiIcons[19].getWidth(), 320 - GameCanvas.uiIcons[19].getHeight() / 2);
    }

    // Scrolls the text from right to left inside the description strip.
    private static void drawMarquee(Graphics graphics, String text) {
        // A null text draws nothing and leaves the offset unchanged.
        if (text != null) {
            GfxUtil.fillClippedRect(graphics, 10119746, 23, 268, 194, 20);
            // The clip keeps the moving text inside the strip, and is reset to the full screen
            // afterwards so later drawing is not cut off.
            graphics.setClip(23, 268, 194, 20);
            GfxUtil.drawColoredString(graphics, text, 143 + marqueeOffset, 267, 0);
            // The text starts at x 143 and moves 2 pixels left per draw; once the offset reaches
            // -(width + 176) it starts again, so 100-pixel text restarts after 138 draws.
            if (marqueeOffset > -GameCanvas.font.stringWidth(text) - 176) {
                marqueeOffset -= 2;
            } else {
                marqueeOffset = 0;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    public static void resetMarquee() {
        marqueeOffset = 0;
    }

    /**
     * Header row of a list: mode 0 shows name and count columns, 1 and 2 show name, level and a
     * third label, and 3 shows name and price.
     */
    private static void drawListHeader(Graphics graphics, int mode, int y) {
        String[] labels = {"\u540d\u79f0", "\u6570\u91cf", "\u7b49\u7ea7", "\u8017\u6c14", "\u4fee\u4e3a", "\u4ef7\u683c"};
        GfxUtil.fillClippedRect(graphics, 10119746, 23, y, 194, 20);
        switch (mode) {
            case 0:
                GfxUtil.drawColoredString(graphics, labels[0], 40, y, 0);
                GfxUtil.drawColoredString(graphics, labels[1], 152, y, 0);
                return;
            case 1:
                GfxUtil.drawColoredString(graphics, labels[0], 32, y, 0);
                GfxUtil.drawColoredString(graphics, labels[2], 110, y, 0);
                GfxUtil.drawColoredString(graphics, labels[3], 160, y, 0);
                return;
            case 2:
                GfxUtil.drawColoredString(graphics, labels[0], 32, y, 0);
                GfxUtil.drawColoredString(graphics, labels[2], 110, y, 0);
                GfxUtil.drawColoredString(graphics, labels[4], 160, y, 0);
                return;
            case 3:
                GfxUtil.drawColoredString(graphics, labels[0], 40, y, 0);
                GfxUtil.drawColoredString(graphics, labels[5], 152, y, 0);
                break;
            default:
                break;
        }
    }

    public final void drawRest(Graphics graphics) {
        GfxUtil.drawFramedBox(graphics, GameCanvas.uiFrame, GameCanvas.uiFrameLace, 96, 128, 3, 5);
        drawChoice(graphics, "\u662f\u5426\u4f11\u606f", new String[]{"\u4f11\u606f", "\u53d6\u6d88"}, restChoice);
    }

    /**
     * Rest prompt: up and down toggle restChoice; confirm on option 0 pays innPrice and resumes
     * the script without setting a choice, or sets choice 0 if the payment is refused; option 1
     * and the back key answer 1. The overlay is cleared whenever the prompt closes.
     */
    public final void updateRest(GameCanvas game) {
        if (GameCanvas.isUpPressed()) {
            restChoice = restChoice > 0 ? restChoice - 1 : 1;
            return;
        }
        if (GameCanvas.isDownPressed()) {
            restChoice = restChoice < 1 ? restChoice + 1 : 0;
            return;
        }
        if (!GameCanvas.isLeftSoftPressed() && !GameCanvas.isFirePressed()) {
            if (GameCanvas.isRightSoftPressed()) {
                game.scriptRunner.setChoice(1);
                game.scriptRunner.resume();
                clearOverlay();
            }
            return;
        }
        if (restChoice == 0) {
            if (EquipFormula.addGold(-GameCanvas.innPrice)) {
                game.scriptRunner.resume();
            } else {
                game.scriptRunner.setChoice(0);
                game.scriptRunner.resume();
            }
        } else {
            game.scriptRunner.setChoice(1);
            game.scriptRunner.resume();
        }
        clearOverlay();
    }

    /**
     * Raises the popup; both update methods then only wait for it to be dismissed, and both draw
     * methods paint it last.
     */
    private static void showMessage(String text) {
        tipText = text;
        tipShown = true;
    }

    /**
     * The box is as wide as the text plus two characters, measured with one wide glyph: 6
     * characters of width 12 give a 96-pixel box at x (240 - 96) >> 1 = 72. y is centred within
     * the top 240 pixels, and the text starts one character in.
     */
    private static void drawMessage(Graphics graphics) {
        if (tipShown) {
            String text = tipText;
            if (text != null) {
                int chars = text.length() + 2;
                int charWidth = GameCanvas.font.stringWidth("\u96f6");
                int x = 240 - chars * charWidth >> 1;
                int y = 240 - GameCanvas.font.getHeight() >> 1;
                GfxUtil.drawShadowedBox(graphics, GameCanvas.panelBg, x, y, chars * charWidth, GameCanvas.lineHeight + 8, true);
                GfxUtil.drawOutlinedString(graphics, text, x + charWidth, y + 4, GameCanvas.textColor, 0, (byte) 0);
            }
        }
    }

    /**
     * Any confirm or back key closes the popup; the same press is not seen by the page, because
     * the update methods return right after this call.
     */
    private static void dismissMessage() {
        if (GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightSoftPressed()) {
            tipText = null;
            tipShown = false;
        }
    }

    public static void resetLoading() {
        loadingProgress = 0;
    }

    /**
     * Only draws once prepareLoading has built both the lines and the panel. Each line of the tip
     * is centred horizontally on row (itemHeight + rowSpacing) * row below y 150, using the
     * panel's row and column counts.
     */
    public static void drawLoading(Graphics graphics) {
        if (loadingLines != null && GameCanvas.loadingPanel != null) {
            GfxUtil.fillClippedRect(graphics, 0, 0, 0, 240, 320);
            // Progress advances 4 per frame and wraps to 0 at 240.
            if ((loadingProgress += 4) >= 240) {
                loadingProgress = 0;
            }
            GfxUtil.fillClippedRect(graphics, 16711680, 0, 320 - GameCanvas.lineHeight - 8, 240, 5);
            GfxUtil.drawColoredString(graphics, "\u8f7d\u5165\u4e2d\u2026\u2026",
                    (240 - GameCanvas.font.stringWidth("\u8f7d\u5165\u4e2d\u2026\u2026")) / 2, 320 - GameCanvas.lineHeight,
                    16777215);
            Menu panel = GameCanvas.loadingPanel;
            String[] lines = loadingLines;
            for (int row = 0; row < 0 + panel.rowCount; row++) {
                for (int column = 0; column < panel.columnCount; column++) {
                    int y = 150 + (panel.itemHeight + panel.rowSpacing) * row;
                    int index = row * panel.columnCount + column;
                    if (lines != null) {
                        graphics.setColor(0);
                        if (index < lines.length) {
                            GfxUtil.drawStringWithAnchor(graphics, lines[index],
                                    (240 - GameCanvas.font.stringWidth(lines[index])) / 2,
                                    y + (panel.itemHeight - GameCanvas.font.getHeight() >> 1), 16777215, 0);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Picks one tip at random, wraps it to 200 pixels and builds the panel that drawLoading reads
     * rows and columns from; the vertical position passed in is centred using 17 pixels per line.
     */
    public static void prepareLoading() {
        loadingLines = GameCanvas.wrapText(loadingTips[GfxUtil.randomInt(loadingTips.length, true)], 200);
        GameCanvas.loadingPanel = new Menu(loadingLines, 8, (320 - loadingLines.length * 17) / 2, loadingLines.length, 1,
                240 - 32);
    }

    /**
     * Draws all help lines shifted up by helpScroll lines; the clip limits them to an 11-line
     * window starting at y 32 and is reset to the full screen afterwards.
     */
    private void drawHelp(Graphics graphics) {
        drawPanelBackground(graphics);
        graphics.setClip(16, 32, 208, GameCanvas.lineHeight * 11);
        for (int i = 0; i < helpLines.length; i++) {
            GfxUtil.drawColoredString(graphics, helpLines[i], 52, 32 + GameCanvas.lineHeight * (i - helpScroll), 0);
        }
        graphics.setClip(0, 0, 240, 320);
        drawBottomBar(graphics);
    }

    /**
     * Shared background for the dialog pages: fill, header with no tab strip and a frame.
     */
    private static void drawPanelBackground(Graphics graphics) {
        graphics.setColor(13613947);
        graphics.fillRect(0, 0, 240, 320);
        drawHeader(graphics, -1);
        GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 20, 232, 280, false);
    }

    private void drawAbout(Graphics graphics) {
        String[] lines = {"\u6e38\u620f\u5173\u4e8e"};
        drawPanelBackground(graphics);
        for (int i = 0; i < lines.length; i++) {
            GfxUtil.drawColoredString(graphics, lines[i], 48, 72 + GameCanvas.lineHeight * i, 0);
        }
        drawBottomBar(graphics);
    }

    /**
     * Both arrows come from the top-left quarter of arrowImage; the down arrow is the same region
     * drawn with transform 1.
     */
    private static void drawArrowsAt(Graphics graphics, boolean showUp, boolean showDown, int x, int upY, int downY) {
        if (showUp) {
            GfxUtil.drawRegionRotated(graphics, GameCanvas.arrowImage, 0, 0, GameCanvas.arrowImage.getWidth() / 2,
                    GameCanvas.arrowImage.getHeight() / 2, 0, 200, upY);
        }
        if (showDown) {
            GfxUtil.drawRegionRotated(graphics, GameCanvas.arrowImage, 0, 0, GameCanvas.arrowImage.getWidth() / 2,
                    GameCanvas.arrowImage.getHeight() / 2, 1, 200, downY);
        }
    }

    /**
     * Fixed arrow positions beside the description strip used by the item and skill lists.
     */
    private static void drawPageArrows(Graphics graphics, boolean showUp, boolean showDown) {
        drawArrowsAt(graphics, showUp, showDown, 200, 253, 261);
    }

    private static void drawCursor(Graphics graphics, int x, int y, int anchor) {
        GfxUtil.drawImageWithAnchor(graphics, GameCanvas.yellowArrow, 20, y, 2);
    }

    /**
     * row picks one of three stacked fill strips; fill length is value * width / max, so 30 of 120
     * on an 80-pixel strip gives 20 pixels. max must not be 0.
     */
    private static void drawBar(Graphics graphics, int value, int max, int row, int x, int y) {
        int fill = value * GameCanvas.angryFill.getWidth() / max;
        x += 16;
        graphics.drawImage(GameCanvas.angryLine1, x, y + 1, 0);
        GfxUtil.drawRegionRotated(graphics, GameCanvas.angryFill, 0, GameCanvas.angryFill.getHeight() * row / 3, fill,
                GameCanvas.angryFill.getHeight() / 3, 0, x + 1, y + 1 + 4);
    }

    /**
     * Three bars 22 pixels apart: health (stats[1] over getMaxHealth), mana (stats[5] over
     * getMaxMana) and stats[25] over stats[26], each with its label from the stacked angryStr
     * strip and the values as value/max.
     */
    private static void drawRoleCard(Graphics graphics, Combatant combatant, int x, int y) {
        drawBar(graphics, combatant.stats[1], combatant.getMaxHealth(), 0, x, y);
        GfxUtil.drawRegionRotated(graphics, GameCanvas.angryStr, 0, 0, GameCanvas.angryStr.getWidth(),
                GameCanvas.angryStr.getHeight() / 3, 0, x, y - 4);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                new StringBuffer(String.valueOf(combatant.stats[1])).append("/").append(combatant.getMaxHealth()).toString(),
                x + GameCanvas.angryStr.getWidth() + 4, y, 8, 0);
        int mpY = y + 22;
        drawBar(graphics, combatant.stats[5], combatant.getMaxMana(), 1, x, mpY);
        GfxUtil.drawRegionRotated(graphics, GameCanvas.angryStr, 0, GameCanvas.angryStr.getHeight() / 3,
                GameCanvas.angryStr.getWidth(), GameCanvas.angryStr.getHeight() / 3, 0, x, mpY - 4);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                new StringBuffer(String.valueOf(combatant.stats[5])).append("/").append(combatant.getMaxMana()).toString(),
                x + GameCanvas.angryStr.getWidth() + 4, mpY, 8, 0);
        int thirdY = y + 44;
        drawBar(graphics, combatant.stats[25], combatant.stats[26], 2, x, thirdY);
        GfxUtil.drawRegionRotated(graphics, GameCanvas.angryStr, 0, (GameCanvas.angryStr.getHeight() << 1) / 3,
                GameCanvas.angryStr.getWidth(), GameCanvas.angryStr.getHeight() / 3, 0, x, thirdY - 4);
        GfxUtil.drawImageDigits(graphics, GameCanvas.numImage,
                new StringBuffer(String.valueOf(combatant.stats[25])).append("/").append(combatant.stats[26]).toString(),
                x + GameCanvas.angryStr.getWidth() + 4, thirdY, 8, 0);
    }

    /**
     * One 96-pixel block per party member with portrait, icon and stat bars; the cursor arrow
     * marks the selected member or every member.
     */
    private static void drawPartySelect(Graphics graphics, int selected) {
        graphics.setColor(13613947);
        graphics.fillRect(0, 0, 240, 320);
        drawHeader(graphics, menuIndex);
        for (int i = 0; i < GameCanvas.partySize; i++) {
            // a negative selection marks every member
            if (selected <= -1 || selected == i) {
                drawCursor(graphics, 20, 62 + i * 96, 2);
            }
            Combatant combatant = GameCanvas.activeParty[i];
            int top = 20 + i * 96;
            drawPortrait(graphics, combatant.spriteId, 50, top + 8);
            GameCanvas.drawUiIcon(graphics, combatant.spriteId, 138, top + 16);
            drawRoleCard(graphics, combatant, 126, top + 46);
        }
    }

    /**
     * Two-option prompt sharing choice and the overlay with the other dialogs.
     */
    public final void drawFlyPrompt(Graphics graphics) {
        drawChoice(graphics, "\u98de\u884c\u9700\u89815000\u91d1\u94b1", new String[]{"\u8d2d\u4e70", "\u53d6\u6d88"}, choice);
    }
}
