package new_project;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.app.util.MIDletThread;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs GameMidlet headless in this JVM through MicroEmulator's MIDletClassLoader, which
 * rewrites "".getClass().getResourceAsStream(..) so /res/... is served from the classpath.
 * Game classes live in that loader: read them only through staticField/staticInt, never by
 * referring to GameCanvas etc. directly (that would load a second, unrewritten copy).
 * Each start() gets a fresh class loader (fresh statics) and an empty in-memory record store;
 * start(store) hands the game a kept one, as at the next start of the game on a phone.
 */
public final class Emulator {
    public static final String MIDLET = "new_project.GameMidlet";

    private final List<String> errors = new ArrayList<String>();
    private final LoggerAppender appender = new LoggerAppender() {
        public void append(LoggingEvent e) {
            // MIDletThread logs the exception that ended a game thread at debug level.
            if (e.getLevel() >= LoggingEvent.ERROR || "MIDletThread throws".equals(e.getMessage())) {
                synchronized (errors) {
                    Throwable t = e.getThrowable();
                    errors.add(e.getMessage() + (t == null ? "" : ": " + t + " at "
                            + java.util.Arrays.asList(t.getStackTrace()).subList(0, Math.min(8, t.getStackTrace().length))));
                }
            }
        }
    };
    private MIDlet midlet;
    private Image screen;
    private volatile Throwable paintError;
    private volatile java.awt.Image frame;
    private RecordStoreManager store;

    /**
     * Starts the MIDlet headless at 240x320 (full-screen Canvas size; Headless always adds --rms memory, so the record store
     * is empty). startApp has run when it returns; throws if the MIDlet could not be created/started.
     */
    public Emulator start() {
        Logger.addAppender(appender);
        Headless.main(new String[] {"--resizableDevice", "240", "320", MIDLET});
        midlet = MIDletBridge.getCurrentMIDlet();
        store = MIDletBridge.getRecordStoreManager();
        clipScreen();
        if (midlet == null || !midlet.getClass().getName().equals(MIDLET)
                || errors().toString().contains("Error starting MIDlet")) {
            throw new IllegalStateException("MIDlet did not start: " + errors());
        }
        return this;
    }

    /**
     * Starts like start(), then gives the game the given record store in place of the new empty
     * one, as a phone keeps its store from one start of the game to the next: pass an earlier
     * start's store(), or a MemoryRecordStoreManager the test filled. The game first opens its
     * store after the logos (loadAssets, on the sound prompt's enter), seconds after start().
     */
    public Emulator start(RecordStoreManager kept) {
        start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(kept);
        store = kept;
        return this;
    }

    /** The record store this start's game uses (MicroEmulator's in-memory store). */
    public RecordStoreManager store() {
        return store;
    }

    /**
     * Headless paints into a new image whose Graphics has no clip, and once paint returns the
     * game's kept Graphics (it draws some screens from updateState) has none either, which
     * MicroEmulator's translate cannot take. A phone's screen always has one: give it the full
     * screen, and keep the first exception a paint throws (paintError()).
     */
    private void clipScreen() {
        try {
            Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            Object headless = context.get(MIDletBridge.getMicroEmulator());
            Field component = headless.getClass().getDeclaredField("displayComponent");
            component.setAccessible(true);
            component.set(headless, new NoUiDisplayComponent() {
                public void repaintRequest(int x, int y, int width, int height) {
                    J2SEMutableImage image = new J2SEMutableImage(240, 320);
                    java.awt.Graphics g = image.getImage().getGraphics();
                    g.setClip(0, 0, 240, 320);
                    try {
                        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, x, y, width, height);
                    } catch (RuntimeException e) {
                        if (paintError == null) {
                            paintError = e;
                        }
                    }
                    frame = image.getImage();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Thread findGameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    private DisplayAccess display() {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (d == null) {
            throw new IllegalStateException("MIDlet has no display (destroyed?)");
        }
        return d;
    }

    /** The Displayable currently shown (the game's Canvas), or null. */
    public Displayable current() {
        return display().getCurrent();
    }

    /**
     * What MicroEmulator's window does when it is minimised and restored (Main's window listener):
     * pauseApp, then startApp. startApp shows the canvas again, and Display.setCurrent answers
     * that with hideNotify on the canvas that was shown.
     */
    public void pauseAndResume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** The number of live threads the MIDlet started (the game loop is one). */
    public int midletThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Key press and release, then a wait until the game loop has taken the press: keyPressed
     * writes the edge slot keyBuffer[2], and the loop's next tick clears it as it reads it.
     * Waiting for that keeps the next key from overtaking this one on a busy machine.
     */
    public void key(int code) {
        hold(code);
        release(code);
        waitKeys(2, 0, 1000);
    }

    /** Presses a key and waits until MicroEmulator's event thread has handed it to the game (held slot keyBuffer[3]). */
    public void hold(int code) {
        display().keyPressed(code);
        waitKeys(3, code, 3000);
    }

    public void release(int code) {
        display().keyReleased(code);
        waitKeys(3, 0, 3000);
    }

    private void waitKeys(int slot, int code, long ms) {
        try {
            byte[] keys = (byte[]) staticField("GameCanvas.keyBuffer");
            waitFor(() -> keys[slot] == (byte) code, ms);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "GameCanvas.score" (class in new_project) or "pkg.Class.field"; read through the MIDlet's loader. */
    public Object staticField(String classDotField) throws IllegalAccessException {
        return field(classDotField).get(null);
    }

    public int staticInt(String classDotField) throws IllegalAccessException {
        return ((Number) staticField(classDotField)).intValue();
    }

    public void setStatic(String classDotField, Object value) throws IllegalAccessException {
        field(classDotField).set(null, value);
    }

    private Field field(String classDotField) {
        int dot = classDotField.lastIndexOf('.');
        String cls = classDotField.substring(0, dot);
        if (cls.indexOf('.') < 0) {
            cls = "new_project." + cls;
        }
        try {
            Field f = Class.forName(cls, true, loader()).getDeclaredField(classDotField.substring(dot + 1));
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(classDotField, e);
        }
    }

    /** Polls every 10 ms; true as soon as the condition holds, false after timeoutMs. */
    public boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Calls paint(Graphics) of the current Displayable on an offscreen Image of its size, in this
     * thread. Returns false if this or any earlier paint threw (see paintError()).
     */
    public boolean paintOnce() throws IllegalAccessException {
        Displayable d = current();
        screen = Image.createImage(d.getWidth(), d.getHeight());
        try {
            Method paint = null;
            for (Class<?> c = d.getClass(); paint == null && c != null; c = c.getSuperclass()) {
                try {
                    paint = c.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
            paint.setAccessible(true);
            paint.invoke(d, screen.getGraphics());
        } catch (InvocationTargetException e) {
            paintError = e.getCause();
        }
        return paintError == null;
    }

    /** The last screen the emulator painted. */
    public java.awt.Image frame() {
        return frame;
    }

    public Throwable paintError() {
        return paintError;
    }

    /** 0xRRGGBB of the last paintOnce() image. */
    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** True once the MIDlet called notifyDestroyed (or was destroyed by stop()). */
    public boolean destroyed() throws ReflectiveOperationException {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }

    /** True while a thread the MIDlet started (the game loop) is alive: an exception ends it. */
    public boolean gameRunning() {
        return findGameThread() != null;
    }

    /** Errors MicroEmulator logged since start() (e.g. an exception thrown by startApp). */
    public List<String> errors() {
        synchronized (errors) {
            return new ArrayList<String>(errors);
        }
    }

    /**
     * destroyApp(true) unless already destroyed, then clears GameMidlet.instance (the game loop runs
     * while it is non-null) and waits for the MIDlet's threads, interrupting those still alive.
     */
    public void stop() throws Exception {
        Logger.removeAppender(appender);
        if (midlet == null) {
            return;
        }
        if (!destroyed()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        setStatic("GameMidlet.instance", null);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) {
                t.join(500);
                t.interrupt();
                t.join(500);
            }
        }
    }
}
