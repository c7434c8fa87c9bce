package com.client;

import static com.client.GameDriver.waitUntil;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Story battles (BattleScreen), started by the 侠客 on the first map through his script
 * (/npc_story.s: opcode '!' with the battle type) and played by keys to the end.
 */
public class StoryBattleTest
{
    static int bs(GameDriver d) throws Exception
    {
        return ((Number) d.get("BattleScreen", "state")).intValue();
    }

    static int step(GameDriver d) throws Exception
    {
        return GameDriver.num(d.get("GameCanvas", "battle"), "step");
    }

    static boolean inBattle(GameDriver d) throws Exception
    {
        return (Boolean) d.get("GameCanvas", "battleActive");
    }

    /** Stands left of the 侠客 (tile 17,8), faces him and talks; his line is shown. */
    static void talkToKnight(final GameDriver d) throws Exception
    {
        Object hero = d.hero();
        GameDriver.setOf(hero, "posX", 256);
        GameDriver.setOf(hero, "posY", 128);
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        d.waitState(10, 5000);
        assertEquals("侠客", d.get("GameCanvas", "talkText"));
    }

    /**
     * Waits for a dialog line, checks its speaker and face, and reads it to its end (the next
     * line may already be up when the press returns).
     */
    static void line(final GameDriver d, String speaker, boolean face) throws Exception
    {
        d.waitState(10, 20000);
        assertEquals(speaker, d.get("GameCanvas", "talkText"));
        assertEquals(speaker + " face", face, d.get("GameCanvas", "dialogFace") != null);
        Object text = d.get("GameCanvas", "dialogLines");
        for (int i = 0; i < 20 && d.state() == 10 && d.get("GameCanvas", "dialogLines") == text; i++)
            d.press(GameDriver.FIRE);
        assertTrue("the line did not close", d.state() != 10 || d.get("GameCanvas", "dialogLines") != text);
    }

    static void waitBs(final GameDriver d, final int state) throws Exception
    {
        waitUntil("battle state " + state, 20000, () -> d.state() == 60 && bs(d) == state);
    }

    /** Traces of exceptions that broke off a game tick (not the loader's missing-art traces). */
    static String tickFaults(String err)
    {
        StringBuilder out = new StringBuilder();
        for (String trace : err.split("\n(?=\\S)"))
            if (trace.contains("GameCanvas.updateGame") && !trace.contains("loadObfuscatedImage"))
                out.append(trace).append('\n');
        return out.toString();
    }

    /** The tutorial battle: skill, a wrong pick and its prompt, attack, the scripted turns. */
    @Test
    public void storyBattleType1PlaysToItsEnd() throws Exception
    {
        final GameDriver d = GameDriver.startOnMap();
        talkToKnight(d);
        for (int i = 0; i < 20 && d.state() == 10 && !inBattle(d); i++)
            d.press(GameDriver.FIRE);
        waitUntil("the battle", 20000, () -> inBattle(d));
        assertEquals(1, GameDriver.of(d.get("GameCanvas", "battle"), "battleType"));
        assertEquals("script waits", 4, d.scriptState());

        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try
        {
            line(d, "华暮雪", true);
            line(d, "华暮雪", true);
            line(d, "华暮雪", true);
            waitBs(d, 11);
            assertEquals(3, step(d));
            d.press(GameDriver.FIRE); // player 0 acts
            waitBs(d, 7);
            d.press(GameDriver.FIRE); // attack, not the skill the tutorial asks for
            line(d, "华暮雪", true); // prompt
            waitBs(d, 11);
            assertEquals("the prompt goes back to step 3", 3, step(d));
            d.press(GameDriver.FIRE);
            waitBs(d, 7);
            d.press(GameDriver.UP); // skill
            d.press(GameDriver.FIRE);
            waitBs(d, 8);
            d.press(GameDriver.FIRE); // the skill in the panel
            line(d, "华暮雪", true);
            waitBs(d, 11);
            assertEquals(4, step(d));
            d.press(GameDriver.FIRE);
            waitBs(d, 7);
            d.press(GameDriver.DOWN); // attack
            d.press(GameDriver.FIRE);
            waitBs(d, 5);
            d.press(GameDriver.FIRE); // the enemy
            line(d, "华暮雪", true);
            Object battle = d.get("GameCanvas", "battle");
            assertEquals("enemy, player 1 and player 0 have acted", 3, GameDriver.of(battle, "turnCount"));
            waitUntil("the map", 20000, () -> d.state() == 18 && !inBattle(d));
            waitUntil("the script to go on", 20000, () -> d.scriptState() == 5);
        } finally
        {
            System.setErr(old);
        }
        System.err.print(err);
        assertEquals("", tickFaults(err.toString()));
        assertEquals("the script went on after the battle", 1, d.variable("story"));
        assertNotNull("map reloaded", GameDriver.of(GameDriver.of(d.canvas, "map"), "tileData"));
        d.stop();
    }

    /** The 女娲 battle: the skill starts the scripted attack, then the last line ends it. */
    @Test
    public void storyBattleType2PlaysToItsEnd() throws Exception
    {
        final GameDriver d = GameDriver.startOnMap();
        d.setVariable("story", 1); // the 侠客's second fight
        talkToKnight(d);
        for (int k = 0; k < 20 && d.state() == 10 && !inBattle(d); k++)
            d.press(GameDriver.FIRE);
        waitUntil("the battle", 20000, () -> inBattle(d));
        final Object battle = d.get("GameCanvas", "battle");
        assertEquals(2, GameDriver.of(battle, "battleType"));
        line(d, "女娲", false);
        line(d, "女娲", false);
        waitBs(d, 11);
        d.press(GameDriver.FIRE); // player 0 acts
        waitBs(d, 7);
        d.press(GameDriver.UP); // skill
        d.press(GameDriver.FIRE);
        waitBs(d, 8);
        d.press(GameDriver.FIRE);
        waitUntil("the scripted attack", 20000, () -> bs(d) == 2 || step(d) == 7);
        line(d, "白若飞", true);
        waitUntil("the map", 20000, () -> d.state() == 18 && !inBattle(d));
        waitUntil("the script to go on", 20000, () -> d.scriptState() == 5);
        assertEquals("the script went on after the battle", 0, d.variable("story"));
        d.stop();
    }
}
