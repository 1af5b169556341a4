import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet in MicroEmulator's Headless (record stores in memory), once per JVM
 * (surefire forks a JVM per test class), and plays it with key events through the display.
 */
public abstract class GameHarness {
    static GameMIDlet midlet;
    static GameCanvas game;
    static ResourceMenu ui;
    static int packPort;
    static volatile Throwable crash;
    static final java.util.List<Integer> shown = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeClass
    public static void boot() throws Exception {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); });
        java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        packPort = s.getLocalPort();
        s.close();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Game, , GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
                    + "Pack-URL: http://127.0.0.1:" + packPort + "/\n");
        }
        new Thread(() -> { // the screen's colour at (88, 50), from the first frame on
            while (ui == null || ui.state != 3) {
                Object d = org.microemu.device.DeviceFactory.getDevice();
                Object image = d == null ? null : ((org.microemu.device.j2se.J2SEDeviceDisplay)
                        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
                if (image != null) {
                    int[] rgb = new int[1];
                    ((org.microemu.device.j2se.J2SEMutableImage) image).getRGB(rgb, 0, 1, 88, 50, 1, 1);
                    if (shown.isEmpty() || shown.get(shown.size() - 1) != (rgb[0] & 0xffffff)) shown.add(rgb[0] & 0xffffff);
                }
                sleep(1);
            }
        }).start();
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        ui = (ResourceMenu) get(game, "ui");
    }

    /** From the start: the splash waits for any key, then the title menu shows. */
    static void toTitle() {
        waitFor("press-any-key splash", () -> ui.state == 7);
        press('5');
        waitTitle();
    }

    static void waitTitle() {
        waitFor("title menu", () -> ui.state == 3 && GameCanvas.state == 12288);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the display's event queue has run every key event put before. */
    static void sync() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            Assert.assertTrue("display events stuck", done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    /**
     * Holds the key down until the game shows the condition. A menu that has just closed clears
     * the key once more on the game thread, so arrows and '*' are pressed again after a while,
     * and soft keys wait for the menus to be gone first.
     */
    static void hold(int key, String what, BooleanSupplier until) {
        boolean soft = key == -6 || key == -7;
        if (soft) {
            waitFor("no menu open", () -> ui.state == 0 && get(ui, "items") == null && (Integer) get(game, "menuMode") == 0);
            sleep(30);
        }
        display().keyPressed(key);
        sync();
        try {
            long[] again = {System.currentTimeMillis() + 300};
            waitFor(what, () -> {
                if (!soft && !until.getAsBoolean() && System.currentTimeMillis() > again[0]) {
                    display().keyReleased(key);
                    display().keyPressed(key);
                    again[0] = System.currentTimeMillis() + 300;
                }
                return until.getAsBoolean();
            });
        } finally {
            display().keyReleased(key);
            sync();
        }
    }

    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (crash != null) throw new AssertionError("game thread died waiting for " + what, crash);
            if (System.currentTimeMillis() > end) Assert.fail("timed out waiting for " + what + ": " + snapshot());
            sleep(2);
        }
    }

    static String snapshot() {
        return "state " + GameCanvas.state + " phase " + get(game, "phase") + " menuMode " + get(game, "menuMode")
                + " ui.state " + ui.state + " lastKey " + ui.lastKey + " message " + ui.message + " map " + game.mapId
                + (GameCanvas.unitCounts[0] > 0 ? " hero " + hero().cell[0] + "," + hero().cell[1] : "");
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- the game's own menus

    /** Title image menu: left (-3) moves to the next entry, -6 confirms. */
    static void title(int entry) {
        waitTitle();
        for (int i = 0; i < entry; i++) press(-3);
        Assert.assertEquals(entry, ui.selected);
        press(-6);
    }

    /** Picks the entry with this label in the next list menu of ResourceMenu. */
    static void choose(String label) {
        waitFor("menu with " + label, () -> ui.state == 1 && indexOf(label) >= 0);
        int i = indexOf(label);
        while (ui.selected != i) press(-2);
        press(-6);
    }

    static int indexOf(String label) {
        String[] items = (String[]) get(ui, "items");
        for (int i = 0; items != null && i < items.length; i++) if (label.equals(items[i])) return i;
        return -1;
    }

    /** Waits for the next dialog or message, returns its text and closes it. */
    static String dialog() {
        waitFor("a dialog", () -> ui.state == 2 && ui.message != null);
        String text = ui.message;
        press(-6);
        return text;
    }

    /** Closes every dialog that shows until the condition holds; returns their texts. */
    static java.util.List<String> dialogsUntil(String what, BooleanSupplier done) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            if (ui.state == 2 && ui.message != null) {
                texts.add(dialog());
            } else if (done.getAsBoolean()) {
                return texts;
            } else if (crash != null || System.currentTimeMillis() > end) {
                throw new AssertionError("waiting for " + what + " after " + texts, crash);
            }
            sleep(2);
        }
    }

    /** On the party's battle turn: command key, then -6 for the command, -6 for the target. */
    static void command(int key, int index) {
        waitFor("party turn", () -> GameCanvas.state == 8192);
        hold(key, "command " + index, () -> (Integer) get(game, "menuIndex") == index);
    }

    /** Attack: the command, then -6 for target choice, the target key if any, and -6 to hit. */
    static void attack(int targetKey) {
        command(-1, 0);
        hold(-6, "target choice", () -> (GameCanvas.state & 0xff) == 1);
        if (targetKey != 0) tryStep(targetKey);
        hold(-6, "the attack", () -> (GameCanvas.state & 0xff) != 1);
    }

    /** Picks row n of the canvas list menu (mode 3 skills, 4 items). */
    static void listPick(int mode, int n) {
        waitList(mode);
        for (int i = 0; i < n; i++) press(-2);
        press(-6);
    }

    /** Waits for a canvas menu; showMenu sets menuMode twice, the second time for keys. */
    static void waitList(int mode) {
        waitFor("list menu " + mode, () -> (Integer) get(game, "menuMode") == mode && labelsReady());
        sleep(40);
        waitFor("list menu " + mode, () -> (Integer) get(game, "menuMode") == mode);
    }

    static boolean labelsReady() {
        String[] labels = (String[]) get(game, "menuLabels");
        for (int i = 0; labels != null && i < labels.length; i++) if (labels[i] == null) return false;
        return true;
    }

    /** New game from the title: script 0 runs and the player walks on map 0. */
    static void newGame() {
        title(0);
        waitFor("player control on map 0", () -> (GameCanvas.state & 0xf000) == 4096
                && (Integer) get(game, "phase") == 3 && GameCanvas.unitCounts[0] == 2);
    }

    /** Opens the field menu with the left soft key. */
    static void fieldMenu(String entry) {
        hold(-6, "field menu", () -> ui.state == 1 && indexOf("状态") >= 0);
        choose(entry);
    }

    /** Field menu 系统 > 离开游戏: back to the title. */
    static void leaveGame() {
        fieldMenu("系统");
        choose("离开游戏");
        waitTitle();
    }

    // ---- the hero and the map

    static SpriteAnimator hero() {
        return GameCanvas.units[0][0];
    }

    /** Cell of the hero on a map W cells wide, as (a, b). */
    static int[] cell(int w) {
        return new int[]{hero().cell[0] - 24 * w, hero().cell[1]};
    }

    /** Puts the hero on cell (a, b) of a map W cells wide. */
    static void place(int w, int a, int b) {
        SpriteAnimator h = hero();
        int[] p = {24 * w + a, b};
        int[] screen = ui.isoToScreen(p);
        h.pos = screen;
        h.cell = p;
        ticks(2);
    }

    /** Waits for n more game ticks. */
    static void ticks(int n) {
        int t = GameCanvas.tick;
        waitFor(n + " ticks", () -> GameCanvas.tick - t >= n);
    }

    /** Holds an arrow until the hero stands on another cell. */
    static void step(int key) {
        int x = hero().cell[0], y = hero().cell[1];
        hold(key, "a step", () -> hero().cell[0] != x || hero().cell[1] != y);
    }

    /** Holds an arrow for a while; for steps the game should refuse. */
    static void tryStep(int key) {
        display().keyPressed(key);
        sync();
        ticks(4);
        display().keyReleased(key);
        sync();
        ticks(1);
    }

    // ---- record stores and reflection

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() < id ? null : rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object v) {
        try {
            field(o.getClass(), name).set(o, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
