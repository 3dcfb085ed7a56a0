/*
 * Plays fights through held keys and the emulated screen, setting private fields of the canvas and
 * both fighters by reflection where a case has to be forced. The long test goes through guarding,
 * walking, a punch and its knockback, a jumping kick, the special, a turn of the AI and the end of
 * the round. The others check the damage values, the point where fighters turn round, and how far
 * the stage scrolls. Each test starts on a fresh canvas, with the AI held idle by the large
 * katatony that Game.fight sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class FightTest {

    private static final int GREEN = 0x00FF00;

    @Test
    public void keysActAiActsHitsTakeEnergyAndTheRoundEnds() throws Exception {
        cnv view = Game.start();
        Game.fight(Game.PRED1, Game.PRED2);
        Sprite me = (Sprite) Game.get(view, "me_sp");
        Sprite en = (Sprite) Game.get(view, "en_sp");
        // Points near the two top corners show each fighter's colour once the fight is painted.
        Game.shows(15, 15, Game.COLOUR[Game.PRED1]);
        Game.shows(225, 15, Game.COLOUR[Game.PRED2]);

        // The enemy attacks from within 80 pixels: stepping away guards instead of walking.
        Game.set(view, "dist", 30);
        // The enemy attack gets a long time left, so it is still under way when LEFT is read.
        Game.set(Game.get(view, "en_stats"), "framesLeft", 1000);
        Game.set(Game.get(view, "en_stats"), "hitting", true);
        int x = me.getX();
        Game.press(Canvas.LEFT);
        assertTrue((Boolean) Game.me("guarding"));
        // Guarding leaves the player where it was.
        assertEquals(x, me.getX());
        // Ending the attack lets the guard drop by itself.
        Game.set(Game.get(view, "en_stats"), "hitting", false);
        Game.set(Game.get(view, "en_stats"), "framesLeft", 0);
        Game.waitFor(() -> !(Boolean) Game.me("guarding"));

        // With no attack under way, the same kind of key walks; x is still the position from
        // before the guard.
        Game.press(Canvas.RIGHT);
        assertTrue(me.getX() > x);
        Game.approach();
        // The pixel at (198, 5) is green before the punch and a different colour after it.
        Game.shows(198, 5, GREEN);
        int enX = en.getX();
        // A punch takes 4 energy and pushes the enemy 10 pixels to the right, away from the
        // player.
        assertEquals(4, Game.hit(Canvas.FIRE));
        Game.waitFor(() -> en.getX() == enX + 10);
        Game.waitFor(() -> Game.screen(198, 5) != GREEN);

        // UP starts a jump, and FIRE while airborne is the kick that takes 6.
        Game.press(Canvas.UP);
        assertTrue((Boolean) Game.me("jumping"));
        assertEquals(6, Game.hit(Canvas.FIRE));
        Game.waitFor(() -> !(Boolean) Game.me("jumping"));

        // The special sets dupering, which runs until the player's framesLeft reaches 0.
        Game.special();
        assertTrue((Boolean) Game.me("dupering"));
        Game.waitFor(() -> (Integer) Game.me("framesLeft") == 0);

        // A katatony of 0 wakes the AI, and the enemy starting a move shows it. A large value then
        // stills the AI again once that move and any jump end.
        Game.set(view, "katatony", 0);
        Game.waitFor(() -> (Integer) Game.en("framesLeft") > 0);
        Game.set(view, "katatony", 1000000);
        Game.waitFor(() -> (Integer) Game.en("framesLeft") == 0 && !(Boolean) Game.en("jumping"));

        // At energy 4 a single punch ends the round, and the game moves to the win state 4.
        Game.set(Game.get(view, "en_stats"), "energy", 4);
        Game.approach();
        Game.press(Canvas.FIRE);
        Game.waitFor(() -> Game.state() == 4);
    }

    @Test
    public void punchTakesFourAirKickSixGuardHalves() throws Exception {
        cnv view = Game.start();
        Game.fight(Game.PRED1, Game.PRED2);
        Object en = Game.get(view, "en_stats");
        int[] expected = {4, 2, 6, 3};
        for (int i = 0; i < expected.length; i++) {
            Game.approach();
            // Odd passes guard, and a framesLeft of 1000 keeps the guard up through the hit.
            boolean guard = i % 2 == 1;
            Game.set(en, "framesLeft", guard ? 1000 : 0);
            Game.set(en, "guarding", guard);
            // The last two passes jump first, so FIRE throws the air kick.
            if (i >= 2) {
                Game.press(Canvas.UP);
            }
            assertEquals(expected[i], Game.hit(Canvas.FIRE));
            // Dropping the guard and letting both fighters settle means the next approach starts
            // from rest.
            Game.set(en, "framesLeft", 0);
            Game.waitFor(() -> (Integer) Game.me("framesLeft") == 0 && !(Boolean) Game.me("hitting")
                    && !(Boolean) Game.en("guarding"));
        }
    }

    @Test
    public void fightersTurnWhereTheirReferencePointsPass() throws Exception {
        cnv view = Game.start();
        // pred1 is 112 wide with its centre at 56, alien 200 wide with its centre at 100.
        Game.fight(Game.PRED1, Game.ALIEN);
        Sprite me = (Sprite) Game.get(view, "me_sp");
        Sprite en = (Sprite) Game.get(view, "en_sp");
        // Holding RIGHT walks the player through the enemy until the player turns and mirror is
        // set.
        Game.display().keyPressed(view.getKeyCode(Canvas.RIGHT));
        Game.waitFor(() -> (Boolean) Game.get(view, "mirror"));
        // The gap between the two reference points, read in the tick where the player turned.
        int gap = (me.getX() + 56) - (en.getX() + 100);
        Game.display().keyReleased(view.getKeyCode(Canvas.RIGHT));
        // One walking step of 4, give or take the pixel each sprite shifts as it turns.
        assertTrue("gap " + gap, gap > 0 && gap <= 6);

        // Holding LEFT walks back until the player faces the other way again.
        Game.display().keyPressed(view.getKeyCode(Canvas.LEFT));
        Game.waitFor(() -> !(Boolean) Game.get(view, "mirror"));
        gap = (en.getX() + 100) - (me.getX() + 56);
        Game.display().keyReleased(view.getKeyCode(Canvas.LEFT));
        assertTrue("gap " + gap, gap > 0 && gap <= 6);
    }

    @Test
    public void stageScrollsAtTheEdgesWithinItsBound() throws Exception {
        cnv view = Game.start();
        Game.fight(Game.PRED1, Game.PRED2);
        Sprite me = (Sprite) Game.get(view, "me_sp");
        Sprite en = (Sprite) Game.get(view, "en_sp");
        int meX = me.getX();
        int enX = en.getX();
        // Walking left at the edge scrolls the stage instead of moving the player. mekan_x stops
        // at 40, the player keeps its x, and the enemy moves 40 to the right with the stage.
        Game.display().keyPressed(view.getKeyCode(Canvas.LEFT));
        Game.waitFor(() -> (Integer) Game.get(view, "mekan_x") == 40);
        // The key is held on past the bound to show that mekan_x goes no further than 40.
        Thread.sleep(300);
        Game.display().keyReleased(view.getKeyCode(Canvas.LEFT));
        assertEquals(40, Game.get(view, "mekan_x"));
        assertEquals(meX, me.getX());
        assertEquals(enX + 40, en.getX());

        // RIGHT scrolls the other way down to -40, and the player's right edge then reaches at
        // least the screen's right edge at 240.
        Game.display().keyPressed(view.getKeyCode(Canvas.RIGHT));
        Game.waitFor(() -> (Integer) Game.get(view, "mekan_x") == -40);
        Thread.sleep(300);
        Game.display().keyReleased(view.getKeyCode(Canvas.RIGHT));
        assertEquals(-40, Game.get(view, "mekan_x"));
        assertTrue(me.getX() + me.getWidth() >= 240);
    }
}
