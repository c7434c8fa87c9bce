/*
 * Drives the game through GameDriver to test the start, the title menu and its screens, pause and
 * resume, and music. Tests press keys, then poll GameCanvas and GameScreen fields by class and
 * field name until they hold an expected value or a five-second limit passes. title starts every
 * test here: it answers the music prompt and waits for state 4 and title screen 100. menu and
 * screenKey pair each press with the value it must produce, so the next press cannot land in the
 * same tick. Each test ends with stop, except the exit test, where the midlet ends itself.
 */
package com.client;

import static com.client.GameDriver.DOWN;
import static com.client.GameDriver.FIRE;
import static com.client.GameDriver.SOFT_LEFT;
import static com.client.GameDriver.SOFT_RIGHT;
import static com.client.GameDriver.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 6: the start, the title menu and its screens, pause and resume, music. */
public class StartTest
{
    /**
     * The value the player's getState must return while a track plays.
     */
    private static final int PLAYER_STARTED = 400;

    /** Starts the game and answers the music prompt; the title menu is then shown. */
    private static GameDriver title(boolean music) throws Exception
    {
        GameDriver d = GameDriver.start();
        // The left soft key answers yes to music and the right one answers no.
        d.press(music ? SOFT_LEFT : SOFT_RIGHT);
        d.waitState(4, 5000);
        d.waitScreen(100);
        // the loop reads no keys while it opens the player
        long end = System.currentTimeMillis() + 10000;
        // Gives up silently after ten seconds; tests that need the player assert on it afterwards.
        // With music off the loop never runs.
        while (music && player(d) == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return d;
    }

    private static void waitFor(GameDriver d, String cls, String field, Object value) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        // Compares text forms, so a byte field holding 1 still matches an Integer 1 passed as the
        // expected value.
        while (!String.valueOf(value).equals(String.valueOf(d.get(cls, field))))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(cls + "." + field + " = " + d.get(cls, field) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    /** One key, then waits for its effect: presses that fall into one slow tick count once. */
    private static void menu(GameDriver d, int key, int entry) throws Exception
    {
        d.press(key);
        waitFor(d, "GameCanvas", "menuIndex", entry);
    }

    private static void screenKey(GameDriver d, int key, String field, Object value) throws Exception
    {
        d.press(key);
        // Reads the scene manager once, after the press, and polls that same object's field even
        // if another screen replaces it later.
        Object screen = d.sceneManager();
        long end = System.currentTimeMillis() + 5000;
        while (!String.valueOf(value).equals(String.valueOf(GameDriver.of(screen, field))))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(field + " = " + GameDriver.of(screen, field) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    private static Object player(GameDriver d) throws Exception
    {
        Object music = d.get("GameCanvas", "music");
        // Null when music is off, because the canvas then holds no music object.
        return music == null ? null : GameDriver.of(music, "player");
    }

    @Test
    public void musicOffAtThePromptShowsTheTitleSilently() throws Exception
    {
        GameDriver d = title(false);
        assertEquals(false, d.get("GameCanvas", "musicEnabled"));
        assertNull(d.get("GameCanvas", "music"));
        // The title art must be fully loaded even though no music was opened.
        for (Object image : (Object[]) d.get("GameCanvas", "menuImages"))
            assertNotNull(image);
        d.stop();
    }

    @Test
    public void musicOnAtThePromptPlaysEveryTrack() throws Exception
    {
        GameDriver d = title(true);
        assertEquals(PLAYER_STARTED, GameDriver.callOn(player(d), "getState"));
        // Ordered by track id: id n plays /mid/<tracks[n]>.mid, so id 4 gives /mid/main.mid.
        String[] tracks = {"cave", "city", "country", "fight", "main"};
        for (int n = 0; n < tracks.length; n++)
        {
            // scripts (opcode 29) and battles pick the track
            d.call("GameCanvas", "playMusic", (byte) n);
            String path = (String) d.get("GameCanvas", "musicPath");
            assertEquals("/mid/" + tracks[n] + ".mid", path);
            assertEquals(PLAYER_STARTED, GameDriver.callOn(player(d), "getState"));
            try (InputStream in = d.cls("GameMidlet").getResourceAsStream(path))
            {
                assertNotNull(path, in);
                // The resource must parse as a real MIDI sequence, not just exist.
                assertNotNull(MidiSystem.getSequence(in));
            }
        }
        d.stop();
    }

    @Test
    public void loadListsTheSavedLabelsAndAnEmptySlotSaysSo() throws Exception
    {
        GameDriver d = title(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("灵隐村");
        out.writeUTF("12:30");
        // Record store sot0 holds slot 0: a UTF label followed by a UTF time, in the order they
        // were written above.
        RecordStore rs = RecordStore.openRecordStore("sot0", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        // the canvas reads the slot labels when it is built
        d.call("GameCanvas", "loadSaveInfo", 0);

        menu(d, DOWN, 1);
        d.press(FIRE);
        d.waitScreen(101);
        String[] names = (String[]) d.get("GameCanvas", "saveNames");
        assertEquals("灵隐村", names[0]);
        // Slot 1 has no record, so it shows its default label.
        assertEquals("存档2", names[1]);
        assertEquals("12:30", ((String[]) d.get("GameCanvas", "saveTimes"))[0]);

        screenKey(d, DOWN, "saveSlot", 1);
        d.press(FIRE);
        // Loading an empty slot raises a tip and leaves the load screen (101) up rather than
        // starting a game.
        waitFor(d, "GameScreen", "tipText", "无存档");
        assertEquals(101, d.screen());
        d.press(FIRE);
        waitFor(d, "GameScreen", "tipShown", false);
        d.press(SOFT_RIGHT);
        d.waitScreen(100);
        d.stop();
    }

    @Test
    public void musicHelpAndAboutScreensReturnToTheTitle() throws Exception
    {
        GameDriver d = title(true);
        menu(d, DOWN, 1);
        menu(d, DOWN, 2);
        d.press(FIRE);
        d.waitScreen(104);
        screenKey(d, DOWN, "choice", 1); // 关
        d.press(FIRE);
        d.waitScreen(100);
        // Turning music off also drops the music object, as the prompt's "no" does.
        assertEquals(false, d.get("GameCanvas", "musicEnabled"));
        assertNull(d.get("GameCanvas", "music"));

        menu(d, DOWN, 3);
        d.press(FIRE);
        d.waitScreen(102);
        d.press(SOFT_RIGHT);
        d.waitScreen(100);

        menu(d, DOWN, 4);
        d.press(FIRE);
        d.waitScreen(103);
        d.press(FIRE);
        d.waitScreen(100);

        // entry 5 is stepped over both ways
        menu(d, DOWN, 6);
        menu(d, UP, 4);
        d.stop();
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        GameDriver d = title(true);
        menu(d, UP, 6); // wraps from entry 0
        d.press(FIRE);
        // The game thread must end by itself within five seconds once exit is chosen.
        Thread thread = (Thread) d.get("GameCanvas", "gameThread");
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(d.get("GameMidlet", "instance"));
        // The emulator no longer reports this game as the current midlet.
        assertNotSame(d.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseShowsThePauseScreenAndFireResumesWithMusic() throws Exception
    {
        GameDriver d = title(true);
        // Each step waits for its own entry so that no press is lost in a slow tick.
        for (int entry = 1; entry <= 3; entry++)
            menu(d, DOWN, entry);
        d.press(FIRE);
        d.waitScreen(102);
        d.call("GameCanvas", "playMusic", (byte) 4);

        MIDletBridge.getMIDletAccess((MIDlet) d.midlet).pauseApp();
        // Pausing switches to the pause state 70 and releases the music.
        assertEquals(70, d.state());
        assertNull(d.get("GameCanvas", "music"));
        GameDriver.callOn(d.canvas, "hideNotify"); // a second hide event
        // A repeated hide must leave the pause state as it was.
        assertEquals(70, d.state());

        d.press(FIRE);
        d.waitState(4, 5000);
        assertEquals(102, d.screen());
        // Resuming restarts the track that was playing before the pause, id 4.
        assertEquals((byte) 4, d.get("GameCanvas", "musicId"));
        assertEquals(PLAYER_STARTED, GameDriver.callOn(player(d), "getState"));
        d.stop();
    }
}
