/*
 * Drives the game in the emulator to each paid product's purchase screen and checks that a refused
 * SMS payment leaves the game as it was. A further case shows that a record written into RMS
 * beforehand lets the product's script play. Each test starts a GameDriver and reaches the trigger
 * by keys, with reflection used to place the hero. It then calls refuse, which walks
 * PurchaseCanvas through state 1, then state 2 with subState 0, 1 and 3, and returns it. Keys for
 * the purchase screen go through key(), which uses the emulator's DisplayAccess, so they reach
 * whichever screen is current. After cancelling, waitGameShown or backFromPause waits for the game
 * canvas to be current again before the game's state is checked.
 */
package com.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Issue 12: the five products of Billing.purchase. Each is reached by keys as a player would,
 * the purchase screen (unnamed.PurchaseCanvas) is driven through the emulator's key path, the SMS
 * stand-in refuses, and the product's effect does not happen. One test marks product 0 paid in
 * RMS sjsmz (test code only) to show the paid branch.
 */
public class PurchaseTest
{
    /**
     * welcomeShown searches GameCanvas.dialogLines for this text to tell whether the locked script
     * has played.
     */
    private static final String WELCOME = "欢迎来到灵隐村。"; // the line of the locked /m_lingyincun.s

    @Test
    public void storyUnlockRefusedGoesToTitleAndTheLockedScriptDoesNotPlay() throws Exception
    {
        GameDriver d = GameDriver.startOnMap();
        toGuard(d);

        // refuse has already asserted that result is still 0 and that PurchaseCanvas is still
        // current after the failure.
        Object pc = refuse(d, 0);
        key(d, GameDriver.SOFT_RIGHT); // 退出
        waitGameShown(d);
        // After 退出 the canvas must reach state 4 within 5 s, and screen 100 is then checked as the
        // title menu.
        d.waitState(4, 5000);
        assertEquals("back on the title menu", 100, d.screen());

        // The title does not run the loaded script; a new game runs start.s, not the locked one.
        for (int i = 0; i < 10; i++)
        {
            assertFalse("locked script plays", welcomeShown(d));
            Thread.sleep(50);
        }
        d.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 20000;
        // The loop ends only when the new game's place name is shown and the canvas is in state
        // 10. Every pass fails if the locked line appears, and the whole wait is bounded at 20 s.
        while (!"灵隐溪".equals(d.get("GameCanvas", "placeName")) || d.state() != 10)
        {
            assertFalse("locked script plays", welcomeShown(d));
            assertTrue("the new game did not start", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertFalse(welcomeShown(d));
        assertNotEquals("/m_lingyincun.s", d.get("InputState", "scriptName"));
        // refuse saw result 0 before the cancel key, so the 2 read here is set by 退出.
        assertEquals(2, GameDriver.num(pc, "result"));
        d.stop();
    }

    @Test
    public void storyUnlockPaidInRmsPlaysTheScript() throws Exception
    {
        GameDriver d = GameDriver.start();
        // The paid record is written before a new game is started, so it is already in the store
        // when the guard triggers the purchase.
        markPaid(d, 0);
        d.newGameToMap();
        toGuard(d);
        long end = System.currentTimeMillis() + 10000;
        // Every pass asserts that GameCanvas is still current, so a purchase screen fails the test
        // at once. Fire is pressed in state 10 to step through the dialog until the welcome line
        // shows.
        while (!welcomeShown(d))
        {
            assertEquals("no purchase screen for a paid product", "com.client.GameCanvas", current(d).getClass().getName());
            if (d.state() == 10)
                d.press(GameDriver.FIRE);
            assertTrue("the unlocked script did not play", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(10, d.state());
        assertEquals("/m_lingyincun.s", d.get("InputState", "scriptName"));
        d.stop();
    }

    @Test
    public void specialCommandRefusedKeepsTheEnemiesAndTheMenu() throws Exception
    {
        GameDriver d = GameDriver.startOnMap();
        Object hero = d.hero();
        // posX is in pixels at 16 per tile, so 18 * 16 = 288.
        GameDriver.setOf(hero, "posX", 18 * 16); // two tiles left of 武师 (20,5)
        walkInto(d, GameDriver.RIGHT, "武师");
        d.press(GameDriver.FIRE);
        Object battle = GameDriver.of(d.canvas, "turnBattle");
        long end = System.currentTimeMillis() + 20000;
        // Fire is pressed through dialog (state 10) and battle state 0 until the battle reaches
        // state 15 with the command menu open (battleState 1).
        while (!(d.state() == 15 && d.battleState() == 1))
        {
            if (d.state() == 10 || d.state() == 15 && d.battleState() == 0)
                d.press(GameDriver.FIRE);
            assertTrue("no command menu", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Object[] enemies = (Object[]) GameDriver.of(battle, "enemies");
        // Each enemy's stats[1] is kept so that the checks after the refusal can show no damage
        // was dealt.
        int[] hp = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++)
            hp[i] = ((int[]) GameDriver.of(enemies[i], "stats"))[1];
        // One DOWN from the first command must land on phase 6, the special command, which fire
        // then selects.
        d.press(GameDriver.DOWN);
        assertEquals("special command", 6, GameDriver.num(battle, "phase"));
        d.press(GameDriver.FIRE);

        refuse(d, 1);
        key(d, GameDriver.SOFT_RIGHT);
        waitGameShown(d);
        // The game comes back in state 70; fire returns it to battle state 15.
        d.waitState(70, 5000);
        d.press(GameDriver.FIRE);
        d.waitState(15, 5000);
        // The 500 ms pause gives any queued battle action time to run before the checks that
        // nothing happened.
        Thread.sleep(500);
        assertEquals("the menu stays open", 1, d.battleState());
        assertEquals(6, GameDriver.num(battle, "phase"));
        assertNotEquals(6, ((int[]) GameDriver.of(battle, "playerCommand"))[0]);
        for (int i = 0; i < enemies.length; i++)
        {
            assertTrue("enemy " + i + " killed", (Boolean) GameDriver.of(enemies[i], "active"));
            assertEquals(hp[i], ((int[]) GameDriver.of(enemies[i], "stats"))[1]);
        }
        assertEquals("com.client.GameCanvas", current(d).getClass().getName());
        d.stop();
    }

    @Test
    public void equipmentTopLevelRefusedKeepsTheLevel() throws Exception
    {
        GameDriver d = GameDriver.startOnMap();
        openMenuEntry(d, 1);
        d.waitScreen(2);
        d.press(GameDriver.FIRE); // slot 0: the upgrade dialog
        d.waitScreen(11);
        Object member = d.member(0);
        // equipment[0] is read after the dialog opens and compared after the cancel.
        short before = ((short[]) GameDriver.of(member, "equipment"))[0];
        d.press('0');

        refuse(d, 2);
        key(d, GameDriver.SOFT_RIGHT);
        backFromPause(d);
        d.waitScreen(2);
        assertEquals(before, ((short[]) GameDriver.of(member, "equipment"))[0]);
        d.stop();
    }

    @Test
    public void skillLevelFiveRefusedKeepsTheLevel() throws Exception
    {
        GameDriver d = GameDriver.startOnMap();
        openMenuEntry(d, 2);
        d.waitScreen(8);
        d.press(GameDriver.FIRE); // the hero
        d.waitScreen(3);
        d.press(GameDriver.RIGHT); // the upgrade list
        d.waitScreen(31);
        d.press(GameDriver.FIRE);
        d.waitScreen(33);
        Object member = d.member(0);
        short before = ((short[][]) GameDriver.of(member, "slots"))[0][1];
        // The level must be below 5 for the level-five product to be the one offered.
        assertTrue(before < 5);
        d.press('0');

        refuse(d, 3);
        key(d, GameDriver.SOFT_RIGHT);
        backFromPause(d);
        d.waitScreen(31);
        assertEquals(before, ((short[][]) GameDriver.of(member, "slots"))[0][1]);
        d.stop();
    }

    @Test
    public void moneyRefusedAfterARetryKeepsTheMoney() throws Exception
    {
        GameDriver d = GameDriver.startOnMap();
        openMenuEntry(d, 3);
        d.waitScreen(4);
        int gold = d.gold();
        d.press('0');

        Object pc = refuse(d, 4);
        key(d, GameDriver.SOFT_LEFT); // 继续: back to the confirmation, sent again, refused again
        // Retry returns to subState 0 with the confirmation text, and a second SOFT_LEFT sends
        // again.
        assertEquals(0, GameDriver.num(pc, "subState"));
        assertTrue(String.join("", lines(pc)).startsWith("尊敬的用户"));
        key(d, GameDriver.SOFT_LEFT);
        waitFailure(pc);
        key(d, GameDriver.SOFT_RIGHT);
        backFromPause(d);
        d.waitScreen(4);
        assertEquals(gold, d.gold());
        d.stop();
    }

    // ---- helpers -------------------------------------------------------------------------

    /** From the first map through the trigger of (15,15) to 守卫 on lingyindong, then talk. */
    private static void toGuard(GameDriver d) throws Exception
    {
        // Placing the hero at tile (15,14) and holding DOWN for 400 ms walks it onto the trigger
        // at (15,15).
        Object hero = d.hero();
        GameDriver.setOf(hero, "posX", 15 * 16);
        GameDriver.setOf(hero, "posY", 14 * 16);
        d.hold(GameDriver.DOWN, 400);
        // The wait ends on the second map's name together with canvas state 18 and scriptState 5.
        GameDriver.waitUntil("the second map", 20000,
                () -> "灵隐洞".equals(d.get("GameCanvas", "placeName")) && d.state() == 18 && d.scriptState() == 5);
        walkInto(d, GameDriver.RIGHT, "守卫");
        d.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (d.state() != 10)
        {
            assertTrue("守卫 does not talk", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Fire shows the whole line, then ends it; opcode 5 /m_lingyincun.s follows.
        while (d.state() == 10 && "/npc_gate.s".equals(d.get("InputState", "scriptName")))
        {
            assertTrue("the guard's line does not end", System.currentTimeMillis() < end);
            d.press(GameDriver.FIRE);
        }
    }

    /** Holds a direction until the hero is blocked by the named NPC. */
    private static void walkInto(GameDriver d, int dir, String npc) throws Exception
    {
        // keyPressed is invoked on the canvas directly and released only in the finally block, so
        // the direction stays held while the wait runs and is released even when the wait times
        // out.
        GameDriver.callOn(d.canvas, "keyPressed", dir);
        try
        {
            GameDriver.waitUntil("the hero to reach " + npc, 10000, () -> npc.equals(GameDriver.of(d.canvas, "blockingNpcName")));
        } finally
        {
            GameDriver.callOn(d.canvas, "keyReleased", dir);
            Thread.sleep(100);
        }
    }

    /** Left soft on the map opens the menu; right moves to the entry, fire opens it. */
    private static void openMenuEntry(GameDriver d, int entry) throws Exception
    {
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(6, 5000);
        d.waitScreen(0);
        d.waitMenuReady();
        // waitMenuReady is awaited after each RIGHT before the next press. For example, entry 3
        // takes three presses, and menuIndex must then read 3.
        for (int i = 0; i < entry; i++)
        {
            d.press(GameDriver.RIGHT);
            d.waitMenuReady();
        }
        assertEquals(entry, ((Number) d.get("GameScreen", "menuIndex")).intValue());
        d.press(GameDriver.FIRE);
    }

    /**
     * On the purchase screen of a product: its text, 是 to the SMS confirmation, 是 to "sending",
     * then the stand-in refuses and the failure screen (继续 retry / 退出 cancel) shows.
     */
    private static Object refuse(GameDriver d, int product) throws Exception
    {
        Object pc = waitPurchaseCanvas(d);
        assertEquals(1, GameDriver.num(pc, "state"));
        // The shown lines joined together must equal purchaseTexts[product] from the text table,
        // which ties each test to its product number.
        String text = ((String[]) d.get("unnamed.TextTable", "purchaseTexts"))[product];
        assertEquals("product text", text, String.join("", lines(pc)));
        key(d, GameDriver.SOFT_LEFT);
        assertEquals(2, GameDriver.num(pc, "state"));
        assertEquals(0, GameDriver.num(pc, "subState"));
        // One SOFT_LEFT takes the screen from state 1 to state 2 at subState 0, and a second one
        // sets subState 1 while sending.
        assertTrue(String.join("", lines(pc)).startsWith("尊敬的用户，点击下一步"));
        key(d, GameDriver.SOFT_LEFT);
        assertEquals("sending", 1, GameDriver.num(pc, "subState"));
        waitFailure(pc);
        assertEquals("still unpaid", 0, GameDriver.num(pc, "result"));
        // The failure screen is still a PurchaseCanvas, so the game is not shown until 退出 is
        // pressed.
        assertEquals(pc, current(d));
        return pc;
    }

    private static void waitFailure(Object pc) throws Exception
    {
        // drawSending sets subState 3, then the lines
        GameDriver.waitUntil("the failure screen", 10000, () -> GameDriver.num(pc, "subState") == 3
                && String.join("", lines(pc)).startsWith("用户您好！此手机号码暂时无法完成通信账户支付"));
        // On the failure screen the yes and no keys carry 继续 and 退出, which the tests use as retry
        // and cancel.
        assertEquals("继续", GameDriver.of(pc, "yesLabel"));
        assertEquals("退出", GameDriver.of(pc, "noLabel"));
    }

    /** The game returns on the pause screen (hideNotify); fire resumes the screen left. */
    private static void backFromPause(GameDriver d) throws Exception
    {
        waitGameShown(d);
        d.waitState(70, 5000);
        d.press(GameDriver.FIRE);
        d.waitState(6, 5000);
    }

    private static Object current(GameDriver d)
    {
        // Returns the Displayable the emulator currently shows, whether the game canvas or the
        // purchase screen.
        return MIDletBridge.getMIDletAccess((MIDlet) d.midlet).getDisplayAccess().getCurrent();
    }

    private static Object waitPurchaseCanvas(GameDriver d) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        // The screen class is matched by its full name, polling every 20 ms for up to 10 s.
        while (!current(d).getClass().getName().equals("unnamed.PurchaseCanvas"))
        {
            assertTrue("no purchase screen, canvas state " + d.state(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return current(d);
    }

    private static void waitGameShown(GameDriver d) throws Exception
    {
        // Compared by identity with the driver's canvas, not by class.
        GameDriver.waitUntil("the game to be shown again", 5000, () -> current(d) == d.canvas);
    }

    /** A key through the emulator's key path, to whatever screen is shown. */
    private static void key(GameDriver d, int code) throws Exception
    {
        DisplayAccess da = MIDletBridge.getMIDletAccess((MIDlet) d.midlet).getDisplayAccess();
        // The key is held for 100 ms, then released, followed by a 200 ms pause before callers
        // read the screen's fields.
        da.keyPressed(code);
        Thread.sleep(100);
        da.keyReleased(code);
        Thread.sleep(200);
    }

    private static String[] lines(Object pc) throws Exception
    {
        return (String[]) GameDriver.of(pc, "lines");
    }

    private static boolean welcomeShown(GameDriver d) throws Exception
    {
        String[] lines = (String[]) d.get("GameCanvas", "dialogLines");
        return lines != null && String.join("", lines).contains(WELCOME);
    }

    /** Test code only: the record PurchaseCanvas keeps in RMS sjsmz (10 ints), product set to 1. */
    private static void markPaid(GameDriver d, int product) throws Exception
    {
        // DataOutputStream writes each int as 4 big-endian bytes, so the record is 40 bytes. For
        // product 0 the ints are 1 followed by nine 0s.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 10; i++)
            out.writeInt(i == product ? 1 : 0);
        byte[] record = bytes.toByteArray();
        // The true argument makes MIDP create the store sjsmz if it does not exist. addRecord then
        // appends the record, and the store is closed.
        Object store = d.call("javax.microedition.rms.RecordStore", "openRecordStore", "sjsmz", true);
        GameDriver.callOn(store, "addRecord", record, 0, record.length);
        GameDriver.callOn(store, "closeRecordStore");
    }
}
