package timetable;

import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator headless, with the record store on disk under target/home, and
 * works it as a user does: keys in, the screen's drawn text out.
 */
final class Phone {

    /**
     * These are MicroEmulator's key codes. The app compares its soft keys and clear with the same
     * numbers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;
    /** The soft keys MicroEmulator puts a Form's OK and BACK commands on. */
    static final int FORM_OK = SOFT_RIGHT, FORM_BACK = SOFT_LEFT;

    static final File HOME = new File("target/home");

    static {
        // user.home must be set before the first start, so that the file record store lives under
        // target/home.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    final MIDlet midlet;
    final DisplayAccess display;

    private Phone() {
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A start with an empty record store. */
    static Phone firstStart() throws Exception {
        // Removing the .microemulator folder empties the record store.
        delete(new File(HOME, ".microemulator"));
        return newStart();
    }

    /** A new start of the MIDlet, with the record store the earlier ones left. */
    static Phone newStart() throws Exception {
        // Headless.main starts the MIDlet, and the constructor then takes it from MIDletBridge.
        Headless.main(new String[] { "--rms", "file", "--quiet", "timetable.jVlaky2009" });
        Phone phone = new Phone();
        phone.waitFor("MenuCanvas");
        return phone;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // Children are deleted first, because File.delete fails on a folder that is not empty.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Waits until the host has handled every event put before, and those these put. */
    void sync() throws InterruptedException {
        // Each callSerially runs after the events queued before it. Three rounds also let events
        // queued by those events run. Each wait gives up after 10 s.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display.getDisplay().callSerially(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Keys as the host hands them on: on a Form, or on the search's map that shows its commands, a
     * soft key runs the command shown above it.
     */
    Phone press(int... keys) throws InterruptedException {
        for (int key : keys) {
            J2SEButton soft = null;
            // Forms and SearchForm take the soft keys as command buttons through the input method.
            // Every other canvas gets the raw key code.
            if (!(current() instanceof Canvas) || screen().equals("SearchForm"))
                for (Object b : DeviceFactory.getDevice().getSoftButtons())
                    if (((J2SEButton) b).getKeyCode() == key) soft = (J2SEButton) b;
            if (soft != null) {
                J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                input.buttonPressed(soft, '\0');
                input.buttonReleased(soft, '\0');
            } else {
                display.keyPressed(key);
                display.keyReleased(key);
            }
            sync();
        }
        return this;
    }

    Phone type(String text) throws InterruptedException {
        for (char c : text.toCharArray()) press(c);
        return this;
    }

    Displayable current() {
        return display.getCurrent();
    }

    String screen() {
        return current().getClass().getSimpleName();
    }

    /** Waits up to 20 s for the named screen (a search or a download runs on its own thread). */
    Phone waitFor(String screen) throws InterruptedException {
        // 400 × 50 ms gives 20 s. current() is null while the host switches screens.
        for (int i = 0; i < 400 && (current() == null || !screen().equals(screen)); i++) Thread.sleep(50);
        sync();
        if (!screen().equals(screen)) throw new AssertionError("expected " + screen + ", shown " + screen());
        return this;
    }

    /** The text the current canvas draws, line by line as it paints it. */
    List<String> texts() throws Exception {
        return texts((Canvas) current());
    }

    static List<String> texts(Canvas canvas) throws Exception {
        // The canvas paints into an image of its own size. Every drawString is recorded in order
        // and still drawn.
        J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        final List<String> texts = new ArrayList<>();
        J2SEDisplayGraphics g = new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
                super.drawString(s, x, y, anchor);
            }
        };
        // paint is protected, so it is called by reflection.
        java.lang.reflect.Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, g);
        return texts;
    }

    /** The position-server stand-in of stubs/, on a free port that the app's HTTP proxy setting points at. */
    static Process positionServer() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which is read and then freed for the stub.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PositionServer.java",
                Integer.toString(port)).redirectErrorStream(true).start();
        // This blocks until the stub writes its first line of output.
        new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
        // All HTTP requests of the app go through the proxy, which is the stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return server;
    }

    /** A class of the running MIDlet, as its own class loader holds it. */
    Class<?> midletClass(String name) throws ClassNotFoundException {
        // Going through this loader means the static fields read are the ones the running MIDlet
        // uses.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    Object call(String className, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : midletClass(className).getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        throw new NoSuchMethodException(method);
    }

    Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, which is read with a null instance.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // getDeclaredField finds only fields declared in that class itself, not inherited ones.
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
