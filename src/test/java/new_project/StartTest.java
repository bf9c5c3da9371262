/*
 * Starts the game in the emulator and checks its first screens: state 0 right after start paints,
 * and within 5000 ms the state turns to 29, which paints as well.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game as GameMidlet starts it in MicroEmulator: its loop runs the logo screens. */
public class StartTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    @Test
    public void startsOnTheLogoAndReachesTheSoundPrompt() throws Exception {
        emu.start();
        assertEquals(0, emu.staticInt("GameCanvas.currentState"));
        assertTrue("logo paints", emu.paintOnce());
        assertTrue("logos give way to the sound prompt",
                emu.waitFor(() -> emu.staticInt("GameCanvas.currentState") == 29, 5000));
        // The message carries paintError, so a failed paint names its cause.
        assertTrue("sound prompt paints: " + emu.paintError(), emu.paintOnce());
    }
}
