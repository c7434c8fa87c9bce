/*
 * Checks drawing code of the running game by calling it through GameDriver's reflection. One game
 * is started before all tests and stopped after them. The animation test builds an animation from
 * bytes and gives it an 8-colour 4x2 image. It then draws each of the 8 frames plain and mirrored
 * into 20x10 images and compares the pixels. The other tests call GfxUtil directly.
 */
package com.client;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 21: AnimatedImage and GfxUtil drawing into an image of the running game. */
public class DrawingTest
{
    /**
     * Shared by every test; the game's classes are only reachable through it.
     */
    private static GameDriver d;

    @BeforeClass
    public static void start() throws Exception
    {
        d = GameDriver.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        d.stop();
    }

    /** One layer holding one 4x2 part; frame t draws that part with transform t at offset (1, 0). */
    private static byte[] partInEachTransform() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(1);
        out.writeShort(0); out.writeShort(0); out.writeByte(4); out.writeByte(2);
        out.writeShort(8);
        for (int t = 0; t < 8; t++)
        {
            out.writeByte(1);
            out.writeByte(0); out.writeShort(0); out.writeByte(t); out.writeShort(1); out.writeShort(0);
            out.writeBoolean(false);
            out.writeLong(0); // attack box
        }
        out.writeByte(4); out.writeByte(2);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /** Draws the frame at (10, 2) into a blank 20x10 image and returns its pixels. */
    private static int[] draw(Object anim, boolean mirrored, int frame) throws Exception
    {
        Image image = Image.createImage(20, 10);
        GameDriver.callOn(anim, "setMirrored", mirrored);
        GameDriver.callOn(anim, "drawFrame", image.getGraphics(), frame, 10, 2);
        // 20 x 10 pixels, read row by row with a scanline of 20.
        int[] rgb = new int[200];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 10);
        return rgb;
    }

    @Test
    public void mirroredFrameIsThePlainFrameFlippedAboutItsXInEveryTransform() throws Exception
    {
        Object anim = d.call("unnamed.AnimatedImage", "loadFromBytes", partInEachTransform(), new String[0]);
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0x000000, 0x808080};
        // Every pixel of the part gets its own colour, so a mirrored or transformed draw that
        // lands any pixel in the wrong place changes the array.
        GameDriver.setOf(anim, "images", new Image[] {Image.createRGBImage(colours, 4, 2, false)});
        for (int t = 0; t < 8; t++)
        {
            int[] plain = draw(anim, false, t);
            int[] flipped = new int[200];
            for (int i = 0; i < 200; i++)
                flipped[i] = plain[i - i % 20 + 19 - i % 20];
            assertArrayEquals("transform " + t, flipped, draw(anim, true, t));
        }
    }

    @Test
    public void waveOfATallImageDrawsAtTheLastTickBeforeTheWrap() throws Exception
    {
        Image tall = Image.createImage(8, 200);
        // There is no assertion: the test passes if the call returns without throwing.
        d.call("unnamed.GfxUtil", "drawWaveImage", Image.createImage(8, 320).getGraphics(), tall, 29999, 8, 0);
    }

    @Test
    public void splitToShortsUsesTheSeparatorGiven() throws Exception
    {
        assertArrayEquals(new short[] {3, -4, 5}, (short[]) d.call("unnamed.GfxUtil", "splitToShorts", "3;-4;5", ';'));
    }
}
