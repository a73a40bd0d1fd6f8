/*
 * Checks that the first start ends on the title, where only -5 leads on to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartPathTest {
    @Test
    public void logoSoundPromptTitleThenMainMenu() throws Exception {
        GameScreen canvas = Emulator.startToTitle();
        assertTrue(Emulator.current(canvas) instanceof TitleScreen);
        Emulator.key(-6);
        // 53 is KEY_NUM5. Neither it nor -6 moves past the title.
        Emulator.key(53);
        assertTrue("only -5 leaves the title", Emulator.current(canvas) instanceof TitleScreen);
        Emulator.key(-5);
        Emulator.waitForScreen(canvas, MainMenuScreen.class);
    }
}
