/*
 * Checks that FIRE on the third main-menu row ends the game: the emulator stops running Predators
 * and the display no longer shows its canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void fireOnExitRowDestroysTheMidlet() throws Exception {
        cnv view = Game.start();
        // One DOWN moves the selector from Start on row 1 to row 2.
        Game.press(Canvas.DOWN);
        assertEquals(2, Game.get(view, "menu"));
        Game.press(Canvas.FIRE);
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Predators));
        assertTrue(Game.display().getCurrent() != view);
    }
}
