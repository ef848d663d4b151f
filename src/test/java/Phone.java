import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator from a JAD, in the emulator's own MIDlet class loader
 * as a phone would load it, and reaches into its classes by reflection. Record stores are files
 * under a temporary home, so they outlive a restart of the MIDlet until wipe().
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final File HOME = new File("target/phone-home").getAbsoluteFile();

    final ClassLoader loader;
    private boolean exited;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the MIDlet with the shipped JAD's attributes plus the given "Name: value" lines. */
    static Phone start(String... jadLines) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath());
        File jad = new File(HOME, "test.jad");
        HOME.mkdirs();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Clue Game,,geminidiv\nMIDlet-Name: Clue Game\nMIDlet-Vendor: Clue Game developers\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Glu-Key-Trans: -1 1 -2 6 -3 2 -4 5 -5 20\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "176", "208",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "--propertiesjad", jad.getPath(), "geminidiv"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("geminidiv")) {
                Phone phone = new Phone(midlet.getClass().getClassLoader());
                if (phone.get("GameScreen.instance") != null) {
                    return phone;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Deletes the record stores of earlier runs. */
    static void wipe() {
        delete(new File(HOME, ".microemulator"));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }

    /** Ends the MIDlet the way the game's exit does; its classes stay usable, with no loop running. */
    void exit() throws Exception {
        if (!exited) {
            exited = true;
            invoke("GameCanvas.setState", get("GameScreen.instance"), 3);
            Thread.sleep(300);
        }
    }

    /** Stops the game's own loop, so that the test runs every frame itself with frame(). */
    void takeOver() throws Exception {
        Object canvas = get("GameScreen.instance");
        Field exiting = field("GameCanvas.exiting");
        await("the game loop", 5000, () -> get("GameCanvas.loopThread") != null);
        exiting.set(canvas, true);
        ((Thread) get("GameCanvas.loopThread")).join(5000);
        exiting.set(canvas, false);
    }

    private final Graphics screen = Image.createImage(176, 208).getGraphics();

    /** One frame of the game loop lasting the given milliseconds: update, then paint. */
    void frame(int millis) throws Exception {
        Object canvas = get("GameScreen.instance");
        field("GameCanvas.frameTime").set(canvas, millis);
        invoke("GameScreen.update", canvas);
        screen.setClip(0, 0, 176, 208);
        invoke("GameScreen.render", canvas, screen);
    }

    /** Presses a key (emulator code) for one 50 ms frame and releases it for another. */
    void key(int code) throws Exception {
        Object canvas = get("GameScreen.instance");
        invoke("GameCanvas.keyPressed", canvas, code);
        frame(50);
        invoke("GameCanvas.keyReleased", canvas, code);
        frame(50);
    }

    /** Runs 50 ms frames until the condition holds, failing after the given milliseconds of game time. */
    void play(String message, int millis, Condition condition) throws Exception {
        for (int t = 0; !condition.holds(); t += 50) {
            if (t > millis) {
                throw new AssertionError(message + " (front-end state " + get("ClueScreen.gameState") + ", game mode "
                        + get("ClueScreen.gamePhase") + ")");
            }
            frame(50);
        }
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** Reads a static field, "Class.field" or "Class.field[index]". */
    Object get(String spec) throws Exception {
        int bracket = spec.indexOf('[');
        Field field = field(bracket < 0 ? spec : spec.substring(0, bracket));
        Object value = field.get(null);
        if (bracket >= 0) {
            value = Array.get(value, Integer.parseInt(spec.substring(bracket + 1, spec.length() - 1)));
        }
        return value;
    }

    int getInt(String spec) throws Exception {
        return ((Number) get(spec)).intValue();
    }

    boolean getBoolean(String spec) throws Exception {
        return (Boolean) get(spec);
    }

    void set(String spec, Object value) throws Exception {
        field(spec).set(null, value);
    }

    private Field field(String spec) throws Exception {
        int dot = spec.lastIndexOf('.');
        for (Class<?> c = type(spec.substring(0, dot)); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(spec.substring(dot + 1));
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(spec);
    }

    /** Calls "Class.method" on target with arguments matched by count and type. */
    Object invoke(String spec, Object target, Object... args) throws Exception {
        int dot = spec.lastIndexOf('.');
        for (Class<?> c = type(spec.substring(0, dot)); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(spec.substring(dot + 1)) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(spec);
    }

    /** Calls a static method. */
    Object call(String spec, Object... args) throws Exception {
        return invoke(spec, null, args);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            Object a = args[i];
            if (a == null ? t.isPrimitive() : !(t.isPrimitive() ? box(t).isInstance(a) : t.isInstance(a))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        return t == int.class ? Integer.class : t == boolean.class ? Boolean.class : t == byte.class ? Byte.class
                : t == short.class ? Short.class : t == long.class ? Long.class : t == char.class ? Character.class : t;
    }

    /** Presses and releases a key with the emulator's key code, holding it over a few frames. */
    void tap(int code) throws Exception {
        press(code);
        Thread.sleep(120);
        release(code);
        Thread.sleep(150);
    }

    void press(int code) {
        display().keyPressed(code);
    }

    void release(int code) {
        DisplayAccess display = display();
        if (display != null) { // the press may have closed the application
            display.keyReleased(code);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 10 s for the front end (ClueScreen.run) to reach the state. */
    void awaitState(String screen, int state) throws Exception {
        await(screen, 10000, () -> getInt("ClueScreen.gameState") == state);
    }

    /** Waits up to the given milliseconds for the condition, failing with the message if it never holds. */
    void await(String message, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(message + " (front-end state " + get("ClueScreen.gameState")
                        + ", error " + get("GameCanvas.errorMessage") + ")");
            }
            Thread.sleep(20);
        }
    }
}
