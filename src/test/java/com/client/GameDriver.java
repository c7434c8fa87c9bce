package com.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode and drives GameCanvas with key codes. The
 * MIDlet's classes live in MicroEmulator's own class loader, so everything is reached by
 * reflection through that loader.
 */
public class GameDriver
{
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4;

    public final Object midlet;
    public Object canvas;
    private final ClassLoader loader;

    private GameDriver(Object midlet)
    {
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
    }

    /** Starts a fresh game (new class loader, so new statics), with RMS in memory. */
    public static GameDriver start() throws Exception
    {
        return start("--resizableDevice", "240", "320", "--rms", "memory");
    }

    /** Starts a fresh game with these MicroEmulator options (before --appclasspath). */
    public static GameDriver start(String... options) throws Exception
    {
        Object old = MIDletBridge.getCurrentMIDlet();
        String[] args = Arrays.copyOf(options, options.length + 3);
        args[options.length] = "--appclasspath";
        args[options.length + 1] = "target/classes";
        args[options.length + 2] = "com.client.GameMidlet";
        Headless.main(args);
        for (int i = 0; i < 200; i++)
        {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("com.client.GameMidlet"))
            {
                GameDriver d = new GameDriver(m);
                while (d.canvas == null)
                {
                    Thread.sleep(20);
                    d.canvas = d.get("GameMidlet", "canvas");
                }
                d.waitState(1, 5000);
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts a fresh game and plays it with music off through the intro to the idle map. */
    public static GameDriver startOnMap() throws Exception
    {
        GameDriver d = start();
        d.newGameToMap();
        return d;
    }

    public Class<?> cls(String name) throws Exception
    {
        return Class.forName(name.indexOf('.') < 0 ? "com.client." + name : name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** A static field of a game class, or a field of the canvas. */
    public Object get(String cls, String name) throws Exception
    {
        return field(cls(cls), name).get(cls.equals("GameCanvas") ? canvas : null);
    }

    public void set(String cls, String name, Object value) throws Exception
    {
        field(cls(cls), name).set(cls.equals("GameCanvas") ? canvas : null, value);
    }

    /** A field of a game object. */
    public static Object of(Object o, String name) throws Exception
    {
        return field(o.getClass(), name).get(o);
    }

    public static void setOf(Object o, String name, Object value) throws Exception
    {
        field(o.getClass(), name).set(o, value);
    }

    public Object call(String cls, String name, Object... args) throws Exception
    {
        return invoke(cls(cls), null, name, args);
    }

    public static Object callOn(Object o, String name, Object... args) throws Exception
    {
        return invoke(o.getClass(), o, name, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) throws Exception
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            for (Method m : k.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    public int state() throws Exception
    {
        return ((Number) get("GameCanvas", "state")).intValue();
    }

    /** The GameScreen that draws the menus and panels. */
    public Object sceneManager() throws Exception
    {
        return of(canvas, "sceneManager");
    }

    public int screen() throws Exception
    {
        return num(sceneManager(), "state");
    }

    /** The state of the script interpreter (InputState); 5 when no script runs. */
    public int scriptState() throws Exception
    {
        return ((Number) get("InputState", "state")).intValue();
    }

    /** The state of the turn battle (BattleScreen2.battleState). */
    public int battleState() throws Exception
    {
        return ((Number) get("BattleScreen2", "battleState")).intValue();
    }

    /** A number field of a game object, as an int. */
    public static int num(Object o, String name) throws Exception
    {
        return ((Number) of(o, name)).intValue();
    }

    /** The hero's actor on the map. */
    public Object hero() throws Exception
    {
        return get("GameCanvas", "hero");
    }

    /** The map actor with this label (InputState.findActor), or null. */
    public Object actor(String label) throws Exception
    {
        return call("InputState", "findActor", label);
    }

    /** Member i of the active party. */
    public Object member(int i) throws Exception
    {
        return ((Object[]) get("GameCanvas", "activeParty"))[i];
    }

    /** The party's money. */
    public int gold() throws Exception
    {
        return ((Number) call("EquipFormula", "getGold")).intValue();
    }

    /** How many of an item the bag holds. */
    public int owned(int item) throws Exception
    {
        return ((Number) call("EquipFormula", "getQuantity", item)).intValue();
    }

    /** The first line of the dialog on screen. */
    public String dialogLine() throws Exception
    {
        return ((String[]) get("GameCanvas", "dialogLines"))[0];
    }

    /** The message box text, or null. */
    public String tip() throws Exception
    {
        return Boolean.TRUE.equals(get("GameScreen", "tipShown")) ? (String) get("GameScreen", "tipText") : null;
    }

    private int variableIndex(String name) throws Exception
    {
        String[] names = (String[]) get("InputState", "symbols");
        for (int i = 0; i < names.length; i++)
            if (name.equals(names[i]))
                return i;
        throw new AssertionError("no variable " + name);
    }

    /** The value of a script variable. */
    public int variable(String name) throws Exception
    {
        return ((int[]) get("InputState", "symbolValues"))[variableIndex(name)];
    }

    /** Sets a script variable. */
    public void setVariable(String name, int value) throws Exception
    {
        ((int[]) get("InputState", "symbolValues"))[variableIndex(name)] = value;
    }

    /** Presses and releases a key, giving the game loop time to read it. */
    public void press(int code) throws Exception
    {
        hold(code, 120);
    }

    public void press(int code, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            press(code);
    }

    /** Holds a key down for ms milliseconds. */
    public void hold(int code, int ms) throws Exception
    {
        callOn(canvas, "keyPressed", code);
        Thread.sleep(ms);
        callOn(canvas, "keyReleased", code);
        // a tick that handles a release clears the pressed key too: the next press waits for it
        for (long end = System.currentTimeMillis() + 2000; (Boolean) get("GameCanvas", "keyReleasedFlag")
                && System.currentTimeMillis() < end;)
            Thread.sleep(10);
        Thread.sleep(80);
    }

    public void waitState(int state, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (state() != state)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("canvas state " + state() + ", expected " + state);
            Thread.sleep(20);
        }
    }

    /** Polls ok every 10 ms until it holds; fails after ms milliseconds. */
    public static void waitUntil(String what, long ms, Callable<Boolean> ok) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!ok.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Waits up to 5 s for the GameScreen state. */
    public void waitScreen(int screen) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (screen() != screen)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + screen() + ", expected " + screen);
            Thread.sleep(20);
        }
    }

    /** Waits up to 5 s for the main menu's animation to hand the keys to the menu. */
    public void waitMenuReady() throws Exception
    {
        waitUntil("menu ready", 5000, () -> {
            int action = num(get("GameCanvas", "tubiaoAnim"), "action");
            return action != 0 && action != 1;
        });
    }

    /** Presses fire through dialogs (10) and panels (11) until the map runs with the script ended. */
    public void waitMapIdle() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!(state() == 18 && scriptState() == 5))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("stuck in canvas state " + state() + ", script state " + scriptState());
            if (state() == 10 || state() == 11)
                press(FIRE);
            Thread.sleep(50);
        }
    }

    /** On the music prompt: music off, new game, then the intro to the idle map. */
    public void newGameToMap() throws Exception
    {
        press(SOFT_RIGHT);
        waitState(4, 5000);
        press(FIRE);
        waitMapIdle();
    }

    /** Stands the hero left of the NPC, walks into it and presses fire. */
    public void talkTo(String name) throws Exception
    {
        Object npc = actor(name), hero = hero();
        setOf(hero, "posX", num(npc, "posX") - 16);
        setOf(hero, "posY", of(npc, "posY"));
        press(RIGHT);
        press(FIRE);
    }

    public void stop() throws Exception
    {
        setOf(canvas, "running", false);
    }
}
