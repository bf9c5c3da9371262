package new_project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** New game, the career around its matches and continue (jobs 3, 4 and the end of a match in 8). */
public class CareerTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private int st() throws Exception {
        return emu.staticInt("GameCanvas.currentState");
    }

    private int i(String field) throws Exception {
        return emu.staticInt("GameCanvas." + field);
    }

    private int[] ints(String field) throws Exception {
        return (int[]) emu.staticField(field);
    }

    private int[] params() throws Exception {
        return ints("GameCanvas.gameParams").clone();
    }

    private void until(String what, Callable<Boolean> c) throws Exception {
        assertTrue(what + " (at screen " + st() + ", loop runs " + emu.gameRunning() + " " + emu.errors() + ")", emu.waitFor(c, 15000));
    }

    /** Waits for a screen to run (phase 1), closing queued dialogs (43) as a user does; 16 shows the queue first. */
    private void reach(int screen) throws Exception {
        until("screen " + screen, () -> {
            boolean running = i("currentSubState") == 1;
            if (st() == 43 && running) {
                emu.key(-5);
            }
            return st() == screen && running && (screen != 16 || i("eventWriteIndex") == i("eventReadIndex"));
        });
    }

    private void key(int code, int screen) throws Exception {
        emu.key(code);
        reach(screen);
    }

    private void keys(int code, int times) throws Exception {
        for (int n = 0; n < times; n++) {
            emu.key(code);
        }
    }

    /** The betting screen reads the held key at each tick. */
    private void hold(int code, int ticks) throws Exception {
        emu.hold(code);
        emu.ticks(ticks);
        emu.release(code);
    }

    private void turn(int code, int character) throws Exception {
        emu.key(code);
        until("carousel at " + character, () -> i("difficultyLevel") == character && emu.staticInt("ScreenRenderer.spinCounter") == 0);
        assertEquals("centre slot", character, ints("ScreenRenderer.slotOrder")[4]);
    }

    /** Main menu -> warning -> carousel (character 1) -> US 8-ball -> betting screen. */
    private void newCareer() throws Exception {
        emu.start();
        reach(29);
        key(-7, 28);
        key(-5, 51);
        key('5', 36);
        key(-5, 37);
        key(-5, 27);
        key(-5, 38);
        bet();
    }

    /** The versus screen takes keys once its deadline has passed. */
    private void bet() throws Exception {
        until("versus", emu::timedOut);
        key(-5, 16);
    }

    /**
     * Places the bet and ends the match. A whole match can't be played from a test yet: once the
     * first shot (the opponent's lag) has rolled and screen 14 hands the turn on (its view scroll
     * 24), the outcome the rules set at that point is set between two ticks: playKind past the lag
     * and aimDir (2: the player at the table wins, 3: loses). The game's own code runs on from
     * there: screens 3, 41, then 4 (won) or 23 (lost).
     */
    private void endMatch(boolean won) throws Exception {
        emu.key(-5);
        boolean[] turnEnd = {false};
        emu.everyTick("the lag's first turn ends", () -> {
            turnEnd[0] |= st() == 14;
            if (turnEnd[0] && i("currentOp") == 24) {
                emu.setStatic("GameCanvas.playKind", (byte) 2);
                emu.setStatic("GameCanvas.aimDir", (byte) ((i("activePlayer") == 0) == won ? 2 : 3));
                return true;
            }
            if (st() == 43 && i("currentSubState") == 1) {
                emu.press(-5);
            }
            return false;
        }, 2000);
        until("the match ends", () -> st() == 3 || st() == 41 || st() == 4 || st() == 23);
    }

    /** gameParams and optionsMask as saved in the record store (ints low byte first). */
    private int[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("3WINPool", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        int[] p = new int[7];
        for (int n = 0; n < 7; n++) {
            int at = n < 6 ? 6 + 4 * n : b.length - 4;
            for (int k = 3; k >= 0; k--) {
                p[n] = p[n] << 8 | b[at + k] & 0xff;
            }
        }
        return p;
    }

    private void assertSaved() throws Exception {
        int[] p = Arrays.copyOf(params(), 7);
        p[6] = i("optionsMask");
        assertArrayEquals("saved", p, stored());
    }

    private void assertAlive() throws Exception {
        assertTrue("game loop runs", emu.gameRunning());
        assertNull("paint error", emu.paintError());
    }

    @Test
    public void newGameTakesAnOpenCharacterAndAModeToTheBet() throws Exception {
        emu.start();
        reach(29);
        key(-7, 28);
        key(-5, 51);
        key(-7, 28);
        key(-5, 51);
        key(-6, 36);
        key(-7, 28);
        key(-5, 51);
        key(-5, 36);
        assertEquals("carousel centre", 1, ints("ScreenRenderer.slotOrder")[4]);
        turn(-4, 2);
        turn(-4, 3);
        emu.key(-5);
        assertEquals("character 3 is locked", 36, st());
        turn(-3, 2);
        key(-5, 37);
        keys(-2, 1);
        key(-5, 27);
        assertArrayEquals("UK 8-ball career of character 2, story shown", new int[] {2, 2, 1, 150, 0, 3}, params());
        assertSaved();
        key(-5, 38);
        assertArrayEquals(new int[] {2, 0}, ints("GameCanvas.levelIndices"));
        String[][] text = (String[][]) emu.staticField("ScreenRenderer.textTable");
        assertArrayEquals(new String[] {text[7][103], text[7][101]}, (String[]) emu.staticField("GameCanvas.tableNames"));
        bet();
        assertAlive();
    }

    @Test
    public void betStaysWithinTheTableAndTheMoney() throws Exception {
        newCareer();
        assertEquals(10, i("rangeMin"));
        assertEquals(150, i("rangeMax"));
        assertEquals(10, i("bonusPoints"));
        hold(-4, 40);
        assertEquals("maximum", 150, i("bonusPoints"));
        hold(-3, 40);
        assertEquals("minimum", 10, i("bonusPoints"));
        // Losing money takes whole matches: set what is left.
        ints("GameCanvas.gameParams")[3] = 40;
        hold(-4, 40);
        assertEquals("no more than the money", 40, i("bonusPoints"));
        ints("GameCanvas.gameParams")[3] = 5;
        emu.key(-5);
        assertEquals("below the minimum: no bet", 16, st());
        key(-7, 28);
        assertAlive();
    }

    @Test
    public void winsPayAndMoveOnUnlockAndContinueResumes() throws Exception {
        newCareer();
        hold(-4, 3);
        int bet = i("bonusPoints");
        endMatch(true);
        reach(40);
        int[] b = ((int[][]) emu.staticField("GameCanvas.counters"))[1];
        int[] p = params();
        assertEquals("bet, table prize, bonuses", 150 + bet + 200 + b[0] + b[1] + b[2] + b[3], p[3]);
        assertEquals("next opponent", 1, p[4]);
        assertEquals("lives", 3, p[5]);
        assertSaved();
        key(-5, 38);
        assertEquals("opponent 1 skips the player's character", 2, ints("GameCanvas.levelIndices")[1]);
        assertEquals("0-2 were open: no unlock page", 7, i("optionsMask"));
        bet();
        assertEquals(50, i("rangeMin"));
        endMatch(true);
        reach(40);
        key(-5, 42);
        emu.ticks(3);
        assertEquals("the unlock page waits for a key", 42, st());
        key(-5, 38);
        assertEquals("character 3 opens", 15, i("optionsMask"));
        assertSaved();
        assertEquals(3, ints("GameCanvas.levelIndices")[1]);
        p = params();
        bet();
        // Leave through the pause menu's "end the match", then continue.
        key(-5, 19);
        key(-6, 31);
        keys(-2, 4);
        key(-5, 15);
        keys(-1, 1);
        key(-5, 28);
        keys(-2, 1);
        key(-5, 38);
        assertArrayEquals("career where it stood", p, params());
        assertEquals(3, ints("GameCanvas.levelIndices")[1]);
        assertAlive();
    }

    @Test
    public void lossesTakeTheBetRetryWhileLivesLastThenEndTheCareer() throws Exception {
        newCareer();
        endMatch(false);
        reach(15);
        assertEquals("retry dialog", 21, i("helpLine"));
        assertEquals("bet lost", 140, params()[3]);
        key(-5, 38);
        assertEquals("same opponent", 0, params()[4]);
        bet();
        // The break takes a life at each match's start and can't be played from a test yet.
        ints("GameCanvas.gameParams")[5] = 0;
        endMatch(false);
        reach(39);
        int[] p = params();
        assertEquals("career over", 3, p[0]);
        assertEquals(130, p[3]);
        assertSaved();
        assertEquals("130 is below every record", 1000, ((int[][]) emu.staticField("GameCanvas.scoreTable"))[2][1]);
        key(-7, 28);
        assertAlive();
    }

    @Test
    public void beatingTheLastOpponentCompletesTheCareerAndEntersTheRecords() throws Exception {
        newCareer();
        // Eight wins lead here: start at the last opponent.
        ints("GameCanvas.gameParams")[4] = 7;
        endMatch(true);
        reach(40);
        key(-5, 26);
        int money = params()[3];
        assertEquals("completed", 4, params()[0]);
        key(-5, 27);
        assertEquals("text 17", 17, i("pendingCommand"));
        key(-5, 39);
        int[][] records = (int[][]) emu.staticField("GameCanvas.scoreTable");
        assertEquals("first record", money, records[0][1]);
        assertEquals("its character", 1, records[0][0]);
        key(-7, 28);
        keys(-2, 1);
        key(-5, 50);
        emu.ticks(3);
        assertEquals("a finished career shows the win screen", 50, st());
        assertAlive();
    }
}
