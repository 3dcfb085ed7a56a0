/*
 * Checks the sound option on the main menu and the samples played in a fight. Turning sound on
 * creates the three players aduket, hit1 and hit2, and turning it off sets them to null again. In
 * a fight a punch plays hit1, an air kick plays hit2 and the special plays aduket. Each sample is
 * checked on the Java Sound clip behind that sound's latest Player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.Clip;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {

    private static final int SOUND_ON = 0x0078DC, SOUND_OFF = 0x787878;

    @Test
    public void soundTurnsOnAndOffAndPlaysHitsInAFight() throws Exception {
        cnv view = Game.start();
        // UP from Start selects row 0, the sound row, and FIRE there toggles sound.
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        // check() plays the sample first, on the painter's thread.
        Game.shows(120, 160, SOUND_ON);
        assertTrue((Boolean) Game.get(view, "sound"));
        for (String player : new String[] {"aduket", "hit1", "hit2"}) {
            assertNotNull(Game.get(view, player));
        }
        Game.press(Canvas.FIRE);
        assertFalse((Boolean) Game.get(view, "sound"));
        for (String player : new String[] {"aduket", "hit1", "hit2"}) {
            assertNull(Game.get(view, player));
        }
        Game.shows(120, 160, SOUND_OFF);

        // With sound back on, DOWN returns the selector to Start, the row Game.fight expects.
        Game.press(Canvas.FIRE);
        Game.shows(120, 160, SOUND_ON);
        Game.press(Canvas.DOWN);
        Game.fight(Game.PRED1, Game.PRED2);
        // A punch plays hit1, and so does the next one on a new player.
        for (int i = 0; i < 2; i++) {
            Game.approach();
            assertEquals(4, Game.hit(Canvas.FIRE));
            Game.waitFor(() -> playing("hit1"));
            Game.waitFor(() -> (Integer) Game.me("framesLeft") == 0 && !(Boolean) Game.me("hitting"));
        }
        Game.approach();
        Game.press(Canvas.UP);
        assertEquals(6, Game.hit(Canvas.FIRE));
        Game.waitFor(() -> playing("hit2"));
        Game.waitFor(() -> !(Boolean) Game.me("jumping"));
        Game.special();
        Game.waitFor(() -> playing("aduket"));
        // The game timer thread is still alive after all three samples have played.
        assertTrue(view.gameTimer.isAlive());
    }

    /** Whether the named sound's latest play is running on the audio line. */
    private static boolean playing(String sound) throws Exception {
        // Reads the soundPlayer's Player field p, then that player's clip field, both by
        // reflection; before the first play p is null.
        Object player = Game.get(Game.get(Predators.view, sound), "p");
        return player != null && ((Clip) Game.get(player, "clip")).isRunning();
    }

    @Test
    public void soundStaysOffWhenTheSampleCannotBePlayed() throws Exception {
        Game.start();
        // This canvas puts missing/ in front of each sample's address, so loading fails; turning
        // sound on then leaves sound off with no players.
        cnv view = new cnv(true, (Predators) MIDletBridge.getCurrentMIDlet()) {
            protected byte[] loadSound(String address) {
                return super.loadSound("missing/" + address);
            }
        };
        view.Sound_on_off();
        assertFalse((Boolean) Game.get(view, "sound"));
        for (String player : new String[] {"aduket", "hit1", "hit2"}) {
            assertNull(Game.get(view, player));
        }
    }
}
