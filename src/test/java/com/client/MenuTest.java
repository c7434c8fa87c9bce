package com.client;

import static com.client.GameDriver.waitUntil;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 8: the in-game menu that left soft opens on the map (canvas state 6, GameScreen 0), each
 * entry played with the keys: status (1), equipment (2, 10, 11, 13), skills (8, 3, 31, 32, 33),
 * bag (4, 19), tasks (5) with the 长老's task prompt (opcode 27, GameScreen 110/111, reward lines
 * in canvas state 11), and the system menu (6: save 21/22, load 23, music 25, help 36, exit; the
 * title's load list 101). Game state is set by reflection only to reach a case quickly.
 */
public class MenuTest
{
    /** Menu entries, in the order of the main menu. */
    private static final int STATUS = 0, EQUIP = 1, SKILLS = 2, BAG = 3, TASKS = 4, SYSTEM = 5;

    private GameDriver d;

    @After
    public void stop() throws Exception
    {
        if (d != null)
            d.stop();
    }

    // ---- helpers -------------------------------------------------------------------------------

    private int gs(String field) throws Exception
    {
        return GameDriver.num(d.sceneManager(), field);
    }

    private int gsStatic(String field) throws Exception
    {
        return ((Number) d.get("GameScreen", field)).intValue();
    }

    /** Waits for a GameScreen field to take the value a key press gives it. */
    private void awaitGs(final String field, final int value) throws Exception
    {
        waitUntil(field + " " + value + " (is " + gs(field) + ")", 3000, () -> gs(field) == value);
    }

    /** Presses a key and waits until it has moved a GameScreen field (static or not). */
    private void move(int key, final String field, final boolean isStatic) throws Exception
    {
        final int old = isStatic ? gsStatic(field) : gs(field);
        d.press(key);
        waitUntil(field + " to move", 3000, () -> (isStatic ? gsStatic(field) : gs(field)) != old);
    }

    /** Left soft on the map, then moves to the entry with right and opens it with fire. */
    private void openMenu(int entry) throws Exception
    {
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(6, 5000);
        assertEquals(0, d.screen());
        // keys are read once the opening animation has handed over to the entry's own
        d.waitMenuReady();
        while (gsStatic("menuIndex") != entry)
            move(GameDriver.RIGHT, "menuIndex", true);
        d.press(GameDriver.FIRE);
    }

    /** Leaves the main menu with right soft and waits for the map. */
    private void closeMenu() throws Exception
    {
        d.waitScreen(0);
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(18, 5000);
    }

    /** Puts the choice cursor of a two-option prompt on option and confirms with fire. */
    private void pick(int option) throws Exception
    {
        if (gs("choice") != option)
            move(GameDriver.DOWN, "choice", false);
        assertEquals(option, gs("choice"));
        d.press(GameDriver.FIRE);
    }

    /** Reads a refusal and closes it with fire. */
    private void expectTip(String text) throws Exception
    {
        waitUntil("a message", 3000, () -> d.tip() != null);
        assertEquals(text, d.tip());
        d.press(GameDriver.FIRE);
        waitUntil("the message to close", 3000, () -> d.tip() == null);
    }

    /** Paints one frame of the current screen into a 240x320 image: the drawing must not throw. */
    private void paints() throws Exception
    {
        Object image = d.call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        GameDriver.callOn(d.canvas, "paint", GameDriver.callOn(image, "getGraphics"));
    }

    private int[] stats(int i) throws Exception
    {
        return (int[]) GameDriver.of(d.member(i), "stats");
    }

    private short[] equipment(int i) throws Exception
    {
        return (short[]) GameDriver.of(d.member(i), "equipment");
    }

    private short[][] skills(int i) throws Exception
    {
        return (short[][]) GameDriver.of(d.member(i), "slots");
    }

    private int maxHp(int i) throws Exception
    {
        return (Integer) GameDriver.callOn(d.member(i), "getMaxHealth");
    }

    private void give(int item, int count) throws Exception
    {
        d.call("EquipFormula", "addItem", (short) item, (short) count);
    }

    /** Reads the dialog on screen: its first line, then fire until it closes. */
    private void readDialog(String first) throws Exception
    {
        d.waitState(10, 5000);
        Object shown = d.get("GameCanvas", "dialogLines");
        assertEquals(first, d.dialogLine());
        while (d.state() == 10 && d.get("GameCanvas", "dialogLines") == shown)
            d.press(GameDriver.FIRE);
    }

    /** Moves the member cursor of the target list (GameScreen 19, 32) to member i. */
    private void target(int i) throws Exception
    {
        while (gs("targetIndex") != i)
            move(GameDriver.DOWN, "targetIndex", false);
    }

    // ---- status ----------------------------------------------------------------------------------

    @Test
    public void statusShowsEachMemberAndSwitches() throws Exception
    {
        d = GameDriver.startOnMap();
        openMenu(STATUS);
        d.waitScreen(1);
        awaitGs("roleIndex", 0);
        paints();
        d.press(GameDriver.RIGHT);
        awaitGs("roleIndex", 1);
        paints();
        d.press(GameDriver.RIGHT); // two members: wraps to the first
        awaitGs("roleIndex", 0);
        d.press(GameDriver.LEFT);
        awaitGs("roleIndex", 1);
        d.press(GameDriver.SOFT_RIGHT);
        closeMenu();
    }

    // ---- equipment -------------------------------------------------------------------------------

    @Test
    public void equipmentChangedAndRemovedInSlots2And3() throws Exception
    {
        d = GameDriver.startOnMap();
        give(25, 1); // a slot-2 item (type 2)
        give(68, 1); // a slot-3 item (type 3)
        openMenu(EQUIP);
        d.waitScreen(2);
        paints();
        d.press(GameDriver.DOWN, 2);
        awaitGs("slotIndex", 2);
        d.press(GameDriver.FIRE);
        d.waitScreen(10);
        paints();
        pick(0); // 更换装备
        d.waitScreen(13);
        paints();
        d.press(GameDriver.FIRE);
        d.waitScreen(2);
        assertEquals(25, equipment(0)[2]);
        assertEquals(0, d.owned(25));
        assertEquals(1, d.owned(60)); // the old one went back into the bag

        d.press(GameDriver.DOWN);
        awaitGs("slotIndex", 3);
        d.press(GameDriver.FIRE);
        d.waitScreen(10);
        pick(0);
        d.waitScreen(13);
        d.press(GameDriver.FIRE);
        d.waitScreen(2);
        assertEquals(68, equipment(0)[3]);
        assertEquals(0, d.owned(68));

        d.press(GameDriver.FIRE);
        d.waitScreen(10);
        pick(1); // 卸下装备
        d.waitScreen(2);
        assertEquals(-1, equipment(0)[3]);
        assertEquals(1, d.owned(68));

        // nothing in the bag fits slot 3 of the other member now that 68 is taken: no picker
        d.call("EquipFormula", "addItem", (short) 68, (short) -1);
        d.press(GameDriver.RIGHT);
        awaitGs("roleIndex", 1);
        d.press(GameDriver.FIRE);
        d.waitScreen(10);
        pick(0);
        expectTip("无装备");
        assertEquals(2, d.screen());
        d.press(GameDriver.SOFT_RIGHT);
        closeMenu();
    }

    @Test
    public void equipmentUpgradedWithCultivationMoneyAndMaterial() throws Exception
    {
        d = GameDriver.startOnMap();
        stats(0)[24] = 30;
        d.call("EquipFormula", "setGold", 150);
        give(72, 10);
        openMenu(EQUIP);
        d.waitScreen(2);
        awaitGs("slotIndex", 0);
        d.press(GameDriver.FIRE);
        d.waitScreen(11);
        paints();
        // item 0 asks 20 修为, its price 100 and 10 of material 72 (items.tbd c10, c8, c4, c9)
        awaitGs("needCultivation", 20);
        awaitGs("needMoney", 100);
        awaitGs("needMaterial", 10);
        pick(0);
        d.waitScreen(2);
        assertNull(d.tip());
        assertEquals(1, equipment(0)[0]);
        assertEquals(10, stats(0)[24]);
        assertEquals(50, d.gold());
        assertEquals(0, d.owned(72));
        d.press(GameDriver.SOFT_RIGHT);
        closeMenu();
    }

    @Test
    public void equipmentUpgradeRefusals() throws Exception
    {
        d = GameDriver.startOnMap();
        openMenu(EQUIP);
        d.waitScreen(2);
        // top level: ids ending in 9 do not upgrade
        equipment(0)[0] = 9;
        d.press(GameDriver.FIRE);
        expectTip("等级已满");
        assertEquals(2, d.screen());
        equipment(0)[0] = 0;

        // too little 修为: nothing is taken
        stats(0)[24] = 19;
        d.call("EquipFormula", "setGold", 100);
        give(72, 10);
        d.press(GameDriver.FIRE);
        d.waitScreen(11);
        pick(0);
        expectTip("修为不足");
        assertEquals(19, stats(0)[24]);

        // too little money: the 修为 taken first is given back
        stats(0)[24] = 20;
        d.call("EquipFormula", "setGold", 99);
        d.press(GameDriver.FIRE);
        d.waitScreen(11);
        pick(0);
        expectTip("金钱不足");
        assertEquals(99, d.gold());
        assertEquals(20, stats(0)[24]);

        // too little material
        stats(0)[24] = 20;
        d.call("EquipFormula", "setGold", 100);
        d.call("EquipFormula", "addItem", (short) 72, (short) -1);
        d.press(GameDriver.FIRE);
        d.waitScreen(11);
        pick(0);
        expectTip("材料不足");
        assertEquals(100, d.gold());
        assertEquals(20, stats(0)[24]);
        assertEquals(9, d.owned(72));
        assertEquals(0, equipment(0)[0]);
    }

    // ---- skills ----------------------------------------------------------------------------------

    /** Opens the skill list (8, then 3) of the first member. */
    private void openSkills() throws Exception
    {
        openMenu(SKILLS);
        d.waitScreen(8);
        paints();
        d.press(GameDriver.FIRE);
        d.waitScreen(3);
        paints();
    }

    @Test
    public void fieldSkillsHealOneMemberOrAllSpendingMp() throws Exception
    {
        d = GameDriver.startOnMap();
        skills(0)[2][1] = 1; // 回春1, type 7: one member
        skills(0)[3][1] = 1; // 群疗1, type 8: the whole party
        stats(0)[1] = 10;
        stats(1)[1] = 10;
        int mp = stats(0)[5];
        openSkills();
        // the list shows the skills with a level: 斩击1, 回春1, 群疗1
        move(GameDriver.DOWN, "skillCursor", true);
        d.press(GameDriver.FIRE);
        d.waitScreen(32);
        paints();
        target(1);
        d.press(GameDriver.FIRE);
        d.waitScreen(3);
        assertEquals(mp - 10, stats(0)[5]);
        assertEquals(10, stats(0)[1]);
        assertEquals(maxHp(1), stats(1)[1]); // 120 % of the maximum

        stats(1)[1] = 10;
        move(GameDriver.DOWN, "skillCursor", true);
        d.press(GameDriver.FIRE);
        d.waitScreen(32);
        awaitGs("targetIndex", -1);
        d.press(GameDriver.FIRE);
        d.waitScreen(3);
        assertEquals(mp - 20, stats(0)[5]);
        assertEquals(maxHp(0), stats(0)[1]);
        assertEquals(maxHp(1), stats(1)[1]);
    }

    @Test
    public void fieldSkillRefusals() throws Exception
    {
        d = GameDriver.startOnMap();
        skills(0)[2][1] = 1;
        stats(1)[1] = 10;
        stats(0)[5] = 9; // 回春1 costs 10 MP
        openSkills();
        d.press(GameDriver.FIRE); // 斩击1 is no field skill
        expectTip("此技能无法使用");
        assertEquals(3, d.screen());
        move(GameDriver.DOWN, "skillCursor", true);
        d.press(GameDriver.FIRE);
        d.waitScreen(32);
        d.press(GameDriver.FIRE);
        expectTip("气不足");
        assertEquals(9, stats(0)[5]);
        assertEquals(10, stats(1)[1]);
        assertEquals(3, d.screen());
    }

    @Test
    public void skillUpgradedWithCultivationUpToLevel5() throws Exception
    {
        d = GameDriver.startOnMap();
        stats(0)[24] = 120;
        openSkills();
        d.press(GameDriver.RIGHT); // the upgrade list shows every skill
        d.waitScreen(31);
        paints();
        d.press(GameDriver.DOWN, 2); // 回春1, level 0
        d.press(GameDriver.FIRE);
        d.waitScreen(33);
        paints();
        pick(0);
        d.waitScreen(31);
        assertEquals(1, skills(0)[2][1]);
        assertEquals(70, stats(0)[24]); // level 0 -> 1 costs 50 + 50 * 0

        d.press(GameDriver.FIRE); // level 1 -> 2 costs 100
        d.waitScreen(33);
        pick(0);
        expectTip("修为不足");
        assertEquals(1, skills(0)[2][1]);
        assertEquals(70, stats(0)[24]);

        skills(0)[2][1] = 4;
        stats(0)[24] = 1000;
        d.press(GameDriver.FIRE); // 4 -> 5 costs 250
        d.waitScreen(33);
        pick(0);
        d.waitScreen(31);
        assertEquals(5, skills(0)[2][1]);
        assertEquals(750, stats(0)[24]);
        d.press(GameDriver.FIRE); // level 5 stays, nothing is taken
        d.waitScreen(33);
        pick(0);
        d.waitScreen(31);
        assertEquals(5, skills(0)[2][1]);
        assertEquals(750, stats(0)[24]);

        d.press(GameDriver.DOWN, 4); // the seventh skill: only the first six upgrade
        waitUntil("the seventh skill", 3000, () -> gsStatic("skillCursor") + gsStatic("scrollOffset") == 6);
        d.press(GameDriver.FIRE);
        expectTip("此技能不能升级");
        assertEquals(0, skills(0)[6][1]);
    }

    // ---- bag -----------------------------------------------------------------------------------

    /** Opens the bag and goes to the item tab. */
    private void openItemTab() throws Exception
    {
        openMenu(BAG);
        d.waitScreen(4);
        awaitGs("bagTab", 0);
        paints();
        d.press(GameDriver.RIGHT);
        awaitGs("bagTab", 1);
        paints();
    }

    @Test
    public void bagTabsAndConsumablesRestoreHpAndMp() throws Exception
    {
        d = GameDriver.startOnMap();
        give(82, 2); // 回春丹: 50 HP
        give(83, 1); // 聚灵散: 50 HP, 30 MP
        give(72, 1); // a material, tab 2
        stats(1)[1] = 10;
        stats(1)[5] = 0;
        openItemTab();
        d.press(GameDriver.RIGHT);
        awaitGs("bagTab", 2);
        paints();
        d.press(GameDriver.FIRE); // only the item tab uses things
        assertEquals(4, d.screen());
        d.press(GameDriver.RIGHT);
        awaitGs("bagTab", 0);
        d.press(GameDriver.LEFT);
        awaitGs("bagTab", 2);
        d.press(GameDriver.LEFT);
        awaitGs("bagTab", 1);

        d.press(GameDriver.FIRE);
        d.waitScreen(19);
        paints();
        target(1);
        d.press(GameDriver.FIRE);
        d.waitScreen(4);
        assertEquals(60, stats(1)[1]);
        assertEquals(1, d.owned(82));

        move(GameDriver.DOWN, "itemCursor", true); // 聚灵散
        d.press(GameDriver.FIRE);
        d.waitScreen(19);
        target(1);
        d.press(GameDriver.FIRE);
        d.waitScreen(4);
        assertEquals(110, stats(1)[1]);
        assertEquals(30, stats(1)[5]);
        assertEquals(0, d.owned(83));
        assertEquals(1, d.owned(72));
    }

    @Test
    public void aScrolledBagListDrawsAndUsesTheHighlightedItem() throws Exception
    {
        d = GameDriver.startOnMap();
        for (int item : new int[] {82, 83, 85, 86, 87, 88}) // six items of the item tab, the bag's last rows
            give(item, 1);
        openItemTab();
        d.press(GameDriver.DOWN, 4);
        waitUntil("the cursor on the fifth row", 3000, () -> gsStatic("itemCursor") == 4);
        move(GameDriver.DOWN, "scrollOffset", true); // the sixth item scrolls into view
        paints();
        d.press(GameDriver.FIRE);
        d.waitScreen(19);
        paints();
        d.press(GameDriver.FIRE);
        d.waitScreen(4);
        assertEquals(0, d.owned(88));
        assertEquals(1, d.owned(87));
    }

    @Test
    public void bagItemsReviveAndCure() throws Exception
    {
        d = GameDriver.startOnMap();
        give(85, 1); // 还魂丹, type 11
        give(86, 1); // 解毒草, type 12
        give(89, 1); // 万灵药, type 15
        Object fallen = d.member(1);
        stats(1)[1] = 0;
        GameDriver.setOf(fallen, "active", false);
        GameDriver.callOn(d.member(0), "setBuffOne", 3);
        GameDriver.callOn(d.member(0), "setBuffTwo", 3);
        GameDriver.callOn(d.member(0), "setBuffThree", 3);
        openItemTab();

        d.press(GameDriver.FIRE); // 还魂丹 on the fallen member
        d.waitScreen(19);
        target(1);
        d.press(GameDriver.FIRE);
        d.waitScreen(4);
        assertTrue((Boolean) GameDriver.of(fallen, "active"));
        assertEquals(50, stats(1)[1]);

        d.press(GameDriver.FIRE); // 解毒草 clears the first status only
        d.waitScreen(19);
        target(0);
        d.press(GameDriver.FIRE);
        d.waitScreen(4);
        boolean[] buffs = (boolean[]) GameDriver.of(d.member(0), "buffActive");
        assertFalse(buffs[0]);
        assertTrue(buffs[1]);

        d.press(GameDriver.FIRE); // 万灵药 clears them all
        d.waitScreen(19);
        target(0);
        d.press(GameDriver.FIRE);
        d.waitScreen(4);
        assertFalse(buffs[1]);
        assertFalse(buffs[2]);
        assertEquals(0, (int) (Integer) d.call("EquipFormula", "countCategory", 1));
    }

    // ---- tasks -----------------------------------------------------------------------------------

    @Test
    public void tasksShowTheMainTaskAndEachAcceptedTask() throws Exception
    {
        d = GameDriver.startOnMap();
        d.call("SaveStats", "acceptTask", 1);
        d.call("SaveStats", "acceptTask", 2);
        openMenu(TASKS);
        d.waitScreen(5);
        paints();
        awaitGs("taskCursor", 0);
        String[] desc = (String[]) d.get("GameScreen", "descLines");
        assertEquals("和村里的人说说话。", desc[0]);
        d.press(GameDriver.DOWN);
        awaitGs("taskCursor", 1);
        assertEquals("打败附近的妖兽。", ((String[]) d.get("GameScreen", "descLines"))[0]);
        d.press(GameDriver.DOWN); // the last accepted task
        awaitGs("taskCursor", 2);
        assertEquals("长老请你去和村民说说话。", ((String[]) d.get("GameScreen", "descLines"))[0]);
        paints();
        d.press(GameDriver.UP, 2);
        awaitGs("taskCursor", 0);
        d.press(GameDriver.SOFT_RIGHT);
        closeMenu();
    }

    @Test
    public void tasksBeyondTheFifthScrollIntoView() throws Exception
    {
        d = GameDriver.startOnMap();
        Vector entries = (Vector) d.get("SaveStats", "entries");
        for (int i = 0; i < 6; i++)
            entries.addElement(new int[] {i % 3, 0}); // tasks 0, 1, 2, 0, 1, 2
        openMenu(TASKS);
        d.waitScreen(5);
        d.press(GameDriver.DOWN, 5);
        awaitGs("taskCursor", 5);
        move(GameDriver.DOWN, "scrollOffset", true);
        assertEquals(1, gsStatic("scrollOffset"));
        paints();
        // the sixth task, 2
        assertEquals("长老请你去和村民说说话。", ((String[]) d.get("GameScreen", "descLines"))[0]);
    }

    @Test
    public void elderTaskDeclinedAcceptedThenFinishedWithRewards() throws Exception
    {
        d = GameDriver.startOnMap();
        int money = d.gold();
        d.talkTo("长老");
        readDialog("年轻人，帮我个忙吧：");
        d.waitState(6, 5000);
        d.waitScreen(110);
        paints();
        pick(1); // 否: the second script
        readDialog("年轻人，帮我个忙吧：");
        readDialog("那就下次吧。");
        d.waitMapIdle();
        assertEquals(0, (int) (Integer) d.call("SaveStats", "size"));

        d.talkTo("长老");
        readDialog("年轻人，帮我个忙吧：");
        d.waitState(6, 5000);
        d.waitScreen(110);
        pick(0); // 是
        assertTrue((Boolean) d.call("SaveStats", "canFinish", 2));
        readDialog("年轻人，帮我个忙吧：");
        readDialog("那就拜托你了。");
        d.waitMapIdle();
        assertEquals(1, d.variable("quest"));

        d.talkTo("长老"); // not done yet: no prompt
        readDialog("村民就在村口，去和他说说话吧。");
        d.waitMapIdle();

        d.talkTo("村民");
        d.waitMapIdle();
        assertEquals(1, d.variable("talked"));

        d.talkTo("长老");
        readDialog("你和村民说过话了？");
        d.waitState(6, 5000);
        d.waitScreen(111);
        paints();
        pick(1); // 否: the second script, the task stays open
        readDialog("你和村民说过话了？");
        readDialog("那就下次吧。");
        d.waitMapIdle();
        assertTrue((Boolean) d.call("SaveStats", "canFinish", 2));

        d.talkTo("长老");
        readDialog("你和村民说过话了？");
        d.waitState(6, 5000);
        d.waitScreen(111);
        pick(0);
        // the rewards of task 2, one line at a time
        String[] lines = {"获得: 回春丹82", "获得: 聚灵散83", "获得金钱: 200"};
        for (String text : lines)
        {
            d.waitState(11, 5000);
            assertEquals(text, ((String[]) d.get("GameCanvas", "panelOptions"))[0]);
            paints();
            d.press(GameDriver.FIRE);
        }
        readDialog("辛苦你了。");
        d.waitMapIdle();
        assertEquals(2, d.variable("quest"));
        assertFalse((Boolean) d.call("SaveStats", "canFinish", 2));
        assertEquals(1, d.owned(82));
        assertEquals(1, d.owned(83));
        assertEquals(money + 200, d.gold());

        d.talkTo("长老");
        readDialog("多谢你了，年轻人。");
        d.waitMapIdle();
    }

    // ---- system ----------------------------------------------------------------------------------

    private int[] heroPlace() throws Exception
    {
        Object hero = d.hero();
        return new int[] {GameDriver.num(hero, "posX"), GameDriver.num(hero, "posY")};
    }

    /** Walks the hero with a held direction key until it has left its place. */
    private void walk(int key) throws Exception
    {
        int[] from = heroPlace();
        for (int i = 0; i < 10 && java.util.Arrays.equals(from, heroPlace()); i++)
            d.hold(key, 400);
        assertFalse("the hero did not move", java.util.Arrays.equals(from, heroPlace()));
        d.waitMapIdle();
    }

    /** System menu row (0 save .. 4 exit) with up/down, then fire. */
    private void systemRow(int row) throws Exception
    {
        d.waitScreen(6);
        while (gs("systemCursor") != row)
            move(GameDriver.DOWN, "systemCursor", false);
        d.press(GameDriver.FIRE);
    }

    private void saveTo(int slot) throws Exception
    {
        openMenu(SYSTEM);
        systemRow(0);
        d.waitScreen(21);
        paints();
        while (gs("saveSlot") != slot)
            move(GameDriver.DOWN, "saveSlot", false);
        d.press(GameDriver.FIRE);
        d.waitScreen(22);
        paints();
        d.press(GameDriver.FIRE);
        d.waitState(18, 5000);
    }

    @Test
    public void savedGameLoadsBackFromTheSystemMenu() throws Exception
    {
        d = GameDriver.startOnMap();
        walk(GameDriver.LEFT);
        int[] place = heroPlace();
        int hp = stats(1)[1] = 33;
        give(82, 4);
        saveTo(1);
        String[] names = (String[]) d.get("GameCanvas", "saveNames");
        String[] times = (String[]) d.get("GameCanvas", "saveTimes");
        assertEquals("灵隐溪", names[1]);
        assertTrue(times[1], times[1].matches("\\d{4}/\\d+/\\d+ \\d+:\\d+:\\d+"));

        walk(GameDriver.UP);
        stats(1)[1] = 1;
        give(82, -4);

        openMenu(SYSTEM);
        systemRow(1);
        d.waitScreen(23);
        paints();
        d.press(GameDriver.UP); // slot 0 is empty
        awaitGs("saveSlot", 0);
        d.press(GameDriver.FIRE);
        expectTip("无存档");
        move(GameDriver.DOWN, "saveSlot", false);
        d.press(GameDriver.FIRE);
        d.waitMapIdle();
        assertArrayEquals(place, heroPlace());
        assertEquals(2, ((Number) d.get("GameCanvas", "partySize")).intValue());
        assertEquals(hp, stats(1)[1]);
        assertEquals(4, d.owned(82));
        assertEquals(1, d.variable("intro"));
    }

    @Test
    public void musicHelpExitToTheTitleAndANewGame() throws Exception
    {
        d = GameDriver.startOnMap();
        d.call("SaveStats", "acceptTask", 2);
        openMenu(SYSTEM);
        systemRow(2);
        d.waitScreen(25);
        paints();
        pick(0); // 开
        d.waitScreen(6);
        assertTrue((Boolean) d.get("GameCanvas", "musicEnabled"));
        assertNotNull(d.get("GameCanvas", "music"));
        systemRow(2);
        d.waitScreen(25);
        pick(1); // 关
        d.waitScreen(6);
        assertFalse((Boolean) d.get("GameCanvas", "musicEnabled"));
        assertNull(d.get("GameCanvas", "music"));

        systemRow(3);
        d.waitScreen(36);
        d.press(GameDriver.DOWN, 3);
        awaitGs("helpScroll", 3);
        paints();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitScreen(6);
        awaitGs("helpScroll", 0);

        systemRow(4);
        d.waitState(4, 5000);
        d.waitScreen(100);
        paints();
        d.press(GameDriver.FIRE); // a new game starts without the old one's tasks
        d.waitMapIdle();
        assertEquals(0, (int) (Integer) d.call("SaveStats", "size"));
    }

    // ---- save, restart with file RMS, load from the title -----------------------------------------

    @Test
    public void gameSavedBeforeARestartLoadsFromTheTitle() throws Exception
    {
        // MicroEmulator keeps file RMS under its home folder: a fresh one for this test
        File home = java.nio.file.Files.createTempDirectory("menutest").toFile();
        java.lang.reflect.Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, home);
        d = GameDriver.start("--rms", "file");
        d.newGameToMap();
        walk(GameDriver.UP);
        int[] place = heroPlace();
        int hp = stats(1)[1] = 44;
        d.call("EquipFormula", "setGold", 321);
        saveTo(2);
        d.stop();
        Class<?> before = d.canvas.getClass();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(home.toPath()))
        {
            assertTrue("sot2 kept in a file", files.anyMatch(p -> p.getFileName().toString().equals("sot2.rs")));
        }

        d = GameDriver.start("--rms", "file");
        assertNotSame(before, d.canvas.getClass()); // a new MIDlet class loader: fresh statics
        assertEquals("灵隐溪", ((String[]) d.get("GameCanvas", "saveNames"))[2]);
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.waitScreen(100);
        d.press(GameDriver.DOWN); // 读取游戏
        waitUntil("the title's load entry", 3000, () -> ((Number) d.get("GameCanvas", "menuIndex")).intValue() == 1);
        d.press(GameDriver.FIRE);
        d.waitScreen(101);
        paints();
        d.press(GameDriver.UP); // slot 2
        awaitGs("saveSlot", 2);
        d.press(GameDriver.FIRE);
        d.waitMapIdle();
        assertArrayEquals(place, heroPlace());
        assertEquals(2, ((Number) d.get("GameCanvas", "partySize")).intValue());
        Vector<?> heroes = (Vector<?>) d.get("GameCanvas", "heroes");
        assertEquals(2, heroes.size());
        assertEquals("华暮雪", GameDriver.of(heroes.elementAt(1), "label"));
        assertEquals(hp, stats(1)[1]);
        assertEquals(321, d.gold());
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(home.toPath()))
        {
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
