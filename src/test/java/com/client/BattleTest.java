package com.client;

import static com.client.GameDriver.num;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Turn battles (BattleScreen2, canvas state 15): a roaming enemy's encounter and the scripted
 * battle of opcode 'Q', every command of the ring, the enemies' turns, winning and losing, and the
 * music. Battles are started by walking into 山魈 or talking to 武师 and played with the keys;
 * reflection only sets numbers (HP, MP, gauge, learned skills, items) to reach a situation.
 */
public class BattleTest
{
    /** Ring cells: 0 attack, 1 item, 2 shop, 3 skill, 4 flee, 5 wait, 6 special. */
    static final int ATTACK = 0, ITEM = 1, SHOP = 2, SKILL = 3, FLEE = 4, WAIT = 5, SPECIAL = 6;

    private GameDriver d;

    @After
    public void tearDown() throws Exception
    {
        if (d != null)
            d.stop();
    }

    // ---- game state ------------------------------------------------------------------------

    private Object b2() throws Exception
    {
        return d.get("GameCanvas", "turnBattle");
    }

    private int field(String name) throws Exception
    {
        return num(b2(), name);
    }

    private Object enemy(int i) throws Exception
    {
        return ((Object[]) GameDriver.of(b2(), "enemies"))[i];
    }

    private int enemyCount() throws Exception
    {
        return ((Object[]) GameDriver.of(b2(), "enemies")).length;
    }

    private static int[] stats(Object c) throws Exception
    {
        return (int[]) GameDriver.of(c, "stats");
    }

    private static int hp(Object c) throws Exception
    {
        return stats(c)[1];
    }

    private static boolean active(Object c) throws Exception
    {
        return (Boolean) GameDriver.of(c, "active");
    }

    private static int call(Object c, String method) throws Exception
    {
        return ((Number) GameDriver.callOn(c, method)).intValue();
    }

    /** The damage formula of BattleScreen2.calcDamage, without a critical hit. */
    private static int damage(int attack, int defence)
    {
        return attack * 1500 / (defence + 1500);
    }

    /** Learns skill slot `slot` (level 1) for party member i, as opcode 'D' does. */
    private void learn(int i, int slot) throws Exception
    {
        ((short[][]) GameDriver.of(d.member(i), "slots"))[slot][1] = 1;
    }

    /** No evasion, no critical hits on either side and harmless enemies, unless a test says so. */
    private void tame() throws Exception
    {
        for (int i = 0; i < enemyCount(); i++)
        {
            Object e = enemy(i);
            stats(e)[19] -= 1000;
            stats(e)[12] -= call(e, "getAttackPower");
        }
        for (int i = 0; i < 2; i++)
        {
            stats(d.member(i))[9] -= 1000;
            stats(d.member(i))[19] -= 1000;
        }
    }

    // ---- keys ------------------------------------------------------------------------------

    /** Presses a key, releases it as soon as the game has read it and waits for the release. */
    private void key(int code) throws Exception
    {
        GameDriver.callOn(d.canvas, "keyPressed", code);
        long end = System.currentTimeMillis() + 1000;
        while (((Number) d.get("unnamed.KeyState", "pressedKey")).intValue() != -1 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        GameDriver.callOn(d.canvas, "keyReleased", code);
        end = System.currentTimeMillis() + 2000;
        while ((Boolean) GameDriver.of(d.canvas, "keyReleasedFlag") && System.currentTimeMillis() < end)
            Thread.sleep(5);
        Thread.sleep(20);
    }

    private void key(int code, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            key(code);
    }

    private void waitBs(int s, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (d.battleState() != s || d.state() != 15)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("canvas " + d.state() + ", battle state " + d.battleState() + ", expected " + s);
            Thread.sleep(5);
        }
    }

    /** Opens the command ring of the member waiting in state 0 and moves to cell `cell`. */
    private void ring(int cell) throws Exception
    {
        assertEquals(0, d.battleState());
        key(GameDriver.FIRE);
        assertEquals(1, d.battleState());
        assertEquals(0, field("phase"));
        switch (cell)
        {
            case ITEM: key(GameDriver.RIGHT); break;
            case SHOP: key(GameDriver.RIGHT); key(GameDriver.DOWN); break;
            case SKILL: key(GameDriver.UP); break;
            case FLEE: key(GameDriver.LEFT); key(GameDriver.DOWN); break;
            case WAIT: key(GameDriver.LEFT); break;
            case SPECIAL: key(GameDriver.DOWN); break;
        }
        assertEquals(cell, field("phase"));
    }

    /** Attack: ring cell 0, then `down` presses in the enemy list, then confirm. */
    private void attack(int down) throws Exception
    {
        ring(ATTACK);
        key(GameDriver.FIRE);
        assertEquals(2, d.battleState());
        key(GameDriver.DOWN, down);
        key(GameDriver.FIRE);
    }

    private void waitCommand() throws Exception
    {
        ring(WAIT);
        key(GameDriver.FIRE);
    }

    /** Skill: ring cell 3, `down` presses in the skill list, confirm. */
    private void skill(int down) throws Exception
    {
        ring(SKILL);
        key(GameDriver.FIRE);
        assertEquals(18, d.battleState());
        key(GameDriver.DOWN, down);
        key(GameDriver.FIRE);
    }

    /**
     * After the last command of a round: waits for the queue to start and to stop again, on the
     * next round (0), a message (51, 57), the rewards (60) or the defeat (17), or off the battle.
     */
    private int runRound() throws Exception
    {
        long end = System.currentTimeMillis() + 1000;
        while (d.state() == 15 && d.battleState() <= 3 && System.currentTimeMillis() < end)
            Thread.sleep(2);
        end = System.currentTimeMillis() + 30000;
        while (true)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the round did not end: battle state " + d.battleState());
            if (d.state() != 15)
                return -1;
            int b = d.battleState();
            if (b == 0 || b == 17 || b == 51 || b == 57 || b == 60)
            {
                Thread.sleep(60);
                if (d.battleState() == b && d.state() == 15)
                    return b;
            }
            Thread.sleep(2);
        }
    }

    // ---- starting battles --------------------------------------------------------------------

    /** Puts the hero just left of an actor, facing it. */
    private void besides(Object other) throws Exception
    {
        Object hero = d.hero();
        GameDriver.setOf(hero, "posX", num(other, "posX") - 20);
        GameDriver.setOf(hero, "posY", GameDriver.of(other, "posY"));
    }

    /** Waits for canvas state 15 while dialogs are read on; returns true if the wipe was seen. */
    private boolean untilBattle(int walkKey) throws Exception
    {
        // the opening wipe (state 25) draws the first frame of the battle in strips; a watcher
        // looks for it while the keys are pressed
        final boolean[] wipe = new boolean[1];
        final boolean[] stop = new boolean[1];
        Thread watcher = new Thread(() -> {
            try
            {
                while (!stop[0] && !wipe[0])
                {
                    Object w = GameDriver.of(b2(), "effectRenderer");
                    wipe[0] = d.state() == 15 && d.battleState() == 25 && w != null && num(w, "frame") > 0;
                    Thread.sleep(1);
                }
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        watcher.start();
        try
        {
            long end = System.currentTimeMillis() + 20000;
            while (d.state() != 15)
            {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("no battle: canvas " + d.state() + ", script " + d.scriptState());
                if (d.state() == 10)
                    key(GameDriver.FIRE);
                else if (d.state() == 18 && d.scriptState() == 5 && walkKey != 0)
                    key(walkKey);
                Thread.sleep(5);
            }
            end = System.currentTimeMillis() + 5000;
            while (!wipe[0] && System.currentTimeMillis() < end)
                Thread.sleep(1);
            waitBs(0, 5000);
        } finally
        {
            stop[0] = true;
            watcher.join();
        }
        return wipe[0];
    }

    /** Walks into the roaming 山魈; its line is read and the battle starts. */
    private void encounter() throws Exception
    {
        besides(d.actor("山魈"));
        assertTrue("opening wipe", untilBattle(GameDriver.RIGHT));
    }

    /** Talks to 武师, whose script fights with opcode 'Q'. */
    private void scripted() throws Exception
    {
        besides(d.actor("武师"));
        long end = System.currentTimeMillis() + 5000;
        while (!(Boolean) GameDriver.of(d.canvas, "blockedByNpc"))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the hero does not reach 武师");
            key(GameDriver.RIGHT);
        }
        key(GameDriver.FIRE);
        assertTrue("opening wipe", untilBattle(0));
    }

    /** Every enemy at 1 HP; the party attacks until the rewards screen. */
    private void winByAttacks() throws Exception
    {
        for (int i = 0; i < enemyCount(); i++)
            stats(enemy(i))[1] = 1;
        for (int round = 0; round < 4 && d.battleState() == 0; round++)
        {
            int alive = 0;
            for (int i = 0; i < enemyCount(); i++)
                if (active(enemy(i)))
                    alive++;
            attack(0);
            attack(alive > 1 ? 1 : 0);
            runRound();
        }
        assertEquals(60, d.battleState());
    }

    // ---- the jobs --------------------------------------------------------------------------

    @Test
    public void encounterOpensWithTheWipeAndTheRing() throws Exception
    {
        d = GameDriver.startOnMap();
        encounter();
        assertFalse((Boolean) GameDriver.of(b2(), "enemyBattleFlag"));
        // lingyinxi.m picks 2 or 3 enemies of types 3, 7 and 10 for a party of two
        assertTrue(enemyCount() == 2 || enemyCount() == 3);
        for (int i = 0; i < enemyCount(); i++)
            assertTrue(Arrays.asList(3, 7, 10).contains(num(enemy(i), "spriteId")));
        // the hexagon: 6 in the centre, 0 on top, 3 below, 1 and 2 on the right, 5 and 4 left
        ring(ATTACK);
        int[][] moves = {{GameDriver.RIGHT, 1}, {GameDriver.DOWN, 2}, {GameDriver.DOWN, 3}, {GameDriver.LEFT, 4},
                {GameDriver.UP, 5}, {GameDriver.RIGHT, 6}, {GameDriver.UP, 0}, {GameDriver.DOWN, 6},
                {GameDriver.LEFT, 5}, {GameDriver.LEFT, 1}, {GameDriver.LEFT, 6}, {GameDriver.DOWN, 3},
                {GameDriver.RIGHT, 2}, {GameDriver.LEFT, 6}};
        for (int[] m : moves)
        {
            key(m[0]);
            assertEquals(m[1], field("phase"));
        }
        key(GameDriver.SOFT_RIGHT);
        assertEquals(0, d.battleState());
    }

    @Test
    public void scriptedBattleOpensAndItsScriptGoesOnAfterTheWin() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        assertTrue((Boolean) GameDriver.of(b2(), "enemyBattleFlag"));
        assertEquals(3, enemyCount());
        assertEquals(3, num(enemy(0), "spriteId"));
        assertEquals(7, num(enemy(1), "spriteId"));
        assertEquals(10, num(enemy(2), "spriteId"));
        winByAttacks();
        key(GameDriver.FIRE);
        // back on the map, the script of 武师 goes on with its line after 'Q'
        long end = System.currentTimeMillis() + 5000;
        while (d.state() != 10)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no line after the battle: canvas " + d.state() + ", script " + d.scriptState());
            Thread.sleep(10);
        }
        assertEquals("武师", GameDriver.of(d.canvas, "talkText"));
        assertEquals("好身手！", d.dialogLine());
        key(GameDriver.FIRE);
        key(GameDriver.FIRE);
        d.waitState(18, 3000);
    }

    @Test
    public void attackHitsTheChosenEnemyAndCriticalHitsDouble() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        tame();
        Object yun = d.member(0), yue = d.member(1);
        stats(yue)[19] += 2000;     // 华暮雪 always strikes a critical hit
        int hp0 = hp(enemy(0)), hp1 = hp(enemy(1)), gauge = stats(yue)[25];
        int normal = damage(call(yun, "getAttackPower"), call(enemy(1), "getDefense"));
        int crit = damage(2 * call(yue, "getAttackPower"), call(enemy(0), "getDefense"));
        attack(1);                  // 阳古道 on the second enemy
        assertEquals(1, ((int[]) GameDriver.of(b2(), "playerTarget"))[0]);
        attack(0);                  // 华暮雪 on the first
        long end = System.currentTimeMillis() + 10000;
        while (hp(enemy(0)) == hp0 && System.currentTimeMillis() < end)
            Thread.sleep(1);
        assertEquals(gauge + 5, stats(yue)[25]);    // a critical hit fills the gauge by 5
        assertEquals(0, runRound());
        assertEquals(hp1 - normal, hp(enemy(1)));
        assertEquals(hp0 - crit, hp(enemy(0)));
    }

    @Test
    public void skillChecksMpAndGaugeWithTheirMessages() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        Object yun = d.member(0);
        // not enough MP for 斩击 (cost 10): message 53, and the member chooses again
        stats(yun)[5] = 5;
        skill(0);
        assertEquals(53, d.battleState());
        assertEquals(5, stats(yun)[5]);
        key(GameDriver.FIRE);
        assertEquals(0, d.battleState());
        assertEquals(0, field("activePlayer"));
        // 横扫 costs one gauge pip (100): with an empty gauge, message 54
        stats(yun)[5] = 50;
        learn(0, 1);
        skill(1);
        assertEquals(54, d.battleState());
        assertEquals(0, stats(yun)[25]);
        key(GameDriver.FIRE);
        assertEquals(0, d.battleState());
        assertEquals(0, field("activePlayer"));
    }

    @Test
    public void skillsHitOneEnemyAllEnemiesAndHealOneOrAll() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        tame();
        Object yun = d.member(0), yue = d.member(1);
        // round 1: 阳古道's 斩击 on the second enemy, 华暮雪's 回春 on 阳古道
        learn(1, 2);
        int hp1 = hp(enemy(1)), hp0 = hp(enemy(0));
        int slash = damage(call(yun, "getAttackPower") * 120 / 100, call(enemy(1), "getDefense"));
        stats(yun)[1] = 10;
        skill(0);
        assertEquals(2, d.battleState());
        key(GameDriver.DOWN);
        key(GameDriver.FIRE);
        assertEquals(40, stats(yun)[5]);            // MP 50 - 10
        skill(1);                                   // the second skill in 华暮雪's list
        assertEquals(3, d.battleState());           // a heal on one member: choose whom
        assertEquals(1, field("targetIndex"));
        key(GameDriver.UP);
        assertEquals(0, field("targetIndex"));
        key(GameDriver.FIRE);
        assertEquals(0, runRound());
        assertEquals(hp1 - slash, hp(enemy(1)));
        assertEquals(hp0, hp(enemy(0)));
        // 回春: 120% of the base max HP, up to the max
        assertEquals(Math.min(call(yun, "getMaxHealth"), 10 + stats(yun)[2] * 120 / 100), hp(yun));
        // round 2: 华暮雪's 横扫 on all enemies, with a full gauge pip (the code's sweep is hers)
        learn(1, 1);
        learn(1, 3);
        stats(yue)[25] = 100;
        int[] before = new int[3], sweep = new int[3];
        for (int i = 0; i < 3; i++)
        {
            before[i] = hp(enemy(i));
            sweep[i] = damage(call(yue, "getAttackPower") * 120 / 100, call(enemy(i), "getDefense"));
        }
        waitCommand();
        skill(1);                                   // 华暮雪's list: 斩击2, 横扫2, 回春2, 群疗2
        assertEquals(-1, ((int[]) GameDriver.of(b2(), "playerTarget"))[1]);   // no target to choose
        long end = System.currentTimeMillis() + 10000;
        while (hp(enemy(0)) == before[0] && System.currentTimeMillis() < end)
            Thread.sleep(1);
        for (int i = 0; i < 3; i++)
            assertEquals(before[i] - sweep[i], hp(enemy(i)));
        assertEquals(10, stats(yue)[25]);           // the pip spent, the skill's gain when it ran
        assertEquals(0, runRound());
        // round 3: 华暮雪's 群疗 on the whole party
        stats(yun)[1] = 10;
        stats(yue)[1] = 20;
        waitCommand();
        skill(3);
        assertEquals(-1, ((int[]) GameDriver.of(b2(), "playerTarget"))[1]);
        assertEquals(0, runRound());
        assertEquals(Math.min(call(yun, "getMaxHealth"), 10 + stats(yun)[2] * 120 / 100), hp(yun));
        assertEquals(Math.min(call(yue, "getMaxHealth"), 20 + stats(yue)[2] * 120 / 100), hp(yue));
    }

    @Test
    public void itemIsUsedOnTheChosenMember() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        tame();
        d.call("EquipFormula", "addItem", (short) 82, (short) 2);
        Object yue = d.member(1);
        stats(yue)[1] = 30;
        ring(ITEM);                                 // 阳古道 opens the bag
        key(GameDriver.FIRE);
        assertEquals(19, d.battleState());
        key(GameDriver.FIRE);                       // 回春丹82
        assertEquals(3, d.battleState());
        assertEquals(0, field("targetIndex"));
        key(GameDriver.DOWN);                       // on 华暮雪
        key(GameDriver.FIRE);
        waitCommand();                              // 华暮雪 waits
        assertEquals(0, runRound());
        assertEquals(30 + 50, hp(yue));
        assertEquals(1, d.owned(82));
    }

    @Test
    public void shopBuysWithoutLosingTheTurn() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        int money = d.gold(), had = d.owned(85);
        int price = ((Number) d.call("EquipFormula", "itemPrice", 85)).intValue();
        ring(SHOP);
        key(GameDriver.FIRE);
        assertEquals(20, d.battleState());
        key(GameDriver.FIRE);                       // the first goods: 85
        assertEquals(40, d.battleState());
        key(GameDriver.UP);                         // two of them
        key(GameDriver.FIRE);
        assertEquals(20, d.battleState());
        assertEquals(money - 2 * price, d.gold());
        assertEquals(had + 2, d.owned(85));
        key(GameDriver.SOFT_RIGHT);
        // still 阳古道's turn, with the ring open on the shop: he can attack
        assertEquals(1, d.battleState());
        assertEquals(SHOP, field("phase"));
        assertEquals(0, field("activePlayer"));
        key(GameDriver.UP, 2);
        key(GameDriver.FIRE);
        assertEquals(2, d.battleState());
    }

    @Test
    public void fleeFailsOrSucceedsAsCoded() throws Exception
    {
        d = GameDriver.startOnMap();
        encounter();
        tame();
        for (int attempt = 0; attempt < 30 && d.state() == 15; attempt++)
        {
            ring(FLEE);
            key(GameDriver.FIRE);
            ring(FLEE);
            key(GameDriver.FIRE);
            int r = runRound();
            while (r == 51)
            {
                key(GameDriver.FIRE);       // 逃跑失败: the battle goes on
                r = runRound();
            }
        }
        // one time in four a flee ends the battle: back on the map
        d.waitState(18, 3000);
        assertEquals(5, d.scriptState());
    }

    @Test
    public void fleeIsRefusedInAScriptedBattle() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        tame();
        for (int i = 0; i < 3; i++)
            stats(enemy(i))[1] = stats(enemy(i))[2] = 100000;
        for (int attempt = 0; attempt < 12; attempt++)
        {
            ring(FLEE);
            key(GameDriver.FIRE);
            assertEquals(57, d.battleState()); // 无法逃跑
            key(GameDriver.FIRE);
            int r = runRound();
            while (r == 51)
            {
                key(GameDriver.FIRE);
                r = runRound();
            }
            assertEquals(0, r);
            assertEquals(15, d.state());
        }
    }

    @Test
    public void waitPassesTheTurnAndTheEnemiesAct() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        stats(d.member(0))[9] -= 1000;
        stats(d.member(1))[9] -= 1000;
        int def = call(d.member(0), "getDefense");
        assertEquals(def, call(d.member(1), "getDefense"));
        int[] enemyHp = new int[3];
        int hits = 0;
        for (int i = 0; i < 3; i++)
        {
            stats(enemy(i))[19] -= 1000;
            enemyHp[i] = hp(enemy(i));
            hits += damage(call(enemy(i), "getAttackPower"), def);
        }
        assertTrue(hits > 0);
        int party = hp(d.member(0)) + hp(d.member(1)), gauge = stats(d.member(0))[25] + stats(d.member(1))[25];
        waitCommand();
        assertEquals(1, field("activePlayer"));
        waitCommand();
        assertEquals(0, runRound());
        for (int i = 0; i < 3; i++)
            assertEquals(enemyHp[i], hp(enemy(i)));
        // each enemy struck one member on its turn, who gained a gauge point
        assertEquals(party - hits, hp(d.member(0)) + hp(d.member(1)));
        assertEquals(gauge + 3, stats(d.member(0))[25] + stats(d.member(1))[25]);
    }

    @Test
    public void specialCommandAsksThePurchaseAndStaysRefused() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        ring(SPECIAL);
        key(GameDriver.FIRE);
        Object display = d.call("javax.microedition.lcdui.Display", "getDisplay", d.midlet);
        long end = System.currentTimeMillis() + 5000;
        Object shown;
        while (!(shown = GameDriver.callOn(display, "getCurrent")).getClass().getName().equals("unnamed.PurchaseCanvas"))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no purchase screen: " + shown);
            Thread.sleep(10);
        }
        assertEquals(1, ((Number) d.get("unnamed.PurchaseCanvas", "productIndex")).intValue());
        // refuse: right soft on the offer, right soft again on the failure notice
        GameDriver.callOn(shown, "keyPressed", GameDriver.SOFT_RIGHT);
        Thread.sleep(100);
        GameDriver.callOn(shown, "keyPressed", GameDriver.SOFT_RIGHT);
        end = System.currentTimeMillis() + 3000;
        while (GameDriver.callOn(display, "getCurrent") != d.canvas)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the purchase screen stays");
            Thread.sleep(10);
        }
        assertEquals(70, d.state());                // the pause screen after the purchase screen
        d.press(GameDriver.FIRE);
        d.waitState(15, 3000);
        assertEquals(1, d.battleState());
        assertEquals(SPECIAL, field("phase"));
        assertTrue(((boolean[]) d.get("GameCanvas", "partyAlive"))[0]);
        for (int i = 0; i < enemyCount(); i++)
            assertTrue(active(enemy(i)));
        assertFalse((Boolean) GameDriver.of(b2(), "motorActive"));
    }

    @Test
    public void statusesTickOnTheEnemiesTurns() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        tame();
        learn(0, 4);                                // 毒刃: a hit that poisons for 2 turns
        for (int i = 0; i < 3; i++)
            stats(enemy(i))[1] = stats(enemy(i))[2] = 1000;
        Object e = enemy(0);
        boolean[] poison = (boolean[]) GameDriver.of(e, "buffActive");
        int hit = damage(call(d.member(0), "getAttackPower") * 120 / 100, call(e, "getDefense"));
        skill(1);
        key(GameDriver.FIRE);                       // on the first enemy
        waitCommand();
        long end = System.currentTimeMillis() + 10000;
        while (hp(e) == 1000 && System.currentTimeMillis() < end)
            Thread.sleep(1);
        assertEquals(1000 - hit, hp(e));
        assertTrue(poison[0]);
        // the 2 turns tick down on every enemy turn (enemies 2, 1, then 0); on its own turn the
        // poisoned enemy loses 3% of its base max HP, and then the poison is gone
        assertEquals(0, runRound());
        assertFalse(poison[0]);
        assertEquals(1000 - hit - 30, hp(e));
        waitCommand();
        waitCommand();
        assertEquals(0, runRound());
        assertEquals(1000 - hit - 30, hp(e));
        assertEquals(1000, hp(enemy(1)));
    }

    @Test
    public void winGivesRewardsAndLevelUpsAndTheEnemyHidesThenRoams() throws Exception
    {
        d = GameDriver.startOnMap();
        encounter();
        tame();
        int exp = 0, money = 0, n = enemyCount();
        for (int i = 0; i < n; i++)
        {
            stats(enemy(i))[20] = 8;                // the party (level 1) is far below
            exp += call(enemy(i), "getBaseHealth");
            money += call(enemy(i), "getBaseMana");
        }
        int gold = d.gold(), drops = d.owned(82);
        int cult0 = stats(d.member(0))[24], cult1 = stats(d.member(1))[24];
        winByAttacks();
        // rewards: experience doubled by the level gap, as much 修为, money and drops
        assertEquals(2 * exp, field("expGained"));
        assertEquals(money, field("moneyGained"));
        assertEquals(gold + money, d.gold());
        assertEquals(cult0 + 2 * exp, stats(d.member(0))[24]);
        assertEquals(cult1 + 2 * exp, stats(d.member(1))[24]);
        int dropped = 0;
        for (short id : (short[]) GameDriver.of(b2(), "itemDrops"))
            if (id != -1)
            {
                assertEquals(82, id);
                dropped++;
            }
        assertEquals(drops + dropped, d.owned(82));
        // both leveled up: one screen each, before and after
        key(GameDriver.FIRE);
        assertEquals(30, d.battleState());
        int[][] before = (int[][]) GameDriver.of(b2(), "statsBefore");
        int[][] after = (int[][]) GameDriver.of(b2(), "statsAfter");
        assertEquals(1, before[0][0]);
        assertEquals(2, after[0][0]);
        assertTrue(after[0][1] > before[0][1]);
        assertEquals(2, stats(d.member(0))[20]);
        key(GameDriver.FIRE);
        assertEquals(31, d.battleState());
        assertEquals(2, after[1][0]);
        key(GameDriver.FIRE);
        d.waitState(18, 3000);
        assertEquals(5, d.scriptState());
        // 山魈 hides for 20 seconds, then roams again
        Object shan = d.actor("山魈");
        assertEquals(4, num(shan, "type"));
        assertFalse(active(shan));
        GameDriver.setOf(shan, "lastMoveTime", System.currentTimeMillis() - 19000);
        Thread.sleep(300);
        assertEquals(4, num(shan, "type"));
        GameDriver.setOf(shan, "lastMoveTime", System.currentTimeMillis() - 22000);
        Thread.sleep(300);
        assertEquals(1, num(shan, "type"));
        assertTrue(active(shan));
    }

    @Test
    public void loseShowsTheDefeatThenTheTitle() throws Exception
    {
        d = GameDriver.startOnMap();
        encounter();
        for (int i = 0; i < 2; i++)
        {
            stats(d.member(i))[1] = 1;
            stats(d.member(i))[9] -= 1000;
        }
        waitCommand();
        waitCommand();
        assertEquals(17, runRound());               // 战斗失败
        assertFalse(active(d.member(0)));
        assertFalse(active(d.member(1)));
        key(GameDriver.FIRE);
        d.waitState(4, 5000);                       // the title menu
        assertEquals(100, d.screen());
    }

    @Test
    public void fightTrackDuringTheBattleAndTheMapTrackAfter() throws Exception
    {
        d = GameDriver.startOnMap();
        assertEquals(2, ((Number) d.get("GameCanvas", "musicId")).intValue());
        encounter();
        assertEquals(3, ((Number) d.get("GameCanvas", "musicId")).intValue());
        assertEquals("/mid/fight.mid", d.get("GameCanvas", "musicPath"));
        tame();
        winByAttacks();
        key(GameDriver.FIRE);
        d.waitState(18, 3000);
        assertEquals(2, ((Number) d.get("GameCanvas", "musicId")).intValue());
        assertEquals("/mid/country.mid", d.get("GameCanvas", "musicPath"));
    }

    /**
     * The flee reads the member's stored target; after striking the third enemy that is 2, and
     * with two members slot 2 of the party is empty: the flee must still run, not hang the queue.
     */
    @Test
    public void fleeAfterStrikingTheThirdEnemy() throws Exception
    {
        d = GameDriver.startOnMap();
        scripted();
        tame();
        for (int i = 0; i < 3; i++)
            stats(enemy(i))[1] = stats(enemy(i))[2] = 100000;
        attack(2);
        waitCommand();
        assertEquals(0, runRound());
        ring(FLEE);
        key(GameDriver.FIRE);
        assertEquals(57, d.battleState());
        key(GameDriver.FIRE);
        assertEquals(51, runRound());
        key(GameDriver.FIRE);
        assertEquals(0, runRound());
    }
}
