package com.client;

import static com.client.GameDriver.num;
import static com.client.GameDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 7: a new game on the two small maps (lingyinxi.m, lingyindong.m: 30x30 tiles of 16 px, a
 * wall on row 10 from column 3 to 12, a trigger on tile (15,15)), played with keys. The hero
 * starts on tile (5,5); 村民 stands on (8,5), 路人 on (5,8), 商人 on (10,8), the roaming 山魈 on
 * (22,22).
 */
public class WorldTest
{
    /** The map takes keys: no script runs and no key release is pending (it clears the press). */
    private static void ready(GameDriver d) throws Exception
    {
        waitUntil("the map to take keys", 5000, () -> d.state() == 18 && d.scriptState() == 5
                && !((Boolean) d.get("GameCanvas", "keyReleasedFlag")));
    }

    /**
     * Holds a direction key until the hero's coordinate reaches target, the hero stops (blocked) or
     * the map is left. Returns the coordinate reached.
     */
    private static int walk(GameDriver d, int key, int target) throws Exception
    {
        String axis = key == GameDriver.LEFT || key == GameDriver.RIGHT ? "posX" : "posY";
        ready(d);
        GameDriver.callOn(d.canvas, "keyPressed", key);
        int last = num(d.hero(), axis);
        long moved = System.currentTimeMillis();
        while (num(d.hero(), axis) != target && d.state() == 18 && System.currentTimeMillis() - moved < 1500)
        {
            Thread.sleep(10);
            if (num(d.hero(), axis) != last)
            {
                last = num(d.hero(), axis);
                moved = System.currentTimeMillis();
            }
        }
        GameDriver.callOn(d.canvas, "keyReleased", key);
        Thread.sleep(150);
        return num(d.hero(), axis);
    }

    /** Presses fire until the dialog leaves its page (lineIndex moves on) or closes. */
    private static void nextPage(GameDriver d) throws Exception
    {
        int line = ((Number) d.get("GameCanvas", "lineIndex")).intValue();
        for (int i = 0; i < 4 && d.state() == 10 && ((Number) d.get("GameCanvas", "lineIndex")).intValue() == line; i++)
            d.press(GameDriver.FIRE);
    }

    private static void closeDialog(GameDriver d) throws Exception
    {
        for (int i = 0; i < 10 && d.state() == 10; i++)
            nextPage(d);
        assertFalse("the dialog closes", d.state() == 10);
    }

    /** Music off, "new game" on the title menu, the intro dialog read to its end. */
    private static GameDriver newGame() throws Exception
    {
        GameDriver d = GameDriver.start();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.press(GameDriver.FIRE);
        d.waitState(10, 15000);
        closeDialog(d);
        ready(d);
        return d;
    }

    @Test
    public void newGameShowsTheLoadingScreenThenTheMapWithTheHero() throws Exception
    {
        GameDriver d = GameDriver.start();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.press(GameDriver.FIRE);
        d.waitState(5, 5000);
        waitUntil("the place name on the loading screen", 5000, () -> "灵隐溪".equals(d.get("GameCanvas", "placeName")));
        assertEquals(5, d.state());

        d.waitState(18, 10000);
        assertEquals("/action/lingyinxi.m", d.get("GameCanvas", "currentMapName"));
        Object hero = d.hero();
        assertTrue((Boolean) GameDriver.of(hero, "active"));
        assertEquals(80, num(hero, "posX"));
        assertEquals(80, num(hero, "posY"));
        assertTrue("the place name banner shows", ((Number) d.get("GameCanvas", "placeNameTimer")).intValue() < 3000);

        // the level's intro, once: 华暮雪 joins and says so
        d.waitState(10, 5000);
        assertEquals("华暮雪", d.get("GameCanvas", "talkText"));
        closeDialog(d);
        ready(d);
        assertEquals(2, ((java.util.Vector<?>) d.get("GameCanvas", "heroes")).size());
        d.stop();
    }

    @Test
    public void directionKeysWalkUntilNpcsAndBlockedTilesStopTheHeroAndTheCameraFollows() throws Exception
    {
        GameDriver d = newGame();
        // right along row 5 into 村民 on (8,5)
        assertEquals(110, walk(d, GameDriver.RIGHT, 200));
        assertEquals("村民", d.get("GameCanvas", "blockingNpcName"));
        assertEquals(0, ((Number) d.get("GameCanvas", "scrollX")).intValue());
        // down to the wall on row 10 (y 160): the hero's feet stop above it
        assertEquals(135, walk(d, GameDriver.DOWN, 300));
        // right under the camera's centre line until 商人 on (10,8): the view scrolls with the hero
        int x = walk(d, GameDriver.RIGHT, 300);
        assertEquals(140, x);
        assertEquals(-(x + 8 - 120), ((Number) d.get("GameCanvas", "scrollX")).intValue());
        assertEquals(0, ((Number) d.get("GameCanvas", "scrollY")).intValue());
        d.stop();
    }

    @Test
    public void fireOnAnNpcRunsItsScriptAndASecondTalkSaysSomethingElse() throws Exception
    {
        GameDriver d = newGame();
        walk(d, GameDriver.RIGHT, 200);
        ready(d);
        d.press(GameDriver.FIRE);
        d.waitState(10, 3000);
        assertEquals("村民", d.get("GameCanvas", "talkText"));
        assertEquals("the villager turns to the hero", 2, num(d.actor("村民"), "dir"));
        Object face = d.get("GameCanvas", "dialogFace");
        assertNotNull("the speaker's face (faceSpr.tbd row 3)", face);
        assertNotNull(GameDriver.of(face, "anim"));
        String[] lines = (String[]) d.get("GameCanvas", "dialogLines");
        assertEquals(3, lines.length);
        assertEquals("你好，旅行者！", lines[0]);
        nextPage(d);
        assertEquals(10, d.state());
        assertEquals(2, ((Number) d.get("GameCanvas", "lineIndex")).intValue());
        nextPage(d);
        // then the message panel, closed by a key
        d.waitState(11, 3000);
        assertEquals("村民向你点了点头。", ((String[]) d.get("GameCanvas", "panelOptions"))[0]);
        d.press(GameDriver.FIRE);
        ready(d);
        d.press(GameDriver.FIRE);
        d.waitState(10, 3000);
        assertEquals("又见面了，路上小心。", d.dialogLine());
        closeDialog(d);
        assertEquals(18, d.state());
        d.stop();
    }

    @Test
    public void aTriggerTileLoadsTheOtherMapAndItsTriggerLeadsBack() throws Exception
    {
        GameDriver d = newGame();
        String[][] maps = {{"灵隐洞", "/action/lingyindong.m"}, {"灵隐溪", "/action/lingyinxi.m"}};
        for (String[] map : maps)
        {
            // up to row 1, right to column 15/16, down to row 15, then left onto tile (15,15)
            walk(d, GameDriver.UP, 0);
            walk(d, GameDriver.RIGHT, 250);
            walk(d, GameDriver.DOWN, 230);
            walk(d, GameDriver.LEFT, 0);
            d.waitState(5, 3000);
            waitUntil("the place name " + map[0], 3000, () -> map[0].equals(d.get("GameCanvas", "placeName")));
            ready(d);
            assertEquals(map[1], d.get("GameCanvas", "currentMapName"));
            assertEquals(80, num(d.hero(), "posX"));
            assertEquals(80, num(d.hero(), "posY"));
        }
        // back on the first map its level script ran again, but not the intro behind `intro`
        Thread.sleep(500);
        assertEquals(18, d.state());
        assertEquals(2, ((java.util.Vector<?>) d.get("GameCanvas", "heroes")).size());
        d.stop();
    }

    @Test
    public void aScriptShowsAnEmoteBubbleAndPansTheCamera() throws Exception
    {
        GameDriver d = newGame();
        // down into 路人 on (5,8)
        assertEquals(100, walk(d, GameDriver.DOWN, 300));
        assertEquals("路人", d.get("GameCanvas", "blockingNpcName"));
        ready(d);
        d.press(GameDriver.FIRE);
        waitUntil("the emote bubble", 3000, () -> d.state() == 19 && d.get("GameCanvas", "activeBubble") != null);
        assertEquals(38, num(d.get("GameCanvas", "activeBubble"), "spriteId"));
        // the pan: 64 px right and back, 4 px a tick
        d.waitState(23, 5000);
        waitUntil("the camera to pan right", 5000, () -> ((Number) d.get("GameCanvas", "scrollX")).intValue() == -64);
        waitUntil("the camera to pan back", 5000, () -> ((Number) d.get("GameCanvas", "scrollX")).intValue() == 0);
        d.waitState(10, 5000);
        assertEquals("路人", d.get("GameCanvas", "talkText"));
        assertNull("face -1: no face", d.get("GameCanvas", "dialogFace"));
        closeDialog(d);
        ready(d);
        assertTrue("路人 shows again after the bubble", (Boolean) GameDriver.of(d.actor("路人"), "active"));
        d.stop();
    }

    @Test
    public void keyZeroOpensTheFlyPromptAndFlyingCosts5000() throws Exception
    {
        GameDriver d = newGame();
        assertEquals(100, d.gold());
        ready(d);
        d.press('0');
        d.waitState(30, 3000);
        d.press(GameDriver.FIRE);
        d.waitState(11, 3000);
        assertEquals("金钱不足,无法开启飞行模式", ((String[]) d.get("GameCanvas", "panelOptions"))[0]);
        assertFalse((Boolean) d.get("GameCanvas", "flying"));
        ready(d);

        d.call("EquipFormula", "setGold", 5000);
        ready(d);
        d.press('0');
        d.waitState(30, 3000);
        d.press(GameDriver.FIRE);
        d.waitState(18, 3000);
        assertTrue((Boolean) d.get("GameCanvas", "flying"));
        assertEquals(0, d.gold());

        // flying passes over 路人 and onto the wall, where the hero cannot land
        int y = walk(d, GameDriver.DOWN, 160);
        assertTrue("over the wall's row (y 160..175)", y >= 160 && y < 176);
        ready(d);
        d.press('0');
        d.waitState(11, 3000);
        assertEquals("无法降落", ((String[]) d.get("GameCanvas", "panelOptions"))[0]);
        d.press(GameDriver.FIRE);
        assertTrue((Boolean) d.get("GameCanvas", "flying"));
        // past the wall the hero lands, and key 0 takes off again without paying
        walk(d, GameDriver.DOWN, 200);
        ready(d);
        d.press('0');
        assertFalse((Boolean) d.get("GameCanvas", "flying"));
        ready(d);
        d.press('0');
        assertTrue((Boolean) d.get("GameCanvas", "flying"));
        assertEquals(18, d.state());
        d.stop();
    }

    @Test
    public void scriptArithmeticByZeroLeavesTheValueAndGoesOn() throws Exception
    {
        GameDriver d = GameDriver.startOnMap();
        ready(d);
        java.util.Vector<Object> lines = (java.util.Vector<Object>) d.get("InputState", "lines");
        lines.addElement("\u0003v6 = 7 % 0");
        lines.addElement("\u0003v7 = 7 % 4");
        GameDriver.setOf(d.get("GameCanvas", "scriptRunner"), "pc", 0);
        d.set("InputState", "state", 3);
        waitUntil("the script to end", 3000, () -> d.scriptState() == 5);
        assertEquals(0, d.variable("v6"));
        assertEquals(3, d.variable("v7"));
        d.stop();
    }

    @Test
    public void aBlockedActorTurnsToARandomOtherDirection() throws Exception
    {
        GameDriver d = GameDriver.startOnMap();
        Object hero = d.hero();
        java.util.Set<Integer> turns = new java.util.HashSet<>();
        for (int i = 0; i < 20; i++)
        {
            GameDriver.callOn(hero, "setDirection", 1); // down
            d.call("GameCanvas", "randomizeDirection", hero, 1); // what a blocked actor does
            turns.add(num(hero, "dir"));
        }
        assertFalse(turns.contains(1));
        assertTrue("not always up: " + turns, turns.size() > 1);
        d.stop();
    }

    @Test
    public void aRoamingEnemyWalksToTheHeroAndRunsItsScript() throws Exception
    {
        GameDriver d = newGame();
        Object enemy = d.actor("山魈");
        walk(d, GameDriver.UP, 0);
        walk(d, GameDriver.RIGHT, 340);
        walk(d, GameDriver.DOWN, 250);
        // Step into its roaming range (y 304..424 for the hero's feet, y 280 and on) while it is
        // too far down to be met on the way: it moves 5 px a tick, so in the 6 steps and a tick or
        // two of slack it stays below the hero's feet (y 304). It sees the hero from y 332 up.
        waitUntil("the enemy to roam low", 60000, () -> num(enemy, "posY") >= 345);
        int y = walk(d, GameDriver.DOWN, 280);
        int x = num(d.hero(), "posX");
        assertEquals(18, d.state());
        waitUntil("the enemy's script", 120000, () -> "/enemy.s".equals(d.get("InputState", "scriptName")));
        assertTrue((Boolean) d.get("GameCanvas", "engagedNpc"));
        assertEquals("山魈", d.get("GameCanvas", "engagedNpcName"));
        assertEquals("the hero stood still", x, num(d.hero(), "posX"));
        assertEquals("the hero stood still", y, num(d.hero(), "posY"));
        assertTrue("the enemy is a step from the hero", (Boolean) GameDriver.callOn(enemy, "overlaps", x - 5, y - 5, 16 + 10, 24 + 10));
        d.waitState(10, 3000);
        assertEquals("山魈", d.get("GameCanvas", "talkText"));
        // the battle that follows the script is another issue's
        d.stop();
    }
}
