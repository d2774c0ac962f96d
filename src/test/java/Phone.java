/*
 * Drives the MIDlet the way a handset would, for use by all the tests. start() boots MicroEmulator
 * headless with in-memory record stores and remembers the MIDlet in a shared static. Every other
 * helper acts on that MIDlet's display, so start() must run first. Key, pointer and paint calls
 * are made by reflection and run on the display's event thread through callSerially, and their
 * failures are rethrown on the test thread. startServer routes the JVM's HTTP traffic through a
 * local stub.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: starts the MIDlet in MicroEmulator's Headless mode and drives its canvases. */
final class Phone {
    /**
     * Set by start() and read by every other helper. It holds the last MIDlet started.
     */
    static transport midlet;

    /** Starts the MIDlet; keepStore keeps the record stores of the previous start, as a phone does. */
    static transport start(boolean keepStore) throws Exception {
        // The old manager is taken before the new emulator replaces it, so stores survive a
        // restart only when keepStore is true.
        RecordStoreManager rms = keepStore ? MIDletBridge.getRecordStoreManager() : null;
        // Headless keeps its emulator in a private field, which is reached by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        // The arguments select in-memory stores, the system class loader and the MIDlet class
        // "transport".
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "transport")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (rms != null) emulator.setRecordStoreManager(rms);
        // The previous MIDlet is kept so the wait below can tell when the bridge reports the new
        // one.
        final transport previous = midlet;
        emulator.initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous);
        midlet = (transport) MIDletBridge.getCurrentMIDlet();
        // start() returns only once the font has loaded and the main screen is current.
        waitFor(() -> midlet.font != null && current() == midlet.mainScreen);
        return midlet;
    }

    /** The displayable on screen, once the events posted so far (setCurrent among them) are handled. */
    static Displayable current() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event already queued, so once the latch opens, any pending
        // setCurrent has taken effect.
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a game action (Canvas.FIRE, ...) on the current canvas, by its key code. */
    static void action(int gameAction) throws Exception {
        Canvas canvas = (Canvas) current();
        // getKeyCode maps a game action to this device's key code, so tests do not depend on key
        // layouts.
        key(canvas.getKeyCode(gameAction));
    }

    static void key(int keyCode) throws Exception {
        // getDeclaredMethod searches only the concrete class, so the canvas must declare
        // keyPressed, pointerPressed or pointerDragged itself.
        call(current(), "keyPressed", keyCode);
    }

    static void tap(int x, int y) throws Exception {
        call(current(), "pointerPressed", x, y);
    }

    static void drag(int x, int y) throws Exception {
        call(current(), "pointerDragged", x, y);
    }

    /** Paints the current canvas into a mutable image, as the screen would. */
    static Image paint() throws Exception {
        Canvas canvas = (Canvas) current();
        // A mutable image of the canvas's size supplies a Graphics, like a real screen paint.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = canvas.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        onEventThread(canvas, paint, image.getGraphics());
        return image;
    }

    /** Opens the main screen's menu with key 3 and chooses item n (0 = the transfer toggle). */
    static void menu(int n) throws Exception {
        key(Canvas.KEY_NUM3);
        while ((Integer) get(midlet.mainScreen, "menuIndex") != n) action(Canvas.DOWN);
        action(Canvas.FIRE);
    }

    static void search() throws Exception {
        action(Canvas.FIRE);
        // The search itself runs on another thread, so the helper waits until it clears searching.
        waitFor(() -> !midlet.mainScreen.searching);
    }

    static Object get(Object target, String name) throws Exception {
        // Fields are looked up on the concrete class only, not on its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled 500 times at 20 ms, about 10 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Starts stubs/UpdateServer.java on a free local port serving folder, and points the JVM's proxy at it. */
    static Process startServer(String folder) throws Exception {
        int port;
        // Port 0 makes the system pick a free port. The socket is closed before the child starts
        // so the stub can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The JVM's own java launcher runs the single-file source, and its output goes to
        // target/stub.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                "" + port, folder).redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // The system properties make the JVM's HTTP connections go through the stub as a proxy,
        // whatever host the MIDlet names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        // The helper returns only once the stub accepts connections, so the first request does not
        // race its startup.
        waitFor(() -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return server;
    }

    private static void call(Object target, String name, int... args) throws Exception {
        // All handler arguments are ints, so every parameter type is int.class.
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        onEventThread(target, method, values);
    }

    private static void onEventThread(Object target, Method method, Object... args) throws Exception {
        // Method.invoke wraps a failure of the handler in InvocationTargetException, and that
        // exception is what reaches the test.
        onEventThread(() -> method.invoke(target, args));
    }

    /** Runs work on the display's event thread, as the phone does, so it never overlaps the emulator's own paints. */
    static void onEventThread(Callable<?> work) throws Exception {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                work.call();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        // A task not finished within 5 seconds fails the test instead of hanging it.
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("timed out");
        // A failure caught on the event thread is rethrown here, so it fails the calling test.
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }
}
