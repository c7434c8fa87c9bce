/*
 * Turns raw key codes into small slot numbers and keeps the last pressed and last released slot in
 * two shared static fields, with -1 meaning none. keyDown and keyUp first try index, which maps
 * codes 1 to 5 onto slots 0 to 4, then fall back to keyToIndex for 6, 7, the digit characters,
 * pound and star (slots 9 to 22). isPressed consumes the stored press.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState
{

    /**
     * Only one key is held per field, so a second keyDown before the first is read overwrites it.
     */
    private static int pressedKey = -1, releasedKey = -1;

    private static int index(int k)
    {
        switch (k)
        {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return -1;
        }
    }

    private static int keyToIndex(int key)
    {
        switch (key)
        {
            case 6:
                return 9;
            case 7:
                return 10;
            case '0':
                return 11;
            case '1':
                return 12;
            case '2':
                return 13;
            case '3':
                return 14;
            case '4':
                return 15;
            case '5':
                return 16;
            case '6':
                return 17;
            case '7':
                return 18;
            case '8':
                return 19;
            case '9':
                return 20;
            case Canvas.KEY_POUND:
                return 21;
            case Canvas.KEY_STAR:
                return 22;
            default:
                return -1;
        }
    }

    public static void keyDown(int key)
    {
        // Negative codes land in the same slot as positive ones; for example, -3 and 3 both give
        // slot 2.
        key = Math.abs(key);
        if ((pressedKey = index(key)) < 0)
        {
            pressedKey = keyToIndex(key);
        }
    }

    public static void keyUp(int key)
    {
        key = Math.abs(key);
        if ((releasedKey = index(key)) < 0)
        {
            releasedKey = keyToIndex(key);
        }
    }

    public final static boolean anyPressed()
    {
        return pressedKey >= 0;
    }

    public final static boolean isPressed(int index, boolean ignoreId)
    {
        // A match resets the press to -1, so the same press answers true only once.
        if (pressedKey == index)
        {
            pressedKey = -1;
            return true;
        } else
        {
            return false;
        }
    }

    public static void clear()
    {
        pressedKey = -1;
    }

    public static void clearReleased()
    {
        releasedKey = -1;
    }
}
