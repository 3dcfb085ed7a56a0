/*
 * Drives the main menu and the character select with key presses, checking canvas fields read by
 * reflection and colours at fixed screen points. The main menu has three rows and starts with
 * Start on row 1 selected. The select screen steps through the five characters, wraps at both
 * ends, and picks an enemy other than the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsMainMenuWithStartSelected() throws Exception {
        cnv view = Game.start();
        // State 0 is the main menu. The selector colour at (85, 124) marks row 1 and is not shown
        // on the next row down at (85, 142).
        assertEquals(0, Game.state());
        assertEquals(1, Game.get(view, "menu"));
        Game.shows(120, 124, 0x00A000);
        Game.shows(85, 124, 0xE6C800);
        assertNotEquals(0xE6C800, Game.screen(85, 142));
    }

    @Test
    public void selectorMovesThroughThreeRowsAndWraps() throws Exception {
        cnv view = Game.start();
        // From row 1, DOWN goes to 2, wraps to 0, then returns to 1.
        int[] down = {2, 0, 1};
        for (int row : down) {
            Game.press(Canvas.DOWN);
            assertEquals(row, Game.get(view, "menu"));
        }
        // Two UPs from row 1 go to 0 and then wrap to 2.
        Game.press(Canvas.UP);
        Game.press(Canvas.UP);
        assertEquals(2, Game.get(view, "menu"));
        Game.shows(85, 142, 0xE6C800);
        // Menus act only on a fresh press, so a 600 ms hold still moves just one row, from 2 to 1.
        Game.hold(600, Canvas.UP);
        assertEquals(1, Game.get(view, "menu"));
    }

    @Test
    public void characterSelectPicksPlayerAndAnotherEnemy() throws Exception {
        cnv view = Game.start();
        Game.press(Canvas.FIRE);
        assertEquals(1, Game.state());
        assertEquals(0, Game.get(view, "menu"));
        Game.shows(120, 190, Game.COLOUR[Game.ALIEN]);
        // Five RIGHTs pass all five characters and wrap back to ALIEN at 0; one LEFT then wraps to
        // PRED2 at 4.
        for (int i = 0; i < 5; i++) {
            Game.press(Canvas.RIGHT);
        }
        assertEquals(0, Game.get(view, "menu"));
        Game.press(Canvas.LEFT);
        assertEquals(Game.PRED2, Game.get(view, "menu"));
        Game.press(Canvas.FIRE);
        Game.waitFor(() -> Game.state() == 2);
        // The enemy differs from the player, and chars marks both of them as taken.
        int enemy = (Integer) Game.get(view, "enemy");
        assertEquals(Game.PRED2, Game.get(view, "mine"));
        assertNotEquals(Game.PRED2, enemy);
        boolean[] chars = (boolean[]) Game.get(view, "chars");
        assertFalse(chars[Game.PRED2]);
        assertFalse(chars[enemy]);
        assertNotNull(Game.get(view, "me_sp"));
        assertNotNull(Game.get(view, "en_sp"));
        Game.shows(10, 100, Game.COLOUR[Game.PRED2]);
        Game.shows(230, 220, Game.COLOUR[enemy]);
    }

    @Test
    public void versusScreenStartsFightOnAStage() throws Exception {
        cnv view = Game.start();
        Game.pick(Game.HANZO);
        Game.press(Canvas.FIRE);
        Game.waitFor(() -> Game.state() == 3);
        // The stage image is 320 wide, wider than the 240-pixel screen, and its colour at (120,
        // 100) is one of the five stage colours.
        assertEquals(320, ((Image) Game.get(view, "scr_img")).getWidth());
        List<Integer> stages = Arrays.asList(0x5A4632, 0x325A46, 0x46325A, 0x5A5A28, 0x285064);
        Game.waitFor(() -> stages.contains(Game.screen(120, 100)));
    }
}
