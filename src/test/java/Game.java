import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and plays it as on the device: keys go in
 * through the display, and what the player would see is read off the emulated screen.
 */
class Game {

    static final int ALIEN = 0, HANZO = 1, NIKOLAI = 2, PRED1 = 3, PRED2 = 4;
    /** Each character's placeholder colour. */
    static final int[] COLOUR = {0x00C800, 0x0050FF, 0xDC0000, 0xFF8C00, 0xA000C8};

    /**
     * Starts the MIDlet, or, once it runs in this JVM, starts it again as after a pause, which
     * gives a fresh canvas; the old canvas's threads are stopped. Returns once the menu shows.
     */
    static cnv start() throws Exception {
        final cnv old = Predators.view;
        if (old == null) {
            // Headless.main does not return while the MIDlet runs, so it gets its own thread.
            new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
                "--resizableDevice", "240", "320", "Predators"})).start();
        } else {
            set(old, "loop", true);
            MIDletBridge.getMIDletAccess().startApp();
        }
        // Checking for a view other than old keeps callers off the previous canvas.
        waitFor(() -> Predators.view != null && Predators.view != old && display() != null
                && display().getCurrent() == Predators.view);
        // The yellow selector at (85, 124) shows that the menu has been painted.
        shows(85, 124, 0xE6C800);
        return Predators.view;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds the keys of the given game actions together for about 100 ms, then lets go. */
    static void press(int... actions) throws Exception {
        hold(100, actions);
    }

    static void hold(long ms, int... actions) throws Exception {
        // States 0 to 2 are the menus. In the fight, keys act while held.
        if (state() < 3) {
            // The menus act on a fresh press only, after a tick that saw no key.
            waitFor(() -> (Boolean) get(Predators.view, "ky_rls"));
        }
        for (int a : actions) {
            display().keyPressed(Predators.view.getKeyCode(a));
        }
        Thread.sleep(ms);
        for (int a : actions) {
            display().keyReleased(Predators.view.getKeyCode(a));
        }
        // The pause after release lets the game's ticks see the key up before the next press.
        Thread.sleep(150);
    }

    /** From the main menu: opens character select, picks the given character and waits. */
    static void pick(int character) throws Exception {
        press(Canvas.FIRE);
        waitFor(() -> state() == 1);
        for (int i = 0; i < character; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        waitFor(() -> state() == 2);
    }

    /** From the main menu into a fight of the player against the given enemy, the AI idle. */
    static void fight(int player, int enemy) throws Exception {
        // The enemy is drawn from the free characters. With only player and enemy free, the pick
        // leaves the enemy as the only choice. This needs player != enemy.
        boolean[] chars = (boolean[]) get(Predators.view, "chars");
        for (int i = 0; i < chars.length; i++) {
            chars[i] = i == player || i == enemy;
        }
        pick(player);
        set(Predators.view, "katatony", 1000000);
        press(Canvas.FIRE);
        waitFor(() -> state() == 3);
        // The FIRE that started the fight may still have thrown a punch.
        waitFor(() -> (Integer) me("framesLeft") == 0 && !(Boolean) me("hitting"));
    }

    /**
     * Walks the player towards the enemy until their sprites touch, then waits for the walk to
     * end so that the next key starts an attack.
     */
    static void approach() throws Exception {
        Sprite me = (Sprite) get(Predators.view, "me_sp");
        Sprite en = (Sprite) get(Predators.view, "en_sp");
        // Pixel-level collision means transparent margins do not count as touching.
        while (!me.collidesWith(en, true)) {
            // A mirrored player faces left, so it walks towards the enemy with LEFT.
            hold(40, (Boolean) get(Predators.view, "mirror") ? Canvas.LEFT : Canvas.RIGHT);
        }
        waitFor(() -> (Integer) me("framesLeft") == 0 && !(Boolean) me("walking"));
    }

    /**
     * Holds the key until the enemy's energy first drops, then lets go, and returns that drop.
     * A held key repeats its attack, so only the first hit is measured.
     */
    static int hit(int action) throws Exception {
        int before = (Integer) en("energy");
        display().keyPressed(Predators.view.getKeyCode(action));
        // If no hit lands, waitFor fails after 10 s.
        waitFor(() -> (Integer) en("energy") != before);
        int drop = before - (Integer) en("energy");
        display().keyReleased(Predators.view.getKeyCode(action));
        Thread.sleep(150);
        return drop;
    }

    /** DOWN readies the special for a few ticks, and FIRE within them sets it off. */
    static void special() throws Exception {
        display().keyPressed(Predators.view.getKeyCode(Canvas.DOWN));
        // Waiting for supering makes the FIRE fall inside the ready window.
        waitFor(() -> (Boolean) me("supering"));
        display().keyReleased(Predators.view.getKeyCode(Canvas.DOWN));
        press(Canvas.FIRE);
    }

    /** Wins the round: a punch at low energy, FIRE held from the fight until the win screen. */
    static void win() throws Exception {
        set(get(Predators.view, "en_stats"), "energy", 1);
        approach();
        // Held FIRE repeats punches, and at energy 1 the first one that lands wins.
        display().keyPressed(Predators.view.getKeyCode(Canvas.FIRE));
        waitFor(() -> state() == 4);
        display().keyReleased(Predators.view.getKeyCode(Canvas.FIRE));
    }

    /** Loses the round: the enemy's attack lands on the player at low energy. */
    static void lose() throws Exception {
        approach();
        Object en = get(Predators.view, "en_stats");
        set(get(Predators.view, "me_stats"), "energy", 1);
        set(en, "framesLeft", 1000);
        set(en, "hitting", true);
        waitFor(() -> state() == 5);
    }

    /** Presses FIRE on a result screen once its countdown has run and a tick saw no key. */
    static void next() throws Exception {
        // frame below 0 means the result screen's countdown has run out.
        waitFor(() -> (Integer) get(Predators.view, "frame") < 0
                && (Boolean) get(Predators.view, "ky_rls"));
        press(Canvas.FIRE);
    }

    static int state() throws Exception {
        return (Integer) get(Predators.view, "gameState");
    }

    static Object me(String field) throws Exception {
        return get(get(Predators.view, "me_stats"), field);
    }

    static Object en(String field) throws Exception {
        return get(get(Predators.view, "en_stats"), field);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // Test subclasses of cnv do not declare cnv's fields, so those fields are looked up on cnv
        // itself.
        Field f = (o instanceof cnv ? cnv.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The RGB of the emulated screen at (x, y), as last painted. */
    static int screen(int x, int y) {
        try {
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            Object ctx = f.get(MIDletBridge.getMicroEmulator());
            J2SEMutableImage img = (J2SEMutableImage) ((org.microemu.EmulatorContext) ctx)
                    .getDisplayComponent().getDisplayImage();
            // The mask drops alpha so the value compares with the plain RGB constants.
            return ((BufferedImage) img.getImage()).getRGB(x, y) & 0xFFFFFF;
        } catch (Exception e) {
            // -1 matches no masked colour, so waits keep polling until the screen can be read.
            return -1;
        }
    }

    /** Waits until the screen shows the colour at (x, y), as a player would. */
    static void shows(int x, int y, int rgb) throws Exception {
        waitFor(() -> screen(x, y) == rgb);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // fail throws, which ends the loop after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }
}
