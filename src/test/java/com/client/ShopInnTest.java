package com.client;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 9: the shop (opcode '@', canvas state 7) of 商人 and the inn (opcode 'R', state 8) of 店主
 * on the first map, each visited as a player would: walk into the NPC, press fire, read the line,
 * then pick with the keys. Money is set by reflection to reach a case quickly.
 */
public class ShopInnTest
{
    /** 回春丹82, the first of 商人's goods, price 20 (items.tbd column c8). */
    private static final int GOOD = 82;
    /** 信物84, type 20: may not be sold. */
    private static final int TOKEN = 84;

    private GameDriver d;

    @After
    public void stop() throws Exception
    {
        if (d != null)
            d.stop();
    }

    /** New game without music, through the intro line, until the map waits for the player. */
    private void startOnMap() throws Exception
    {
        d = GameDriver.start();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.press(GameDriver.FIRE);
        waitMapIdle();
    }

    private int scriptState() throws Exception
    {
        return ((Number) d.get("InputState", "state")).intValue();
    }

    /** Presses fire through any dialog until the map runs with the script ended. */
    private void waitMapIdle() throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!(d.state() == 18 && scriptState() == 5))
        {
            assertTrue("stuck in canvas state " + d.state() + ", script state " + scriptState(),
                    System.currentTimeMillis() < end);
            if (d.state() == 10)
                d.press(GameDriver.FIRE);
            Thread.sleep(50);
        }
    }

    /** Stands the hero left of the NPC, walks into it and presses fire. */
    private void talkTo(String name) throws Exception
    {
        Object npc = null;
        for (Object a : (Vector<?>) d.get("GameCanvas", "actors"))
            if (name.equals(GameDriver.of(a, "label")))
                npc = a;
        Object hero = d.get("GameCanvas", "hero");
        GameDriver.setOf(hero, "posX", (Integer) GameDriver.of(npc, "posX") - 16);
        GameDriver.setOf(hero, "posY", GameDriver.of(npc, "posY"));
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
    }

    /** Reads the NPC's opening line (fire until the wanted canvas state shows). */
    private void waitFor(int state) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (d.state() != state)
        {
            assertTrue("canvas state " + d.state() + ", expected " + state, System.currentTimeMillis() < end);
            if (d.state() == 10)
                d.press(GameDriver.FIRE);
            Thread.sleep(50);
        }
    }

    private int gold() throws Exception
    {
        return (Integer) d.call("EquipFormula", "getGold");
    }

    private void setGold(int g) throws Exception
    {
        d.call("EquipFormula", "setGold", g);
    }

    private int owned(int item) throws Exception
    {
        return (Integer) d.call("EquipFormula", "getQuantity", item);
    }

    private Object shop() throws Exception
    {
        return GameDriver.of(d.canvas, "sceneManager");
    }

    private String tip() throws Exception
    {
        return Boolean.TRUE.equals(d.get("GameScreen", "tipShown")) ? (String) d.get("GameScreen", "tipText") : null;
    }

    /** The first line of the dialog on screen. */
    private String line() throws Exception
    {
        return ((String[]) d.get("GameCanvas", "dialogLines"))[0];
    }

    /** The leader's stats: [1] HP, [2] its base maximum (what opcode '/' restores). */
    private int[] leaderStats() throws Exception
    {
        return (int[]) GameDriver.of(((Object[]) d.get("GameCanvas", "activeParty"))[0], "stats");
    }

    @Test
    public void buyWithQuantityThenSellAtHalfPrice() throws Exception
    {
        startOnMap();
        assertEquals(100, gold());
        talkTo("商人");
        waitFor(7);
        d.press(GameDriver.FIRE); // 买
        d.press(GameDriver.FIRE); // the first good
        assertEquals(3, GameDriver.of(shop(), "shopState"));
        // 100 money at 20 each: up stops at 5
        d.press(GameDriver.UP, 6);
        assertEquals(5, GameDriver.of(shop(), "quantity"));
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.FIRE);
        assertEquals(100 - 20 * 3, gold());
        assertEquals(3, owned(GOOD));

        d.press(GameDriver.SOFT_RIGHT); // back to 买/卖/取消
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // 卖
        d.press(GameDriver.FIRE); // the only item in the bag
        d.press(GameDriver.UP); // sell 2
        d.press(GameDriver.FIRE);
        assertEquals(40 + 10 * 2, gold());
        assertEquals(1, owned(GOOD));

        d.press(GameDriver.SOFT_RIGHT);
        d.press(GameDriver.SOFT_RIGHT); // leave the shop
        waitMapIdle();
    }

    @Test
    public void buyStopsAtWhatTheBagHolds() throws Exception
    {
        startOnMap();
        setGold(10000);
        d.call("EquipFormula", "addItem", (short) GOOD, (short) 97);
        talkTo("商人");
        waitFor(7);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.UP, 4);
        d.press(GameDriver.FIRE);
        assertEquals(99, owned(GOOD));
        assertEquals(10000 - 40, gold());
    }

    @Test
    public void tooLittleMoneyShowsTheMessageAndBuysNothing() throws Exception
    {
        startOnMap();
        setGold(10);
        talkTo("商人");
        waitFor(7);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertEquals("金钱不足", tip());
        assertEquals(10, gold());
        assertEquals(0, owned(GOOD));
        d.press(GameDriver.FIRE); // dismiss
        assertNull(tip());
        assertEquals(1, GameDriver.of(shop(), "shopState"));
    }

    @Test
    public void questItemCannotBeSold() throws Exception
    {
        startOnMap();
        d.call("EquipFormula", "addItem", (short) TOKEN, (short) 1);
        talkTo("商人");
        waitFor(7);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // 卖
        d.press(GameDriver.FIRE);
        assertEquals("不能出售", tip());
        assertEquals(2, GameDriver.of(shop(), "shopState"));
        assertEquals(100, gold());
        assertEquals(1, owned(TOKEN));
    }

    @Test
    public void innPaidRestHealsAndReturnsToTheMap() throws Exception
    {
        startOnMap();
        int[] st = leaderStats();
        st[1] = 1;
        talkTo("店主");
        d.waitState(8, 5000);
        d.press(GameDriver.FIRE); // 休息
        waitFor(10);
        assertEquals("休息好了，精神百倍！", line());
        assertEquals(50, gold());
        assertEquals(st[2], leaderStats()[1]);
        waitMapIdle();
    }

    @Test
    public void innDeclinedCostsNothing() throws Exception
    {
        startOnMap();
        leaderStats()[1] = 1;
        talkTo("店主");
        d.waitState(8, 5000);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // 取消
        waitFor(10);
        assertEquals("欢迎下次再来。", line());
        assertEquals(100, gold());
        assertEquals(1, leaderStats()[1]);
        waitMapIdle();
    }

    @Test
    public void innTooLittleMoneyNeitherChargesNorHeals() throws Exception
    {
        startOnMap();
        setGold(49);
        leaderStats()[1] = 1;
        talkTo("店主");
        d.waitState(8, 5000);
        d.press(GameDriver.FIRE); // 休息
        waitFor(10);
        assertEquals("客官，你的钱不够。", line());
        assertEquals(49, gold());
        assertEquals(1, leaderStats()[1]);
        waitMapIdle();
    }
}
