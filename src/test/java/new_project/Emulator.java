package new_project;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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
            if (t instanceof MIDletThread && t.isAlive()
                    && t.getStackTrace().length > 0 && Arrays.toString(t.getStackTrace()).contains("GameCanvas.run")) {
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
     * A key press and release as MicroEmulator's event thread hands them to the game, between two
     * ticks (so no tick can lose the press); returns once the loop has taken the key and entered
     * the screen it leads to.
     */
    public void key(int code) throws Exception {
        key(code, () -> { });
    }

    /** As key(code), with what the press finds set first (the game's state that a player brought about). */
    public void key(int code, Step first) throws Exception {
        betweenTicks(() -> {
            first.run();
            press(code);
        });
        ticks(2);
    }

    /** A key press and release in a betweenTicks step. */
    public void press(int code) {
        canvasKey("keyPressed", code);
        canvasKey("keyReleased", code);
    }

    /** Presses a key between two ticks and returns once a tick has read it as held. */
    public void hold(int code) throws Exception {
        betweenTicks(() -> canvasKey("keyPressed", code));
        ticks(1);
    }

    public void release(int code) throws Exception {
        betweenTicks(() -> canvasKey("keyReleased", code));
        ticks(1);
    }

    /** Holds a key until the condition holds between two ticks and lets it go there; fails after maxTicks. */
    public void holdUntil(String what, int code, Callable<Boolean> condition, int maxTicks) throws Exception {
        betweenTicks(() -> canvasKey("keyPressed", code));
        everyTick(what, () -> {
            boolean met = condition.call();
            if (met) {
                canvasKey("keyReleased", code);
            }
            return met;
        }, maxTicks);
    }

    /**
     * Runs step between every two ticks until it returns true, having found the game's state it
     * waits for and acted on it in that same place; fails after maxTicks.
     */
    public void everyTick(String what, Callable<Boolean> step, int maxTicks) throws Exception {
        boolean[] done = {false};
        for (int n = 0; !done[0]; n++) {
            if (n == maxTicks) {
                throw new AssertionError(what + " (" + maxTicks + " ticks) " + errors());
            }
            betweenTicks(() -> done[0] = step.call());
        }
    }

    /** True once the game's deadline (setDeadline) has passed, as isTimedOut tells it: the versus screen then takes keys. */
    public boolean timedOut() throws IllegalAccessException {
        return (Long) staticField("GameCanvas.deadline") < (Long) staticField("GameCanvas.nowMillis");
    }

    /** Lets the game loop run n ticks. */
    public void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            betweenTicks(() -> { });
        }
    }

    /** What a test does between two ticks. */
    public interface Step {
        void run() throws Exception;
    }

    private void canvasKey(String method, int code) {
        try {
            current().getClass().getMethod(method, int.class).invoke(current(), code);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs action on MicroEmulator's event thread, which paints, once the game loop has ended a
     * tick's updateState and waits for that tick's paint: the loop's next tick finds whatever the
     * action set or pressed, whatever the machine's speed. Once the loop has ended, it just runs.
     */
    public void betweenTicks(Step action) throws Exception {
        Thread loop = findGameThread();
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<Void>();
        display().getDisplay().callSerially(() -> {
            try {
                long end = System.currentTimeMillis() + 30000;
                while (loop != null && loop.isAlive() && !waitsForPaint(loop)) {
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException("the game loop does not tick: " + errors());
                    }
                    Thread.sleep(1);
                }
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(60, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    private static boolean waitsForPaint(Thread loop) {
        if (loop.getState() == Thread.State.WAITING) {
            for (StackTraceElement e : loop.getStackTrace()) {
                if (e.getMethodName().equals("serviceRepaints")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** In a betweenTicks step: the game's random draws from here on are the same each run. */
    public void seedRandom(long seed) throws Exception {
        setStatic("GameCanvas.random", new java.util.Random(seed));
    }

    /**
     * In a betweenTicks step: places the balls listed (ball, x, y in table units, y down) at rest;
     * the other object balls are potted.
     */
    public void layout(int... bxy) throws Exception {
        Object[] balls = (Object[]) staticField("GameCanvas.balls");
        Object pocket = ((Object[]) staticField("GameCanvas.pockets"))[0];
        for (int n = 1; n < 16; n++) {
            place(balls[n], true, pocket);
        }
        for (int k = 0; k < bxy.length; k += 3) {
            Object c = place(balls[bxy[k]], false, null);
            c.getClass().getField("posX").setInt(c, bxy[k + 1] << 14);
            c.getClass().getField("posY").setInt(c, -bxy[k + 2] << 14);
        }
    }

    private static Object place(Object ball, boolean potted, Object pocket) throws Exception {
        ball.getClass().getField("targeted").setBoolean(ball, potted);
        ball.getClass().getField("arrived").setBoolean(ball, potted);
        ball.getClass().getField("target").set(ball, pocket);
        return ball;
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
