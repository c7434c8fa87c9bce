package com.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclasspath", "target/classes", "com.client.GameMidlet"});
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

    public int screen() throws Exception
    {
        return ((Number) of(of(canvas, "sceneManager"), "state")).intValue();
    }

    /** Presses and releases a key, giving the game loop time to read it. */
    public void press(int code) throws Exception
    {
        callOn(canvas, "keyPressed", code);
        Thread.sleep(120);
        callOn(canvas, "keyReleased", code);
        Thread.sleep(80);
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

    public void stop() throws Exception
    {
        setOf(canvas, "running", false);
    }
}
