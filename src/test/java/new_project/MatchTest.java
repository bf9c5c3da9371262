package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;

/**
 * A match (job 8): the lag, the break and the turns by keys, in each mode, and the rules and the
 * physics the turns rest on. The computer opponent is another job: past the lag test, player 1 is
 * made a second human at the bet (choiceCounts -1 marks the player the keys move), so every shot
 * is played by keys. The lag and the break have a test each; the other tests get past them the
 * same way every time (their outcome set where the game keeps it), lay out the balls by reflection
 * (the others potted), then play the shot that matters by keys.
 */
public class MatchTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private int i(String field) throws Exception {
        return emu.staticInt("GameCanvas." + field);
    }

    private Object get(String field) throws Exception {
        return emu.staticField("GameCanvas." + field);
    }

    private int st() throws Exception {
        return i("currentState");
    }

    private boolean at(int screen) throws Exception {
        return st() == screen && i("currentSubState") == 1;
    }

    private void until(String what, Callable<Boolean> c) throws Exception {
        assertTrue(what + " (at screen " + st() + " " + emu.errors() + ")", emu.waitFor(c, 30000));
    }

    /** A key and the screen it leads to. */
    private void key(int code, int screen) throws Exception {
        emu.key(code);
        reach(screen);
    }

    /** Waits for a screen to run, closing the dialogs (43) as a user does; 16 shows the queue first. */
    private void reach(int screen) throws Exception {
        until("screen " + screen, () -> {
            if (at(43)) {
                emu.key(-5);
            }
            return at(screen) && (screen != 16 || i("eventWriteIndex") == i("eventReadIndex"));
        });
    }

    private static int field(Object car, String name) throws Exception {
        return car.getClass().getField(name).getInt(car);
    }

    /** New career in the mode at that place of the mode list, to the versus screen as it takes keys. */
    private void toVersus(int mode) throws Exception {
        emu.start();
        until("sound prompt", () -> at(29));
        key(-7, 28);
        key(-5, 51);
        key('5', 36);
        key(-5, 37);
        for (int n = 0; n < mode; n++) {
            emu.key(-2);
        }
        key(-5, 27);
        key(-5, 38);
        // The versus screen takes keys once its deadline has passed.
        until("versus", () -> (Long) get("deadline") < (Long) get("nowMillis"));
    }

    /**
     * To the bet, where player 1 is made a second human, and the first lag's aim. The lag's
     * outcome is the lag test's part: the first lagger breaks, the rack started as screen 3 starts
     * it after a lag (screen 2); returns at the break's cue ball in hand.
     */
    private void toBreak(int mode) throws Exception {
        toVersus(mode);
        key(-5, 16);
        emu.key(-5, () -> ((int[]) get("choiceCounts"))[1] = -1);
        reach(8);
        assertEquals("mode", mode, i("mode"));
        emu.betweenTicks(() -> {
            emu.setStatic("GameCanvas.stackTop", 0);
            ((int[]) get("stateStack"))[0] = 2;
            emu.setStatic("GameCanvas.currentOp", 2);
            emu.setStatic("GameCanvas.menuMode", 0);
        });
        reach(5);
    }

    /**
     * The break's outcome is the break test's part: the rack counts as broken the way the turn's
     * end of a legal break leaves it (isSinglePlayer: open play; the shot counter at 1) and the
     * breaker places the cue ball ('5').
     */
    private void toOpenPlay(int mode) throws Exception {
        toBreak(mode);
        emu.key('5', () -> {
            emu.setStatic("GameCanvas.isSinglePlayer", true);
            emu.setStatic("GameCanvas.keys_setting_delay_Q", (byte) 1);
        });
        reach(6);
    }

    /** Plays a shot at that power and waits for the turn's end. */
    private void shoot(int power) throws Exception {
        play(power);
        until("shot played", () -> st() == 14);
    }

    /**
     * '5' opens the power bar; '5' again with the bar at power hands the shot its power (the bar
     * moves on in the paints of that tick and the next before the shot takes it, the same each time).
     */
    private void play(int power) throws Exception {
        key('5', 9);
        emu.key('5', () -> {
            emu.setStatic("GameCanvas.angle", power);
            emu.setStatic("GameCanvas.fadeIn", true);
        });
    }

    /** Places the balls listed (ball, x, y in table units, y down); the other object balls are potted. */
    private void layout(int... bxy) throws Exception {
        emu.betweenTicks(() -> emu.layout(bxy));
        // The aim screen collects its targets as it starts: through the hit-point view and back.
        key('0', 7);
        key('0', 6);
    }

    /** '1' jumps to the next target ball until the cue points at that ball. */
    private void aimAt(int ball) throws Exception {
        Object cue = get("playerSprite"), b = ((Object[]) get("cells"))[ball];
        for (int n = 0; n < 4; n++) {
            emu.key('1');
            int[] aim = (int[]) get("aimVector");
            long dx = field(b, "posX") - field(cue, "posX"), dy = field(b, "posY") - field(cue, "posY");
            if (Math.abs(aim[0] * dy - aim[1] * dx) < (Math.abs(dx) + Math.abs(dy)) * 200 && aim[0] * dx + aim[1] * dy > 0) {
                return;
            }
        }
        throw new AssertionError("no aim at ball " + ball);
    }

    /** Screen 3 names the winner (moveKind 0: player 0); the career then pays (40) or offers a retry (15). */
    private void assertWinner(int player) throws Exception {
        until("career takes over", () -> {
            if (at(43)) {
                emu.key(-5);
            }
            return at(40) || at(15);
        });
        assertEquals("winner", player, i("moveKind"));
        assertEquals("result", player == 0 ? 40 : 15, st());
        assertAlive();
    }

    private void assertAlive() throws Exception {
        assertTrue("game loop runs", emu.gameRunning());
        assertNull("paint error", emu.paintError());
    }

    /** The turn's end shows the foul (text 31) and the player given places the cue ball (5). */
    private void assertFoulGivesBallInHandTo(int player) throws Exception {
        assertTrue("foul", nextTurn().contains(31));
        assertEquals("ball in hand for the opponent", 5, st());
        assertEquals(player, i("activePlayer"));
        assertAlive();
    }

    private boolean ballIn(int ball) throws Exception {
        Object c = ((Object[]) get("cells"))[ball];
        return c.getClass().getField("targeted").getBoolean(c);
    }

    /** Closes the dialogs the turn's end queues (text ids listed) until a player aims (6) or places the cue ball (5). */
    private java.util.List<Integer> nextTurn() throws Exception {
        java.util.List<Integer> texts = new java.util.ArrayList<Integer>();
        until("next turn", () -> {
            if (at(43)) {
                texts.add(((int[]) get("dialogIndex"))[(i("eventReadIndex") + 2) % 3]);
                emu.key(-5);
            }
            return at(5) || at(6);
        });
        return texts;
    }

    @Test
    public void theLagGivesTheBreakToTheBallNearestTheBottomCushion() throws Exception {
        toVersus(0);
        key(-5, 16);
        emu.key(-5);
        // The computer lags first, with a power it draws as its turn starts (19): seeded there.
        boolean[] seeded = {false};
        for (int n = 0; !seeded[0]; n++) {
            assertTrue("the computer's lag", n < 1000);
            emu.betweenTicks(() -> {
                if (i("currentOp") == 19 && i("menuMode") == 0) {
                    emu.seedRandom(1);
                    seeded[0] = true;
                } else if (at(43)) {
                    emu.press(-5);
                }
            });
        }
        reach(8);
        shoot(12000);
        // The computer's ball stays at its height beside the player's.
        int computer = field(get("partnerSprite"), "posY"), player = field(get("playerSprite"), "posY");
        assertTrue("%a is nearest the bottom cushion", nextTurn().contains(39));
        assertEquals("the break's cue ball in hand", 5, st());
        assertEquals("the lower ball breaks", player < computer ? 0 : 1, i("activePlayer"));
        assertAlive();
    }

    @Test
    public void aBreakThatDrivesTooFewBallsToTheCushionsIsRackedAgainForTheOtherPlayer() throws Exception {
        toBreak(0);
        int breaker = i("activePlayer");
        key('5', 6);
        // Too soft to move the rack: the cue ball stops at its head ball.
        shoot(4000);
        assertTrue("the break's foul text", nextTurn().contains(29));
        assertEquals("the other player breaks", 1 - breaker, i("activePlayer"));
        assertEquals("from the cue ball in hand", 5, st());
        assertEquals("before open play", false, get("isSinglePlayer"));
        for (int n = 1; n < 16; n++) {
            assertTrue("ball " + n + " racked", !ballIn(n) && field(((Object[]) get("cells"))[n], "posY") > -40 << 14);
        }
        assertAlive();
    }

    @Test
    public void usEightBallIsWonOnTheEightOnceTheGroupIsDown() throws Exception {
        toOpenPlay(0);
        int shooter = i("activePlayer");
        // The player's group is potted: both ball masks hold the 8 alone, as the rules set them then.
        int[] masks = (int[]) get("colorTable");
        java.util.Arrays.fill(masks, 256);
        emu.setStatic("GameCanvas.multiPlayer", false);
        layout(0, 30, 63, 8, 12, 63);
        aimAt(8);
        shoot(10000);
        assertTrue("8 potted", ballIn(8));
        assertWinner(shooter);
    }

    @Test
    public void ukEightBallIsLostOnAnEarlyEight() throws Exception {
        toOpenPlay(1);
        int shooter = i("activePlayer");
        // A ball of the shooter's colour (any but the 8 while the table is open) knocks in the 8.
        int own = Integer.numberOfTrailingZeros(((int[]) get("colorTable"))[shooter * 4 + 1] & ~0x101);
        layout(0, 40, 63, own, 19, 63, 8, 12, 63);
        aimAt(own);
        shoot(10000);
        assertTrue("8 potted by ball " + own, ballIn(8));
        assertWinner(1 - shooter);
    }

    @Test
    public void nineBallIsWonOnTheNineAfterTheLowestBall() throws Exception {
        toOpenPlay(2);
        int shooter = i("activePlayer");
        // The lowest ball left (popupId) knocks in the 9.
        int lowest = i("popupId");
        layout(0, 40, 63, lowest, 19, 63, 9, 12, 63);
        aimAt(lowest);
        shoot(10000);
        assertTrue("9 potted by ball " + lowest, ballIn(9));
        assertWinner(shooter);
    }

    @Test
    public void aShotThatHitsNoBallIsAFoulAndTheOpponentTakesTheCueBallInHand() throws Exception {
        toOpenPlay(0);
        int shooter = i("activePlayer");
        // Groups are chosen: the shooter has the solids.
        int[] masks = (int[]) get("colorTable");
        masks[shooter * 4] = masks[shooter * 4 + 1] = 254;
        masks[(1 - shooter) * 4] = masks[(1 - shooter) * 4 + 1] = 65024;
        emu.setStatic("GameCanvas.multiPlayer", false);
        layout(0, 36, 40, 1, 36, 20, 9, 50, 100, 8, 20, 100);
        aimAt(1);
        emu.key('#');
        shoot(1000);
        assertFoulGivesBallInHandTo(1 - shooter);
    }

    @Test
    public void aStripePottedOnTheOpenTableGivesStripesAndAnotherShot() throws Exception {
        toOpenPlay(0);
        int shooter = i("activePlayer");
        int[] masks = (int[]) get("colorTable");
        assertEquals("open table", 65278, masks[shooter * 4]);
        layout(0, 30, 63, 12, 12, 63, 13, 60, 110, 1, 40, 20, 8, 50, 100);
        aimAt(12);
        shoot(10000);
        assertTrue("12 potted", ballIn(12));
        nextTurn();
        assertEquals("the same player goes on", shooter, i("activePlayer"));
        assertEquals("stripes", 65024, masks[shooter * 4]);
        assertEquals("solids", 254, masks[(1 - shooter) * 4]);
        assertAlive();
    }

    @Test
    public void theCueBallReboundsFromACushion() throws Exception {
        toOpenPlay(0);
        layout(0, 36, 60, 1, 36, 20);
        aimAt(1);
        emu.key('#');
        Object cue = get("playerSprite");
        int[] low = {0, 999};
        play(8000);
        // Its height at each tick until it has come back up.
        for (int n = 0; low[1] >= low[0] - 10; n++) {
            assertTrue("rolls down, back up", n < 200);
            emu.ticks(1);
            int y = -(field(cue, "posY") >> 14);
            low[0] = Math.max(low[0], y);
            low[1] = low[0] > 100 ? Math.min(low[1], y) : low[1];
        }
        assertTrue("turns at the bottom cushion (118) less the radius: " + low[0], low[0] >= 110 && low[0] <= 116);
        assertAlive();
    }

    @Test
    public void nineBallWithAHigherBallHitFirstIsAFoul() throws Exception {
        toOpenPlay(2);
        int shooter = i("activePlayer");
        int lowest = i("popupId"), higher = lowest < 8 ? 8 : 9;
        layout(0, 36, 60, lowest, 36, 30, higher, 36, 90);
        aimAt(lowest);
        emu.key('#');
        shoot(6000);
        assertFoulGivesBallInHandTo(1 - shooter);
    }
}
