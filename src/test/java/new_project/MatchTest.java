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
        until("versus", emu::timedOut);
    }

    /**
     * To the bet, where player 1 is made a second human unless it stays the computer. The lag's
     * outcome is the lag test's part: as player 1's lag is about to start, the rack starts with
     * player 1 to break, the way screen 3 starts it after a lag (screen 2), and the game's random
     * draws are seeded there; a human breaker is left at the cue ball in hand.
     */
    private void toBreak(int mode, boolean computer) throws Exception {
        toVersus(mode);
        key(-5, 16);
        emu.key(-5, () -> ((int[]) get("choiceCounts"))[1] = computer ? 0 : -1);
        entering("the lag", () -> {
            emu.seedRandom(1);
            emu.setStatic("GameCanvas.stackTop", 0);
            ((int[]) get("stateStack"))[0] = 2;
            emu.setStatic("GameCanvas.currentOp", 2);
        }, 8, 19);
        assertEquals("mode", mode, i("mode"));
        if (!computer) {
            reach(5);
        }
    }

    private void toBreak(int mode) throws Exception {
        toBreak(mode, false);
    }

    /** Player 1 breaks too softly to move the rack (the cue ball stops at its head ball); returns the breaker. */
    private int softBreak(int mode) throws Exception {
        toBreak(mode);
        int breaker = i("activePlayer");
        key('5', 6);
        play(4000);
        return breaker;
    }

    /**
     * The rules' verdict on a break, set where they write it as its turn ends: legal, nothing
     * potted. The game's own turn end then hands the table to the other player in open play.
     */
    private void legalBreak() throws Exception {
        entering("the break's turn end", () -> emu.setStatic("GameCanvas.shotFlags", 0x2002), 14);
    }

    /** Runs action between two ticks as one of the screens is about to start; the dialogs on the way are closed. */
    private void entering(String what, Emulator.Step action, int... screens) throws Exception {
        emu.everyTick(what, () -> {
            for (int screen : screens) {
                if (i("currentOp") == screen && i("menuMode") == 0) {
                    action.run();
                    return true;
                }
            }
            if (at(43)) {
                emu.press(-5);
            }
            return false;
        }, 2000);
    }

    /**
     * The break's outcome is the break test's part: the rack counts as broken the way the turn's
     * end of a legal break leaves it (isSinglePlayer: open play; demoMode; the shot counter at 1)
     * and the breaker places the cue ball ('5').
     */
    private void toOpenPlay(int mode) throws Exception {
        toBreak(mode);
        emu.key('5', () -> {
            emu.setStatic("GameCanvas.isSinglePlayer", true);
            emu.setStatic("GameCanvas.demoMode", true);
            emu.setStatic("GameCanvas.shotsLeft", (byte) 1);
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
            emu.setStatic("GameCanvas.powerMeter", power);
            emu.setStatic("GameCanvas.powerRising", true);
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
        Object cue = get("cueBall"), b = ((Object[]) get("balls"))[ball];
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
        // Its light text in the 90x20 box at (70, 177): more light pixels than a rail line's 20.
        emu.everyTick("the prompt to place the cue ball blinks", () -> {
            java.awt.image.BufferedImage frame = (java.awt.image.BufferedImage) emu.frame();
            int light = 0;
            for (int x = 70; x < 160; x++) {
                for (int y = 177; y < 197; y++) {
                    light += (frame.getRGB(x, y) & 0xc0c0c0) == 0xc0c0c0 ? 1 : 0;
                }
            }
            return light > 20;
        }, 20);
        assertAlive();
    }

    private boolean ballIn(int ball) throws Exception {
        Object c = ((Object[]) get("balls"))[ball];
        return c.getClass().getField("targeted").getBoolean(c);
    }

    /** Closes the dialogs the turn's end queues (text ids listed) until a player aims (6) or places the cue ball (5). */
    private java.util.List<Integer> nextTurn() throws Exception {
        return dialogsUntil(() -> at(5) || at(6));
    }

    private java.util.List<Integer> dialogsUntil(Callable<Boolean> end) throws Exception {
        java.util.List<Integer> texts = new java.util.ArrayList<Integer>();
        until("next turn", () -> {
            if (at(43)) {
                texts.add(((int[]) get("dialogIndex"))[(i("eventReadIndex") + 2) % 3]);
                emu.key(-5);
            }
            return end.call();
        });
        return texts;
    }

    /** Answers the yes/no dialog (15) with that help line: down moves the cursor to the other answer. */
    private void answer(int helpLine, boolean yes) throws Exception {
        dialogsUntil(() -> at(15) && i("helpLine") == helpLine);
        byte[] cursor = (byte[]) emu.staticField("ScreenRenderer.wLabels");
        if (cursor[5] != (yes ? 0 : 1)) {
            emu.key(-2);
        }
        emu.key(-5);
    }

    @Test
    public void theLagGivesTheBreakToTheBallNearestTheBottomCushion() throws Exception {
        toVersus(0);
        key(-5, 16);
        emu.key(-5);
        // The computer lags first, with a power it draws as its turn starts (19): seeded there.
        entering("the computer's lag", () -> emu.seedRandom(1), 19);
        reach(8);
        shoot(12000);
        // The computer's ball stays at its height beside the player's.
        int computer = field(get("partnerSprite"), "posY"), player = field(get("cueBall"), "posY");
        assertTrue("%a is nearest the bottom cushion", nextTurn().contains(39));
        assertEquals("the break's cue ball in hand", 5, st());
        assertEquals("the lower ball breaks", player < computer ? 0 : 1, i("activePlayer"));
        assertAlive();
    }

    @Test
    public void aBreakThatDrivesTooFewBallsToTheCushionsIsRackedAgainForTheOtherPlayer() throws Exception {
        int breaker = softBreak(0);
        until("the break's turn end", () -> st() == 14);
        assertTrue("the break's foul text", nextTurn().contains(29));
        assertEquals("the other player breaks", 1 - breaker, i("activePlayer"));
        assertEquals("from the cue ball in hand", 5, st());
        assertEquals("before open play", false, get("isSinglePlayer"));
        for (int n = 1; n < 16; n++) {
            assertTrue("ball " + n + " racked", !ballIn(n) && field(((Object[]) get("balls"))[n], "posY") > -40 << 14);
        }
        assertAlive();
    }

    @Test
    public void usEightBallIsWonOnTheEightOnceTheGroupIsDown() throws Exception {
        toOpenPlay(0);
        int shooter = i("activePlayer");
        // The player's group is potted: both ball masks hold the 8 alone, as the rules set them then.
        int[] masks = (int[]) get("ballMasks");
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
        int own = Integer.numberOfTrailingZeros(((int[]) get("ballMasks"))[shooter * 4 + 1] & ~0x101);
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
        int[] masks = (int[]) get("ballMasks");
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
        int[] masks = (int[]) get("ballMasks");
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
        Object cue = get("cueBall");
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

    @Test
    public void aCombinationPotOpensTheNiceScreen() throws Exception {
        toOpenPlay(0);
        int shooter = i("activePlayer");
        layout(0, 44, 63, 1, 27, 63, 2, 12, 63);
        aimAt(1);
        shoot(10000);
        assertTrue("2 potted off ball 1", ballIn(2));
        until("the nice screen", () -> at(20));
        assertEquals("a combination", 1, ((int[][]) get("counters"))[0][1]);
        nextTurn();
        assertEquals("the same player goes on", shooter, i("activePlayer"));
        assertAlive();
    }

    @Test
    public void aNinePottedOnAFoulComesBackToTheTable() throws Exception {
        toOpenPlay(2);
        int shooter = i("activePlayer");
        // Ball 2, not the lowest (the target keys aim at the lowest: '#' turns from it), knocks in the 9.
        layout(0, 44, 63, 2, 27, 63, 9, 12, 63, 1, 60, 63);
        aimAt(1);
        emu.key('#');
        shoot(10000);
        assertTrue("9 potted", ballIn(9));
        assertFoulGivesBallInHandTo(1 - shooter);
        Object nine = ((Object[]) get("balls"))[9];
        assertTrue("the 9 is back, on its spot", !ballIn(9) && field(nine, "posX") == 38 << 14 && field(nine, "posY") == -36 << 14);
    }

    @Test
    public void aNineBallPushOutHitsAnyBallWithoutAFoulAndTheOpponentChoosesWhoPlays() throws Exception {
        int breaker = softBreak(2);
        legalBreak();
        // "是否采用安全球？": the other player takes the push-out.
        answer(25, true);
        reach(6);
        assertEquals(1 - breaker, i("activePlayer"));
        layout(0, 36, 60, 2, 36, 45, 1, 36, 80);
        aimAt(1);
        emu.key('#');
        shoot(3000);
        java.util.List<Integer> texts = dialogsUntil(() -> at(15) && i("helpLine") == 26);
        assertTrue("no foul: " + texts, !texts.contains(31));
        assertEquals("the breaker is asked", breaker, i("activePlayer"));
        // No: the table goes back to the player who pushed out.
        answer(26, false);
        nextTurn();
        assertEquals(6, st());
        assertEquals(1 - breaker, i("activePlayer"));
        assertAlive();
    }

    @Test
    public void theComputerRefusesAPushOutThatLeavesItNoShot() throws Exception {
        toBreak(2, true);
        legalBreak();
        answer(25, true);
        reach(6);
        assertEquals("the player pushes out", 0, i("activePlayer"));
        // Ball 1, the lowest, boxed in by four balls: no path for the computer.
        layout(0, 36, 60, 2, 40, 75, 1, 28, 30, 3, 23, 30, 4, 33, 30, 5, 28, 25, 6, 28, 35);
        aimAt(1);
        emu.key('#');
        shoot(3000);
        java.util.List<Integer> texts = nextTurn();
        assertTrue("%p拒绝安全球。 " + texts, texts.contains(51));
        assertEquals("the player plays again", 0, i("activePlayer"));
        assertEquals(6, st());
        assertAlive();
    }
}
