package com.client;

import static org.junit.Assert.*;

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

    private void setGold(int g) throws Exception
    {
        d.call("EquipFormula", "setGold", g);
    }

    /** The leader's stats: [1] HP, [2] its base maximum (what opcode '/' restores). */
    private int[] leaderStats() throws Exception
    {
        return (int[]) GameDriver.of(d.member(0), "stats");
    }

    @Test
    public void buyWithQuantityThenSellAtHalfPrice() throws Exception
    {
        d = GameDriver.startOnMap();
        assertEquals(100, d.gold());
        d.talkTo("商人");
        waitFor(7);
        d.press(GameDriver.FIRE); // 买
        d.press(GameDriver.FIRE); // the first good
        assertEquals(3, GameDriver.of(d.sceneManager(), "shopState"));
        // 100 money at 20 each: up stops at 5
        d.press(GameDriver.UP, 6);
        assertEquals(5, GameDriver.of(d.sceneManager(), "quantity"));
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.FIRE);
        assertEquals(100 - 20 * 3, d.gold());
        assertEquals(3, d.owned(GOOD));

        d.press(GameDriver.SOFT_RIGHT); // back to 买/卖/取消
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // 卖
        d.press(GameDriver.FIRE); // the only item in the bag
        d.press(GameDriver.UP); // sell 2
        d.press(GameDriver.FIRE);
        assertEquals(40 + 10 * 2, d.gold());
        assertEquals(1, d.owned(GOOD));

        d.press(GameDriver.SOFT_RIGHT);
        d.press(GameDriver.SOFT_RIGHT); // leave the shop
        d.waitMapIdle();
    }

    @Test
    public void buyStopsAtWhatTheBagHolds() throws Exception
    {
        d = GameDriver.startOnMap();
        setGold(10000);
        d.call("EquipFormula", "addItem", (short) GOOD, (short) 97);
        d.talkTo("商人");
        waitFor(7);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.UP, 4);
        d.press(GameDriver.FIRE);
        assertEquals(99, d.owned(GOOD));
        assertEquals(10000 - 40, d.gold());
    }

    @Test
    public void tooLittleMoneyShowsTheMessageAndBuysNothing() throws Exception
    {
        d = GameDriver.startOnMap();
        setGold(10);
        d.talkTo("商人");
        waitFor(7);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertEquals("金钱不足", d.tip());
        assertEquals(10, d.gold());
        assertEquals(0, d.owned(GOOD));
        d.press(GameDriver.FIRE); // dismiss
        assertNull(d.tip());
        assertEquals(1, GameDriver.of(d.sceneManager(), "shopState"));
    }

    @Test
    public void questItemCannotBeSold() throws Exception
    {
        d = GameDriver.startOnMap();
        d.call("EquipFormula", "addItem", (short) TOKEN, (short) 1);
        d.talkTo("商人");
        waitFor(7);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // 卖
        d.press(GameDriver.FIRE);
        assertEquals("不能出售", d.tip());
        assertEquals(2, GameDriver.of(d.sceneManager(), "shopState"));
        assertEquals(100, d.gold());
        assertEquals(1, d.owned(TOKEN));
    }

    @Test
    public void innPaidRestHealsAndReturnsToTheMap() throws Exception
    {
        d = GameDriver.startOnMap();
        int[] st = leaderStats();
        st[1] = 1;
        d.talkTo("店主");
        d.waitState(8, 5000);
        d.press(GameDriver.FIRE); // 休息
        waitFor(10);
        assertEquals("休息好了，精神百倍！", d.dialogLine());
        assertEquals(50, d.gold());
        assertEquals(st[2], leaderStats()[1]);
        d.waitMapIdle();
    }

    @Test
    public void innDeclinedCostsNothing() throws Exception
    {
        d = GameDriver.startOnMap();
        leaderStats()[1] = 1;
        d.talkTo("店主");
        d.waitState(8, 5000);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // 取消
        waitFor(10);
        assertEquals("欢迎下次再来。", d.dialogLine());
        assertEquals(100, d.gold());
        assertEquals(1, leaderStats()[1]);
        d.waitMapIdle();
    }

    @Test
    public void innTooLittleMoneyNeitherChargesNorHeals() throws Exception
    {
        d = GameDriver.startOnMap();
        setGold(49);
        leaderStats()[1] = 1;
        d.talkTo("店主");
        d.waitState(8, 5000);
        d.press(GameDriver.FIRE); // 休息
        waitFor(10);
        assertEquals("客官，你的钱不够。", d.dialogLine());
        assertEquals(49, d.gold());
        assertEquals(1, leaderStats()[1]);
        d.waitMapIdle();
    }
}
