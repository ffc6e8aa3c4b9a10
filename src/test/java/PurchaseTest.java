/*
 * Presses the start entry while unpaid and checks that the display switches to the order helper's
 * screen and the canvas is marked busy. Key -7 returns to GameCanvas and clears busy. With ordered
 * set by reflection, the same entry keeps GameCanvas current.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Unpaid, the start entry opens the order screen; paid (set by the test) it goes on. */
class PurchaseTest {
    @Test
    void startEntryIsGatedByTheOrder() throws Exception {
        Emu.startToMenu(-7);
        Emu.key(-5);
        assertTrue(Emu.current().getClass().getName().startsWith("billing.order.core.OrderHelper"));
        assertTrue((Boolean) Emu.get("GameCanvas", "busy"));
        Emu.key(-7);
        assertEquals("GameCanvas", Emu.current().getClass().getName());
        assertFalse((Boolean) Emu.get("GameCanvas", "busy"));
        // Keys are sent only after the canvas has resumed.
        Emu.waitForResume();
        Emu.key(-2);
        assertEquals(1, Emu.num("MenuScreen", "counter"), "the menu goes on");
        Emu.key(-1);
        // Screen state 3 is the main menu, as StartTest checks.
        assertEquals(3, Emu.num("MenuScreen", "screenState"));

        // Only this reflective write sets ordered.
        Emu.set("billing.order.core.OrderHelper", "ordered", Boolean.TRUE);
        Emu.key(-5);
        assertEquals("GameCanvas", Emu.current().getClass().getName());
        assertNotEquals(3, Emu.num("MenuScreen", "screenState"));
    }
}
