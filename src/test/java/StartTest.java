import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Job 1: the game starts through the splash and the sound prompt and reaches the main menu. */
class StartTest {
    @Test
    void startsToMainMenu() throws Exception {
        Emu.startToMenu(-7);
        assertEquals(1, Emu.num("MenuScreen", "menuId"));
        assertEquals(3, Emu.num("MenuScreen", "screenState"));
        BufferedImage menu = Emu.screen();
        assertTrue(Emu.lit(menu, 0, 0, 240, 300) > 1000, "main menu is drawn");
        int cursor = Emu.num("MenuScreen", "counter");
        Emu.key(-2);
        assertEquals(cursor + 1, Emu.num("MenuScreen", "counter"));
    }
}
