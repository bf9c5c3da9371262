/*
 * Drives the game in an emulator by key presses and reads its static fields by name to check the
 * pause menu, the resume after the app is hidden, and what the record store "3WINPool" keeps
 * across starts. Each test starts its own Emulator. The helpers press, confirmUntil and
 * atSoundPrompt poll GameCanvas.currentState and currentSubState until a screen is reached. The
 * save tests keep the RecordStoreManager, stop the emulator and start a new one on the same store,
 * so what loadAssets reads back can be compared with what was written.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** Jobs 9, 11 and 12: the pause menu, interrupt and resume, and the saved data. */
public class PauseResumeSaveTest {
    private Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        // Runs after every test, failing ones included, so no game loop outlives its test.
        emu.stop();
    }

    private int state() throws Exception {
        return emu.staticInt("GameCanvas.currentState");
    }

    /** Presses key once; screen target must then run. */
    private void press(int key, int target) throws Exception {
        emu.key(key);
        // A screen counts only once currentSubState is also 1, so a state that is set but not yet
        // entered does not pass; the wait is at most 3000 ms.
        assertTrue("screen " + target + " not reached by key " + key + ", on " + state(), emu.waitFor(
                () -> state() == target && emu.staticInt("GameCanvas.currentSubState") == 1, 3000));
    }

    /**
     * Presses -5 until screen target runs (the screens on the way may wait before they take it);
     * from the versus screen (38) the dialogs and the bet (16) lead to the lag on the table (13).
     */
    private void confirmUntil(int target) throws Exception {
        // At most 12 steps, so a screen that never leads onward fails at the final assertion
        // instead of looping for ever.
        for (int i = 0; i < 12 && state() != target; i++) {
            int from = state();
            // On screen 19 no key is sent; the loop only waits for the state to change.
            if (from != 19) {
                emu.key(-5);
            }
            // A timeout here is not a failure: a screen may take the key only after its own wait,
            // so the next pass presses again.
            emu.waitFor(() -> state() != from, 1500);
        }
        assertTrue(emu.waitFor(() -> state() == target && emu.staticInt("GameCanvas.currentSubState") == 1, 3000));
    }

    private void keys(int... codes) throws Exception {
        for (int k : codes) {
            emu.key(k);
        }
    }

    /** From the start: music on, new game, carousel, mode list, story text, versus screen 38. */
    private void toVersus() throws Exception {
        // Waits up to 8000 ms for state 29 without the substate check; confirmUntil then presses
        // on from there.
        assertTrue(emu.waitFor(() -> state() == 29, 8000));
        confirmUntil(38);
    }

    /** The sound prompt runs: loadAssets has read the store. */
    private void atSoundPrompt() throws Exception {
        assertTrue(emu.waitFor(() -> state() == 29 && emu.staticInt("GameCanvas.currentSubState") == 1, 8000));
    }

    private long staticLong(String field) throws Exception {
        // Goes through Number so the field may be declared as int or long.
        return ((Number) emu.staticField(field)).longValue();
    }

    private Object canvasField(String name) throws Exception {
        // Reads a field of the current displayable even if it is private, such as
        // prevDisplayState.
        java.lang.reflect.Field f = emu.current().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(emu.current());
    }

    private int music() throws Exception {
        return ((Player) emu.staticField("GameCanvas.player")).getState();
    }

    private byte[] record() throws Exception {
        // With false the store must already exist, so this throws if nothing was saved yet; record
        // 1 is the first ID a RecordStore hands out.
        RecordStore rs = emu.store().openRecordStore("3WINPool", false);
        try {
            return rs.getRecord(1);
        } finally {
            // Closed in finally so a failed read does not leave the store open for the game.
            rs.closeRecordStore();
        }
    }

    private void assertFine() throws Exception {
        assertTrue("game loop runs", emu.gameRunning());
        // A null paintError means no paint has thrown.
        assertNull(emu.paintError());
    }

    @Test
    public void pauseMenuContinuesSetsHelpsRestartsAndEnds() throws Exception {
        emu.start();
        toVersus();
        confirmUntil(13);
        // From the table (13), -6 opens screen 31, and -5 on its first row returns to 13 with
        // stackTop 1.
        press(-6, 31);
        press(-5, 13);
        assertEquals("continue goes back to the match", 1, emu.staticInt("GameCanvas.stackTop"));
        press(-6, 31);
        keys(-2);
        // One row down, -5 opens screen 30, where each -5 toggles the row under the cursor.
        press(-5, 30);
        keys(-5);
        assertEquals(false, emu.staticField("GameCanvas.musicOn"));
        assertTrue("music stops", music() != Player.STARTED);
        // Byte 0 of record 1 holds musicOn, written as 0 as soon as it is switched off.
        assertEquals("saved at once", 0, record()[0]);
        keys(-5);
        assertEquals(Player.STARTED, music());
        // -2 then -5 toggles the second row, the aim line, kept in byte 1.
        keys(-2, -5);
        assertEquals(false, emu.staticField("GameCanvas.showGuideLines"));
        assertEquals("aim line saved at once", 0, record()[1]);
        press(-7, 31);
        keys(-2);
        press(-5, 32);
        press(-7, 31);
        keys(-2, -2, -2);
        press(-5, 15);
        assertEquals(27, emu.staticInt("GameCanvas.helpLine"));
        press(-5, 31);
        press(-5, 15);
        keys(-1);
        press(-5, 38);
        assertEquals("restart starts the match again", 0, emu.staticInt("GameCanvas.stackTop"));
        confirmUntil(13);
        press(-6, 31);
        keys(-2, -2, -2, -2);
        press(-5, 15);
        assertEquals(23, emu.staticInt("GameCanvas.helpLine"));
        press(-5, 31);
        press(-5, 15);
        keys(-1);
        press(-5, 28);
        assertFine();
    }

    @Test
    public void hideShowsTheResumeScreenAndAKeyRestoresTheScreenItsDeadlineAndMusic() throws Exception {
        emu.start();
        toVersus();
        // Time left on the versus screen's wait before the hide, as deadline minus the game's
        // clock.
        long left = staticLong("GameCanvas.deadline") - staticLong("GameCanvas.nowMillis");
        emu.pauseAndResume();
        assertTrue(emu.waitFor(() -> state() == 53, 2000));
        // Exactly one MIDlet thread after the resume, so resuming did not start a second loop.
        assertEquals("one game loop after the resume", 1, emu.midletThreads());
        assertTrue("music stops", music() != Player.STARTED);
        // The 1500 ms spent on screen 53 must not use up the wait: after the key the deadline
        // still lies at least left minus 600 ms ahead of the wall clock, e.g. left 2000 needs more
        // than 1400 although 1500 ms have passed.
        Thread.sleep(1500);
        press(-5, 38);
        assertEquals(0, emu.staticInt("GameCanvas.stackTop"));
        assertEquals(-1, canvasField("prevDisplayState"));
        long now = System.currentTimeMillis();
        assertTrue("the versus screen's wait goes on: " + left, left > 0
                && staticLong("GameCanvas.deadline") - now > left - 600);
        assertEquals(Player.STARTED, music());
        confirmUntil(43);
        assertFine();
    }

    /**
     * The seven boolean fields, in the order the save test assigns its flags to them.
     */
    private static final String[] FLAGS = {"GameCanvas.musicOn", "GameCanvas.showGuideLines", "GameCanvas.isFinished",
        "ScreenRenderer.lockE", "ScreenRenderer.lockD", "ScreenRenderer.lockB", "GameCanvas.charPending"};

    /** Every saved field: settings, flags, career (gameParams), records, names, unlocked characters. */
    private String saved() throws Exception {
        // Each flag and a space, then gameParams, scoreTable, levelNames and optionsMask go into
        // one string, so a single equals compares every saved field.
        StringBuilder sb = new StringBuilder();
        for (String f : FLAGS) {
            sb.append(emu.staticField(f)).append(' ');
        }
        return sb.append(Arrays.toString((int[]) emu.staticField("GameCanvas.gameParams")))
                .append(Arrays.deepToString((int[][]) emu.staticField("GameCanvas.scoreTable")))
                .append(Arrays.toString((String[]) emu.staticField("GameCanvas.levelNames")))
                .append(' ').append(emu.staticField("GameCanvas.optionsMask")).toString();
    }

    @Test
    public void careerAndSettingsAreReadBackAtTheNextStart() throws Exception {
        emu.start();
        toVersus();
        confirmUntil(13);
        press(-6, 31);
        keys(-2);
        press(-5, 30);
        keys(-5);
        String career = Arrays.toString((int[]) emu.staticField("GameCanvas.gameParams"));
        RecordStoreManager kept = emu.store();
        emu.stop();
        // A new Emulator on the same store manager acts as the next start of the game.
        emu = new Emulator().start(kept);
        atSoundPrompt();
        assertEquals("music setting read back", false, emu.staticField("GameCanvas.musicOn"));
        assertEquals(career, Arrays.toString((int[]) emu.staticField("GameCanvas.gameParams")));
        // Music is checked after the prompt is answered, so the prompt itself does not turn it
        // back on.
        press(-5, 28);
        assertTrue("music stays off", music() != Player.STARTED);
        keys(-2);
        press(-5, 38);
        assertFine();
    }

    @Test
    public void saveAndLoadKeepEveryFieldInPlace() throws Exception {
        emu.start();
        atSoundPrompt();
        // Each value differs from the defaults the first start takes, so a field that is not read
        // back shows.
        boolean[] flags = {false, true, true, false, true, false, false};
        for (int i = 0; i < FLAGS.length; i++) {
            emu.setStatic(FLAGS[i], flags[i]);
        }
        // Values include negatives, numbers above 65535, an empty name and a non-ASCII name, to
        // exercise sign, width and text encoding.
        System.arraycopy(new int[] {2, 5, 1, 123456, 4, -2}, 0, emu.staticField("GameCanvas.gameParams"), 0, 6);
        int[][] rows = (int[][]) emu.staticField("GameCanvas.scoreTable");
        rows[0] = new int[] {3, 900, 12};
        rows[1] = new int[] {8, -7, 50};
        rows[2] = new int[] {0, 65536, 99};
        System.arraycopy(new String[] {"\u7532a", "", "Zed"}, 0, emu.staticField("GameCanvas.levelNames"), 0, 3);
        emu.setStatic("GameCanvas.optionsMask", 0x1A5);
        // saveRecords is looked up through the emulator's class loader, which holds the game's
        // classes, and invoked as a static method.
        Class.forName("new_project.ScreenRenderer", true, emu.loader()).getMethod("saveRecords").invoke(null);
        String before = saved();
        RecordStoreManager kept = emu.store();
        emu.stop();
        emu = new Emulator().start(kept);
        atSoundPrompt();
        assertEquals(before, saved());
        assertFine();
    }

    @Test
    public void aFirstStartTakesTheDefaultsAndAShortRecordReadsTrueFlagsAndMinusOnes() throws Exception {
        emu.start();
        atSoundPrompt();
        // The default names are entries 58 to 60 of text group 7.
        String[] names = (String[]) ((Object[]) emu.staticField("ScreenRenderer.textTable"))[7];
        assertEquals("true true false false false false true [1, 0, 0, 150, 0, 3][[8, 5000, 8], [5, 3000, 5], [2, 1000, 2]]"
                + Arrays.toString(Arrays.copyOfRange(names, 58, 61)) + " 7", saved());
        assertFine();
        emu.stop();
        MemoryRecordStoreManager shortStore = new MemoryRecordStoreManager();
        RecordStore rs = shortStore.openRecordStore("3WINPool", true);
        // Only three bytes: the first three flags read 0, 1, 0 as false, true, false, and every
        // field past the end reads true or -1, with null names, as the expected string shows.
        rs.addRecord(new byte[] {0, 1, 0}, 0, 3);
        rs.closeRecordStore();
        emu = new Emulator().start(shortStore);
        atSoundPrompt();
        assertEquals("false true false true true true true [-1, -1, -1, -1, -1, -1][[-1, -1, -1], [-1, -1, -1], [-1, -1, -1]]"
                + "[null, null, null] -1", saved());
        assertFine();
    }
}
