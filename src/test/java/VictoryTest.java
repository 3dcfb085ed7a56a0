/*
 * Wins the final fight, with one win already counted and no unused opponent left after the pick.
 * State 6 must then show the winner's portrait and red text before FIRE ends the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class VictoryTest {

    @Test
    public void beatingEveryCharacterShowsTheVictoryThenQuits() throws Exception {
        cnv view = Game.start();
        Game.fight(Game.PRED1, Game.PRED2);
        Game.set(view, "mewin", 1);
        Game.win();
        Game.next();
        Game.waitFor(() -> Game.state() == 6);
        // The winner's portrait, under the red lines of text.
        Game.shows(120, 200, Game.COLOUR[Game.PRED1]);
        Game.waitFor(() -> {
            for (int x = 60; x < 180; x++) {
                int rgb = Game.screen(x, 135);
                // A pixel counts as red text when its red byte is above 150 and its green and blue
                // bytes together are below 0x5050.
                if ((rgb >> 16) > 150 && (rgb & 0xFFFF) < 0x5050) {
                    return true;
                }
            }
            return false;
        });
        Game.next();
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Predators));
        assertTrue(Game.display().getCurrent() != view);
    }
}
