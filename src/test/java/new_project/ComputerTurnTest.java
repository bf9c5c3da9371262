package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/** The computer opponent's turns (changeState with its levelTable profile) and the bonus count. */
public class ComputerTurnTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    @Test
    public void computerTakesItsTurnAndShootsInAMatchStartedFromTheMenus() throws Exception {
        // The computer lags first, with a power it draws as its turn starts: seeded there.
        toComputersLag(() -> emu.seedRandom(1));
        assertTrue("the computer lags first", waitState(19, 5000));
        assertTrue("it is the computer's side", emu.staticInt("GameCanvas.activePlayer") == 1
                && ((int[]) get("choiceCounts"))[1] != -1);
        int[] cue = pos(get("cueBall"));
        assertTrue("its shot runs", waitState(13, 10000));
        int[] aim = (int[]) get("aimVector");
        assertEquals("the lag goes straight up the table", 0, aim[0]);
        int[] row = profile(1);
        int power = emu.staticInt("GameCanvas.shotPower");
        assertTrue("lag power " + power + " within the profile's columns 3-4",
                power >= 16384 * pct(row[3]) / 100 && power < 16384 * pct(row[4]) / 100);
        assertTrue("the cue ball rolls", emu.waitFor(() -> pos(get("cueBall"))[1] != cue[1], 5000));
        assertTrue("then the player lags", reach(8, 20000));
        assertRunning();
    }

    @Test
    public void computerBreaksAndPotsALegalBallWithItsProfilesPowerAndAim() throws Exception {
        // Profile 6 (bank shots and combinations) is set by hand: a fresh career meets opponent 1 first.
        toRack(1, () -> ((int[]) get("levelIndices"))[1] = 6);
        int[] row = profile(1);
        assertTrue("the computer places the cue ball to break", waitState(18, 10000));
        assertTrue("and moves it there", waitState(22, 5000));
        int[] spot = (int[]) get("cueBall").getClass().getField("rangeMin").get(get("cueBall"));
        assertTrue("break from the profile's spot", spot[0] == row[9] && spot[1] == row[10]);
        assertScaled("break power", emu.staticInt("GameCanvas.shotPower"), row[1], row);
        // In open play, a ball 1 to pot.
        openPlayTurnAfterTheBreak(0, 30, 63, 1, 12, 63, 2, 50, 100);
        int attempt = emu.staticInt("GameCanvas.attempt");
        assertEquals("bank shots from column 12", row[12] != 0 || attempt == 2, get("searchBanks"));
        assertEquals("combinations from column 13", row[13] != 0 || attempt == 1, get("searchCombos"));
        int[] aim = (int[]) get("aimVector");
        int power = emu.staticInt("GameCanvas.shotPower");
        int slot = emu.staticInt("GameCanvas.roundResult");
        assertTrue("a path to a pocket", slot >= 0);
        assertChain(slot, aim, power, row);
        assertTrue("the shot runs", waitState(13, 10000));
        assertRunning();
    }

    @Test
    public void theLastPhaseOfTheThinkFindsAPotOffABallAndACushionIntoAnother() throws Exception {
        toRack(1, () -> ((int[]) get("levelIndices"))[1] = 6);
        int[] row = profile(1);
        // Ball 7 lies on the top cushion by the top right pocket, ball 15 beside it where the cue
        // ball would have to meet 7: no straight pot, bank shot or combination but the last phase's,
        // the cue ball at 15, off the cushion into 7.
        openPlayTurnAfterTheBreak(0, 24, 61, 15, 49, 12, 7, 55, 12);
        assertEquals("a pot, not a safety", 0, emu.staticInt("GameCanvas.shotPhase"));
        int slot = emu.staticInt("GameCanvas.roundResult");
        assertTrue("a path to a pocket", slot >= 0);
        assertChain(slot, (int[]) get("aimVector"), emu.staticInt("GameCanvas.shotPower"), row);
        assertTrue("the shot runs", waitState(13, 10000));
        Object seven = ((Object[]) get("balls"))[7];
        assertTrue("ball 7 drops", emu.waitFor(() -> seven.getClass().getField("targeted").getBoolean(seven), 10000));
        assertRunning();
    }

    /**
     * Whether the computer's break was good and whose turn follows is the rules' part: as the
     * turn's end hands the table on (screen 2), the computer gets a turn in open play on the
     * balls laid out (ball, x, y), and thinks until it sets up its shot.
     */
    private void openPlayTurnAfterTheBreak(int... layout) throws Exception {
        assertTrue("the break is played", waitState(13, 10000));
        emu.everyTick("the break's turn ends", () -> {
            if (emu.staticInt("GameCanvas.currentOp") != 2) {
                return false;
            }
            emu.layout(layout);
            emu.setStatic("GameCanvas.isSinglePlayer", true);
            emu.setStatic("GameCanvas.canJump", false);
            emu.setStatic("GameCanvas.activePlayer", 1);
            emu.seedRandom(1);
            goTo(2, 1);
            return true;
        }, 1000);
        assertTrue("the computer thinks", waitState(19, 5000));
        assertTrue("and sets up its shot", waitState(10, 20000));
    }

    private void assertChain(int slot, int[] aim, int power, int[] row) throws Exception {
        int[] masks = (int[]) get("ballMasks");
        Object[] entry = ((Object[][]) get("entries"))[((int[]) get("chainBuffer"))[slot * 3]];
        assertTrue("the path starts at the cue ball", entry[0] == get("cueBall"));
        double error = Math.abs(angle(aim) - angle((int[]) entry[2]));
        assertTrue("aim error " + error + " within column 11",
                Math.min(error, 2 * Math.PI - error) <= row[11] * 2 * Math.PI / 0x400000 + 0.01);
        assertScaled("shot power", power, ((int[]) entry[4])[2], row);
        Object first = null, potted = null, end = null;
        for (Object[] e = (Object[]) entry[3]; e != null; e = (Object[]) e[3]) {
            end = e[0];
            if (field(end, "category") == 1) {
                first = first == null ? end : first;
                potted = end;
            }
        }
        // With no way to pot (phase 1 of the think) it just hits a ball of its own.
        boolean safety = emu.staticInt("GameCanvas.shotPhase") == 1;
        assertEquals("the path ends in a pocket (a safety at the ball)", safety ? 1 : 2, field(end, "category"));
        assertTrue("first contact is a legal ball", (masks[5] & 1 << field(first, "type")) != 0);
        assertTrue("the ball it plays on is its own", (masks[4] & 1 << field(potted, "type")) != 0);
    }

    @Test
    public void bonusesOfThePlayersPotsAreCountedForTheResultScreen() throws Exception {
        pausedRack();
        // Such pots cannot be played to order from the keys: the shot's contacts are reported as
        // the physics reports them, then the turn ends, while the match is paused. Ball 3 comes
        // off a cushion, kisses ball 5 and both drop.
        Object[] ball = (Object[]) get("balls"), pocket = (Object[]) get("pockets");
        Object cushion = ((Object[]) emu.staticField("ZoneCar.fixedObstacles"))[18];
        emu.setStatic("GameCanvas.activePlayer", 0);
        emu.setStatic("GameCanvas.playKind", (byte) 2);
        emu.setStatic("GameCanvas.streak", 0);
        call("resetCounters");
        call("applyCollision", ball[0], ball[3]);
        call("applyCollision", ball[3], cushion);
        call("applyCollision", ball[3], ball[5]);
        call("applyCollision", ball[5], pocket[0]);
        call("applyCollision", ball[3], pocket[1]);
        endShot(1 << 13);
        assertEquals("bank, combination, streak, two balls", "[[1, 1, 0, 1], [100, 200, 0, 500]]",
                java.util.Arrays.deepToString((int[][]) get("counters")));
        // The next pot starts clean: ball 3 straight in, the second pot in a row.
        call("applyCollision", ball[0], ball[3]);
        call("applyCollision", ball[3], pocket[2]);
        endShot(1 << 13);
        assertEquals("only the streak", "[[1, 1, 2, 1], [100, 200, 200, 500]]",
                java.util.Arrays.deepToString((int[][]) get("counters")));
        // A pot that loses the turn (bit 1) or the computer's pot counts nothing.
        call("applyCollision", ball[3], pocket[2]);
        endShot(1 << 13 | 1 << 1);
        emu.setStatic("GameCanvas.activePlayer", 1);
        call("applyCollision", ball[3], pocket[2]);
        endShot(1 << 13);
        assertEquals("[[1, 1, 2, 1], [100, 200, 200, 500]]",
                java.util.Arrays.deepToString((int[][]) get("counters")));
        assertRunning();
    }

    @Test
    public void thePathProbeStopsAtABallInTheWay() throws Exception {
        pausedRack();
        // probeStep moves the ball's shadow along its velocity: the computer's paths are open.
        Object cue = get("cueBall");
        Object shadow = cue.getClass().getField("pair").get(cue);
        int[] v = (int[]) shadow.getClass().getField("velocity").get(shadow);
        call("syncPairs", emu.loader().loadClass("new_project.ZoneCar"));
        v[0] = 1 << 14;
        v[1] = 71 << 14;
        assertEquals("up the table into the rack", false, call("probeStep", cue));
        v[0] = -16 << 14;
        v[1] = 11 << 14;
        assertEquals("across the open table", true, call("probeStep", cue));
        assertRunning();
    }

    /** Starts the rack with the player to break and pauses the match there (screen 31). */
    private void pausedRack() throws Exception {
        toRack(0, () -> { });
        assertTrue("the player breaks the rack", waitState(5, 5000));
        emu.key(-6);
        assertTrue("paused", waitState(31, 3000));
    }

    /**
     * A match from the menus; the lag's outcome is the rules' part: as the computer's lag is about
     * to start (19), the rack starts with that player to break, the way screen 3 starts it
     * (screen 2), and the game's random draws are seeded.
     */
    private void toRack(int breaker, Emulator.Step also) throws Exception {
        toComputersLag(() -> {
            emu.setStatic("GameCanvas.activePlayer", breaker);
            also.run();
            emu.seedRandom(1);
            goTo(2, 0);
        });
    }

    /** A match from the menus; step runs between two ticks as the computer's lag is about to start (19). */
    private void toComputersLag(Emulator.Step step) throws Exception {
        toMatch();
        emu.everyTick("the computer's lag", () -> {
            if (emu.staticInt("GameCanvas.currentOp") == 19 && emu.staticInt("GameCanvas.menuMode") == 0) {
                step.run();
                return true;
            }
            if (state() == 43 && sub() == 1) {
                emu.press('5');
            }
            return false;
        }, 1000);
    }

    private void endShot(int flags) throws Exception {
        emu.setStatic("GameCanvas.shotFlags", flags);
        emu.setStatic("GameCanvas.isSinglePlayer", true);
        call("updateTurn");
    }

    /** New game, carousel, US 8-ball, the story, the versus screen once it takes keys, the bet. */
    private void toMatch() throws Exception {
        emu.start();
        assertTrue(waitState(29, 8000));
        int[][] path = {{-7, 28}, {-5, 51}, {-5, 36}, {-5, 37}, {-5, 27}, {-5, 38}};
        for (int[] step : path) {
            emu.key(step[0]);
            assertTrue("screen " + step[1], waitState(step[1], 5000));
        }
        assertTrue(emu.waitFor(emu::timedOut, 3000));
        emu.key(-5);
        assertTrue("the bet", emu.waitFor(() -> {
            if (state() == 43 && sub() == 1) {
                emu.key('5');
            }
            return state() == 16 && sub() == 1 && emu.staticInt("GameCanvas.eventWriteIndex") == emu.staticInt("GameCanvas.eventReadIndex");
        }, 10000));
        emu.key(-5);
    }

    /** In a betweenTicks step: the next tick runs that screen's phase, the only one on the stack. */
    private void goTo(int screen, int phase) throws Exception {
        emu.setStatic("GameCanvas.stackTop", 0);
        ((int[]) get("stateStack"))[0] = screen;
        emu.setStatic("GameCanvas.menuMode", phase);
        emu.setStatic("GameCanvas.currentOp", screen);
    }

    private void assertScaled(String what, int power, int value, int[] row) {
        int low = (int) ((long) value * row[2] >> 14), high = low + row[5];
        assertTrue(what + " " + power + " from " + value,
                power >= Math.min(Math.max(low, 0), 16384) && power <= Math.min(high, 16384));
    }

    private void assertRunning() throws Exception {
        assertTrue(emu.gameRunning());
        assertTrue(emu.paintOnce());
        assertNull(emu.paintError());
    }

    private int[] profile(int player) throws Exception {
        int[] row = new int[14];
        System.arraycopy(get("levelTable"), ((int[]) get("levelIndices"))[player] * 14, row, 0, 14);
        return row;
    }

    private static int pct(int fixed) {
        return fixed * 100 >> 14;
    }

    private static double angle(int[] v) {
        return Math.atan2(v[1], v[0]);
    }

    private static int[] pos(Object car) throws Exception {
        return new int[] {field(car, "posX"), field(car, "posY")};
    }

    private static int field(Object o, String name) throws Exception {
        return ((Number) o.getClass().getField(name).get(o)).intValue();
    }

    private Object get(String name) throws Exception {
        return emu.staticField("GameCanvas." + name);
    }

    private Object call(String name, Object... args) throws Exception {
        return call(name, Class.forName("new_project.GameCanvas", true, emu.loader()), args);
    }

    private Object call(String name, Class<?> owner, Object... args) throws Exception {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int state() throws Exception {
        return emu.staticInt("GameCanvas.currentState");
    }

    private int sub() throws Exception {
        return emu.staticInt("GameCanvas.currentSubState");
    }

    /** Waits for a screen to run, closing the dialogs (43) that the lag queues, as a user does. */
    private boolean reach(int screen, long ms) throws Exception {
        return emu.waitFor(() -> {
            if (state() == 43 && sub() == 1) {
                emu.key('5');
            }
            return state() == screen && sub() == 1;
        }, ms);
    }

    private boolean waitState(int screen, long ms) throws Exception {
        return emu.waitFor(() -> state() == screen && sub() == 1, ms);
    }
}
