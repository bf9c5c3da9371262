package new_project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/** Jobs 1, 2, 4, 5, 6 and 7 of JOBS.md: the sound prompt, the main menu and what it opens. */
public class MainMenuTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private int state() throws Exception {
        return in("currentState");
    }

    /** Presses key and waits until screen s runs its key phase (1), then lets it paint. */
    private void keyTo(int key, int s) throws Exception {
        emu.key(key);
        assertTrue("screen " + s + " after key " + key + ", at " + state(), emu.waitFor(
                () -> state() == s && in("currentSubState") == 1, 5000));
        emu.ticks(1);
        assertNull(emu.paintError());
    }

    private int in(String field) throws Exception {
        return emu.staticInt("GameCanvas." + field);
    }

    /** The selected row of a list that nextBufferByte runs (its last byte). */
    private int row(String list) throws Exception {
        byte[] b = (byte[]) emu.staticField("ScreenRenderer." + list);
        return b[b.length - 1];
    }

    /** Presses key; now then gives value. */
    private void tap(int key, Callable<Integer> now, int value) throws Exception {
        emu.key(key);
        assertEquals("after key " + key, value, (int) now.call());
    }

    /** Starts the game and answers the sound prompt with key: the main menu, cursor on 0. */
    private void toMenu(int key) throws Exception {
        emu.start();
        assertTrue(emu.waitFor(() -> state() == 29 && in("currentSubState") == 1, 5000));
        keyTo(key, 28);
        assertEquals(0, in("cursorIndex"));
        // No sound card here: what playMusic leaves is the prompt's flag and the looping player.
        assertEquals("music on", key != -7, emu.staticField("GameCanvas.hasPressedSelect"));
        Player player = (Player) emu.staticField("GameCanvas.player");
        assertEquals("the looping player plays", key != -7, player.getState() == Player.STARTED);
    }

    /** From the main menu with the cursor on 0: moves down to entry and opens it into screen s. */
    private void open(int entry, int s) throws Exception {
        for (int i = 1; i <= entry; i++) {
            tap(-2, () -> in("cursorIndex"), i);
        }
        keyTo(-5, s);
    }

    private void assertAlive() {
        assertNull(emu.paintError());
        assertTrue("game loop runs", emu.gameRunning());
    }

    @Test
    public void soundPromptTurnsTheMusicOnWithKey5() throws Exception {
        toMenu('5');
        assertAlive();
    }

    @Test
    public void mainMenuWrapsItsCursorAndOpensTheRecords() throws Exception {
        toMenu(-6);
        tap(-1, () -> in("cursorIndex"), 5);
        tap(-2, () -> in("cursorIndex"), 0);
        open(2, 39);
        // First start: the rows come from resource 1 chunk 5, the names from text 7:58-60.
        String[][] text = (String[][]) emu.staticField("ScreenRenderer.textTable");
        assertArrayEquals(new String[] {text[7][58], text[7][59], text[7][60]},
                (String[]) emu.staticField("GameCanvas.levelNames"));
        Object rows = emu.staticField("GameCanvas.scoreTable");
        int[] money = {5000, 3000, 1000};
        for (int i = 0; i < 3; i++) {
            assertEquals("row " + i + "'s money", money[i], ((int[]) Array.get(rows, i))[1]);
        }
        keyTo(-7, 28);
        assertAlive();
    }

    @Test
    public void continueGoesOnWithASavedCareer() throws Exception {
        toMenu(-7);
        // New game -> warning -> carousel -> mode list: US 8-ball creates and saves the career.
        open(0, 51);
        keyTo(-5, 36);
        keyTo(-5, 37);
        keyTo(-5, 27);
        assertEquals(150, ((int[]) emu.staticField("GameCanvas.gameParams"))[3]);
        // The story text, the versus screen (keys count after its 1 s) and its dialog lead to the
        // bet and the lag; the pause menu's last entry ends the match back to the main menu.
        keyTo(-5, 38);
        assertTrue(emu.waitFor(emu::timedOut, 3000));
        keyTo(-5, 43);
        keyTo(-5, 16);
        keyTo(-5, 43);
        keyTo(-5, 19);
        keyTo(-6, 31);
        tap(-1, () -> row("newLabels"), 4);
        keyTo(-5, 15);
        tap(-1, () -> row("wLabels"), 0);
        keyTo(-5, 28);
        int[] career = (int[]) emu.staticField("GameCanvas.gameParams");
        open(1, 38);
        // The next opponent is table gameParams[4], skipping the player's own table.
        int[] sides = (int[]) emu.staticField("GameCanvas.levelIndices");
        assertEquals(career[1], sides[0]);
        assertEquals(career[4] + (career[4] >= sides[0] ? 1 : 0), sides[1]);
        assertAlive();
    }

    @Test
    public void continueShowsTheWinScreenOfAFinishedCareer() throws Exception {
        toMenu(-7);
        // Finishing the career by play means beating all nine opponents: set what screen 26 sets
        // on completion instead (gameParams[0] = 4 and isFinished, which screen 50 reads).
        ((int[]) emu.staticField("GameCanvas.gameParams"))[0] = 4;
        emu.setStatic("GameCanvas.isFinished", true);
        open(1, 50);
        emu.ticks(3);
        assertEquals("the win screen waits for a key", 50, state());
        emu.key(-7);
        assertEquals(50, state());
        keyTo(-5, 28);
        assertAlive();
    }

    @Test
    public void gameInfoShowsTheControlsTheModeRulesAndTheBonusText() throws Exception {
        toMenu(-7);
        open(3, 32);
        keyTo(-5, 27);
        assertEquals(11, in("pendingCommand"));
        // Text 11 fits one page: down stays on it. Two pages (every shipped text is shorter) show
        // that up/down page through menuLabels.
        emu.key(-2);
        assertEquals(0, in("menuIndex"));
        String page = ((String[]) emu.staticField("GameCanvas.menuLabels"))[0];
        emu.setStatic("GameCanvas.menuLabels", new String[] {page, page});
        tap(-2, () -> in("menuIndex"), 1);
        emu.key(-2);
        assertEquals(1, in("menuIndex"));
        tap(-1, () -> in("menuIndex"), 0);
        keyTo(-5, 32);

        int[] params = ((int[]) emu.staticField("GameCanvas.gameParams")).clone();
        tap(-2, () -> in("cursorIndex"), 1);
        keyTo(-5, 37);
        tap(-2, () -> in("cursorIndex"), 1);
        keyTo(-5, 27);
        assertEquals("UK 8-ball's rules", 14, in("pendingCommand"));
        // Back from a text the list's cursor starts again at 0 (moveSelection clears it).
        keyTo(-5, 37);
        tap(-1, () -> in("cursorIndex"), 3);
        keyTo(-5, 27);
        assertEquals("the skill challenge's text", 18, in("pendingCommand"));
        keyTo(-5, 37);
        assertArrayEquals("no game started", params, (int[]) emu.staticField("GameCanvas.gameParams"));
        keyTo(-7, 32);

        tap(-1, () -> in("cursorIndex"), 2);
        keyTo(-5, 27);
        assertEquals(12, in("pendingCommand"));
        keyTo(-5, 32);
        keyTo(-7, 28);
        assertAlive();
    }

    @Test
    public void aboutGoesBackAndExitAsksThenEndsTheMidlet() throws Exception {
        toMenu(-6);
        open(4, 52);
        keyTo(-7, 28);
        open(5, 15);
        assertEquals(35, in("helpLine"));
        assertArrayEquals(new byte[] {63, 64}, Arrays.copyOf((byte[]) emu.staticField("ScreenRenderer.wLabels"), 2));
        // The cursor starts on "no": it goes back to the menu.
        keyTo(-5, 28);
        assertFalse(emu.destroyed());
        keyTo(-5, 15);
        tap(-1, () -> row("wLabels"), 0);
        emu.key(-5);
        assertTrue("yes ends the MIDlet", emu.waitFor(() -> emu.destroyed(), 3000));
        assertEquals(false, emu.staticField("GameCanvas.canRetry"));
        assertTrue("the loop ends", emu.waitFor(() -> !emu.gameRunning(), 3000));
        assertNull(emu.paintError());
    }
}
