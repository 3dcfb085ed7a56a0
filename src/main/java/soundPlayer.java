import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One WAV sample for the fight. play() is called from the fight tick, so it starts the sample and
 * returns without waiting for it to end. Every call plays from the start on a new Player, since a
 * player that has reached its end may already be closed.
 */
public class soundPlayer {

    private byte[] data;
    private Player p;

    public soundPlayer(byte[] wav) {
        data = wav;
    }

    /**
     * Cuts off the previous play, if any, and starts the sample again from its beginning.
     */
    public void play() {
        try {
            if (p != null) {
                // Closing the previous player cuts its sound before the new one starts. A Player
                // that is already closed ignores close(), so a failed create that left p closed
                // does no harm here.
                p.close();
            }
            p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            p.start();
        } catch (Exception ex) {
            // A failed play is only printed, so the fight tick carries on without that sound.
            System.out.println(ex);
        }
    }
}
