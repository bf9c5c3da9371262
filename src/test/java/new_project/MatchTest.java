package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;

/**
 * A match (job 8): the lag, the break and the turns by keys, in each mode, and the rules and the
 * physics the turns rest on. The computer opponent is another job: at the bet, player 1 is made a
 * second human (choiceCounts -1 marks the player the keys move), so every shot here is played by
 * keys. A whole rack takes many shots, so the tests lay out the balls by reflection (the others
 * potted) once open play has begun, then play the shot that matters by keys.
 */
public class MatchTest {
    private final Emulator emu = new Emulator();
    private int firstLag = -1;
    private int breaks;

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
        assertTrue(what + " (at screen " + st() + " " + emu.errors() + ")", emu.waitFor(c, 90000));
    }

    /** A key that leaves the screen; pressed again if a tick lost it (the screen stayed). */
    private void key(int code, int screen) throws Exception {
        int from = st();
        for (int n = 0; n < 3 && st() == from; n++) {
            emu.key(code);
            emu.waitFor(() -> st() != from, 1500);
        }
        until("screen " + screen, () -> at(screen));
    }

    private static int field(Object car, String name) throws Exception {
        return car.getClass().getField(name).getInt(car);
    }

    /**
     * New career in the mode at that place of the mode list, bet, then the lag and the break. A
     * break that drives too few balls to the cushions (or, in UK 8-ball, back past the middle
     * pockets) is racked again for the other player: a break plays the same way at the same power,
     * so each break tries another power.
     */
    private void toOpenPlay(int mode) throws Exception {
        emu.start();
        until("sound prompt", () -> at(29));
        key(-7, 28);
        key(-5, 51);
        key('5', 36);
        key(-5, 37);
        for (int n = 0; n < mode; n++) {
            emu.key(-2);
            Thread.sleep(150);
        }
        key(-5, 27);
        key(-5, 38);
        Thread.sleep(1100);
        until("bet", () -> {
            if (at(43) || at(38)) {
                emu.key(-5);
                Thread.sleep(150);
            }
            return at(16) && i("eventWriteIndex") == i("eventReadIndex");
        });
        ((int[]) get("choiceCounts"))[1] = -1;
        emu.key(-5);
        for (long end = System.currentTimeMillis() + 240000; !at(6) || !(Boolean) get("isSinglePlayer"); ) {
            assertTrue("open play (at screen " + st() + ")", System.currentTimeMillis() < end);
            if (at(43)) {
                int[] text = (int[]) get("dialogIndex");
                if (text[(i("eventReadIndex") + 2) % 3] == 39) {
                    // "%a is nearest the bottom cushion": the breaker's lag ball lies lower.
                    int first = field(get("partnerSprite"), "posY"), second = field(get("playerSprite"), "posY");
                    assertTrue("lag", i("activePlayer") == firstLag ? first < second : second < first);
                }
            }
            if (at(43) || at(15)) {
                emu.key(-5);
                Thread.sleep(150);
            } else if (at(5)) {
                emu.key('5');
            } else if (at(8)) {
                firstLag = firstLag < 0 ? i("activePlayer") : firstLag;
                shoot(12000);
            } else if (at(6)) {
                shoot(new int[] {15500, 13500, 11500}[breaks++ % 3]);
            }
            Thread.sleep(20);
        }
        assertEquals("mode", mode, i("mode"));
    }

    /** The power bar ('5'), then '5' again once the bar has reached power; waits for the turn's end. */
    private void shoot(int power) throws Exception {
        play(power);
        until("shot played", () -> st() == 14);
    }

    /** A press can be lost as the game loop clears its edge slot: '5' is pressed at power until the bar closes. */
    private void play(int power) throws Exception {
        key('5', 9);
        until("power", () -> {
            if (at(9) && i("angle") >= power) {
                emu.key('5');
                Thread.sleep(150);
            }
            return !at(9);
        });
    }

    /** Places the balls listed (ball, x, y in table units, y down); the other object balls are potted. */
    private void layout(int... bxy) throws Exception {
        Object[] cells = (Object[]) get("cells");
        Object pocket = ((Object[]) get("cpuUnits"))[0];
        for (int n = 1; n < 16; n++) {
            Object c = cells[n];
            c.getClass().getField("targeted").setBoolean(c, true);
            c.getClass().getField("arrived").setBoolean(c, true);
            c.getClass().getField("target").set(c, pocket);
        }
        for (int k = 0; k < bxy.length; k += 3) {
            Object c = cells[bxy[k]];
            c.getClass().getField("targeted").setBoolean(c, false);
            c.getClass().getField("arrived").setBoolean(c, false);
            c.getClass().getField("target").set(c, null);
            c.getClass().getField("posX").setInt(c, bxy[k + 1] << 14);
            c.getClass().getField("posY").setInt(c, -bxy[k + 2] << 14);
        }
        // The aim screen collects its targets as it starts: through the hit-point view and back.
        key('0', 7);
        key('0', 6);
    }

    /** '1' jumps to the next target ball until the cue points at that ball. */
    private void aimAt(int ball) throws Exception {
        Object cue = get("playerSprite"), b = ((Object[]) get("cells"))[ball];
        for (int n = 0; n < 4; n++) {
            emu.key('1');
            Thread.sleep(150);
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
                Thread.sleep(150);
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
                Thread.sleep(150);
            }
            return at(5) || at(6);
        });
        return texts;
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
        until("rolls down, back up", () -> {
            int y = -(field(cue, "posY") >> 14);
            low[0] = Math.max(low[0], y);
            low[1] = low[0] > 100 ? Math.min(low[1], y) : low[1];
            return low[1] < low[0] - 10;
        });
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
