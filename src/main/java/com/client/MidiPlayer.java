/*
 * Realizes and prefetches a looping MMAPI Player for a MIDI resource without starting it; release
 * stops the player if it is running, then deallocates and closes it and clears the public player
 * field.
 */
package com.client;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    public MidiPlayer(String path, int volume) {
        // Any failure here is swallowed, so player may stay null; release then fails inside its
        // own try and only prints the trace.
        try {
            this.player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(-1); //play infinite

            this.player.prefetch();
        } catch (Exception e) {
        }
    }

    public final void release() {
        try {
            // Only a running player is stopped before deallocation.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }

            this.player.deallocate();

            this.player.close();

            this.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Player player;
}
