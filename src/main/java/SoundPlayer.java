/*
 * Plays sound data through MMAPI, with one static current player at a time and up to five cached
 * SoundPlayer objects holding created players. play only interrupts the current sound if the new
 * priority is higher or the current one is not running; otherwise the call is dropped. fadeStep
 * changes the volume by pendingVolume per call, and a negative fade stops the sound at zero. Full
 * volume is the type's step times option 1 plus one.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer {
    /**
     * Volume per setting step for each MIME index; full level is this times (option 1 + 1), so 42
     * with option 1 at 2.
     */
    private static final int[] VOLUME_STEPS = {14, 14, 14};
    private static final String[] MIME_TYPES = {"audio/amr", "audio/midi", "audio/x-tone-seq"};
    private javax.microedition.media.Player player = null;
    /**
     * current and volumeControl always change together, and stopCurrent and reset clear both.
     */
    private static SoundPlayer current = null;
    private static VolumeControl volumeControl = null;
    private byte[] data = null;
    private int mimeIndex = 0;
    private int loopCount = 1;
    private int priority = 0;
    private static int pendingVolume = 0;
    private int usage = 0;
    /**
     * Five slots; a SoundPlayer in a slot may lose its player to eviction and will recreate it on
     * its next play.
     */
    private static SoundPlayer[] cache = new SoundPlayer[5];

    static {
        // Builds and closes a tone player once when the class loads, and any failure is ignored so
        // loading goes on.
        try {
            javax.microedition.media.Player test = Manager.createPlayer("device://tone");
            test.prefetch();
            test.deallocate();
            test.close();
        } catch (Exception e) {
        }
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
    }

    /**
     * Forgets the current sound without stopping its player.
     */
    static void reset() {
        current = null;
        volumeControl = null;
    }

    SoundPlayer() {
    }

    SoundPlayer(byte[] bytes, int i) {
        this.data = bytes;
        // Data from this constructor is always played as MIME index 1, audio/midi.
        this.mimeIndex = 1;
    }

    final void setLoops(int i) {
        // In MMAPI, a loop count of -1 repeats without end.
        this.loopCount = -1;
    }

    final void play(int priority, int fadeIn) {
        if (this.data == null) {
            return;
        }
        // An equal or lower priority cannot interrupt a sound whose player is STARTED (400), and
        // such a call returns without doing anything.
        if (current == null || current.priority < priority || current.player == null || current.player.getState() != 400) {
            this.priority = priority;
            try {
                stopCurrent();
                if (this.player == null) {
                    // take a free cache slot, or evict the least used player
                    int slot = 0;
                    // Slot 0 is used if empty; otherwise the scan takes the first empty slot, or
                    // the least-used slot seen before it. For example, usages 3, 1, 5, empty pick
                    // slot 3.
                    if (cache[0] != null) {
                        for (int i4 = 1; i4 < cache.length; i4++) {
                            if (cache[i4] == null) {
                                slot = i4;
                                break;
                            } else if (cache[i4].usage < cache[slot].usage) {
                                slot = i4;
                            }
                        }
                    }
                    // The evicted owner's player is released and nulled, so that SoundPlayer
                    // rebuilds it on its next play.
                    if (cache[slot] != null && cache[slot].player != null) {
                        cache[slot].player.deallocate();
                        cache[slot].player.close();
                        cache[slot].player = null;
                    }
                    this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), MIME_TYPES[this.mimeIndex]);
                    cache[slot] = this;
                }
                current = this;
                if (this.player != null) {
                    this.player.realize();
                    this.player.prefetch();
                    // Spins until the player reports PREFETCHED (300) before it reads the volume
                    // control.
                    while (this.player.getState() != 300) {
                        Thread.yield();
                    }
                    volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
                    // A positive fadeIn starts at that level and also becomes the per-call step
                    // for fadeStep.
                    if (fadeIn > 0) {
                        applyVolume(fadeIn);
                        pendingVolume = fadeIn;
                    } else {
                        restoreVolume();
                    }
                    // Always rewinds, so a cached player restarts from the beginning.
                    this.player.setMediaTime(0L);
                    this.player.setLoopCount(this.loopCount);
                    this.player.start();
                }
            } catch (MediaException e) {
                // A media error drops the player, so the next play tries to create it again; other
                // errors are shown through GameView.
                if (this.player != null) this.player.close();
                this.player = null;
            } catch (Exception e2) {
                GameView.showError(new StringBuffer().append("Sound exception: ").append(e2).toString());
                this.player = null;
            }
            // Counted for every accepted call, even a failed one, and used to choose eviction.
            this.usage++;
        }
    }

    final boolean isCurrent() {
        if (current == this) {
            return true;
        }
        return false;
    }

    static SoundPlayer getCurrent() {
        return current;
    }

    static void stopCurrent() {
        if (current != null) {
            if (current.player != null) {
                try {
                    // The player is stopped but kept, so a cached entry can restart it without
                    // recreating it.
                    current.player.stop();
                } catch (MediaException e) {
                }
            }
            current = null;
            volumeControl = null;
        }
    }

    static void restoreVolume() {
        if (volumeControl != null && current != null) {
            volumeControl.setLevel(VOLUME_STEPS[current.mimeIndex] * (Settings.getOption(1) + 1));
        }
    }

    private static void applyVolume(int i) {
        if (volumeControl != null) {
            volumeControl.setLevel(i);
        }
    }

    static void resume() {
        if (current != null) {
            // Restarts the current sound from time 0, fading in from level 1 at its own priority.
            current.play(current.priority, 1);
        }
    }

    static void halt() {
        stopCurrent();
    }

    static void setPendingVolume(int i) {
        pendingVolume = i;
    }

    static void fadeStep() {
        if (current != null) {
            if (volumeControl != null) {
                // A zero step means no fade is running, so the full level is reapplied on each
                // call.
                if (pendingVolume != 0) {
                    int level = volumeControl.getLevel() + pendingVolume;
                    if (pendingVolume < 0) {
                        if (level > 0) {
                            applyVolume(level);
                            // If the device does not accept the lower level, the level is treated
                            // as zero and the sound stops.
                            if (volumeControl.getLevel() != level) {
                                level = 0;
                            }
                        }
                        if (level <= 0) {
                            stopCurrent();
                            pendingVolume = 0;
                            return;
                        }
                        return;
                    }
                    int volumeMax = VOLUME_STEPS[current.mimeIndex] * (Settings.getOption(1) + 1);
                    // A rising fade stops at full volume and then clears the step.
                    if (level > volumeMax) {
                        pendingVolume = 0;
                        level = volumeMax;
                    }
                    applyVolume(level);
                    if (volumeControl.getLevel() != level) {
                        pendingVolume = 0;
                        return;
                    }
                    return;
                }
                restoreVolume();
                return;
            }
            // With no volume control, a fade-out stops the sound at once.
            if (pendingVolume < 0) {
                stopCurrent();
                pendingVolume = 0;
            }
        }
    }
}
