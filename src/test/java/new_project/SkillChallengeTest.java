package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;

/**
 * Skill challenge (job 10): mode list row 4 -> lesson list (34) -> a lesson's layout, its opening
 * and instruction dialogs (text group 8), one shot through the physics and the lesson rules, the
 * success or failure message, then back to the list or the retry question.
 */
public class SkillChallengeTest {
    private static final int FULL = 147456; // the hit point's limit, 9.0
    private final Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private int get(String field) throws Exception {
        return emu.staticInt("GameCanvas." + field);
    }

    private void until(String what, Callable<Boolean> condition) throws Exception {
        boolean met = emu.waitFor(condition, 10000);
        assertTrue(what + " (screen " + get("currentState") + ")", met);
    }

    private void screen(int s) throws Exception {
        until("screen " + s, () -> get("currentOp") == s && get("menuMode") == 1);
    }

    /** Lesson list entry n, reached from a new start as a new user does. */
    private void openLesson(int n) throws Exception {
        emu.start();
        screen(29);
        emu.key(-7);
        screen(28);
        emu.key(-5);
        screen(51);
        emu.key(-6);
        screen(36);
        emu.key(-5);
        screen(37);
        for (int i = 1; i <= 3; i++) {
            int row = i;
            emu.key(-2);
            until("mode row " + row, () -> get("cursorIndex") == row);
        }
        emu.key(-5);
        pickLesson(n);
    }

    private void pickLesson(int n) throws Exception {
        screen(34);
        for (int i = 1; i <= n; i++) {
            int row = i;
            emu.key(-2);
            until("lesson row " + row, () -> ((byte[]) emu.staticField("ScreenRenderer.itemCodes"))[8] == row);
        }
        emu.key(-5);
    }

    /** The dialog shows group 8 entry text; confirming it leads to screen next. */
    private void dialog(int text, int next) throws Exception {
        until("dialog " + text, () -> get("currentOp") == 43 && get("menuMode") == 1
                && (get("dialogType") != 1 || get("currentDir") == 1
                        || (Boolean) emu.staticField("GameCanvas.queueBlocked")));
        int[] texts = (int[]) emu.staticField("GameCanvas.dialogIndex");
        assertEquals(text, texts[(get("eventReadIndex") - 1) % 3]);
        emu.key(-5);
        screen(next);
        if (next == 6 || next == 7) { // the view turns back to the player before keys count
            until("player view", () -> get("currentDir") == 0 && get("currentOp") == next);
        }
    }

    /** Holds a key until the lesson's aim step is reached (its next dialog is queued). */
    private void turnUntil(int key, int step) throws Exception {
        emu.holdUntil("aim step " + step, key, () -> get("moveOffset") == step, 300);
    }

    private void hitPoint(int key, int axis, int value) throws Exception {
        emu.holdUntil("hit point", key, () -> ((int[]) emu.staticField("GameCanvas.aimVector2"))[axis] == value, 300);
    }

    /**
     * '5' opens the power bar; '5' again with the bar at power hands the shot its power (the bar
     * moves on in the paints of that tick and the next before the shot takes it, the same each time).
     */
    private void shoot(int power) throws Exception {
        emu.key('5');
        screen(9);
        emu.key('5', () -> {
            emu.setStatic("GameCanvas.powerMeter", power);
            emu.setStatic("GameCanvas.powerRising", true);
        });
    }

    private boolean potted(int ball) throws Exception {
        Object cell = ((Object[]) emu.staticField("GameCanvas.balls"))[ball];
        java.lang.reflect.Field f = cell.getClass().getDeclaredField("targeted");
        f.setAccessible(true);
        return f.getBoolean(cell);
    }

    private void healthy() throws Exception {
        assertTrue("game loop alive", emu.gameRunning());
        assertNull(emu.paintError());
    }

    @Test
    public void lesson0AimAndPotWithARetryAfterAMiss() throws Exception {
        openLesson(0);
        dialog(4, 6);
        shoot(13000); // straight up, before aiming: the red is not hit
        dialog(7, 15);
        assertEquals(21, get("helpLine"));
        emu.key(-5); // yes: the lesson starts again
        dialog(4, 6);
        emu.key('#');
        turnUntil(-4, 1);
        dialog(5, 6);
        shoot(13000);
        dialog(6, 34);
        assertTrue(potted(3));
        emu.key(-7);
        screen(37);
        healthy();
    }

    @Test
    public void lesson1DrawShotPotsRedThenYellow() throws Exception {
        openLesson(1);
        dialog(8, 6);
        turnUntil(-3, 1);
        dialog(9, 6);
        emu.key('0');
        dialog(10, 7);
        hitPoint(-2, 1, FULL);
        shoot(12500);
        dialog(11, 34);
        assertTrue(potted(3) && potted(1));
        healthy();
    }

    @Test
    public void lesson2NeedsAJumpShot() throws Exception {
        openLesson(2);
        dialog(13, 6);
        turnUntil(-4, 1);
        dialog(14, 6);
        emu.key('0');
        dialog(15, 7);
        emu.key('*');
        until("jump cue", () -> (Boolean) emu.staticField("GameCanvas.isPreview"));
        shoot(12500);
        dialog(16, 34);
        pickLesson(2); // again without the jump cue: no jump, a failure
        dialog(13, 6);
        turnUntil(-4, 1);
        dialog(14, 6);
        emu.key('0');
        dialog(15, 7);
        if ((Boolean) emu.staticField("GameCanvas.isPreview")) { // a new turn may have reset it
            emu.key('*');
        }
        until("no jump cue", () -> !(Boolean) emu.staticField("GameCanvas.isPreview"));
        shoot(12500);
        dialog(17, 15);
        emu.key(-2); // no: back to the main menu
        until("no", () -> ((byte[]) emu.staticField("ScreenRenderer.wLabels"))[5] == 1);
        emu.key(-5);
        screen(28);
        healthy();
    }

    @Test
    public void lesson3SwervesRoundTheBlack() throws Exception {
        openLesson(3);
        dialog(18, 6);
        turnUntil(-3, 1); // to ball 9, right of the black
        dialog(19, 6);
        emu.key('0');
        screen(7);
        emu.key('*');
        dialog(20, 7);
        hitPoint(-3, 0, -FULL);
        shoot(6000);
        dialog(21, 34);
        assertTrue(potted(3));
        healthy();
    }

    @Test
    public void lesson4TargetKeysAndTheHalfTurn() throws Exception {
        openLesson(4);
        dialog(23, 6);
        for (int i = 0; i < 3 && get("moveOffset") == 0; i++) {
            emu.key('1'); // next target ball until the blue one
        }
        dialog(24, 6);
        emu.key('#');
        turnUntil(-3, 2); // the check follows the traced line, so a nudge after '#'
        dialog(25, 6);
        shoot(8000);
        dialog(26, 34);
        healthy();
    }
}
