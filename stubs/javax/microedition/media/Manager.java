package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MicroEmulator 2.0.4's media Manager, which the build puts ahead of MicroEmulator's
 * jar. Its createPlayer lists every player in MIDletBridge's plain ArrayList, which a player's
 * audio thread (as its clip stops) and the game's thread (as it closes the player) both change at
 * once; a lost race there leaves the list broken and no sound plays again. Only what the game
 * calls is here: a WAV player from a stream, MicroEmulator's own, kept off that list. The game
 * closes its players itself.
 */
public final class Manager {

    /**
     * Opens the stream in MicroEmulator's sampled audio player.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null stream is not rejected here, whereas MIDP's Manager throws
        // IllegalArgumentException.
        SampledAudioPlayer p = new SampledAudioPlayer();
        if (!p.open(stream, type)) {
            throw new MediaException("Cannot play " + type);
        }
        return p;
    }
}
