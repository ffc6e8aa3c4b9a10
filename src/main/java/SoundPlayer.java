/*
 * Keeps static audio, vibration and key state for the game. loadTracks reads nine resources into
 * trackData, keeping for each the first of MIDI or AMR that yields a Player, and playTrack later
 * builds a new Player from those bytes on every call after releasing the previous one. Key events
 * enter through setKey, which maps codes to bits in heldKeys; updateKeys folds those into
 * frameKeys and publishKeys copies the result to GameCanvas.keyState. Pause and resume clear
 * frameKeys and raise a redraw flag that takeRedrawRequest reports once. Sound and vibration both
 * start switched off.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Static audio, vibration and key-state helper; initialize must run before any call that uses keyMap
 * or midlet.
 */
final class SoundPlayer {
    private static MIDlet midlet;
    private static GameCanvas gameCanvas;

    /**
     * Set by acceptPause and acceptResume, cleared when takeRedrawRequest reads it.
     */
    private static boolean redrawRequested = false;
    /**
     * Set on each key-down so that the next updateKeys ORs the held keys into frameKeys.
     */
    private static boolean pressPending = false;

    private static boolean soundOn = false;
    private static boolean vibrOn = false;

    /**
     * FILE_EXT and MIME_STR are parallel; mimeIndex stores for each track the position that
     * loaded.
     */
    private static final String[] FILE_EXT = {".mid", ".amr"};
    private static final String[] MIME_STR = {"audio/midi", "audio/amr"};
    private static int audioCount = 0;
    /**
     * -1 means no track; stopTrack only stops the player when this is 0 or more.
     */
    private static int currentAudio = 0;
    private static boolean isPlaying = false;
    private static Player player = null;
    private static String[] fileNames = null;
    private static int[] mimeIndex = null;
    private static byte[][] trackData = null;
    /**
     * Indexed by key code & 511; each entry is the bitmask of game keys that code sets.
     */
    private static short[] keyMap = null;
    public static int heldKeys = 0;
    public static int frameKeys = 0;
    
    public static void initialize(MIDlet mid, GameCanvas canvas) {
		midlet = mid;
		gameCanvas = canvas;

		keyMap = new short[512];

		keyMap[Canvas.KEY_NUM2] = 0x04; //up
		keyMap[Canvas.KEY_NUM8] = 0x08; //down
		keyMap[Canvas.KEY_NUM4] = 0x01; //left
		keyMap[Canvas.KEY_NUM6] = 0x02; //right
		keyMap[Canvas.KEY_NUM5] = 0x10; //5
		// Slots 501 to 511 are reached by negative key codes through the & 511 mask in setKey,
		// e.g. code -1 lands at 511.
		keyMap[509] = 0x01; //left_arrow
		keyMap[508] = 0x02; //right_arrow
		keyMap[511] = 0x04; //up_arrow
		keyMap[510] = 0x08; //down_arrow
		keyMap[507] = 0x10; //menu_select
		keyMap[506] = 0x40;
		keyMap[505] = 0x20;
		keyMap[Canvas.KEY_NUM0] = 0x80;
		keyMap[501] = 0x100;
    }

    /**
     * Only ids 0 (hide) and 1 (MIDlet paused) are accepted; it also releases the player right away,
     * which acceptResume does not.
     */
    public static boolean acceptPause(int id) {
        if (id > 1) {
            return false;
        }
        frameKeys = 0;
        redrawRequested = true;
        releasePlayer();
        return true;
    }

    public static boolean acceptResume(int id) {
        // Ids up to 1, negative ones included, are accepted.
        if (id > 1) {
            return false;
        }
        frameKeys = 0;
        redrawRequested = true;
        return true;
    }

    /**
     * Reads and clears the request, so each redraw request is reported once.
     */
    public static boolean takeRedrawRequest() {
        boolean requested = redrawRequested;
        redrawRequested = false;
        return requested;
    }

    public static boolean isSoundEnabled() {
        return soundOn;
    }

    public static void setSoundEnabled(boolean on) {
        soundOn = on;
        // Turning sound off stops the current track but keeps the player allocated; turning it on
        // starts nothing.
        if (!soundOn) {
            stopTrack();
        }
    }
    public static void setVibrationEnabled(boolean on) {
        vibrOn = on;
    }

    public static void playTrack(int index, int mode) {
        if (!soundOn) {
            return;
        }
        if (index < 0 || index >= audioCount) {
            return;
        }
        if (soundOn) {
            try {
                int track = index;
                // The previous player is torn down before a new one is built from the stored
                // bytes.
                releasePlayer();
                try {
                    // A track whose bytes never loaded makes ByteArrayInputStream throw, and the
                    // catch below then marks nothing as playing.
                    player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), MIME_STR[mimeIndex[track]]);
                    player.realize();
                    player.prefetch();
                    Thread.yield();
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ex) {
                    }
                    try {
                        // The level is set to 50 of 100 only when the player offers a
                        // VolumeControl; a failure here does not stop playback.
                        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                        if (vc != null) {
                            vc.setLevel(50);
                        }
                    } catch (Exception ex) {
                    }
                    player.start();
                    currentAudio = track;
                    isPlaying = true;
                } catch (Exception ex) {
                    isPlaying = false;
                }
            } catch (Exception ex) {
            }
        }
    }

    public static boolean isValidTrack(int n) {
        if (n < 0 || n >= audioCount) {
            return false;
        } else {
            return true;
        }
    }

    public static void setKey(int key, boolean down) {
        if (down) {
            // Codes sharing a bit, such as KEY_NUM4 and slot 509 (both 0x01), clear it together on
            // release even while the other is still down.
            heldKeys |= keyMap[key & 511];
            pressPending = true;
        } else {
            heldKeys &=  ~keyMap[key & 511];
        }
    }

    public static void loadTracks(String[] names, int n) {
        stopTrack();
        releasePlayer();
        currentAudio = -1;
        // The count is fixed at 9, so names is read at indices 0 to 8; a shorter array throws
        // inside the try below and leaves those tracks unloaded.
        audioCount = 9;
        
        fileNames = new String[audioCount];
        mimeIndex = new int[audioCount];
        trackData = new byte[audioCount][];
        Player tmpPlayers[] = new Player[audioCount];

        for (int i = 0; i < audioCount; i++) {
            // Tries each extension in turn and keeps the first one that makes a player; the trial
            // player is closed at once and only the bytes in trackData are kept.
            for (int j = 0; j < MIME_STR.length; j++) { //MIME_STR.length = 2
                try {
                    fileNames[i] = new String("/" + names[i] + FILE_EXT[j]);
                    // If the resource is missing, readTrack leaves trackData[i] as it was, which
                    // is null on the first try, so createPlayer throws and the next extension is
                    // tried; if both fail, fileNames[i] ends up null.
                    SoundPlayer.readTrack(i);
                    tmpPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(trackData[i]), MIME_STR[j]);
                    mimeIndex[i] = j;
                } catch (Exception ex) {
                    fileNames[i] = null;
                    tmpPlayers[i] = null;
                    player = null;
                }
                if (tmpPlayers[i] != null) {
                    try {
                        tmpPlayers[i].close();
                    } catch (Exception ex) {
                    }
                    tmpPlayers[i] = null;
                    break;
                } else {
                    continue;
                }
            }
        }
    }

    private static void readTrack(int i) {
        int size;
        // Reads the track resource as a byte array; if it is missing, the resulting exception is
        // swallowed and trackData[i] is not set.
        InputStream is = "".getClass().getResourceAsStream(fileNames[i]);
        try {
            // The whole size is taken from available(), and the loop reads until that many bytes
            // are in.
            size = is.available();
            byte[] b = new byte[size];
            int count = 0;
            while (count < size) {
                count += is.read(b, count, size - count);
            }
            trackData[i] = b;
        } catch (Exception e) {
        }
        try {
            is.close();
        } catch (Exception e) {
        }
    }

    public static void stopTrack() {
        try {
            // Stops without deallocating; releasePlayer does the full teardown.
            if (currentAudio >= 0) {
                if (player != null) {
                    try {
                        player.stop();
                    } catch (Exception ex) {
                    }
                }
            }
            currentAudio = -1;
            isPlaying = false;
        } catch (Exception ex) {
        }
    }

    public static void releasePlayer() {
        isPlaying = false;
        try {
            // Each of stop, deallocate and close has its own try, so one failing does not skip the
            // rest; currentAudio is left as it is.
            if (player != null) {
                // player stop and release
                try {
                    player.stop();
                } catch (Exception exception) {
                }
                try {
                    player.deallocate();
                } catch (Exception exception) {
                }
                try {
                    player.close();
                } catch (Exception exception) {
                }
                player = null;
            }
        } catch (Exception exception) {
        }
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    public static void vibrate(int dur) {
        if (!vibrOn) {
            return;
        }
        // Duration is in milliseconds; midlet must have been set by initialize.
        Display.getDisplay(midlet).vibrate(dur);
    }

    public static void updateKeys() {
        // In scene 6 frameKeys follows heldKeys on every call except while bit 0x40 is held, when
        // the previous value is kept; e.g. heldKeys 0x44 leaves frameKeys unchanged.
        if (GameCanvas.scene == 6) {
            if ((heldKeys & 0x40) == 0) {
                frameKeys = heldKeys;
            }
        }
        // Elsewhere this only adds bits: after any key-down the keys held at the time of this call
        // are ORed in once, and nothing here clears frameKeys.
        if (pressPending) {
            frameKeys |= heldKeys;
            pressPending = false;
        }
    }

    public static void publishKeys() {
        // Makes the bits computed by updateKeys visible through GameCanvas.keyState.
        GameCanvas.keyState = frameKeys;
    }
}
