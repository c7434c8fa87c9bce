package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every GameCanvas.isXPressed rests on these: a key code maps to its index, a press counts once. */
public class KeyStateTest
{
    @Test
    public void pressMapsToItsIndexAndIsConsumedOnce()
    {
        KeyState.keyDown(-5); // fire
        assertTrue(KeyState.anyPressed());
        assertFalse(KeyState.isPressed(0, true));
        assertTrue(KeyState.isPressed(4, true));
        assertFalse(KeyState.isPressed(4, true));
        assertFalse(KeyState.anyPressed());

        KeyState.keyDown('0');
        KeyState.clear();
        assertFalse(KeyState.isPressed(11, true));
        KeyState.keyDown(-7); // right soft
        assertTrue(KeyState.isPressed(10, true));
    }
}
