/*
 * Clears the shared GameCanvas.busy flag when playback stops or is reset.
 */
import ext.core.event.Listener;

final class PlaybackListener implements Listener {

    public final void onStop() {
		GameCanvas.busy = false;
    }

    public final void onReset() {
		GameCanvas.busy = false;
    }
    PlaybackListener(ProjectMain mainobj) {
    }
}
