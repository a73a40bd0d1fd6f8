package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartPathTest {
    @Test
    public void logoSoundPromptTitleThenMainMenu() throws Exception {
        final GameScreen canvas = Emulator.startToTitle();
        assertTrue(Emulator.current(canvas) instanceof TitleScreen);
        Emulator.key(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current(canvas) instanceof MainMenuScreen;
            }
        });
    }
}
