/*
 * Plays rounds through to their result screens and checks what comes next. A result screen passes
 * only on a fresh FIRE after its countdown has run. Next comes the versus screen with the fight
 * counter raised, or a new unused opponent after a second win, or a return to the main menu with
 * every character free after a second loss. The win and loss counters are set by reflection, so
 * each case needs only one round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class RoundTest {

    private static final int YOU_WIN = 0x00C864, YOU_LOSE = 0xC8003C;

    @Test
    public void resultScreensWaitForAFreshFireThenStartTheNextRound() throws Exception {
        cnv view = Game.start();
        Game.fight(Game.PRED1, Game.PRED2);
        Game.win();
        Game.shows(120, 160, YOU_WIN);
        // A press while the countdown runs leaves the win screen up.
        Game.press(Canvas.FIRE);
        assertEquals(4, Game.state());
        // A key still held when the countdown ends does not pass the screen.
        Game.display().keyPressed(view.getKeyCode(Canvas.FIRE));
        Game.waitFor(() -> (Integer) Game.get(view, "frame") < 0);
        Thread.sleep(300);
        Game.display().keyReleased(view.getKeyCode(Canvas.FIRE));
        Thread.sleep(150);
        assertEquals(4, Game.state());
        Game.next();
        Game.waitFor(() -> Game.state() == 2);
        // Back on the versus screen, fight is 1, and (120, 40) shows green after the win and blue
        // after the loss.
        assertEquals(1, Game.get(view, "fight"));
        Game.shows(120, 40, 0x00FF00);

        Game.press(Canvas.FIRE);
        Game.waitFor(() -> Game.state() == 3);
        Game.lose();
        Game.shows(120, 160, YOU_LOSE);
        Game.next();
        Game.waitFor(() -> Game.state() == 2);
        // The loss raises fight to 2.
        assertEquals(2, Game.get(view, "fight"));
        Game.shows(120, 40, 0x0000FF);
    }

    @Test
    public void secondWinBringsAnUnusedOpponent() throws Exception {
        cnv view = Game.start();
        Game.fight(Game.PRED1, Game.PRED2);
        // After the pick every character is taken, so marking HANZO free makes him the only
        // opponent left. With one win each already counted, this win is the second.
        boolean[] chars = (boolean[]) Game.get(view, "chars");
        chars[Game.HANZO] = true;
        Game.set(view, "mewin", 1);
        Game.set(view, "enwin", 1);
        Sprite before = (Sprite) Game.get(view, "en_sp");
        Game.win();
        Game.next();
        Game.waitFor(() -> Game.state() == 2);
        assertEquals(Game.HANZO, Game.get(view, "enemy"));
        assertFalse(chars[Game.HANZO]);
        // A new opponent resets fight and mewin to 0 and brings a new sprite, 160 wide for HANZO.
        assertEquals(0, Game.get(view, "fight"));
        assertEquals(0, Game.get(view, "mewin"));
        Sprite now = (Sprite) Game.get(view, "en_sp");
        assertNotSame(before, now);
        assertEquals(160, now.getWidth());
        Game.shows(230, 220, Game.COLOUR[Game.HANZO]);
        // The round lost to the last opponent does not count against the new one.
        Game.press(Canvas.FIRE);
        Game.waitFor(() -> Game.state() == 3);
        Game.lose();
        Game.next();
        Game.waitFor(() -> Game.state() == 2);
    }

    @Test
    public void secondLossReturnsToTheMenuForANewRun() throws Exception {
        cnv view = Game.start();
        Game.fight(Game.PRED1, Game.PRED2);
        // With one loss already counted, this loss is the second, which goes back to state 0 with
        // every character free.
        Game.set(view, "enwin", 1);
        Game.lose();
        Game.next();
        Game.waitFor(() -> Game.state() == 0);
        Game.shows(120, 124, 0x00A000);
        for (boolean free : (boolean[]) Game.get(view, "chars")) {
            assertTrue(free);
        }
        Game.pick(Game.NIKOLAI);
        assertEquals(Game.NIKOLAI, Game.get(view, "mine"));
        // The new run picks again, and NIKOLAI's sprite is 152 wide.
        assertEquals(152, ((Sprite) Game.get(view, "me_sp")).getWidth());
        Game.shows(10, 100, Game.COLOUR[Game.NIKOLAI]);
    }
}
