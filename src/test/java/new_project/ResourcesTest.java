/*
 * Starts the game, waits until the sound prompt has loaded its assets, then checks the sizes of
 * the loaded tables and sprite arrays and that each listed image name comes back non-null from
 * GameCanvas.loadImage. length and allSet read static arrays through java.lang.reflect.Array, so
 * they serve primitive and object arrays alike.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** Every file under /res that the game reads is there and reads back through the game's own readers. */
public class ResourcesTest {
    private final Emulator emu = new Emulator();

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private int length(String field) throws Exception {
        return Array.getLength(emu.staticField(field));
    }

    private void allSet(String field, int count) throws Exception {
        Object objects = emu.staticField(field);
        // The field name is the message, so a failure names the array that is short or has a null
        // slot.
        assertEquals(field, count, Array.getLength(objects));
        for (int i = 0; i < count; i++) {
            assertNotNull(field + "[" + i + "]", Array.get(objects, i));
        }
    }

    @Test
    public void everyResourceLoads() throws Exception {
        emu.start();
        // Checked before the wait: the player exists right after start, before loadAssets runs.
        assertNotNull("player.mid makes the music player", emu.staticField("GameCanvas.player"));
        // The sound prompt's enter phase runs loadAssets: /res/1 tables, /res/0 sprites, /res/2 table.
        assertTrue(emu.waitFor(() -> emu.staticInt("GameCanvas.currentState") == 29
                && emu.staticInt("GameCanvas.currentSubState") == 1, 5000));
        assertEquals("sinTable", 65, length("GameCanvas.sinTable"));
        assertEquals("sqrtTable", 256, length("GameCanvas.sqrtTable"));
        // Nine profiles of 14 ints each, 126 in all.
        assertEquals("nine opponent profiles", 9 * 14, length("GameCanvas.levelTable"));
        assertTrue("ball colours", length("GameCanvas.palette") >= 16);
        allSet("GameCanvas.balls", 16);
        allSet("GameCanvas.pockets", 6);
        allSet("ZoneCar.fixedObstacles", 24);
        allSet("ZoneCar.edges", 12);
        for (Object ball : (Object[]) emu.staticField("GameCanvas.balls")) {
            // Each ball's public controller field must hold its sprite, not just the ball object
            // exist.
            assertNotNull("ball sprite", ball.getClass().getField("controller").get(ball));
        }
        assertNotNull("hand cursor sprite", emu.staticField("GameCanvas.headSprite"));
        List<String> images = new ArrayList<String>();
        for (int i = 3; i <= 18; i++) {
            images.add("ball/" + i);
        }
        for (int i = 0; i <= 8; i++) {
            images.add("table/table" + i);
        }
        for (String name : new String[] {"hand", "select/BG4", "select/BG", "select/GreenBG", "select/BG3",
                "select/t25", "select/BG2", "select/puzzle", "logo0", "logo1", "mainMenu", "title", "mu",
                "cue0", "cue1", "power", "ap", "back", "back1", "S10", "nice", "triangle", "man", "ft", "n0",
                "n1", "n2", "n3", "n5", "vs0", "vs1", "vs2"}) {
            images.add(name);
        }
        // 16 balls (3 to 18), 9 tables and 32 named images make 57, so a slip in the lists fails
        // here.
        assertEquals(57, images.size());
        // Reached through the emulator's loader and invoked with a null target because the method
        // is static.
        Method loadImage = Class.forName("new_project.GameCanvas", true, emu.loader()).getMethod("loadImage", String.class);
        for (String name : images) {
            assertNotNull(name, loadImage.invoke(null, name));
        }
        // The game loop must still run after the extra loads.
        assertTrue(emu.gameRunning());
    }
}
